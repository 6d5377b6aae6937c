/*
 * Drives the wallet migration flow one fragment per step, with onStateChange as the entry point
 * used both by this activity and by the fragments. Each call records the previous step in
 * lastState, sets which of the close and back buttons are visible, and replaces the fragment in
 * R.id.fragment; the terminal states finish the activity instead. The launch flags choose the
 * first step, where back navigation leads and whether success is announced. Both states and the
 * button visibilities are saved and restored across recreation.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.v2.MOBaseActivity;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

/**
 * Activity used to handle the wallet migration process
 */
public class MOWalletMigrationActivity extends MOBaseActivity implements OnFragmentStateChangeListener, View.OnClickListener {

    public static final String SHOW_MIGRATION_INFO_SCREEN = "SHOW_MIGRATION_INFO_SCREEN";
    public static final String EXTRA_USER_IS_CONFIRMING_REJECTION = "EXTRA_USER_IS_CONFIRMING_REJECTION";
    public static final String EXTRA_USER_IS_LOGGING_IN = "EXTRA_USER_IS_LOGGING_IN";

    private MyOrderStateEnum lastState;
    private MyOrderStateEnum currentState;
    /**
     * Read once from the launch intent; they steer the start step, back navigation, the logout on
     * close and the success message.
     */
    private boolean userIsLoggingIn;
    private boolean userIsConfirmingRejection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallet_migration);
        userIsLoggingIn = getIntent().getBooleanExtra(EXTRA_USER_IS_LOGGING_IN, false);
        userIsConfirmingRejection = getIntent().getBooleanExtra(EXTRA_USER_IS_CONFIRMING_REJECTION, false);

        findViewById(R.id.closeButton).setOnClickListener(this);
        findViewById(R.id.backButton).setOnClickListener(this);

        // After recreation the restored screen stays, with its state and buttons read back.
        if (savedInstanceState != null) {
            currentState = (MyOrderStateEnum) savedInstanceState.getSerializable("currentState");
            lastState = (MyOrderStateEnum) savedInstanceState.getSerializable("lastState");
            findViewById(R.id.closeButton).setVisibility(savedInstanceState.getInt("closeButton"));
            findViewById(R.id.backButton).setVisibility(savedInstanceState.getInt("backButton"));
        } else if (getIntent().getBooleanExtra(SHOW_MIGRATION_INFO_SCREEN, false)){
            onStateChange(MyOrderStateEnum.MIGRATE_WALLET_INFO, false, getIntent().getExtras());
        } else if (userIsConfirmingRejection){
            onStateChange(MyOrderStateEnum.MIGRATE_WALLET_CONFIRM_REJECTION, false, null);
        } else if (userIsLoggingIn) {
            onStateChange(MyOrderStateEnum.MIGRATE_WALLET_TERMS, false, null);
        } else {
            onStateChange(MyOrderStateEnum.MIGRATE_WALLET_CONFIRM_ACCEPTANCE, false, null);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same keys that onCreate reads back.
        outState.putSerializable("currentState", currentState);
        outState.putSerializable("lastState", lastState);
        outState.putInt("closeButton", findViewById(R.id.closeButton).getVisibility());
        outState.putInt("backButton", findViewById(R.id.backButton).getVisibility());
    }

    @Override
    public void onStateChange(MyOrderStateEnum state, boolean supportBack, Bundle fragmentArguments) {
        MyOrderFragment fragment = null;
        Bundle arguments = new Bundle();

        // A bundle supplied by the caller is used directly, so any flags put in below are written
        // into that bundle.
        if (fragmentArguments != null) {
            arguments = fragmentArguments;
        }

        // Set before the switch, so terminal states also shift currentState into lastState.
        lastState = currentState;
        currentState = state;

        switch (state) {
            case MIGRATE_WALLET_INFO:
                fragment = new MOMigrationInfoFragment();
                findViewById(R.id.closeButton).setVisibility(View.INVISIBLE);
                findViewById(R.id.backButton).setVisibility(View.INVISIBLE);
                break;
            case MIGRATE_WALLET_TERMS:
                fragment = new MOWalletMigrationTermsFragment();
                findViewById(R.id.closeButton).setVisibility(View.VISIBLE);
                findViewById(R.id.backButton).setVisibility(View.INVISIBLE);
                break;
            case MIGRATE_WALLET_CONFIRM_ACCEPTANCE:
                fragment = new MOWalletMigrationConfirmationFragment();
                findViewById(R.id.closeButton).setVisibility(View.VISIBLE);
                findViewById(R.id.backButton).setVisibility(View.INVISIBLE);
                // Both confirmation steps share one fragment; the EXTRA_CONFIRMING_REJECTION flag
                // tells it which variant to show.
                arguments.putBoolean("EXTRA_CONFIRMING_REJECTION", false);
                break;
            case MIGRATE_WALLET_CONFIRM_REJECTION:
                findViewById(R.id.closeButton).setVisibility(View.INVISIBLE);
                findViewById(R.id.backButton).setVisibility(View.VISIBLE);
                fragment = new MOWalletMigrationConfirmationFragment();
                arguments.putBoolean("EXTRA_CONFIRMING_REJECTION", true);
                break;
            case MIGRATE_WALLET_TRANSFER:
                findViewById(R.id.closeButton).setVisibility(View.INVISIBLE);
                findViewById(R.id.backButton).setVisibility(View.INVISIBLE);
                fragment = new MOWalletMigrationTransferFragment();
                break;
            case MIGRATE_WALLET_FILL_USER_FIRST_NAME:
                findViewById(R.id.closeButton).setVisibility(View.INVISIBLE);
                findViewById(R.id.backButton).setVisibility(View.VISIBLE);
                fragment = new MOMigrateUserDetails();
                break;
            case MIGRATE_WALLET_CANCELED:
                setResult(RESULT_CANCELED);
                finish();
                return;
            case MIGRATE_WALLET_FINISHED:
                // The success message is shown only for the plain acceptance flow, when the user
                // is neither logging in nor confirming a rejection.
                if (!userIsLoggingIn && !userIsConfirmingRejection){
                    onSuccess(getString(R.string.smartwalletcreatedsuccess), true);
                }
                // START_AUTO_INFO_PAGE keeps the activity open on the auto info page; without it
                // the flow ends here with RESULT_OK.
                if (arguments != null && arguments.getBoolean("START_AUTO_INFO_PAGE")) {
                    fragment = new MOMigrationAutoInfoFragment();
                } else {
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                break;
            case MIGRATE_WALLET_AUTO_FINISHED:
                // The wallet screen is started with ANIMATE_AUTOMATIC_RELOAD set before this
                // activity finishes.
                if (arguments != null && arguments.getBoolean("START_AUTOMOATIC_CARGE_FLOW")) {
                    Intent load = new Intent(this, MOWalletActivity.class);
                    load.putExtra("ANIMATE_AUTOMATIC_RELOAD", true);
                    startActivity(load);
                }
                setResult(RESULT_OK);
                finish();
                return;
            default:
                break;
        }

        if (fragment != null) {
            fragment.setArguments(arguments);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment, fragment).commit();
        }
    }

    @Override
    public void onClick(View v) {
        // The back button finishes the activity only when handleBackPress reports no in-flow step
        // to return to.
        if (v.getId() == R.id.backButton && handleBackPress()) {
            finish();
        }

        if (v.getId() == R.id.closeButton) {
            closeAction();
        }
    }

    private void closeAction(){
        setResult(RESULT_CANCELED, getIntent());
        // Only a user who is logging in and leaves from the terms step is logged out; every other
        // close just cancels.
        if (userIsLoggingIn && this.currentState == MyOrderStateEnum.MIGRATE_WALLET_TERMS){
            MyOrder.getInstance().logout(this, false);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour runs only when handleBackPress returns true.
        if (handleBackPress()){
            super.onBackPressed();
        }
    }

    /**
     * Returns true when the activity should close normally, and false when the step was handled
     * here by moving to another step, by closing through closeAction or by showing a warning.
     */
    private boolean handleBackPress(){
        boolean fallThrough = false;

        switch (this.currentState){
            case MIGRATE_WALLET_INFO:
            case MIGRATE_WALLET_CONFIRM_REJECTION:
                // Example: a user who is logging in and not confirming a rejection presses back on
                // the rejection confirmation and returns to the terms step; when the activity was
                // opened as a rejection confirmation, it closes instead.
                if (!userIsConfirmingRejection){
                    if (userIsLoggingIn){
                        onStateChange(MyOrderStateEnum.MIGRATE_WALLET_TERMS, false, null);
                    } else {
                        onStateChange(MyOrderStateEnum.MIGRATE_WALLET_CONFIRM_ACCEPTANCE, false, null);
                    }
                } else {
                    fallThrough = true;
                }
                break;
            case MIGRATE_WALLET_TERMS:
                // closeAction already finishes the activity, and returning false keeps the caller
                // from finishing it again.
                closeAction();
                break;
            case MIGRATE_WALLET_TRANSFER:
                // Back is blocked during the transfer; the user only gets a warning.
                onError(getResources().getString(R.string.smartwallettransferwarrining));
                break;
            case MIGRATE_WALLET_FILL_USER_FIRST_NAME:
                // Returns to the step before the name form. Because onStateChange shifts the
                // states, going from CONFIRM_ACCEPTANCE to the name form and pressing back leads
                // to CONFIRM_ACCEPTANCE, with lastState then set to
                // MIGRATE_WALLET_FILL_USER_FIRST_NAME.
                onStateChange(lastState, false, null);
                break;
            default:
                fallThrough = true;
                break;
        }

        return fallThrough;
    }
}
