/*
 * Builds a five-field PIN entry widget from the pin_code_view layout. Each field's text watcher
 * moves focus to the next field once it holds a character. The watcher also joins all five fields
 * and reports the code to the listener once the last field is focused and the code is complete. A
 * shared key listener on fields two to five handles delete by stepping focus back and clearing an
 * earlier field. Public methods let the host reset the fields, change their focusability or focus
 * the first field.
 */
package com.mividex.profile.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mividex.core.widget.swipe.MOPasswordTransformationMethod;
import com.mividex.profile.R;

/**
 * Pin code widget consisting of 5 digits in a row.
 */
public class PinCodeView extends LinearLayout {

    /**
     * The five fields are always read in order, digit1 to digit5, both to build the code and to
     * decide where focus moves next.
     */
    private EditText digit1;
    private EditText digit2;
    private EditText digit3;
    private EditText digit4;
    private EditText digit5;


    /**
     * A callback interface that will be notified when user complete PIN code
     */
    public interface OnPinCodeCompleteListener {

        /**
         * This method will be invoked when the user completes the PIN code.
         * It provides code as a string.
         *
         * @param code Entered PIN code by user.
         */
        void onPinCodeComplete(String code);
    }

    /**
     * This stays null until a host sets it, and afterTextChanged checks for null, so typing works
     * without a listener.
     */
    private OnPinCodeCompleteListener onPinCodeCompleteListener;

    public void setOnPinCodeCompleteListener(OnPinCodeCompleteListener onPinCodeCompleteListener) {
        this.onPinCodeCompleteListener = onPinCodeCompleteListener;
    }

    public PinCodeView(Context context) {
        super(context);
        initView(context);
    }

    public PinCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PinCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Init pin code view.
     *
     * @param mContext context to use.
     */
    private void initView(Context mContext) {

        // The layout is inflated without a parent and then added with explicit MATCH_PARENT by
        // WRAP_CONTENT params, so the width and height here decide its size in this LinearLayout.
        View pageView = LayoutInflater.from(mContext).inflate(R.layout.pin_code_view, null);
        addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // These casts need the layout to declare each of these ids as a MOPinEditText; any other
        // view type there throws ClassCastException while the widget is built.
        digit1 = (MOPinEditText) findViewById(R.id.digit1);
        digit2 = (MOPinEditText) findViewById(R.id.digit2);
        digit3 = (MOPinEditText) findViewById(R.id.digit3);
        digit4 = (MOPinEditText) findViewById(R.id.digit4);
        digit5 = (MOPinEditText) findViewById(R.id.digit5);

        // Each field gets its own MOPasswordTransformationMethod instance rather than sharing one.
        digit1.setTransformationMethod(new MOPasswordTransformationMethod());
        digit2.setTransformationMethod(new MOPasswordTransformationMethod());
        digit3.setTransformationMethod(new MOPasswordTransformationMethod());
        digit4.setTransformationMethod(new MOPasswordTransformationMethod());
        digit5.setTransformationMethod(new MOPasswordTransformationMethod());

        // Each field has its own watcher instance, but every watcher reads all five fields, so a
        // change in any field can advance focus or report a complete code.
        digit1.addTextChangedListener(new FieldTextWatcher());
        digit2.addTextChangedListener(new FieldTextWatcher());
        digit3.addTextChangedListener(new FieldTextWatcher());
        digit4.addTextChangedListener(new FieldTextWatcher());
        digit5.addTextChangedListener(new FieldTextWatcher());

        // digit1 has no key listener because there is no earlier field for delete to step back to.
        digit2.setOnKeyListener(keyListener);
        digit3.setOnKeyListener(keyListener);
        digit4.setOnKeyListener(keyListener);
        digit5.setOnKeyListener(keyListener);
    }

    /**
     * Drives forward focus movement and completion reporting; only onTextChanged and
     * afterTextChanged do any work.
     */
    private final class FieldTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            // A length of exactly 1 means the changed field now holds one character. Focus moves
            // from whichever field has it to the next one, e.g. typing into focused digit2 moves
            // focus to digit3. When digit5 has focus no branch matches, so focus stays there.
            if (charSequence.length() == 1) {
                if (digit1.hasFocus()) {
                    digit2.requestFocus();
                } else if (digit2.hasFocus()) {
                    digit3.requestFocus();
                } else if (digit3.hasFocus()) {
                    digit4.requestFocus();
                } else if (digit4.hasFocus()) {
                    digit5.requestFocus();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // The code is rebuilt from all fields on every change. For example, fields 1, 2, 3 and
            // 4 plus 5 typed into digit5 give "12345".
            String code = digit1.getText().toString() + digit2.getText().toString() + digit3.getText().toString() +
                    digit4.getText().toString() + digit5.getText().toString();

            // The callback needs digit5 focus and at least five characters. Edits made while
            // another field has focus, and clears that shorten the code, therefore never report.
            // With one character per field, a length of 5 means every field is filled.
            if (digit5.hasFocus() && code.length() >= 5) {
                if (onPinCodeCompleteListener != null) {
                    onPinCodeCompleteListener.onPinCodeComplete(code);
                }
            }
        }
    }

    /**
     * A single listener instance is shared by digit2 to digit5 and tells them apart by view id.
     */
    private View.OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Only the key-down of DEL is handled here; key-up is ignored. On
            // an empty current field, focus steps back one field and that field is cleared. If the
            // current field has text, earlier fields are scanned for the nearest empty one, and
            // the field just before it is focused and cleared.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {

                // Example: digit5 holds a character, digit4 is empty and digit3 holds one. Delete
                // on digit5 skips the first branch, finds digit4 empty, and then focuses and
                // clears digit3.
                if (v.getId() == R.id.digit5) {

                    if (digit5.getText().length() == 0) {
                        digit4.requestFocus();
                        digit4.getText().clear();
                    } else if (digit4.getText().length() == 0) {
                        digit3.requestFocus();
                        digit3.getText().clear();
                    } else if (digit3.getText().length() == 0) {
                        digit2.requestFocus();
                        digit2.getText().clear();
                    } else if (digit2.getText().length() == 0) {
                        digit1.requestFocus();
                        digit1.getText().clear();
                    }
                } else if (v.getId() == R.id.digit4) {

                    if (digit4.getText().length() == 0) {
                        digit3.requestFocus();
                        digit3.getText().clear();
                    } else if (digit3.getText().length() == 0) {
                        digit2.requestFocus();
                        digit2.getText().clear();
                    } else if (digit2.getText().length() == 0) {
                        digit1.requestFocus();
                        digit1.getText().clear();
                    }
                } else if (v.getId() == R.id.digit3) {

                    if (digit3.getText().length() == 0) {
                        digit2.requestFocus();
                        digit2.getText().clear();
                    } else if (digit2.getText().length() == 0) {
                        digit1.requestFocus();
                        digit1.getText().clear();
                    }
                } else if (v.getId() == R.id.digit2) {

                    if (digit2.getText().length() == 0) {
                        digit1.requestFocus();
                        digit1.getText().clear();
                    }
                }
            }

            // Returning false leaves the key event unconsumed, so the field's own delete handling
            // still runs after this listener.
            return false;
        }
    };

    /**
     * Clears all digits in PIN code widget and requests focus on first digit.
     */
    public void resetDigit() {
        // Clearing fires the text watchers, but each cleared field makes the code shorter than
        // five, so no completion is reported. digit1 is focused last so that entry restarts at the
        // first field.
        digit1.getText().clear();
        digit2.getText().clear();
        digit3.getText().clear();
        digit4.getText().clear();
        digit5.getText().clear();
        digit1.requestFocus();
    }

    /**
     * Sets whether the EditText fields are focusable in touch mode.
     * @param focusable
     */
    public void setDigitsFocusableInTouchMode(boolean focusable){
        // The same flag is applied to all five fields, so they cannot end up with mixed touch-mode
        // focusability through this method.
        digit1.setFocusableInTouchMode(focusable);
        digit2.setFocusableInTouchMode(focusable);
        digit3.setFocusableInTouchMode(focusable);
        digit4.setFocusableInTouchMode(focusable);
        digit5.setFocusableInTouchMode(focusable);
    }

    /**
     * Sets whether the EditText fields are focusable.
     * @param focusable
     */
    public void setDigitsFocusable(boolean focusable){
        // The same flag is applied to all five fields; passing false also prevents requestFocus on
        // them from taking effect.
        digit1.setFocusable(focusable);
        digit2.setFocusable(focusable);
        digit3.setFocusable(focusable);
        digit4.setFocusable(focusable);
        digit5.setFocusable(focusable);
    }

    /**
     * Requests focus on first digit.
     */
    public void requestFocusOnFirstDigit(){
        digit1.requestFocus();
    }

}
