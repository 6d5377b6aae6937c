/*
 * The kinds of static content a StaticInfo can have.
 */
package com.mividex.core.api.model;

public enum StaticInfoType {
    GENERAL_CONDITIONS,
    RETURNS_AND_COMPLAINTS
}
