package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.paymentprovider.PaymentProvider;

/**
 * Answer of GET configuration: the payment providers the server offers and the feature flags.
 */
public class MOConfigurationResponse extends BaseModel {

    /**
     * Stays empty, not null, when the server sends no providers.
     */
    @JsonProperty("paymentProviders")
    private List<PaymentProvider> paymentProviders = new ArrayList<>();

    @JsonProperty("clientConfiguration")
    private ClientConfiguration clientConfiguration;

    public List<PaymentProvider> getPaymentProviders() {
        return paymentProviders;
    }

    public ClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }
}
