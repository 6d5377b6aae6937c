/*
 * Serializable card record mapped by Jackson: an alias, a masked number exposed as name, and a CVC
 * held outside JSON.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class BTCreditCard extends BaseModel implements Serializable{

    @JsonProperty(value = "ccAlias")
    private String ccAlias;

    /**
     * The JSON key maskedNumber maps to this field, so getName and setName carry the masked
     * number.
     */
    @JsonProperty(value = "maskedNumber")
    private String name;

    /**
     * JsonIgnore keeps the CVC out of JSON in both directions, so it is only ever set through
     * setCvcNumber.
     */
    @JsonIgnore
    private String cvcNumber;

    public String getCcAlias() {
        return ccAlias;
    }

    public void setCcAlias(String ccAlias) {
        this.ccAlias = ccAlias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getCvcNumber() {
        return cvcNumber;
    }

    public void setCvcNumber(String cvcNumber) {
        this.cvcNumber = cvcNumber;
    }

}
