/*
 * Holds string identifiers for target screens as shared interface constants.
 */
package com.mividex.core;

/**
 * Target screen identifiers.
 */
public interface TargetScreenConstant {

    String SHOW_DETAILS_SCREEN = "showDetailsScreen";

    String TIM = "TIM";
    String GES = "GES";
    String TIC = "TIC";

}
