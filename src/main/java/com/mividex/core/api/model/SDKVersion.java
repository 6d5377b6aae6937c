/*
 * Empty JSON target: ignoreUnknown lets any object parse, dropping every field.
 */
package com.mividex.core.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SDKVersion {
}
