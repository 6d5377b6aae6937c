/*
 * Single callback giving the position passed to onRemove.
 */
package com.mividex.collection.view.dragNdropListView;

public interface RemoveListener {
	void onRemove(int which);
}
