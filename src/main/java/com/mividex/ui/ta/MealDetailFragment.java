/*
 * Shows one meal fetched by its ID together with its cook's profile. It lets the user pick a
 * quantity and see the total, follow or unfollow the cook, open thanks and cook dialogs, share,
 * route, and pass the order on. onCreate reads the arguments, and onCreateView binds the views and
 * starts two independent requests whose callbacks fill the views and overwrite the shared meal and
 * mealCook fields. onClick reads those fields, so most actions do nothing until the matching
 * response has arrived. The loading view is switched on by getMealDetails and off by the
 * cook-details callbacks, so the two requests interact through it.
 */
package com.mividex.ui.ta;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Meal;
import com.mividex.core.api.model.MealCook;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.utils.HoricaUtils;
import com.mividex.ui.utils.DateUtils;

import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MONotification;

/**
 * The Class MealDetailFragment is used to show meal detail to user.
 *
 */
public class MealDetailFragment extends CoreFragment implements View.OnClickListener{

	/**
	 * Starts as the meal from the arguments and is replaced by the getMealDetails response, which
	 * may be null, so every click handler checks it first.
	 */
	private Meal  meal;
	
	/**
	 * Set only by the cook-details, follow and unfollow responses; while it is null, the route,
	 * follow and see-meal actions do nothing.
	 */
	private MealCook mealCook;

	/** The cook profile name. */
	private String cookProfileName;
	
	/** The is clicked. */
	private boolean isClicked = true;
	
	/** The txt info. */
	private TextView txtInfo;
	
	/** The img info. */
	private ImageView imgInfo;
	
	/** The linear parent. */
	private LinearLayout linearParent;
	
	private TextView txtFoodTypeLocation;
	private TextView txtDesc;
	private TextView txtPricePerUnit,txtPrice;
	private Button btnQuantity;
	private TextView txtSeeMeal;
	private TextView txtTitle;
	private TextView txtDescription;
	
	/** Volgers, Bedankjes, maltijden. */
	private TextView txtMaltijden,txtVolgers,txtBedankjes;

	/**
	 * btnThankYou is enabled only when the meal reports thanks, and btnFollow's label and style
	 * mirror mealCook.getFollowing().
	 */
	private Button btnThankYou,btnFollow;
	
	/** Over de kok textview. */
	private TextView txtOverDekok;
	
	/** The meal id. */
	private String mealId;
	
	/**
	 * Comes from the "id" argument and is passed unchanged to getCookDetails, even when null.
	 */
	private String cookId;
	
	/**
	 * Holds the last string from HoricaUtils.getLocaleString, shared by the per-unit and total
	 * price code, so it reflects whichever of the two ran last.
	 */
	private String formattedPrice;
	/**
	 * Quantity chosen by the user: it starts at 1, the minus button never takes it below 1, and it
	 * is sent as "quantity" when ordering.
	 */
	private int productCount = 1;
	
	private ImageView merchantIcon;
	private TextView txtDistance;
	private TextView txtAfhaaldatum;
	private TextView txtAfhaaltijdstip;
	private TextView txtOpengevenTot;
	private TextView txtPorties;
	
	/**
	 * Runs before any view exists; the argument meal supplies cookProfileName early, so labels
	 * built before the meal response still have a name.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, mealId and cookId stay null and the requests started in onCreateView
		// receive null.
		if(getArguments() != null){
			meal = (Meal)getArguments().getSerializable("meal");
			if(meal  != null){
				cookProfileName = meal.getCookProfileName();
			}
			mealId = getArguments().getString("mealId");
			cookId =  getArguments().getString("id");
		}
	}

	/**
	 * Every view the callbacks write to must be bound before getMealDetails and getCookDetails are
	 * called, because their responses touch these fields.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GAHelper.logScreen(AnalyticsScreenName.TA_DETAIL.getName(),this.getActivity());
		View v = inflater.inflate(R.layout.meal_detail_layout, container, false);
		merchantIcon = (ImageView)v.findViewById(R.id.imgMerchantDetailSmall);
		v.findViewById(R.id.txtMoreInfo).setOnClickListener(this);
		linearParent = (LinearLayout)v.findViewById(R.id.linearParent);
		txtMaltijden = (TextView)v.findViewById(R.id.txtMaltijden);
		txtVolgers = (TextView)v.findViewById(R.id.txtVolgers);
		txtBedankjes = (TextView)v.findViewById(R.id.txtBedankjes);
		txtOverDekok = (TextView)v.findViewById(R.id.txtOverDeKok);
		txtAfhaaldatum = (TextView)v.findViewById(R.id.txtAfhaaldatum);
		txtAfhaaltijdstip = (TextView)v.findViewById(R.id.txtAfhaaltijdstip);
		txtOpengevenTot = (TextView)v.findViewById(R.id.txtOpengevenTot);
		txtPorties = (TextView)v.findViewById(R.id.txtPorties);
		v.findViewById(R.id.txtMealInfo).setOnClickListener(this);
		txtFoodTypeLocation = (TextView) v.findViewById(R.id.txtFoodTypeLocation);
		txtDistance = (TextView) v.findViewById(R.id.txtDistance);
		txtDescription = (TextView) v.findViewById(R.id.txtDescription);
		txtPricePerUnit = (TextView)v.findViewById(R.id.product_price_per_unit);
		txtPrice = (TextView)v.findViewById(R.id.product_total_price);
		v.findViewById(R.id.btnMinusPrice).setOnClickListener(this);
		v.findViewById(R.id.btnPlusPrice).setOnClickListener(this);
		btnQuantity = (Button)v.findViewById(R.id.btnQuntitySize);
		txtTitle = (TextView) v.findViewById(R.id.txtTitle);
		txtDesc = (TextView) v.findViewById(R.id.txtDesc);
		txtSeeMeal = (TextView) v.findViewById(R.id.txtSeeMeal);
		txtSeeMeal.setOnClickListener(this);
		v.findViewById(R.id.btnRoute).setOnClickListener(this);
		v.findViewById(R.id.btnFacebook).setOnClickListener(this);
		btnThankYou = (Button) v.findViewById(R.id.btnThankYou);
		btnThankYou.setOnClickListener(this);
		btnFollow = (Button) v.findViewById(R.id.btnFollow);
		btnFollow.setOnClickListener(this);
		txtInfo = (TextView)v.findViewById(R.id.txtInfo);
		imgInfo = (ImageView)v.findViewById(R.id.imgInfo);
		
		//hide discount layout
		v.findViewById(R.id.discount_layout).setVisibility(View.GONE);
		v.findViewById(R.id.discount_seprator).setVisibility(View.GONE);
		
		//order meal button
		Button btnOrderMeal = (Button)v.findViewById(R.id.btnOrderMeal);
		btnOrderMeal.setOnClickListener(this);
		// The shared detail layout's order button is relabelled for meals.
		btnOrderMeal.setText(R.string.taordermeal);
		//get meal details and set
		getMealDetails();
		//get cook details and set
		getCookDetails();
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtMoreInfo:
			// isClicked true means the info panel is collapsed, so each tap alternates between
			// expand and collapse; txtInfo's colour is reset only on collapse.
			if(isClicked){
				expand(linearParent);
				imgInfo.setImageResource(R.drawable.ic_collaps);
				isClicked = false;
			}else{
				collapse(linearParent);
				imgInfo.setImageResource(R.drawable.ic_more_information);
				txtInfo.setTextColor(getResources().getColor(R.color.secondory_color));
				isClicked = true;
			}
			break;
		case R.id.btnRoute:
			if(mealCook != null){
				HoricaUtils.routeOnMap(getActivity(), mealCook.getLat(), mealCook.getLng());
			}
			break;
		case R.id.btnFacebook:
			if(meal != null){
				HoricaUtils.shareThroughURL(getActivity(), meal.getThumbnailUrl(), R.drawable.thuisafgehaald_icon, meal.getTitle()+"\n"+ meal.getDescription(), null);
			}
			break;
		case R.id.btnThankYou:
			// Opens the dialog only when the thanks list is non-empty, and the list is assumed to
			// be non-null.
			if(meal != null  && meal.getThanks().size() > 0){
				ThanksDialogFragment fagment = new ThanksDialogFragment();
				fagment.setThanksDetails(meal.getThanks(), cookProfileName);
				fagment.show(getActivity().getSupportFragmentManager(), "dialog");
			}
			break;
		case R.id.btnFollow:
			if(mealCook != null){
				// A following value of 0 means not yet followed, so the tap sends a follow
				// request; any other value unfollows.
				if(mealCook.getFollowing() == 0){
					followCook();
				}else{
					unFollowCook();
				}
			}
			break;
		case R.id.txtSeeMeal:
			if(mealCook != null){
				CookDialogFragment fragment = new CookDialogFragment();
				fragment.setCookDetails(mealCook);
				fragment.show(getActivity().getSupportFragmentManager(), "dialog");
			}
			break;
		case R.id.btnMinusPrice:
			// Guards the lower bound: at 2 a tap gives 1 and the total is recalculated, while at 1
			// nothing changes.
			if (productCount > 1) {
				productCount--;
				setProductCount(productCount);
				if(meal != null){
					setProductPrice(productCount,meal.getPrice());
				}
			}
			break;
		case R.id.btnPlusPrice:
			// No upper limit is applied here; the total is recomputed only once meal has loaded.
			productCount++;
			setProductCount(productCount);
			if(meal != null){
				setProductPrice(productCount,meal.getPrice());
			}
			break;
		case R.id.btnOrderMeal:
			// mealId comes from the arguments rather than the response, and "price" is the unit
			// price with the quantity sent separately.
			if(meal != null){
				//prepare orderMeal detail intent to book the product
				Intent intent = new Intent(IntentEnum.ACTION_ORDER_MEAL_DETAIL.getActionString());
				intent.putExtra("mealId", mealId);
				intent.putExtra("mealRequest", meal.getRequest());
				intent.putExtra("quantity", productCount);
				intent.putExtra("price", meal.getPrice().doubleValue());
				intent.putExtra("title",meal.getTitle());
				//redirect to OrderMeal detail fragment
				((FragmentChangeListener)getActivity()).changeFragment(intent);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Expand.
	 *
	 * @param view the view
	 */
	public void expand(final View view){
		// Measures the view to find its natural height, which becomes the target height for the
		// animation.
		view.measure(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targtetHeight = view.getMeasuredHeight();

		// Setting the height to 0 before making the view visible makes the panel grow from nothing
		// instead of flashing at full size.
		view.getLayoutParams().height = 0;
		view.setVisibility(View.VISIBLE);

		Animation animation = new Animation(){
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the last frame the height returns to WRAP_CONTENT so later content changes
				// still resize the panel; before that it is a fraction of the target, e.g. 300 px
				// at time 0.5 gives 150 px.
				view.getLayoutParams().height = interpolatedTime == 1 ?  ViewGroup.LayoutParams.WRAP_CONTENT: (int)(targtetHeight * interpolatedTime);
				view.requestLayout();
			}
			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		// The duration in milliseconds equals the height in dp, e.g. 300 px at density 2.0
		// animates for 150 ms.
		animation.setDuration((int) (targtetHeight / view.getContext().getResources().getDisplayMetrics().density));
		view.startAnimation(animation);
	}
	
	/**
	 * Shrinks from the current measured height, then hides the view with GONE on the last frame;
	 * expand resets the height to 0 itself, so the leftover height does not matter.
	 */
	public void collapse(final View view){
		final int initialHeight = view.getMeasuredHeight();

		Animation animation = new Animation(){
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if(interpolatedTime == 1){
					view.setVisibility(View.GONE);
				}else{
					// Example: an initialHeight of 200 at time 0.25 gives 200 - 50 = 150 px.
					view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
		view.startAnimation(animation);
	}
	
	/**
	 * Formats the total from the count and unit price through HoricaUtils.getLocaleString; if that
	 * returns null, the total label keeps its previous text.
	 */
	private void setProductPrice(int productCount,double productPrice){
		formattedPrice = HoricaUtils.getLocaleString(productCount,productPrice); 
		if(formattedPrice != null){
			txtPrice.setText(CoreUtils.priceFormat(getActivity(), getActivity().getResources().getString(R.string.euro), formattedPrice));
			txtPrice.setTypeface(null, Typeface.BOLD);
		}
	}
	
	private void setProductCount(int count){
		// The count is appended directly after the quantity string, with no separator added here.
		btnQuantity.setText(getResources().getString(R.string.quantity)+count);
	}
	
	/**
	 * Follow ta cook completly
	 */
	private void followCook(){
		// The loading view is shown here and hidden in both callbacks.
		showLoadingView(true);
		ApiManager.getInstance().getThuisAfgehaaldDAO().followCook(String.valueOf(mealCook.getId()), new Response.Listener<MealCook>() {
			@Override
			public void onResponse(MealCook response) {
				mealCook = response;
				// The response is stored before the isAdded check so mealCook stays current even
				// when the views can no longer be updated.
				if(!isAdded()){ showLoadingView(false); return; }
				btnFollow.setText(getString(R.string.unfollow) +" " +cookProfileName );
				btnFollow.setBackgroundResource(R.drawable.btn_pressed);
				btnFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_icon_follow_kok_pressed, 0, 0, 0);
				btnFollow.setTextColor(Color.WHITE);
				showLoadingView(false);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
				showLoadingView(false);
			}
		}, getActivity());
	}
	
	/**
	 * Un follow cook.
	 */
	private void unFollowCook(){
		showLoadingView(true);
		// Mirrors followCook, but restores the text colour through the follow button style instead
		// of setting it explicitly.
		ApiManager.getInstance().getThuisAfgehaaldDAO().unFollowCook(String.valueOf(mealCook.getId()), new Response.Listener<MealCook>() {
			@Override
			public void onResponse(MealCook response) {
				mealCook = response;
				if(!isAdded()){ showLoadingView(false); return; }
				btnFollow.setText(getString(R.string.follow) + " "+cookProfileName);
				btnFollow.setBackgroundResource(R.drawable.button_background);
				btnFollow.setTextAppearance(getActivity(), R.style.followButtonStyle);
				btnFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.follow_button, 0, 0, 0);
				showLoadingView(false);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
				showLoadingView(false);
			}
		}, getActivity());
	}
	
	/**
	 * Request for meal details.
	 */
	private void getMealDetails(){
		// The loading view is shown here, but neither callback below hides it; only the
		// getCookDetails callbacks do.
		showLoadingView(true);
		ApiManager.getInstance().getThuisAfgehaaldDAO().getMealDetail(mealId,new Response.Listener<Meal>() {

			@Override
			public void onResponse(Meal response) {
				
				meal = response;
				// A null response still overwrites meal, which disables the meal-based click
				// actions, and the isAdded check keeps a detached fragment from touching views or
				// resources.
				if(isAdded() && meal != null){
					setProductCount(productCount);
					setTitle(meal.getTitle());
					cookProfileName = meal.getCookProfileName();
					txtTitle.setText(getString(R.string.fromthekitchenof)+" "+cookProfileName);
					
					txtDesc.setText(meal.getTitle());
					
					txtFoodTypeLocation.setText(meal.getType()+","+ meal.getPlace());
					
					txtDescription.setText(meal.getDescription());
					
					// Always formatted for a single unit, whatever the current productCount.
					formattedPrice = HoricaUtils.getLocaleString(1,meal.getPrice());
					if(formattedPrice != null){
						txtPricePerUnit.setText(CoreUtils.priceFormat(getActivity(),getActivity().getResources().getString(R.string.euro), formattedPrice));
					}
					txtPricePerUnit.setTextColor(getResources().getColor(R.color.primary_color));
					txtPricePerUnit.setTypeface(null, Typeface.BOLD);
					
					// Uses the current productCount, so a quantity chosen before the response
					// arrives is kept.
					setProductPrice(productCount,meal.getPrice());
					
					//if thanks count is 0, disable this button
					if( meal.getThanksCount() == 0){
						btnThankYou.setEnabled(false);
					}else{
						btnThankYou.setEnabled(true);
					}
					
					// Only the first pickup entry is shown, and each of its fields is written only
					// when present.
					if(meal.getPickups() != null && !meal.getPickups().isEmpty()){
						if(!TextUtils.isEmpty(meal.getPickups().get(0).getTimeStart())){
							txtAfhaaldatum.setText(DateUtils.changeDateFormat(meal.getPickups().get(0).getTimeStart()));
						}
						// The time range is shown only when both the start and end times are
						// present.
						if(!TextUtils.isEmpty(meal.getPickups().get(0).getTimeStart()) && !TextUtils.isEmpty(meal.getPickups().get(0).getTimeEnd())){
							txtAfhaaltijdstip.setText(DateUtils.getTimeFromDates(meal.getPickups().get(0).getTimeStart(), meal.getPickups().get(0).getTimeEnd()));
						}
						if(!TextUtils.isEmpty(meal.getPickups().get(0).getRequestUntil())){
							txtOpengevenTot.setText(DateUtils.formatDateTime(meal.getPickups().get(0).getRequestUntil()));
						}
						// Shows available over total portions, e.g. "3 / 10".
						txtPorties.setText(meal.getPickups().get(0).getPortionsAvailable()+" / "+meal.getPickups().get(0).getPortionsTotal());
					}else if(meal.getRequest() > 0){
						txtAfhaaldatum.setText(getActivity().getResources().getString(R.string.onrequest));
						txtAfhaaltijdstip.setText("-");
						txtOpengevenTot.setText("-");
						txtPorties.setText("0/0");
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The loading view stays visible after this error.
				MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
			}
		},getActivity());
	}
	
	private void getCookDetails(){
		// Runs in parallel with getMealDetails, so meal and cookProfileName may still hold the
		// argument values, or null, when this response arrives.
		ApiManager.getInstance().getThuisAfgehaaldDAO().getCookDetails(cookId,new Response.Listener<MealCook>() {

			@Override
			public void onResponse(MealCook response) {
				// When the fragment is detached, the response is not stored and only the follow
				// button is disabled.
				if(isAdded()){
					mealCook = response;
					// The thumbnail and distance depend on meal; if it is null here, nothing in
					// getMealDetails fills them later.
					if(meal != null){
						if(!TextUtils.isEmpty(meal.getThumbnailUrl())){
							ImageLoader.getInstance(MyOrderApplication.getAppContext()).displayImage(meal.getThumbnailUrl(), merchantIcon,R.drawable.thuisafgehaald_icon);
						}
						// The distance is shown only when a last known location exists, and it is
						// measured to the cook's coordinates.
						if(CoreUtils.getLocationService().getLastLocation(getActivity()) != null){
							txtDistance.setText(meal.getCategory()+", "+HoricaUtils.getMerchantDistanceString(CoreUtils.getLocationService().getLastLocation(getActivity()).getLatitude(),
									CoreUtils.getLocationService().getLastLocation(getActivity()).getLongitude(), mealCook.getLat(), mealCook.getLng()));
						}
					}
					txtOverDekok.setText(mealCook.getDescription());
					// Sets the same follow and unfollow styles as followCook and unFollowCook, so
					// the button matches the server state on load.
					if(mealCook.getFollowing() == 0){
						btnFollow.setText(getString(R.string.follow)+" "+cookProfileName);
						btnFollow.setBackgroundResource(R.drawable.button_background);
						btnFollow.setTextAppearance(getActivity(), R.style.followButtonStyle);
						btnFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.follow_button, 0, 0, 0);
					}else{
						btnFollow.setText(getString(R.string.unfollow) +" " +cookProfileName );
						btnFollow.setBackgroundResource(R.drawable.btn_pressed);
						btnFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_icon_follow_kok_pressed, 0, 0, 0);
						btnFollow.setTextColor(Color.WHITE);
					}
					// getMeals() is assumed non-null, and the see-meal link is enabled only when
					// the cook has at least one meal.
					if(mealCook.getMeals().size() > 0){
						txtSeeMeal.setEnabled(true);
						txtSeeMeal.setTextColor(getResources().getColor(R.color.secondory_color));
					}else{
						txtSeeMeal.setEnabled(false);
						txtSeeMeal.setTextColor(getResources().getColor(R.color.hint_text_color));
					}
					// Concatenating with "" turns the numeric counts into text for setText.
					txtMaltijden.setText(""+mealCook.getMealCount());
					txtVolgers.setText(""+mealCook.getFollowersCount());
					txtBedankjes.setText(""+mealCook.getThanksReceivedCount() );
				}else{
					btnFollow.setEnabled(false);
				}
				// Hides the loading view in both the attached and detached cases, which also ends
				// the spinner started by getMealDetails.
				showLoadingView(false);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The loading view is hidden before the error message so the message is not shown
				// over the spinner.
				showLoadingView(false);
				MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
			}
		}, getActivity());
	}
}
