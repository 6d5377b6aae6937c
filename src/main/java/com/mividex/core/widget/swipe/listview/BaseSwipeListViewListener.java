/*
 * Gives every SwipeListViewListener callback an empty body, so a subclass overrides only the ones
 * it needs. The two methods that return values let every row open in either direction and leave
 * the list's swipe mode as it is.
 */
package com.mividex.core.widget.swipe.listview;

import android.view.View;

/**
 * A {@link SwipeListViewListener} that does nothing and lets every row open; override the
 * callbacks needed.
 */
public abstract class BaseSwipeListViewListener implements SwipeListViewListener {

	@Override
	public void onOpened(int position, boolean toRight) {
	}

	@Override
	public void onClosed(int position, boolean fromRight, View view) {
	}

	@Override
	public void onListChanged() {
	}

	@Override
	public void onMove(int position, float x) {
	}

	@Override
	public void onStartOpen(int position, int action, boolean right) {
	}

	@Override
	public void onStartClose(int position, boolean right) {
	}

	/**
	 * SwipeListView calls this on a tap only when the list has no item click listener.
	 */
	@Override
	public void onClickFrontView(int position) {
	}

	@Override
	public void onClickBackView(int position) {
	}

	@Override
	public void onDismiss(int[] reverseSortedPositions) {
	}

	/**
	 * Returning false here makes SwipeListView mark the gesture blocked until the next touch, so
	 * the row does not move.
	 */
	@Override
	public boolean canOpen(int position, int action, boolean right) {
		return true;
	}

	/**
	 * Returns -1, which keeps the list's swipe mode.
	 */
	@Override
	public int onChangeSwipeMode(int position) {
		return -1;
	}

	@Override
	public void onChoiceChanged(int position, boolean selected) {
	}

	@Override
	public void onChoiceStarted() {
	}

	@Override
	public void onChoiceEnded() {
	}

	@Override
	public void onFirstListItem() {
	}

	@Override
	public void onLastListItem() {
	}
}
