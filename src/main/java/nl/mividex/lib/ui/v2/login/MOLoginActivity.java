/*
 * Hosts the login flow in a single fragment container. It starts on the username screen, or on the
 * code verification screen when the launching intent sets START_LOGIN_VERIFICATION. Fragments
 * report progress through onStateChange. VERIFY_USERNAME swaps in the verification fragment,
 * MIGRATE_WALLET starts wallet migration for a result, and FINISH_LOGIN returns RESULT_OK with the
 * launching intent, which on the verification path carries the session. mContent tracks the
 * fragment on screen, so back presses and preLogin can act on its type.
 */
package nl.mividex.lib.ui.v2.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.v2.MOBaseActivity;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.ui.v2.wallet.MOWalletMigrationActivity;
import nl.mividex.lib.utils.MyOrderStateEnum;

/**
 * MO Login Activity
 */
public class MOLoginActivity extends MOBaseActivity implements OnFragmentStateChangeListener, View.OnClickListener {

    /**
     * Boolean intent extra key. When it is true, onCreate opens the verification screen instead of
     * the username screen.
     */
    public static String START_LOGIN_VERIFICATION = "startLoginVerification";

    /**
     * Request code for wallet migration. Any result for it ends this activity.
     */
    private static final int REQUEST_TO_MIGRATE_WALLET = 1;

    /**
     * Fragment currently placed in R.id.fragment: either one created here or the one restored
     * after recreation.
     */
    private MyOrderFragment mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mologin);

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        final boolean showVerifyScreen = getIntent().getBooleanExtra(START_LOGIN_VERIFICATION, false);
        // The verify flag is checked first, so a recreated activity launched with it replaces any
        // restored fragment with a new verification fragment.
        if (showVerifyScreen) {
            mContent = new MOLoginVerificationFragment();
        }
        else if (savedInstanceState != null
                && getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof MyOrderFragment) {
            // The restored fragment is already in place.
            mContent = (MyOrderFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
            // Returning here skips the transaction below, so the restored fragment keeps its state
            // instead of being replaced.
            return;
        }
        else if (mContent == null) {
            // Default first screen.
            mContent = new MOLoginUsernameFragment();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Animations are set before replace so that they apply to this transaction.
        ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
        ft.replace(R.id.fragment, mContent).commit();
    }

    @Override
    public void onStateChange(MyOrderStateEnum state, boolean supportBack, Bundle fragmentArguments) {
        switch (state) {
            case VERIFY_USERNAME:
                mContent = new MOLoginVerificationFragment();
                // Replaced without adding to the back stack; going back is handled by
                // onBackPressed instead.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment, mContent).commit();
                break;
            case MIGRATE_WALLET:
                final Intent intent = new Intent(MOLoginActivity.this, MOWalletMigrationActivity.class)
                        .putExtra("EXTRA_USER_IS_LOGGING_IN", true)
                        .putExtra("SHOW_MIGRATION_INFO_SCREEN", true);
                startActivityForResult(intent, REQUEST_TO_MIGRATE_WALLET);
                break;
            case FINISH_LOGIN:
                // The launching intent is returned as result data, so extras put on getIntent() by
                // a fragment, such as the verified session, reach the caller.
                setResult(RESULT_OK, getIntent());
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back from verification builds a fresh username fragment, because no transaction here
        // adds to the back stack. Back from any other screen leaves the activity.
        if (mContent instanceof MOLoginVerificationFragment) {
            mContent = new MOLoginUsernameFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, mContent).commit();
        }
        else {
            super.onBackPressed();
        }
    }

    public void preLogin(View v) {
        // Does nothing unless the username screen is showing.
        if (mContent instanceof MOLoginUsernameFragment) {
            ((MOLoginUsernameFragment)mContent).preLogin(v);
        }
    }

    public void close(View v) {
        finish();
    }

    public void back(View v) {
        onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Migration ends login whatever its result code, and no result is set here.
        if(requestCode == REQUEST_TO_MIGRATE_WALLET) {
            finish();
        }
        else if (resultCode == RESULT_OK && requestCode == MOLoginUsernameFragment.REQUEST_TO_REGISTER) {
            setResult(RESULT_OK);
            finish();
        }

        // Called after the checks, even when finish() has already run, so the base class still
        // sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    public void onClick(View view) {
        // Back goes through onBackPressed, so the verification-to-username rule also applies to
        // the toolbar button.
        if (view.getId() == R.id.back) {
            back(view);
        }
        else if(view.getId() == R.id.close) {
            close(view);
        }
    }
}
