/*
 * Shows a read-only detail screen for one past order, passed in the fragment arguments as a
 * serialized MOHistory. onCreate reads that order, and onCreateView inflates the layout and fills
 * a header, a table of basic info and a table of item rows. The rows depend on the merchant type
 * id: "-23" orders get a chosen-amount row, fuel rows, an optional discount row and a remaining
 * amount; "9" orders get route text and a map before the generic priced product rows; all other
 * orders get only the product rows. When a MapView is shown, the fragment's lifecycle callbacks
 * pass on to it. Merchant and product rows open deep links built from the app's URL scheme, and
 * the field mLastClickTime limits these to one click per two seconds.
 */
package nl.mividex.lib.ui.v2.order.history;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.List;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MOFulfillmentGroup;
import nl.mividex.lib.model.MOFulfillmentOptionValue;
import nl.mividex.lib.model.MOHistory;
import nl.mividex.lib.model.MOHistoryOrderItem;
import nl.mividex.lib.model.MOOrderAttribute;
import nl.mividex.lib.model.MOPaymentInfo;
import nl.mividex.lib.model.MOPrice;
import nl.mividex.lib.model.MOProductOption;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MOAnalyticsScreenName;
import nl.mividex.lib.utils.MyOrderUtils;

/**
 * The screen's state lives in the fields below and is filled in onCreate and onCreateView. The
 * click listeners and the lifecycle methods then read those fields back.
 */
public class OrderHistoryDetailsFragment extends MyOrderFragment {
    /**
     * Holds the SystemClock.elapsedRealtime value of the last accepted click. The merchant link
     * and every product row share it, so a click on any of them blocks all the others for
     * CLICK_BLOCKED_DURATION.
     */
    private long mLastClickTime;
    
    /**
     * Set once in onCreate from the fragment arguments. If there are no arguments it stays null,
     * and onCreateView then returns the inflated layout without filling it.
     */
    private MOHistory orderHistory;
    /**
     * Lockout between accepted clicks, in milliseconds, compared against elapsedRealtime
     * differences.
     */
    private static final long CLICK_BLOCKED_DURATION = 2000;
    /**
     * Assigned only in the merchant type "9" branch when the order has payment infos. Otherwise it
     * stays null and every lifecycle method skips the map.
     */
    private MapView mapView;
    
    private LinearLayout discountLayout;
    
    /**
     * orderBasicInfo gets label/value rows such as the date, the order id and the fulfillment
     * fields. orderInfo gets the item rows and the dividers between them.
     */
    private TableLayout orderBasicInfo;
    private TableLayout orderInfo;
    private View productsHeader;
    
    @Override
    public void onResume() {
    	super.onResume();
		logScreenName(MOAnalyticsScreenName.TRANSACTIONS_DETAIL.getName());
		if (getActivity() != null){
			getActivity().invalidateOptionsMenu();
			getActivity().supportInvalidateOptionsMenu();
		}
        
        if (mapView != null){
        	mapView.onResume();
        }
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        if (mapView != null){
        	mapView.onDestroy();
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
        if (mapView != null){
        	mapView.onPause();
        }
    }
    
    @Override
    public void onDestroyView() {
        if (mapView != null){
        	mapView.onDestroy();
        	mapView = null;
        }
    	super.onDestroyView();
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, android.view.MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   
        View v = inflater.inflate(R.layout.order_history_details, container, false);
        // The deep-link scheme is the app's URL scheme with one trailing "v" removed, so "shopv"
        // becomes "shop". An empty scheme, or one not ending in "v", becomes null, which turns off
        // both the merchant link and the product-row links.
        String scheme = MyOrder.getInstance().getUrlScheme();
        if (!TextUtils.isEmpty(scheme) && scheme.endsWith("v")){
        	scheme = scheme.substring(0, scheme.length() - 1);
        } else {
        	scheme = null;
        }
        
        TextView merchantName = ((TextView)v.findViewById(R.id.merchant_name));
        TextView title = ((TextView)v.findViewById(R.id.title));
        orderBasicInfo = (TableLayout)v.findViewById(R.id.order_basic_info);
        orderInfo = (TableLayout)v.findViewById(R.id.order_info);
        discountLayout = (LinearLayout)v.findViewById(R.id.discount_layout);
        productsHeader = v.findViewById(R.id.productsheader);
        
        // Everything below needs both the order and its item list. If either is null, the plain
        // layout is returned.
        if (orderHistory != null && orderHistory.getOrderItems() != null){
            title.setText(orderHistory.getStatus());
            // The colour comes from the numeric status code, not from the status text shown.
            title.setTextColor(MyOrderUtils.getOrderStatusColor(orderHistory.getStatusCode(), getActivity()));
            TextView tv = (TextView)v.findViewById(R.id.totalPrice);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setTextColor(getResources().getColor(R.color.text_color));
            
            if (orderHistory.getLocation() != null){
	            merchantName.setText(orderHistory.getLocation().getName());
	            // The merchant name becomes a link only when the location is clickable, a scheme
	            // exists, and the merchant type is not "-23".
	            if (orderHistory.getLocation().isClickable() && !TextUtils.isEmpty(scheme) && (orderHistory.getMerchantTypeId() == null || !orderHistory.getMerchantTypeId().equalsIgnoreCase("-23"))){
	            	// The scheme is copied into a final local so the anonymous listener can
	            	// capture it.
	            	final String urlScheme = scheme;
					v.findViewById(R.id.merchant_name).setOnClickListener(new View.OnClickListener() {
		               @Override
		               public void onClick(View v) {
			               // mis-clicking prevention: clicks within CLICK_BLOCKED_DURATION of the previous one are ignored.
			               if (SystemClock.elapsedRealtime() - mLastClickTime < CLICK_BLOCKED_DURATION) return;
			               mLastClickTime = SystemClock.elapsedRealtime();
    	                   try {
		                	   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme + "://merchant/" + orderHistory.getLocation().getId()));
		                	   getActivity().startActivity(intent);
    	                   }
    	                   catch (Exception e){
    		               	Log.e("Error", e.getMessage() == null ? "Cannot find intent listener" : e.getMessage());
    	                   }
		               }
	               });
	            } else {
	            	// A merchant name that is not a link loses any compound drawables set in the
	            	// layout.
	            	merchantName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	            }
            }
            
            // Header for merchant type "-23". It shows the location image (gasstation_icon is the
            // loader's third argument), the location address, the creation date and a
            // station-number row holding the merchant id. The date is added here because the date
            // branch further down skips this type.
            if (orderHistory.getMerchantTypeId() != null && orderHistory.getMerchantTypeId().equalsIgnoreCase("-23")){
            	ImageView fuelStationLogoView = (ImageView)v.findViewById(R.id.fuel_station_logo);
            	fuelStationLogoView.setVisibility(View.VISIBLE);
            	// If the location is null, a null URL goes to the loader.
            	ImageLoader.getInstance(getActivity()).displayImage(orderHistory.getLocation() != null ? orderHistory.getLocation().getImageUrl() : null, fuelStationLogoView, R.drawable.gasstation_icon);
            	TextView fuelStationAddressView = (TextView)v.findViewById(R.id.merchant_address);
            	fuelStationAddressView.setVisibility(View.VISIBLE);
            	String fuelStationAddress = orderHistory.getLocation() != null ? orderHistory.getLocation().getAddress() : null;
            	
            	fuelStationAddressView.setText(fuelStationAddress);
            	if (orderHistory.getCreationDate() != null){
					try {
		            	// Each basic-info row is a fresh payment_information view with a tag text
		            	// and a detail text, appended to orderBasicInfo.
		            	View viewPaymentDate = View.inflate(getActivity(), R.layout.payment_information, null);
		            	((TextView)viewPaymentDate.findViewById(R.id.payment_tag)).setText(getResources().getString(R.string.payment_date));
		            	((TextView)viewPaymentDate.findViewById(R.id.payment_detail)).setText((new SimpleDateFormat("dd-MM-yyyy HH:mm")).format(orderHistory.getCreationDate()));
		            	orderBasicInfo.addView(viewPaymentDate);
					} catch (Exception dateException) {
						Log.e(OrderHistoryDetailsFragment.class.getName(), "cannot parse date for order");
					}             	
            	}
            	merchantName.setGravity(Gravity.LEFT);
            	View viewStationNumber = View.inflate(getActivity(), R.layout.payment_information, null);
            	((TextView)viewStationNumber.findViewById(R.id.payment_tag)).setText(getResources().getString(R.string.fuelstationnumber));
            	((TextView)viewStationNumber.findViewById(R.id.payment_detail)).setText(orderHistory.getMerchantId());
            	orderBasicInfo.addView(viewStationNumber);
            }
            else if (orderHistory.getMerchantTypeId() != null && orderHistory.getMerchantTypeId().equalsIgnoreCase("9")){
            	ImageView fuelStationLogoView = (ImageView)v.findViewById(R.id.fuel_station_logo);
            	fuelStationLogoView.setVisibility(View.VISIBLE);
            	// The fixed resource is set before the image loader is called with the location's
            	// image URL.
            	fuelStationLogoView.setImageResource(R.drawable.merchant_type_9);
            	ImageLoader.getInstance(getActivity()).displayImage(orderHistory.getLocation() != null ? orderHistory.getLocation().getImageUrl() : null, fuelStationLogoView, R.drawable.gasstation_icon);
            	TextView fuelStationAddressView = (TextView)v.findViewById(R.id.merchant_address);
            	fuelStationAddressView.setVisibility(View.VISIBLE);
            	
            	if (orderHistory.getFulfillmentGroups() != null && orderHistory.getFulfillmentGroups().size() > 0){
            		MOFulfillmentGroup group = orderHistory.getFulfillmentGroups().get(0);
            		if (group.getFulfillmentOptionValues() != null){
            			// Every option value of the first fulfillment group is checked. Each one
            			// whose field id is "-29" overwrites the merchant name, so the last match
            			// wins. If none match, the name stays as set from the location, or stays
            			// empty.
            			for (MOFulfillmentOptionValue value:group.getFulfillmentOptionValues()){
            				if (value.getOrderFieldId() != null && value.getOrderFieldId().equals("-29")){
                            	merchantName.setText(value.getValue());
            				}
            			}
            		}
            	}
            	
            	merchantName.setGravity(Gravity.LEFT);
            	
            	// set address
            	if (orderHistory.getOrderItems() != null){
            		// Finds the first and the last item whose category id is "-1". With a single
            		// match, both point to the same item.
            		MOHistoryOrderItem first = null, last = null;
                	for (MOHistoryOrderItem item:orderHistory.getOrderItems()){
                		if (item.getCategoryId() != null && item.getCategoryId().equals("-1")){
                			if (first == null)
                				first = item;
                			last = item;
                		}
                	}
                	
                	if (first != null && last != null){
                		
                		// Start is the part before the first "-" in the last word of the first
                		// item's name; end is the text after the last "-" in the last item's name.
                		// For example, "Ride Centre-Harbour" as both first and last gives "Centre"
                		// and "Harbour". A name with no "-" yields its last word as start and the
                		// whole name as end.
                		String start = first.getName().split(" ")[first.getName().split(" ").length - 1].split("-")[0];
                		String end = last.getName().split("-")[last.getName().split("-").length - 1];
                		fuelStationAddressView.setText(String.format(getString(R.string.fromto), start, end));
                	}
            	}
            	
            	// The map is shown only when there is at least one payment info, and only the
            	// first one's location is used.
            	if (orderHistory.getPaymentInfos() != null && orderHistory.getPaymentInfos().size() > 0){
            		mapView = (MapView) v.findViewById(R.id.mapView);
            		mapView.setVisibility(View.VISIBLE);
                    // MapView.onCreate must run before the map is fetched. The saved state is
                    // passed so the map can restore itself.
                    mapView.onCreate(savedInstanceState);

                    // Gets to GoogleMap from the MapView and does initialization stuff
                    GoogleMap map = mapView.getMap();
                    map.getUiSettings().setMyLocationButtonEnabled(false);
                    map.getUiSettings().setCompassEnabled(false);
                    // Turning off all gestures, the location button and the compass makes the map
                    // a static preview.
                    map.getUiSettings().setAllGesturesEnabled(false);
                    map.setMyLocationEnabled(false);

                    // Needs to call MapsInitializer before doing any CameraUpdateFactory calls
                    MapsInitializer.initialize(this.getActivity());
                    // paymentLocation must be "lat,lng" with exactly two comma-separated parts,
                    // such as "52.09,5.12". Any other shape skips the marker. A part that is not a
                    // number makes Double.parseDouble throw.
                    MOPaymentInfo info = orderHistory.getPaymentInfos().get(0);
                    if (info.getPaymentLocation() != null && info.getPaymentLocation().split(",").length == 2){
	                    MarkerOptions option = new MarkerOptions()
	                    						.position(new LatLng(
	                    		                    	    Double.parseDouble(info.getPaymentLocation().split(",")[0]), 
	                    		                    	    Double.parseDouble(info.getPaymentLocation().split(",")[1])))
	                    		                  		    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker));
	                    		                  
	                    map.addMarker(option);

		            	// Updates the location and zoom of the MapView
		            	CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(option.getPosition(), 16);
		            	map.animateCamera(cameraUpdate);
                    }
            	}
            } 

            
            // Every order gets the order-id row. It comes after the type-specific header rows, so
            // for "-23" it follows the date and station-number rows.
            View viewOrderNumber = View.inflate(getActivity(), R.layout.payment_information, null);
            ((TextView)viewOrderNumber.findViewById(R.id.payment_tag)).setText(getResources().getString(R.string.orderid));
        	((TextView)viewOrderNumber.findViewById(R.id.payment_detail)).setText(orderHistory.getId());
        	orderBasicInfo.addView(viewOrderNumber);
          
            // For "-23" the basic info adds the VAT and the pump number. FUEL_VAT_IN_CENTS "1234"
            // becomes 12.34 in the order total's currency, and an empty attribute counts as 0. A
            // value that is not numeric makes Double.valueOf throw.
            if (orderHistory.getMerchantTypeId() != null && orderHistory.getMerchantTypeId().equalsIgnoreCase("-23")){
        		View viewVATAmount = View.inflate(getActivity(), R.layout.payment_information, null);
                ((TextView)viewVATAmount.findViewById(R.id.payment_tag)).setText(getResources().getString(R.string.fuelvatamount));
                ((TextView)viewVATAmount.findViewById(R.id.payment_detail)).setText(MyOrderUtils.getFormattedMoney(getActivity(), Double.valueOf(orderHistory.getAttributeValueForAttributeType(MOOrderAttribute.MOOrderAttributeType.FUEL_VAT_IN_CENTS).isEmpty() ? "0" : orderHistory.getAttributeValueForAttributeType(MOOrderAttribute.MOOrderAttributeType.FUEL_VAT_IN_CENTS)) / 100, orderHistory.getTotal().getCurrency()));
                orderBasicInfo.addView(viewVATAmount);
            	View viewPumpNumber = View.inflate(getActivity(), R.layout.payment_information, null);
                ((TextView)viewPumpNumber.findViewById(R.id.payment_tag)).setText(getResources().getString(R.string.fuelpump));
                ((TextView)viewPumpNumber.findViewById(R.id.payment_detail)).setText(orderHistory.getAttributeValueForAttributeType(MOOrderAttribute.MOOrderAttributeType.PUMP_NUMBER));
                orderBasicInfo.addView(viewPumpNumber);
            }
            else if (orderHistory.getCreationDate() != null){
				try {
	            	View viewPaymentDate = View.inflate(getActivity(), R.layout.payment_information, null);
	            	((TextView)viewPaymentDate.findViewById(R.id.payment_tag)).setText(getResources().getString(R.string.payment_date));
	            	((TextView)viewPaymentDate.findViewById(R.id.payment_detail)).setText((new SimpleDateFormat("dd-MM-yyyy HH:mm")).format(orderHistory.getCreationDate()));
	            	orderBasicInfo.addView(viewPaymentDate);
				} catch (Exception dateException) {
					Log.e(OrderHistoryDetailsFragment.class.getName(), "cannot parse date for order");
				}             	
            }

            // Every option value of the first fulfillment group becomes a label/value row. For
            // type "9" this includes the "-29" field again, after it was used as the merchant
            // name.
            if (orderHistory.getFulfillmentGroups() != null && orderHistory.getFulfillmentGroups().size() > 0){
            	MOFulfillmentGroup fulfillmentGroup = orderHistory.getFulfillmentGroups().get(0);
            	List<MOFulfillmentOptionValue> objectFields = fulfillmentGroup.getFulfillmentOptionValues();
            	if (objectFields != null && objectFields.size() > 0){
                	for (MOFulfillmentOptionValue objectField:objectFields){
                		View viewNew = View.inflate(getActivity(), R.layout.payment_information, null);
                		((TextView)viewNew.findViewById(R.id.payment_tag)).setText(objectField.getOrderFieldLabel());
                		((TextView)viewNew.findViewById(R.id.payment_detail)).setText(objectField.getValue()) ;
                		orderBasicInfo.addView(viewNew);
                	}
            	}
            }

            // chosenAmount (a string) and usedAmount (the first fuel row's retail price) feed the
            // remaining-amount calculation below. Either one may stay null.
            String chosenAmount = null;
            Double usedAmount = null;
            
            List<MOHistoryOrderItem> items = orderHistory.getOrderItems();
            if (items != null && items.size() > 0){
            	// Item table for "-23": a chosen-amount row, one fuel row per item, an optional
            	// discount row, and a remaining amount with a refund explanation. It is built only
            	// when the payment-info list is non-null.
            	if (orderHistory.getMerchantTypeId() != null && orderHistory.getMerchantTypeId().equalsIgnoreCase("-23")){
	            	// With i at 0, both checks below pass, so type and chosenAmount come from the
	            	// payment info picked here.
	            	int i = 0;
	            	String type = null;
	            	if (orderHistory.getPaymentInfos() != null){
	            		if (orderHistory.getPaymentInfos() != null && orderHistory.getPaymentInfos().size() > 0){
	            			// The last payment info in the list supplies the chosen amount and the
	            			// payment type.
	            			MOPaymentInfo paymentInfo = orderHistory.getPaymentInfos().get(orderHistory.getPaymentInfos().size() - 1);
            				View view = View.inflate(getActivity(), R.layout.order_item_row, null);
            				ImageView productImg = (ImageView)view.findViewById(R.id.product_img);
            				TextView price = (TextView)view.findViewById(R.id.price);
            				TextView options = (TextView)view.findViewById(R.id.options);
                			
            				if (i == 0)
            					type = paymentInfo.getType();
            				
            				productImg.setImageResource(R.drawable.amount_icon);
            				((TextView)view.findViewById(R.id.title)).setText(getResources().getString(R.string.fuelchosenamount));
            				
            				// The amount is a string parsed by Double.valueOf, and the same
            				// formatted money fills both the options text and the price.
            				options.setText(MyOrderUtils.getFormattedMoney(getActivity(), Double.valueOf(paymentInfo.getAmount()), paymentInfo.getCurrency()));
            				price.setText(MyOrderUtils.getFormattedMoney(getActivity(), Double.valueOf(paymentInfo.getAmount()), paymentInfo.getCurrency()));

            				if (i == 0){
            					chosenAmount = paymentInfo.getAmount();
                			}
	                		orderInfo.addView(view);
	                		// add divider
	                		View divider = new View(getActivity());
	                		// Dividers are 1 dp tall, converted to pixels, coloured grey_da, and
	                		// as wide as the table.
	                		divider.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,(int)MyOrder.convertDpToPixel(1, getContext())));
	                		divider.setBackgroundColor(getResources().getColor(R.color.grey_da));
	                		orderInfo.addView(divider);
	            		}
	            		
	                	// Each item becomes a fuel row. The title shows the litres (FUEL_IN_ML /
	                	// 1000, for example "45230" gives 45.23) and the unit price in EUR
	                	// (FUEL_UNIT_PRICE_IN_MILS / 1000, for example 1879 gives 1.879). Empty
	                	// attributes count as 0. The row's price is the item's retail price.
	                	for (MOHistoryOrderItem item:items){
	                		View view = View.inflate(getActivity(), R.layout.order_item_row, null);
        				
            				ImageView productImg = (ImageView)view.findViewById(R.id.product_img);
            				TextView txtDiscountPrice = (TextView)view.findViewById(R.id.txt_discount_price);
            				TextView price = (TextView)view.findViewById(R.id.price);
            				TextView options = (TextView)view.findViewById(R.id.options);
                			
            				productImg.setImageResource(R.drawable.gasstation_icon);
            				txtDiscountPrice.setVisibility(View.GONE);
            				price.setTextColor(getActivity().getResources().getColor(R.color.text_color));
            				
            				String fueledAmount = String.format(getString(R.string.fuelusedamount), 
            						"" + Double.valueOf(orderHistory.getAttributeValueForAttributeType(MOOrderAttribute.MOOrderAttributeType.FUEL_IN_ML).isEmpty() ? "0" : orderHistory.getAttributeValueForAttributeType(MOOrderAttribute.MOOrderAttributeType.FUEL_IN_ML)) / 1000, 
            						MyOrderUtils.getFormattedMoney(getActivity(), Double.valueOf(orderHistory.getAttributeValueForAttributeType(MOOrderAttribute.MOOrderAttributeType.FUEL_UNIT_PRICE_IN_MILS).isEmpty() ? "0" : orderHistory.getAttributeValueForAttributeType(MOOrderAttribute.MOOrderAttributeType.FUEL_UNIT_PRICE_IN_MILS)) / 1000, "EUR"));
            				
            				((TextView)view.findViewById(R.id.title)).setText(fueledAmount);
            				options.setText(item.getName());
            				price.setText(MyOrderUtils.getFormattedMoney(getActivity(), item.getRetailPrice().getAmount(), item.getRetailPrice().getCurrency()));
            				
            				// Only the first item's retail price is kept as the used amount.
            				if (usedAmount == null){
            					usedAmount = item.getRetailPrice().getAmount();
		                    }
            				orderInfo.addView(view);
                    		// A divider after a fuel row appears only when a positive discount
                    		// argument exists, so it separates that row from the discount row
                    		// added next.
                    		if (getArguments().getDouble("discountAmount", 0d) > 0d){
		                		// add divider
		                		View divider = new View(getActivity());
		                		divider.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,(int)MyOrder.convertDpToPixel(1, getContext())));
		                		divider.setBackgroundColor(getResources().getColor(R.color.grey_da));
		                		orderInfo.addView(divider);
                    		}
	            		}
	                	
                		// The discount comes from the fragment arguments, in cents: 250 shows as
                		// 2.50 EUR, with the marketing message as the option text. Without a
                		// positive amount there is no row.
                		if (getArguments().getDouble("discountAmount", 0d) > 0d){
                    		double discountAmount = getArguments().getDouble("discountAmount", 0d);
                    		String discountMessage = getArguments().getString("discountMarketingMessage", null);
	                		View view = View.inflate(getActivity(), R.layout.order_item_row, null);
        					ImageView productImg = (ImageView)view.findViewById(R.id.product_img);
        					TextView price = (TextView)view.findViewById(R.id.price);
        					TextView options = (TextView)view.findViewById(R.id.options);
        					price.setText(MyOrderUtils.getFormattedMoney(getActivity(), discountAmount / 100, "EUR"));
        					productImg.setImageResource(R.drawable.ic_fuel_discount_receipt);
        					options.setText(discountMessage);
        					((TextView)view.findViewById(R.id.title)).setText(getString(R.string.totaldiscount));
	                		orderInfo.addView(view);
	                	}
	                	
	                	// For "-23", the remaining-amount area shows the refund and keeps its
	                	// layout label.
	                	LinearLayout remainingAmountLayout = (LinearLayout)v.findViewById(R.id.remaining_amount_layout);
	                	remainingAmountLayout.setVisibility(View.VISIBLE);

		                Double remainingAmount = Double.valueOf(0);
		                TextView remainingAmountView = (TextView)v.findViewById(R.id.remaining_amount);
	                	if (chosenAmount != null && usedAmount != null){
	                		// Remaining = chosen - used + discount/100. For example, chosen
	                		// "50.00", used 45.00 and a discount of 250 give 7.50 EUR. If either
	                		// input is missing, the value stays 0 and "N/A" is shown.
	                		remainingAmount = Double.valueOf(chosenAmount) - usedAmount + getArguments().getDouble("discountAmount", 0d) / 100;
	                		remainingAmountView.setText(MyOrderUtils.getFormattedMoney(getActivity(), remainingAmount, "EUR"));
	                	} else { 
	                		remainingAmountView.setText("N/A");
	                	}
	                	
	                	// The refund explanation appears only for a positive remainder. The
	                	// payment type maps to a refund text for bank, credit card or PayPal, and
	                	// any other non-null type maps to the wallet text.
	                	if (remainingAmount > 0.0d){
	                		TextView remainingAmountMessage = (TextView)v.findViewById(R.id.remaining_amount_message);
	                		remainingAmountMessage.setVisibility(View.VISIBLE);
	                		if (type != null){
	                			if (type.equalsIgnoreCase("BANK_ACCOUNT"))
	                				type = getString(R.string.fuelrefundbank);
	                			else if (type.equalsIgnoreCase("CREDIT_CARD"))
	                				type = getString(R.string.fuelrefundcreditcard);
	                			else if (type.equalsIgnoreCase("PAYPAL"))
	                				type = getString(R.string.fuelrefundpaypal);
	                			else
	                				type = getString(R.string.fuelrefundwallet);
	                		}
	                		remainingAmountMessage.setText(String.format(getString(R.string.fuelrefundexplanation), type));
	                	}
	            	} else {
	            		// With no payment-info list, the "-23" order shows no item table and no
	            		// products header.
	            		orderInfo.setVisibility(View.GONE);
	            		productsHeader.setVisibility(View.GONE);
	            	}
            	} else {
                	// Generic item table: the remaining-amount area is reused to show the order
                	// total, with its label switched to the total-price text.
                	LinearLayout remainingAmountLayout = (LinearLayout)v.findViewById(R.id.remaining_amount_layout);
                	remainingAmountLayout.setVisibility(View.VISIBLE);

	                TextView remainingAmountView = (TextView)v.findViewById(R.id.remaining_amount);
	                TextView label = (TextView)v.findViewById(R.id.remaining_label);
	                label.setText(getString(R.string.totalprice));
	                remainingAmountView.setText(MyOrderUtils.getFormattedMoney(getActivity(), orderHistory.getTotal().getAmount(), orderHistory.getTotal().getCurrency()));
	                
            		for (MOHistoryOrderItem item:items){
	            		View view = View.inflate(getActivity(), R.layout.order_item_row, null);
        				
            			TextView txtQuantity = (TextView)view.findViewById(R.id.quatity);
            			ImageView productImg = (ImageView)view.findViewById(R.id.product_img);
        				TextView txtDiscountPrice = (TextView)view.findViewById(R.id.txt_discount_price);
        				TextView price = (TextView)view.findViewById(R.id.price);
    		    	    		
        				MOPrice discountPrice = item.getDiscountPrice();
                	    // A positive discount price marks the item as on offer. The retail price
                	    // is shown struck through, and the sale price below is coloured with the
                	    // primary colour.
                	    if (discountPrice != null && discountPrice.getAmount() > 0d){
                	    	if (isProductOnOfferForOrderItem(item)){
                	    		txtDiscountPrice.setVisibility(View.VISIBLE);
                	    		txtDiscountPrice.setPaintFlags(txtDiscountPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                	    		price.setTextColor(getActivity().getResources().getColor(R.color.primary_color));
                	    		txtDiscountPrice.setText(MyOrderUtils.getFormattedMoney(getActivity(), item.getRetailPrice().getAmount(), item.getRetailPrice().getCurrency()));
                	    	} else {
                	    		txtDiscountPrice.setVisibility(View.GONE);
                	    		price.setTextColor(getActivity().getResources().getColor(R.color.text_color));
                	    	}
                	    } 

            	    	txtQuantity.setVisibility(View.VISIBLE);
            			// The quantity is turned into a string by concatenation so that setText
            			// gets text and not a resource id.
            			txtQuantity.setText(item.getQuantity() + "");
        				((TextView)view.findViewById(R.id.title)).setText(item.getName());
        				price.setText(MyOrderUtils.getFormattedMoney(getActivity(), item.getSalePrice().getAmount(), item.getSalePrice().getCurrency()));
    		    	    		
        				// The first media URL of the product is loaded into the row image, with
        				// ic_transactie_detail_placeholder as the loader's third argument. Without
        				// media, the layout's image stays.
        				if (item.getProduct() != null && item.getProduct().getMedia() != null && item.getProduct().getMedia().size() > 0){
        					ImageLoader.getInstance(getActivity()).displayImage(item.getProduct().getMedia().get(0).getUrl(), productImg, R.drawable.ic_transactie_detail_placeholder);
        				}
	            		orderInfo.addView(view);
	                		
	            		// add divider
	            		if (items.indexOf(item) < items.size()  - 1){
		            		View divider = new View(getActivity());
		            		divider.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT,(int)MyOrder.convertDpToPixel(1, getContext())));
		            		divider.setBackgroundColor(getResources().getColor(R.color.grey_da));
		            		orderInfo.addView(divider);
	            		}
	                		
	                	TextView options = (TextView)view.findViewById(R.id.options);
	    		    	// The option value names are joined with newlines, for example "Large" and
	    		    	// "Extra cheese" become two lines. Without options the text view is
	    		    	// hidden.
	    		    	if (item.getOptions() != null && item.getOptions().size() > 0){
	    		    		options.setVisibility(View.VISIBLE);
	    		    		String description = "";
	    		    		for (MOProductOption option:item.getOptions()) {
	    		    			if (TextUtils.isEmpty(description))
	    		    				description = option.getValue().getName();
	    		    			else 
	    		    				description = description + "\n" + option.getValue().getName();
	    		    		}
	    		    		options.setText(description);
	    		    	} else {
	    		    		options.setVisibility(View.GONE);
	    		    	}
	    		    	// A row is only clickable when it has a product id, a scheme is set and the
	    		    	// location has an id. The merchant id goes along as an extra.
	    		    	if (!TextUtils.isEmpty(item.getProductId()) && !TextUtils.isEmpty(scheme) && orderHistory.getLocation() != null && !TextUtils.isEmpty(orderHistory.getLocation().getId())){
	    		    		// add click listeners
	                		view.setTag(item.getProductId());
	                		final String urlScheme = scheme;
	                		view.setOnClickListener(new View.OnClickListener() {
	    		               @Override
	    		               public void onClick(View v) {
	    		            	   // The click is accepted only if the tag is not the string
	    		            	   // "null" and the shared lockout has passed.
	    		            	   if (!v.getTag().toString().equalsIgnoreCase("null") &&
	    				                  (SystemClock.elapsedRealtime() - mLastClickTime >= CLICK_BLOCKED_DURATION)){
	    				            	// mis-clicking prevention: clicks within CLICK_BLOCKED_DURATION of the previous one are ignored.
	    				                mLastClickTime = SystemClock.elapsedRealtime();
	    				                try {
	    		    		               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme + "://product/" + v.getTag().toString()));
	    		    		               Bundle bundle = new Bundle();
	    		    		               bundle.putString("merchantId", orderHistory.getLocation().getId());
	    		    		               intent.putExtras(bundle);
	    		                	       getActivity().startActivity(intent);
	    				                }
	    				                catch (Exception e){
	    					               	Log.e("Error", e.getMessage() == null ? "Cannot find intent listener" : e.getMessage());
	    				                }
	    		            	   }
	    		               }
	    		            });
	    		    	}
	            	}
            	}
            }

            // The total-discount area shows only for a positive total discount.
            if (orderHistory != null && orderHistory.getTotalDiscount() != null && orderHistory.getTotalDiscount().getAmount() > 0d){
            	discountLayout.setVisibility(View.VISIBLE);
            	((TextView)v.findViewById(R.id.discount_price)).setText(MyOrderUtils.getFormattedMoney(getActivity(), orderHistory.getTotalDiscount().getAmount(), orderHistory.getTotalDiscount().getCurrency()));      	
            } else {
            	discountLayout.setVisibility(View.GONE);
            }
            
            // For "-23" the total-discount area is always hidden, even when a discount exists,
            // because such orders show the discount as an item row instead.
            if (orderHistory.getMerchantTypeId() != null && orderHistory.getMerchantTypeId().equalsIgnoreCase("-23")){
            	discountLayout.setVisibility(View.GONE);
            }
        }
        return v;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // retrieve order
        if (getArguments() != null)
        	orderHistory = (MOHistory)getArguments().getSerializable(MOHistory.class.getSimpleName());
        
        setHasOptionsMenu(true);
    }
    
    /**
     * True only when the item has a discount price above zero, the same test used for the
     * strikethrough check in onCreateView.
     */
    private boolean isProductOnOfferForOrderItem(MOHistoryOrderItem orderItem) {
    	return orderItem.getDiscountPrice() != null && orderItem.getDiscountPrice().getAmount() > 0d;
    }
}
