package nl.mividex.lib.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import nl.mividex.lib.R;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;

/**
 * Permissions utility methods.
 */
public abstract class PermissionUtil {

    /**
     * Request codes must stay distinct so onRequestPermissionsResult can tell which request is
     * being answered.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 90;

    public static final int CAMERA_PERMISSION_REQUEST_CODE = 91;

    public static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 92;

    public static final int READ_CONTACT_REQUEST_CODE = 93;

    /**
     * @param grantResults grantResults
     * @return true if at least one result was given and all permissions were granted.
     * Should be used inside onRequestPermissionResult()
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1) {
            // An empty array counts as denied. Android passes an empty array when the permission
            // request was cancelled.
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            // A single denial fails the whole set.
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * @param context     context
     * @param permissions A permission list to check
     * @return checks a permission list at once, returns true if all permissions are granted.
     */
    public static boolean hasSelfPermission(Context context, String[] permissions) {
        // A null context reports not granted instead of throwing.
        if (context == null) return false;

        // Below API 23 permissions are granted at install time, so no check is made and the method
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An empty permissions array returns true.
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param context    context
     * @param permission A permission to check
     * @return single permission check - returns true or false.
     */
    public static boolean hasSelfPermission(Context context, String permission) {
        // A null context reports not granted instead of throwing.
        if (context == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests the camera permissions.
     * If the permission has been denied previously, a Dialog will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    public static boolean requestCameraPermission(@NonNull final Activity activity) {
        // Check if can access to Camera
        if (!hasSelfPermission(activity, Manifest.permission.CAMERA)) {
            // This is true only after an earlier denial without "don't ask again". The explanation
            // dialog comes first, and the system prompt appears only if the user taps "yes".
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // permission before.
                // if yes, ask for permission again
                MOCustomAlertDialog.show(activity, null, activity.getResources().getString(R.string.permissioncamera), "yes", "cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.CAMERA},
                                CAMERA_PERMISSION_REQUEST_CODE);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Cancel only closes the dialog. No request is made, so the caller never
                        // gets a result callback.
                        dialog.dismiss();
                    }
                });
            } else {
                // permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_REQUEST_CODE);
            }
            // False means the permission is not granted yet. The answer arrives later in the
            // activity's onRequestPermissionsResult under CAMERA_PERMISSION_REQUEST_CODE. Callers
            // must wait for that instead of proceeding.
            return false;
        }
        return true;
    }

    /**
     * Requests the Read External Storage permissions.
     * If the permission has been denied previously, a Dialog will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    public static boolean requestReadExternalStoragePermission(@NonNull final Activity activity) {
        // Check if can access to Read External storage
        if (!hasSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // This follows the same pattern as the camera request, but the explanation is fixed
            // English text rather than a string resource.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // permission before.
                MOCustomAlertDialog.show(activity, null, "Displaying Read Storage permission rationale to provide additional context.", "yes", "cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                READ_EXTERNAL_STORAGE_REQUEST_CODE);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
            } else {
                // permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        READ_EXTERNAL_STORAGE_REQUEST_CODE);
            }
            // The answer arrives in onRequestPermissionsResult under
            // READ_EXTERNAL_STORAGE_REQUEST_CODE.
            return false;
        }
        return true;
    }

    /**
     * Requests the Read Contact permissions.
     * If the permission has been denied previously, a Dialog will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    public static boolean requestReadContactPermission(@NonNull final Activity activity) {
        // Check if can access to Read Contact
        if (!hasSelfPermission(activity, Manifest.permission.READ_CONTACTS)) {
            // This follows the same pattern as the camera request. The answer arrives under
            // READ_CONTACT_REQUEST_CODE.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
                // Provide an additional rationale to the user. This would happen if the user denied the
                // permission before.
                // if yes, ask for permission again
                MOCustomAlertDialog.show(activity, null, activity.getResources().getString(R.string.permissioncontact), "yes", "cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_CONTACTS},
                                READ_CONTACT_REQUEST_CODE);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
            } else {
                // permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        READ_CONTACT_REQUEST_CODE);
            }
            return false;
        }
        return true;
    }
}
