/*
 * Callback that reports a registration outcome together with the registration id string.
 */
package com.mividex.core.ga.lib;

public interface GCMRegistrationListener {
	public void onRegister(RegisterEnum status, String regId);
}
