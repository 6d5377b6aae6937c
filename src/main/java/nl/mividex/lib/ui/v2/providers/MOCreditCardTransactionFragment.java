/*
 * Runs a card payment screen that takes a card typed in, scanned with card.io, or picked from the
 * stored cards the transaction holds. At start it creates a credit-card transaction for the
 * provider type and fetches a client token through performTransaction, which also sets up the
 * BraintreeFragment. A new card is tokenized through Braintree, and the nonce comes back through a
 * listener. A stored card sends its alias in place of a nonce. postNonceToServer then sets the
 * price, nonce, number, CVC, save flag and encoded device data on the transaction and confirms it.
 * The fields transaction, mBraintreeFragment and storedCreditCard carry this state between the
 * callbacks.
 */
package nl.mividex.lib.ui.v2.providers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.interfaces.ConfigurationListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PaymentMethodNonce;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.BTCreditCard;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPrice;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;
import nl.mividex.lib.paymentprovider.v2.creditcard.MOCreditCardTransaction;
import nl.mividex.lib.ui.v2.MOTransactionFragment;
import nl.mividex.lib.utils.MOAnalyticsActionName;
import nl.mividex.lib.utils.MOAnalyticsCategoryName;
import nl.mividex.lib.utils.MOAnalyticsLableName;
import nl.mividex.lib.utils.MOAnalyticsScreenName;
import nl.mividex.lib.utils.MyOrderUtils;
import nl.mividex.lib.utils.PriceUtils;

public class MOCreditCardTransactionFragment extends MOTransactionFragment implements View.OnClickListener {
    /**
     * onActivityResult matches this code to tell a card.io scan result from other activity
     * results.
     */
    private static int MYORDER_SCAN_REQUEST_CODE = 100;

    /**
     * Read from the arguments under the PaymentProvider simple name, and passed to MyOrder to
     * create the transaction.
     */
    private String providerType;
    private TextView creditCardNumberTxt;
    private TextView expirationYear;
    private TextView expirationMonth;
    private TextView cvcNumber;
    private Button payButton;
    private TextView amount;
    private TextView currency;
    private View scanButton;
    private CheckBox selectScan;
    private View storeCardView;
    private CheckBox storeCard;
    private LinearLayout storedCardView;
    private View creditCardFields;
    /**
     * Built once, on the first client-token response. While it is null, startPayment fetches a
     * token before doing anything else.
     */
    private BraintreeFragment mBraintreeFragment;
    /**
     * The stored card the user picked in the list; null means the typed or scanned card fields are
     * used. Its CVC is copied in from the row's CVV field just before paying.
     */
    private BTCreditCard storedCreditCard;

    private MOCreditCardTransaction transaction;
    private DataCollector mBraintreeData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.credit_card_fragment, container, false);
        currency = v.findViewById(R.id.currency);
        amount = v.findViewById(R.id.amount);
        setTitle(R.string.creditcard);
        creditCardNumberTxt = v.findViewById(R.id.cc_number);
        expirationMonth = v.findViewById(R.id.ex_month);
        expirationYear = v.findViewById(R.id.ex_year);
        cvcNumber = v.findViewById(R.id.cc_cvc);
        payButton = v.findViewById(R.id.fill_wallet);
        creditCardFields = v.findViewById(R.id.credit_card_fields);
        storeCardView = v.findViewById(R.id.store_card_layout);
        storeCard = v.findViewById(R.id.store_credit_card);
        selectScan = v.findViewById(R.id.select_scan);
        scanButton = v.findViewById(R.id.scan_credit_card);
        storedCardView = v.findViewById(R.id.stored_card_layout);
        scanButton.setOnClickListener(this);
        selectScan.setOnClickListener(this);
        payButton.setOnClickListener(this);
        // With an order, the amount is fixed to the order's display price and locked. Without one,
        // the user types the amount, and postNonceToServer parses it into the price.
        currency.setText(PriceUtils.getCurrencySymbol(getCurrencyCode()));
        if (getOrder() != null) {
            amount.setText(MyOrderUtils.roundNumber(getActivity(), Double.valueOf(getOrder().getDisplayPrice())));
            amount.setEnabled(false);
            payButton.setText(R.string.pay);
        }

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        logEvent(MOAnalyticsCategoryName.CHARGE.getName(), MOAnalyticsActionName.PAYMENT_AGREED.getName(), MOAnalyticsLableName.CREDITCARD.getName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order may be missing; getOrder() being null later picks the "charge completed"
        // message over "payment completed".
        if (getArguments() != null) {
            this.providerType = getArguments().getString(PaymentProvider.class.getSimpleName());
            MOOrder order = (MOOrder) getArguments().getSerializable(MOOrder.class.getSimpleName());
            setOrder(order);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MyOrder myorder = MyOrder.getInstance();
        // The cast assumes the provider type yields a credit-card transaction. Passing false only
        // fetches the token and draws the stored cards; it does not start a payment.
        transaction = (MOCreditCardTransaction) myorder.newTransactionForProvider(providerType);
        getClientToken(false);
    }

    @Override
    public void onClick(View v) {
        // Scanning drops any stored-card choice. The refresh runs right away, not after the scan
        // returns, so the main pay button shows again at once.
        if (v.getId() == R.id.scan_credit_card || v.getId() == R.id.select_scan) {
            selectScan.setChecked(true);
            storedCreditCard = null;
            scanCreditCard();
            refreshStoredCardView();
        } else {
            // All five fields must be filled. When a verify listener is registered and an order
            // exists, the inherited listener is handed over for verification; otherwise payment
            // starts directly.
            if (!TextUtils.isEmpty(amount.getText().toString()) && !TextUtils.isEmpty(creditCardNumberTxt.getText().toString())
                    && !TextUtils.isEmpty(expirationMonth.getText().toString()) && !TextUtils.isEmpty(expirationYear.getText().toString())
                    && !TextUtils.isEmpty(cvcNumber.getText().toString())) {

                if (MyOrder.getInstance().getVerifyPaymentOrderListener() != null && getOrder() != null) {
                    MyOrder.getInstance().getVerifyPaymentOrderListener().verifyOrder(listener);
                } else {
                    this.startPayment();
                }
            } else {
                this.showError(getString(R.string.lblrequiredfield));
            }
        }
    }

    // Keeps the first six and last four digits, masking the rest with '*'
    private String maskNumber(String number) {
        // Numbers of ten characters or fewer, or null, come back unchanged. For
        // "4111111111111111", rangeStart is 6 and rangeEnd is 12, so six stars give
        // "411111******1111".
        if (number != null && number.length() > 10) {
            int rangeStart = 6;
            int rangeEnd = number.length() - 4;

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < rangeEnd - rangeStart; i++) {
                builder.append("*");
            }
            String mask = builder.toString();

            String maskedNumber = number.substring(0, rangeStart) + mask + number.substring(rangeEnd);
            number = maskedNumber;
        }
        return number;
    }

    public void getClientToken(final boolean startPayment) {
        // The listener runs when the token request answers. The token it reads comes from the
        // transaction's data, so the transaction must exist first, which onActivityCreated
        // ensures.
        this.performTransaction(transaction, new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                if (mBraintreeFragment == null) {
                    try {
                        // Braintree tokenization needs this fragment. The listener added next
                        // receives the nonce that Card.tokenize produces later.
                        mBraintreeFragment = BraintreeFragment.newInstance(getActivity(), transaction.getMobtData().getToken());
                        mBraintreeFragment.addListener(new PaymentMethodNonceCreatedListener() {
                            @Override
                            public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                                // A typed card sends its masked number and a null CVV, so
                                // postNonceToServer leaves the transaction's CVC unset.
                                postNonceToServer(paymentMethodNonce.getNonce(), maskNumber(creditCardNumberTxt.getText().toString()), null);
                            }
                        });
                        mBraintreeFragment.addListener(new ConfigurationListener() {
                            @Override
                            public void onConfigurationFetched(Configuration configuration) {
                                Log.e("TRANS", "GOT CONFIG!!");
                            }
                        });

                    } catch (InvalidArgumentException e) {
                        // A rejected token clears the fragment, closes the dialog and returns
                        // before any payment, so the next startPayment tries again.
                        e.printStackTrace();
                        mBraintreeFragment = null;
                        dismissProgressDialog();
                        showError(e.getMessage());
                        return;
                    }
                }

                if (mBraintreeData == null) {
                    mBraintreeData = new DataCollector();
                }

                dismissProgressDialog();

                // When true, the card fields are tokenized at once, which is how startPayment
                // resumes after it had to fetch a token first.
                if (startPayment) {
                    configureCreditCard();
                }
                refreshStoredCardView();

            }
        });
    }

    /**
     * Rebuilds every stored-card row on each call; removeAllViews first keeps rows from piling up.
     * Each row is tagged with its card so the click handler can tell which card was tapped.
     */
    private void refreshStoredCardView() {
        if (transaction.getMobtData().getCreditCards().size() > 0) {
            storedCardView.removeAllViews();
            for (BTCreditCard card : transaction.getMobtData().getCreditCards()) {
                View view = View.inflate(getActivity(), R.layout.saved_card_layout, null);
                TextView textView = view.findViewById(R.id.stored_card_key);
                textView.setText(card.getName());
                view.setTag(card);

                // Aliases are compared without case. Only the selected row opens its pay view with
                // a CVV field, unticks the scan option and hides the main pay button.
                if (storedCreditCard != null && storedCreditCard.getCcAlias().equalsIgnoreCase(card.getCcAlias())) {
                    CheckBox checkBox = view.findViewById(R.id.use_stored_card);

                    view.findViewById(R.id.cvv_number).setTag(storedCreditCard);
                    view.findViewById(R.id.pay_view).setVisibility(View.VISIBLE);
                    selectScan.setChecked(false);
                    payButton.setVisibility(View.GONE);
                    view.findViewById(R.id.pay_with_card).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The CVV field is looked up in the pay button's parent, so each row
                            // reads its own field.
                            EditText cvv = ((ViewGroup)view.getParent()).findViewById(R.id.cvv_number);
                            if (storedCreditCard != null) {
                                if (TextUtils.isEmpty(amount.getText().toString())) {
                                    showError(getString(R.string.amountrequired));
                                } else if (TextUtils.isEmpty(cvv.getText().toString())) {
                                    showError(getString(R.string.cvvrequired));
                                } else {
                                    storedCreditCard.setCvcNumber(cvv.getText().toString());

                                    // Same verify-or-pay choice as the main pay button, reached
                                    // here only after an amount and a CVV are present.
                                    if (MyOrder.getInstance().getVerifyPaymentOrderListener() != null && getOrder() != null) {
                                        MyOrder.getInstance().getVerifyPaymentOrderListener().verifyOrder(listener);
                                    } else {
                                        startPayment();
                                    }
                                }
                            }
                        }
                    });

                    checkBox.setChecked(true);
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BTCreditCard btCreditCard = (BTCreditCard) view.getTag();
                        // Tapping the selected card again clears the choice; tapping another card
                        // selects it. The refresh below then redraws every row to match.
                        if (storedCreditCard != null && storedCreditCard.getCcAlias().equalsIgnoreCase(btCreditCard.getCcAlias())) {
                            storedCreditCard = null;
                        } else {
                            storedCreditCard = btCreditCard;
                            CheckBox checkBox = view.findViewById(R.id.use_stored_card);
                            checkBox.setChecked(!checkBox.isChecked());
                        }

                        refreshStoredCardView();
                    }
                });

                storedCardView.addView(view);
            }
            storedCardView.setVisibility(View.VISIBLE);
        } else {
            storedCardView.setVisibility(View.GONE);
        }

        // With no card selected, the main pay button comes back, since a selected row had hidden
        // it.
        if (storedCreditCard == null) {
            payButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void startPayment() {
        // The order of checks matters. With no Braintree fragment, a token is fetched first, and
        // the typed card is tokenized after it only when no stored card is selected. A selected
        // stored card sends its alias as the nonce, its name as the number, and its CVC. An empty
        // token forces a refetch before tokenizing.
        if (mBraintreeFragment == null) {
            getClientToken(storedCreditCard == null);
        } else if (storedCreditCard != null) {
            this.postNonceToServer(storedCreditCard.getCcAlias(), storedCreditCard.getName(), storedCreditCard.getCvcNumber());
        } else if (TextUtils.isEmpty(transaction.getMobtData().getToken())) {
            getClientToken(true);
        } else {
            configureCreditCard();
        }
    }

    private void configureCreditCard() {
        // Nothing happens when there is no token. The expiry goes to the builder as "month/year",
        // and only when a month was entered.
        if (!TextUtils.isEmpty(transaction.getMobtData().getToken())) {
            this.showProgressDialog();
            CardBuilder cardBuilder = new CardBuilder();
            cardBuilder.cvv(cvcNumber.getText().toString());
            if (!TextUtils.isEmpty(expirationMonth.getText().toString())) {
                cardBuilder.expirationDate(expirationMonth.getText().toString()+"/"+expirationYear.getText().toString());
            }
            cardBuilder.cardNumber(creditCardNumberTxt.getText().toString());

            // Returns before the nonce exists. The nonce listener set in getClientToken carries on
            // to postNonceToServer, and the progress dialog stays open until the confirm callback
            // closes it.
            Card.tokenize(mBraintreeFragment, cardBuilder);
        }
    }

    private void postNonceToServer(String paymentMethodNonce, String cNumber, String cvvNumber) {
        // With an order, its price is used. Otherwise the amount text is parsed in the device
        // locale and paired with the screen's currency code.
        if (order != null) {
            transaction.setPrice(getOrder().getPrice());
        } else {
            double price = Double.valueOf(MyOrderUtils.getLocaleAmount(amount.getText().toString()));
            transaction.setPrice(new MOPrice(price, getCurrencyCode()));
        }

        // The CVC and number are set only when present, so a call without them leaves earlier
        // values on the transaction untouched.
        if (!TextUtils.isEmpty(cvvNumber)) {
            transaction.setCvcNumber(cvvNumber);
        }

        if (!TextUtils.isEmpty(cNumber)) {
            transaction.setNumber(cNumber);
        }
        transaction.setPaymentNonce(paymentMethodNonce);

        boolean cardAlreadySaved = false;
        if (transaction.getMobtData().getCreditCards().size() > 0) {
            for (BTCreditCard  card : transaction.getMobtData().getCreditCards()) {
                // Names shorter than four characters are skipped, so the substring calls below
                // cannot fail.
                if (card.getName().length() < 4) {
                    continue;
                }
                String firstFourPrefixCardNum = card.getName().substring(0, 4);
                String lastFourSuffixCardNum = card.getName().substring((card.getName().length() - 4), card.getName().length());
                String cardScanValue = creditCardNumberTxt.getText().toString();
                // A card counts as already stored when the number field starts with a stored
                // name's first four characters and ends with its last four. A name that starts
                // with "4111" and ends with "1111" matches "4111111111111111", which turns off
                // saving even if the box is ticked.
                if (cardScanValue.startsWith(firstFourPrefixCardNum) && cardScanValue.endsWith(lastFourSuffixCardNum)) {
                    cardAlreadySaved = true;
                    break;
                }
            }
            transaction.setSaveAlias(cardAlreadySaved ? false : storeCard.isChecked());
        } else {
            transaction.setSaveAlias(storeCard.isChecked());
        }

        if (mBraintreeData == null) {
            mBraintreeData = new DataCollector();
        }
        // Device data arrives asynchronously. Confirmation happens only inside this callback,
        // after the data is set on the transaction.
        DataCollector.collectDeviceData(mBraintreeFragment, new BraintreeResponseListener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    // The UTF-8 bytes are encoded as URL-safe Base64 without padding before they
                    // are stored on the transaction.
                    String deviceData = new String(Base64.encode(s.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING));
                    transaction.setDeviceData(deviceData);
                    confirmTransaction(transaction, new Response.Listener() {
                        @Override
                        public void onResponse(Object o) {
                            dismissProgressDialog();

                            Bundle arg = new Bundle();
                            // The confirmed transaction goes to the success callback under the
                            // MOTransaction class name as key, together with its info text.
                            arg.putSerializable(MOTransaction.class.getName(), transaction);

                            mCallback.onPaymentSuccess(transaction.getInfo(), arg, getOrder() == null ? getString(R.string.chargecompleted) : getString(R.string.paymentcompleted));
                        }
                    });
                } catch (Exception ex) {
                    // Any failure, including in encoding or confirming, shows the message and
                    // leaves the screen through a back press.
                    showError(ex.getMessage());
                    getActivity().onBackPressed();
                }
            }
        });
    }

    public void scanCreditCard(){
        Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);
        // Asks card.io to require an expiry and a CVV and to skip the postal code. The result
        // returns to onActivityResult under MYORDER_SCAN_REQUEST_CODE.
        scanIntent.putExtra("io.card.payment.requireExpiry", true);
        scanIntent.putExtra("io.card.payment.requireCVV", true);
        scanIntent.putExtra("io.card.payment.requirePostalCode", false);
        startActivityForResult(scanIntent, MYORDER_SCAN_REQUEST_CODE);
    }

    @Override
    public void onResume() {
        super.onResume();
        logScreenName(MOAnalyticsScreenName.CREDIT_CARD.getName());
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MYORDER_SCAN_REQUEST_CODE) {
            // A scan result fills the card fields and reveals the option to store the card; this
            // is the only place that option is shown.
            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");
                creditCardNumberTxt.setVisibility(View.VISIBLE);
                scanButton.setVisibility(View.GONE);
                creditCardFields.setVisibility(View.VISIBLE);
                StringBuilder cCardNumber = new StringBuilder();
                cCardNumber.append(scanResult.getFormattedCardNumber());
                // card.io's formatted number has spaces between the digit groups, so "4111 1111
                // 1111 1111" is stored as "4111111111111111" for tokenizing and the stored-card
                // match.
                creditCardNumberTxt.setText(scanResult.getFormattedCardNumber().replaceAll("\\s+", ""));
                cCardNumber.delete(0, cCardNumber.length());
                creditCardNumberTxt.setBackgroundResource(R.drawable.spinner);
                creditCardNumberTxt.setCompoundDrawables(null,null,null,null);

                StringBuilder expiry = new StringBuilder();
                expiry.append(scanResult.expiryMonth);
                expirationMonth.setText(expiry);
                expiry.delete(0, expiry.length());
                expiry.append(scanResult.expiryYear);
                expirationYear.setText(expiry);
                expiry.delete(0, expiry.length());
                StringBuilder cvvCode = new StringBuilder();
                cvvCode.append(scanResult.cvv);
                cvcNumber.setText(cvvCode);
                cvvCode.delete(0, cvvCode.length());
                storeCardView.setVisibility(View.VISIBLE);

            } else if (resultCode == Activity.RESULT_CANCELED) {
                creditCardNumberTxt.setText("");
                expirationMonth.setText("");
                cvcNumber.setText("");
                expirationYear.setText("");
            }
        }
    }

}
