/*
 * Declares access to past orders: all orders, or one page, from the server through callbacks, and
 * a database copy that is read and cleared synchronously.
 */
package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.model.HistoricalOrder;

import java.util.List;

public interface HistoricalOrdersDAO {
	  public void getAllHistoricalOrders(Listener<List<HistoricalOrder>> listener, ErrorListener errorListener, Context context);
	  /**
	   * The paging offset and limit are passed as Strings.
	   */
	  public void getHistoricalOrdersFromServer(String offset,String limit,Listener<List<HistoricalOrder>> listener, ErrorListener errorListener, Context context);
	  /**
	   * Returns the list directly, with no callbacks or Context.
	   */
	  public List<HistoricalOrder> retrieveHistoricalOrdersFromDatabase();
	  public void removeHistoricalOrdersFromDatabase();
}
