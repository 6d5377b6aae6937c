/*
 * Immutable value holding a policy's display name, a URL and an integer resource id. It is
 * Serializable, so it can go into a Bundle or Intent extra.
 */
package com.mividex.horica.info.policy;

import java.io.Serializable;

public class PolicyItem implements Serializable {

    private final String name;
    private final String url;
    private final int resourceId;

    public PolicyItem(String name, String url, int resourceId) {
        this.name = name;
        this.url = url;
        this.resourceId = resourceId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getResourceId() {
        return resourceId;
    }
}
