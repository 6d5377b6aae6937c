/*
 * Holds string keys and one integer request code shared inside this package, which alone can see
 * the interface.
 */
package com.mividex.core.ga.lib;

interface AppConstant {

    public String EXTRA_MESSAGE = "message";
    public int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public String PROPERTY_REG_ID = "registration_id";
    public String PROPERTY_APP_VERSION = "appVersion";
}
