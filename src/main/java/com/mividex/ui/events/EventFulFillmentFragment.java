/*
 * Builds the event checkout form and then starts checkout. The form holds one input per text-type
 * extra field of the basket's selected fulfillment method, plus a terms checkbox and a continue
 * button. On create it asks for the shopping cart, and the resume path only builds the form once a
 * valid login exists. While visible, the fragment listens for order-update events, which reload
 * the merchant used for the terms dialog and checkout setup. Continue checks the terms checkbox
 * and the required fields, submits the fulfillment selection with the entered values, and hands
 * the returned order to CheckoutManager.
 */
package com.mividex.ui.events;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.FulfillmentExtraInfo;
import com.mividex.core.api.model.FulfillmentMethod;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.StaticInfo;
import com.mividex.core.api.model.StaticInfoType;
import com.mividex.core.api.model.User;
import com.mividex.core.checkout.CheckoutManager;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.helper.CheckoutHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderState;
import com.mividex.core.state.MyOrderStateChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.widget.MyOrderEditText;
import com.mividex.horica.dialog.CustomTermsDialogFragment;
import com.mividex.profile.enums.UserGenderEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MONotification;

/**
 * Acts as the continue-button click handler and as a state listener, so order updates from
 * MyOrderStateChangeManager arrive in onStateChange.
 */
public class EventFulFillmentFragment extends CoreFragment implements View.OnClickListener,
																	  MyOrderStateChangeListener
{
	/**
	 * Each child is built in initFulfillmentExtraInfoView and tagged with its
	 * FulfillmentExtraInfo; prepareFulfillmentExtraInfo and validateFulfillmentExtraInfo read
	 * those tags back by casting.
	 */
	private LinearLayout extraInfoLinearLayout;
	private Button btnContinue;
	private TextView termsCondition;
	private CheckBox termsConditionCheckbox;
	/**
	 * Replaced by the cart response, by order-update events and by the fulfillment-selection
	 * response; startCheckout passes whichever value is current to CheckoutManager.
	 */
	private Order shoppingCartOrder;
	/**
	 * Holds the entered values keyed by orderFieldId, captured just before initView rebuilds the
	 * fields, so typed text survives a rebuild; stays null until a rebuild finds existing
	 * children.
	 */
	Map<String, String> orderFieldAndValueMap = null;
	/**
	 * Marks that login was already launched, so a later resume that still has no valid login backs
	 * out instead of opening login again.
	 */
	private boolean isLoginShown = false;
	/**
	 * Set only by getMerchantDetails; while null, the terms dialog gets no URL or logo and
	 * startCheckout skips all merchant-specific setup.
	 */
	private Merchant selectedMerchant = null;

	@Override
	public void onPause ()
	{
		// Mirrors the registration in onResume, so state events reach this fragment only while it
		// is resumed and visible.
		MyOrderStateChangeManager.getInstance().unRegisterListener(this);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.stc_event_checkout, null, false);
		// Pan mode shifts the window so the focused field stays visible above the keyboard,
		// without resizing the layout.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		extraInfoLinearLayout = (LinearLayout) view.findViewById(R.id.fulFillmentExtraInfo);
		TextView txtEventDesc = (TextView) view.findViewById(R.id.txtEventDesc);
		termsCondition = (TextView) view.findViewById(R.id.terms_condtionText);
		btnContinue = (Button) view.findViewById(R.id.btnContinue);
		termsConditionCheckbox = (CheckBox) view.findViewById(R.id.terms_conditions);
		// Without LinkMovementMethod the TextView does not route taps to the ClickableSpan set
		// below.
		termsCondition.setMovementMethod(LinkMovementMethod.getInstance());
		updateTermsConditionLink();
		btnContinue.setOnClickListener(this);
		txtEventDesc.setText(getString(R.string.stccheckoutdescription));
		getShoppingCart();
		return view;
	}

	/**
	 * Builds the conditions text, a space and the link text, and makes only the link text
	 * clickable; also called again once the merchant arrives, so each call replaces the previous
	 * text.
	 */
	private void updateTermsConditionLink()
	{
		SpannableStringBuilder sb = new SpannableStringBuilder();
		ClickableSpan termSpan = new ClickableSpan()
		{

			@Override
			public void onClick(View textView)
			{
				CustomTermsDialogFragment termsDialog = new CustomTermsDialogFragment();
				Bundle args = new Bundle();
				args.putString("stringText",
							   EventFulFillmentFragment.this.getResources().getString(R.string.tickettermslink));
				// With no merchant yet, the dialog receives only the link text; the conditions
				// loop has no break, so the last GENERAL_CONDITIONS entry's URL wins, while the
				// logo loop stops at the first media titled "logo" in any case.
				if (selectedMerchant != null)
				{
					for (StaticInfo info : selectedMerchant.getStaticInfos())
					{
						if (info.getType() == StaticInfoType.GENERAL_CONDITIONS)
						{
							args.putString("URL", info.getContentUrl());
						}
					}
					List<Media> merchantMedias = selectedMerchant.getMedias();
					if (merchantMedias != null)
					{
						for (Media media : merchantMedias)
						{
							if ("logo".equalsIgnoreCase(media.getTitle()))
							{
								args.putString("media", media.getUrl());
								break;
							}
						}
					}
				}
				termsDialog.setArguments(args);
				termsDialog.show(EventFulFillmentFragment.this.getActivity().getSupportFragmentManager(), "dialog");
			}
		};
		String text = getResources().getString(R.string.tickettermscondition)
				+ " " + getResources().getString(R.string.tickettermslink);
		String linkText = getResources().getString(R.string.tickettermslink);
		sb.append(text);
		// The span runs from the first occurrence of the link text to its end; for example, a
		// 12-character conditions string and a 5-character link give a 18-character text with the
		// span over 13 to 18.
		sb.setSpan(termSpan, text.indexOf(linkText), (text.indexOf(linkText)
				+ linkText.length()), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		termsCondition.setText(sb);
	}

	public void getShoppingCart ()
	{
		// Runs asynchronously; both callbacks hide the loading view. Only a non-null order is
		// stored and pushed to the state manager, so a null response keeps the previous order.
		ApiManager.getInstance().getBasketDAO().getShoppingCart(true, new Response.Listener<Order>()
		{
			@Override
			public void onResponse (Order response)
			{
				if (response != null)
				{
					shoppingCartOrder = response;
					MyOrderStateChangeManager.getInstance().updateCurrentOrder(shoppingCartOrder);
				}
				showLoadingView(false);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse (VolleyError error)
			{
				showLoadingView(false);
			}
		}, getActivity());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Skips the work while the fragment is not the visible page, so listener registration,
		// title and login checks happen only for the shown screen.
		if (getUserVisibleHint())
		{
			MyOrderStateChangeManager.getInstance().registerListener(this);
			setTitle(R.string.checkout);

			if (!MyOrder.getInstance().isValidLogin())
			{
				if (!isLoginShown)
				{
					displayLoginScreen();
				}
				else
				{
					// Reaching here means login was already opened and the user came back without
					// logging in, so the screen is left rather than reopening login.
					getActivity().onBackPressed();
				}
			}
			else
			{
				btnContinue.setEnabled(true);
				initView();
			}
		}
	}

	/**
	 * Walks the container in child order and builds one map per input with keys orderFieldId and
	 * value. Text inputs send their trimmed text. A RadioGroup sends MALE when the checked button
	 * sits at child index 1, and FEMALE for any other index, including when no checked button is
	 * found.
	 */
	private List<Map<String, String>> prepareFulfillmentExtraInfo()
	{
		int extraInfoChild = extraInfoLinearLayout.getChildCount();
		List<Map<String, String>> params = new ArrayList<Map<String, String>>();
		for (int i = 0; i < extraInfoChild; i++)
		{
			if (extraInfoLinearLayout.getChildAt(i) instanceof EditText)
			{
				EditText extraInfoEdit = (EditText) extraInfoLinearLayout.getChildAt(i);
				FulfillmentExtraInfo extraInfo = (FulfillmentExtraInfo) extraInfoEdit.getTag();
				Map<String, String> info = new HashMap<String, String>();
				String extraFieldValue = extraInfoEdit.getText().toString();
				info.put("orderFieldId", extraInfo.getOrderFieldId());
				info.put("value", extraFieldValue.trim());
				params.add(info);
			}
			else if (extraInfoLinearLayout.getChildAt(i) instanceof RadioGroup)
			{
				RadioGroup radioGroup = (RadioGroup) extraInfoLinearLayout.getChildAt(i);
				FulfillmentExtraInfo extraInfo = (FulfillmentExtraInfo) extraInfoLinearLayout.getChildAt(i).getTag();
				Map<String, String> info = new HashMap<String, String>();
				info.put("orderFieldId", extraInfo.getOrderFieldId());
				int radioButtonID = radioGroup.getCheckedRadioButtonId();
				View radioButton = radioGroup.findViewById(radioButtonID);
				// Index 1 matches the child that setUserInfo checks for MALE/MAN; index 2 is the
				// one it checks for FEMALE/VROUW.
				if (radioGroup.indexOfChild(radioButton) == 1)
				{
					info.put("value", UserGenderEnum.MALE.name());
				}
				else
				{
					info.put("value", UserGenderEnum.FEMALE.name());
				}
				params.add(info);
			}
		}
		return params;
	}

	private void initView()
	{
		// Saves current input before the views are discarded; on the first call the container is
		// empty, so the map stays null and nothing is restored.
		if (extraInfoLinearLayout.getChildCount() > 0)
		{
			List<Map<String, String>> fulFillmentValueList = prepareFulfillmentExtraInfo();
			orderFieldAndValueMap = new HashMap<String, String>();
			for (Map<String, String> map : fulFillmentValueList)
			{
				orderFieldAndValueMap.put(map.get("orderFieldId"), map.get("value"));
			}
		}

		extraInfoLinearLayout.removeAllViews();
		btnContinue.setEnabled(true);
		FulfillmentMethod selectedFulfillmentMethod = ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod();
		if(selectedFulfillmentMethod != null)
		{
			List<FulfillmentExtraInfo> extraInfos = selectedFulfillmentMethod.getFulFillmentExtraInfo();
			if(extraInfos != null)
			{
				initFulfillmentExtraInfoView(extraInfos);
			}
		}
		else {
			// An event order that already has an MOOrderV2 does not need a fulfillment method,
			// because sendFullFillmentMethods starts checkout for it directly, so the error is
			// shown only in other cases.
			if (CheckoutManager.getInstance().getOrderType() != CheckoutManager.CheckoutOrderType.EVENT
					|| CheckoutManager.getInstance().getMOOrderV2() == null)
			MyOrderStateChangeManager.getInstance().showCustomMessage(
					getString(R.string.lbl_fullfillment_not_found), MONotification.NotificationType.ERROR);
		}
	}

	/**
	 * Only fields of type "text" get a view, so other types add nothing. A GENDER param gets the
	 * gender layout. AGE, EMAIL and Phone set matching keyboards, and any other param gets plain
	 * text. Required fields with a non-empty orderFieldId get a trailing "*" on their label or
	 * hint. getParam is compared with equalsIgnoreCase before the null check below.
	 */
	private void initFulfillmentExtraInfoView(List<FulfillmentExtraInfo> extraInfos)
	{
		extraInfoLinearLayout.removeAllViews();
		for (FulfillmentExtraInfo fulfillmentExtraInfoObj : extraInfos)
		{
			View fullfimentView = null;
			if (fulfillmentExtraInfoObj.getType().equalsIgnoreCase("text"))
			{
				if (fulfillmentExtraInfoObj.getParam().equalsIgnoreCase("GENDER"))
				{
					fullfimentView = View.inflate(getActivity(), R.layout.gender_selection_layout, null);
					if (fulfillmentExtraInfoObj.isRequired() && !TextUtils.isEmpty(fulfillmentExtraInfoObj.getOrderFieldId()))
					{
						((TextView) fullfimentView.findViewById(R.id.gender_lbl)).setText(fulfillmentExtraInfoObj.getLabel() + "*");
					}
					else
					{
						((TextView) fullfimentView.findViewById(R.id.gender_lbl)).setText(fulfillmentExtraInfoObj.getLabel());
					}
				}
				else
				{
					MyOrderEditText editText = new MyOrderEditText(getActivity());
					if (fulfillmentExtraInfoObj.getParam().equalsIgnoreCase("AGE"))
					{
						editText.setInputType(InputType.TYPE_CLASS_NUMBER);
					}
					else if (fulfillmentExtraInfoObj.getParam().equalsIgnoreCase("EMAIL"))
					{
						editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					}
					else if (fulfillmentExtraInfoObj.getParam().equalsIgnoreCase("Phone"))
					{
						editText.setInputType(InputType.TYPE_CLASS_PHONE);
					}
					else
					{
						editText.setInputType(InputType.TYPE_CLASS_TEXT);
					}
					fullfimentView = editText;
				}
			}
			// Prefills from the cached user when there is one; otherwise each such field starts
			// its own user fetch and fills itself when that fetch answers.
			if (fulfillmentExtraInfoObj.getParam() != null)
			{
				User user = MyOrderStateChangeManager.getInstance().getState().getUser();
				if (user != null)
				{
					setUserInfo(fulfillmentExtraInfoObj.getParam(), fullfimentView);
				}
				else
				{
					getUser(fulfillmentExtraInfoObj.getParam(), fullfimentView);
				}
			}
			// EditText is a TextView and so always takes this branch; the gender layout only does
			// if its root view is a TextView.
			if (fullfimentView instanceof TextView)
			{
				if (fulfillmentExtraInfoObj.isRequired() && !TextUtils.isEmpty(fulfillmentExtraInfoObj.getOrderFieldId()))
				{
					((TextView) fullfimentView).setHint(fulfillmentExtraInfoObj.getLabel() + "*");
				}
				else
				{
					((TextView) fullfimentView).setHint(fulfillmentExtraInfoObj.getLabel());
				}
				((TextView) fullfimentView).setHintTextColor(getResources().getColor(R.color.hint_text_color));
				// Applied after the user prefill, so a value the user typed earlier overrides the
				// profile value for the same orderFieldId.
				if (orderFieldAndValueMap != null && orderFieldAndValueMap.containsKey(fulfillmentExtraInfoObj.getOrderFieldId()))
				{
					((TextView) fullfimentView).setText(orderFieldAndValueMap.get(fulfillmentExtraInfoObj.getOrderFieldId()));
				}
			}
			// Only "text" fields get a view; other types are skipped
			if (fullfimentView != null)
			{
				// This tag is what the prepare and validate methods cast back to read
				// orderFieldId, label and the required flag.
				fullfimentView.setTag(fulfillmentExtraInfoObj);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
																			 LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 0, 0, 10);
				fullfimentView.setLayoutParams(lp);
				extraInfoLinearLayout.addView(fullfimentView);
			}
		}
	}

	/**
	 * CheckoutHelper.checkUserData turns the param into the user's stored value, and an empty
	 * result leaves the view untouched. For a RadioGroup the value is upper-cased with the default
	 * locale before the enum lookup. MALE or MAN checks child 1, FEMALE or VROUW checks child 2,
	 * and an unknown name does nothing.
	 */
	private void setUserInfo(String param, View view)
	{
		String value = CheckoutHelper.checkUserData(param, MyOrderStateChangeManager.getInstance().getState().getUser());
		if (!TextUtils.isEmpty(value))
		{
			if (view instanceof TextView)
			{
				((TextView) view).setText(value);
			}
			else if (view instanceof RadioGroup)
			{
				UserGenderEnum genderEnum = UserGenderEnum.fromName(value.toUpperCase(Locale.getDefault()));
				if (genderEnum != null)
				{
					switch (genderEnum)
					{
						case MALE:
						case MAN:
							RadioButton male = (RadioButton) ((RadioGroup) view).getChildAt(1);
							male.setChecked(true);
							break;

						case FEMALE:
						case VROUW:
							RadioButton female = (RadioButton) ((RadioGroup) view).getChildAt(2);
							female.setChecked(true);
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Shows the loading view until either callback hides it. On success the user is stored in the
	 * state manager before setUserInfo, because setUserInfo reads the user back from that state
	 * rather than from the response.
	 */
	private void getUser(final String param, final View view)
	{
		showLoadingView(true);
		ApiManager.getInstance().getAuthDAO().getUserDetails(new Response.Listener<User>()
		{
			@Override
			public void onResponse(User response)
			{
				showLoadingView(false);
				MyOrderStateChangeManager.getInstance().updateUser(response, false);
				setUserInfo(param, view);
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				showLoadingView(false);
				MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
			}
		}, getActivity());
	}

	private void displayLoginScreen()
	{
		// Keeps continue disabled until a resume with a valid login enables it again.
		btnContinue.setEnabled(false);
		isLoginShown = true;
		// The cast requires the hosting activity to implement FragmentChangeListener.
		Intent intent = new Intent(IntentEnum.ACTION_LOGIN.getActionString());
		((FragmentChangeListener) getActivity()).changeFragment(intent);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnContinue:
				sendFullFillmentMethods();
				break;

			default:
				break;
		}

	}

	/**
	 * Checks in a fixed order: terms first, then the required fields, then the route. An event
	 * order with an MOOrderV2 goes straight to checkout, a missing fulfillment method shows an
	 * error, and anything else submits the selection with the current field values.
	 */
	private void sendFullFillmentMethods()
	{
		if (!termsConditionCheckbox.isChecked())
		{
			MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.accepttermsconditions),
																	  MONotification.NotificationType.ERROR);
		}
		else if (validateFulfillmentExtraInfo())
		{
			if ((CheckoutManager.getInstance().getOrderType() == CheckoutManager.CheckoutOrderType.EVENT
					&& CheckoutManager.getInstance().getMOOrderV2() != null))
			{
				CheckoutManager.getInstance().startCheckout(getActivity());
			}
			else if (ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod() == null)
			{
				MyOrderStateChangeManager.getInstance().showCustomMessage(
						getString(R.string.lbl_fullfillment_not_found), MONotification.NotificationType.ERROR);
			}
			else
			{
				sendFulFillmentWithParameter(ApiManager.getInstance().getBasketDAO().getSelectedFulfillmentMethod().getId(),
											 prepareFulfillmentExtraInfo());
			}
		}

	}

	/**
	 * Only a non-null response stores the new order and starts checkout; a null response just
	 * hides the loading view, and an error shows its message.
	 */
	private void sendFulFillmentWithParameter(String selectedMethodId, final List<Map<String, String>> params)
	{
		showLoadingView(true);
		ApiManager.getInstance().getBasketDAO().fulFillmentGroupSelection(selectedMethodId, params, new Response.Listener<Order>()
		{
			@Override
			public void onResponse(Order response)
			{
				showLoadingView(false);
				if (response != null)
				{
					shoppingCartOrder = response;
					startCheckout();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				showLoadingView(false);
				MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
			}
		}, getActivity());
	}

	private void startCheckout()
	{
		// The reset comes first, so settings left from an earlier checkout do not carry into this
		// one before the event-specific values are set.
		CheckoutManager.resetCheckoutManager();
		CheckoutManager.getInstance().setOrderType(CheckoutManager.CheckoutOrderType.EVENT);
		CheckoutManager.getInstance().setEventFromBasket(false);
		CheckoutManager.getInstance().setShoppingCart(shoppingCartOrder);
		if (selectedMerchant != null)
		{
			CheckoutManager.getInstance().setSelectedMerchant(selectedMerchant);
			GAHelper.logEvent(AnalyticsEventCategory.ORDER.getName(), AnalyticsEventAction.PREPARE.getName(), selectedMerchant.getName(), getActivity());
			if (selectedMerchant.getExtraInfo() != null)
			{
				// The pre-order message is set only when non-empty, while the post-order message
				// is passed on as it is, even when null or empty.
				if (!TextUtils.isEmpty(selectedMerchant.getExtraInfo().getPreOrderMessage()))
				{
					CheckoutManager.getInstance().setPreOrderMessage(selectedMerchant.getExtraInfo().getPreOrderMessage());
				}

				CheckoutManager.getInstance().setPostOrderMessage(selectedMerchant.getExtraInfo().getPostOrderMessage());
			}
		}
		CheckoutManager.getInstance().startCheckout(getActivity());
	}

	/**
	 * Stops at the first required field left empty, shows "<label> <required text>" and returns
	 * false. Only text inputs are also marked with an error state, and a RadioGroup fails only
	 * when none of its buttons is checked.
	 */
	private boolean validateFulfillmentExtraInfo()
	{
		int extraInfoChild = extraInfoLinearLayout.getChildCount();
		for (int i = 0; i < extraInfoChild; i++)
		{
			View fulfillmentView = extraInfoLinearLayout.getChildAt(i);
			// Assumes every child was tagged by initFulfillmentExtraInfoView; the required checks
			// read the flag from this tag.
			FulfillmentExtraInfo extraInfo = (FulfillmentExtraInfo) fulfillmentView.getTag();
			if (fulfillmentView instanceof MyOrderEditText)
			{
				if (extraInfo.isRequired() && TextUtils.isEmpty(((MyOrderEditText) fulfillmentView).getText().toString()))
				{
					MyOrderStateChangeManager.getInstance().showCustomMessage(extraInfo.getLabel() + " " + getString(R.string.requiredfield),
																			  MONotification.NotificationType.ERROR);
					((MyOrderEditText) fulfillmentView).setError(true);
					return false;
				}
			}
			else if (fulfillmentView instanceof RadioGroup)
			{
				RadioGroup radioGroup = (RadioGroup) extraInfoLinearLayout.getChildAt(i);
				if (extraInfo.isRequired() && radioGroup.getCheckedRadioButtonId() == View.NO_ID)
				{
					MyOrderStateChangeManager.getInstance().showCustomMessage(extraInfo.getLabel() + " " + getString(R.string.requiredfield),
																			  MONotification.NotificationType.ERROR);
					return false;
				}
			}
		}
		return true;
	}

	private void getMerchantDetails(Order shoppingCartOrder)
	{
		if (shoppingCartOrder != null)
		{
			// A null order skips the request, so selectedMerchant keeps its old value. On success,
			// the merchant is stored and the terms link is rebuilt so the dialog can show that
			// merchant's conditions URL and logo.
			ApiManager.getInstance().getMerchantDAO().getMerchantDetail(shoppingCartOrder.getMerchantId(),
																		false,
									false,
																		new Response.Listener<Merchant>()
																		{

																			@Override
																			public void onResponse(Merchant response)
																			{
																				showLoadingView(false);
																				if (response != null)
																				{
																					selectedMerchant = response;
																					updateTermsConditionLink();
																				}
																			}
																		}, new Response.ErrorListener()
			{
				@Override
				public void onErrorResponse (VolleyError error)
				{
					showLoadingView(false);
					MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(),
																			  MONotification.NotificationType.ERROR);
				}
			}, getActivity(), null);
		}
	}

	@Override
	public void onStateChange(MyOrderState state, int eventType)
	{
		switch (eventType)
		{
			// An order update re-reads the current order from state and reloads its merchant.
			case MyOrderStateChangeManager.EVENT_UPDATE_ORDER:
			{
				// Takes the order from the passed state rather than from any earlier response.
				shoppingCartOrder = state.getCurrentOrder();
				getMerchantDetails(shoppingCartOrder);
			}
			break;
			default:
				break;
		}
	}
}
