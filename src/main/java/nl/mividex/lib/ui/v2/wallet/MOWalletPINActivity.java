/*
 * Hosts the PIN entry screen and drives a small state machine over the purpose constants.
 * setPurpose swaps in an entry fragment with matching texts. The fragment calls onPINEntryComplete
 * when all digits are in, and that method decides the next purpose and whether the entry is valid.
 * Creating or updating stores the first PIN and switches to the repeat step, where the second
 * entry must equal it. The purpose and the stored PIN are kept in the saved instance state, and
 * the close button ends the activity with RESULT_CANCELED.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import nl.mividex.lib.R;
import nl.mividex.lib.ui.v2.MOBaseActivity;
import nl.mividex.lib.ui.v2.MyOrderFragment;

public class MOWalletPINActivity extends MOBaseActivity implements MOWalletPINEntryFragment.OnPINEntryCompleteListener, View.OnClickListener {

    public static final String EXTRA_PURPOSE = "EXTRA_PURPOSE";
    public static final int PURPOSE_CREATE_PIN = 0;
    public static final int PURPOSE_REPEAT_PIN = 1;
    public static final int PURPOSE_UPDATE_PIN = 2;
    public static final int PURPOSE_AUTHENTICATE_PIN = 3;

    /**
     * Current step; it decides both the texts shown and how onPINEntryComplete treats a finished
     * PIN.
     */
    private int purpose;
    /**
     * First PIN from the create or update step, compared with the entry in the repeat step.
     */
    private String PINtoRepeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallet_pin);

        findViewById(R.id.close).setOnClickListener(this);

        if (savedInstanceState != null) {
            // The fragment manager restores the shown fragment; only the state is taken back here.
            purpose = savedInstanceState.getInt("STATE_PURPOSE", PURPOSE_AUTHENTICATE_PIN);
            PINtoRepeat = savedInstanceState.getString("STATE_PIN_TO_REPEAT");
        } else {
            // An intent without the extra selects authentication.
            setPurpose(getIntent().getIntExtra(EXTRA_PURPOSE, PURPOSE_AUTHENTICATE_PIN));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("STATE_PURPOSE", purpose);
        outState.putString("STATE_PIN_TO_REPEAT", PINtoRepeat);
    }

    /**
     * Each call replaces the shown fragment, which clears any digits entered. Unknown values only
     * store the purpose and leave the current fragment in place.
     */
    public void setPurpose(int purpose) {
        this.purpose = purpose;
        MyOrderFragment fragment = null;

        Bundle args = new Bundle();

        switch (purpose) {
            case PURPOSE_CREATE_PIN:
            case PURPOSE_UPDATE_PIN:
                // Updating asks for the new PIN as creating does.
                fragment = new MOWalletPINEntryFragment();
                args.putString(MOWalletPINEntryFragment.EXTRA_TITLE_TEXT, getString(R.string.smartwalletcreatepintitle));
                args.putString(MOWalletPINEntryFragment.EXTRA_DETAIL_TEXT, getString(R.string.smartwalletcreatepindetail));
                break;

            case PURPOSE_REPEAT_PIN:
                fragment = new MOWalletPINEntryFragment();
                args.putString(MOWalletPINEntryFragment.EXTRA_TITLE_TEXT, getString(R.string.smartwalletrepeatpintitle));
                args.putString(MOWalletPINEntryFragment.EXTRA_DETAIL_TEXT, getString(R.string.smartwalletrepeatpindetail));
                break;

            case PURPOSE_AUTHENTICATE_PIN:
                fragment = new MOWalletPINEntryFragment();
                args.putString(MOWalletPINEntryFragment.EXTRA_TITLE_TEXT, "Authenticate PIN");
                args.putString(MOWalletPINEntryFragment.EXTRA_DETAIL_TEXT, "You need a PIN");
                break;

            default:
                break;
        }

        if(fragment != null) {
            fragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment, fragment).commit();
        }
    }

    @Override
    public boolean onPINEntryComplete(String PIN) {
        // Returning false makes the entry fragment shake and clear the digits.
        boolean valid = true;

        switch (purpose) {
            case PURPOSE_CREATE_PIN:
            case PURPOSE_UPDATE_PIN:
                // Stored before setPurpose replaces the fragment, so the repeat step has a value
                // to compare against.
                PINtoRepeat = PIN;
                setPurpose(PURPOSE_REPEAT_PIN);
                break;
            case PURPOSE_REPEAT_PIN:
                // Example: a first entry of 1234 and a repeat of 1243 give false; the purpose
                // stays at repeat, so the next attempt is compared with 1234 again. If no PIN was
                // stored, the comparison with null gives false.
                valid = PIN.equals(PINtoRepeat);
                break;
            case PURPOSE_AUTHENTICATE_PIN:
                // Authentication accepts any completed PIN here.
                break;
            default:
                // Unknown purposes reject every PIN.
                valid = false;
                break;
        }

        return valid;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if(viewId == R.id.close) {
            setResult(RESULT_CANCELED);
            finish();
        }

    }
}
