/*
 * Shows the last confirmation step of the wallet migration in one of two modes chosen by a boolean
 * argument: confirming that the new terms were rejected, or accepting them with a separate terms
 * checkbox. The texts and image are picked once in onCreateView. The mode is kept in a field so
 * that onClick can route the confirm button. Results go out through the inherited
 * stateChangeListener or the inherited updateWallet call.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import nl.mividex.lib.R;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;
import nl.mividex.lib.wirecard.MOWirecard;

public class MOWalletMigrationConfirmationFragment extends BaseMigrationConfirmFragment implements View.OnClickListener {

    private Button confirmButton;
    private CheckBox wirecardTermsCheckBox;
    /**
     * Read from the arguments in onCreateView; it decides both the texts shown and which branch
     * the confirm button takes.
     */
    private boolean confirmingRejection;
    public static final String EXTRA_CONFIRMING_REJECTION = "EXTRA_CONFIRMING_REJECTION";

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_migration_confirmation, container, false);
                TextView titleTextView = (TextView) view.findViewById(R.id.titleLabel);
        TextView detailTextView = (TextView) view.findViewById(R.id.detailLabel);
        ImageView infoImageView = (ImageView) view.findViewById(R.id.infoImage);

        // The fragment must have an argument bundle before its view is built; a bundle without
        // this key selects the accepting mode.
        confirmingRejection = getArguments().getBoolean(EXTRA_CONFIRMING_REJECTION, false);

        wirecardTermsCheckBox = (CheckBox) view.findViewById(R.id.wirecardTermsSwitch);
        confirmButton = (Button) view.findViewById(R.id.confirmButton);

        if(confirmingRejection){
            view.findViewById(R.id.wirecardTermsLayout).setVisibility(View.GONE);
            infoImageView.setImageResource(R.drawable.img_functions_unavailable);
            titleTextView.setText(R.string.smartwallettermsnotacceptedtitle);
            detailTextView.setText(R.string.smartwallettermsnotaccepteddetail);
            confirmButton.setText(R.string.smartwallettermsnotacceptedconfirm);
        }else{
            titleTextView.setText(R.string.smartwallettermsacceptingtitle);
            // The detail text depends on whether the device qualifies for contactless payments.
            detailTextView.setText(MOWirecard.isDeviceEligibleForContactlessPayments(getActivity()) ?
                    R.string.smartwallettermsacceptingdetailNFC :
                    R.string.smartwallettermsacceptingdetailnoNFC);

            infoImageView.setImageResource(R.drawable.img_functions_available);
            confirmButton.setText(R.string.next);
            // Only the accepting mode listens to the checkbox, because the rejection mode hides
            // its layout.
            wirecardTermsCheckBox.setOnClickListener(this);
            TextView wirecardTermsTextView = (TextView) view.findViewById(R.id.wirecardTermsLabel);
            wirecardTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());
            wirecardTermsTextView.setText(MyOrderUtils.spannableStringBuilderWithWirecardTerms(getActivity()));
        }

        confirmButton.setOnClickListener(this);
        // In rejection mode the button works at once; in accepting mode it stays disabled until
        // the terms box is ticked.
        confirmButton.setEnabled(confirmingRejection);

        return view;
    }

    @Override
    public void onClick(View view) {
        int viewID = view.getId();

        if (viewID == R.id.wirecardTermsSwitch) {
            // Evaluated again on every tap, so unticking the box disables the button again.
            confirmButton.setEnabled(wirecardTermsCheckBox.isChecked());
        }
        if (viewID == R.id.confirmButton) {
            if(confirmingRejection){
                // A rejection finishes the migration with false and passes the same arguments on.
                stateChangeListener.onStateChange(MyOrderStateEnum.MIGRATE_WALLET_FINISHED, false, getArguments());
            }else if(wirecardTermsCheckBox.isChecked()) {
                // The accepting path passes null, while the terms screen passes the newsletter
                // choice to the same call.
                updateWallet(null);
            } else {
                // An unticked terms box reports a cancel with true.
                stateChangeListener.onStateChange(MyOrderStateEnum.MIGRATE_WALLET_CANCELED, true, getArguments());
            }
        }
    }
}
