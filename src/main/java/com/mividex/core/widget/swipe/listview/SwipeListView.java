package com.mividex.core.widget.swipe.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mividex.core.R;

/**
 * A ListView whose rows can be swiped left or right. The row's front view (the view with id
 * "front", else the row itself) follows the finger up to 40% of the row's width, showing the
 * views behind it, and slides back on release. A row pulled at least a quarter of its width
 * is reported to the listener's onClosed with its list position (headers included) and
 * direction. A tap goes to the list's item click listener, or to onClickFrontView when the
 * list has none.
 */
public class SwipeListView extends ListView {

	private static final int SWIPE_ACTION_REVEAL = 0;

	private static final float MAX_OPEN_FRACTION = 0.4f;

	private static final float OPEN_FRACTION = 0.25f;

	private static final long CLOSE_DURATION = 200;

	/**
	 * While false, and useScrollable is true, the list does not scroll.
	 */
	public boolean scrollable = true;

	/**
	 * When false the list ignores scrollable and always scrolls.
	 */
	public boolean useScrollable = true;

	/**
	 * Swipes the rows. It is the list's touch listener; a screen that sets its own touch
	 * listener passes the events it leaves to the swipe on to this one.
	 */
	public final View.OnTouchListener touchListener = new SwipeTouchListener();

	private final int touchSlop;

	private SwipeListViewListener swipeListViewListener;

	public SwipeListView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOnTouchListener(touchListener);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOnTouchListener(touchListener);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOnTouchListener(touchListener);
	}

	public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
		this.swipeListViewListener = swipeListViewListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (useScrollable && !scrollable) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (useScrollable && !scrollable && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Rows of the adapter that are enabled can be swiped; headers and footers cannot.
	 */
	private boolean isSwipeable(int position) {
		ListAdapter adapter = getAdapter();
		return adapter != null && position != INVALID_POSITION
				&& position >= getHeaderViewsCount()
				&& position < adapter.getCount() - getFooterViewsCount()
				&& adapter.isEnabled(position);
	}

	private class SwipeTouchListener implements View.OnTouchListener {

		private long downTime = -1;

		private float downX;

		private float downY;

		private int position;

		private View row;

		private View frontView;

		private boolean swiping;

		private boolean blocked;

		private boolean toRight;

		private float offset;

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				downTime = ev.getDownTime();
				downX = ev.getX();
				downY = ev.getY();
				swiping = false;
				offset = 0;
				position = pointToPosition((int) downX, (int) downY);
				row = isSwipeable(position) ? getChildAt(position - getFirstVisiblePosition()) : null;
				blocked = row == null;
				return false;
			}
			if (ev.getDownTime() != downTime) {
				return false;
			}
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_MOVE:
					startSwipe(ev);
					if (swiping) {
						move(ev.getX() - downX);
						return true;
					}
					break;
				case MotionEvent.ACTION_UP:
					if (swiping) {
						close(true);
						return true;
					}
					if (!blocked && getOnItemClickListener() == null && swipeListViewListener != null) {
						swipeListViewListener.onClickFrontView(position);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					if (swiping) {
						close(false);
						return true;
					}
					break;
				default:
					break;
			}
			return false;
		}

		/**
		 * Starts a swipe once the finger has moved further sideways than up or down, if the
		 * listener allows it; the list's own handling of the touch is cancelled then.
		 */
		private void startSwipe(MotionEvent ev) {
			if (swiping || blocked) {
				return;
			}
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
				blocked = true;
			} else if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
				toRight = dx > 0;
				if (swipeListViewListener != null
						&& !swipeListViewListener.canOpen(position, SWIPE_ACTION_REVEAL, toRight)) {
					blocked = true;
					return;
				}
				swiping = true;
				frontView = row.findViewById(R.id.front);
				if (frontView == null) {
					frontView = row;
				}
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				SwipeListView.super.onTouchEvent(cancel);
				cancel.recycle();
				ViewParent parent = getParent();
				if (parent != null) {
					parent.requestDisallowInterceptTouchEvent(true);
				}
				if (swipeListViewListener != null) {
					swipeListViewListener.onStartOpen(position, SWIPE_ACTION_REVEAL, toRight);
				}
			}
		}

		private void move(float dx) {
			float max = row.getWidth() * MAX_OPEN_FRACTION;
			offset = toRight ? Math.max(0, Math.min(dx, max)) : Math.min(0, Math.max(dx, -max));
			frontView.setTranslationX(offset);
			if (swipeListViewListener != null) {
				swipeListViewListener.onMove(position, offset);
			}
		}

		private void close(boolean release) {
			swiping = false;
			final boolean opened = release && Math.abs(offset) >= row.getWidth() * OPEN_FRACTION;
			final int closedPosition = position;
			final boolean fromRight = toRight;
			final View closedRow = row;
			if (swipeListViewListener != null) {
				if (opened) {
					swipeListViewListener.onOpened(closedPosition, fromRight);
				}
				swipeListViewListener.onStartClose(closedPosition, fromRight);
			}
			offset = 0;
			frontView.animate().translationX(0).setDuration(CLOSE_DURATION).withEndAction(new Runnable() {
				@Override
				public void run() {
					if (opened && swipeListViewListener != null) {
						swipeListViewListener.onClosed(closedPosition, fromRight, closedRow);
					}
				}
			});
		}
	}
}
