/*
 * Request body holding a single card code, set through setCardCode and written by Jackson under
 * the key cardCode.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MOChargeCardInfo extends BaseModel {

    @JsonProperty("cardCode")
    private String cardCode;

    public MOChargeCardInfo() {

    }

    public void setCardCode(String cardCode) {
        this.cardCode = cardCode;
    }
}
