/*
 * Turns a touch on the row into a horizontal drag of the front view once the finger passes the
 * touch slop mostly sideways and the listener agrees. A mostly vertical move blocks the row for
 * the rest of the gesture. Until a swipe starts, interception returns false so children get the
 * events. After that, this view takes over, clamps the front view's translation to 40% of its
 * width, and on release animates it back.
 */
package com.mividex.core.widget.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.mividex.core.R;

/**
 * A single row whose front view (the child with id "front", else the top-most child) can be
 * swiped left or right to show the views behind it. On release it slides back; when it was
 * pulled at least a quarter of the row's width, the listener's onClosed reports the direction.
 * Taps still reach the row's and its children's click listeners.
 */
public class SwipeView extends FrameLayout {

    private static final int SWIPE_ACTION_REVEAL = 0;

    /**
     * Largest drag, as a share of the row width: 0.4 of a 400 px row is 160 px.
     */
    private static final float MAX_OPEN_FRACTION = 0.4f;

    /**
     * Drag share at or above which a release counts as opened: 100 px on a 400 px row.
     */
    private static final float OPEN_FRACTION = 0.25f;

    private static final long CLOSE_DURATION = 200;

    private final int touchSlop;

    private BaseSwipeViewListener swipeViewListener;

    private float downX;

    private float downY;

    /**
     * True from the move that starts a swipe until close. While true, interception returns true
     * and the moves drive the front view.
     */
    private boolean swiping;

    /**
     * Set once the gesture turns vertical or the listener refuses, so no swipe starts until the
     * next ACTION_DOWN resets it.
     */
    private boolean blocked;

    private boolean toRight;

    /**
     * Current clamped translation of the front view; its size at release decides whether onClosed
     * fires.
     */
    private float offset;

    private View frontView;

    public SwipeView(Context context) {
        this(context, null);
    }

    public SwipeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeViewListener(BaseSwipeViewListener swipeViewListener) {
        this.swipeViewListener = swipeViewListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts clean here, because interception sees the ACTION_DOWN
                // before any child does.
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                blocked = false;
                offset = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                startSwipe(ev);
                break;
            default:
                break;
        }
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true keeps the rest of the gesture coming here even when no child
                // handled the down. Passing it to super keeps taps on the row clickable.
                super.onTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                // When the swipe starts in this method (no child took the touch), a cancel copy
                // goes to super so the pending click and pressed state are dropped.
                if (startSwipe(ev)) {
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    move(ev.getX() - downX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    // Only a lift counts as a release. A cancel slides the view back without
                    // reporting it as opened.
                    close(ev.getActionMasked() == MotionEvent.ACTION_UP);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Starts a swipe once the finger has moved further sideways than up or down, if the listener
     * allows it. Returns true only for the event that started it.
     */
    private boolean startSwipe(MotionEvent ev) {
        if (swiping || blocked) {
            return false;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        // A tie goes to vertical: with a slop of 16, dx = 20 and dy = 20 blocks the swipe. The
        // horizontal branch needs strictly more sideways motion.
        if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
            blocked = true;
        } else if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            toRight = dx > 0;
            if (swipeViewListener == null || swipeViewListener.canOpen(SWIPE_ACTION_REVEAL, toRight, this)) {
                swiping = true;
                // The view with id front is looked up first; otherwise the last child is used,
                // since it is drawn on top in a FrameLayout.
                frontView = findViewById(R.id.front);
                if (frontView == null && getChildCount() > 0) {
                    frontView = getChildAt(getChildCount() - 1);
                }
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a scrolling parent, such as a list, from taking the gesture once the
                    // row is being swiped.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            blocked = true;
        }
        return false;
    }

    private void move(float dx) {
        float max = getWidth() * MAX_OPEN_FRACTION;
        // The drag can only go the way it started: with toRight and a 160 px maximum, dx = 200
        // gives 160 and dx = -30 gives 0.
        offset = toRight ? Math.max(0, Math.min(dx, max)) : Math.min(0, Math.max(dx, -max));
        if (frontView != null) {
            frontView.setTranslationX(offset);
        }
    }

    private void close(boolean release) {
        swiping = false;
        // Decided before offset is reset: offset 120 on a 400 px row released with a lift is at
        // least 100, so it counts as opened.
        final boolean opened = release && Math.abs(offset) >= getWidth() * OPEN_FRACTION;
        // Copied because toRight is a field that a new swipe could change before the animation
        // ends.
        final boolean fromRight = toRight;
        Runnable closed = new Runnable() {
            @Override
            public void run() {
                if (opened && swipeViewListener != null) {
                    swipeViewListener.onClosed(fromRight, SwipeView.this);
                }
            }
        };
        offset = 0;
        if (frontView != null) {
            frontView.animate().translationX(0).setDuration(CLOSE_DURATION).withEndAction(closed);
        } else {
            // With no front view there is nothing to animate, so the callback runs at once.
            closed.run();
        }
    }
}
