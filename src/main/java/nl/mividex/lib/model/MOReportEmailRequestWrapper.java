/*
 * Request body for the e-mailed order report, built with setters only. No value has a default, so
 * each value whose setter is not called stays null. The setters store the lists they are given, so
 * changing such a list afterwards changes what is sent.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Body of the request that e-mails a report of orders: either the chosen order ids, or all orders
 * that match the filters except the excluded ones.
 */
public class MOReportEmailRequestWrapper extends BaseModel {

    /**
     * Set this for a report of chosen orders.
     */
    @JsonProperty("orderIds")
    private List<String> orderIds;

    /**
     * Used with the filter values below.
     */
    @JsonProperty("excludeOrderIds")
    private List<String> excludeOrderIds;

    @JsonProperty("licensePlates")
    private List<String> licensePlates;

    @JsonProperty("merchantTypeIds")
    private List<String> merchantTypeIds;

    /**
     * Plain strings with no format check here; the caller must send the format the server expects.
     */
    @JsonProperty("fromDate")
    private String fromDate;

    @JsonProperty("toDate")
    private String toDate;

    @JsonProperty("searchTerm")
    private String searchTerm;

    public MOReportEmailRequestWrapper() {
    }

    public void setOrderIds(List<String> orderIds) {
        this.orderIds = orderIds;
    }

    public void setExcludeOrderIds(List<String> excludeOrderIds) {
        this.excludeOrderIds = excludeOrderIds;
    }

    public void setLicensePlates(List<String> licensePlates) {
        this.licensePlates = licensePlates;
    }

    public void setMerchantTypeIds(List<String> merchantTypeIds) {
        this.merchantTypeIds = merchantTypeIds;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }
}
