/*
 * Shows one product, lets the user pick a quantity and option values, and adds it to the basket or
 * updates an existing basket line through the basket DAO. The product arrives in the arguments or
 * is fetched by id, and setProduct then fills the screen through setProductView. The shared state
 * is selectedOptions (option id to chosen values, each value carrying its own quantity),
 * productCount and orderItem. Every change to that state, whether from the option dialogs via
 * onActivityResult, swipes on value rows or the plus and minus buttons, is followed by loadOptions
 * and/or updatePrice to redraw. Basket responses and order-state events either redraw the screen
 * for the edited line or leave it.
 */
package com.mividex.horica.product;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Favourite;
import com.mividex.core.api.model.FavouriteResponse;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.OrderItem;
import com.mividex.core.api.model.Product;
import com.mividex.core.api.model.ProductOption;
import com.mividex.core.api.model.ProductOptionValue;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderState;
import com.mividex.core.state.MyOrderStateChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.utils.CoreUtils;
import com.mividex.core.widget.swipe.BaseSwipeViewListener;
import com.mividex.core.widget.swipe.SwipeView;
import com.mividex.horica.R;
import com.mividex.horica.dialog.CustomProductDetailDialog;
import com.mividex.horica.utils.BasketUtils;
import com.mividex.horica.utils.HoricaConstant;
import com.mividex.horica.utils.HoricaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MONotification;

/**
 * Serves as the click handler for its own buttons and as the dialog handler for the
 * different-merchant warning, whose positive button triggers the add. It also listens to order
 * state changes, but only while registered between onResume and onPause.
 */
public class ProductDetailFragment extends CoreFragment implements View.OnClickListener, DialogInterface.OnClickListener,
        MyOrderStateChangeListener {

    /**
     * Set from the "productObject" argument or by getProductById. setProductView and the option
     * helpers read it without a null check, so they are reached only through setProduct once it is
     * set.
     */
    private Product productItem;
    private TextView txtProductTitle, txtProductDesc, txtUnitPrice,
             txtTotalPrice, txtDiscountPrice;

    private View discountView, discountDivider;

    private LinearLayout productOptionLayout;

    private Button btnAddToCart, btnQuntitySize;

    /**
     * Starts at 1 for a new add; setProductView replaces it with the basket line's quantity when
     * editing. The minus button stops at 0, and the plus button has no upper limit here.
     */
    private int productCount = 1;

    private ImageButton imgProductLike;

    /**
     * Starts as the app's default currency and is replaced by the retail price currency when the
     * product has one. Every price text on this screen is formatted with it.
     */
    private String currencyCode;

    /**
     * Comes from the arguments. If null, setProductView takes it from the current order, and an
     * add-to-basket click falls back to the product's own merchant id when it is empty.
     */
    private String merchantId;

    /**
     * Ids of options whose minimum is above 0. Ids are appended each time setProductView runs, so
     * one id can occur more than once. The add-to-basket check gives the same result for a
     * repeated id.
     */
    private List<String> requiredOptionIds = new ArrayList<String>();

    /**
     * Keyed by option id. Each value's quantity lives on the ProductOptionValue itself, so
     * changing a quantity on an object in a list changes the price and the row for the next
     * redraw. The whole map is sent with the basket add or update request.
     */
    private Map<String, List<ProductOptionValue>> selectedOptions = new HashMap<String, List<ProductOptionValue>>();

    /**
     * True when the product is shown as a favourite. It is set only through checkProductLike,
     * whose argument has the opposite meaning.
     */
    boolean isLike = false;

    /**
     * merchantTypeEnum comes from the arguments, else from the merchant type's name, else SHOP,
     * and is passed on basket adds. ordermerchantTypeEnum is read from the current order, with
     * SHOP as the fallback.
     */
    private MerchantType.MerchantTypeEnum merchantTypeEnum, ordermerchantTypeEnum;

    private MerchantType merchantType;

    /**
     * The basket line being edited. Null means a new add. It decides the button label and whether
     * updateBasket calls add or update, and basket responses replace it with the server's copy or
     * clear it.
     */
    private OrderItem orderItem;

    /**
     * Image resource id from the arguments, default 0. It is shown when the product has no media
     * and is passed to the image loader and to sharing.
     */
    private int imageID;

    /**
     * True only when the fragment was opened with an order item. After a basket response it
     * decides between redrawing and going back, and onStateChange acts only when it is true.
     */
    private boolean isFromBasket = false;

    /**
     * Unit price including option adjustments, recomputed by updatePrice and multiplied by the
     * count in displayTotal.
     */
    private Double salePrice = 0.00d;

    /**
     * Url of the product's first media. While it is null, tapping the product image opens no
     * dialog.
     */
    private String imageURL = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GAHelper.logScreen(AnalyticsScreenName.PRODUCT.getName(), getActivity());
        currencyCode = MyOrder.getInstance().getDefaultCurrency();

        // All argument reads sit inside this check, so without arguments every field keeps its
        // initial value, including a null merchantTypeEnum.
        if (getArguments() != null) {
            productItem = (Product) getArguments().get("productObject");

            if (productItem != null && productItem.getRetailPrice() != null) {
                currencyCode = productItem.getRetailPrice().getCurrency();
            }

            merchantTypeEnum = (MerchantType.MerchantTypeEnum) getArguments().get("merchantType");

            merchantId = getArguments().getString("merchantId");

            merchantType = (MerchantType) getArguments().get("merchantTypeObject");

            orderItem =  (OrderItem) getArguments().get("order_item_object");

            // An "order_item_object" argument means an existing basket line is edited. In that
            // case the merchant type object is replaced by a lookup of "merchantTypeId", which is
            // 0 when that key is absent.
            if (orderItem == null) {
                isFromBasket = false;
            } else {
                isFromBasket = true;
                int merchantTypeId = getArguments().getInt("merchantTypeId");
                merchantType = ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(merchantTypeId);
            }

            // A merchant type passed directly as an enum wins. Otherwise the enum is derived from
            // the type object's name, and SHOP is used when neither yields a value.
            if (merchantType != null && merchantTypeEnum == null) {
                merchantTypeEnum = MerchantType.MerchantTypeEnum.fromName(merchantType.getType());
            }

            if (merchantTypeEnum == null) {
                merchantTypeEnum = MerchantType.MerchantTypeEnum.SHOP;
            }

            // With no "imageID" argument this stays 0, and onCreateView then sets resource 0 on
            // the image when the product has no media.
            imageID = getArguments().getInt("imageID", 0);

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means order-state events reach
        // onStateChange only while the fragment is resumed.
        MyOrderStateChangeManager.getInstance().registerListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the manager holds no reference to a paused
        // fragment.
        MyOrderStateChangeManager.getInstance().unRegisterListener(this);
    }


    /**
     * Called on first display, after a basket response while editing, and on order-state updates.
     * It re-derives the selections from orderItem each time, so it can run repeatedly.
     */
    private void setProductView() {
        setTitle(productItem.getName());

        txtProductTitle.setText(productItem.getName());

        if (productItem.getExtraInfo() != null && !TextUtils.isEmpty(productItem.getExtraInfo().getDescription())) {
            txtProductDesc.setText(productItem.getExtraInfo().getDescription());
        } else {
            txtProductDesc.setText(productItem.getDescription());
        }

        // Current order
        Order order = MyOrderStateChangeManager.getInstance().getState().getCurrentOrder();

        // The current order supplies the merchant id only when none came in the arguments. It also
        // supplies the order's merchant type.
        if (order != null) {
            if (order.getMerchantId() != null && merchantId == null) {
                merchantId = order.getMerchantId();
            }

            ordermerchantTypeEnum = order.getMerchantType();
        }

        if (ordermerchantTypeEnum == null) {
            ordermerchantTypeEnum = MerchantType.MerchantTypeEnum.SHOP;
        }

        // The order of the steps matters. Quantities are cleared first, then the basket line's
        // options are restored, then required ids are collected. updatePrice reads the restored
        // selections and count, and loadOptions draws rows from the same map.
        removOptionItemQty();
        if (orderItem != null) {
            productCount = orderItem.getQuantity();
            populateOrderOptions();
        }

        populateRequiredOptions();
        updatePrice();
        loadOptions();

    }

    /*
    * Remove qty of option item
    * */
    private void removOptionItemQty() {
        // Sets every option value's quantity to 0 only for a fresh add, so no value counts toward
        // price or limits before the user picks it. When editing, populateOrderOptions sets the
        // quantities instead.
        if (productItem != null) {
            if(!isFromBasket){
                if(orderItem==null){
                    List<ProductOption> productOption=productItem.getOptions();
                    if(productOption!=null){
                        for(ProductOption option : productOption ){

                            List<ProductOptionValue> optionsValue=option.getValues();

                            if(optionsValue!=null){
                                for(ProductOptionValue value : optionsValue){
                                    value.setQuantity(0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Adds each option with a minimum above 0, in product order. The add-to-basket check later
     * rejects the click while such an option has no counted value.
     */
    private void populateRequiredOptions() {
        // Collect optionitemesIds which require mandatory
        if(productItem.getOptions() != null) {
            for (ProductOption option : productItem.getOptions()) {
                if (option.getMinimum() > 0) {
                    requiredOptionIds.add(option.getId());
                }
            }
        }
    }

    /**
     * Matches option ids ignoring case. Returns null when the product has no options or none
     * matches.
     */
    private ProductOption getProductOptionById(String optionId) {
        if (productItem.getOptions() != null && productItem.getOptions().size() > 0) {
            for (ProductOption option : productItem.getOptions()) {
                if (option.getId().equalsIgnoreCase(optionId)) {
                    return option;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds selectedOptions from the basket line. Each order option names an option id, one
     * value and an amount. For example, entries (A, v1, 2) and (A, v2, 1) give A to [v1 with
     * quantity 2, v2 with quantity 1], with the list ordered as the product's values.
     */
    private void populateOrderOptions() {
        selectedOptions.clear();
        boolean orderHasOption = false;

        if (orderItem.getOptions() != null && orderItem.getOptions().size() > 0) {
            orderHasOption = true;
        }

        if (productItem.getOptions() != null && productItem.getOptions().size() > 0) {
            for (ProductOption option : productItem.getOptions()) {

                // Collect optionitemesIds which require mandatory.
                if (option.getMinimum() > 0) {
                    requiredOptionIds.add(option.getId());
                }

                if(orderHasOption) {
                    for (ProductOption orderOption : orderItem.getOptions()) {
                        // Option ids are compared exactly here, while other lookups in this class
                        // ignore case.
                        if (option.getId().equals(orderOption.getOptionId())) {

                            if (option.getValues() != null) {
                                for (ProductOptionValue value : option.getValues()) {

                                    if (orderOption.getValue().getId().equals(value.getId())) {
                                        List<ProductOptionValue> values = selectedOptions.get(option.getId());
                                        if (values == null) {
                                            values = new ArrayList<>();
                                        }

                                        // The product's own value object receives the amount, so
                                        // the product's option lists show the restored quantities
                                        // too.
                                        value.setQuantity(orderOption.getAmount());

                                        values.add(value);

                                        selectedOptions.put(option.getId(), values);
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
     * The label has three states: add when there is no basket line, remove in red when editing
     * with count 0, and update when editing with count 1 or more.
     */
    private void updatButton() {
        if (orderItem == null) {
            btnAddToCart.setText(R.string.addtobasket);
            btnAddToCart.setBackgroundResource(R.drawable.button_state_for_common);
        } else if (productCount == 0) {
            btnAddToCart.setText(R.string.removefrombasket);
            btnAddToCart.setBackgroundResource(R.drawable.button_red_state_for_common);
        } else {
            btnAddToCart.setText(R.string.updatebasket);
            btnAddToCart.setBackgroundResource(R.drawable.button_state_for_common);
        }
    }

    /**
     * Example: sale 5.00 plus one value with a 0.50 adjustment at quantity 2 gives option price
     * 1.00 and unit 6.00. On offer with retail 7.00, the retail price is 8.00 and the discount
     * 2.00, the unit text shows 8.00, and count 3 shows a total of 18.00.
     */
    private void updatePrice() {

        updatButton();
        Double optionPrice = 0d;

        // Each selected value adds its adjustment times its quantity. A value with a null
        // adjustment or amount adds nothing.
        for (String key : selectedOptions.keySet()) {
            for (ProductOptionValue value : selectedOptions.get(key)) {
                if (value.getPriceAdjustment() != null && value.getPriceAdjustment().getAmount() != null) {
                    optionPrice += (value.getPriceAdjustment().getAmount() * value.getQuantity());
                }
            }
        }

        if(productItem!=null){
            salePrice = optionPrice + productItem.getSalePrice().getAmount();

            // On offer, the unit line shows the retail price plus options and a separate discount
            // line shows the difference from the sale price. Otherwise the discount views are
            // hidden and the unit line shows the sale price.
            if(HoricaUtils.isProductOnOffer(productItem)){
                Double retailPrice = optionPrice + productItem.getRetailPrice().getAmount();
                discountView.setVisibility(View.VISIBLE);
                discountDivider.setVisibility(View.VISIBLE);

                Double discountPrice = retailPrice -salePrice;
                txtDiscountPrice.setText( CoreUtils.priceFormat(getActivity(), currencyCode, CoreUtils.roundNumber(discountPrice)));
                txtUnitPrice.setText(CoreUtils.priceFormat(getActivity(), currencyCode, CoreUtils.roundNumber(retailPrice)));

            }else{
                discountView.setVisibility(View.GONE);
                discountDivider.setVisibility(View.GONE);
                txtUnitPrice.setText(CoreUtils.priceFormat(getActivity(), currencyCode, CoreUtils.roundNumber(salePrice)));
            }
            displayTotal(productCount);
        }

        // Display quantity and size
        displayQuntitySize(productCount);

    }

    /**
     * Clears and rebuilds the whole options area. For each option it adds a divider, one swipe row
     * per selected value, and an add row with divider and spacer unless the option is full. Rows
     * are rebuilt from selectedOptions every time, so callers redraw after each change.
     */
    private void loadOptions() {

        productOptionLayout.removeAllViews();

        if (productItem.getOptions() != null) {
            for (ProductOption option : productItem.getOptions()) {
                List<ProductOptionValue> selectedValues = selectedOptions.get(option.getId());
                boolean showAddView = true;
                productOptionLayout.addView(getdividerView());
                if (selectedValues != null && selectedValues.size() > 0) {

                    // Counts distinct selected values, not their quantities. With maximum 2 and
                    // two values selected, no add row is shown, even if one value has quantity 3.
                    if (selectedValues.size() == option.getMaximum()) {
                        showAddView = false;
                    }

                    for (ProductOptionValue value : selectedValues) {
                        SwipeView valueView = (SwipeView) View.inflate(getActivity(), R.layout.swipe_product_option_value_item, null);
                        populateValueLayout(valueView, value);
                        valueView.setTag(R.string.tage_option, option);
                        valueView.setTag(R.string.tage_option_value, value);
                        productOptionLayout.addView(valueView);
                        productOptionLayout.addView(getdividerView());
                        valueView.setSwipeViewListener(baseSwipeListener);
                        // The untagged tag holds the option for optionClickListener, while the
                        // keyed tags above are read by the swipe listener. Tapping a value row
                        // therefore reopens the option dialog.
                        valueView.setTag(option);
                        valueView.setOnClickListener(optionClickListener);
                    }
                }

                if (showAddView) {
                    View view = View.inflate(getActivity(), R.layout.product_option_row, null);

                    // A trailing asterisk marks options with a minimum above 0, the same ones
                    // collected in requiredOptionIds.
                    if (option.getMinimum() > 0) {
                        ((TextView) view.findViewById(R.id.option_name)).setText(option.getName()+"*");
                    } else {
                        ((TextView) view.findViewById(R.id.option_name)).setText(option.getName());
                    }

                    view.setTag(option);
                    view.setOnClickListener(optionClickListener);
                    productOptionLayout.addView(view);
                    productOptionLayout.addView(getdividerView());
                    productOptionLayout.addView(getEmptyView());
                }
            }
        }
    }

    /**
     * Full-width line with the divider colour and height from resources, sized for a LinearLayout
     * parent.
     */
    private View getdividerView() {
        View divider = new View(getActivity());
        divider.setBackgroundColor(getResources().getColor(R.color.divider_view_color));
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  getResources().getDimensionPixelSize(R.dimen.divider_height)));
        return  divider;
    }

    /**
     * Transparent spacer placed after each add row to separate option groups.
     */
    private View getEmptyView() {
        View divider = new View(getActivity());
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.product_option_empty_view_height)));
        return divider;
    }

    /**
     * Fills one value row: its name, a "+" price only for a positive adjustment, the first media
     * image or none, and a quantity badge.
     */
    private void populateValueLayout(View valueView, ProductOptionValue value) {

        ImageView image = (ImageView) valueView.findViewById(R.id.merchantProductImg);
        TextView txtProductTitle = (TextView) valueView.findViewById(R.id.merchantProductTitle);
        TextView txtProductPrice = (TextView) valueView.findViewById(R.id.merchantProductPrice);

        txtProductTitle.setText(value.getName());
        // A zero, negative or missing adjustment hides the price text entirely, so no "+0" is
        // shown.
        if (value.getPriceAdjustment() != null && value.getPriceAdjustment().getAmount() != null && value.getPriceAdjustment().getAmount() > 0.00) {
            txtProductPrice.setText("+" + CoreUtils.priceFormat(getActivity(), currencyCode, value.getPriceAdjustment().getAmount().toString()));
        } else {
            txtProductPrice.setVisibility(View.GONE);
        }

        List<Media> productMedia = value.getMedias();

        if (productMedia != null && productMedia.size() > 0) {
            Media media = productMedia.get(0);

            if (!TextUtils.isEmpty(media.getUrl())) {
                ImageLoader.getInstance(getActivity()).displayImage(media.getUrl(), image, imageID);

            } else {
                image.setVisibility(View.GONE);
            }
        } else {
            image.setVisibility(View.GONE);
        }

        TextView quantity = (TextView) valueView.findViewById(R.id.quantity);
        // INVISIBLE rather than GONE keeps the badge's space, so rows with and without a quantity
        // line up.
        if (value.getQuantity() > 0) {
            quantity.setText("" + value.getQuantity());
            quantity.setVisibility(View.VISIBLE);
        } else {
            quantity.setText("");
            quantity.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Looks up and wires all views before any product data is applied. setProduct and the async
     * load both write into these fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.product_detail_layout, container, false);
        productOptionLayout = (LinearLayout) v.findViewById(R.id.product_option_layout);

        // Title
        txtProductTitle = (TextView) v.findViewById(R.id.product_title);

        // Description
        txtProductDesc = (TextView) v.findViewById(R.id.prouct_details);

        // Main Product Image
        ImageView imgProduct = (ImageView) v.findViewById(R.id.productImage);
        ImageView imgExtraInfo = (ImageView) v.findViewById(R.id.imgExtraInfo);
        imgProduct.setOnClickListener(this);

        discountView = v.findViewById(R.id.discount_layout);
        discountDivider = v.findViewById(R.id.discount_seprator);

        // Prices
        txtUnitPrice = (TextView) v.findViewById(R.id.product_price_per_unit);
        txtDiscountPrice = (TextView) v.findViewById(R.id.discount_price);
        txtTotalPrice = (TextView) v.findViewById(R.id.product_total_price);

        // Minus
        Button btnMinusPrice = (Button) v.findViewById(R.id.btnMinusPrice);
        btnMinusPrice.setOnClickListener(this);

        // Total Qty
        btnQuntitySize = (Button) v.findViewById(R.id.btnQuntitySize);

        // Plus
        Button btnPlusPrice = (Button) v.findViewById(R.id.btnPlusPrice);
        btnPlusPrice.setOnClickListener(this);

        // Add to cart
        btnAddToCart = (Button) v.findViewById(R.id.btnOrderMeal);
        btnAddToCart.setOnClickListener(this);

        // Like Button
        imgProductLike = (ImageButton) v.findViewById(R.id.img_product_like);
        imgProductLike.setOnClickListener(this);

        // Social Share
        ImageButton imgProductShare = (ImageButton) v.findViewById(R.id.img_social_share);
        imgProductShare.setOnClickListener(this);

        // A known product is drawn at once. Otherwise it is fetched by id and drawn when the
        // response arrives. Without media, the fallback image is used and the extra-info icon is
        // hidden.
        if (productItem != null) {

            if (productItem.getMedias() != null && productItem.getMedias().size() > 0) {
                imageURL = productItem.getMedias().get(0).getUrl();
                ImageLoader.getInstance(getActivity()).displayImage(imageURL, imgProduct, 0);
            } else {
                imgProduct.setImageResource(imageID);
                imgExtraInfo.setVisibility(View.GONE);
            }

            setProduct();

        } else {
            getProductById();
        }

        return v;
    }


    /**
     * Loads the product by the id passed in the arguments
     * */
    private void getProductById() {

        // Reads the "id" argument. On success the product is stored and drawn. On an error, or a
        // null response, only the loading view is hidden and the screen stays empty.
        if (productItem == null) {

            showLoadingView(true);
            ApiManager.getInstance().getCatalogDAO().getProductById(getArguments().getString("id"), new Response.Listener<Product>() {
                @Override
                public void onResponse(Product response) {
                    showLoadingView(false);
                    if (response != null) {
                        productItem = response;
                        setProduct();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showLoadingView(false);
                }
            }, getActivity());
        }
    }

    /**
     * Set product details
     * */
    private void setProduct() {

        // The favourite icon is shown only for merchant types other than TB. Its state comes from
        // the favourite DAO's local answer for this product id.
        if (productItem != null) {
            setProductView();
        }
        // When the product is still null the icon is hidden as well, since the check requires a
        // product.
        if (!MerchantType.MerchantTypeEnum.TB.equals(merchantTypeEnum) && productItem != null) {
            if (ApiManager.getInstance().getFavouriteDAO().isProductFavorite(productItem.getId())) {
                checkProductLike(false);
            } else {
                checkProductLike(true);
            }
        } else {
            imgProductLike.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dispatches on the clicked view id. The plus and minus buttons only change the count and
     * redraw prices, and the order button validates and then goes to the basket.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnPlusPrice) {

            productCount++;
            updatePrice();

        } else if (v.getId() == R.id.btnMinusPrice) {

            // Never goes below 0. At 0 without a basket line, displayQuntitySize disables the
            // order button.
            if (productCount > 0) {
                productCount--;
                updatePrice();

            }

        } else if (v.getId() == R.id.btnOrderMeal) {

            // Check required items
            for (String optionId : requiredOptionIds) {

                // Sums the quantities of an option's selected values. Example: minimum 2 with one
                // value at quantity 1 gives 1, which is below 2, so the minimum message shows and
                // nothing is sent.
                int countSelectedValue = 0;
                if (selectedOptions.get(optionId) != null) {
                    for (ProductOptionValue selectedValue : selectedOptions.get(optionId)) {
                        countSelectedValue += selectedValue.getQuantity();
                    }
                }

                if (selectedOptions.get(optionId) == null || countSelectedValue == 0) {
                    MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.select_product_options), MONotification.NotificationType.ERROR);
                    return;
                }

                ProductOption option = getProductOptionById(optionId);

                if (countSelectedValue < option.getMinimum()) {
                    MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.minimumproductoptionrequired), MONotification.NotificationType.ERROR);
                    return;
                }
            }

            // Loading is shown before the merchant checks. Each branch that does not reach
            // updateBasket hides it again.
            showLoadingView(true);

            Order shoppingCartOrder = ApiManager.getInstance().getBasketDAO().getShoppingCart();

            // Check whether OrderItem is valid.
            if (orderItem != null) {
                // A basket line that BasketUtils no longer accepts for the current cart is
                // dropped, so the click becomes a fresh add.
                if (!BasketUtils.isOrderItemValid(shoppingCartOrder, orderItem)) {
                    orderItem = null;
                }
            }

            String tempMerchantId;
            if (TextUtils.isEmpty(merchantId)) {
                tempMerchantId = productItem.getMerchantId();
            } else {
                tempMerchantId = merchantId;
            }

            // If the cart belongs to another merchant, the user confirms first and the positive
            // button continues in onClick(DialogInterface, int). If it is the same merchant,
            // BasketUtils must approve. With no cart merchant the add goes straight ahead.
            if (shoppingCartOrder != null && shoppingCartOrder.getMerchantId() != null) {

                if (!tempMerchantId.equalsIgnoreCase(shoppingCartOrder.getMerchantId())) {
                    showLoadingView(false);
                    MOCustomAlertDialog.show(getActivity(), null, getString(R.string.warningdifferentmerchant), getString(R.string.lblcontinue), getString(R.string.cancel), this, this);

                } else {
                    // This fragment is passed as the dialog listener, so a positive button on any
                    // dialog BasketUtils shows also ends in onClick(DialogInterface, int).
                    if(BasketUtils.validateForSingleProductMerchantType(merchantType,this,getActivity(), productItem, merchantId)) {
                        updateBasket();
                    } else {
                        showLoadingView(false);
                    }

                }
            } else {
                updateBasket();
            }

        } else if (v.getId() == R.id.img_product_like) {

            // Toggling needs a valid login, a user in the order state and a product id. Otherwise
            // a login prompt is shown. Analytics is logged only when a favourite is added.
            if (MyOrder.getInstance().isValidLogin() && MyOrderStateChangeManager.getInstance().getState().getUser() != null && productItem != null && !TextUtils.isEmpty(productItem.getId())) {
                if (isLike) {
                    updateFavorite(productItem.getId(), merchantId, Favourite.FavouriteTypeEnum.PRODUCT, false);
                } else {
                    updateFavorite(productItem.getId(), merchantId, Favourite.FavouriteTypeEnum.PRODUCT, true);
                    GAHelper.logEvent(AnalyticsEventCategory.PRODUCT.getName(), AnalyticsEventAction.FAVOURITE.getName(), productItem.getName(), getActivity());
                }
            } else {
                MOCustomAlertDialog.show(getActivity(), null, getString(R.string.needtobeloginfavorite), getString(R.string.login), getString(R.string.cancel), loginListener, cancelListener);
            }

        } else if (v.getId() == R.id.productImage) {

            // The image dialog opens only when the product had a media url, and it gets the
            // product under "productObject".
            if (imageURL != null) {
                CustomProductDetailDialog productDialog = new CustomProductDetailDialog();
                productDialog.show(getActivity().getSupportFragmentManager(), "dialog");
                if(productItem != null){
                    Bundle args = new Bundle();
                    args.putSerializable("productObject", productItem);
                    productDialog.setArguments(args);
                }
            }

        } else if (v.getId() == R.id.img_social_share) {
            // Shares the first media's image url when there is one, otherwise null. The fallback
            // imageID is passed either way.
            if (productItem != null) {

                if (productItem.getMedias() != null && productItem.getMedias().size() > 0) {
                    HoricaUtils.shareProduct(getActivity(), HoricaUtils.getImageUrl(productItem.getMedias().get(0), null, getActivity()), imageID, productItem);
                } else {
                    HoricaUtils.shareProduct(getActivity(), null, imageID, productItem);
                }

                GAHelper.logEvent(AnalyticsEventCategory.PRODUCT.getName(), AnalyticsEventAction.SHARE.getName(), productItem.getName(), getActivity());
            }
        }
    }


    /**
     * update like
     */
    private void checkProductLike(boolean likes) {
        // The argument means "not liked". true clears isLike and shows the normal icon, and false
        // sets it and shows the pressed icon.
        if (likes) {
            isLike = false;
            imgProductLike.setImageResource(R.drawable.btn_icon_like_normal);
        } else {
            isLike = true;
            imgProductLike.setImageResource(R.drawable.btn_icon_like_pressed);
        }

    }

    /**
     * positive button listener for add product
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button of the different-merchant warning acts here. A local
        // "ResetVouchersNotification" broadcast goes out before the add. The negative button does
        // nothing in this method.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ResetVouchersNotification"));
            updateBasket();
        }
    }

    /**
     * update basket
     */
    private void updateBasket() {
        // With no basket line, the product is added with the merchant type, count, options and
        // merchant id. Otherwise the existing line is updated to the current count and options.
        // Both paths report to the same listeners.
        showLoadingView(true);
        GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.ADD_PRODUCT.getName(), productItem.getName(), getActivity());
        if (orderItem == null) {
            ApiManager.getInstance().getBasketDAO().addProductToBasket(merchantTypeEnum, productItem, productCount, selectedOptions, responseListener, errorListener, getActivity(), merchantId);
        } else {
            ApiManager.getInstance().getBasketDAO().updateShoppingCartItem(orderItem, productCount, selectedOptions, responseListener, errorListener, getActivity());
        }
    }

    /**
     * Lets the user change a selected value's quantity without the dialog. canOpen decides whether
     * a swipe may start, and onClosed applies the change and redraws.
     */
    private BaseSwipeViewListener baseSwipeListener = new BaseSwipeViewListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onClosed(boolean fromRight, View view) {
            // Closing from the right adds one and from the left subtracts one. Values that reach 0
            // leave the selected list, then rows and prices are rebuilt.
            ProductOptionValue value = (ProductOptionValue) view.getTag(R.string.tage_option_value);
            ProductOption option = (ProductOption) view.getTag(R.string.tage_option);

            if (value != null) {
                if (fromRight) {
                    value.setQuantity(value.getQuantity() + 1);
                } else {

                    value.setQuantity(value.getQuantity() - 1);
                }

                // remove from list
                List<ProductOptionValue> selectedValues = selectedOptions.get(option.getId());
                // Iterates over a copy so removing from selectedValues does not disturb the loop.
                for (ProductOptionValue selectedValue : new ArrayList<ProductOptionValue>(selectedValues)) {
                    if (selectedValue.getQuantity() == 0) {
                        selectedValues.remove(selectedValue);
                    }
                }
                loadOptions();
                updatePrice();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean canOpen(int action, boolean right, View view) {
            boolean canOpenResult = false;

            //swipe close right to plus quantity
            // swipe close left to minus quantity
            ProductOption option = (ProductOption) view.getTag(R.string.tage_option);
            ProductOptionValue value = (ProductOptionValue) view.getTag(R.string.tage_option_value);
            // A right swipe, which adds one, is allowed only while the option's total quantity is
            // below its maximum. Example: maximum 3 with quantities 2 and 1 gives a total of 3, so
            // it is refused. A left swipe is always allowed.
            if(value!=null || option!=null){
                if (right) {
                    List<ProductOptionValue> selectedValues = selectedOptions.get(option.getId());
                    int count = 0;
                    for (ProductOptionValue selectedValue : selectedValues) {
                        count += selectedValue.getQuantity();
                    }

                    if (option.getMaximum() > count) {
                        canOpenResult = true;
                    }
                } else {
                    canOpenResult = true;
                }
            }
            return canOpenResult;
        }
    };

    private View.OnClickListener optionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both the add rows and the value rows carry the option as their plain tag. A view
            // without one opens nothing.
            final ProductOption option = (ProductOption) v.getTag();
            ProductOptionDialog optionDialog;

            if (option != null) {
                optionDialog = new ProductOptionDialog();

                Bundle args = new Bundle();
                args.putSerializable("productOption", option);

                // An option allowing more than one value opens the multi-value dialog with request
                // MULTI_SELECTION_OPTION_DIALOG_FRAGMENT. Otherwise it opens the single-value dialog
                // with SINGLE_SLECTION_OPTION_DIALOG_FRAGMENT. Both results come back in
                // onActivityResult.
                if (option.getMaximum() > 1) {
                    optionDialog.setTargetFragment(ProductDetailFragment.this, HoricaConstant.MULTI_SELECTION_OPTION_DIALOG_FRAGMENT);
                    args.putBoolean("displayASAP", true);
                } else {
                    optionDialog.setTargetFragment(ProductDetailFragment.this, HoricaConstant.SINGLE_SLECTION_OPTION_DIALOG_FRAGMENT);
                }

                optionDialog.setArguments(args);
                optionDialog.show(getActivity().getSupportFragmentManager(), "optionDialog");
            }
        }
    };

    private Response.Listener<Order> responseListener = new Response.Listener<Order>() {

        // Runs after a basket add or update. It re-finds the edited line in the response by id, or
        // for a fresh add takes the first basket item for this product and merchant.
        public void onResponse(Order response) {
            showLoadingView(false);
            if (response != null) {
                // No items in the response means the edited line no longer exists.
                if( response.getOrderItems()==null) {
                    orderItem = null; // basket has no items
                }

                // Taking the server's copy keeps quantity and options in step with the basket. A
                // line missing from the response is cleared.
                if (orderItem != null) {

                    boolean foundItem = false;
                    for (OrderItem item : response.getOrderItems()) {
                        if (item.getId().equals(orderItem.getId())) {
                            orderItem = item;
                            foundItem = true;
                            break;
                        }
                    }

                    if (!foundItem) {
                        orderItem = null; // item is no longer in the basket
                    }
                }else{

                    // Look up the basket item for this product.
                    List<OrderItem> items=ApiManager.getInstance().getBasketDAO().getOrderItemByProductId(productItem.getId(), merchantId);
                    // If the basket has several lines for this product, the first one returned
                    // becomes the edited line.
                    if(items.size()>0){
                        orderItem=items.get(0);
                    }
                }

            }

            // The screen stays and redraws only when it was opened from the basket and the line
            // still exists. Otherwise the activity goes back, which also covers every fresh add.
            if (isFromBasket && orderItem != null) {
                setProductView();

            } else {
                getActivity().onBackPressed();
            }

            // The response becomes the current order in the shared state, after the navigation
            // decision above.
            MyOrderStateChangeManager.getInstance().updateCurrentOrder(response);
            showLoadingView(false);
        }
    };


    private Response.ErrorListener errorListener = new Response.ErrorListener() {

        // Shows the server message and forces a basket refresh so the shared state matches the
        // server after a failed call.
        public void onErrorResponse(VolleyError error) {
            showLoadingView(false);

            MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
            MyOrderStateChangeManager.getInstance().forceUpdateBasket();
        }
    };

    /**
     * Requires the host activity to implement FragmentChangeListener, since it is cast without a
     * check.
     */
    private DialogInterface.OnClickListener loginListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // login
            Intent intent = new Intent(IntentEnum.ACTION_LOGIN.getActionString());
            // fragment listener
            ((FragmentChangeListener) getActivity()).changeFragment(intent);
        }
    };

    /**
     * Negative button of the login prompt; it only closes the dialog.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * MULTI_SELECTION_OPTION_DIALOG_FRAGMENT replaces the option's whole value list with the
     * dialog's list, quantities as given. SINGLE_SLECTION_OPTION_DIALOG_FRAGMENT selects one value
     * with quantity 1 and zeroes the option's other values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. The extras carry the option id under "id" and the choice
        // under "selectedProductOptionValue": a list for multi selection, a single value for
        // single selection.
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            ProductOptionValue selectedOptionValue;
            List<ProductOptionValue> selectedValues;
            List<ProductOptionValue> values = new ArrayList<ProductOptionValue>();
            String productOptionId;


            switch (requestCode) {
                case HoricaConstant.MULTI_SELECTION_OPTION_DIALOG_FRAGMENT:
                    // The returned list replaces the option's entry as given, including an empty
                    // list, which loadOptions then treats like no selection.
                    selectedValues = (ArrayList<ProductOptionValue>) bundle.getSerializable("selectedProductOptionValue");
                    selectedOptions.put(bundle.getString("id"), selectedValues);
                    loadOptions();
                    updatePrice();
                    break;
                case HoricaConstant.SINGLE_SLECTION_OPTION_DIALOG_FRAGMENT:
                    selectedOptionValue = (ProductOptionValue) bundle.getSerializable("selectedProductOptionValue");
                    // A single choice always counts once, whatever quantity the returned value
                    // carried.
                    selectedOptionValue.setQuantity(1);
                    values.add(selectedOptionValue);
                    selectedOptions.put(bundle.getString("id"), values);

                    //set the quantity of the other values of this option to 0.
                    productOptionId = bundle.getString("id");
                    // Zeroes the other values in the product's own option list, so quantities left
                    // from earlier choices do not show in the dialog or rows.
                    removeProductOptionValueQtyForSingle(productOptionId, selectedOptionValue);

                    loadOptions();
                    updatePrice();
                    break;
            }
        }
    }


    /**
     * Sets the quantity of every value of the given option except the selected one to 0.
     */
    private void removeProductOptionValueQtyForSingle(String productOptionId, ProductOptionValue selectedProductOptionValue) {
        // Option ids and value ids are both compared ignoring case. Options without a match are
        // left alone.
        if (productItem != null) {

            if (productItem.getOptions() != null) {
                for (ProductOption option : productItem.getOptions()) {
                    if (option.getId().equalsIgnoreCase(productOptionId)) {
                        List<ProductOptionValue> optionValues = option.getValues();
                        for (ProductOptionValue productOptionValue : optionValues) {
                            if (!productOptionValue.getId().equalsIgnoreCase(selectedProductOptionValue.getId())) {
                                productOptionValue.setQuantity(0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Besides the total, it sets the quantity label. The order button is disabled only for count 0
     * without a basket line, since count 0 on an existing line means removal.
     */
    private void displayQuntitySize(int qty) {
        displayTotal(qty);

        btnQuntitySize.setText(getString(R.string.quantity)+" "+productCount);
        if (productCount == 0 && orderItem == null) {
            btnAddToCart.setEnabled(false);
        } else {
            btnAddToCart.setEnabled(true);
        }
    }

    /**
     * Example: count 3 times a unit of 6.00 gives 18.00, rounded by CoreUtils before formatting.
     */
    private void displayTotal(int productCount) {
        Double totalPrice = productCount * salePrice;
        txtTotalPrice.setText(CoreUtils.priceFormat(getActivity(), currencyCode, CoreUtils.roundNumber(totalPrice)));
    }

    /**
     * Reacts only to EVENT_UPDATE_ORDER, and only while editing a line opened from the basket.
     */
    @Override
    public void onStateChange(MyOrderState state, int whatChanged) {

        switch (whatChanged) {

            case MyOrderStateChangeManager.EVENT_UPDATE_ORDER:

                // Finds the line by id, ignoring case, in the current order. A match replaces
                // orderItem and redraws. If the line or all items are gone, refreshView turns the
                // screen into a fresh add.
                if (orderItem != null && isFromBasket) {

                    if (state.getCurrentOrder() != null &&
                            state.getCurrentOrder().getOrderItems() != null &&
                            state.getCurrentOrder().getOrderItems().size() > 0) {
                        boolean foundItem = false;

                        for (OrderItem currentOrderItem : state.getCurrentOrder().getOrderItems()) {
                            if (currentOrderItem.getId().equalsIgnoreCase(orderItem.getId())) {
                                orderItem = currentOrderItem;
                                foundItem = true;
                            }
                        }

                        if (foundItem) {
                            setProductView();
                        } else {
                            refreshView();
                        }

                    } else {
                        refreshView();
                    }

                }
        }
    }

    /**
     * Drops the basket line and all selections before redrawing. productCount and isFromBasket
     * keep their current values.
     */
    private void refreshView() {
        orderItem = null;
        selectedOptions.clear();
        setProductView();
    }


    /**
     * update favorite product
     */
    private void updateFavorite(String productId, String merchantId, Favourite.FavouriteTypeEnum type, final boolean isFavorite) {
        // On success the full favourite list is fetched again. The icon flips only after that
        // second call succeeds, and an error in either call hides loading and shows the message.
        showLoadingView(true);
        ApiManager.getInstance().getFavouriteDAO().updateFavorite(productId, type, merchantId, isFavorite, new Response.Listener<FavouriteResponse>() {
            @Override
            public void onResponse(FavouriteResponse response) {
                getFavoriteList(isFavorite);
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
     * update favorite sync return whole list
     */
    private void getFavoriteList(final boolean isFavorite) {
        // The list response is not read here. Only isFavorite decides the icon, through
        // checkProductLike's inverted argument.
        ApiManager.getInstance().getFavouriteDAO().getFavoriteList(new Response.Listener<FavouriteResponse>() {
            @Override
            public void onResponse(FavouriteResponse response) {
                // A true isFavorite passes false to checkProductLike, which sets isLike and shows
                // the pressed icon.
                if (isFavorite) {
                    checkProductLike(false);
                } else {
                    checkProductLike(true);
                }
                showLoadingView(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadingView(false);
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
            }
        }, getActivity());
    }
}
