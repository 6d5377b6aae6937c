/*
 * Shows one film's details, lets the user choose a cinema, show date, showtime and ticket count,
 * and then adds, updates or removes that ticket in the basket. onCreate fetches the film by parent
 * id or by name, and the response reaches setViewData, which collects merchant, date and time
 * strings and restores any selection passed in or matched from a basket item. Choosing a merchant
 * runs setListDate, then updateMovieDate, setListTime and updateMovieTime.
 * getProductBySelectedOption then finds the product from the merchant name text, selectedDate and
 * selectedTime. The basket button checks the cart's merchant and updates or adds the item. The
 * response may pick the only fulfillment method, checks that the shop is open and starts checkout.
 */
package com.mividex.ui.cinema;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.CoreFragment;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Category;
import com.mividex.core.api.model.FulfillmentMethod;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantStatus;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.Movie;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.OrderItem;
import com.mividex.core.api.model.Price;
import com.mividex.core.api.model.Product;
import com.mividex.core.checkout.CheckoutManager;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.ui.dialog.CustomSelectionDialog;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.utils.BasketUtils;
import com.mividex.horica.utils.HoricaUtils;
import com.mividex.ui.dialog.DateFilterDialogFragment;
import com.mividex.ui.dialog.TimeFilterDialogFragment;
import com.mividex.ui.model.FilterDateObj;
import com.mividex.ui.model.FilterTimeObj;
import com.mividex.ui.utils.AppConstant;
import com.mividex.ui.utils.DateUtils;
import com.mividex.ui.utils.FilterDateComprator;
import com.mividex.ui.view.helpers.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MONotification;

/**
 * The views and the selection state share one instance. selectedMerchant, selectedDate,
 * selectedTime and selectedProduct are read and overwritten by the response handlers, the dialogs
 * and the click handler, so changing one of them affects what the others find.
 */
public class MovieDetailFragment extends CoreFragment implements View.OnClickListener {
	
	private ImageView imgMovie, arrowMovie, arrowDate, arrowTime;
	private TextView txtMovieName, txtMovieDesc, txtReadMore, txtMovieDate, txtMovieTime, txtMovieExtra ,txtPricePerUnit, txtDiscountPrice, txtTotal;
	private TextView txtMerchantName,txtSelectMovieName, txtSelectMovieDate, txtSelectMovieTime;
	private ImageButton btnMoviePlay, btnMovieShare;
	private Button btnAddToCart, btnQuntityTicket;
	private View layoutProductDetail;
	private View layoutMovieDate, layoutMovieTime;
	private View dateLine, timeLine;
	private LinearLayout ageLayout;
	private Product selectedProduct;
	private Merchant selectedMerchant;
	/**
	 * Starts at 1. The minus button keeps it at 1 or more unless an orderItem exists, in which
	 * case it may reach 0. A count of 0 turns the basket button into a remove action and makes the
	 * basket response navigate back.
	 */
	private int ticketCount = 1;
	/**
	 * The first category media titled "logo" that has a non-empty URL. It is set at most once and
	 * is reused as the share image.
	 */
	private Media mMedia;
	private Movie movie;
	/**
	 * The last non-null category passed to setMovieDetail. The play and share buttons read the
	 * video URL and extras from it.
	 */
	private Category movieDetail;
	/**
	 * Set only when opened from the basket or without a film name. The product with this id is
	 * preselected in setViewData.
	 */
	private String productId;
	/**
	 * The merchant, time and date lists hold raw strings and may contain duplicates until a dialog
	 * is opened and removeDuplicates runs.
	 */
	private List<String> movieMerchantList;
	private List<String> movieTimeList;
	private List<String> movieDateList;
	private FilterDateObj selectedDate;
	private FilterTimeObj selectedTime;
	private OrderItem orderItem;
	/**
	 * True exactly when an order_item_object argument was passed, meaning the screen edits an
	 * existing basket line.
	 */
	private boolean isFromBasket;
	/**
	 * The full line count of the description, measured when it is first set. updateDescriptionText
	 * compares against it to tell whether the text is collapsed or expanded.
	 */
	private int totalLineDesc = 0;
	private String movieDescription ="";
	private MerchantType currentMerchantType;
	private View discountSeparator;
	private View layoutDiscount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null) {
			selectedProduct = (Product) getArguments().getSerializable("productObject");
			selectedDate = (FilterDateObj) getArguments().getSerializable("selectedDate");
			selectedTime = (FilterTimeObj) getArguments().getSerializable("selectedTime");
			currentMerchantType = (MerchantType)getArguments().get("merchantTypeObject");
			selectedMerchant = (Merchant)getArguments().get("merchantObject");
			// The loading view stays up until the fetch callback hides it. The early return below
			// also hides it.
			showLoadingView(true);
			orderItem= (OrderItem)getArguments().get("order_item_object");
			
			if(orderItem == null)
				isFromBasket = false;
			else
				isFromBasket = true;
			
			// The id route is used when editing from the basket or when no film name was passed.
			// Otherwise the film is looked up by name.
			if(isFromBasket || TextUtils.isEmpty(getArguments().getString("filmName"))){
				productId = getArguments().getString("id");
				if(currentMerchantType == null){
					String merchantTypeId =getArguments().getString("merchantTypeId");
					// Integer.parseInt throws NumberFormatException when merchantTypeId is absent
					// or not a number, so this route needs it whenever merchantTypeObject is not
					// passed.
					currentMerchantType = ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(Integer.parseInt(merchantTypeId));
				}
				
				String id = getArguments().getString("parent_id");
				if (!TextUtils.isEmpty(id))
					getMovieDetailsById(id);
				else {
					showLoadingView(false);
					// Returning here skips the screen log below, so no screen view is recorded
					// when parent_id is empty.
					return;
				}
				
			}else{
				getMovieDetailsByName(getArguments().getString("filmName"));
			}
		}
		GAHelper.logScreen(AnalyticsScreenName.MERCHANT_DETAILS.getName(),getActivity());
	}
	
	/**
	 * Queries the film by name at the location service's latitude and longitude. On success it
	 * binds the data before hiding the loading view. On error it hides the view and shows the
	 * error message when there is one.
	 */
	private void getMovieDetailsByName(String movieName) {
		ApiManager.getInstance().getMovieDAO().getMovieByName(movieName, CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE(), new Response.Listener<Object>() {

			@Override
			public void onResponse(Object response) {
				movie = (Movie) response;
				processResponse();
				showLoadingView(false);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				showLoadingView(false);
				if (error != null) {
					MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
				}
			}
		}, getActivity());
	}

	/**
	 * Same request as getMovieDetailsByName but keyed by id. Here the loading view is hidden
	 * before binding rather than after.
	 */
	private void getMovieDetailsById(String id) {
		ApiManager.getInstance().getMovieDAO().getMovieById(id, CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE(), new Response.Listener<Object>() {

			@Override
			public void onResponse(Object response) {
				showLoadingView(false);
				movie = (Movie) response;
				processResponse();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				showLoadingView(false);
				if (error != null) {
					MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
				}
			}
		}, getActivity());
	}
	
	private void processResponse() {
		// Data is bound only while the fragment is attached with a view and at least one
		// category. Any other response just disables the play button.
		if (getActivity() != null && getView() != null && movie!=null && movie.getCategories() != null && movie.getCategories().size()>0){
			setViewData(movie.getCategories());			
		} else {
			btnMoviePlay.setEnabled(false);
		}
	}

	/**
	 * Called once for each category. Title and name are overwritten by every category that has a
	 * name, so the last one shows. Description and extras are written only while their text views
	 * are empty, so the first category with a value wins.
	 */
	private void setMovieDetail(Category movie) {
		if (movie != null) {
			movieDetail = movie;
			if (!TextUtils.isEmpty(movie.getName())) {
				setTitle(movie.getName());
				txtMovieName.setText(movie.getName());
			}
			// Disables play whenever any category lacks a video URL. Nothing shown here enables it
			// again.
			if(movie.getExtraInfo() == null || TextUtils.isEmpty(movie.getExtraInfo().getVideoUrl())){
				btnMoviePlay.setEnabled(false);
			}
			if (movie.getExtraInfo() != null) {
				// Age icons are built only when the layout is still empty, so later categories do
				// not add duplicates.
				if(ageLayout.getChildCount() == 0){
					ViewHelper.setAge(new Movie(movie), ageLayout, getActivity());
				}
				if (TextUtils.isEmpty(txtMovieDesc.getText()) && !TextUtils.isEmpty(movie.getExtraInfo().getDescription())) {
					txtMovieDesc.setText(movie.getExtraInfo().getDescription());
					// Stores the full line count and text so later read more/less toggles can
					// restore them.
					totalLineDesc = txtMovieDesc.getLineCount();
					movieDescription = movie.getExtraInfo().getDescription();
					updateDescriptionText();
				}
				if (TextUtils.isEmpty(txtMovieExtra.getText()) && !TextUtils.isEmpty(movie.getExtraInfo().getExtras())) {
					txtMovieExtra.setText(movie.getExtraInfo().getExtras());
				}
			}
		}
	}

	/**
	 * Acts as a toggle, called on first bind and on each tap of the label. Text of at most
	 * DEFAULT_LINES_FIVE lines is shown in full with the label hidden. Longer text collapses to
	 * five lines when currently showing every line, otherwise it expands. Example: a nine-line
	 * description first collapses because 9 equals totalLineDesc, and the next tap expands it
	 * again.
	 */
	private void updateDescriptionText() {
		if (totalLineDesc <= AppConstant.DEFAULT_LINES_FIVE) {
			txtReadMore.setVisibility(View.GONE);
			txtMovieDesc.setLines(totalLineDesc);
			txtMovieDesc.setText(movieDescription);
		} else {
			txtReadMore.setVisibility(View.VISIBLE);
			if (txtMovieDesc.getLineCount() == totalLineDesc) {
				txtMovieDesc.setLines(AppConstant.DEFAULT_LINES_FIVE);
				txtMovieDesc.setText(movieDescription);
				txtReadMore.setText(getString(R.string.readmoresmall));
				if(txtMovieDesc.getLineCount() > 4) {
					// Trim the fifth line so the "read more" label fits at its end
					int lineEndIndex = txtMovieDesc.getLayout().getLineEnd(4);
					// Cuts the fifth line short by the label length plus two characters. With a
					// line end at offset 240 and a 9-character label, the text is cut at 229.
					int textTrim= lineEndIndex - (txtReadMore.getText().length()+2);
					txtMovieDesc.setText(txtMovieDesc.getText().subSequence(0, textTrim).toString());
				}
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) txtReadMore.getLayoutParams();
				// The negative top margin, one line height plus padding, lifts the label onto the
				// last visible line. bringToFront keeps it drawn above the description.
				params.topMargin = -(int) (txtMovieDesc.getLineHeight() + getActivity().getResources().getDimension(R.dimen.selection_layer_padding));
				txtReadMore.setLayoutParams(params);
				txtReadMore.bringToFront();
			} else {
				txtMovieDesc.setLines(totalLineDesc);
				txtMovieDesc.setText(movieDescription);
				txtReadMore.setText(getString(R.string.readlesssmall));
			}
		}
	}
	
	/**
	 * First full bind of a response. Each call starts with fresh lists, so the merchant, date and
	 * time lists reflect every category, not one merchant. Selection rows stay hidden here unless
	 * a product matches productId.
	 */
	private void setViewData(List<Category> movies) {
		// Clears a discount shown for a previous product before any new price is set.
		hideDiscount();
		movieMerchantList= new ArrayList<String>();
		movieTimeList = new ArrayList<String>();
		movieDateList = new ArrayList<String>();
		if (movies != null) {
			for (Category category : movies) {
				// Only the first media of each category is checked, and categories after mMedia is
				// set are skipped.
				if (mMedia == null && category.getMedias() != null && category.getMedias().size()>0){
					if ("logo".equalsIgnoreCase(category.getMedias().get(0).getTitle()) && !TextUtils.isEmpty(category.getMedias().get(0).getUrl()) && mMedia==null) {
						mMedia = category.getMedias().get(0);
						if (mMedia != null)
							ImageLoader.getInstance(MyOrderApplication.getAppContext()).displayImage(mMedia.getUrl(), imgMovie, R.drawable.cinema_category);
					}
				}

				setMovieDetail(category);

				if (!TextUtils.isEmpty(category.getMerchantName()))
					movieMerchantList.add(category.getMerchantName());

				List<Category> subCategories = category.getSubcategories();
				if (subCategories != null) {
					for (Category categoryItem : subCategories) {
						String cateDate = getDate(categoryItem);
						if (!TextUtils.isEmpty(cateDate))
							movieDateList.add(cateDate);

						List<Product> products = categoryItem.getProducts();
						if (products != null) {
							for (Product productItem : products) {
								
								if (!TextUtils.isEmpty(productItem.getName())) {
									movieTimeList.add(productItem.getName());
								}

								// A basket product was found. Its time, date and merchant become
								// the selection, every row is revealed with its arrows hidden, and
								// the button offers an update.
								if (!TextUtils.isEmpty(productId) && productId.equals(productItem.getId())) {
									layoutMovieDate.setVisibility(View.VISIBLE);
									dateLine.setVisibility(View.VISIBLE);
									layoutMovieTime.setVisibility(View.VISIBLE);
									timeLine.setVisibility(View.VISIBLE);
									txtMerchantName.setVisibility(View.VISIBLE);
									txtMovieTime.setVisibility(View.VISIBLE);
									layoutProductDetail.setVisibility(View.VISIBLE);
									arrowMovie.setVisibility(View.GONE);
									arrowDate.setVisibility(View.GONE);
									arrowTime.setVisibility(View.GONE);
									
									selectedTime = new FilterTimeObj(productItem.getName());
									txtMovieTime.setText(selectedTime.getDisplayName());

									txtMerchantName.setText(category.getMerchantName());

									String date = getDate(categoryItem);
									txtMovieDate.setVisibility(View.VISIBLE);
									if (!TextUtils.isEmpty(date)) {
										selectedDate = new FilterDateObj(date);
										txtMovieDate.setText(selectedDate.getDisplayName());
									}
									btnAddToCart.setText(getString(R.string.updatebasket));
									selectedProduct = productItem;
									updateViewText();
								}
							}
						}
					}
				}
			}
		}
		// When not editing a basket line: labels are refreshed only when all three lists are
		// non-empty. updateMovieName may choose a merchant, a product passed in the arguments is
		// priced, and a known merchant is applied without resetting date or time.
		if (isFromBasket == false){
			
			if (movieDateList.size() >= 1 && movieTimeList.size() >= 1 && movieMerchantList.size() >= 1)
				updateViewText();
			updateMovieName();
			if (selectedProduct != null){
				setTicketPrice(ticketCount,selectedProduct.getSalePrice(),selectedProduct.getRetailPrice());
			}
			if (selectedMerchant != null){
				selectMerchant(selectedMerchant.getName(),false);
			} 
		} else if (orderItem != null) {
			ticketCount = orderItem.getQuantity();
			setTicketCount();
			setTicketPrice(ticketCount,orderItem.getSalePrice(),orderItem.getRetailPrice());
		} 
	}

	/**
	 * Each row label switches between a prompt and a "selected" caption depending on whether its
	 * value text is visible.
	 */
	private void updateViewText() {
		if(txtMovieDate.getVisibility() == View.VISIBLE){
			txtSelectMovieDate.setText(getString(R.string.date));
		}
		else {
			txtSelectMovieDate.setText(getString(R.string.cinemaselectdate));
		}
		
		if(txtMovieTime.getVisibility() == View.VISIBLE){
			txtSelectMovieTime.setText(getString(R.string.cinemaselectedtime));
		}
		else {
			txtSelectMovieTime.setText(getString(R.string.cinemaselecttime));
		}
		if(txtMerchantName.getVisibility() == View.VISIBLE){
			txtSelectMovieName.setText(getString(R.string.cinemaselectedmerchant));
		}
		else {
			txtSelectMovieName.setText(getString(R.string.cinemaselectmerchant));
		}
	}

	/**
	 * Picks a merchant consistent with the passed selection. If no merchant was passed but a time
	 * was, the first category's merchant is taken. Within matching categories, it returns at the
	 * first subcategory whose date is empty or differs from selectedDate, or at any subcategory
	 * when selectedDate is null. It also returns at a subcategory whose date matches and which
	 * holds a product named like selectedTime.
	 */
	private void updateMovieName() {
		if (movie != null && movieMerchantList.size()>0 && movie.getCategories() != null) {
			int i = 0;
			for (Category category : movie.getCategories()) {
				if(selectedMerchant == null && i==0 && category.getMerchant() != null && selectedTime!=null){
					selectedMerchant = category.getMerchant();
				}
				
				i++;
					if (category.getMerchant() != null && (selectedMerchant == null || selectedMerchant.getId().equalsIgnoreCase(category.getMerchant().getId()))) {
					List<Category> subCategories = category.getSubcategories();
					if (subCategories != null) {
						for (Category categoryItem : subCategories) {
							String cateDate = getDate(categoryItem);
							if (TextUtils.isEmpty(cateDate) || selectedDate==null || (!cateDate.trim().equalsIgnoreCase(selectedDate.getDateString().trim()))) {
								updateSelectedMerchant(category);
								return;
							}
							if(selectedTime!=null){
								List<Product> products = categoryItem.getProducts();
								if (products != null) {
									for (Product productItem : products) {
										if (!TextUtils.isEmpty(productItem.getName()) && productItem.getName().trim().equalsIgnoreCase(selectedTime.getTimeString())) {
											updateSelectedMerchant(category);
											return;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Applies the category's merchant without resetting filters, so a still-valid date and time
	 * survive.
	 */
	private void updateSelectedMerchant(Category mCategory) {
		selectedMerchant = mCategory.getMerchant();
		selectMerchant(selectedMerchant.getName(), false);
	}

	/**
	 * Keeps selectedTime when it is still in movieTimeList. Otherwise it sorts the list in place
	 * by minutes and takes the earliest. Example: entries worth 1110 and 555 minutes sort with 555
	 * first, and that entry becomes selected.
	 */
	private void updateMovieTime() {
		
		if (!isSelectedTimeValid() && movieTimeList.size() >0) {
			Collections.sort(movieTimeList, new Comparator<String>() {

				@Override
				public int compare(String lhs, String rhs) {
					FilterTimeObj firstFilterTimeObj = new FilterTimeObj(lhs);
					FilterTimeObj secondFilterTimeObj= new FilterTimeObj(rhs);
					return firstFilterTimeObj.getTimeInMin()<secondFilterTimeObj.getTimeInMin()? -1 : (firstFilterTimeObj.getTimeInMin() > secondFilterTimeObj.getTimeInMin() ? 1 : 0);	
				}
			});
			selectedTime = new FilterTimeObj(movieTimeList.get(0));
		}
		
		// selectedTime stays null only when it was null and the list was empty. An invalid time
		// with an empty list is kept as it is.
		if (selectedTime == null) {
			txtMovieTime.setVisibility(View.GONE);
			txtMovieTime.setText("");
			arrowTime.setVisibility(View.VISIBLE);
			
			layoutProductDetail.setVisibility(View.GONE);
			timeLine.setVisibility(View.VISIBLE);
		} else {
			layoutMovieTime.setVisibility(View.VISIBLE);
			timeLine.setVisibility(View.VISIBLE);
			txtMovieTime.setVisibility(View.VISIBLE);
			arrowTime.setVisibility(View.GONE);
			txtMovieTime.setText(selectedTime.getDisplayName());
			layoutProductDetail.setVisibility(View.VISIBLE);
		}
		
		
		updateViewText();
	}

	/**
	 * Validity is plain string membership, so a date or time counts as valid only if the current
	 * merchant offers that exact string.
	 */
	private boolean isSelectedDateValid() {
		return selectedDate != null && movieDateList.contains(selectedDate.getDateString());
	}
	
	private boolean isSelectedTimeValid() {
		return selectedTime != null && movieTimeList.contains(selectedTime.getTimeString());
	}

	/**
	 * An invalid date is replaced by the first list entry, in category order, only when a date was
	 * already selected. A null date stays null, which hides the time row until the user picks a
	 * date.
	 */
	private void updateMovieDate() {
		if (selectedDate != null && !isSelectedDateValid() && movieDateList.size()>0) {
		   selectedDate = new FilterDateObj(movieDateList.get(0));
		}
		if (selectedDate == null) {
			arrowDate.setVisibility(View.VISIBLE);
			txtMovieDate.setText("");
			selectedDate = null;
			layoutMovieTime.setVisibility(View.GONE);
			dateLine.setVisibility(View.VISIBLE);
			updateViewText();
		} else {
			txtMovieDate.setVisibility(View.VISIBLE);
			arrowDate.setVisibility(View.GONE);
			txtMovieDate.setText(selectedDate.getDisplayName());
			layoutMovieTime.setVisibility(View.VISIBLE);
			dateLine.setVisibility(View.VISIBLE);
			// The time list depends on the date, so it is rebuilt before updateMovieTime checks
			// the current time against it.
			setListTime();
			updateMovieTime();
		}
	}

	/**
	 * Used after a merchant is picked from the dialog. It clears the date, hides the time value
	 * and the price panel, and sets the count back to 1. selectedTime itself is not cleared, so a
	 * later date choice can reuse it if still offered.
	 */
	private void resetSelectionText() {
		arrowDate.setVisibility(View.VISIBLE);
		txtMovieDate.setText("");
		selectedDate = null;
		layoutMovieTime.setVisibility(View.GONE);
		dateLine.setVisibility(View.VISIBLE);
		
		txtMovieTime.setVisibility(View.GONE);
		txtMovieTime.setText("");
		arrowTime.setVisibility(View.VISIBLE);
		
		layoutProductDetail.setVisibility(View.GONE);
		timeLine.setVisibility(View.VISIBLE);
		ticketCount = 1;
		setTicketCount();
	}
	/**
	 * A LinkedHashSet keeps the first occurrence of each string in order, so ["A","B","A"] becomes
	 * ["A","B"]. A null list gives an empty list.
	 */
	private List<String> removeDuplicates(List<String> list) {
		List<String> toReturn = new ArrayList<String>();
		if (list != null) {

			LinkedHashSet<String> movieSort = new LinkedHashSet<String>(list);
			toReturn = new ArrayList<String>(movieSort);		
		}
		return toReturn;
	}
	/**
	 * Handles the different-merchant warning. Continue broadcasts a local voucher reset and then
	 * writes the basket. Cancel only hides the loading view.
	 */
	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				final Intent newNotificationIntent = new Intent("ResetVouchersNotification");
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(newNotificationIntent);
				
				updateBasket(selectedProduct, null);
			}  else if(which == DialogInterface.BUTTON_NEGATIVE){
				showLoadingView(false);
			}
		}
	};
	
	/**
	 * Handles the dialog from the single-product merchant check. Continue clears the current order
	 * before adding the product.
	 */
	private DialogInterface.OnClickListener productDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				MyOrderStateChangeManager.getInstance().updateCurrentOrder(null);
				updateBasket(selectedProduct, null);
			}
		}
	};
	
	/**
	 * Binds every view and routes taps to onClick. The product detail panel stays hidden until a
	 * product resolves, and setTicketCount shows the initial quantity of 1. The fetch started in
	 * onCreate may finish later, which is why processResponse checks getView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.movie_detail_fragment, null, false);

		view.findViewById(R.id.layout_movie).setOnClickListener(this);
		layoutMovieDate = view.findViewById(R.id.layout_movie_date);
		layoutMovieTime = view.findViewById(R.id.layout_movie_time);
		layoutProductDetail = view.findViewById(R.id.layout_product_detail);
		dateLine = view.findViewById(R.id.dateLine);
		timeLine = view.findViewById(R.id.timeLine);
		imgMovie = (ImageView) view.findViewById(R.id.imgMovie);

		arrowMovie = (ImageView) view.findViewById(R.id.imgArwMovie);
		arrowDate = (ImageView) view.findViewById(R.id.imgArwDate);
		arrowTime= (ImageView) view.findViewById(R.id.imgArwTime);

		txtMovieName = (TextView) view.findViewById(R.id.txtMovieName);
		txtMovieDesc = (TextView) view.findViewById(R.id.txtMovieDesc);
		txtReadMore= (TextView) view.findViewById(R.id.txtReadMoreLess);
		
		txtMerchantName = (TextView) view.findViewById(R.id.txtCinemaName);
		txtMovieDate = (TextView) view.findViewById(R.id.txtMovieDate);
		txtMovieTime = (TextView) view.findViewById(R.id.txtMovieTime);
		txtPricePerUnit = (TextView) view.findViewById(R.id.product_price_per_unit);
		txtDiscountPrice = (TextView) view.findViewById(R.id.discount_price);
		layoutDiscount = view.findViewById(R.id.discount_layout);
		discountSeparator = view.findViewById(R.id.discount_seprator);
		txtTotal = (TextView) view.findViewById(R.id.product_total_price);
		ageLayout = (LinearLayout) view.findViewById(R.id.age_layout);
		txtMovieExtra = (TextView) view.findViewById(R.id.txtExtra);

		txtSelectMovieName = (TextView) view.findViewById(R.id.txtSelectMovieName);
		txtSelectMovieDate = (TextView) view.findViewById(R.id.txtSelectMovieDate);
		txtSelectMovieTime = (TextView) view.findViewById(R.id.txtSelectCinemaTime);

		btnMoviePlay = ((ImageButton) view.findViewById(R.id.btnMoviePlay));
		btnMovieShare = ((ImageButton) view.findViewById(R.id.btnMovieShare));
		btnAddToCart= ((Button) view.findViewById(R.id.btnOrderMeal));
		btnAddToCart.setText(R.string.addtobasket);
		btnQuntityTicket = (Button) view.findViewById(R.id.btnQuntitySize);

		view.findViewById(R.id.btnPlusPrice).setOnClickListener(this);
		view.findViewById(R.id.btnMinusPrice).setOnClickListener(this);
		
		layoutProductDetail.setVisibility(View.GONE);
		
		btnMovieShare.setOnClickListener(this);
		layoutMovieDate.setOnClickListener(this);
		layoutMovieTime.setOnClickListener(this);
		btnMoviePlay.setOnClickListener(this);
		btnAddToCart.setOnClickListener(this);
		btnQuntityTicket.setOnClickListener(this);
		
		txtReadMore.setOnClickListener(this);
		
		setTicketCount();
		return view;
	}

	@Override
	public void onClick(View v) {
		// Every tap is ignored until the film response has arrived.
		if (movie==null) return;
		switch (v.getId()) {
		case R.id.btnMoviePlay:
			if(movieDetail != null && movieDetail.getExtraInfo() != null){
				HoricaUtils.playVideo(getActivity(), movieDetail.getExtraInfo().getVideoUrl());
			}
			break;
		case R.id.btnMovieShare:
			String extraDescription = "";
			if(movieDetail != null && movieDetail.getExtraInfo() != null){
				extraDescription = movieDetail.getExtraInfo().getExtras();
			}
			HoricaUtils.shareThroughMedia(getActivity(), HoricaUtils.getImageUrl(mMedia, null, getActivity()), R.drawable.cinema_category, movie.getName()+"\n"+extraDescription);
			break;
		case R.id.txtReadMoreLess:
			updateDescriptionText();
			break;
		case R.id.layout_movie:
			// Each picker first removes duplicates from its list and stores the result back in the
			// field.
			movieMerchantList = new ArrayList<String>(removeDuplicates(movieMerchantList));
			showDialog(movieMerchantList, getString(R.string.cinemaselectmerchant), txtMerchantName.getText().toString(), false);
			break;

		case R.id.layout_movie_date:
			movieDateList = new ArrayList<String>(removeDuplicates(movieDateList));
			showDateDialog(getFiterDates(movieDateList), getString(R.string.cinemaselectdate));
			break;

		case R.id.layout_movie_time:
			movieTimeList = new ArrayList<String>(removeDuplicates(movieTimeList));
			// Times are sorted here by plain string order, unlike the minute order used in
			// updateMovieTime.
			Collections.sort(movieTimeList);
			showTimeDialog(getFiterShowTime(movieTimeList), getString(R.string.cinemaselecttime));
			break;
			
		case R.id.btnMinusPrice:
			// A new line cannot go below 1 ticket. An existing basket line can go down to 0, which
			// means remove.
			if ((orderItem == null && ticketCount > 1) || (orderItem != null && ticketCount > 0)){
				ticketCount--;
				setTicketCount();
				if (selectedProduct != null)
					setTicketPrice(ticketCount,selectedProduct.getSalePrice(),selectedProduct.getRetailPrice());

			}
			
			break;
		case R.id.btnPlusPrice:
			// The shown code sets no upper limit.
			ticketCount++;
			setTicketCount();
			if (selectedProduct != null)
				setTicketPrice(ticketCount,selectedProduct.getSalePrice(),selectedProduct.getRetailPrice());
			break;

		case R.id.btnOrderMeal:
			// Nothing happens until a merchant, date and time have resolved to a product.
			if (selectedProduct != null) {
				addTicketToBasket();
			}
			break;
		}
	}

	/**
	 * Sorts the given list in place with FilterDateComprator, so the caller's movieDateList is
	 * reordered too, then wraps each entry.
	 */
	public ArrayList<FilterDateObj> getFiterDates(List<String> filteredDates){

		Collections.sort(filteredDates, new FilterDateComprator());
		ArrayList<FilterDateObj> dateObjs = new ArrayList<FilterDateObj>();

		for (String date : filteredDates) {
			FilterDateObj obj = new FilterDateObj(date);
			dateObjs.add(obj);
		}
		return dateObjs;
	}

	/**
	 * Wraps each time string in the order given and does not sort.
	 */
	public ArrayList<FilterTimeObj> getFiterShowTime(List<String> filteredTimes){

		ArrayList<FilterTimeObj> timeObjs = new ArrayList<FilterTimeObj>();
		for (String time : filteredTimes) {
			FilterTimeObj obj = new FilterTimeObj(time);
			timeObjs.add(obj);
		}
		return timeObjs;
	}
	
	/**
	 * Stores the returned order as current. A count of 0 means the line was removed, so the screen
	 * closes. Otherwise orderItem is refreshed from the basket so the button offers an update.
	 * When no fulfillment method is chosen and the order offers exactly one, that method is
	 * selected before the ticket proceeds.
	 */
	private Response.Listener<Order> responseListener  = new Response.Listener<Order>() {
		@Override
		public void onResponse(Order response) {
			MyOrderStateChangeManager.getInstance().updateCurrentOrder(response);

			if(ticketCount == 0){
				showLoadingView(false);
				getActivity().onBackPressed();
			} else {
				if (response != null) {
					List<OrderItem> items = ApiManager.getInstance().getBasketDAO().getOrderItemByProductId(selectedProduct.getId(), selectedMerchant != null?selectedMerchant.getId():null);
					if (items != null && items.size() > 0) {
						orderItem = items.get(0);
						setTicketCount();
					}	

					FulfillmentMethod method = ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod();
					if (method == null) {
						List<FulfillmentMethod> listFulFilment = response.getFulfillmentMethods();
						if (listFulFilment != null && listFulFilment.size() == 1) {
							ApiManager.getInstance().getBasketDAO().selectFulfillmentMethod(listFulFilment.get(0).getId(), new Response.Listener<Order>() {

								@Override
								public void onResponse(Order response) {
									orderMovieTicket();
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									showLoadingView(false);
									MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
								}
							}, getActivity());
						} else
							orderMovieTicket();
					} else
						orderMovieTicket();	
				} else {
					// A null order stops the flow and only hides the loading view.
					showLoadingView(false);
				}
			}
		}
	};
	
	/**
	 * Checkout starts only when the merchant reports it is open. A closed shop shows a message,
	 * and a null status just hides the loading view.
	 */
	private void orderMovieTicket() {
		ApiManager.getInstance().getMerchantDAO().getMerchantShopStatus(selectedProduct.getMerchantId(), new Response.Listener<MerchantStatus>() {
			
			@Override
			public void onResponse(MerchantStatus response) {
				showLoadingView(false);
				if (response != null) {
					if (!response.isOpen()) {
						MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.merchantclosedinfo), MONotification.NotificationType.ERROR);
					} else {
						checkOutProduct();
					}
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				showLoadingView(false);
				MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
			}
		}, getActivity());
	}

	/**
	 * Resets the checkout singleton before handing it the current cart. With no cart, nothing
	 * happens.
	 */
	private void checkOutProduct() {
		Order shoppingCartOrder = ApiManager.getInstance().getBasketDAO().getShoppingCart();
		if (shoppingCartOrder != null) {
			CheckoutManager.resetCheckoutManager();
			CheckoutManager.getInstance().setShoppingCart(shoppingCartOrder);
			CheckoutManager.getInstance().startCheckout(getActivity());
		}
	}
	
	/**
	 * Looks up an existing basket line for this product and merchant, and drops it when
	 * BasketUtils says it is not valid for the cart. A cart from another merchant needs
	 * confirmation first. For the same merchant, the validator either allows the write or shows
	 * its own dialog. An empty cart, or one without a merchant id, is written straight away.
	 */
	protected void addTicketToBasket() {
		List<OrderItem> items = ApiManager.getInstance().getBasketDAO().getOrderItemByProductId(selectedProduct.getId(), selectedMerchant != null?selectedMerchant.getId():null);
		if (items != null && items.size() > 0) {
			orderItem = items.get(0);
		} else {
			orderItem = null;
		}
		Order tempShoppingCartOrder = ApiManager.getInstance().getBasketDAO().getShoppingCart();
		if (orderItem != null && !BasketUtils.isOrderItemValid(tempShoppingCartOrder, orderItem)){
			orderItem = null;
		}
		if (tempShoppingCartOrder != null && tempShoppingCartOrder.getMerchantId() != null) {
			// Uses the chosen merchant's id, falling back to the product's merchant id when no
			// merchant was selected.
			String tempMerchantId = selectedMerchant != null?selectedMerchant.getId():selectedProduct.getMerchantId();
			if (!(tempMerchantId.equalsIgnoreCase(tempShoppingCartOrder.getMerchantId()))) {
				setDialog(getActivity().getString(R.string.warningdifferentmerchant), dialogListener);

			} else {
				if(BasketUtils.validateForSingleProductMerchantType(currentMerchantType, productDialogListener, getActivity(),selectedProduct,tempMerchantId))
					updateBasket(selectedProduct, null);
			}
		} else {
			updateBasket(selectedProduct, null);
		}
	}

	/**
	 * The same listener handles both buttons and tells them apart by the button constant.
	 */
	private void setDialog(String title, DialogInterface.OnClickListener listener) {
		MOCustomAlertDialog.show(getActivity(),
				null, title,
				getActivity().getString(R.string.lblcontinue),
				getActivity().getString(R.string.cancel),
				listener, listener);
	}
	
	/**
	 * An existing line is updated to ticketCount, otherwise the product is added as a cinema item.
	 * The merchantId argument reaches only the add call, and every shown caller passes null.
	 */
	private void updateBasket(Product selectedProduct, String merchantId) {
		showLoadingView(true);

		GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.ADD_PRODUCT.getName(),selectedProduct.getName(), getActivity());

		if (orderItem != null) {
			ApiManager.getInstance().getBasketDAO().updateShoppingCartItem(orderItem, ticketCount, null, responseListener, errorListener, getActivity());
		} else {
			ApiManager.getInstance().getBasketDAO().addProductToBasket(MerchantType.MerchantTypeEnum.CINEMA, selectedProduct, ticketCount, null, responseListener, errorListener, getActivity(), merchantId);
		}
	}
	
	/**
	 * The error listener shared by basket writes. It hides the loading view and shows the error
	 * message.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {
		
		@Override
		public void onErrorResponse(VolleyError error) {
			showLoadingView(false);
			MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
		}
	};

	/**
	 * Merchant picker. Picking a name calls selectMerchant with reset, so the date, time and count
	 * start over for that cinema.
	 */
	private void showDialog(List<String> list, String title, String value, boolean isDate) {
		CustomSelectionDialog dialog = new CustomSelectionDialog();
		dialog.show(getActivity().getFragmentManager(), "dialog");
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("product_value", value);
		args.putBoolean("isValueDate", isDate);
		args.putStringArrayList("object_list", (ArrayList<String>) list);
		dialog.setArguments(args);
		dialog.setListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectMerchant(parent.getAdapter().getItem(position).toString(),true);
			}
		});
	}

	/**
	 * Passes the current time so the dialog knows the existing choice. A pick shows the time and
	 * resolves the product again.
	 */
	private void showTimeDialog(List<FilterTimeObj> list, String title){
		TimeFilterDialogFragment dialog = new TimeFilterDialogFragment();
		dialog.show(getActivity().getSupportFragmentManager(), "dialog");
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putSerializable("selectedTime", selectedTime);
		args.putBoolean("showTitle", true);
		args.putSerializable("listObject", (ArrayList<FilterTimeObj>)list);
		dialog.setArguments(args);

		dialog.setListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						selectedTime = (FilterTimeObj) parent.getAdapter().getItem(position);
						txtMovieTime.setVisibility(View.VISIBLE);
						txtMovieTime.setText(selectedTime.getDisplayName()); 
						arrowTime.setVisibility(View.GONE);
						timeLine.setVisibility(View.VISIBLE);
						updateProductSelection();
			}
		});
	}

	/**
	 * A picked date rebuilds the time list for that date. updateMovieTime keeps the current time
	 * if it is still offered, otherwise it takes the earliest, and the product is resolved again.
	 */
	private void showDateDialog(ArrayList<FilterDateObj> list, String title) {
		DateFilterDialogFragment dialog= new DateFilterDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putSerializable("selectedDate", selectedDate);
		args.putBoolean("showTitle", true);
		args.putSerializable("listObject", list);
		dialog.setArguments(args);
		
		dialog.show(getActivity().getSupportFragmentManager(), "dialog");
		dialog.setListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedDate = (FilterDateObj) parent.getAdapter().getItem(position);
				txtMovieDate.setVisibility(View.VISIBLE);
				arrowDate.setVisibility(View.GONE);
				txtMovieDate.setText(selectedDate.getDisplayName());
				timeLine.setVisibility(View.VISIBLE);
				layoutMovieTime.setVisibility(View.VISIBLE);
				setListTime();
				updateMovieTime();
				updateProductSelection();
			}
		});
	}
	
	/**
	 * May set selectedProduct to null, which hides the price panel and makes the basket button do
	 * nothing.
	 */
	private void updateProductSelection(){
		selectedProduct = getProductBySelectedOption();
		setProductPrice(selectedProduct);
	}
	
	/**
	 * The name is written into txtMerchantName first because setListDate, setListTime and
	 * getProductBySelectedOption find the merchant's categories by comparing against that text.
	 */
	private void selectMerchant(String merchantName , boolean resetOtherFilter){
		txtMerchantName.setVisibility(View.VISIBLE);
		txtMerchantName.setText(merchantName);
		arrowMovie.setVisibility(View.GONE);
		layoutMovieDate.setVisibility(View.VISIBLE);
		dateLine.setVisibility(View.VISIBLE);
		layoutProductDetail.setVisibility(View.GONE);
		setListDate();
		if(resetOtherFilter)
			resetSelectionText();
		else {
			updateMovieDate();
		}
		updateProductSelection();
	}
	
	/**
	 * INVISIBLE is used for a missing product, so the panel keeps its space. The code elsewhere
	 * uses GONE.
	 */
	private void setProductPrice(Product mProduct) {
		if (mProduct != null) {
			setTicketPrice(ticketCount,mProduct.getSalePrice(),mProduct.getRetailPrice());
			setTicketCount();
			layoutProductDetail.setVisibility(View.VISIBLE);
		} else {
			layoutProductDetail.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A missing sale or retail price is filled from the other, and when both are null nothing
	 * changes. The total comes from count and sale amount, the unit line shows the retail amount.
	 * Example: retail 10, sale 8 and 3 tickets give a total built from 3 and 8, a unit price of 10
	 * and a discount of 6.
	 */
	private void setTicketPrice(int productCount,Price salesPrice, Price retailPrice) {

		if(retailPrice != null || salesPrice != null){
			if(salesPrice == null)
				salesPrice = retailPrice;
			if(retailPrice == null)
				retailPrice = salesPrice;
			
			String selectedSalesPrice = HoricaUtils.getLocaleString(productCount, salesPrice.getAmount());

			if(selectedSalesPrice != null){
				txtTotal.setText(CoreUtils.priceFormat(getActivity(),salesPrice.getCurrency(),selectedSalesPrice));
			}

			txtPricePerUnit.setText(CoreUtils.priceFormat(getActivity(), retailPrice.getCurrency(), retailPrice.getAmount().toString()));
			
			updateDiscountPrice(salesPrice,retailPrice);
		}
	}

	private void updateDiscountPrice(Price salesPrice, Price retailPrice) {
		// Multiplies by the ticketCount field. Every shown caller of setTicketPrice passes that
		// same field. Example: (10 - 8) * 3 = 6.
		double discountPrice = (retailPrice.getAmount() - salesPrice.getAmount())*ticketCount;
		// A zero or negative difference hides the discount row.
		if(discountPrice > 0.0){
			layoutDiscount.setVisibility(View.VISIBLE);
			discountSeparator.setVisibility(View.VISIBLE);
			txtDiscountPrice.setText(CoreUtils.priceFormat(getActivity(), retailPrice.getCurrency(), String.valueOf(discountPrice)));
		}
		else {
			hideDiscount();
		}
	}

	private void hideDiscount() {
		layoutDiscount.setVisibility(View.GONE);
		discountSeparator.setVisibility(View.GONE);
		txtDiscountPrice.setText("");
	}
	
	/**
	 * The button shows "add" with no basket line, "remove" in red when an existing line is set to
	 * 0, and "update" otherwise.
	 */
	private void setTicketCount() {
		btnQuntityTicket.setText(getString(R.string.quantity) + ticketCount);
		if (orderItem == null) {
			btnAddToCart.setText(R.string.addtobasket);
			btnAddToCart.setBackgroundResource(R.drawable.button_state_for_common);
		} else {
			if (ticketCount == 0) {
				btnAddToCart.setText(R.string.removefrombasket);
				btnAddToCart.setBackgroundResource(R.drawable.button_red_state_for_common);
			} else {
				btnAddToCart.setText(R.string.updatebasket);
				btnAddToCart.setBackgroundResource(R.drawable.button_state_for_common);
			}
		}

	}

	/**
	 * Rebuilds the dates for categories whose merchant name equals the trimmed merchant text,
	 * ignoring case, then re-applies the date selection.
	 */
	private void setListDate() {
		movieDateList.clear();
		if (movie != null && movie.getCategories() != null) {
			for (Category category : movie.getCategories()) {
				if (!TextUtils.isEmpty(category.getMerchantName())
						&& category.getMerchantName().equalsIgnoreCase(txtMerchantName.getText().toString().trim())) {
					List<Category> subcategories = category.getSubcategories();
					if (subcategories != null) {
						for (Category ticketCategory : subcategories) {
							String date = getDate(ticketCategory);
							if (!TextUtils.isEmpty(date)) {
								movieDateList.add(date);
							}	
						}
					}
				}
			}
		}
		
		updateMovieDate();
	}

	/**
	 * Fills times only for the selected merchant and the selectedDate. With no date, the list
	 * stays empty.
	 */
	private void setListTime(){
		movieTimeList.clear();
		if (movie != null && movie.getCategories() != null) {
			for (Category category : movie.getCategories()) {
				if (!TextUtils.isEmpty(category.getMerchantName())
						&& category.getMerchantName().equalsIgnoreCase(txtMerchantName.getText().toString().trim())) {
					List<Category> subcategories = category.getSubcategories();
					if (subcategories != null) {
						for (Category ticketCategory : subcategories) {
							String categoryDate = getDate(ticketCategory);
							if(selectedDate != null && selectedDate.getDateString().equalsIgnoreCase(categoryDate)){
								List<Product> products = ticketCategory.getProducts();
								if (products != null) {
									for (Product productItem : products) {
										if (!TextUtils.isEmpty(productItem.getName()))
											movieTimeList.add(productItem.getName());
									}
								}
							}		
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first product of the selected merchant and date whose name equals selectedTime
	 * and which has a usable amount, or null. It also appends that merchant's dates to
	 * movieDateList, which the date dialog removes duplicates from.
	 */
	private Product getProductBySelectedOption() {
		if (movie != null && movie.getCategories() != null) {
			for (Category category : movie.getCategories()) {
				if (!TextUtils.isEmpty(category.getMerchantName())){
					if (category.getMerchantName().trim().equalsIgnoreCase(txtMerchantName.getText().toString().trim())){
						List<Category> subCategories = category.getSubcategories();
						if (subCategories != null) {
							for (Category ticketCategory : subCategories) {
								String categoryDate = getDate(ticketCategory);
								if (!TextUtils.isEmpty(categoryDate)) {
									movieDateList.add(categoryDate);
								}
								if(selectedDate != null && selectedDate.getDateString().equalsIgnoreCase(categoryDate)){
									List<Product> products = ticketCategory.getProducts();
									if (products != null) {
										for (Product product : products) {
											// When a date matches, selectedTime must be non-null.
											// The first product whose name equals the time and has
											// a sale amount, or a retail amount when no sale price
											// is set, wins.
											if (!TextUtils.isEmpty(product.getName()) && (product.getName().equalsIgnoreCase(selectedTime.getTimeString())) && (product.getSalePrice() != null ? product.getSalePrice().getAmount() != null : (product.getRetailPrice() != null && product.getRetailPrice().getAmount() != null))) {
												return product;
											}
										}
									}
								}
							}
						}
					} 
				} 
			}
		}
		return null;
	}
	
	/**
	 * Prefers the show date from extra info. Otherwise the category name is parsed by DateUtils. A
	 * null category gives null.
	 */
	private String getDate(Category cat) {
		String categoryDate = null;
		if (cat != null) {
			categoryDate = cat.getName();
			if (cat.getExtraInfo() != null && !TextUtils.isEmpty(cat.getExtraInfo().getShowDate())) {
				categoryDate = cat.getExtraInfo().getShowDate();
			} else {
				categoryDate = DateUtils.parseCinemaCategoryNameToDate(categoryDate);
			}
		}
		return categoryDate;
	}
}
