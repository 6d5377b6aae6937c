/*
 * Base for migration confirmation screens. It runs the wallet migration and reports each outcome
 * to the host activity as a MyOrderStateEnum state. updateWallet first makes sure the email is
 * verified. If it is not, it launches MOUpdateEmailActivity and resumes from onActivityResult.
 * Otherwise it refreshes the wallets, and checkForProfile then picks the next step from the user
 * details and the primary wallet. The progress dialog opened in updateWallet stays up across the
 * chained requests and is dismissed by whichever branch ends the chain. Hosts must implement
 * OnFragmentStateChangeListener, which onAttach enforces.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.model.MOUser;
import nl.mividex.lib.model.MOWallet;
import nl.mividex.lib.model.MOWalletsResponse;
import nl.mividex.lib.ui.v2.MOUpdateEmailActivity;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

public class BaseMigrationConfirmFragment extends MyOrderFragment {

    /**
     * Request code that onActivityResult matches to know the email verification screen returned.
     */
    private static final int REQUEST_TO_VERIFY_EMAIL = 1111;
    /**
     * Protected so subclasses can report their own states to the same host.
     */
    protected OnFragmentStateChangeListener stateChangeListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time rather than at the first state change if the host cannot receive
        // states.
        if (!(activity instanceof OnFragmentStateChangeListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentStateChangeListener");
        }
        stateChangeListener = (OnFragmentStateChangeListener) activity;
    }

    /**
     * A null newsLetter means no newsletter choice was made. The value is passed unchanged to
     * checkForProfile and the migration call.
     */
    protected void updateWallet(final Boolean newsLetter) {
        // When the email is unverified nothing runs here. The flow restarts from onActivityResult
        // once verification returns OK.
        if (verifyEmailOrAlreadyVerified()) {
            showProgressDialog();
            MyOrder.getInstance().updateWallets(new Response.Listener<MOWalletsResponse>() {
                        @Override
                        public void onResponse(MOWalletsResponse response) {
                            // The dialog is left showing because checkForProfile continues the
                            // chain with another request.
                            checkForProfile(newsLetter);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgressDialog();
                            showError(error.getMessage());
                        }
                    },

                    getActivity());
        }
    }


    /**
     * Returns true only when the email is already verified. Otherwise it launches the verification
     * screen, passing the transfer-detail text under EMAIL_INFO_TEXT, and returns false.
     */
    private boolean verifyEmailOrAlreadyVerified(){
        if (!MyOrder.getInstance().isEmailVerified()){
            Intent intent = new Intent(getActivity(), MOUpdateEmailActivity.class);
            intent.putExtra("EMAIL_INFO_TEXT",getString(R.string.smartwalletverifytransferdetail));
            startActivityForResult(intent,REQUEST_TO_VERIFY_EMAIL);
            return false;
        }else{
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a non-OK result, is ignored. The restart passes null, so
        // checkForProfile will not mark the newsletter as changed.
        if (requestCode==REQUEST_TO_VERIFY_EMAIL && resultCode== Activity.RESULT_OK){
            updateWallet(null);
        }
    }

    /**
     * Expects the progress dialog to be showing already. checkForProfile calls it only for an MTX
     * primary wallet whose balance is not above zero.
     */
    protected void migrateWithoutTransferringBalance(final MOWallet primaryWallet,Boolean newsLetter) {
        MyOrder.getInstance().migrateToVIAS(false, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        dismissProgressDialog();
                        // From checkForProfile the balance is at most zero. So 0.0 gives the
                        // "transferred" message, and a non-zero balance such as -2.5 gives the
                        // "refund created" message.
                        if (primaryWallet != null && primaryWallet.getBalance().doubleValue() != 0.0) {
                            showSuccess(getString(R.string.smartwalletrefundcreatedsuccess), true);
                        } else {
                            showSuccess(getString(R.string.smartwallettransferredsuccess), true);
                        }

                        // Writes into the fragment's own argument bundle when one exists, so
                        // START_AUTO_INFO_PAGE stays in those arguments for later reads.
                        Bundle arg = getArguments();
                        if(arg==null){
                            arg = new Bundle();
                        }
                        arg.putBoolean("START_AUTO_INFO_PAGE",true);
                        stateChangeListener.onStateChange(MyOrderStateEnum.MIGRATE_WALLET_FINISHED,false,arg);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        showError(error.getMessage());
                    }
                },

                getActivity(),newsLetter);
    }

    /**
     * Used when the user has no primary wallet. It ends the flow with MIGRATE_WALLET_FINISHED
     * using the unchanged arguments, which may be null.
     */
    protected void createSmartWallet(){
        MyOrder.getInstance().createSmartWallet(new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        dismissProgressDialog();
                        stateChangeListener.onStateChange(MyOrderStateEnum.MIGRATE_WALLET_FINISHED,false,getArguments());
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        showError(error.getMessage());
                    }
                },

                getActivity());
    }

    /**
     * Decides the next migration step from the user's names and the primary wallet. If a name is
     * missing, it asks for the name first. For an MTX wallet with a positive balance, it goes to
     * the transfer screen. For an MTX wallet with no positive balance, it migrates directly. With
     * no wallet, it creates one. For any other wallet, it finishes.
     */
    protected void checkForProfile(final Boolean newsLetter){
        MyOrder.getInstance().getUserDetails(new Response.Listener<MOUser>() {
            @Override
            public void onResponse(MOUser response) {
                // Either name being empty routes to the name screen. The fetched user object
                // travels in the arguments so that screen can use it.
                if (TextUtils.isEmpty(response.getFirstName()) || TextUtils.isEmpty(response.getLastName())) {
                    dismissProgressDialog();
                    Bundle args = getArguments();
                    if (args == null) {
                        args = new Bundle();
                    }

                    args.putSerializable(MOUser.class.getSimpleName(), response);
                    if(newsLetter!=null){
                        // The extra flag lets later screens tell "no choice" apart from an
                        // explicit false newsletter value.
                        args.putBoolean("newsLetterChanged",true);
                        args.putBoolean("newsLetter",newsLetter);
                    }
                    stateChangeListener.onStateChange(MyOrderStateEnum.MIGRATE_WALLET_FILL_USER_FIRST_NAME, false, args);
                } else {
                    final MOWallet primaryWallet = MyOrder.getInstance().getPrimaryWallet();
                    if (primaryWallet!=null && primaryWallet.isMTXWallet()) {
                        // For example, a balance of 5.00 must be transferred first, so the
                        // transfer screen is shown, while 0.0 migrates straight away.
                        if (primaryWallet.getBalance().doubleValue() > 0.0) {
                            dismissProgressDialog();
                            stateChangeListener.onStateChange(MyOrderStateEnum.MIGRATE_WALLET_TRANSFER, false, getArguments());
                        } else {
                            migrateWithoutTransferringBalance(primaryWallet,newsLetter);
                        }
                    } else {
                        // No wallet at all means one is created. A wallet that is not MTX has
                        // nothing to migrate, so the flow finishes.
                        if (primaryWallet==null){
                            createSmartWallet();
                        }else {
                            dismissProgressDialog();
                            stateChangeListener.onStateChange(MyOrderStateEnum.MIGRATE_WALLET_FINISHED,false,getArguments());
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                showError(error.getMessage());
            }
        },getActivity());
    }
}
