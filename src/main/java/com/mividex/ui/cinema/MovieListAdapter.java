/*
 * Backs a movie list view with a filterable copy of a movie list, and keeps the show dates and
 * times that the filter dialogs offer. notifyDataSetChange replaces the full list, and filterList
 * rebuilds the visible list from it by name, date and time, then sorts it and refreshes the view.
 * Both paths refill the two date and time sets, which getFiterDates and getFiterShowTime turn into
 * dialog items. getView draws each row from the visible list, and the date and time stored by
 * filterList decide which show times a row lists.
 */
package com.mividex.ui.cinema;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Movie;
import com.mividex.core.api.model.MovieShow;
import com.mividex.core.utils.AnimationUtils;
import com.mividex.core.utils.CoreUtils;
import com.mividex.ui.model.FilterDateObj;
import com.mividex.ui.model.FilterTimeObj;
import com.mividex.ui.utils.AppUtils;
import com.mividex.ui.utils.FilterDateComprator;
import com.mividex.ui.utils.MovieTimeComparator;
import com.mividex.ui.view.helpers.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import nl.mividex.lib.image.ImageLoader;

public class MovieListAdapter extends BaseAdapter {
	private final Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * Holder of the row most recently bound by getView; updateShowTimeForEachCell writes through
	 * this shared field instead of taking a holder argument.
	 */
	private ViewHolder viewHolder;
	/**
	 * Rows currently shown; filterList replaces it with a new list, while originalList keeps the
	 * full set it filters from.
	 */
	private List<Movie> movieList;
	private List<Movie> originalList = new ArrayList<Movie>();
	/**
	 * Sorted, duplicate-free show times and dates taken from the listed movies; they stay empty
	 * until notifyDataSetChange or filterList refills them.
	 */
	private Set<String> filteredShowTime = new TreeSet<String>();
	private Set<String> filteredShowDate = new TreeSet<String>();
	private FilterTimeObj selectedTimeObj;
	private FilterDateObj selectedDateObj;
	/**
	 * Highest position that has run the enter animation; it only grows, so rows scrolled back into
	 * view do not animate again.
	 */
	private int lastAnimatedPosition = -1;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param itemList
	 */
	public MovieListAdapter(Context context, List<Movie> itemList) {
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (itemList != null) {
			// Copies the caller's list so later changes to that list do not change the rows; a
			// null list gives an empty adapter.
			this.movieList = new ArrayList<Movie>(itemList);
		} else {
			this.movieList = new ArrayList<Movie>();
		}
		// Same list object, so until the first filterList both fields refer to one list.
		this.originalList = this.movieList;
	}

	public FilterDateObj getSelectedDateObj() {
		return selectedDateObj;
	}

	public FilterTimeObj getSelectedTimeObj() {
		return selectedTimeObj;
	}

	public void setSelectedTimeObj(FilterTimeObj selectedTimeObj) {
		this.selectedTimeObj = selectedTimeObj;
	}

	public void setSelectedDateObj(FilterDateObj selectedDateObj) {
		this.selectedDateObj = selectedDateObj;
	}

	/**
	 * Clears the date and time sets and refills them from the current movies.
	 */
	private void updateShowTime() {
		// Rebuilds from every show of movieList with no date restriction, unlike
		// filterShowDateTimeList, which limits times to the selected date.
		filteredShowTime.clear();
		filteredShowDate.clear();
		for (Movie item : movieList) {
			if (item.getMovieShows() != null) {
				for (MovieShow movieShow : item.getMovieShows()) {
					filteredShowDate.add(movieShow.getShowDate());
					if (movieShow.getShowTimes() != null) {
						filteredShowTime.addAll(movieShow.getShowTimes());
					}
				}
			}
		}

	}

	@Override
	public int getCount() {
		return this.movieList.size();
	}

	@Override
	public Movie getItem(int position) {
		return this.movieList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		// A recycled row already carries its holder as a tag, so views are looked up only when a
		// new row is inflated.
		if (view == null) {
			view = mInflater
					.inflate(R.layout.movie_list_item, parent, false);
			viewHolder = new ViewHolder();

			viewHolder.txtName = (TextView) view.findViewById(R.id.txtName);
			viewHolder.imgThuis = (ImageView) view.findViewById(R.id.imgThuis);
			viewHolder.txtDesc = (TextView) view
					.findViewById(R.id.txtDescription);
			viewHolder.txtTime = (TextView) view.findViewById(R.id.txtTime);
			viewHolder.txtPrice = (TextView) view.findViewById(R.id.txtPrice);
			viewHolder.ageLayout = (LinearLayout) view.findViewById(R.id.age);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		Movie movie = movieList.get(position);
		List<Media> media = movie.getMedias();

		// Only the first media URL is used, with whitespace removed; cinema_category is shown
		// while loading and when the movie has no media.
		if (media != null && !media.isEmpty()) {
			ImageLoader.getInstance(MyOrderApplication.getAppContext())
					.displayImage(
							AppUtils.removeWhiteSpace(media.get(0).getUrl()),
							viewHolder.imgThuis, R.drawable.cinema_category);
		} else {
			viewHolder.imgThuis.setImageResource(R.drawable.cinema_category);
		}
		viewHolder.txtName.setText(movie.getName());
		if (movie.getMerchantNames() != null
				&& movie.getMerchantNames().size() > 0) {
			// Null merchant names become empty strings, so ["A", null] gives "A, ".
			String stringWithCommas = Joiner.on(", ").useForNull("")
					.join(movie.getMerchantNames());
			viewHolder.txtDesc.setText(stringWithCommas);

		} else {
			// Each field is reset when there is no value, so a recycled row does not keep text
			// from the movie it showed before.
			viewHolder.txtDesc.setText("");
		}
		// Must run after viewHolder has been set for this row above, because it writes txtTime
		// through that field.
		updateShowTimeForEachCell(movie, getSelectedTimeObj(),
				getSelectedDateObj());

		if (movie.getMinimumPrice() != null) {

			viewHolder.txtPrice.setText(CoreUtils.priceFormat(mContext, movie
					.getMinimumPrice().getCurrency(),
					String.valueOf(movie.getMinimumPrice().getAmount())));
		} else {
			viewHolder.txtPrice.setText("");
		}

		if (movie.getAgeEnums() != null && movie.getAgeEnums().size() > 0) {
			ViewHelper.setAge(movie, viewHolder.ageLayout, mContext);
		} else {
			// Clears any age views a recycled row may still hold.
			viewHolder.ageLayout.removeAllViews();
		}

		// Example: rows 0 to 5 appear first; scrolling down shows rows 6 to 8, which animate;
		// scrolling back to row 3 shows it without animation.
		if (position > lastAnimatedPosition) {
			lastAnimatedPosition = position;
			AnimationUtils.enterAnimation(view);
		}
		return view;
	}

	private void updateShowTimeForEachCell(Movie movie,
			FilterTimeObj selectedTime, FilterDateObj selectedDate) {
		String timeValue = "";

		Set<FilterTimeObj> mMovieShowTime;
		if (movie != null) {
			// AppUtils picks the show times that fit the selected time and date, and they are
			// joined with ", " using each getTimeString; an empty set writes an empty string.
			mMovieShowTime = AppUtils.getNearestFilterTime(movie, selectedTime,
					selectedDate);
			if (mMovieShowTime.size() > 0) {
				StringBuffer buffer = new StringBuffer();
				for (FilterTimeObj movieTime : mMovieShowTime) {
					if (buffer.length() > 0) {
						buffer.append(", ");
					}
					buffer.append(movieTime.getTimeString());
				}
				timeValue = buffer.toString();
			}
			if (viewHolder != null) {
				viewHolder.txtTime.setText(timeValue);
			}
		}

	}

	public void filterList(String searchedName, FilterDateObj mselectedDate,
			FilterTimeObj mselectedTime) {

		// Selections are stored before filtering so that later getView calls show the matching
		// show times.
		setSelectedDateObj(mselectedDate);
		setSelectedTimeObj(mselectedTime);
		List<Movie> filterMovie = new ArrayList<Movie>();

		// With no filter the full list is shown, and the sort below then reorders originalList
		// itself in place.
		if (TextUtils.isEmpty(searchedName) && mselectedDate == null
				&& mselectedTime == null) {
			filterMovie = originalList;
			filterShowDateTimeList(filterMovie, null);
		} else {
			if (originalList != null) {

				for (Movie movie : originalList) {
					// The search term only decides the routing here; filterByName applies the same
					// date and time checks once the name matches.
					if (!TextUtils.isEmpty(searchedName)) {
						filterByName(searchedName, mselectedDate,
								mselectedTime, movie, filterMovie);
					} else {
						if (mselectedDate != null) {
							filterByShowDateAndTime(
									mselectedDate.getDateString(),
									mselectedTime, movie, filterMovie);
						} else {
							if (mselectedTime != null
									&& movie.getMovieShows() != null) {
								for (MovieShow movieShow : movie
										.getMovieShows()) {
									// Stops at the first matching show so a movie is added once,
									// not once per show.
									if (filterByShowTime(mselectedTime,
											movieShow, filterMovie, movie)) {
										break;
									}
								}

							}
						}

					}
				}
				// filter date and time listing according to available show
				filterShowDateTimeList(filterMovie, mselectedDate);

			}
		}
		// The order depends on the selected time and date through MovieTimeComparator.
		Collections.sort(filterMovie, new MovieTimeComparator(mselectedTime,
				mselectedDate));
		this.movieList = filterMovie;
		notifyDataSetChanged();

	}

	private void filterByName(String searchedName, FilterDateObj mselectedDate,
			FilterTimeObj mselectedTime, Movie movie,
			List<Movie> mfilteredMovie) {
		// Case-insensitive substring match in the default locale, so "bat" matches "The Batman".
		if (movie.getName().toLowerCase(Locale.getDefault())
				.contains(searchedName.toLowerCase(Locale.getDefault()))) {
			if (mselectedDate != null) {
				filterByShowDateAndTime(mselectedDate.getDateString(),
						mselectedTime, movie, mfilteredMovie);
			} else {
				if (mselectedTime != null && movie.getMovieShows() != null) {

					for (MovieShow movieShow : movie.getMovieShows()) {
						if (filterByShowTime(mselectedTime, movieShow,
								mfilteredMovie, movie)) {
							break;
						}
					}

				} else {
					// With no date or time filter, a name match alone is enough.
					mfilteredMovie.add(movie);
				}

			}
		}
	}

	private void filterShowDateTimeList(List<Movie> filterMovie,
			FilterDateObj mselectedDate) {

		filteredShowTime.clear();
		filteredShowDate.clear();
		for (Movie movie : filterMovie) {
			if (movie.getMovieShows() == null) {
				continue;
			}

			for (MovieShow movieShow : movie.getMovieShows()) {
				if (movieShow.getShowTimes() != null) {
					// Times come only from shows on the selected date when a date is set, but
					// dates come from every show of the filtered movies, so the date dialog can
					// still offer other days.
					if (mselectedDate == null
							|| (mselectedDate.getDateString()
									.equalsIgnoreCase(movieShow.getShowDate()))) {

						filteredShowTime.addAll(movieShow.getShowTimes());
					}
				}
				filteredShowDate.add(movieShow.getShowDate());
			}
		}
	}

	/**
	 * Adds the movie and returns true at the first show time at or after the selected time, so a
	 * show starting exactly at the selected time counts. A show with no show times never
	 * matches.
	 */
	private boolean filterByShowTime(FilterTimeObj mselectedTime,
			MovieShow movieShow, List<Movie> mfilteredMovie, Movie movie) {
		boolean isTimeAvailable = false;
		// Compares getTimeInMin values: a selected value of 1200 against show values 1170 and 1275
		// skips 1170, stops at 1275 and adds the movie.
		if (movieShow.getShowTimes() == null) {
			return false;
		}
		for (String showTime : movieShow.getShowTimes()) {
			FilterTimeObj filtershowTime = new FilterTimeObj(showTime);
			if (mselectedTime.getTimeInMin() <= filtershowTime.getTimeInMin()) {
				isTimeAvailable = true;
				mfilteredMovie.add(movie);
				break;
			}
		}
		return isTimeAvailable;

	}

	private void filterByShowDateAndTime(String dateString,
			FilterTimeObj mselectedTime, Movie movie,
			List<Movie> mfilteredMovie) {

		if (movie.getMovieShows() != null) {
			for (MovieShow movieshowList : movie.getMovieShows()) {
				// The comparison ignores case and is called on dateString, so a show with a null
				// date simply does not match.
				if (dateString.equalsIgnoreCase(movieshowList.getShowDate())) {
					if (mselectedTime == null) {
						mfilteredMovie.add(movie);
						break;
					} else {
						if (filterByShowTime(mselectedTime, movieshowList,
								mfilteredMovie, movie)) {
							break;
						}

					}

				}

			}
		}
	}

	/**
	 * return filtered show time list
	 */
	public ArrayList<String> getShowTime() {

		// Returns a copy in the set's string order, so callers cannot change the set.
		return new ArrayList<String>(filteredShowTime);

	}

	/**
	 * return filtered show date list
	 */
	public ArrayList<String> getShowDate() {
		return new ArrayList<String>(filteredShowDate);
	}

	/***
	 * return filtered show date list
	 */
	public ArrayList<FilterDateObj> getFiterDates() {
		List<String> filteredDates = getShowDate();
		// Dates are re-sorted with FilterDateComprator, while getFiterShowTime keeps the set's
		// string order.
		Collections.sort(filteredDates, new FilterDateComprator());
		ArrayList<FilterDateObj> dateObjs = new ArrayList<FilterDateObj>();
		FilterDateObj dateObj;
		for (String date : filteredDates) {
			dateObj = new FilterDateObj(date);
			dateObjs.add(dateObj);
		}
		return dateObjs;

	}

	/***
	 * return filtered show time list
	 */
	public ArrayList<FilterTimeObj> getFiterShowTime() {
		List<String> filteredTimes = getShowTime();
		ArrayList<FilterTimeObj> timeObjs = new ArrayList<FilterTimeObj>();
		FilterTimeObj timeObj;
		for (String time : filteredTimes) {
			timeObj = new FilterTimeObj(time);
			timeObjs.add(timeObj);
		}
		return timeObjs;

	}

	/**
	 * Keeps the caller's list without copying, makes it the new filter base and refills the date
	 * and time sets; the view shows it unfiltered until filterList runs again.
	 */
	public void notifyDataSetChange(List<Movie> movies) {
		movieList = movies;
		originalList = movieList;
		updateShowTime();
		notifyDataSetChanged();
	}

	/**
	 * View holder class
	 * 
	 */
	private static final class ViewHolder {
		private TextView txtName;
		private ImageView imgThuis;
		private TextView txtDesc;
		private TextView txtTime, txtPrice;
		private LinearLayout ageLayout;
	}

}
