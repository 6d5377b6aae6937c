/*
 * Holds footer text, set in the constructor and returned unchanged by getFooterText.
 */
package nl.mividex.lib.ui.v2.paymentmethods.adapter.model;

/**
 * Footer row holding plain text.
 */
public class MOPaymentMethodFooter {
    private String footerText;

    public MOPaymentMethodFooter(String footerText) {
        this.footerText = footerText;
    }

    public String getFooterText() {
        return footerText;
    }
}
