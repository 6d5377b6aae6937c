/*
 * Contract for a runnable step: callers invoke execute with no arguments and get nothing back.
 */
package com.mividex.core.api.model.action;

public interface Action {

    void execute();
}
