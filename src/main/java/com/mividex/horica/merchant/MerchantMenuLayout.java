/*
 * Renders a merchant's menu as a tree of collapsible category rows with product rows inside them,
 * plus a product search that swaps the tree for a flat list of matches. showMerchantDetails
 * flattens every product into menuProducts and builds the tree, reading open or closed state from
 * groupState. Category clicks change groupState and expandedView and build or clear child rows in
 * place. Product taps, add-icon taps and swipes go through BasketUtils, which calls the shared
 * response and error listeners. Those listeners refresh the order and redraw the touched row,
 * using clickedView, swipedView and selectedProduct. Order-update events from
 * MyOrderStateChangeManager, which this view listens to only while attached, rebuild the menu, and
 * typed search text is debounced through a Handler message.
 */
package com.mividex.horica.merchant;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.collection.view.scrollView.StickyScrollView;
import com.mividex.core.CoreFragment;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Category;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.Product;
import com.mividex.core.state.MyOrderState;
import com.mividex.core.state.MyOrderStateChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.AnimationUtils;
import com.mividex.core.widget.MyOrderTextView;
import com.mividex.core.widget.swipe.BaseSwipeViewListener;
import com.mividex.core.widget.swipe.SwipeView;
import com.mividex.horica.R;
import com.mividex.horica.utils.BasketUtils;
import com.mividex.horica.utils.HoricaConstant;
import com.mividex.horica.utils.HoricaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MONotification;

public class MerchantMenuLayout extends MerchantDetailLinearLayout implements MyOrderStateChangeListener, TextWatcher, View.OnTouchListener {

	private Context mContext;
	private LinearLayout container, containerProduct, progressbar_layout;
	/**
	 * Keyed by category id, true while that category is open. A missing key is read as closed, and
	 * this map decides which rows are expanded after every rebuild.
	 */
	private Map<String, Boolean> groupState = new HashMap<String, Boolean>();
	/**
	 * Maps each open category, keyed by the Category object, to its row view. Expanding a category
	 * uses it to find and collapse other open leaf categories.
	 */
	private Map<Category, LinearLayout> expandedView = new HashMap<Category, LinearLayout>();
	private static final int TRIGGER_SERACH = 2; // Message id for a delayed search after the user types.
	private Merchant currentMerchant;
	/**
	 * After a basket action at most one of these is set: clickedView for an add-icon tap,
	 * swipedView for a swipe. responseListener uses them to decide which row to redraw.
	 */
	private View clickedView, swipedView;
	private Product selectedProduct;
	private MerchantType merchantType;
	/**
	 * Flat list of the products in the category tree plus the merchant's uncategorised products.
	 * Search filters this list.
	 */
	private List<Product> menuProducts = new ArrayList<Product>();
	private List<Product> filterProducts = new ArrayList<Product>();
	private int iconPlaceHolderImageResourceId;
	private EditText searchProductView;
	private MerchantType.MerchantTypeEnum merchantTypeEnum;
	private StickyScrollView mScrollView;
	private TextView txtSearchTitle, txtResultNotAvailable;
	private InputMethodManager inputMethodManager;

	/**
	 * Only this constructor inflates the layout and stores the scroll view that onTouch and the
	 * expand animation scroll.
	 */
	public MerchantMenuLayout(Context context, MerchantType.MerchantTypeEnum mType, StickyScrollView scrollView, CoreFragment fragment) {
		super(context, fragment);
		mContext = context;
		mScrollView = scrollView;
		merchantTypeEnum = mType;
		initView();
	}

	/**
	 * Neither initView nor the scroll view is set up here, and the merchant type defaults to SHOP.
	 */
	public MerchantMenuLayout(Context context, CoreFragment fragment) {
		super(context, fragment);
		mContext = context;
		merchantTypeEnum = MerchantType.MerchantTypeEnum.SHOP;
	}

	@Override
	protected void onAttachedToWindow() {
		// Paired with the unregister in onDetachedFromWindow, so the manager holds this view only
		// while it is attached.
		super.onAttachedToWindow();
		// Register for order state changes
		MyOrderStateChangeManager.getInstance().registerListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregister from order state changes
		MyOrderStateChangeManager.getInstance().unRegisterListener(this);
	}

	private void initView() {
		LayoutInflater li = LayoutInflater.from(mContext);
		li.inflate(R.layout.merchant_menu_layout, this, true);
		container = (LinearLayout) findViewById(R.id.list);
		containerProduct = (LinearLayout) findViewById(R.id.listProduct);
		progressbar_layout = (LinearLayout) findViewById(R.id.list_progress_bar_layout);
		searchProductView = (EditText) findViewById(R.id.productSearchView);
		searchProductView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// showMerchantDetails replaces this listener on every call with one that reacts to
		// IME_ACTION_SEARCH instead.
		searchProductView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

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
		// Touching the field scrolls it to the top, and each text change queues a debounced
		// search.
		searchProductView.setOnTouchListener(this);
		searchProductView.addTextChangedListener(this);
		txtSearchTitle = (TextView) findViewById(R.id.txtsearchtitle);
		txtResultNotAvailable = (TextView) findViewById(R.id.txtresultnotavailable);
	}

	public Merchant getMerchant() {
		return currentMerchant;
	}

	/**
	 * Queues a TRIGGER_SERACH message carrying the text, handled after
	 * HoricaConstant.SEARCH_TRIGGER_DELAY_IN_MS. It does not cancel earlier messages itself;
	 * onTextChanged does that first.
	 */
	public void searchProduct(String text) {
		Message message = new Message();
		message.obj = text;
		message.what = TRIGGER_SERACH;
		searchHandler.sendMessageDelayed(message, HoricaConstant.SEARCH_TRIGGER_DELAY_IN_MS);
	}

	@Override
	public void showMerchantDetails(Merchant selectedMerchant, int placeHolderImageResourceId) {
		super.showMerchantDetails(selectedMerchant, placeHolderImageResourceId);
		iconPlaceHolderImageResourceId = placeHolderImageResourceId;
		currentMerchant = selectedMerchant;
		// The type is looked up only once, so later calls keep the type of the first merchant
		// shown.
		if (merchantType == null) {
			merchantType = ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(currentMerchant.getType());
		}
		// Old rows are passed to HoricaUtils.unbindDrawables before the tree is rebuilt into the
		// same container.
		HoricaUtils.unbindDrawables(container);

		// Cleared first so that repeated rebuilds, such as those from order updates, do not
		// duplicate search entries.
		menuProducts.clear();
		if (currentMerchant.getCategories() != null) {
			addMerchantMenuProducts(currentMerchant.getCategories());
			loadCategoriesView(currentMerchant.getCategories(), container, true);
		}

		// Uncategorised products go below the category tree after a divider and are also
		// searchable.
		if (currentMerchant.getProducts() != null && currentMerchant.getProducts().size() > 0) {
			container.addView(getDividerView());
			menuProducts.addAll(currentMerchant.getProducts());
			loadProducts(currentMerchant.getProducts(), container);
		}
		progressbar_layout.setVisibility(View.GONE);
		searchProductView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					hideSoftInput();
					handled = true;
				}
				return handled;
			}
		});
		// If search text is already present, as after an order-triggered rebuild, the tree is
		// hidden and the search is rerun so the filtered list stays on screen.
		if (!TextUtils.isEmpty(searchProductView.getText().toString())) {
			container.setVisibility(View.GONE);
			searchProduct(searchProductView.getText().toString());
		}
	}

	/**
	 * Depth-first flattening. For example, category A holding p1 and p2 with subcategory B holding
	 * p3 adds p1, p2, p3 in that order.
	 */
	private void addMerchantMenuProducts(List<Category> allCategories) {
		for (Category mainCategory : allCategories) {
			if (mainCategory.getProducts() != null) {
				menuProducts.addAll(mainCategory.getProducts());
			}
			if (mainCategory.getSubcategories() != null && mainCategory.getSubcategories().size() > 0) {
				addMerchantMenuProducts(mainCategory.getSubcategories());
			}
		}
	}

	private void updateBasket(Product selectedProduct) {
		// The loading view is hidden again by responseListener or errorListener.
		fragment.showLoadingView(true);
		BasketUtils.updateBasket(selectedProduct, responseListener, errorListener, merchantTypeEnum, (currentMerchant == null) ? null : currentMerchant.getId(), mContext);
	}

	/**
	 * Only reacts to EVENT_UPDATE_ORDER. It rebuilds if some category is open, or if no
	 * group state exists yet and a merchant is set. If every recorded group is closed, nothing is
	 * redrawn.
	 */
	@Override
	public void onStateChange(MyOrderState state, int eventType) {
		if (eventType == MyOrderStateChangeManager.EVENT_UPDATE_ORDER) {
			if (!groupState.keySet().isEmpty()) {
				for (String category : groupState.keySet()) {
					if (groupState.get(category)) {
						// The break means at most one rebuild per event, however many categories
						// are open.
						showMerchantDetails(currentMerchant, iconPlaceHolderImageResourceId);
						break;
					}
				}
			} else if (currentMerchant != null) {
				showMerchantDetails(currentMerchant, iconPlaceHolderImageResourceId);
			}
		}

	}

	/**
	 * At root level, categories with a non-empty parentId are skipped, so only top-level rows
	 * appear there. Children are drawn only inside an open parent's child_products container,
	 * recursing with isRoot false. Each row is preceded by a divider.
	 */
	private void loadCategoriesView(List<Category> categories, LinearLayout containerView, boolean isRoot) {
		containerView.setVisibility(View.VISIBLE);
		for (Category category : categories) {
			if (isRoot && !TextUtils.isEmpty(category.getParentId())) {
				continue;
			}
			containerView.addView(getDividerView());
			Boolean isOpen = groupState.get(category.getId());
			if (isOpen == null) {
				isOpen = false;
			}
			View convertView = inflate(mContext, R.layout.group_list_view, null);
			loadCategory(category, convertView, isOpen);
			convertView.setOnClickListener(categoryOnclickListener);
			// Add Child view
			containerView.addView(convertView);
			if (isOpen) {
				if (category.getSubcategories() != null && category.getSubcategories().size() > 0) {
					loadCategoriesView(category.getSubcategories(), (LinearLayout) convertView.findViewById(R.id.child_products), false);
				}
				if (category.getProducts() != null && category.getProducts().size() > 0) {
					loadProducts(category.getProducts(), (LinearLayout) convertView.findViewById(R.id.child_products));
				}
			}
		}
	}

	/**
	 * Styles one category row as open or closed and tags it with its Category, which the click
	 * listener reads. When groupState marks the category open, the row is also stored in
	 * expandedView, which is how that map is refilled after a rebuild.
	 */
	private void loadCategory(Category cat, View convertView, boolean isOpen) {
		if (groupState.get(cat.getId()) != null) {
			if (groupState.get(cat.getId())) {
				expandedView.put(cat, (LinearLayout) convertView);
			}
		}
		TextView txtCategoryName = (TextView) convertView.findViewById(R.id.list_item_text_view);
		TextView textViewDesc = (TextView) convertView.findViewById(R.id.list_item_desc_text_view);
		// The row is bound only when the name view exists.
		if (txtCategoryName != null) {
			txtCategoryName.setText(cat.getName());
			txtCategoryName.setVisibility(View.VISIBLE);
			textViewDesc.setText(cat.getDescription());
			textViewDesc.setVisibility(View.VISIBLE);
			ImageView categoryImage = (ImageView) convertView.findViewById(R.id.list_group_imgView);
			List<Media> medias = cat.getMedias();
			// Only the first media item is used. With no media or an empty URL, the placeholder
			// icon is shown.
			if (medias != null && medias.size() > 0) {
				Media media = medias.get(0);
				if (!TextUtils.isEmpty(media.getUrl())) {
					ImageLoader.getInstance(getContext()).displayImage(media.getUrl(), categoryImage, iconPlaceHolderImageResourceId);
				} else {
					categoryImage.setImageResource(iconPlaceHolderImageResourceId);
				}
			} else {
				categoryImage.setImageResource(iconPlaceHolderImageResourceId);
			}
			ImageView indicator = (ImageView) convertView.findViewById(R.id.explist_indicator);
			// Expanded categories are tagged as sticky headers
			if (isOpen) {
				convertView.findViewById(R.id.group_view).setTag("sticky");
				// An open top-level category and an open child category get different highlight
				// colours.
				if (TextUtils.isEmpty(cat.getParentId())) {
					convertView.findViewById(R.id.group_view).setBackgroundResource(R.color.merchant_menu_category_selection);
				} else {
					convertView.findViewById(R.id.group_view).setBackgroundResource(R.color.merchant_menu_child_category_selection);
				}
				txtCategoryName.setTextColor(mContext.getResources().getColor(android.R.color.white));
				indicator.setImageResource(R.drawable.ic_expanded);
			} else {
				convertView.findViewById(R.id.group_view).setTag(null);
				convertView.findViewById(R.id.group_view).setBackgroundColor(getResources().getColor(R.color.catgory_backgound));
				txtCategoryName.setTextColor(mContext.getResources().getColor(android.R.color.black));
				indicator.setImageResource(R.drawable.ic_collapsed);
			}
			convertView.setTag(cat);
		}
	}

	/**
	 * Shared by product rows and their add icons. The icon, an ImageView, carries the product
	 * under product_key and its row under view_key, and starts basket validation, which may answer
	 * through dialogListener. A row carries the product as its plain tag and opens the product
	 * details.
	 */
	private View.OnClickListener addProductClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v instanceof ImageView) {
				clickedView = v;
				swipedView = null;
				selectedProduct = (Product) v.getTag(R.string.product_key);
				BasketUtils.validateProductUpdateBasket(selectedProduct, dialogListener, merchantType, fragment, responseListener, errorListener, fragment.getActivity(),
						currentMerchant == null ? null : currentMerchant.getId());
			} else {
				selectedProduct = (Product) v.getTag();
				BasketUtils.showProductDetails(selectedProduct, merchantType, mContext, currentMerchant == null ? null : currentMerchant.getId());
			}
		}
	};

	/**
	 * Toggles a category according to whether its child_products container is visible.
	 */
	private View.OnClickListener categoryOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final LinearLayout view = (LinearLayout) v.findViewById(R.id.child_products);
			if (v.getTag() instanceof Category) {
				Category cat = (Category) v.getTag();
				if (view.getVisibility() == View.VISIBLE) {
					// Collapsing marks only direct subcategories closed; deeper descendants keep
					// their stored state.
					groupState.put(cat.getId(), false);
					expandedView.remove(cat);
					loadCategory(cat, v, false);
					AnimationUtils.collapseViewWithAnimation(view, null);
					if (cat.getSubcategories() != null && cat.getSubcategories().size() > 0) {
						// state update for child categories
						for (Category childCat : cat.getSubcategories()) {
							groupState.put(childCat.getId(), false);
						}
					}
					HoricaUtils.unbindDrawables(view);
				} else {
					// Iterates over a copy because expandedView is modified inside the loop.
					Set<Category> expandedViews = new HashSet<Category>(expandedView.keySet());
					for (Category key : expandedViews) {
						LinearLayout exView = expandedView.get(key);
						// close all other categories views other than child
						// categories
						if (key.getSubcategories() == null || key.getSubcategories().size() == 0) {
							groupState.put(key.getId(), false);
							expandedView.remove(key);
							// The row's tag is the Category set by loadCategory.
							loadCategory((Category) exView.getTag(), exView, false);
							LinearLayout childView = (LinearLayout) exView.findViewById(R.id.child_products);
							if (childView != null) {
								HoricaUtils.unbindDrawables(childView);
								childView.setVisibility(View.GONE);
							}
						}
					}
					groupState.put(cat.getId(), true);
					expandedView.put(cat, (LinearLayout) v);
					HoricaUtils.unbindDrawables(view);
					loadCategory(cat, v, true);
					if (cat.getSubcategories() != null && cat.getSubcategories().size() > 0) {
						loadCategoriesView(cat.getSubcategories(), view, false);
					}
					if (cat.getProducts() != null && cat.getProducts().size() > 0) {
						loadProducts(cat.getProducts(), view);
					}
					// The no-products message appears only when subcategories is null and products
					// is a non-null empty list. A null product list shows nothing.
					if (cat.getSubcategories() == null && cat.getProducts() != null && cat.getProducts().size() == 0) {
						View errorView = inflate(mContext, R.layout.error_msg_layout, null);
						MyOrderTextView errorMsg = (MyOrderTextView) errorView.findViewById(R.id.txtMsg);
						errorMsg.setText(R.string.noproducts);
						errorMsg.setTextColor(getResources().getColor(R.color.alert_red));
						view.addView(errorView);
					}

					AnimationUtils.expandViewWithAnimation(view, null, new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// Height is set back to WRAP_CONTENT once the animation ends. The row
							// is then scrolled to the top, offset by the tab height.
							ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
							layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
							view.setLayoutParams(layoutParams);
							mScrollView.scrollDeepChildToTop(v, (int) mContext.getResources().getDimension(R.dimen.tab_height));
						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});
				}
			}
		}
	};

	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button acts: it broadcasts ResetVouchersNotification locally, then
			// updates the basket for selectedProduct.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ResetVouchersNotification"));
				updateBasket(selectedProduct);
			}
		}
	};

	/**
	 * Hides loading and hands a returned order to the state manager, or forces a basket refresh
	 * when the order is null. It then redraws only the affected row: for an icon tap, the row
	 * stored under view_key on that icon; for a swipe, the swiped view.
	 */
	private Response.Listener<Order> responseListener = new Response.Listener<Order>() {

		@Override
		public void onResponse(Order order) {
			fragment.showLoadingView(false);
			if (order != null) {
				MyOrderStateChangeManager.getInstance().updateCurrentOrder(order);
			} else {
				MyOrderStateChangeManager.getInstance().forceUpdateBasket();
			}

			if (clickedView != null) {
				loadProduct((View) clickedView.getTag(R.string.view_key), selectedProduct);
			} else if (swipedView != null) {
				loadProduct(swipedView, selectedProduct);
			}
		}
	};

	private Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError volleyError) {
			// The basket is forced to refresh after the error message so that displayed counts
			// resync with the server state.
			fragment.showLoadingView(false);
			MyOrderStateChangeManager.getInstance().showCustomMessage(volleyError.getMessage(), MONotification.NotificationType.ERROR);
			MyOrderStateChangeManager.getInstance().forceUpdateBasket();
		}
	};

	/**
	 * Search text of length 0 or 1 restores the full category tree. Longer text does a
	 * case-insensitive substring match on product names using the default locale; "co" matches
	 * both "Cola" and "Hot Coffee".
	 */
	private Handler searchHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			String searchText = (String) msg.obj;

			if ((searchText.length() > 1)) {
				switch (msg.what) {
				case TRIGGER_SERACH:
					filterProducts.clear();
					container.setVisibility(View.GONE);
					containerProduct.setVisibility(View.VISIBLE);
					for (Product product : menuProducts) {
						if (product.getName().toLowerCase(Locale.getDefault()).contains(searchText.toLowerCase(Locale.getDefault()))) {
							filterProducts.add(product);
						}
					}
					// Previous results are unbound before new ones are added. An empty result
					// shows only the not-available text.
					HoricaUtils.unbindDrawables(containerProduct);
					if (filterProducts.size() == 0) {
						txtResultNotAvailable.setVisibility(View.VISIBLE);
					} else {
						txtResultNotAvailable.setVisibility(View.GONE);
						loadProducts(filterProducts, containerProduct);
					}
					break;

				default:
					break;
				}
			} else {
				container.setVisibility(View.VISIBLE);
				containerProduct.setVisibility(View.GONE);
				txtSearchTitle.setText(R.string.allproduct);
				txtResultNotAvailable.setVisibility(View.GONE);
			}
		}

	};

	private BaseSwipeViewListener swipeListener = new BaseSwipeViewListener() {

		@Override
		public boolean canOpen(int position, boolean openRight, View view) {
			selectedProduct = (Product) view.getTag();
			if (selectedProduct == null) {
				return false;
			}
			return openRight ? true : ApiManager.getInstance().getBasketDAO().getOrderItemByProductId(selectedProduct.getId(), currentMerchant.getId()).size() != 0 ? true : false;
		}

		@Override
		public void onClosed(boolean fromRight, View view) {
			// clickedView is cleared so that responseListener redraws the swiped row. The swipe
			// direction is passed to BasketUtils.
			clickedView = null;
			swipedView = view;
			selectedProduct = (Product) view.getTag();
			if (selectedProduct != null) {
				BasketUtils.updateBasketWithSwipe(fromRight, selectedProduct, responseListener, errorListener, dialogListener, fragment, merchantType, currentMerchant == null ? null
						: currentMerchant.getId(), fragment.getActivity());
			}
		}
	};

	/**
	 * Each product becomes a SwipeView row followed by a divider. The row is tagged with its
	 * product for the swipe and click listeners. A null list leaves the parent untouched.
	 */
	private void loadProducts(List<Product> products, LinearLayout parentView) {

		if (products != null) {
			parentView.setVisibility(View.VISIBLE);
			for (Product product : products) {
				SwipeView view = (SwipeView) inflate(mContext, R.layout.child_list_row, null);
				view.setSwipeViewListener(swipeListener);
				loadProduct(view, product);
				view.setTag(product);
				view.setOnClickListener(addProductClickListener);
				parentView.addView(view);
				parentView.addView(getDividerView());
			}
		}
	}

	/**
	 * Binds one product row and is reused to refresh a row after a basket update. The whole bind
	 * is skipped when the view has no price field.
	 */
	private void loadProduct(View view, Product product) {
		ImageView imgProduct = (ImageView) view.findViewById(R.id.merchantProductImg);
		ImageView imgAddProduct = (ImageView) view.findViewById(R.id.addProductImg);
		TextView txtProductTitle = (TextView) view.findViewById(R.id.merchantProductTitle);
		TextView txtProductDesc = (TextView) view.findViewById(R.id.merchantProductDescription);
		TextView txtProductPrice = (TextView) view.findViewById(R.id.merchantProductPrice);
		TextView txtProductCounter = (TextView) view.findViewById(R.id.merchantCounter);
		TextView txtProductOfferPrice = (TextView) view.findViewById(R.id.merchantProductOfferPrice);
		if (txtProductPrice != null) {
			// The counter shows the basket quantity for this product and merchant. At zero it is
			// INVISIBLE, so it still keeps its space.
			int count = ApiManager.getInstance().getBasketDAO().getQuantityForProduct(product.getId(), currentMerchant.getId());
			HoricaUtils.setProductPrice(product, txtProductPrice, mContext);

			List<Media> productMedia = product.getMedias();
			if (productMedia != null && productMedia.size() > 0) {
				Media media = productMedia.get(0);

				// When media exists but its URL is empty, the image view is left as it is.
				if (!TextUtils.isEmpty(media.getUrl())) {
					ImageLoader.getInstance(getContext()).displayImage(media.getUrl(), imgProduct, iconPlaceHolderImageResourceId);
				}
			} else {
				imgProduct.setImageResource(iconPlaceHolderImageResourceId);
			}
			if (count > 0) {
				txtProductCounter.setText("" + count);
				txtProductCounter.setVisibility(View.VISIBLE);
			} else {
				txtProductCounter.setVisibility(View.INVISIBLE);
			}
			txtProductTitle.setText(product.getName());
			txtProductDesc.setText(product.getDescription());
			HoricaUtils.setOfferPrice(mContext, product, txtProductOfferPrice, txtProductPrice);
			// The icon carries both its product and its row so the click and response handlers can
			// find each.
			imgAddProduct.setTag(R.string.product_key, product);
			imgAddProduct.setTag(R.string.view_key, view);
			imgAddProduct.setOnClickListener(addProductClickListener);
		}

	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Pending searches are dropped before queuing a new one, so typing "cola" quickly runs a
		// single search for "cola" after the delay.
		searchHandler.removeMessages(TRIGGER_SERACH);
		searchProduct(s.toString());
	}

	public void afterTextChanged(Editable s) {

	}

	protected void hideSoftInput() {
		View view = searchProductView;
		// The input method manager is fetched lazily on first use and then cached.
		if (inputMethodManager == null) {
			inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		}

		if (view != null) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Scrolls the search field to the top below the tabs and focuses it. Returning false lets
		// the EditText handle the touch as usual.
		mScrollView.scrollDeepChildToTop(v, (int) mContext.getResources().getDimension(R.dimen.tab_height));
		searchProductView.requestFocus();
		return false;
	}
}
