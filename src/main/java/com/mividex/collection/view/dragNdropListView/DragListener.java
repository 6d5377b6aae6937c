/*
 * Callbacks for a dragged list row: start, each move with coordinates and its ListView, stop.
 */
package com.mividex.collection.view.dragNdropListView;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	void onStartDrag(View itemView);
	void onDrag(int x, int y, ListView listView);
	void onStopDrag(View itemView);
}
