/*
 * Declares the callbacks that a swipe list view reports to: rows opening, closing, moving and
 * being dismissed, clicks on a row's front or back view, choice mode starting, ending or changing,
 * and reaching the first or last item. Only canOpen and onChangeSwipeMode return a value to the
 * caller.
 */
package com.mividex.core.widget.swipe.listview;

import android.view.View;

/**
 * Callback methods for swipe list view events.
 */
public interface SwipeListViewListener {

	public void onOpened(int position, boolean toRight);

	public void onClosed(int position, boolean fromRight, View view);

	public void onListChanged();

	public void onMove(int position, float x);

	public void onStartOpen(int position, int action, boolean right);

	public void onStartClose(int position, boolean right);

	public void onClickFrontView(int position);

	public void onClickBackView(int position);

	public void onDismiss(int[] reverseSortedPositions);

	public boolean canOpen(int position, int action, boolean right);

	public int onChangeSwipeMode(int position);

	public void onChoiceChanged(int position, boolean selected);

	public void onChoiceStarted();

	public void onChoiceEnded();

	public void onFirstListItem();

	public void onLastListItem();
}
