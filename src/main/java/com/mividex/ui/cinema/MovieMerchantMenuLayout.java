/*
 * Shows a cinema merchant's movies as a filterable list inside a merchant detail view.
 * showMerchantDetails turns each merchant category into a Movie, gathers its price range, images
 * and show dates and times, then applies either a date taken from the fragment arguments or
 * today's date. Every filter change, whether typed text or a date or time picked through the
 * toolbar dialogs, goes through performFilter, which debounces onto searchHandler. The handler
 * keeps the movies that pass the text, date and time checks, sorts them and rebuilds the result
 * rows. The selected date and time are shared state, read by the checks, the row renderer, the
 * header and the button styling, and handed on when a row is tapped.
 */
package com.mividex.ui.cinema;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Category;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.Movie;
import com.mividex.core.api.model.MovieShow;
import com.mividex.core.api.model.Product;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.merchant.MerchantDetailLinearLayout;
import com.mividex.horica.utils.HoricaUtils;
import com.mividex.ui.dialog.DateFilterDialogFragment;
import com.mividex.ui.dialog.TimeFilterDialogFragment;
import com.mividex.ui.model.FilterDateObj;
import com.mividex.ui.model.FilterTimeObj;
import com.mividex.ui.utils.AppUtils;
import com.mividex.ui.utils.FilterDateComprator;
import com.mividex.ui.utils.MovieTimeComparator;
import com.mividex.ui.view.helpers.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import nl.mividex.lib.image.ImageLoader;

public class MovieMerchantMenuLayout extends MerchantDetailLinearLayout implements TextWatcher, View.OnClickListener {
  private LinearLayout container;
  private LinearLayout containerProduct;
  private MerchantType merchantType;
  private Merchant merchant;
  private LinearLayout progressbar_layout;
  private EditText movieSearchView;
  private InputMethodManager inputMethodManager;
  /**
   * Message code for debounced filter requests, so that performFilter can remove a pending request
   * before posting a new one.
   */
  private static final int TRIGGER_SERACH = 3;
  private ImageButton btnDate;
  private ImageButton btnTime;
  private TextView txtSearchTitle;
  /**
   * Time label of the row being rendered; loadMovie replaces it for each row before
   * updateShowTimeForEachCell writes to it.
   */
  private TextView txtTime;
  private TextView txtResultNotAvailable;
  /**
   * Every movie built from the current merchant's categories; the filters read from it and never
   * remove entries from it.
   */
  private List<Movie> allMoviesList = new ArrayList<Movie>();
  /**
   * Movies that passed the last filter run, in the order set by MovieTimeComparator; rebuilt on
   * each handler message.
   */
  private List<Movie> filterMovies = new ArrayList<Movie>();
  /**
   * Show times offered in the time dialog. Being a TreeSet of strings, it holds no duplicates and
   * iterates in plain string order.
   */
  private Set<String> filteredShowTime = new TreeSet<String>();
  /**
   * Show dates offered in the date dialog. getFiterDates re-sorts them with FilterDateComprator,
   * because string order does not follow calendar order.
   */
  private Set<String> filteredShowDate = new TreeSet<String>();
  /**
   * A null selectedDate or selectedTime means that filter is off; a non-null value both narrows
   * the list and styles the matching button as selected.
   */
  private FilterDateObj selectedDate;
  private FilterTimeObj selectedTime;
  private OnTouchListener touchListener;


  public MovieMerchantMenuLayout(final Context context, final OnTouchListener touchListener, CoreFragment fragment) {
    super(context, fragment);
    this.touchListener = touchListener;
    initView();
  }

  private void initView() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    // Restores a date passed under the same "selectedDate" key that the row click puts on its
    // intent. It is read before inflation so that showMerchantDetails can skip the today default.
    if (selectedDate == null && fragment.getArguments() != null) {
      selectedDate = (FilterDateObj) fragment.getArguments().getSerializable("selectedDate");
    }
    inflater.inflate(R.layout.movie_merchant_menu_layout, this, true);
    container = (LinearLayout) findViewById(R.id.list);
    containerProduct = (LinearLayout) findViewById(R.id.listProduct);
    progressbar_layout = (LinearLayout) findViewById(R.id.list_progress_bar_layout);
    btnDate = (ImageButton) findViewById(R.id.btnDate);
    btnTime = (ImageButton) findViewById(R.id.btnTime);
    btnDate.setOnClickListener(this);
    btnTime.setOnClickListener(this);
    movieSearchView = (EditText) findViewById(R.id.productSearchView);
    movieSearchView.addTextChangedListener(this);
    movieSearchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // Pressing Done only hides the keyboard, because filtering already runs from onTextChanged.
    movieSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          hideSoftInput();
          handled = true;
        }
        return handled;
      }
    });
    // Uses the touch listener given by the caller instead of handling touches on the search field
    // here.
    movieSearchView.setOnTouchListener(touchListener);
    txtSearchTitle = (TextView) findViewById(R.id.txtsearchtitle);
    txtResultNotAvailable = (TextView) findViewById(R.id.txtresultnotavailable);
  }


  @Override
  public void showMerchantDetails(final Merchant selectedMerchant, int iconPlaceHolderImageResourceId) {
    super.showMerchantDetails(selectedMerchant, iconPlaceHolderImageResourceId);
    merchant = selectedMerchant;
    merchantType = ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(merchant.getType());
    // Clears old drawables before the list is rebuilt for the newly selected merchant.
    HoricaUtils.unbindDrawables(container);
    allMoviesList.clear();
    // With no categories, no filter runs and the lists stay empty, but the progress bar is still
    // hidden below.
    if (merchant.getCategories() != null) {
      for (Category cat : selectedMerchant.getCategories()) {
        Movie movie = new Movie(cat);
        initMovie(cat, movie);
        allMoviesList.add(movie);
        // Loads the dialog option sets from all movies up front, so the date and time dialogs have
        // choices before the first filter run finishes.
        if (movie.getMovieShows() != null) {
          for (MovieShow show : movie.getMovieShows()) {
            if (show.getShowTimes() != null) {
              for (String showTime : show.getShowTimes()) {
                filteredShowTime.add(showTime);
              }
            }
            if (!TextUtils.isEmpty(show.getShowDate())) {
              filteredShowDate.add(show.getShowDate());
            }
          }
        }
      }
      // A date that was already set, such as one restored in initView, is kept; otherwise the list
      // opens on today.
      if (selectedDate == null) {
        applyTodayFilter();
      } else {
        performFilter();
      }
    }
    progressbar_layout.setVisibility(View.GONE);
  }

  public void applyTodayFilter() {
    // Today is formatted with the pattern dd-MM-yyyy, so it only matches show dates stored as
    // strings with that same pattern.
    String today = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date());
    selectedDate = new FilterDateObj(today);
    // Both branches run performFilter. When today has no shows, the empty-result label, header and
    // date button are also updated at once, without waiting the 400 ms debounce delay.
    if (filteredShowDate.contains(today)) {
      performFilter();
    } else {
      performFilter();
      txtResultNotAvailable.setVisibility(View.VISIBLE);
      setHeaderString();
      updateDateButtonState();
    }
  }

  /**
   * Collects price range and media for the movie from the category tree.
   * Returns true once a product on offer has been found.
   */
  private boolean initMovie(Category cat, Movie movie) {
    if (cat.getSubcategories() != null) {
      for (Category subCategory : cat.getSubcategories()) {
        if (initMovie(subCategory, movie)) {
          return true;
        }
      }
    }
    if (cat.getProducts() != null) {
      for (Product prod : cat.getProducts()) {
        if (prod.getRetailPrice() != null) {
          if (movie.getMaximumPrice() == null || prod.getRetailPrice().getAmount() > movie.getMaximumPrice().getAmount()) {
            movie.setMaximumPrice(prod.getRetailPrice());
          }
        }
        if (prod.getSalePrice() != null) {
          if (movie.getMinimumPrice() == null || movie.getMinimumPrice().getAmount().doubleValue() == 0 || prod.getSalePrice().getAmount() < movie.getMinimumPrice().getAmount()) {
            movie.setMinimumPrice(prod.getSalePrice());
          }
        }
        if (HoricaUtils.isProductOnOffer(prod)) {
          return true;
        }
      }
    }
    // Copies images from the loaded movie with the same name only when this movie has none; names
    // must match exactly, including case.
    if (ApiManager.getInstance().getMovieDAO().getLoadedMovies() != null) {
      if (movie.getMedias() == null || movie.getMedias().isEmpty()) {
        for (Movie loadedMovie : ApiManager.getInstance().getMovieDAO().getLoadedMovies()) {
          if (loadedMovie.getName().equals(movie.getName())) {
            movie.setMedias(loadedMovie.getMedias());
            break;
          }
        }
      }
    }
    return false;
  }

  /**
   * Clears the dialog option sets so that loadMovie refills them only from the movies now shown.
   * After a filter, the date and time dialogs then list only values from the visible results.
   */
  private void loadCategoriesView(List<Movie> categories, LinearLayout containerView) {
    containerView.setVisibility(View.VISIBLE);
    filteredShowTime.clear();
    filteredShowDate.clear();
    for (Movie cat : categories) {
      containerView.addView(getDividerView());
      View convertView = View.inflate(getContext(), R.layout.movie_list_item, null);
      loadMovie(cat, convertView);
      // The movie name is stored as the row tag, and the click listener reads it back to name the
      // film in the intent.
      convertView.setTag(cat.getName());
      convertView.setOnClickListener(addProductClickListener);
      containerView.addView(convertView);
    }
  }

  private View.OnClickListener addProductClickListener = new OnClickListener() {
    @Override
    public void onClick(View view) {
      String selectedMovie = (String) view.getTag();
      // Rows are clickable only once the merchant type has been resolved in showMerchantDetails.
      if (!TextUtils.isEmpty(selectedMovie) && merchantType != null) {
        Intent intent = new Intent(IntentEnum.ACTION_CINEMA_ITEM.getActionString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("filmName", selectedMovie);
        intent.putExtra("merchantTypeObject", merchantType);
        intent.putExtra("merchantObject", merchant);
        // Passes the active date and time, which may be null, so the next screen opens with the
        // same filters.
        intent.putExtra("selectedDate", selectedDate);
        intent.putExtra("selectedTime", selectedTime);
        ((FragmentChangeListener) getContext()).changeFragment(intent);
      }
    }
  };

  private void loadMovie(Movie movie, View view) {
    TextView txtProductTitle = (TextView) view.findViewById(R.id.txtName);
    ImageView imgProduct = (ImageView) view.findViewById(R.id.imgThuis);
    txtTime = (TextView) view.findViewById(R.id.txtTime);
    TextView txtProductPrice = (TextView) view.findViewById(R.id.txtPrice);
    LinearLayout ageLayout = (LinearLayout) view.findViewById(R.id.age);
    // Shows the minimum price. When the maximum is higher, for example a minimum of 7.5 and a
    // maximum of 10, the text is replaced with the "from" string followed by the formatted
    // minimum.
    if (movie.getMinimumPrice() != null && movie.getMinimumPrice().getAmount() != null) {
      Double productPrice = movie.getMinimumPrice().getAmount();
      txtProductPrice.setText(CoreUtils.priceFormat(getContext(), movie.getMinimumPrice().getCurrency(), CoreUtils.roundNumber(productPrice)));
      if (movie.getMaximumPrice() != null && movie.getMinimumPrice().getAmount() < movie.getMaximumPrice().getAmount()) {
        txtProductPrice.setText(getContext().getResources().getString(R.string.from) + " " + CoreUtils.priceFormat(getContext(), movie.getMinimumPrice().getCurrency(), CoreUtils.roundNumber(movie.getMinimumPrice().getAmount())));
      }
    }
    List<Media> productMedia = movie.getMedias();
    if (productMedia != null && !productMedia.isEmpty()) {
      // Only the first media entry is used; the category drawable is the placeholder while it
      // loads and the fallback when the list is empty.
      Media media = productMedia.get(0);
      if (media != null) {
        ImageLoader.getInstance(MyOrderApplication.getAppContext()).displayImage(AppUtils.removeWhiteSpace(media.getUrl()), imgProduct, R.drawable.cinema_category);
      }
    } else {
      imgProduct.setImageResource(R.drawable.cinema_category);
    }
    txtProductTitle.setText(movie.getName());
    // Must run after txtTime has been set for this row above, or the times would land on the
    // previous row's label.
    updateShowTimeForEachCell(movie, selectedTime, selectedDate);
    if (movie.getMovieShows() != null) {
      for (MovieShow show : movie.getMovieShows()) {
        if (show.getShowTimes() != null) {
          for (String showTime : show.getShowTimes()) {
            filteredShowTime.add(showTime);
          }
        }
        if (!TextUtils.isEmpty(show.getShowDate())) {
          filteredShowDate.add(show.getShowDate());
        }
      }
    }
    ViewHelper.setAge(movie, ageLayout, getContext());
  }

  private void updateShowTimeForEachCell(Movie movie, FilterTimeObj selectedTimeObj, FilterDateObj selectedDateObj) {
    String timeValue = "";
    if (movie != null) {
      // Times come from AppUtils.getNearestFilterTime for the active time and date and are joined
      // with ", ". When none are returned, the label is set to an empty string.
      Set<FilterTimeObj> mMovieShowTime = AppUtils.getNearestFilterTime(movie, selectedTimeObj, selectedDateObj);
      if (mMovieShowTime != null && mMovieShowTime.size() > 0) {
        StringBuffer buffer = new StringBuffer();
        for (FilterTimeObj movieTime : mMovieShowTime) {
          if (buffer.length() > 0) {
            buffer.append(", ");
          }
          buffer.append(movieTime.getTimeString());
        }
        timeValue = buffer.toString();
      }
      if (txtTime != null) {
        txtTime.setText(timeValue);
      }
    }
  }

  @Override
  public void afterTextChanged(Editable s) {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Fires on every keystroke; the debounce in performFilter collapses bursts of typing into one
    // filter run.
    performFilter();
  }

  // Debounces filtering: only the last request within 400 ms is handled.
  private void performFilter() {
    // Removing the pending message first makes each call restart the 400 ms wait: three keystrokes
    // 100 ms apart give one filter run, 400 ms after the last key. Every filter path, including
    // dialog picks and clearing a filter, goes through here.
    searchHandler.removeMessages(TRIGGER_SERACH);
    Message msg = new Message();
    msg.obj = movieSearchView.getText().toString();
    msg.what = TRIGGER_SERACH;
    searchHandler.sendMessageDelayed(msg, 400);
  }

  /**
   * Fills images for movies that still have none, from the loaded movie list, then filters again
   * so the rows are redrawn with the new images.
   */
  public void updateMoviesList() {
    for (Movie movie : allMoviesList) {
      if (movie.getMedias() == null || movie.getMedias().isEmpty()) {
        for (Movie loadedMovie : ApiManager.getInstance().getMovieDAO().getLoadedMovies()) {
          if (loadedMovie.getName().equals(movie.getName())) {
            movie.setMedias(loadedMovie.getMedias());
            break;
          }
        }
      }
    }
    performFilter();
  }

  private Handler searchHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // The handler reads the search field's current text rather than the text stored in the
      // message.
      if (TextUtils.isEmpty(movieSearchView.getText().toString()) && selectedDate == null && selectedTime == null) {
        hideSoftInput();
        container.setVisibility(View.VISIBLE);
        containerProduct.setVisibility(View.GONE);
        txtSearchTitle.setText(R.string.allproduct);
        txtResultNotAvailable.setVisibility(View.GONE);
      }
      filterMovies.clear();
      container.setVisibility(View.GONE);
      containerProduct.setVisibility(View.VISIBLE);
      // A movie is kept only if it passes all three checks. Each check returns true when its
      // filter is not set, so with no text, date or time every movie is shown.
      for (Movie movieCateogry : allMoviesList) {
        if (searchStringValid(movieCateogry) && dateValid(movieCateogry) && timeValid(movieCateogry)) {
          filterMovies.add(movieCateogry);
        }
      }
      HoricaUtils.unbindDrawables(containerProduct);
      // Sorting uses the active time and date, so the order can change whenever either filter
      // changes.
      Collections.sort(filterMovies, new MovieTimeComparator(selectedTime, selectedDate));
      // With no results, the option sets are cleared as well, so the dialogs offer nothing until a
      // later filter run shows movies again.
      if (filterMovies.size() == 0) {
        txtResultNotAvailable.setVisibility(View.VISIBLE);
        filteredShowDate.clear();
        filteredShowTime.clear();
      } else {
        txtResultNotAvailable.setVisibility(View.GONE);
        loadCategoriesView(filterMovies, containerProduct);
      }
      // The header and both buttons are refreshed after every run, so they always match the
      // current filter state.
      setHeaderString();
      updateDateButtonState();
      updateTimeButtonState();
    }
  };

  private boolean searchStringValid(Movie movie) {
    // Case-insensitive substring match on the movie name in the default locale; an empty search
    // text matches every movie.
    return TextUtils.isEmpty(movieSearchView.getText().toString()) || movie.getName().toLowerCase(Locale.getDefault()).contains(movieSearchView.getText().toString().toLowerCase(Locale.getDefault()));
  }

  private boolean dateValid(Movie movie) {
    if (selectedDate != null) {
      if (movie.getMovieShows() != null) {
        for (MovieShow show : movie.getMovieShows()) {
          // Dates are compared as exact strings, so a show matches only if its date string equals
          // the selected date's string.
          if (!TextUtils.isEmpty(show.getShowDate()) && show.getShowDate().equals(selectedDate.getDateString())) {
            return true;
          }
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Passes if any show time of any show, on any date, is at or after the selected time in minutes.
   * For example, a selected time of 1170 minutes passes a movie with a show at 1260 minutes and
   * rejects one whose latest show is at 1140.
   */
  private boolean timeValid(Movie movie) {
    if (selectedTime != null) {
      if (movie.getMovieShows() != null) {
        for (MovieShow show : movie.getMovieShows()) {
          if (show.getShowTimes() != null) {
            for (String showTime : show.getShowTimes()) {
              FilterTimeObj filtershowTime = new FilterTimeObj(showTime);
              if (selectedTime.getTimeInMin() <= filtershowTime.getTimeInMin()) {
                return true;
              }
            }
          }
        }
      }
      return false;
    }
    return true;
  }


  protected void hideSoftInput() {
    // Hides the keyboard for the search field's window whether or not that field has focus; the
    // input manager is fetched once and then reused.
    View currentFocus = movieSearchView;
    if (inputMethodManager == null) {
      inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    if (currentFocus != null) {
      inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }
  }

  public EditText getMovieSearchView() {
    return movieSearchView;
  }

  public ArrayList<FilterDateObj> getFiterDates() {
    List<String> filteredDates = new ArrayList<String>(filteredShowDate);
    // Turns the sorted date strings into FilterDateObj items for the date dialog's argument
    // bundle.
    Collections.sort(filteredDates, new FilterDateComprator());
    ArrayList<FilterDateObj> dateObjs = new ArrayList<FilterDateObj>();
    for (String date : filteredDates) {
      FilterDateObj obj = new FilterDateObj(date);
      dateObjs.add(obj);
    }
    return dateObjs;
  }

  /**
   * Keeps the string order of the TreeSet, so times appear in that order in the dialog.
   */
  public ArrayList<FilterTimeObj> getFiterShowTime() {
    ArrayList<FilterTimeObj> timeObjs = new ArrayList<FilterTimeObj>();
    for (String time : filteredShowTime) {
      FilterTimeObj obj = new FilterTimeObj(time);
      timeObjs.add(obj);
    }
    return timeObjs;
  }

  @Override
  public void onClick(View v) {
    Bundle args = new Bundle();
    switch (v.getId()) {
      // Each button toggles: when its filter is off it opens a picker dialog, and when the filter
      // is on a tap clears it and filters again. The button style is refreshed again once the
      // debounced run finishes.
      case R.id.btnTime:
        if (selectedTime == null) {
          TimeFilterDialogFragment dialog = new TimeFilterDialogFragment();
          args.putSerializable("listObject", getFiterShowTime());
          dialog.setArguments(args);
          dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "dialog");
          // Picking an item stores it as the active filter; the button and header are updated by
          // the debounced filter run.
          dialog.setListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              selectedTime = (FilterTimeObj) parent.getAdapter().getItem(position);
              performFilter();
            }
          });
        } else {
          selectedTime = null;
          performFilter();
          updateTimeButtonState();
        }
        break;
      case R.id.btnDate:
        if (selectedDate == null) {
          DateFilterDialogFragment fragment = new DateFilterDialogFragment();
          args.putSerializable("listObject", getFiterDates());
          fragment.setArguments(args);
          fragment.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "dialog");
          fragment.setListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              selectedDate = (FilterDateObj) parent.getAdapter().getItem(position);
              performFilter();
            }
          });
        } else {
          selectedDate = null;
          performFilter();
          updateDateButtonState();
        }
        break;
    }
  }

  /**
   * Selected drawables show that a date filter is active; the plain ones show it is off.
   */
  private void updateDateButtonState() {
    if (selectedDate != null) {
      btnDate.setBackgroundResource(R.drawable.filter_button_background_selected);
      btnDate.setImageResource(R.drawable.button_calender_selected);
    } else {
      btnDate.setBackgroundResource(R.drawable.filter_button_background);
      btnDate.setImageResource(R.drawable.button_calender);
    }
  }

  private void updateTimeButtonState() {
    if (selectedTime != null) {
      btnTime.setBackgroundResource(R.drawable.filter_button_background_selected);
      btnTime.setImageResource(R.drawable.button_clock_selected);
    } else {
      btnTime.setBackgroundResource(R.drawable.filter_button_background);
      btnTime.setImageResource(R.drawable.button_clock);
    }
  }

  /**
   * Builds the header by appending, in order, the search text, the date's display name and the
   * time's display name to the all-movies title, each with its own label and only when that filter
   * is set.
   */
  private void setHeaderString() {
    StringBuilder title = new StringBuilder();
    title.append(getContext().getString(R.string.allmovies));
    if (!TextUtils.isEmpty(movieSearchView.getText().toString())) {
      title.append(" ");
      title.append(getContext().getString(R.string.filtercontainingtext)).append(" ").append(movieSearchView.getText().toString());
    }
    if (selectedDate != null) {
      title.append(" ");
      title.append(getContext().getString(R.string.of)).append(" ").append(selectedDate.getDisplayName());
    }
    if (selectedTime != null) {
      title.append(" ");
      title.append(getContext().getString(R.string.from)).append(" ").append(selectedTime.getDisplayName());
    }
    txtSearchTitle.setText(title.toString());
  }
}
