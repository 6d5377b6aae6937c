/*
 * Swaps the normal password output for a sequence with the same length as the source that returns
 * '*' at every index. No character is ever shown in clear, not even the one just typed.
 */
package com.mividex.core.widget.swipe;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Shows every character as '*' at once, without briefly revealing the last one typed.
 */
public class MOPasswordTransformationMethod extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new PasswordCharSequence(source);
    }

    private static class PasswordCharSequence implements CharSequence {

        /**
         * Held by reference rather than copied, so the length follows later edits to an editable
         * source.
         */
        private final CharSequence source;

        PasswordCharSequence(CharSequence source) {
            this.source = source;
        }

        @Override
        public char charAt(int index) {
            return '*';
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Sub-ranges are wrapped again, so they stay masked too.
            return new PasswordCharSequence(source.subSequence(start, end));
        }
    }
}
