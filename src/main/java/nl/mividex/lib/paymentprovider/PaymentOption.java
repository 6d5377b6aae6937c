package nl.mividex.lib.paymentprovider;

/**
 * Payment option that is never a wallet. The constructor always passes false for isWallet.
 */
public class PaymentOption extends PaymentMethod{

    /**
     * A payment option
     *
     * @param type         type of payment
     * @param priority     order of payment options
     * @param isEnable     enabled or not
     * @param description  description of payment option
     * @param name         name of payment option
     */
    public PaymentOption(String type, int priority, boolean isEnable, String description,
                          String name ) {
        super(type, priority, isEnable, description, name,false);
    }
}
