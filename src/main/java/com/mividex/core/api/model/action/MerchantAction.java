/*
 * Action carrying merchant filter values read from JSON as strings: a merchant type id, a limit
 * and a priority. It has no behaviour of its own, because execute delegates to the empty base
 * method. Its description falls back to the class name when none was supplied.
 */
package com.mividex.core.api.model.action;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MerchantAction extends BaseAction {

    @JsonProperty("merchantTypeId")
    private String merchantTypeId;

    @JsonProperty("limit")
    private String limit;

    @JsonProperty("priority")
    private String priority;

    public MerchantAction() {
    }

    public String getMerchantTypeId() {
        return merchantTypeId;
    }

    public void setMerchantTypeId(String merchantTypeId) {
        this.merchantTypeId = merchantTypeId;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    @Override
    public String getDescription() {
        return super.getDescription() == null ? "MerchantAction" : super.getDescription();
    }

    @Override
    public void execute() {
        super.execute();
    }
}
