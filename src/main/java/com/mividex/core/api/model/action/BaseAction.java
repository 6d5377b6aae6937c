/*
 * Jackson polymorphic root for actions. The JSON "type" property picks MerchantAction,
 * StartParkingAction or StopParkingAction by name, and each action carries a description. The base
 * execute does nothing, so a subclass that needs behaviour must override it.
 */
package com.mividex.core.api.model.action;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = MerchantAction.class, name = "merchants"),
        @JsonSubTypes.Type(value = StartParkingAction.class, name = "startParking"),
        @JsonSubTypes.Type(value = com.mividex.core.api.model.action.StopParkingAction.class, name = "stopParking")
})
public class BaseAction implements Action, Serializable {

    @JsonProperty("description")
    private String description;

    public BaseAction() {
    }

    // Empty, so MerchantAction's call to super.execute has no effect.
    @Override
    public void execute() {

    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
