/*
 * Collects a 12-character charge code typed across three boxes and submits it as a card
 * transaction. onCreate reads the provider type and the optional order from the arguments, then
 * asks MyOrder for a matching transaction. onCreateView wires text watchers that move focus
 * between the boxes and enable the button only when the joined code is 12 characters long. onClick
 * either hands off to a registered order verifier or calls startPayment. The response callback in
 * startPayment reports success to the hosting activity, which must implement
 * MOPaymentStateListener.
 */
package nl.mividex.lib.ui.v2.providers;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPaymentResponse;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;
import nl.mividex.lib.paymentprovider.v2.card.MOCardTransaction;
import nl.mividex.lib.ui.v2.MOTransactionFragment;
import nl.mividex.lib.ui.v2.wallet.MOPaymentStateListener;
import nl.mividex.lib.utils.MOAnalyticsActionName;
import nl.mividex.lib.utils.MOAnalyticsCategoryName;
import nl.mividex.lib.utils.MOAnalyticsLableName;
import nl.mividex.lib.utils.MOAnalyticsScreenName;

public class MOCardTransactionFragment extends MOTransactionFragment implements View.OnClickListener {


    /**
     * The three boxes whose text, joined in the order code1, code2, code3, forms the charge code.
     */
    private TextView code1;
    private TextView code2;
    private TextView code3;
    private Button button;
    /**
     * Created in onCreate for the provider type. startPayment sets its code, and it is passed to
     * the activity in the success bundle.
     */
    private MOCardTransaction transaction;
    private String providerType;


    @Override
    public void onResume() {
        super.onResume();
        logScreenName(MOAnalyticsScreenName.CHARGE_CARD.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.card_fragment, container, false);

        code1 = (EditText) v.findViewById(R.id.charge_code1);
        code2 = (TextView) v.findViewById(R.id.charge_code2);
        code3 = (TextView) v.findViewById(R.id.charge_code3);

        setTitle(R.string.card);

        button = (Button) v.findViewById(R.id.fill_wallet);
        button.setOnClickListener(this);
        // The button starts disabled, and only validateVerificationCode enables it.
        button.setEnabled(false);

        // With an order present, the button reads as pay and the info text is hidden. Without one,
        // the screen keeps its charge wording.
        if (getOrder() != null) {
            button.setText(R.string.pay);
            v.findViewById(R.id.infotext).setVisibility(View.GONE);
        }

        code1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing a fourth character moves focus to the next box and re-checks the full
                // code.
                if (code1.getText().toString().length() == 4) {
                    code2.requestFocus();
                    validateVerificationCode();
                } else if (code1.getText().toString().length() == 0) {
                    code1.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        code2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the second box sends focus back to the first, so deleting walks
                // backward through the boxes.
                if (code2.getText().toString().length() == 4) {
                    code3.requestFocus();
                    validateVerificationCode();
                } else if (code2.getText().toString().length() == 0) {
                    code1.requestFocus();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        code3.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The last box has no next box, so it re-checks the code after every change.
                if (code3.getText().toString().length() == 0) {
                    code2.requestFocus();
                }
                validateVerificationCode();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return v;
    }

    private void validateVerificationCode() {
        // Only the joined length is checked. For example, 4+4+4 gives 12 and enables the button,
        // while 4+4+3 gives 11 and disables it. The characters themselves are not checked.
        if (getVerificationCode().length() == 12) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are keyed by class simple names. Without arguments, providerType stays null
        // when the transaction is requested below.
        if (getArguments() != null) {
            providerType = getArguments().getString(PaymentProvider.class.getSimpleName());
            MOOrder order = (MOOrder) getArguments().getSerializable(MOOrder.class.getSimpleName());
            setOrder(order);
        }
        // The cast requires the provider to return a card transaction for this provider type.
        transaction = (MOCardTransaction) MyOrder.getInstance().newTransactionForProvider(providerType);
    }


    @Override
    public void onClick(View v) {
        // Each box only has to be non-empty here, a looser test than the 12-character rule that
        // enables the button.
        if (!TextUtils.isEmpty(code1.getText().toString()) && !TextUtils.isEmpty(code2.getText().toString()) &&
                !TextUtils.isEmpty(code3.getText().toString())) {
            // When an order exists and a verifier is registered, the inherited listener is passed
            // to that verifier instead of starting payment directly.
            if (MyOrder.getInstance().getVerifyPaymentOrderListener() != null && getOrder() != null) {
                MyOrder.getInstance().getVerifyPaymentOrderListener().verifyOrder(listener);
            } else {
                startPayment();
            }
        } else {
            showError(getResources().getString(R.string.charge_code_missing));
        }

    }

    private String getVerificationCode() {
        return code1.getText().toString() + code2.getText().toString() + code3.getText().toString();
    }

    @Override
    protected void startPayment() {
        logEvent(MOAnalyticsCategoryName.CHARGE.getName(), MOAnalyticsActionName.CHARGE_CARD.getName(), MOAnalyticsLableName.CHARGE.getName());
        // The code is read from the boxes at send time, not cached from the earlier validation.
        transaction.setCode(getVerificationCode());

        performTransaction(transaction, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // The progress dialog is dismissed for any response, but success is reported only
                // for an MOPaymentResponse.
                dismissProgressDialog();

                if (response instanceof MOPaymentResponse) {
                    MOPaymentResponse chargeCardResponse = (MOPaymentResponse) response;
                    Bundle arg = new Bundle();
                    // The transaction is stored under the MOTransaction class name. The success
                    // message divides the amount by 100, so 1250 is shown as 12.5 through the
                    // string resource.
                    arg.putSerializable(MOTransaction.class.getName(), transaction);

                    // The payment-agreed event is logged only for a plain charge that has no
                    // order.
                    if (getOrder() == null) {
                        logEvent(MOAnalyticsCategoryName.CHARGE.getName(), MOAnalyticsActionName.PAYMENT_AGREED.getName(), MOAnalyticsLableName.CHARGE.getName());
                    }

                    ((MOPaymentStateListener) getActivity()).onPaymentSuccess(transaction.getInfo(), arg, getString(R.string.chargecardsuccessmessage, (double) chargeCardResponse.getAmount() / 100.0));
                }
            }
        });
    }


}
