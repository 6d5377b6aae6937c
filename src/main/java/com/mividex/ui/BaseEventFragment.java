/*
 * Shows one event performance (or an event voucher) and lets the user pick ticket counts per price
 * type within one selected section, then adds those tickets to the basket and starts checkout. The
 * caller sets eventDetail, eventPerformances, selectedCategory and the voucher flag before the
 * view is created, and all later steps read these shared fields. Control runs from onCreateView
 * through populateView and loadPerformanceSections to a programmatic click on the first section
 * row; that click selects the section and builds its ticket rows. Each count change rebuilds the
 * rows and either recalculates the totals locally or queues a server discount request when a code
 * is entered. Checkout walks the selected entries one at a time through prepareOrder and the
 * basket response listener until startCheckout runs.
 */
package com.mividex.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.collection.view.scrollView.StickyScrollView;
import com.mividex.core.CoreFragment;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Category;
import com.mividex.core.api.model.DiscountEvent;
import com.mividex.core.api.model.DiscountType;
import com.mividex.core.api.model.Event;
import com.mividex.core.api.model.EventPriceType;
import com.mividex.core.api.model.EventsPerformances;
import com.mividex.core.api.model.FulfillmentMethod;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.OrderItem;
import com.mividex.core.api.model.PerformanceLocation;
import com.mividex.core.api.model.PerformanceSection;
import com.mividex.core.api.model.PriceType;
import com.mividex.core.api.model.Product;
import com.mividex.core.api.model.ReservationCost;
import com.mividex.core.checkout.CheckoutManager;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.utils.AnimationUtils;
import com.mividex.core.utils.CoreUtils;
import com.mividex.core.utils.GenericsQueue;
import com.mividex.core.widget.DrawableClickListener;
import com.mividex.core.widget.MyOrderButton;
import com.mividex.core.widget.MyOrderEditText;
import com.mividex.core.widget.MyOrderTextView;
import com.mividex.horica.utils.HoricaUtils;
import com.mividex.ui.utils.AppUtils;
import com.mividex.ui.utils.DateUtils;
import com.mividex.ui.view.helpers.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MONotification;

/**
 * The fragment is its own click listener for the checkout and apply-code buttons. It is also the
 * button listener of the different-section warning dialog.
 */
public class BaseEventFragment extends CoreFragment implements View.OnClickListener, DialogInterface.OnClickListener{

	/**
	 * Read without a null check for the header images and the voucher description, so it must be
	 * set before populateView runs.
	 */
	public Event eventDetail;
	/**
	 * Source of the sections, the seat limit and the reservation cost rules. The section click
	 * handler, setSectionProductMap and the local total calculation all dereference it.
	 */
	public EventsPerformances eventPerformances;

	private MyOrderButton btnCheckoutSTC;

	private TextView subTotal;
	private TextView adminCost;
	private TextView discountCost;
	private TextView total;

	private TextView txtEventDesc;
	private TextView txtReadMoreTag;
	/**
	 * A fresh empty queue replaces this one each time a discount-enabled section row is built. It
	 * stays null if no section allows discounts, and the checkout check treats null as empty.
	 */
	public GenericsQueue<EventPriceType> eventQueue;

	/**
	 * Holds the ticket count per price type of the selected section. Subtracting keeps an entry at
	 * 0 instead of removing it, so the map can be non-empty while every count is zero. It is
	 * cleared when another section is selected.
	 */
	public Map<PriceType, Integer> selectedTickets = new HashMap<>();
	/**
	 * Maps each section id to the ids of its price types. It is filled by setSectionProductMap and
	 * used to tell whether basket items belong to the selected section.
	 */
	public Map<String, List<String>> sectionProducts = new HashMap<>();
	/**
	 * The section whose row was clicked last; it stays null until the first row click.
	 */
	public PerformanceSection selectedSection = null;
	/**
	 * Kept as text and parsed to an int in isReachedMaxSeat. Null or empty means there is no seat
	 * limit.
	 */
	public String maxTicketPreOrder = null;

	/**
	 * Fetched again from the basket DAO at every use, so it reflects the basket at that moment.
	 */
	public Order shoppingCartOrder;

	private MyOrderTextView txtPerformanceTitle;
	private MyOrderTextView txtPerformanceDate;
	private MyOrderTextView txtPerformanceLocation;
	private ImageView imgPerformance;

	private ImageView imgMerchantDetailBig;
	private ImageView imgMerchantDetailSmall;
	private MyOrderTextView txtMerchantName;
	private MyOrderTextView txtMerchantAdd;

	private LinearLayout rankLayout;
	private LinearLayout performanceTicketLayout;
	private LinearLayout discountLayout;
	private LinearLayout discountCodeLayout;
	private Button btnApplyCode;
	private MyOrderEditText edtApplyCode;
	private StickyScrollView scrollView;
	/**
	 * True while a discount request is in flight or queued. While it is set, the checkout button
	 * only shows a message.
	 */
	private boolean isQueueRunning = false;

	private boolean isEventVoucher = false;

	private Product selectedProduct = null;
	public Category selectedCategory;

	/**
	 * Iterator over the selectedTickets entries, shared by prepareOrder, the basket response
	 * listener and the dialog callback. addPerformanceTicketsToBasket creates it, so it must run
	 * before any of them. Adding a new key to selectedTickets while it is in use makes its next
	 * call throw ConcurrentModificationException.
	 */
	private Iterator iter;

	public boolean isEventVoucher() {
		return isEventVoucher;
	}

	public void setIsEventVoucher(boolean isVoucherEvent) {
		this.isEventVoucher = isVoucherEvent;
	}

	/**
	 * A section with no price types maps to an empty list, and a repeated section id overwrites
	 * the earlier entry. This must run before addPerformanceTicketsToBasket; with no entry for the
	 * section, that check lets every basket item through.
	 */
	protected void setSectionProductMap(){
		List<PerformanceSection> sections = eventPerformances.getSection();
		if (sections != null) {
			for (PerformanceSection performanceSection : sections) {
				String sectionId = performanceSection.getId();
				List<String> priceTypeIdList = new ArrayList<String>();
				if(performanceSection.getPriceTypes()!=null){
					for (PriceType priceType : performanceSection.getPriceTypes()) {
						priceTypeIdList.add(priceType.getId());
					}
				}
				sectionProducts.put(sectionId, priceTypeIdList);
			}
		}
	}

	/**
	 * isEventVoucher must be set before this runs, because it picks the header layout. The voucher
	 * header shows the merchant images and the description block. The performance header shows the
	 * thumbnail, title, location and date. Only the non-voucher path fills data here through
	 * populateView; the voucher path hides the rank, fulfilment and administration rows instead.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stc_event_performance_detail, container, false);
		// This inflater is used only for the non-voucher header.
		LayoutInflater minflate = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (isEventVoucher) {
			View eventHeaderView = inflater.inflate(R.layout.merchant_header_layout, null);
			this.imgMerchantDetailBig = (ImageView) eventHeaderView.findViewById(R.id.imgMerchantDetailBig);
			this.imgMerchantDetailSmall = (ImageView) eventHeaderView.findViewById(R.id.imgMerchantDetailSmall);
			this.txtMerchantAdd = (MyOrderTextView) eventHeaderView.findViewById(R.id.txtHomeMerchantAddress);
			this.txtMerchantName = (MyOrderTextView) eventHeaderView.findViewById(R.id.txtHomeMerchantName);
			FrameLayout sliderFrameView = (FrameLayout) view.findViewById(R.id.headerView);
			sliderFrameView.addView(eventHeaderView);

			view.findViewById(R.id.container).setVisibility(View.VISIBLE);
			txtEventDesc = (TextView) view.findViewById(R.id.txtEventDesc);
			txtReadMoreTag = (TextView) view.findViewById(R.id.txtReadMoreLess);
		} else {
			View eventHeaderView =  minflate.inflate(R.layout.event_performance_list_item, null);
			imgPerformance = (ImageView) eventHeaderView.findViewById(R.id.imgEvent);
			txtPerformanceTitle = (MyOrderTextView) eventHeaderView.findViewById(R.id.txtPerformanceTitle);
			txtPerformanceLocation = (MyOrderTextView) eventHeaderView.findViewById(R.id.txtPerformanceLocation);
			txtPerformanceDate = (MyOrderTextView) eventHeaderView.findViewById(R.id.txtPerformanceDate);
			FrameLayout sliderFrameView = (FrameLayout) view.findViewById(R.id.headerView);
			sliderFrameView.addView(eventHeaderView);
		}

		rankLayout = (LinearLayout) view.findViewById(R.id.rankLayout);
		performanceTicketLayout = (LinearLayout) view.findViewById(R.id.performanceTicketLayout);
		subTotal = (TextView) view.findViewById(R.id.subTotal);
		adminCost = (TextView) view.findViewById(R.id.administrationCost);
		discountCost = (TextView) view.findViewById(R.id.discountCost);
		total = (TextView) view.findViewById(R.id.txtTotalAmount);

		btnCheckoutSTC = (MyOrderButton) view.findViewById(R.id.btnSTCCheckout);
		btnCheckoutSTC.setOnClickListener(this);
		scrollView = (StickyScrollView) view.findViewById(R.id.ScrollView);
		discountCodeLayout = (LinearLayout) view.findViewById(R.id.discount_code_layout);
		this.btnApplyCode = (Button) view.findViewById(R.id.btnApplyCode);
		this.btnApplyCode.setOnClickListener(this);
		edtApplyCode = (MyOrderEditText) view.findViewById(R.id.edtApplyCode);
		discountLayout = (LinearLayout) view.findViewById(R.id.discount_layout);

		edtApplyCode.setOnEditorActionListener(discountApply);
		// Tapping the field's drawable clears the code and goes back to local totals, dropping any
		// server discount shown. It also clears the running flag so checkout is no longer blocked.
		edtApplyCode.setDrawableClickListener(new DrawableClickListener() {
			@Override
			public void onClick(DrawablePosition target) {
				edtApplyCode.setText("");
				calculateTotal(null, true);
				isQueueRunning = false;
			}
		});

		if (!isEventVoucher) {
			populateView(eventPerformances);
		} else {
			view.findViewById(R.id.txtPerformanceTagRank).setVisibility(View.GONE);
			view.findViewById(R.id.fulfillment_layout).setVisibility(View.GONE);
			view.findViewById(R.id.administration_layout).setVisibility(View.GONE);
			view.findViewById(R.id.line2).setVisibility(View.GONE);
		}
		return view;
	}

	// Populate Header view
	protected void populateView(EventsPerformances performance) {
		if (!isEventVoucher) {
			if (!TextUtils.isEmpty(eventDetail.getThumbImage())) {
				ImageLoader.getInstance(MyOrderApplication.getAppContext()).displayImage(
				        AppUtils.removeWhiteSpace(eventDetail.getThumbImage()), imgPerformance, R.drawable.events_icon);
			} else {
				imgPerformance.setImageResource(R.drawable.events_icon);
			}
		} else {
			if (!TextUtils.isEmpty(eventDetail.getImage())) {
				ImageLoader.getInstance(MyOrderApplication.getAppContext()).displayImage(AppUtils.removeWhiteSpace(eventDetail.getImage()),
						imgMerchantDetailBig, R.drawable.events_placeholder);
			} else {
				imgMerchantDetailBig.setImageResource(R.drawable.events_placeholder);
			}

			if (!TextUtils.isEmpty(eventDetail.getThumbImage())) {
				 ImageLoader.getInstance(MyOrderApplication.getAppContext()).displayImage(AppUtils.removeWhiteSpace(eventDetail.getThumbImage()), imgMerchantDetailSmall, R.drawable.events_icon);
			} else {
				imgMerchantDetailSmall.setImageResource(R.drawable.events_icon);
			}

			if (!TextUtils.isEmpty(eventDetail.getDescription())) {
			    txtEventDesc.setText(eventDetail.getDescription());
			}
		}

		if (performance != null) {
			if (!TextUtils.isEmpty(performance.getMaxSeatAmountPerOrder())) {
				this.maxTicketPreOrder = performance.getMaxSeatAmountPerOrder();
			}

			if (!isEventVoucher) {
				PerformanceLocation performanceLocation = performance.getLocation();
				if (performanceLocation != null) {
					txtPerformanceTitle.setText(performanceLocation.getName());
				}

				if (!TextUtils.isEmpty(HoricaUtils.getPerformanceLocation(performance))) {
					txtPerformanceLocation.setText(HoricaUtils.getPerformanceLocation(performance));
				}

				// The formatted start time is preferred; the performance name is shown in the date
				// field only when there is no start time.
				if (performance.getStartDateTime() != null) {
					txtPerformanceDate.setText(DateUtils.getTimeForSTCEvents(performance.getStartDateTime()));
				} else {
					if (!TextUtils.isEmpty(performance.getName())) {
						txtPerformanceDate.setText(performance.getName());
					}
				}
			}

			if (performance.getSection() != null && !performance.getSection().isEmpty()) {
			    loadPerformanceSections(performance.getSection(), null);
			}

			// The zero amounts use the per-ticket reservation cost currency and are written only
			// when that cost exists. Otherwise the fields keep their layout text until
			// calculateTotal runs.
			if (performance.getReservationCostsPerTicket() != null) {
				ReservationCost reservatioCostPerTicket = performance.getReservationCostsPerTicket();
				subTotal.setText(CoreUtils.priceFormat(getActivity(), reservatioCostPerTicket.getCurrency(), CoreUtils.roundNumber(0.0)));
				adminCost.setText(CoreUtils.priceFormat(getActivity(), reservatioCostPerTicket.getCurrency(), CoreUtils.roundNumber(0.0)));
				total.setText(CoreUtils.priceFormat(getActivity(), reservatioCostPerTicket.getCurrency(), CoreUtils.roundNumber(0.0)));
			}

			// Each section adds its row first and then a divider, so child 0 is the first section
			// row. Clicking it selects that section and loads its tickets.
			if (rankLayout.getChildCount() > 0) {
				rankLayout.getChildAt(0).performClick();
			}
		}
	}


	/**
	 * Clicking the section that is already selected does nothing. A new section resets the counts,
	 * rebuilds the rows so its checkbox is ticked, and clears the code so no discount carries over
	 * to other price types. Its tickets are then loaded with animation.
	 */
	private View.OnClickListener rankClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			PerformanceSection currentSection = (PerformanceSection) v.getTag();
			// Check is it the same section as selectedSection
			if (selectedSection == null || !selectedSection.equals(currentSection)) {
				selectedSection = currentSection;
				selectedTickets.clear();
				// Clean the content of the rankLayout
				HoricaUtils.unbindDrawables(rankLayout);
				loadPerformanceSections(eventPerformances.getSection(), currentSection);

				edtApplyCode.setText("");
				if (currentSection != null && currentSection.getPriceTypes() != null) {
					loadPerformanceTickets(currentSection.getPriceTypes(), true);
				}
			}
		}
	};

	/**
	 * The Done key only hides the keyboard and consumes the event; the code is applied only from
	 * the apply button. Other editor actions return false, so default handling continues.
	 */
	private TextView.OnEditorActionListener discountApply = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				hideSoftInput();
				handled = true;
			}
			return handled;
		}
	};

	/**
	 * Builds one row followed by one divider per section. The row's tag carries the section for
	 * rankClickListener and the checkbox listener. In voucher mode the layout is hidden but the
	 * rows are still built, so the automatic first-row click still selects a section.
	 */
	private void loadPerformanceSections(List<PerformanceSection> listPerformanceSection, PerformanceSection selectedSection) {
		if (rankLayout != null) {
			if (!isEventVoucher) {
				rankLayout.setVisibility(View.VISIBLE);
			} else {
				rankLayout.setVisibility(View.GONE);
			}
			for (int i = 0; i < listPerformanceSection.size(); i++) {
				PerformanceSection performanceSection = listPerformanceSection.get(i);
				RelativeLayout rankItemView = (RelativeLayout) View.inflate(getActivity(), R.layout.performance_rank_item, null);
				rankItemView.setOnClickListener(rankClickListener);

				loadPerformanceSection(rankItemView, performanceSection, selectedSection);
				rankItemView.setTag(performanceSection);
				rankLayout.addView(rankItemView);
				rankLayout.addView(ViewHelper.getDividerView(getActivity()));
			}
		}
	}

	/**
	 * The price text shows the lowest sale price among the section's price types, prefixed by the
	 * "from" string when there is more than one type. For example, types priced 12.50, 8.00 and
	 * 10.00 give "from" plus the formatted 8.00. Types without a sale price are skipped, and if
	 * none has one the price text stays empty.
	 */
	private void loadPerformanceSection(View view, PerformanceSection section, PerformanceSection selectedSection) {
		Double lowestAmount = null;
		String txtCurrency = null;
		MyOrderTextView title = (MyOrderTextView) view.findViewById(R.id.txtSectionTitle);
		MyOrderTextView sectionPrice = (MyOrderTextView) view.findViewById(R.id.txtSectionPrice);
		CheckBox sectionCheckBox = (CheckBox) view.findViewById(R.id.checkBoxSection);
		// Taps fall through to the row, whose listener does the selection; the checkbox only shows
		// the state.
		sectionCheckBox.setClickable(false);

		title.setText(section.getName());

		boolean hasMultipleTickets = false;
		// Every row sets the shared discount code layout, so the last section built decides
		// whether the code field is visible.
		if(section.isDiscountAvailable() != null && section.isDiscountAvailable()){
			discountCodeLayout.setVisibility(View.VISIBLE);
			eventQueue = new GenericsQueue<EventPriceType>();
		}else{
			discountCodeLayout.setVisibility(View.GONE);
		}

		if (section.getPriceTypes() != null) {
			// The count includes price types without a sale price, so "from" can appear even when
			// only one price is shown.
			if (!hasMultipleTickets && section.getPriceTypes().size() > 1) {
				hasMultipleTickets = true;
			}
			for (PriceType priceTypes : section.getPriceTypes()) {
				if (priceTypes != null && priceTypes.getSalePrice() != null) {
					if ((lowestAmount == null || priceTypes.getSalePrice().getAmount() < lowestAmount)) {
						lowestAmount = priceTypes.getSalePrice().getAmount();
						txtCurrency = priceTypes.getSalePrice().getCurrency();
					}
				}
			}
		}

		if (lowestAmount != null && txtCurrency != null) {
			if (hasMultipleTickets) {
				sectionPrice.append(getActivity().getString(R.string.from));
				sectionPrice.append(" ");
			}

			sectionPrice.append(CoreUtils.priceFormat(getActivity(), txtCurrency, CoreUtils.roundNumber(lowestAmount)));
		}

		// The checkbox is ticked before its listener is attached below, so building the rows does
		// not trigger a row click.
		if (selectedSection != null && selectedSection.equals(section)) {
			sectionCheckBox.setChecked(true);
		}

		// A change of the checkbox state is forwarded as a click on the row carrying the same
		// section tag. That keeps the selection logic in rankClickListener.
		sectionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PerformanceSection section = (PerformanceSection) buttonView.getTag();

				for(int i=0; i<rankLayout.getChildCount(); i++){
					View view = rankLayout.getChildAt(i);
					if(section.equals(view.getTag())){
						view.performClick();
					}
				}
			}
		});

		sectionCheckBox.setTag(section);
	}

	/**
	 * Rebuilds every ticket row of the section; the add and subtract buttons call it without
	 * animation after each count change. When a code is typed, the totals come from a new server
	 * discount request. Otherwise they are calculated locally and the running flag is cleared.
	 */
	private void loadPerformanceTickets(List<PriceType> priceTypes, boolean animate) {
		performanceTicketLayout.setVisibility(View.VISIBLE);
		HoricaUtils.unbindDrawables(performanceTicketLayout);
		for (PriceType priceType : priceTypes) {
			RelativeLayout performanceTicketView = (RelativeLayout) View.inflate(getActivity(), R.layout.performance_ticket_item,null);
			loadPerformanceTicket(priceType, performanceTicketView);
			performanceTicketView.setTag(priceType);
			performanceTicketLayout.addView(performanceTicketView);
			performanceTicketLayout.addView(ViewHelper.getDividerView(getActivity()));
		}
		if (animate) {
			AnimationUtils.enterAnimation(performanceTicketLayout);
		}
		if (edtApplyCode.getText().toString().trim().length() > 0 && selectedTickets != null) {
			getEventDiscountRequest();
		}else{
			calculateTotal(null, true);
			isQueueRunning = false;
		}
	}

	/**
	 * A basket quantity is copied in only when the price type has no count yet, so counts the user
	 * changed are not overwritten on each rebuild. After a section switch clears the map, basket
	 * quantities come back. Ids are compared ignoring case.
	 */
	private void updateSelectedTickets(PriceType priceType) {
		shoppingCartOrder = ApiManager.getInstance().getBasketDAO().getShoppingCart();
		if (shoppingCartOrder != null && shoppingCartOrder.getOrderItems() != null) {
			for (OrderItem item : shoppingCartOrder.getOrderItems()) {
				if (priceType.getId().equalsIgnoreCase(item.getProductId()) && selectedTickets.get(priceType) == null) {
					selectedTickets.put(priceType, item.getQuantity());
				}
			}
		}
	}

	/**
	 * Returns the first basket item whose product id equals the price type id, ignoring case, or
	 * null when the basket is empty or has no match.
	 */
	private OrderItem isTicketExistInBasket(PriceType priceType) {
		shoppingCartOrder = ApiManager.getInstance().getBasketDAO().getShoppingCart();
		if (shoppingCartOrder != null && shoppingCartOrder.getOrderItems() != null) {
			for (OrderItem item : shoppingCartOrder.getOrderItems()) {
				if (priceType.getId().equalsIgnoreCase(item.getProductId())) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Fills one ticket row and attaches the price type to both buttons through their tags. Without
	 * a sale price both buttons are disabled. The retail price is shown struck through only when
	 * both prices exist. The counter shows the current count, seeded from the basket.
	 */
	private void loadPerformanceTicket(PriceType priceType, View view) {
		final ImageView imgTicketSubtract = (ImageView) view.findViewById(R.id.imgTicketSubtract);
		final ImageView imgTicketAdd = (ImageView) view.findViewById(R.id.imgTicketAdd);
		imgTicketAdd.setTag(priceType);
		imgTicketSubtract.setTag(priceType);

		MyOrderTextView txtTicketTitle = (MyOrderTextView) view.findViewById(R.id.txtTicketTitle);
		MyOrderTextView txtTicketPrice = (MyOrderTextView) view.findViewById(R.id.txtTicketPrice);
		MyOrderTextView txtTicketRetailPrice = (MyOrderTextView) view.findViewById(R.id.txtTicketRetailPrice);
		MyOrderTextView txtTicketCounter = (MyOrderTextView) view.findViewById(R.id.ticketCount);

		txtTicketPrice.setTextColor(getActivity().getResources().getColor(R.color.primary_color));

		txtTicketRetailPrice.setTextColor(getActivity().getResources().getColor(android.R.color.black));

		txtTicketTitle.setText(priceType.getName());

		if (priceType.getSalePrice() != null) {
			txtTicketPrice.append(getActivity().getResources().getString(R.string.priceperunit));
			txtTicketPrice.append(" ");
			txtTicketPrice.append(CoreUtils.priceFormat(getActivity(), priceType.getSalePrice().getCurrency(), CoreUtils.roundNumber(priceType.getSalePrice().getAmount())));
			view.findViewById(R.id.imgTicketAdd).setEnabled(true);
			view.findViewById(R.id.imgTicketSubtract).setEnabled(true);
		} else {
			view.findViewById(R.id.imgTicketAdd).setEnabled(false);
			view.findViewById(R.id.imgTicketSubtract).setEnabled(false);
		}

		if (priceType.getRetailPrice() != null && priceType.getSalePrice() != null) {
			txtTicketRetailPrice.append(CoreUtils.priceFormat(getActivity(), priceType.getRetailPrice().getCurrency(), CoreUtils.roundNumber(priceType.getRetailPrice().getAmount())));
			txtTicketRetailPrice.setPaintFlags(txtTicketRetailPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		// Update map selectedTickets from shoppingCart when entering the fragment.
		updateSelectedTickets(priceType);

		// A zero or missing count hides the counter with INVISIBLE, which keeps its layout space.
		if (selectedTickets.get(priceType) != null && selectedTickets.get(priceType) != 0) {
			txtTicketCounter.setText("" + String.valueOf(selectedTickets.get(priceType)));
			txtTicketCounter.setVisibility(View.VISIBLE);
		} else {
			txtTicketCounter.setVisibility(View.INVISIBLE);
		}

		// Scrolls the row to the top below the tab height, then adds one ticket unless the seat
		// limit is reached. For example, with a limit of "6" and counts 4 and 2 the total is 6, so
		// an error is shown and nothing changes. The rows are rebuilt from selectedSection
		// afterwards.
		imgTicketAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollView.scrollDeepChildToTop(v, (int) getActivity().getResources().getDimension(R.dimen.tab_height));
				PriceType priceType = (PriceType) v.getTag();
				if (selectedTickets.get(priceType) == null) {
					if (!isReachedMaxSeat()) {
						selectedTickets.put(priceType, 1);
					}
				} else {
					if (!isReachedMaxSeat()) {
						selectedTickets.put(priceType, selectedTickets.get(priceType) + 1);
					}
				}

				loadPerformanceTickets(selectedSection.getPriceTypes(), false);
			}
		});

		// Never goes below zero; a count of 1 becomes 0 and the entry stays in the map.
		imgTicketSubtract.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollView.scrollDeepChildToTop(v, (int) getActivity().getResources().getDimension(R.dimen.tab_height));
				PriceType priceType = (PriceType) v.getTag();
				if (selectedTickets.get(priceType) != null && selectedTickets.get(priceType) > 0) {
					selectedTickets.put(priceType, selectedTickets.get(priceType) - 1);
				}
				loadPerformanceTickets(selectedSection.getPriceTypes(), false);
			}
		});
	}

	/**
	 * Sums the counts over all entries and reports true when the sum is already at or above the
	 * limit, so one more ticket would exceed it. It shows the error message as a side effect. A
	 * limit that is not a number makes Integer.parseInt throw NumberFormatException.
	 */
	private boolean isReachedMaxSeat() {
		boolean isSeatReachedError = false;
		if (selectedTickets != null) {
			int totalTicket = 0;
			for (int value : selectedTickets.values()) {
				totalTicket += value;
			}
			if (!TextUtils.isEmpty(this.maxTicketPreOrder)) {
				if (totalTicket >= Integer.parseInt(maxTicketPreOrder)) {
					MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.stcseatsexceedsmaximumnumber), MONotification.NotificationType.ERROR);
					isSeatReachedError = true;
				}
			}
		}
		return isSeatReachedError;
	}

	/**
	 * Works in three modes. With no section or an empty map it shows zeros and disables checkout.
	 * With isLocalCalculate it builds the totals from price types and reservation cost rules.
	 * Otherwise it copies the amounts returned by the server in discountEvent.
	 */
	private void calculateTotal(DiscountEvent discountEvent, boolean isLocalCalculate) {
		if (this.selectedSection == null || this.selectedTickets.isEmpty()) {
			if (this.eventPerformances != null) {
				// The currency comes from the first reservation cost that exists, checked in the
				// order per ticket, per ticket percentage, per transaction, per transaction
				// percentage.
				String currencySymbol = null;
				if (eventPerformances.getReservationCostsPerTicket() != null) {
					ReservationCost reservatioCostPerTicket = eventPerformances.getReservationCostsPerTicket();
					currencySymbol = reservatioCostPerTicket.getCurrency();
				} else if (eventPerformances.getReservationCostPerTicketPercentage() != null) {
					currencySymbol = eventPerformances.getReservationCostPerTicketPercentage().getCurrency();
				} else if (eventPerformances.getReservationCostPerTransaction() != null) {
					currencySymbol = eventPerformances.getReservationCostPerTransaction().getCurrency();
				} else if (eventPerformances.getReservationCostPerTransactionPercentage() != null) {
					currencySymbol = eventPerformances.getReservationCostPerTransactionPercentage().getCurrency();
				}
				this.discountLayout.setVisibility(View.GONE);
				this.subTotal.setText(CoreUtils.priceFormat(getActivity(), currencySymbol, CoreUtils.roundNumber(0.0)));
				this.adminCost.setText(CoreUtils.priceFormat(getActivity(), currencySymbol, CoreUtils.roundNumber(0.0)));
				this.total.setText(CoreUtils.priceFormat(getActivity(), currencySymbol, CoreUtils.roundNumber(0.0)));

				this.setCheckoutButton(false);
			}
		} else {
			if (isLocalCalculate) {
				this.discountLayout.setVisibility(View.GONE);
				double value = 0.0;
				double adminCostTotal = 0.0;
				double totalDiscount = 0.0;
				String currencySymbol = null;
				// The subtotal uses the retail price when one exists, and the discount is retail
				// minus sale times the count. For example, retail 20, sale 15 and 2 tickets give
				// subtotal 40 and discount 10. With a fixed 1.50 per ticket, admin is 3.00 and the
				// total 33.00.
				for (Map.Entry<PriceType, Integer> entry : this.selectedTickets.entrySet()) {
					PriceType priceType = entry.getKey();
					if(currencySymbol == null || currencySymbol.equalsIgnoreCase("")){
						currencySymbol = priceType.getSalePrice().getCurrency(); 
					}

					if (priceType != null && priceType.getRetailPrice() != null && priceType.getSalePrice() != null) {
						totalDiscount += (priceType.getRetailPrice().getAmount() - priceType.getSalePrice().getAmount()) * entry.getValue();
					}
					if (priceType.getRetailPrice() != null) {
						value += priceType.getRetailPrice().getAmount() * entry.getValue();
					} else if (priceType.getSalePrice() != null) {
						value += priceType.getSalePrice().getAmount() * entry.getValue();
					}

					if (!isEventVoucher) {
						// A fixed per-ticket cost takes precedence over the per-ticket percentage.
						// Voucher events get no administration cost.
						if (this.eventPerformances.getReservationCostsPerTicket() != null) {
							adminCostTotal += this.eventPerformances.getReservationCostsPerTicket().getFixedAmount() * entry.getValue();
						} else if (this.eventPerformances.getReservationCostPerTicketPercentage() != null) {
							int qty = entry.getValue();
							double tempAdminCost = 0.0;
							final ReservationCost reservationCostPerTicketPercentage = this.eventPerformances.getReservationCostPerTicketPercentage();
							// Each ticket's percentage cost is clamped to the minimum and maximum,
							// unless both are 0. For example, sale 30 at 5% gives 1.50; with
							// minimum 2 and maximum 5 that becomes 2.00 per ticket, so 6.00 for 3
							// tickets.
							for (int i = 0; i < qty; i++) {
								tempAdminCost = priceType.getSalePrice().getAmount() * reservationCostPerTicketPercentage.getPercentage() / 100;
								if ((reservationCostPerTicketPercentage.getMinAmount() == 0.0 && reservationCostPerTicketPercentage.getMaxAmount() == 0.0) || (tempAdminCost > reservationCostPerTicketPercentage.getMinAmount() && tempAdminCost < reservationCostPerTicketPercentage.getMaxAmount())) {
									adminCostTotal += tempAdminCost;
								} else if (tempAdminCost <= reservationCostPerTicketPercentage.getMinAmount()) {
									adminCostTotal += reservationCostPerTicketPercentage.getMinAmount();
								} else if (tempAdminCost >= reservationCostPerTicketPercentage.getMaxAmount()) {
									adminCostTotal += reservationCostPerTicketPercentage.getMaxAmount();
								}
							}
						}
					}
				}

				if (totalDiscount > 0.0) {
					this.discountLayout.setVisibility(View.VISIBLE);
					this.discountCost.setText(CoreUtils.priceFormat(getActivity(), currencySymbol, CoreUtils.roundNumber(totalDiscount)));
				}

				// The transaction cost is added once and only when the subtotal is positive. Its
				// percentage applies to the subtotal with the same clamping: a subtotal of 40 at
				// 2% is 0.80, raised to 1.00 by a minimum of 1.
				if (value > 0.0 && !isEventVoucher) {
					if (this.eventPerformances.getReservationCostPerTransaction() != null) {
						adminCostTotal += this.eventPerformances.getReservationCostPerTransaction().getFixedAmount();
					} else if (this.eventPerformances.getReservationCostPerTransactionPercentage() != null) {
						double tempAdminCost = 0.0;
						final ReservationCost reservationCostPerTransactionPer = this.eventPerformances.getReservationCostPerTransactionPercentage();
						tempAdminCost = reservationCostPerTransactionPer.getPercentage() * value / 100;
						if ((reservationCostPerTransactionPer.getMinAmount() == 0.0 && reservationCostPerTransactionPer.getMaxAmount() == 0.0) || (tempAdminCost > reservationCostPerTransactionPer.getMinAmount() && tempAdminCost < reservationCostPerTransactionPer.getMaxAmount())) {
							adminCostTotal += tempAdminCost;
						} else if (tempAdminCost <= reservationCostPerTransactionPer.getMinAmount()) {
							adminCostTotal += reservationCostPerTransactionPer.getMinAmount();
						} else if (tempAdminCost >= reservationCostPerTransactionPer.getMaxAmount()) {
							adminCostTotal += reservationCostPerTransactionPer.getMaxAmount();
						}
					}
				}

				// Checkout is enabled only for a positive subtotal, so a map holding only zero
				// counts keeps it disabled.
				if(value > 0.0){
					this.setCheckoutButton(true);
				} else {
					this.setCheckoutButton(false);
				}
				this.adminCost.setText(CoreUtils.priceFormat(getActivity(), currencySymbol, CoreUtils.roundNumber(adminCostTotal)));
				this.subTotal.setText(CoreUtils.priceFormat(getActivity(), currencySymbol, CoreUtils.roundNumber(value)));
				this.total.setText(CoreUtils.priceFormat(getActivity(), currencySymbol, CoreUtils.roundNumber(adminCostTotal + value - totalDiscount)));
			} else {
				// The server result enables checkout and shows the discount row. The per-ticket
				// cost is required here, while the per-transaction cost is optional.
				this.setCheckoutButton(true);
				this.discountLayout.setVisibility(View.VISIBLE);
				double adminCostTotal = discountEvent.getReservationCostsPerTicket().getAmount();
				if (discountEvent.getReservationCostPerTransaction() != null) {
					adminCostTotal += discountEvent.getReservationCostPerTransaction().getAmount();
				}
				this.adminCost.setText(CoreUtils.priceFormat(getActivity(), discountEvent.getReservationCostsPerTicket().getCurrency(), CoreUtils.roundNumber(adminCostTotal)));
				this.subTotal.setText(CoreUtils.priceFormat(getActivity(), discountEvent.getOriginalTicketAmount().getCurrency(), CoreUtils.roundNumber(discountEvent.getOriginalTicketAmount().getAmount())));
				this.total.setText(CoreUtils.priceFormat(getActivity(), discountEvent.getTotalAmount().getCurrency(), CoreUtils.roundNumber(discountEvent.getTotalAmount().getAmount())));
				this.discountCost.setText(CoreUtils.priceFormat(getActivity(), discountEvent.getDiscount().getCurrency(), CoreUtils.roundNumber(discountEvent.getDiscount().getAmount())));
			}
		}
	}

	private void setCheckoutButton(final boolean isEnabled) {
		this.btnCheckoutSTC.setEnabled(isEnabled);
	}

	/**
	 * Checkout proceeds only when no discount request is running or queued, so the totals shown
	 * match the validated code. With an empty map the click does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnApplyCode:
				hideSoftInput();
				applyDiscount();
				break;
			case R.id.btnSTCCheckout:
				if(!isQueueRunning && (eventQueue == null || !eventQueue.hasItems())){
					if(!this.selectedTickets.isEmpty()){
						addPerformanceTicketsToBasket();
					}
				}else {
					MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.discountbeingvalidated), MONotification.NotificationType.ERROR);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * The map check counts entries that are now zero. If every count is zero,
	 * getEventDiscountRequest falls back to local totals instead of sending a request.
	 */
	private void applyDiscount() {
		if (edtApplyCode.getText().length() > 0) {
			if (selectedTickets != null && selectedTickets.size() > 0) {
				getEventDiscountRequest();
			} else {
				MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.addticketbeforeapplyingdiscountcode), MONotification.NotificationType.ERROR);
			}
		} else {
			MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.enterdiscountcodebeforeapplying), MONotification.NotificationType.ERROR);
		}
	}

	/**
	 * Starts a new pass over the selected entries. When the basket already holds items, each
	 * item's product id is checked against the price type ids of the selected section. The first
	 * one outside it shows a continue/cancel warning, and a positive answer continues through the
	 * dialog callback. For example, an item from section A while section B is selected raises the
	 * dialog.
	 */
	private void addPerformanceTicketsToBasket() {
		shoppingCartOrder = ApiManager.getInstance().getBasketDAO().getShoppingCart();

		iter = selectedTickets.entrySet().iterator();

		if (shoppingCartOrder != null && shoppingCartOrder.getOrderItems() != null && !shoppingCartOrder.getOrderItems().isEmpty()) {
			// Block the add to basket if existing product in different section.
			boolean doPrepareOrder = false;
			// Labels the loop so the first mismatch stops the scan.
			outerloop:

			for (OrderItem item : shoppingCartOrder.getOrderItems()) {
				// Check whtether the section of existing product in basket is same as selectedSection
				List<String> selectedSectionTickets = sectionProducts.get(selectedSection.getId());
				if (selectedSectionTickets != null && !selectedSectionTickets.contains(item.getProductId())) {
					MOCustomAlertDialog.show(getActivity(), null, getString(R.string.warningdifferentmerchant), getString(R.string.lblcontinue), getString(R.string.cancel), this, this);
					doPrepareOrder = false;
					break outerloop;
				} else {
					doPrepareOrder = true;
				}
			}

			if (doPrepareOrder) {
				prepareOrder();
			}
		} else {
			prepareOrder();
		}
	}

	/**
	 * Handles one entry per call: it finds the product in selectedCategory with the same id and
	 * updates or adds it in the basket. The next entry is handled from the response listener after
	 * the server answers. selectedCategory must be set before this runs.
	 */
	private void prepareOrder() {
		// Show Progress Bar
		showLoadingView(true);

		if (iter.hasNext()) {
			Map.Entry<PriceType, Integer> entry = (Map.Entry) iter.next();
			for (Product product : selectedCategory.getProducts()) {
				if (product.getId().equalsIgnoreCase(entry.getKey().getId())) {
					selectedProduct = product;
					GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.ADD_PRODUCT.getName(), selectedProduct.getName(), getActivity());
					// An existing basket item receives the selected count, including zero. A new
					// product is added only for a positive count; a zero count moves on to the
					// next entry or, after the last one, to checkout.
					OrderItem currentOrderItem = isTicketExistInBasket(entry.getKey());
					if (currentOrderItem != null) {
						ApiManager.getInstance().getBasketDAO().updateShoppingCartItem(currentOrderItem, entry.getValue(), null, responseListener, errorListener, getActivity());
						break;
					} else {
						if (entry.getValue() > 0) {
							ApiManager.getInstance().getBasketDAO().addProductToBasket(MerchantType.MerchantTypeEnum.EVENT, selectedProduct, entry.getValue(), null, responseListener, errorListener, getActivity(), null);
						}else if (iter.hasNext()) {
							prepareOrder();
						} else {
							showLoadingView(false);
							startCheckout();
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Resets the checkout manager and then configures it as an event order built from the current
	 * basket, so no state from an earlier checkout remains.
	 */
	private void startCheckout() {
		shoppingCartOrder = ApiManager.getInstance().getBasketDAO().getShoppingCart();

		CheckoutManager.resetCheckoutManager();
		CheckoutManager.getInstance().setOrderType(CheckoutManager.CheckoutOrderType.EVENT);
		CheckoutManager.getInstance().setEventFromBasket(true);
		CheckoutManager.getInstance().setShoppingCart(shoppingCartOrder);
		CheckoutManager.getInstance().startCheckout(getActivity());
	}

	/**
	 * Each successful basket change updates the current order and continues with the next entry.
	 * After the last entry, when no fulfilment method is chosen and the order offers exactly one,
	 * that method is selected before checkout starts. Otherwise checkout starts at once.
	 */
	private Listener<Order> responseListener = new Listener<Order>() {
		@Override
		public void onResponse(Order response) {
			showErrorDialog("", R.drawable.ic_checkmark);
			MyOrderStateChangeManager.getInstance().updateCurrentOrder(response);
			if (iter.hasNext()) {
				prepareOrder();
			} else {
				FulfillmentMethod method = ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod();
				if (method == null) {
					List<FulfillmentMethod> listFulFillment = response.getFulfillmentMethods();
					if (listFulFillment != null && listFulFillment.size() == 1) {
						ApiManager.getInstance().getBasketDAO().selectFulfillmentMethod(listFulFillment.get(0).getId(), new Listener<Order>() {
							@Override
							public void onResponse(Order response) {
								showLoadingView(false);
								startCheckout();
							}
						}, new ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								showLoadingView(false);
								MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
							}
						}, getActivity());
					} else {
						showLoadingView(false);
						startCheckout();
					}
				} else {
					showLoadingView(false);
					startCheckout();
				}
			}
		}
	};

	/**
	 * Hides the loading view and shows the server message. The remaining entries are not processed
	 * because the chain stops here.
	 */
	private ErrorListener errorListener = new ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			showLoadingView(false);
			MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
		}
	};

	/**
	 * Only the positive button continues adding through prepareOrder, starting from the current
	 * iterator position. Cancel leaves the basket unchanged.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			prepareOrder();
		}
	}

	/**
	 * Clears every count and, when a section is selected, rebuilds its ticket rows. That also
	 * recalculates the totals or sends a new discount request.
	 */
	public void resetVouchers() {
		selectedTickets.clear();
		if (this.selectedSection != null) {
			loadPerformanceTickets(selectedSection.getPriceTypes(), false);
		}
	}

	/**
	 * Requests wait in the queue. A new chain starts only when none is running; otherwise the
	 * running chain reaches this request after the ones before it.
	 */
	private void getDiscountDetails(final EventPriceType eventPriceType) {
		eventQueue.enqueue(eventPriceType);
		if (!isQueueRunning) {
			isQueueHasItem();
		}
	}

	/**
	 * Sends the oldest queued request. Success applies the server totals when the response is
	 * non-null and then moves on. An error reverts to local totals, shows the message and also
	 * moves on. Requests go out one at a time in order, so the newest code and counts are applied
	 * last.
	 */
	private void runQueueItem(){
		ApiManager.getInstance().getEventsDAO().getEventDiscount(eventQueue.dequeue(), new Listener<DiscountEvent>() {
			@Override
			public void onResponse(DiscountEvent response) {
				DiscountEvent discountEvent = response;
				if(discountEvent != null){
					calculateTotal(discountEvent, false);
				}
				isQueueHasItem();
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				isQueueRunning = false;
				isQueueHasItem();
				calculateTotal(null ,true);
				MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
			}
		}, getActivity());
	}

	/**
	 * Sets the running flag and sends the next request when the queue has items; otherwise it
	 * clears the flag, which unblocks checkout.
	 */
	private void isQueueHasItem(){
		if(eventQueue.hasItems()){
			isQueueRunning = true;
			runQueueItem();
		}else{
			isQueueRunning = false;
		}
	}

	/**
	 * Builds one discount request from the code text and every entry with a positive count. For
	 * example, counts A:2 and B:0 produce a single type A with "2" seats. When no count is
	 * positive the type list is never set, so the totals are calculated locally instead.
	 */
	private void getEventDiscountRequest(){
		EventPriceType eventPriceType = new EventPriceType();
		List<DiscountType> discountTypeList = new ArrayList<>();

		eventPriceType.setDiscountCode(edtApplyCode.getText().toString());
		for (Map.Entry<PriceType, Integer> entry : this.selectedTickets.entrySet()) {
			if (entry.getValue() > 0) {
				PriceType price = entry.getKey();
				DiscountType discountType = new DiscountType();
				discountType.setId(price.getId());
				discountType.setNoOfSeats(String.valueOf(entry.getValue()));
				discountTypeList.add(discountType);
				eventPriceType.setPriceTypeList(discountTypeList);
			}
		}

		if(eventPriceType != null && eventPriceType.getPriceTypeList() != null){
			getDiscountDetails(eventPriceType);
		}else{
			calculateTotal(null ,true);
			isQueueRunning = false;
		}
	}
}
