/*
 * Two-valued outcome, success or failure, passed to registration listener callbacks.
 */
package com.mividex.core.ga.lib;

public enum RegisterEnum {
	SUCCESS, FAIL
}
