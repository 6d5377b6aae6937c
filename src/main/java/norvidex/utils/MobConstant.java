/*
 * Holds the 25000 ms timeout used by both request classes.
 */
package norvidex.utils;

public interface MobConstant {

    int DEFAULT_TIMEOUT_MS = 25000;

}
