/*
 * Declares movie lookups near given coordinates: by id or by name, reported as a plain Object, and
 * a full list, reported as List<Movie>.
 */
package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.model.Movie;

import java.util.List;

public interface MovieDAO {

	public void getMovieById(final String movieId, double latitude, double longitude, final Listener<Object> listener, ErrorListener errorListener, Context context);
	public void getMovieByName(final String movieName, double latitude, double longitude,Listener<Object> listener, ErrorListener errorListener, Context context);
	public void getMovieList(double latitude, double longitude, final Listener<List<Movie>> listener, ErrorListener errorListener, Context context);
	
	/**
	 * Returns a list directly, with no callbacks or Context.
	 */
	public List<Movie> getLoadedMovies();
}
