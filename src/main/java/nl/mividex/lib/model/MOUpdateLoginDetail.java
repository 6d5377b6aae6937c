/*
 * Request body with a new user name and a callback URL, bound to JSON by Jackson; unlike the other
 * models here, it extends nothing.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 更新登录信息
 */
public class MOUpdateLoginDetail {

    /**
     * 用户输入的新用户名
     */
    @JsonProperty("newUserName")
    private String userName;

    /**
     * 回跳地址
     */
    @JsonProperty("callbackURL")
    private String callbackURL;

    public MOUpdateLoginDetail() {
    }

    /**
     * Convenience constructor; the no-argument one lets Jackson build an instance before it sets
     * the fields.
     */
    public MOUpdateLoginDetail(String userName, String callbackURL) {
        this.userName = userName;
        this.callbackURL = callbackURL;
    }

    /**
     * Read from and written to the JSON key newUserName.
     */
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCallbackURL() {
        return callbackURL;
    }

    public void setCallbackURL(String callbackURL) {
        this.callbackURL = callbackURL;
    }
}
