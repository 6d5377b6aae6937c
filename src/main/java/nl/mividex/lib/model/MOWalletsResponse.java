/*
 * Response holding the wallet list and the KYC level list; MOWallet's level lookups need this
 * kycLevels list passed in, since each wallet stores only level numbers.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 钱包信息返回
 */
public class MOWalletsResponse extends BaseModel {

    /**
     * 钱包数组
     */
    @JsonProperty("wallets")
    private List<MOWallet> wallets;

    /**
     * KYC 级别列表
     */
    @JsonProperty("kycLevels")
    private List<MOKYCLevel> kycLevels;

    public List<MOWallet> getWallets() {
        return wallets;
    }

    public void setWallets(List<MOWallet> wallets) {
        this.wallets = wallets;
    }

    /**
     * Null when the key is absent; MOWallet's lookups then return null or an empty list.
     */
    public List<MOKYCLevel> getKycLevels() {
        return kycLevels;
    }

    public void setKycLevels(List<MOKYCLevel> kycLevels) {
        this.kycLevels = kycLevels;
    }
}
