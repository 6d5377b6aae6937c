package nl.mividex.lib.configuration;

/**
 * Constants having to do with the configuration of the MO API.
 */

public class ApiConfiguration {

    /**
     * Whether or not to show the default no-network error.
     */
    public static final boolean SHOW_DEFAULT_NO_NETWORK_ERROR = true;
}
