/*
 * Holds footer text for a switch section, either as a plain string or as a styled SpannableString.
 * Each constructor fills only one of the two and leaves the other null, so whoever reads the cell
 * must check which one is present.
 */
package nl.mividex.lib.ui.v2.paymentmethods.adapter.model;

import android.text.SpannableString;

public class MOSwitchFooterCell {
    private SpannableString attributedText;
    private String text;
    /**
     * Neither constructor sets this, so it stays 0 until setCustomAction is called.
     */
    private int customAction;

    public MOSwitchFooterCell(String text) {
        this.text = text;
    }

    public MOSwitchFooterCell(SpannableString attributedText) {
        this.attributedText = attributedText;
    }

    public SpannableString getAttributedText() {
        return attributedText;
    }

    public void setAttributedText(SpannableString attributedText) {
        this.attributedText = attributedText;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getCustomAction() {
        return customAction;
    }

    public void setCustomAction(int customAction) {
        this.customAction = customAction;
    }
}
