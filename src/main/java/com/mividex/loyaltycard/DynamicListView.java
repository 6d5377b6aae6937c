/*
 * Lets the user reorder the cards in the list: a long press on a row inside the card list starts a
 * drag. Each move over another row moves that card within the shared list and refreshes the
 * adapter, which is cast to BaseAdapter. On lift or cancel, a changed list is passed to the
 * listener once. Rows only follow the move if the adapter reads that same list.
 */
package com.mividex.loyaltycard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mividex.core.api.model.LoyaltyCard;

import java.util.List;

/**
 * A ListView whose rows can be moved by a long press followed by a drag. When the finger is
 * lifted after a move, the reordered list is handed to the registered OnSwapeListListener.
 */
public class DynamicListView extends ListView {
    /**
     * Shared with the caller and reordered in place during a drag.
     */
    private List<LoyaltyCard> mLoyaltyCardList;
    private OnSwapeListListener mSwapeListListener;
    private boolean mIsAllowToDrag = true;
    /**
     * Row being dragged. INVALID_POSITION means no drag, so touches go straight to ListView.
     */
    private int mDragPosition = INVALID_POSITION;
    /**
     * Set by the first real move of a drag, so a long press without movement reports nothing.
     */
    private boolean mListChanged = false;

    public DynamicListView(Context context) {
        super(context);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // When dragging is off, no list is set, or the row is at or beyond the list's end,
                // the long click is not consumed and no drag starts.
                if (!mIsAllowToDrag || mLoyaltyCardList == null || position >= mLoyaltyCardList.size()) {
                    return false;
                }
                mDragPosition = position;
                mListChanged = false;
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
        });
    }

    public void setLoyaltyCardList(List<LoyaltyCard> loyaltyCardList) {
        mLoyaltyCardList = loyaltyCardList;
    }

    public void setmIsAllowToDrag(boolean isAllowToDrag) {
        mIsAllowToDrag = isAllowToDrag;
    }

    public void registerListener(OnSwapeListListener listener) {
        mSwapeListListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                if (position != INVALID_POSITION && position != mDragPosition && position < mLoyaltyCardList.size()) {
                    // Moves the card rather than swapping two cards: dragging from 0 to 2 in [A,
                    // B, C] removes A to give [B, C], then inserts it to give [B, C, A].
                    mLoyaltyCardList.add(position, mLoyaltyCardList.remove(mDragPosition));
                    // The dragged card now sits at the new index, so the next move starts from
                    // there.
                    mDragPosition = position;
                    mListChanged = true;
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                }
                // Moves are consumed during a drag, so the list does not scroll under the finger.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragPosition = INVALID_POSITION;
                if (mListChanged && mSwapeListListener != null) {
                    mSwapeListListener.updateSwapeList(mLoyaltyCardList);
                }
                mListChanged = false;
                // UP and CANCEL still reach ListView so its own touch handling ends the gesture.
                return super.onTouchEvent(event);
            default:
                // Other actions, such as extra pointers, are swallowed while a drag is active.
                return true;
        }
    }
}
