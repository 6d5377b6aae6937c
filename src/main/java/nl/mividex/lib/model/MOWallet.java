/*
 * Wallet data from JSON, where the three money fields travel as whole cents and are held as
 * BigDecimal units. The nested MoneyDeserializer divides the incoming long by 100, and
 * MoneySerializer multiplies back and writes a long. Three lookup methods take a KYC level list
 * supplied separately, as MOWalletsResponse carries it. They resolve the wallet's stored level
 * numbers against it to give the current level, the pending level and the levels still open for
 * upgrade. The wallet keeps no reference to that list, so callers pass it on each call.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 钱包信息
 */
public class MOWallet extends BaseModel implements Serializable {

    /**
     * 钱包ID
     */
    @JsonProperty("id")
    private String id;

    /**
     * 钱包类型
     */
    @JsonProperty("type")
    private String type;

    /**
     * 钱包余额，以分为单位传输
     */
    @JsonProperty("balance")
    @JsonDeserialize(using = MoneyDeserializer.class)
    @JsonSerialize(using = MoneySerializer.class)
    private BigDecimal balance;

    /**
     * 货币
     */
    @JsonProperty("currency")
    private String currency;

    /**
     * 状态信息
     */
    @JsonProperty("statusMessage")
    private String statusMessage;

    /**
     * KYC（“了解你的客户”）级别
     */
    @JsonProperty("kycLevel")
    private Integer kycLevel;

    /**
     * 待处理的 KYC 升级级别
     */
    @JsonProperty("pendingKycLevel")
    private Integer pendingKycLevel;

    /**
     * 剩余年度限额
     */
    @JsonProperty("remainingYearLimit")
    @JsonDeserialize(using = MoneyDeserializer.class)
    @JsonSerialize(using = MoneySerializer.class)
    private BigDecimal remainingLimit;

    /**
     * 剩余每周限额
     */
    @JsonProperty("remainingWeekLimit")
    @JsonDeserialize(using = MoneyDeserializer.class)
    @JsonSerialize(using = MoneySerializer.class)
    private BigDecimal remainingWeekLimit;

    /**
     * 充值编号
     */
    @JsonProperty("loadingNumber")
    private String loadingNumber;

    /**
     * 钱包是否处于活动状态
     */
    @JsonProperty("active")
    private Boolean active;

    /**
     * 是否为 MTX 钱包
     */
    @JsonProperty("isMTXWallet")
    private Boolean isMTXWallet;

    /**
     * ccLink 地址
     */
    @JsonProperty("ccLink")
    private String ccLink;

    /**
     * 钱包的名称
     */
    @JsonProperty("name")
    private String name;

    /**
     * Like balance and remainingLimit, this is in whole units after reading, so 1250 cents in JSON
     * arrives here as 12.5.
     */
    public BigDecimal getRemainingWeekLimit() {
        return remainingWeekLimit;
    }

    public void setRemainingWeekLimit(BigDecimal remainingWeekLimit) {
        this.remainingWeekLimit = remainingWeekLimit;
    }

    /**
     * Read from and written to the JSON key remainingYearLimit.
     */
    public BigDecimal getRemainingLimit() {
        return remainingLimit;
    }

    public void setRemainingLimit(BigDecimal remainingLimit) {
        this.remainingLimit = remainingLimit;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Boolean getActive() {
        return active;
    }

    /**
     * Returns the first entry whose level equals the stored kycLevel, compared as int; returns
     * null when the list or kycLevel is null, or when no entry matches.
     */
    public MOKYCLevel getKycLevel(List<MOKYCLevel> kycLevels) {
        if (kycLevels != null && kycLevel != null) {
            for (MOKYCLevel level : kycLevels) {
                if (level.getLevel() == kycLevel.intValue()) {
                    return level;
                }
            }
        }
        return null;
    }

    /**
     * Looks up pendingKycLevel in the list the way getKycLevel looks up kycLevel and returns the
     * first match, otherwise null. A null list or a null pendingKycLevel gives null before any
     * scan.
     */
    public MOKYCLevel getPendingKycLevel(List<MOKYCLevel> kycLevels) {
        if (kycLevels != null) {
            if (pendingKycLevel == null || pendingKycLevel == kycLevel) {
                return null;
            }
            for (MOKYCLevel level : kycLevels) {
                if (level.getLevel() == pendingKycLevel.intValue()) {
                    return level;
                }
            }
        }
        return null;
    }

    /**
     * Collects, in list order, each level above the current one and also above the pending one
     * when a pending level is set. Example: kycLevel 1, pendingKycLevel 2 and levels 1, 2, 3 give
     * [3]; with no pending level they give [2, 3]. A null list or null kycLevel yields a new empty
     * list, never null.
     */
    public List<MOKYCLevel> getKycLevelUpgrades(List<MOKYCLevel> kycLevels) {
        if (kycLevel != null && kycLevels != null) {
            List<MOKYCLevel> kycUpgrades = new ArrayList<>();
            for (MOKYCLevel level : kycLevels) {
                if (level.getLevel() > kycLevel && (pendingKycLevel == null || level.getLevel() > pendingKycLevel)) {
                    kycUpgrades.add(level);
                }
            }
            return kycUpgrades;
        }
        return new ArrayList<>();
    }

    public String getLoadingNumber() {
        return loadingNumber;
    }

    /**
     * Whole units, already divided by 100 on read.
     */
    public BigDecimal getBalance() {
        return balance;
    }

    public Boolean isMTXWallet() {
        return isMTXWallet;
    }

    /**
     * 将以分为单位的整数转换为金额
     */
    public static class MoneyDeserializer extends JsonDeserializer<BigDecimal> {
        /**
         * Reads the token as a long count of cents and divides by 100. A long divided by 100
         * always gives an exact decimal, so no rounding mode is needed. Example: 740 becomes 7.4
         * and 700 becomes 7.
         */
        @Override
        public BigDecimal deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            return BigDecimal.valueOf(p.getLongValue()).divide(BigDecimal.valueOf(100));
        }
    }

    /**
     * 将金额转换为以分为单位的整数
     */
    public static class MoneySerializer extends JsonSerializer<BigDecimal> {
        /**
         * Multiplies by 100 and writes the result as a long; longValue drops any fraction of a
         * cent, so 7.4 is written as 740 and 7.455 as 745.
         */
        @Override
        public void serialize(BigDecimal value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
            gen.writeNumber(value.multiply(BigDecimal.valueOf(100)).longValue());
        }
    }
}
