package nl.mividex.lib.ui.v2.paymentmethods.adapter.model;

/**
 * Section header row holding its text; an empty text gives an untitled header.
 */
public class MOPaymentMethodHeader {
    private String headerText;

    public MOPaymentMethodHeader(String headerText) {
        this.headerText = headerText;
    }

    public String getHeaderText() {
        return headerText;
    }
}
