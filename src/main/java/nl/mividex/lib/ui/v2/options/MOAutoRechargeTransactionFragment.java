/*
 * Shows and saves a wallet's automatic recharge settings (amount, weekly or monthly period, on/off
 * and bank account), and first walks the user through any missing identity level or bank account.
 * After the activity is created it refreshes the wallets, reads the primary wallet's KYC level and
 * loads the current settings, then chooses an info screen, a KYC upgrade screen or the iDEAL flow.
 * Each launched screen returns through onActivityResult, whose request code decides the next step.
 * Pressing the button validates the form, asks for a mandate, and saves the settings, with
 * verification if the server requires it. The outcome goes to the host activity's
 * MOPaymentStateListener. Static flags carry a started iDEAL flow across pause and resume.
 */
package nl.mividex.lib.ui.v2.options;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOKYCLevel;
import nl.mividex.lib.model.MOMandate;
import nl.mividex.lib.model.MOTransactionStatus;
import nl.mividex.lib.model.MOWallet;
import nl.mividex.lib.model.MOWalletSetting;
import nl.mividex.lib.model.MOWalletsResponse;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;
import nl.mividex.lib.paymentprovider.v2.auto.MOAutoRechargeTransaction;
import nl.mividex.lib.ui.v2.MOInformationActivity;
import nl.mividex.lib.ui.v2.MOTransactionFragment;
import nl.mividex.lib.ui.v2.wallet.MOPaymentStateListener;
import nl.mividex.lib.ui.v2.wallet.MOWalletCombinedProfileActivity;
import nl.mividex.lib.ui.v2.wallet.MOWalletMandateActivity;
import nl.mividex.lib.utils.MOAnalyticsScreenName;
import nl.mividex.lib.utils.PriceUtils;

public class MOAutoRechargeTransactionFragment extends MOTransactionFragment
		implements View.OnClickListener {
	
	private static final int KYC_UPGRADE_REQUEST_CODE = 1015;

	private static final int PRE_BANK_ACCOUNT_KYC_UPGRADE_REQUEST_CODE = 1016;

	private static final int PRE_KYC_UPGRADE_INFO_REQUEST_CODE = 1013;

	private static final int PRE_BANK_ACCOUNT_INFO_REQUEST_CODE = 1014;	

	private static final int IDEAL_PAYMENT_START_REQUEST_CODE = 9;

	private LinearLayout amountAndPeriodLayout;
	
	private Spinner amountSpinner, periodSpinner;
	
	private ArrayAdapter<String> periodAdapter;
	
	private CheckBox activeCheckBox;
	
	private EditText bankAccountView;
	
	private EditText iBanPrefixView;
	
	private Button btnNext;

	private CheckBox moreThan18Checkbox;

	private String finalIBANAccountNumber;

	private MOPaymentStateListener mCallback;
	
	private String providerType;
	
	private MOAutoRechargeTransaction transaction;

	private MOWalletSetting walletSetting;

	/**
	 * Evaluated when the fragment object is constructed, so the primary wallet must already be
	 * available then; getKYCLevel replaces it after the wallets are refreshed.
	 */
	private MOKYCLevel kycLevel = MyOrder.getInstance().getPrimaryWallet()
			.getKycLevel(MyOrder.getInstance().getKYCLevels());
	
	/**
	 * Static handle to the live instance, set in onCreate and cleared in onDestroy.
	 */
	public static MOAutoRechargeTransactionFragment moAutoTransactionFragment;
	
	/**
	 * Set in onPause after startIDEALTransaction, so the next onResume reloads the settings to see
	 * whether the iDEAL flow added an account number.
	 */
	private static boolean wasWaitingForIdealTransaction = false;

	/**
	 * Static because it is read from the settings callback; that callback ignores responses that
	 * arrive while the fragment is paused.
	 */
	private static boolean isResumed;

	private static boolean startIdealTransaction = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The action button starts disabled and is only enabled while the age checkbox is checked.
		View v = inflater.inflate(R.layout.auto_recharge_fragment, container, false);
		amountAndPeriodLayout = (LinearLayout) v.findViewById(R.id.amountAndPeriodLayout);
		amountSpinner = (Spinner) v.findViewById(R.id.amountSpinner);
		periodSpinner = (Spinner) v.findViewById(R.id.periodSpinner);
		activeCheckBox = (CheckBox) v.findViewById(R.id.activeCheckBox);
		bankAccountView = (EditText) v.findViewById(R.id.bankAccountView);
		iBanPrefixView = (EditText) v.findViewById(R.id.iBanPrefix);
		btnNext = (Button) v.findViewById(R.id.okButton);
		btnNext.setOnClickListener(this);
		btnNext.setEnabled(false);
		moreThan18Checkbox = (CheckBox) v.findViewById(R.id.morethan18checkbox); 
		moreThan18Checkbox.setOnCheckedChangeListener(moreThan18CheckChangeListener);
		ArrayAdapter<String> amountAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item);
		amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Six entries, positions 0 to 5, in the same order that getAmount and getPosition use.
		for(int i = 0; i <= 5; i++){
			amountAdapter.add(PriceUtils.getString(getCurrencyCode(), getAmount(i)));
		}
		amountSpinner.setAdapter(amountAdapter);
		periodAdapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item);
		periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Index 0 is weekly and index 1 is monthly, matching getPositionForChargePeriod; the
		// adapter is attached to the spinner only in setViews, once settings have loaded.
		periodAdapter.add(getString(R.string.perweek));
		periodAdapter.add(getString(R.string.permonth));
		activeCheckBox.setOnCheckedChangeListener(isAutoChargeEnabledListener);
		return v;

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		moAutoTransactionFragment = this;
		if(getArguments() != null){
			providerType = getArguments().getString(PaymentProvider.class.getSimpleName());
		}
	}
	@Override
	public void onDestroy() {
		// Only clear the static handle if it still points at this instance, so destroying an older
		// instance cannot clear a newer one's reference.
		if (moAutoTransactionFragment == this) {
			moAutoTransactionFragment = null;
		}
		super.onDestroy();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(transaction == null){
			transaction = (MOAutoRechargeTransaction) MyOrder.getInstance().newTransactionForOption(providerType);
		}
			// Every attach of the view reloads wallets and settings; false means the
			// pre-bank-account info screen has not been shown yet.
			getKYCLevel(false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (MOPaymentStateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MOPaymentStateListener");
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.automaticcharge);
		isResumed = true;
		if (wasWaitingForIdealTransaction) {
			getAccountSettings(false);
		}
	}
	@Override
	public void onPause() {
		isResumed = false;
		super.onPause();
		// startIDEALTransaction sets this flag just before the iDEAL activity covers this one, so
		// the pause that follows turns it into the waiting flag.
		if(startIdealTransaction){
			wasWaitingForIdealTransaction = true;
			startIdealTransaction = false;
		}		
	}
	/**
	 * Refreshes the wallets, then continues to getAccountSettings only for a primary wallet that
	 * is present and not an MTX wallet; otherwise the flow stops after the progress dialog closes.
	 * infoScreenShown is passed through unchanged. On error the message is shown and the screen is
	 * left.
	 */
	private void getKYCLevel(final boolean infoScreenShown){
		showProgressDialog();
		MyOrder.getInstance().updateWallets(new Response.Listener<MOWalletsResponse>() {
			@Override
			public void onResponse( MOWalletsResponse response) {
				dismissProgressDialog();
				MOWallet primaryWallet = MyOrder.getInstance().getPrimaryWallet();
				if(primaryWallet != null && !primaryWallet.isMTXWallet()){
					kycLevel = primaryWallet.getKycLevel(MyOrder.getInstance().getKYCLevels());				
					getAccountSettings(infoScreenShown);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				if (getActivity() != null) {
					showError(error.getMessage());
					getActivity().onBackPressed();
				}
			}
		}, getActivity());
		// Logged when the request is sent, not when it answers.
		logScreenName(MOAnalyticsScreenName.AUTOMATIC_CHARGE.getName());
	}
	
	/**
	 * Loads the current settings and routes the flow. If the KYC level allows auto recharge, a
	 * missing account number opens the bank-account info screen. Otherwise, below level 2 (or with
	 * no level) it opens the KYC info screen when there is no account, or the upgrade screen
	 * directly when there is one. At level 2 or above with no account it does one of three things:
	 * it reports cancellation if an iDEAL flow has just returned, opens the info screen if not yet
	 * shown, or starts iDEAL. With an account present the form stays open for editing.
	 */
	private void getAccountSettings(final boolean infoScreenShown){
		showProgressDialog();
		transaction.getAccountSettings(new Response.Listener<MOWalletSetting>() {
			@Override
			public void onResponse( MOWalletSetting response) {
				dismissProgressDialog();
				// The progress dialog is dismissed first so it never stays open, even when the
				// response is dropped for a detached or paused fragment.
				if (getActivity() == null || isResumed == false) {
					return;
				}
				walletSetting = response;
				setViews();
				if(kycLevel != null && kycLevel.isAutoRechargeAllowed()){
					if(TextUtils.isEmpty(walletSetting.getAccountNumber())){
						startInfoActivity(PRE_BANK_ACCOUNT_INFO_REQUEST_CODE);
					}
				}else{
					// The level is read again from the primary wallet rather than from the cached
					// field.
					MOKYCLevel level = MyOrder.getInstance().getPrimaryWallet().getKycLevel(MyOrder.getInstance().getKYCLevels());
					if(level == null || level.getLevel() < 2){
						if(TextUtils.isEmpty(walletSetting.getAccountNumber())){
							startInfoActivity(PRE_KYC_UPGRADE_INFO_REQUEST_CODE);
						}else{
							startKYCUpgradeActivity(KYC_UPGRADE_REQUEST_CODE);
						}	    			
					}
					else {
						if(TextUtils.isEmpty(walletSetting.getAccountNumber())){
							// The iDEAL flow came back but the account is still empty, so the flag
							// is cleared and the flow ends as cancelled instead of looping back
							// into iDEAL.
							if(wasWaitingForIdealTransaction){
								wasWaitingForIdealTransaction = false;
								Bundle arg = new Bundle();
				    			arg.putSerializable(MOTransaction.class.getName(),transaction);
				    			mCallback.onPaymentCancelled(transaction.getInfo(), arg);
							}else if(!infoScreenShown){
								startInfoActivity(PRE_BANK_ACCOUNT_INFO_REQUEST_CODE);						
							}else{
								startIDEALTransaction();
							}
						}
						else if(TextUtils.isEmpty(walletSetting.getErrorCode())){
							// carry on with auto charge options
						}
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				if (getActivity() != null) {
					showError(error.getMessage());
					getActivity().onBackPressed();
				}
			}
		}, getActivity());
	}

	/**
	 * Fills the form from walletSetting. An account longer than 10 characters is split: the first
	 * 9 characters go into the visible prefix field, and the rest become a hint with all but the
	 * last 3 replaced by '*'. For an 18-character account that gives a 9-character prefix and a
	 * hint of 6 stars plus 3 characters.
	 */
	private void setViews(){
		String bankAccountNumber = walletSetting.getAccountNumber();
		if(!TextUtils.isEmpty(bankAccountNumber) && bankAccountNumber.length() > 10){
			StringBuilder builder = new StringBuilder();
			String bankAccountWithoutiBan = bankAccountNumber.substring(9,bankAccountNumber.length());
			int charLength = bankAccountWithoutiBan.length();
			String lastChars = bankAccountWithoutiBan.substring(charLength-3, charLength);
			for(int i=0; i<bankAccountWithoutiBan.substring(0, charLength-3).length(); i++){
				builder.append("*");
			}
			builder.append(lastChars);
			bankAccountView.setHint(builder.toString());
			iBanPrefixView.setVisibility(View.VISIBLE);
			iBanPrefixView.setText(bankAccountNumber.substring(0, 9));
		}
		// The stored amount is snapped down to a spinner bucket; for example 6000 selects position
		// 1, shown as 5000.
		amountSpinner.setSelection(getPosition(Long.valueOf(walletSetting.getAmount())));
		periodSpinner.setAdapter(periodAdapter);
		periodSpinner.setSelection(getPositionForChargePeriod(walletSetting.isMonthly() ? "mnd" : "wk"));
		activeCheckBox.setChecked(walletSetting.isAutoCharge());
		// The amount and period row is visible only while auto charge is on;
		// isAutoChargeEnabledListener keeps this in step when the box is toggled.
		if(walletSetting.isAutoCharge() == false){
			amountAndPeriodLayout.setVisibility(View.GONE);				
		}else{
			amountAndPeriodLayout.setVisibility(View.VISIBLE);				
		}
	}
	
	@Override
	public void onClick(View v) {
		if (validateAutoChargeDetail()) {
			startMandateProcess();
		}
	}

	private CompoundButton.OnCheckedChangeListener moreThan18CheckChangeListener  = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				btnNext.setEnabled(true);
			}else{
				btnNext.setEnabled(false);
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener isAutoChargeEnabledListener  = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				amountAndPeriodLayout.setVisibility(View.VISIBLE);
			}else{
				amountAndPeriodLayout.setVisibility(View.GONE);
			}
		}
	};

	private void startMandateProcess() {
		if (walletSetting == null) {
			showError(getString(R.string.systemerror));
			return;
		}
		// Copies the form into walletSetting before sending. finalIBANAccountNumber was set by
		// validateAutoChargeDetail when an account is stored, and is left unchanged otherwise.
		walletSetting.setAccountNumber(finalIBANAccountNumber);
		walletSetting.setMonthly(isMonthly());
		walletSetting.setAmount(getAmount(amountSpinner.getSelectedItemPosition()));
		walletSetting.setAutoCharge(activeCheckBox.isChecked());
		performTransaction(transaction, new Response.Listener() {

			@Override
			public void onResponse(Object response) {
				// Only a mandate response moves the flow on; the progress dialog is dismissed for
				// any response.
				if (response instanceof MOMandate) {
					proccessMandateResponse((MOMandate) response);
				}
				dismissProgressDialog();
			}
		});
	}

	private void proccessMandateResponse(MOMandate moMandate) {
		// A null mandate flag counts as not required, which goes straight to saving. The mandate
		// screen's accepted result comes back as CONFIRM_MANDATE_REQUEST_CODE and then saves.
		if (moMandate.getMandateRequired() != null && moMandate.getMandateRequired()) {
			Intent intent = new Intent(getActivity(),
					MOWalletMandateActivity.class);
			intent.putExtra("EXTRA_TERMS_TEXT",
					moMandate.getMandateText());
			startActivityForResult(intent, CONFIRM_MANDATE_REQUEST_CODE);
		} else {
			startSaveMinitix();
		}

	}

	/**
	 * Saves walletSetting. If the server asks for verification, the returned transaction id is
	 * stored on the transaction and a confirm-only verification screen opens; its result completes
	 * the flow in onActivityResult. Otherwise success is reported at once. On error the message is
	 * shown and the user stays on the form.
	 */
	private void startSaveMinitix() {
		dismissProgressDialog();
		transaction.updateAccountSettings(walletSetting, new Response.Listener<MOTransactionStatus>() {
			@Override
			public void onResponse(MOTransactionStatus response) {
				dismissProgressDialog();
				if (response.getVerifyRequired() != null &&response.getVerifyRequired()) {
					Intent intent = new Intent(getActivity(),
							OTAEmailOrPhoneVerificationActivity.class);
					intent.putExtra(
							"functionalName",
							getString(R.string.automaticcharge));
					transaction.setTransactionId(response.getTransactionId());
					intent.putExtra("CONFIRM_ONLY", true);
					startActivityForResult(intent, CONFIRM_MINITIX_REQUEST_CODE);
				} else {
					Bundle arg = new Bundle();
	    			arg.putSerializable(MOTransaction.class.getName(),transaction);
	    			mCallback.onPaymentSuccess(transaction.getInfo(), arg, getString(R.string.automaticchargecomplete));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dismissProgressDialog();
				showError(error.getMessage());
			}
		}, getActivity());
	}
	
	/**
	 * Returns true only when the account field is not empty, the entered account matches the
	 * stored one (if any) and the age box is checked; each failure shows its own error.
	 */
	private boolean validateAutoChargeDetail() {
		boolean validationStatus = false;
		if (bankAccountView.length() == 0) {
			showError(getString(R.string.notfilledin, getString(R.string.bankaccountlabel)));
		}else {
			if(walletSetting != null && !TextUtils.isEmpty(walletSetting.getAccountNumber())){
				// Rebuilds the full number as prefix, then zero padding up to the stored tail
				// length, then the typed text, and compares it to the stored number ignoring case.
				// Example: a 9-character stored tail and 7 typed characters get 2 zeros in
				// between.
				StringBuilder sb = new StringBuilder();
				sb.append(iBanPrefixView.getText().toString());	
				String bankAccountNumber = walletSetting.getAccountNumber();
				String bankAccountWithoutiBan = bankAccountNumber.substring(9,bankAccountNumber.length());
				int bankAccountChars = bankAccountView.getText().toString().trim().length();
				int bankAccountWithoutIBanChars = bankAccountWithoutiBan.length();
				if(bankAccountChars != bankAccountWithoutIBanChars){
					for(int i=0; i<bankAccountWithoutIBanChars-bankAccountChars; i++){
						sb.append("0");
					}
				}
				sb.append(bankAccountView.getText().toString());	
				if(sb.toString().equalsIgnoreCase(walletSetting.getAccountNumber())){
					finalIBANAccountNumber = sb.toString();
				}
				else{
					showError(getString(R.string.ibannotvalid));
					return false;
				}
			}
			if (moreThan18Checkbox.isChecked() ==false) {
				showError(getString(R.string.registerolder18error, getString(R.string.bankaccountlabel)));
			}else{
				validationStatus = true;
			}
		}
		return validationStatus;
	}
	
	/**
	 * Maps a spinner position to an amount in steps of 2500, from 2500 at position 0 to 15000 at
	 * position 5; negative positions give 2500 and positions above 5 give 15000.
	 */
	private long getAmount(int position){
		return position <= 0 
				? 2500 
				: position == 1 
					? 5000 
					: position == 2
						? 7500
						: position == 3
							? 10000
							: position == 4
								? 12500
								: 15000;
	}

	/**
	 * Inverse of getAmount, rounding down to the nearest bucket; anything below 5000 maps to 0 and
	 * anything from 15000 up maps to 5.
	 */
	private int getPosition(long amount){
		return amount < 5000 
				? 0 
				: amount < 7500 
					? 1 
					: amount < 10000
						? 2
						: amount < 12500
							? 3
							: amount < 15000
								? 4
								: 5;
	}
	
	/**
	 * "wk" gives 0 and "mnd" gives 1, ignoring case; any other value falls back to weekly.
	 */
	private int getPositionForChargePeriod(String chargePeriod){
		if(chargePeriod.equalsIgnoreCase("wk"))
			return 0;
		else if(chargePeriod.equalsIgnoreCase("mnd"))
			return 1;
		return 0; // weekly        
	}

	/**
	 * Compares the selected label with the localized strings, so it depends on the period adapter
	 * attached in setViews; a label matching neither string counts as weekly.
	 */
	private boolean isMonthly(){
		String selectedItem = (String) periodSpinner.getSelectedItem();
		if(selectedItem.equalsIgnoreCase(getString(R.string.perweek)))
			return false; // weekly        
		return selectedItem.equalsIgnoreCase(getString(R.string.permonth)) ?  true : false;
	}

	/**
	 * Only PRE_BANK_ACCOUNT_INFO_REQUEST_CODE gets the bank-account text; every other code gets
	 * the combined-profile text. The request code is returned to onActivityResult to choose the
	 * next step.
	 */
	private void startInfoActivity(int requestCode) {
		String title = getString(R.string.automaticcharge);
		String detail;
		if (requestCode == PRE_BANK_ACCOUNT_INFO_REQUEST_CODE)
			detail = getString(R.string.automaticchargeprebankaccountdetail);
		else {
			detail = getString(R.string.automaticchargeprecombinedprofiledetail);
		}

		startActivityForResult(new Intent(getActivity(), MOInformationActivity.class)
		.putExtra("EXTRA_TITLE_TEXT", title)
		.putExtra("EXTRA_DETAIL_TEXT", detail)
		.putExtra("EXTRA_IMAGE_RESOURCE",R.drawable.img_autoreload), requestCode);
	}

	private void startKYCUpgradeActivity(int requestCode){
		MOWallet primaryWallet = MyOrder.getInstance().getPrimaryWallet();
		if (primaryWallet == null) {
			showError(getString(R.string.systemerror));
			getActivity().onBackPressed();			
		}
		else{			
			// The first entry of the upgrade list is taken as the next level; an empty list or a
			// missing wallet shows a system error and leaves the screen.
			List<MOKYCLevel> kycUpgrades = primaryWallet.getKycLevelUpgrades(MyOrder.getInstance().getKYCLevels());
			if(kycUpgrades.size() == 0){
				showError(getString(R.string.systemerror));
				getActivity().onBackPressed();
			}
			else{							
				MOKYCLevel nextKycLevel = kycUpgrades.get(0);
				startActivityForResult(
						new Intent(getActivity(),MOWalletCombinedProfileActivity.class)
						.putExtra("EXTRA_KYC_LEVEL", nextKycLevel)
						.putExtra("EXTRA_TITLE_TEXT", getString(R.string.automaticchargeprofiletitle))
						.putExtra("EXTRA_DETAIL_TEXT", getString(R.string.automaticchargeprofiledetail))
						,requestCode);
			}			
		}		
	}

	private void startIDEALTransaction(){
		// Started with startActivity, so no result comes back here; the pause and resume flags
		// carry the return instead.
		Intent autoIDealFlowIntent = new Intent( getActivity(), AutoIDealFlowActivity.class);
		autoIDealFlowIntent.putExtra("amount", 10.00);
		startActivity(autoIDealFlowIntent);
		startIdealTransaction = true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling any launched screen clears both iDEAL flags and ends the flow as cancelled,
		// with a null bundle.
		if (resultCode == Activity.RESULT_CANCELED) {
			wasWaitingForIdealTransaction = false;
			startIdealTransaction = false;
			mCallback.onPaymentCancelled(transaction.getInfo(), null);
		} else {
			switch (requestCode) {
			case PRE_BANK_ACCOUNT_INFO_REQUEST_CODE:
				// The user has read the bank-account explanation, so the iDEAL flow starts.
				startIDEALTransaction();				
				break;
			case PRE_KYC_UPGRADE_INFO_REQUEST_CODE:
				MOKYCLevel level = MyOrder.getInstance().getPrimaryWallet().getKycLevel(MyOrder.getInstance().getKYCLevels());
				// The upgrade opens only if the level is still below 2; otherwise nothing more
				// happens.
				if(level == null || level.getLevel() < 2){
					startKYCUpgradeActivity(PRE_BANK_ACCOUNT_KYC_UPGRADE_REQUEST_CODE);					
				}
				break;
			case IDEAL_PAYMENT_START_REQUEST_CODE:
				break;
			case PRE_BANK_ACCOUNT_KYC_UPGRADE_REQUEST_CODE:
				// Reloading with true skips the info screen, so a level of 2 or more with no
				// account goes straight to iDEAL.
				getKYCLevel(true);				
				break;
			// CONFIRM_MANDATE_REQUEST_CODE is the mandate screen, and accepting it proceeds to
			// saving. CONFIRM_MINITIX_REQUEST_CODE is the verification screen, and finishing it
			// completes the flow.
			case CONFIRM_MANDATE_REQUEST_CODE:
				startSaveMinitix();
				break;
			case CONFIRM_MINITIX_REQUEST_CODE:
				Bundle arg = new Bundle();
    			arg.putSerializable(MOTransaction.class.getName(),transaction);
    			mCallback.onPaymentSuccess(transaction.getInfo(), arg, getString(R.string.automaticchargecomplete));
				break;
			case KYC_UPGRADE_REQUEST_CODE:
				// The upgrade screen returned, so the level is read again; true again skips the
				// info screen on the way to iDEAL.
				getKYCLevel(true);				
				break;
			default:
				break;
			}
		}
	}
}
