/*
 * Shows the new terms with three checkboxes (two sets of terms and a newsletter) and one accept
 * button. Only the first terms box gates the button. On accept, the second terms box decides the
 * path: without it the host activity is asked to confirm a rejection, and with it the inherited
 * updateWallet runs with the newsletter choice. The host activity must implement
 * OnFragmentStateChangeListener, which is checked in onAttach, and that reference carries the
 * rejection request.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

public class MOWalletMigrationTermsFragment extends BaseMigrationConfirmFragment implements View.OnClickListener{

    private CheckBox myOrderTermsCheckBox;
    private CheckBox wirecardTermsCheckBox;
    private CheckBox newsletterCheckBox;

    private Button acceptNewTermsButton;
    /**
     * Set in onAttach from the host activity; inside this class this declaration hides the
     * inherited field of the same name.
     */
    private OnFragmentStateChangeListener stateChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_migration_new_terms, container, false);

        myOrderTermsCheckBox = (CheckBox) view.findViewById(R.id.myorderTermsSwitch);
        myOrderTermsCheckBox.setOnClickListener(this);
        TextView myOrderTermsTextView = (TextView) view.findViewById(R.id.myorderTermsLabel);
        // The label carries link spans, and LinkMovementMethod makes those links respond to taps.
        myOrderTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        myOrderTermsTextView.setText(MyOrderUtils.spannableStringBuilderWithMyOrderTerms(getActivity()));

        wirecardTermsCheckBox = (CheckBox) view.findViewById(R.id.wirecardTermsSwitch);
        wirecardTermsCheckBox.setOnClickListener(this);
        TextView wirecardTermsTextView = (TextView) view.findViewById(R.id.wirecardTermsLabel);
        wirecardTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        wirecardTermsTextView.setText(MyOrderUtils.spannableStringBuilderWithWirecardTerms(getActivity()));

        // The newsletter box has no listener; it is only read when accepting.
        newsletterCheckBox = (CheckBox) view.findViewById(R.id.newsletterCheckBox);

        acceptNewTermsButton = (Button) view.findViewById(R.id.acceptNewTermsButton);
        acceptNewTermsButton.setOnClickListener(this);
        // Starts disabled because the first terms box starts unticked.
        acceptNewTermsButton.setEnabled(false);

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
    public void onClick(View view) {
        int viewID = view.getId();

        if(viewID == R.id.myorderTermsSwitch)  {
            // Only the first terms box enables the accept button; the second box is read only at
            // click time.
            acceptNewTermsButton.setEnabled(myOrderTermsCheckBox.isChecked());
        }

        // The first box is checked again here, so the accept branch does not depend on the
        // button's enabled state alone.
        if((viewID == R.id.acceptNewTermsButton) && myOrderTermsCheckBox.isChecked()) {

            // An unticked second box leads to the rejection confirmation step instead of a wallet
            // update.
            if(!wirecardTermsCheckBox.isChecked()) {
                if(stateChangeListener != null) stateChangeListener.onStateChange(MyOrderStateEnum.MIGRATE_WALLET_CONFIRM_REJECTION, true, getArguments());
            } else {
                // The newsletter choice is passed as the argument of the update.
                updateWallet(newsletterCheckBox.isChecked());
            }
        }
    }
}
