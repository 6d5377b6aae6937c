/*
 * Shows every adapter item at once as a child view, nine to a page in three rows of three, with
 * pages placed side by side and reached by scrolling horizontally. Measuring sizes each cell from
 * the grid's width and height, and layout places child i on page i / 9 at column and row taken
 * from i % 9. Touch handling takes over a gesture once it moves past the slop mostly sideways,
 * follows the finger, then settles with the Scroller on the nearest page or the page the fling
 * points to. currentPage is shared by layout, touch and data changes and always lies between 0 and
 * the last page.
 */
package com.mividex.collection.view.grid;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Lays out its adapter's views in pages of three columns by three rows, filled row by row, and
 * pages side by side; a horizontal swipe or fling moves to the next or previous page. Each cell
 * is a third of the grid's width and a third of its height (or as high as its tallest view when
 * the height is not fixed). A tap on a view goes to the click listener with that view.
 */
public class PagedDragDropGrid extends ViewGroup {

	private static final int COLUMNS = 3;

	private static final int ROWS = 3;

	private static final int ITEMS_PER_PAGE = COLUMNS * ROWS;

	/**
	 * Length in milliseconds of the settle animation to a page.
	 */
	private static final int PAGE_SCROLL_DURATION = 300;

	private final Scroller scroller;

	/**
	 * A move must exceed this many pixels sideways before it counts as a page drag and is taken
	 * from the children.
	 */
	private final int touchSlop;

	private final int minimumFlingVelocity;

	private ListAdapter adapter;

	private OnClickListener clickListener;

	/**
	 * Page the grid rests on; its scroll position at rest is currentPage times the grid width.
	 */
	private int currentPage;

	private int cellWidth;

	private int cellHeight;

	/**
	 * downX and downY hold the ACTION_DOWN point for the slop test; lastX is the last point
	 * already applied to the scroll.
	 */
	private float downX;

	private float downY;

	private float lastX;

	private boolean dragging;

	private VelocityTracker velocityTracker;

	/**
	 * Any data change, valid or not, rebuilds all children from the adapter.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	/**
	 * One shared listener on every child forwards to whatever clickListener is set at tap time, so
	 * the listener can be set before or after the adapter.
	 */
	private final OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				clickListener.onClick(v);
			}
		}
	};

	public PagedDragDropGrid(Context context) {
		this(context, null);
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagedDragDropGrid(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// A new adapter always starts on page 0 with any running settle stopped.
		currentPage = 0;
		scroller.forceFinished(true);
		scrollTo(0, 0);
		populate();
	}

	/**
	 * Receives taps on the adapter's views, with the tapped view.
	 */
	public void setClickListener(OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	private void populate() {
		// Children are rebuilt with no view to reuse, so every item is inflated again on each
		// change.
		removeAllViews();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				child.setOnClickListener(itemClickListener);
				addView(child);
			}
		}
		// After the data shrinks, for example from 20 items (three pages) to 5 (one page) while on
		// page 2, this scrolls back to the last page that still exists.
		if (currentPage >= getPageCount()) {
			snapToPage(getPageCount() - 1);
		}
	}

	private int getPageCount() {
		// Rounds up and never returns less than 1: 10 items give (10 + 8) / 9 = 2 pages, 0 items
		// give 1.
		return Math.max(1, (getChildCount() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// A width of 1080 gives cells 360 wide; any remainder of the division is left empty at the
		// right.
		cellWidth = width / COLUMNS;
		int cellWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);

		int height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
			cellHeight = height / ROWS;
		} else {
			// Without a fixed height, children are first measured at cell width with unbounded
			// height and the tallest sets the cell height.
			cellHeight = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.measure(cellWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
			}
			// Only as many rows as the first page fills: 4 items give 2 rows, and 20 items still
			// give 3.
			int rows = Math.min(ROWS, (getChildCount() + COLUMNS - 1) / COLUMNS);
			height = resolveSize(rows * cellHeight, heightMeasureSpec);
		}

		// All children are then measured again at exactly one cell, so every child has the same
		// size.
		int cellHeightSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(cellWidthSpec, cellHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int pageWidth = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			int page = i / ITEMS_PER_PAGE;
			int index = i % ITEMS_PER_PAGE;
			// For child 11 on a grid 1080 wide: page 1, index 2, column 2, row 0, so left = 1080 +
			// 2 * 360 = 1800 and top = 0.
			int left = page * pageWidth + (index % COLUMNS) * cellWidth;
			int top = (index / COLUMNS) * cellHeight;
			getChildAt(i).layout(left, top, left + cellWidth, top + cellHeight);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		scroller.forceFinished(true);
		// Keeps the same page in view after a resize, since page offsets scale with the width.
		scrollTo(currentPage * w, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				lastX = downX;
				// A touch during a settle animation stops it where it is and takes the gesture at
				// once, so the page can be grabbed mid-flight.
				dragging = !scroller.isFinished();
				if (dragging) {
					scroller.forceFinished(true);
				}
				if (velocityTracker != null) {
					velocityTracker.clear();
				}
				trackVelocity(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(ev);
				startDrag(ev);
				break;
			default:
				break;
		}
		// Returning true hands the rest of the gesture to onTouchEvent and cancels it for the
		// child under the finger.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// ACTION_DOWN is skipped because onInterceptTouchEvent has already added it to the
		// tracker.
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
			trackVelocity(ev);
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Claiming the down keeps the following moves coming here when no child takes the
				// touch.
				return true;
			case MotionEvent.ACTION_MOVE:
				startDrag(ev);
				if (dragging) {
					int maxScroll = (getPageCount() - 1) * getWidth();
					// Moving the finger left raises scrollX; the result is clamped between 0 and
					// the start of the last page.
					int scrollX = Math.round(getScrollX() + lastX - ev.getX());
					scrollTo(Math.max(0, Math.min(scrollX, maxScroll)), 0);
					lastX = ev.getX();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					// Starts from the nearest page; a fast fling overrides it toward its
					// direction. With width 1000 on page 1 and scrollX 800, rounding gives 1, but
					// a rightward fling floors this to page 0; on page 0 at scrollX 300, a
					// leftward fling ceils to page 1.
					int page = Math.round(getScrollX() / (float) Math.max(1, getWidth()));
					if (velocityTracker != null) {
						velocityTracker.computeCurrentVelocity(1000);
						float velocity = velocityTracker.getXVelocity();
						if (velocity > minimumFlingVelocity && page >= currentPage) {
							page = (int) Math.floor(getScrollX() / (float) Math.max(1, getWidth()));
						} else if (velocity < -minimumFlingVelocity && page <= currentPage) {
							page = (int) Math.ceil(getScrollX() / (float) Math.max(1, getWidth()));
						}
					}
					snapToPage(page);
				}
				// Cleared on both up and cancel, so the next gesture starts fresh.
				dragging = false;
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				return true;
			default:
				return true;
		}
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	private void startDrag(MotionEvent ev) {
		if (dragging) {
			return;
		}
		float dx = Math.abs(ev.getX() - downX);
		// Sideways motion must beat the slop and the vertical motion, and a single page never
		// drags.
		if (dx > touchSlop && dx > Math.abs(ev.getY() - downY) && getPageCount() > 1) {
			dragging = true;
			lastX = ev.getX();
			ViewParent parent = getParent();
			if (parent != null) {
				// Stops scrolling parents from taking over the gesture once the page drag has
				// started.
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private void snapToPage(int page) {
		// Clamps the page, then animates from wherever the drag left the scroll to the page start.
		currentPage = Math.max(0, Math.min(page, getPageCount() - 1));
		int dx = currentPage * getWidth() - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, PAGE_SCROLL_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Runs on each frame while the Scroller is active and requests the next frame until it
		// finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}
