/*
 * Receives the session from a finished login, and logout requests with a hide flag.
 */
package nl.mividex.lib.ui.v2.login;

import nl.mividex.lib.model.MOSession;

public interface LoginStateListener {
     void loginDone(final MOSession session);
     void logout(boolean doHide);
}
