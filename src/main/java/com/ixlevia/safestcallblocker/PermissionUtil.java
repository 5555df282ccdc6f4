package com.ixlevia.safestcallblocker;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.View;

/**
 * This utility class provides a method for checking permissions are available and if not, actions
 * to request them.
 */
public abstract class PermissionUtil {
    /**
     * Check that all given permissions have been granted by verifying that each entry in the
     * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
     *
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // Verify that each required permission has been granted, otherwise return false.
        if (grantResults.length < 1) {
            // An empty result array counts as not granted.
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests the Contacts permissions.
     * If the permission has been denied previously, a SnackBar will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    public static void requestContactsPermissions(final Activity activity, View layout) {
        // If either contacts permission needs a rationale, the request waits for the user to tap
        // OK on an indefinite Snackbar.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                android.Manifest.permission.READ_CONTACTS)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                android.Manifest.permission.WRITE_CONTACTS)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.

            Snackbar.make(layout, R.string.permission_contacts_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request code 1 identifies the contacts request in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(activity, Constants.PERMISSIONS_CONTACT,
                                    1);
                        }
                    }).show();
        } else {
            // Contact permissions have not been granted yet. Request them directly.
            ActivityCompat.requestPermissions(activity, Constants.PERMISSIONS_CONTACT,
                    1);
        }
    }

    /**
     * Requests the Call Log permissions.
     * If the permission has been denied previously, a SnackBar will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    public static void requestCallLogPermissions(final Activity activity, View snackBarParent) {
        // With a rationale needed and a null snackBarParent, nothing is shown and no request is
        // made.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                android.Manifest.permission.READ_CALL_LOG)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                android.Manifest.permission.WRITE_CALL_LOG)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            if (snackBarParent != null) {
                Snackbar.make(snackBarParent, R.string.permission_call_log_rationale,
                        Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Request code 2 identifies the call-log request and must stay
                                // distinct from the contacts code 1.
                                ActivityCompat.requestPermissions(activity, Constants.PERMISSIONS_CALL_LOG,
                                        2);

                            }
                        }).show();
            }
        } else {
            // Call log permissions have not been granted yet. Request them directly.
            ActivityCompat.requestPermissions(activity, Constants.PERMISSIONS_CALL_LOG,
                    2);
        }
    }

}
