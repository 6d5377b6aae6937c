/*
 * Collects a verification code for the pay-your-friend transaction held as the current transaction
 * of the MyOrder singleton, then confirms that transaction. A tap on the confirm button stores the
 * typed code on the transaction and sends the confirm request while a progress dialog shows. The
 * outcome goes back to the calling screen through the activity result: RESULT_OK on success, or
 * RESULT_CANCELED with an "error" extra. The activity then finishes.
 */
package nl.mividex.lib.ui.v2.options.confirm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.paymentprovider.v2.minitix.MOPayYourFriendTransaction;
import nl.mividex.lib.ui.v2.MOBaseActivity;

public class PayYourFriendConfirmationActivity extends MOBaseActivity implements View.OnClickListener {

    private EditText payYourFriendConfirmationCode;
    private MOPayYourFriendTransaction transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payyourfriend_confirmation_fragment);

        payYourFriendConfirmationCode = (EditText) findViewById(R.id.confirmation_code);

        findViewById(R.id.confirm).setOnClickListener(this);

        // The cast needs the current transaction to be a MOPayYourFriendTransaction; any other
        // type throws ClassCastException here.
        transaction = (MOPayYourFriendTransaction) MyOrder.getInstance().getCurrentTransaction();
    }

    @Override
    public void onClick(View view) {
        // Stores the code on the transaction before confirming, and the field's text is passed as
        // is, including an empty string.
        transaction.setVerifyCode(payYourFriendConfirmationCode.getText().toString());
        confirmTransactionForP2F();
    }

    private void confirmTransactionForP2F() {
        showProgressDialog();

        transaction.confirm(new Response.Listener() {
                                @Override
                                public void onResponse(Object response) {
                                    dismissProgressDialog();
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError(error.getMessage());
                        dismissProgressDialog();
                        Intent data = new Intent();
                        // Every failure returns the same incorrect-code message to the caller,
                        // whatever the VolleyError holds; the error's own message goes only to
                        // onError.
                        data.putExtra("error", getString(R.string.verificationcodeincorrect));
                        setResult(RESULT_CANCELED, data);
                        finish();
                    }
                },
                this);
    }

}
