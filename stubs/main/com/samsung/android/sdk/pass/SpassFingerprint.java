/*
 * Stand-in for Samsung Pass (fingerprint device): not served. Uses the platform's
 * FingerprintManager: registered fingers are the enrolled ones, and identifying shows a dialog
 * while one touch is checked (status 0 on a match; the dialog can be cancelled). The stand-in
 * device has no backup password, so the password option is not offered.
 */
package com.samsung.android.sdk.pass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

public class SpassFingerprint {

    private static final int IDENTIFY_SUCCESS = 0;
    private static final int IDENTIFY_FAILED = 1;
    private static final int IDENTIFY_CANCELLED = 2;

    private final Context context;

    public SpassFingerprint(Context context) {
        this.context = context;
    }

    public boolean hasRegisteredFinger() {
        FingerprintManager fingerprintManager = getFingerprintManager();
        return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    public void startIdentifyWithDialog(Context dialogContext, final IdentifyListener listener, boolean enablePassword) {
        if (!hasRegisteredFinger()) {
            throw new IllegalStateException("No registered finger");
        }
        final CancellationSignal cancellationSignal = new CancellationSignal();
        final boolean[] finished = new boolean[1];
        final AlertDialog dialog = new AlertDialog.Builder(dialogContext)
                .setMessage("Touch the fingerprint sensor")
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (!finished[0]) {
                    finished[0] = true;
                    cancellationSignal.cancel();
                    listener.onFinished(IDENTIFY_CANCELLED);
                }
            }
        });
        FingerprintManager.AuthenticationCallback callback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                finish(IDENTIFY_SUCCESS);
            }

            @Override
            public void onAuthenticationFailed() {
                finish(IDENTIFY_FAILED);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (!finished[0]) {
                    finished[0] = true;
                    dialog.dismiss();
                    listener.onFinished(errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED ? IDENTIFY_CANCELLED : IDENTIFY_FAILED);
                }
            }

            private void finish(int status) {
                if (!finished[0]) {
                    finished[0] = true;
                    cancellationSignal.cancel();
                    dialog.dismiss();
                    listener.onStarted();
                    listener.onFinished(status);
                }
            }
        };
        dialog.show();
        getFingerprintManager().authenticate(null, cancellationSignal, 0, callback, new Handler(Looper.getMainLooper()));
        listener.onReady();
    }

    private FingerprintManager getFingerprintManager() {
        // Below Android 6.0 the platform has no FingerprintManager, so this gives null;
        // hasRegisteredFinger is then false and startIdentifyWithDialog throws
        // IllegalStateException before anything is shown. Samsung's own Pass SDK, by contrast,
        // also worked on Samsung fingerprint devices from before Android 6.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public interface IdentifyListener {

        void onFinished(int eventStatus);

        void onReady();

        void onStarted();
    }
}
