/*
 * Collects filter criteria for a transaction query: an order time range and lists of license
 * plates and merchant types, each bound to JSON by Jackson. Values are stored as given, with no
 * check on the order of the two dates or on list contents. A null date or list stays null.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 过滤条件
 */
public class MOTransactionFilter extends BaseModel implements Serializable {

    /**
     * 最早的日期
     */
    @JsonProperty("firstOrderTime")
    private Date firstOrderTime;

    /**
     * 最晚的日期
     */
    @JsonProperty("lastOrderTime")
    private Date lastOrderTime;

    /**
     * 车牌号，可包含多个值
     */
    @JsonProperty("licensePlates")
    private List<String> licensePlatesFilters;

    /**
     * 商户类型过滤条件，可包含多个值
     */
    @JsonProperty("merchantTypes")
    private List<MOMerchantTypeFilter> merchantTypeFilters;

    /**
     * The Java names end in Filters, while the JSON keys are merchantTypes and licensePlates.
     */
    public List<MOMerchantTypeFilter> getMerchantTypeFilters() {
        return merchantTypeFilters;
    }

    public void setMerchantTypeFilters(List<MOMerchantTypeFilter> merchantTypeFilters) {
        this.merchantTypeFilters = merchantTypeFilters;
    }

    public List<String> getLicensePlatesFilters() {
        return licensePlatesFilters;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes by the caller show through.
     */
    public void setLicensePlatesFilters(List<String> licensePlates) {
        this.licensePlatesFilters = licensePlates;
    }

    public Date getFirstOrderTime() {
        return firstOrderTime;
    }

    public void setFirstOrderTime(Date firstOrderTime) {
        this.firstOrderTime = firstOrderTime;
    }

    public Date getLastOrderTime() {
        return lastOrderTime;
    }

    public void setLastOrderTime(Date lastOrderTime) {
        this.lastOrderTime = lastOrderTime;
    }
}
