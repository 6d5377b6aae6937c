/*
 * Declares one call that delivers a List of Suggestion to the Volley success listener, or an error
 * to the error listener.
 */
package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response;
import com.mividex.core.api.model.Suggestion;

import java.util.List;

public interface SuggestionsDAO {
	void getSuggestions(
            Response.Listener<List<Suggestion>> listener,
            Response.ErrorListener errorListener,
            Context context);
}
