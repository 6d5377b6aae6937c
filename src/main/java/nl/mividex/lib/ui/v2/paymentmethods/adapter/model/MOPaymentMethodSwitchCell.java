/*
 * Describes a row with a title and an on/off switch value, plus a custom action code. The
 * constructor sets that code to -1, the same "none" marker the payment-method cell uses. The
 * switch value starts false.
 */
package nl.mividex.lib.ui.v2.paymentmethods.adapter.model;

public class MOPaymentMethodSwitchCell {

    private String title;
    private int customAction;
    private boolean switchValue;

    public MOPaymentMethodSwitchCell(String title) {
        this.title = title;
        customAction = -1;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCustomAction() {
        return customAction;
    }

    public void setCustomAction(int customAction) {
        this.customAction = customAction;
    }

    public boolean switchValue() {
        return switchValue;
    }

    public void setSwitchValue(boolean switchValue) {
        this.switchValue = switchValue;
    }

}
