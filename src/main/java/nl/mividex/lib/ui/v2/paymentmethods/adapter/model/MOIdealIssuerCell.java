/*
 * Wraps an iDEAL issuer model together with its own selection flag, so a list row can be marked as
 * chosen while the issuer object stays unchanged.
 */
package nl.mividex.lib.ui.v2.paymentmethods.adapter.model;

import nl.mividex.lib.model.MOIdealIssuer;

public class MOIdealIssuerCell {

    private boolean  selected;
    private MOIdealIssuer issuer;

    public MOIdealIssuerCell(MOIdealIssuer issuer) {
        this.issuer = issuer;
    }

    public MOIdealIssuer getIssuer() {
        return issuer;
    }

    public void setIssuer(MOIdealIssuer issuer) {
        this.issuer = issuer;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
