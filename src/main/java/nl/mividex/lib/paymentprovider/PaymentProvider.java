/*
 * A payment method that also carries the JSON-mapped chargeWallet and payOrder flags. It replaces
 * the stored priority with a fixed rank chosen from its type.
 */
package nl.mividex.lib.paymentprovider;

import com.fasterxml.jackson.annotation.JsonProperty;

import nl.mividex.lib.configuration.PaymentProviderType;

public class PaymentProvider extends PaymentMethod {

    @JsonProperty("chargeWallet")
    private boolean allowWalletOperation;

    @JsonProperty("payOrder")
    private boolean allowOrderOperation;


    /**
     * Builds an empty provider with null type and name, and with wallet fixed to false. Type or
     * name must be set before getType or getPriority is called, since getType derives a missing
     * type from the name.
     */
    public PaymentProvider() {
        super(null, 0, false,
                null, null,false);
    }

    /**
     * A payment provider
     *
     * @param type         type of payment
     * @param priority     order of payment method
     * @param isEnable     enabled or not
     * @param description  description of payment method
     * @param name         name of payment method
     * @param isWallet     is for wallet purpose
     */
    public PaymentProvider(boolean allowWalletOperation, boolean allowOrderOperation, String type,
                           int priority, boolean isEnable, String description, String name,
                           boolean isWallet) {
        super(type, priority, isEnable, description, name,isWallet);
        this.allowWalletOperation = allowWalletOperation;
        this.allowOrderOperation = allowOrderOperation;
    }

    public boolean isAllowWalletOperation() {
        return allowWalletOperation;
    }

    public void setAllowWalletOperation(boolean allowWalletOperation) {
        this.allowWalletOperation = allowWalletOperation;
    }

    public boolean isAllowOrderOperation() {
        return allowOrderOperation;
    }

    public void setAllowOrderOperation(boolean allowOrderOperation) {
        this.allowOrderOperation = allowOrderOperation;
    }

    @Override
    public int getPriority() {
        // Ignores the priority passed to the constructor or setter. WALLET ranks 1, IDEAL 2, PP 3,
        // CC 4, CARD 5, and any other type 6. Matching here is case-sensitive, unlike equals in
        // the base class.
        return ((getType().equals(PaymentProviderType.PP.getType())) ? 3 :
                (getType().equals(PaymentProviderType.CC.getType()) ? 4 :
                        (getType().equals(PaymentProviderType.IDEAL.getType()) ? 2 :
                                (getType().equals(PaymentProviderType.WALLET.getType()) ? 1 :
                                        (getType().equals(PaymentProviderType.CARD.getType()) ? 5 : 6)))));
    }
}
