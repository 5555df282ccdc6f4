/*
 * Shows a dialog asking the user to download another app from the store, but only on every third
 * call to showAlert, counting calls in persistent settings until the user opts out. showAlert puts
 * the settings object and the activity into static fields. The static button and checkbox
 * listeners read those fields later, so they depend on showAlert having run first. The never-again
 * flag is set by the checkbox or by the download button, and once it is set showAlert returns at
 * once.
 */
package com.ixlevia.safestcallblocker.UserInterface;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixlevia.safestcallblocker.PersistentSettings;
import com.ixlevia.safestcallblocker.R;

public class NagPaidUI {

    private static String DEBUG_TAG = NagPaidUI.class.getName();

    private static PersistentSettings mSharedPrefs;
    /**
     * Holds the last activity passed to showAlert; the download listener starts the store intents
     * from it after the dialog is shown.
     */
    private static FragmentActivity mParentActivity;
    private static int mCurrentCount;
    private static AlertDialog mDlg;

    /**
     * Threshold for the call counter: with 3, the dialog appears on the third call after each
     * reset.
     */
    private static int mNagIntervalTimesUsed = 3;
    private static CheckBox mNeverAgainCheck;

    public static String DOWNLOAD_REQUEST_CURRENT_NAG_COUNT = "download_request_nag_count";
    public static String DOWNLOAD_NEVER_AGAIN = "download_never_show_again";

    // callback to save the Never again state.
    private static CompoundButton.OnCheckedChangeListener mNeverShowAgainOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                // Runs on every toggle, so ticking and then unticking before the dialog closes
                // clears the flag again.
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    mSharedPrefs.putBoolean(DOWNLOAD_NEVER_AGAIN, isChecked);
                }
            };

    // Callback to handle the Download button.
    private static DialogInterface.OnClickListener mPositiveClickListener = new DialogInterface.OnClickListener() {
        // The store app's URI scheme is tried first; if no activity handles it, startActivity
        // throws ActivityNotFoundException and the store web page is opened instead. In both cases
        // the never-again flag is set afterwards, so this button ends the prompts.
        public void onClick(DialogInterface d, int arg1) {
            // Try the market app first
            try {
                mParentActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.ixlevia.safestsmscallblocker")));
            } catch (ActivityNotFoundException e) { //if market didn't install, ignore the error and open browser
                mParentActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.ixlevia.safestsmscallblocker")));
            }
            // Don't ask the questions anymore...
            mSharedPrefs.putBoolean(DOWNLOAD_NEVER_AGAIN, true); 
            d.dismiss();
        }
    };

    // Callback to handle the No button.
    private static DialogInterface.OnClickListener mNegativeClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface d, int arg1) {
            d.dismiss();
        }
    };

    /**
     * Returns true when the user has opted out or the dialog was shown, and false when only the
     * counter advanced.
     */
    public static boolean showAlert(FragmentActivity parentActivity) {
        mSharedPrefs = PersistentSettings.getInstance(parentActivity.getApplicationContext());
        mParentActivity = parentActivity;
        boolean result = false;

        // Check if the user has said never show again.
        if (mSharedPrefs.getBoolean(DOWNLOAD_NEVER_AGAIN, false)) {
            return true;
        }

        //Check if interval counter has expired.
        mCurrentCount = mSharedPrefs
                .getInt(DOWNLOAD_REQUEST_CURRENT_NAG_COUNT, 0);

        if (mCurrentCount == -1) {
        }
        // Worked example: a stored 0 becomes 1, which is stored, and the call returns false. The
        // next call gives 2, also false. The third gives 3, which is not below 3, so the counter
        // is reset to 0 and the dialog is built.
        mCurrentCount++;

        if (mCurrentCount < mNagIntervalTimesUsed) {
            // Increment and store the counter.
            mSharedPrefs.putInt(DOWNLOAD_REQUEST_CURRENT_NAG_COUNT, mCurrentCount);
        } else {
            // Reset the counter.
            mSharedPrefs.putInt(DOWNLOAD_REQUEST_CURRENT_NAG_COUNT, 0);

            // Inflate the dialog view.
            View retView = parentActivity.getLayoutInflater().inflate(R.layout.download_paid_app_dlg, null, false);

            // Create the dialog box.
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(parentActivity);

            // Find the embedded never again check box in the inflated view.
            mNeverAgainCheck = (CheckBox) retView
                    .findViewById(R.id.neverAgainCheckBox);
            // The flag is written as soon as the box changes, whichever button closes the dialog
            // later.
            mNeverAgainCheck
                    .setOnCheckedChangeListener(mNeverShowAgainOnCheckedChangeListener);

            String strAcceptButton = mParentActivity.getResources().getString(
                    R.string.download);
            dlgBuilder.setPositiveButton(strAcceptButton,
                    mPositiveClickListener);

            String strRejectButton = mParentActivity.getResources().getString(
                    R.string.no);
            dlgBuilder.setNegativeButton(strRejectButton,
                    mNegativeClickListener);

            dlgBuilder.setView(retView);
            dlgBuilder.setIcon(mParentActivity.getResources().getDrawable(
                    R.drawable.ic_launcher));
            dlgBuilder.setTitle(mParentActivity.getResources().getString(
                    R.string.download));
            // show displays the dialog and returns at once; the user's choice is handled by the
            // listeners, not by this method.
            dlgBuilder.show();

            result = true;
        }
        return result;
    }

}
