package com.mividex.collection.view.scrollView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ScrollView that keeps a header at its top: of the descendants tagged "sticky", the last
 * one scrolled past the top is drawn there until the next one pushes it up. A tap on the drawn
 * header goes to the header (or the nearest of its parents that takes it); a drag that starts
 * on it scrolls the view.
 */
public class StickyScrollView extends ScrollView {

	private static final String STICKY_TAG = "sticky";

	private final List<View> stickyViews = new ArrayList<View>();

	private final int touchSlop;

	private View currentSticky;

	/**
	 * Where the current sticky view is drawn, relative to the visible top; below zero while the
	 * next sticky view pushes it up.
	 */
	private int stickyTop;

	private View touchTarget;

	private float touchOffsetX;

	private float touchOffsetY;

	private float touchDownY;

	public StickyScrollView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public StickyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public StickyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Smoothly scrolls so that a descendant's top lies {@code offset} pixels below the top.
	 */
	public void scrollDeepChildToTop(View child, int offset) {
		if (isDescendant(child)) {
			smoothScrollTo(0, Math.max(0, topOf(child) - offset));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		stickyViews.clear();
		if (getChildCount() > 0) {
			findStickyViews(getChildAt(0));
		}
		updateSticky();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateSticky();
	}

	private void findStickyViews(View view) {
		if (STICKY_TAG.equals(view.getTag())) {
			stickyViews.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				findStickyViews(group.getChildAt(i));
			}
		}
	}

	private void updateSticky() {
		int scrollY = getScrollY();
		View sticky = null;
		int top = 0;
		int nextTop = Integer.MAX_VALUE;
		for (View view : stickyViews) {
			if (!view.isShown() || !STICKY_TAG.equals(view.getTag())) {
				continue;
			}
			int viewTop = topOf(view);
			if (viewTop <= scrollY) {
				if (sticky == null || viewTop > top) {
					sticky = view;
					top = viewTop;
				}
			} else if (viewTop < nextTop) {
				nextTop = viewTop;
			}
		}
		currentSticky = sticky;
		if (sticky != null) {
			stickyTop = Math.min(0, nextTop - scrollY - sticky.getHeight());
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (currentSticky != null) {
			canvas.save();
			canvas.translate(leftOf(currentSticky), getScrollY() + stickyTop);
			canvas.clipRect(0, 0, currentSticky.getWidth(), currentSticky.getHeight());
			currentSticky.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touchTarget = null;
			touchDownY = ev.getY();
			if (isOverSticky(ev)) {
				findStickyTouchTarget(ev);
			}
			if (touchTarget != null) {
				return true;
			}
		} else if (touchTarget != null) {
			if (action == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - touchDownY) > touchSlop) {
				redirect(touchTarget, ev, MotionEvent.ACTION_CANCEL);
				touchTarget = null;
				MotionEvent down = MotionEvent.obtain(ev);
				down.setAction(MotionEvent.ACTION_DOWN);
				super.dispatchTouchEvent(down);
				down.recycle();
				return super.dispatchTouchEvent(ev);
			}
			redirect(touchTarget, ev, action);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				touchTarget = null;
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isOverSticky(MotionEvent ev) {
		if (currentSticky == null) {
			return false;
		}
		float x = ev.getX() - (leftOf(currentSticky) - getScrollX());
		float y = ev.getY() - stickyTop;
		return x >= 0 && x < currentSticky.getWidth() && y >= 0 && y < currentSticky.getHeight();
	}

	/**
	 * Offers the down event to the sticky view, then to its parents, as if they were drawn where
	 * the sticky view is; the first that takes it receives the rest of the gesture.
	 */
	private void findStickyTouchTarget(MotionEvent ev) {
		int stickyViewTop = topOf(currentSticky);
		View target = currentSticky;
		while (target != null && target != this) {
			float offsetX = getScrollX() - leftOf(target);
			float offsetY = stickyViewTop - topOf(target) - stickyTop;
			MotionEvent event = MotionEvent.obtain(ev);
			event.offsetLocation(offsetX, offsetY);
			boolean handled = target.dispatchTouchEvent(event);
			event.recycle();
			if (handled) {
				touchTarget = target;
				touchOffsetX = offsetX;
				touchOffsetY = offsetY;
				return;
			}
			ViewParent parent = target.getParent();
			target = parent instanceof View ? (View) parent : null;
		}
	}

	private void redirect(View target, MotionEvent ev, int action) {
		MotionEvent event = MotionEvent.obtain(ev);
		event.setAction(action);
		event.offsetLocation(touchOffsetX, touchOffsetY);
		target.dispatchTouchEvent(event);
		event.recycle();
	}

	private boolean isDescendant(View view) {
		ViewParent parent = view.getParent();
		while (parent instanceof View) {
			if (parent == this) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	/**
	 * Top of a descendant in the scrolled content's coordinates.
	 */
	private int topOf(View view) {
		int top = 0;
		View current = view;
		while (current != null && current != this) {
			top += current.getTop();
			ViewParent parent = current.getParent();
			current = parent instanceof View ? (View) parent : null;
		}
		return top;
	}

	private int leftOf(View view) {
		int left = 0;
		View current = view;
		while (current != null && current != this) {
			left += current.getLeft();
			ViewParent parent = current.getParent();
			current = parent instanceof View ? (View) parent : null;
		}
		return left;
	}
}
