/*
 * Lets the user choose whether the old wallet balance is transferred or refunded, then runs the
 * migration through migrateToVIAS once the e-mail address is verified. A click stores the choice
 * in transferBalacne and checks verification. If the address still needs verifying, an e-mail
 * activity is started, and onActivityResult later resumes the flow with the stored choice. The
 * choice is saved in the instance state, so it survives recreation while the e-mail screen is
 * open. On success the host activity is told that the migration finished; on failure the error
 * message is shown.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.model.MOWallet;
import nl.mividex.lib.ui.v2.MOUpdateEmailActivity;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

public class MOWalletMigrationTransferFragment extends MyOrderFragment implements View.OnClickListener{

    /**
     * Argument key that is set to true in the bundle passed on with the finished state.
     */
    public static final String START_AUTO_INFO_PAGE = "START_AUTO_INFO_PAGE";
    /**
     * Request code for the e-mail verification activity, matched in onActivityResult.
     */
    private static final int REQUEST_TO_VERIFY_EMAIL = 0;
    private static final String STATE_TRANSFER_BALANCE = "STATE_TRANSFER_BALANCE";
    OnFragmentStateChangeListener stateChangeListener;
    /**
     * True means transfer and false means refund; the value must outlast the round trip through
     * the e-mail activity.
     */
    boolean transferBalacne;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the choice made before recreation, falling back to refund (false) if the
            // key is absent.
            transferBalacne = savedInstanceState.getBoolean(STATE_TRANSFER_BALANCE, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_TRANSFER_BALANCE, transferBalacne);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_migration_transfer, container, false);
        view.findViewById(R.id.transferButton).setOnClickListener(this);
        view.findViewById(R.id.resetTextView).setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception

        if (activity instanceof OnFragmentStateChangeListener) {
            stateChangeListener = (OnFragmentStateChangeListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentStateChangeListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MOWallet primaryWallet = MyOrder.getInstance().getPrimaryWallet();

        // Without a primary wallet the balance label keeps its layout text.
        if(primaryWallet != null) {
            // Refreshed on every resume, so returning from the e-mail screen shows the current
            // balance.
            TextView walletBalanceTextView = (TextView) getView().findViewById(R.id.walletBalanceTextView);
            walletBalanceTextView.setText(MyOrderUtils.getFormattedMoney(getActivity(), primaryWallet.getBalance(), primaryWallet.getCurrency()));
        }
    }

    @Override
    public void onClick(View v) {

        int viewId = v.getId();

        if(viewId == R.id.transferButton) {
            // Stored before verification because, if the e-mail screen opens, onActivityResult
            // needs this value later.
            transferBalacne = true;
            if(verifyEmailOrAlreadyVerified()) {
                finishTransferringBalance(transferBalacne);
            }
        } else if(viewId == R.id.resetTextView) {
            transferBalacne = false;
            if(verifyEmailOrAlreadyVerified()) {
                finishTransferringBalance(transferBalacne);
            }
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data){
        // A cancelled verification does nothing and leaves the user on this screen to choose
        // again.
        if ((requestCode == REQUEST_TO_VERIFY_EMAIL) && (resultCode == Activity.RESULT_OK)) {
            // Checked again; if the address is still unverified, the e-mail screen is started once
            // more.
            if (verifyEmailOrAlreadyVerified()) {
                finishTransferringBalance(transferBalacne);
            }
        }
    }

    /**
     * Returns true only when the address is already verified; otherwise it starts the e-mail
     * activity and returns false, so the caller waits for onActivityResult.
     */
    private boolean verifyEmailOrAlreadyVerified() {

        boolean verified = false;
        // Request e-mail verification if needed
        if (!MyOrder.getInstance().isEmailVerified()) {
            Intent intent = new Intent(getActivity(), MOUpdateEmailActivity.class);
            intent.putExtra("EMAIL_INFO_TEXT", getString(R.string.smartwalletverifytransferdetail));
            startActivityForResult(intent, REQUEST_TO_VERIFY_EMAIL);
        } else {
            verified = true;
        }
        return verified;
    }

    private void finishTransferringBalance(final boolean transferBalance) {

        // The dialog is dismissed in both the success listener and the error listener.
        showProgressDialog();
        MyOrder.getInstance().migrateToVIAS(transferBalance, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                dismissProgressDialog();
                if(transferBalance) {
                    showSuccess(getString(R.string.smartwallettransferredsuccess), true);
                } else {
                    showSuccess(getString(R.string.smartwalletrefundcreatedsuccess), true);
                }

                // When the fragment has no arguments a new bundle is made; otherwise the flag is
                // added to the fragment's own argument bundle.
                Bundle arguments = getArguments();
              if(arguments == null)  {
                  arguments = new Bundle();
              }
              arguments.putBoolean(START_AUTO_INFO_PAGE, true);

                // Reports the finished state with false and with the arguments that carry
                // START_AUTO_INFO_PAGE set to true.
                stateChangeListener.onStateChange(MyOrderStateEnum.MIGRATE_WALLET_FINISHED,
                        false,
                        arguments);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                showError(error.getMessage());
            }
        }, getActivity(), null);
    }

}
