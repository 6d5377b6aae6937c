/*
 * Single callback giving a dragged row's start and end positions.
 */
package com.mividex.collection.view.dragNdropListView;

public interface DropListener {
	void onDrop(int from, int to);
}
