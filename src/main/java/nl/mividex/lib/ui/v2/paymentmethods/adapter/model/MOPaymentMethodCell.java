/*
 * Holds the display state of one payment-method row: a title, optional extra text, an image
 * resource id, and flags for the disclosure indicator, selection, allowed selection and the
 * disabled state. A custom action code and a string attribute travel with the row for the code
 * that handles it.
 */
package nl.mividex.lib.ui.v2.paymentmethods.adapter.model;

public class MOPaymentMethodCell {

    private String title;
    private String extraText;
    /**
     * Stays 0 until setImageResource is called.
     */
    private int imageResource;
    private boolean showDisclosure;
    private boolean selected;
    private boolean allowsSelection;
    private boolean disabled;
    /**
     * The constructor sets this to -1, so -1 means no custom action was assigned; any other value
     * comes only from setCustomAction.
     */
    private int customAction;
    private String customAttribute;


    public MOPaymentMethodCell(String title, boolean showDisclosure) {
        this.title = title;
        this.showDisclosure = showDisclosure;
        customAction = -1;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    public String getExtraText() {
        return extraText;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public boolean isShowDisclosure() {
        return showDisclosure;
    }

    public void setShowDisclosure(boolean showDisclosure) {
        this.showDisclosure = showDisclosure;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isAllowsSelection() {
        return allowsSelection;
    }

    public void setAllowsSelection(boolean allowsSelection) {
        this.allowsSelection = allowsSelection;
    }

    public int getCustomAction() {
        return customAction;
    }

    public void setCustomAction(int customAction) {
        this.customAction = customAction;
    }

    public String getCustomAttribute() {
        return customAttribute;
    }

    public void setCustomAttribute(String customAttribute) {
        this.customAttribute = customAttribute;
    }

    /**
     * Disabling also hides the disclosure indicator. Nothing here clears disabled again, but
     * setShowDisclosure can turn the indicator back on afterwards.
     */
    public void disableCell() {
        this.disabled = true;
        this.showDisclosure = false;
    }

    public boolean getDisabled() {
        return disabled;
    }
}
