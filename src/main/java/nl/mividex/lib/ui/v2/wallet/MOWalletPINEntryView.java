/*
 * Shows a PIN as a row of masked input fields (five by default, four after
 * setUseFourDigitPIN(true)) that are filled from outside through sendKey and sendBackspace rather
 * than typed directly. initView inflates the row, chooses the active fields and builds a forward
 * list and a reversed copy of them, then attaches one shared masking method and one shared text
 * watcher to each. On every text change the watcher moves focus to the first empty field and
 * reports to the listener whether the PIN is complete. getPIN and reset read and clear only the
 * active fields.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.mividex.lib.R;

public class MOWalletPINEntryView extends LinearLayout {

    private List<MOWalletPINEntryEditText> allDigits;
    /**
     * Same fields as allDigits in reverse order, so sendBackspace can find the last filled field
     * with a forward loop.
     */
    private List<MOWalletPINEntryEditText> allDigitsReversed;
    private MOWalletPINEntryEditText digit1, digit2, digit3, digit4, digit5;
    private OnPINChangedListener onPINChangedListener;
    /**
     * Starts false, so the constructors build the five-digit layout.
     */
    private boolean useFourDigitPIN;

    /**
     * One instance of each helper is shared by all fields, because neither keeps any state per
     * field.
     */
    private PINTransformationMethod transformationMethod = new PINTransformationMethod();
    private FieldTextWatcher fieldTextWatcher = new FieldTextWatcher();

    public MOWalletPINEntryView(Context context) {
        super(context);
        initView(context);
    }

    public MOWalletPINEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MOWalletPINEntryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void setOnPINChangedListener(OnPINChangedListener onPINChangedListener) {
        this.onPINChangedListener = onPINChangedListener;
    }

    public void setUseFourDigitPIN(boolean useFourDigitPIN) {
        this.useFourDigitPIN = useFourDigitPIN;
        // The field count changes the layout and both lists, so the whole view is rebuilt; fields
        // are re-inflated, so any digits already entered are dropped.
        initView(getContext());
    }

    /**
     * Writes the key into the first empty field; with every field filled, or the view disabled,
     * the key is ignored.
     */
    public void sendKey(String key) {
        if (isEnabled()) {
            for (MOWalletPINEntryEditText digit : allDigits) {
                if (digit.isEmpty()) {
                    digit.setText(key);
                    break;
                }
            }
        }
    }

    /**
     * Clears the last field that has content, e.g. with "12" entered in fields one and two only
     * field two is emptied.
     */
    public void sendBackspace() {
        if (isEnabled()) {
            for (MOWalletPINEntryEditText digit : allDigitsReversed) {
                if (!digit.isEmpty()) {
                    digit.setText("");
                    break;
                }
            }
        }
    }

    private void initView(Context mContext) {
        // Clears the previous inflated row so a rebuild from setUseFourDigitPIN does not stack a
        // second row.
        removeAllViews();

        LinearLayout v = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.view_wallet_pin_entry, null);

        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // findViewById searches the row just added, so these references always point at the
        // current inflation.
        digit1 = (MOWalletPINEntryEditText) findViewById(R.id.digit1);
        digit2 = (MOWalletPINEntryEditText) findViewById(R.id.digit2);
        digit3 = (MOWalletPINEntryEditText) findViewById(R.id.digit3);
        digit4 = (MOWalletPINEntryEditText) findViewById(R.id.digit4);
        digit5 = (MOWalletPINEntryEditText) findViewById(R.id.digit5);

        if (useFourDigitPIN) {
            v.setWeightSum(4.0f);
            allDigits = Arrays.asList(digit1, digit2, digit3, digit4);

            // The fresh layout contains digit5, so it is removed; a weight sum of 4 lets the other
            // four fields share the full width.
            if (v.indexOfChild(digit5) != -1)
                v.removeView(digit5);
        } else {
            v.setWeightSum(5.0f);
            allDigits = Arrays.asList(digit1, digit2, digit3, digit4, digit5);

            // Puts digit5 back if it is absent, and the weight sum of 5 spreads the width over
            // five fields.
            if (v.indexOfChild(digit5) == -1)
                v.addView(digit5);
        }

        allDigitsReversed = new ArrayList<MOWalletPINEntryEditText>(allDigits);

        Collections.reverse(allDigitsReversed);

        // Only active fields get the watcher, so a detached digit5 never triggers focus moves or
        // listener calls.
        for (MOWalletPINEntryEditText digit : allDigits) {
            digit.setTransformationMethod(transformationMethod);
            digit.addTextChangedListener(fieldTextWatcher);
        }
    }

    /**
     * Joins the field texts in order; fields "1","2","","" give "12", so a partly entered PIN
     * comes back shorter.
     */
    public String getPIN() {
        return digit1.getText().toString() +
                digit2.getText().toString() +
                digit3.getText().toString() +
                digit4.getText().toString() +
                (useFourDigitPIN ? "" : digit5.getText().toString());
    }

    public void reset() {
        digit1.getText().clear();
        digit2.getText().clear();
        digit3.getText().clear();
        digit4.getText().clear();
        if (!useFourDigitPIN)
            digit5.getText().clear();

        // Returns focus to the first field so entry restarts at the start.
        digit1.requestFocus();
    }

    private final class FieldTextWatcher implements TextWatcher {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Move focus to the first empty digit; when all are filled, keep the cursor after the last one
            for (MOWalletPINEntryEditText digit : allDigits) {
                if (digit.isEmpty()) {
                    digit.requestFocus();
                    return;
                }
            }
            // This runs only when no field is empty, so the last field holds a character and
            // cursor offset 1 is in range.
            if (useFourDigitPIN) {
                digit4.setSelection(1, 1);
            } else {
                digit5.setSelection(1, 1);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {
            String PIN = getPIN();
            // Complete needs both focus on the last field and full length: four-digit mode with
            // "1234" and digit4 focused gives true.
            boolean complete = (((useFourDigitPIN && digit4.hasFocus()) && PIN.length() >= 4) || ((!useFourDigitPIN && digit5.hasFocus()) && PIN.length() >= 5));

            // The listener hears every change, clears included, so it can react when a PIN turns
            // incomplete again.
            if (onPINChangedListener != null)
                onPINChangedListener.onPINChanged(MOWalletPINEntryView.this, complete);
        }

    }

    /**
     * Masks field contents on screen while getText still returns the real digits.
     */
    private class PINTransformationMethod extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence {

            private CharSequence mSource;

            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }

            /**
             * Every position reads as '*' whatever the source character is.
             */
            public char charAt(int index) {
                return '*';
            }

            /**
             * Keeps the real length so cursor and selection offsets match the unmasked text.
             */
            public int length() {
                return mSource.length(); // Return default
            }

            public CharSequence subSequence(int start, int end) {
                // Sub-ranges stay masked, so no part of the displayed text shows a real digit.
                return new PasswordCharSequence(mSource.subSequence(start, end));
            }
        }

    }

    /**
     * Callback that receives the view itself plus the complete flag computed in afterTextChanged.
     */
    public interface OnPINChangedListener {
        void onPINChanged(MOWalletPINEntryView v, boolean complete);
    }

}
