/*
 * Presents one PIN prompt: a title and detail taken from the arguments, a PIN entry view set to
 * four digits, and a keypad whose buttons feed that view. When the view reports a complete PIN,
 * the host activity judges it; onAttach requires that activity to implement
 * OnPINEntryCompleteListener. A false answer shakes and clears the entry. Button labels become the
 * keys sent, so the digit buttons' texts define the characters of the PIN.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import nl.mividex.lib.R;
import nl.mividex.lib.ui.v2.MyOrderFragment;

public class MOWalletPINEntryFragment extends MyOrderFragment implements MOWalletPINEntryView.OnPINChangedListener {
    private MOWalletPINEntryView pinEntryView;
    private TextView titleText;
    private TextView detailText;
    private OnPINEntryCompleteListener listener;

    public static final String EXTRA_TITLE_TEXT = "EXTRA_TITLE_TEXT";
    public static final String EXTRA_DETAIL_TEXT = "EXTRA_DETAIL_TEXT";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_pin, container, false);

        pinEntryView = (MOWalletPINEntryView) view.findViewById(R.id.pinEntryView);
        pinEntryView.setOnPINChangedListener(this);
        pinEntryView.setUseFourDigitPIN(true);

        // The arguments must be set before the view is built; missing keys give empty texts.
        Bundle args = getArguments();

        titleText = (TextView) view.findViewById(R.id.titleText);
        titleText.setText(args.getString(EXTRA_TITLE_TEXT, ""));

        detailText = (TextView) view.findViewById(R.id.detailText);
        detailText.setText(args.getString(EXTRA_DETAIL_TEXT, ""));

        for (int buttonId : new int[]{  R.id.pinButton1, R.id.pinButton2, R.id.pinButton3,
                                        R.id.pinButton4, R.id.pinButton5, R.id.pinButton6,
                                        R.id.pinButton7, R.id.pinButton8, R.id.pinButton9,
                                        R.id.pinButton0, R.id.pinButtonBackspace }) {
            View button = view.findViewById(buttonId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any view that is not a Button is treated as backspace, so every digit key
                    // must be a Button and the backspace control must not be.
                    if (v instanceof Button) {
                        pinEntryView.sendKey(((Button) v).getText().toString());
                    }
                    else {
                        pinEntryView.sendBackspace();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception

        if (activity instanceof OnPINEntryCompleteListener) {
            listener = (OnPINEntryCompleteListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPINEntryCompleteListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Requested on each start so that the entry view holds focus when the screen shows.
        pinEntryView.requestFocus();
    }

    @Override
    public void onPINChanged(MOWalletPINEntryView PINEntryView, boolean complete) {
        // Incomplete changes, such as each single digit, are ignored.
        if (complete) {
            // The listener may replace this fragment before it returns, as the PIN activity does
            // when it moves to the repeat step.
            if (!listener.onPINEntryComplete(PINEntryView.getPIN())) {
                resetWithAnimation();
            }
        }
    }

    /**
     * Disables the view while the shake starts, then enables and clears it right away, so the
     * digits are gone while the animation still plays.
     */
    private void resetWithAnimation() {
        pinEntryView.setEnabled(false);
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        pinEntryView.startAnimation(shake);
        pinEntryView.setEnabled(true);
        pinEntryView.reset();
    }

    /**
     * Implemented by the host activity; it returns whether the finished PIN is accepted.
     */
    protected interface OnPINEntryCompleteListener {
        public boolean onPINEntryComplete(String PIN);
    }

}
