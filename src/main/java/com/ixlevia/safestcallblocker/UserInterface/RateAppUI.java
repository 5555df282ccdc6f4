/*
 * Asks the user to rate the running app in the store, counting calls to showAlert in persistent
 * settings and showing the dialog on every fifth counted call. Some API levels, default languages
 * and device models skip the prompt entirely. For those, and for a user who opted out, showAlert
 * returns true without reading or changing the counter. showAlert puts the activity and settings
 * into static fields, and the static button and checkbox listeners read them when the user acts on
 * the dialog. The never-again flag is set by the checkbox or by the OK button.
 */
package com.ixlevia.safestcallblocker.UserInterface;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixlevia.safestcallblocker.PersistentSettings;
import com.ixlevia.safestcallblocker.R;

import java.util.Locale;

public class RateAppUI {

    private static String DEBUG_TAG = RateAppUI.class.getName();

    private static PersistentSettings mSharedPrefs;
    private static FragmentActivity mParentActivity;
	private static int mCurrentCount;
	private static AlertDialog mDlg;

    /**
     * Threshold for the call counter: with 5, the dialog appears on the fifth counted call after
     * each reset.
     */
    private static int mNagIntervalTimesUsed = 5;
    private static CheckBox mNeverAgainCheck;

    public static String RATE_REQUEST_NAG_INTERVAL = "rate_request_nag_interval";
    public static String RATE_REQUEST_CURRENT_NAG_COUNT = "rate_request_nag_count";
    public static String RATE_NEVER_AGAIN = "rate_never_show_again";

    // callback to save the Never again state.
    private static CompoundButton.OnCheckedChangeListener mNeverShowAgainOnCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                // Runs on every toggle, so unticking before the dialog closes clears the flag
                // again.
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    mSharedPrefs.putBoolean(RATE_NEVER_AGAIN, isChecked);
                }
            };

    // Callback to handle the OK button.
    private static DialogInterface.OnClickListener mPositiveClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface d, int arg1) {
            
        	// The URI is built from the running app's own package name, so the store page shown is
        	// for this app.
        	String urlString = "market://details?id=" + mParentActivity.getPackageName();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlString));
            // If no activity handles the store scheme, ActivityNotFoundException is caught and the
            // store web page for the same package is opened instead.
            try {
                mParentActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) { //if market didn't install, open the browser
                mParentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + mParentActivity.getPackageName())));
            }
        	
        	// Don't ask the questions anymore...
            mSharedPrefs.putBoolean(RATE_NEVER_AGAIN, true); 
            // The never-again flag was set just above, so after OK later calls to showAlert return
            // true at once.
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
     * Returns true when the user opted out, when a skip condition matched, or when the dialog was
     * shown. It returns false only when the counter advanced without a dialog.
     */
    public static boolean showAlert(FragmentActivity parentActivity) {
        mSharedPrefs = PersistentSettings.getInstance(parentActivity.getApplicationContext());
        mParentActivity = parentActivity;
        boolean result = false;
        
        // Check if the user has said never show again.
        if (mSharedPrefs.getBoolean(RATE_NEVER_AGAIN, false)) {
            return true;
        }
        
        // The checks run in order and the first match wins: API 15 or lower, or exactly 16, 18 or
        // 23, then a default language of en, ru, fr or it, then the model strings. A model match
        // therefore only counts on other API levels and languages, for example API 21 with a
        // German locale.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {//Android version: 4.0.3 and older
        	result = true;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {//Android version: 4.1
            result = true;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {//Android 4.3 (Jelly Bean MR2)
        	result = true;	
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {//Android 6.0, Marshmallow
        	result = true;
        } else if (Locale.getDefault().getLanguage().equals("en")) {//for other languages extend this list...
        	result = true;
        } else if (Locale.getDefault().getLanguage().equals("ru")) {
        	result = true;
        } else if (Locale.getDefault().getLanguage().equals("fr")) {
        	result = true;
        } else if (Locale.getDefault().getLanguage().equals("it")) {
        	result = true;
        } else if (Build.MODEL.contains("Sony Xperia Z3z")) {//skip this version
        	result = true;
        } else if (Build.MODEL.contains("LGE LG G3")) {//and this one
        	result = true;
        } else if (Build.MODEL.contains("Samsung Galaxy Tab")) {//and this one
        	result = true;
        } else {      
	        
	        //Check if interval counter has expired.
	        mCurrentCount = mSharedPrefs
	                .getInt(RATE_REQUEST_CURRENT_NAG_COUNT, 0);
	
	        if (mCurrentCount == -1) {
	        }
	        // Worked example: stored values 0 to 3 become 1 to 4, are stored, and the call returns
	        // false. The fifth call gives 5, which is not below 5, so the counter is reset to 0
	        // and the dialog is shown.
	        mCurrentCount++;
	
	        if (mCurrentCount < mNagIntervalTimesUsed) {
	            // Increment and store the counter.
	        	Log.d(DEBUG_TAG, "Place Icon Nag Count: " + mCurrentCount);
	            mSharedPrefs.putInt(RATE_REQUEST_CURRENT_NAG_COUNT, mCurrentCount);
	        } else {
	            // Reset the counter.
	            mSharedPrefs.putInt(RATE_REQUEST_CURRENT_NAG_COUNT, 0);
	
	            // Inflate the dialog view.
	            View retView = parentActivity.getLayoutInflater().inflate(R.layout.rate_my_app_dlg, null, false);
	
	            // Create the dialog box.
	            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(parentActivity);
	
	            // Find the embedded never again check box in the inflated view.
	            mNeverAgainCheck = (CheckBox) retView
	                    .findViewById(R.id.neverAgainCheckBox);
	            // The flag is written as soon as the box changes, whichever button closes the
	            // dialog later.
	            mNeverAgainCheck
	                    .setOnCheckedChangeListener(mNeverShowAgainOnCheckedChangeListener);
	
	            String strAcceptButton = mParentActivity.getResources().getString(
	                    android.R.string.ok);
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
	                    R.string.rate));
	            // show displays the dialog and returns at once; the user's choice is handled by
	            // the listeners.
	            dlgBuilder.show();
	
	            result = true;
	        }
        }
        return result;
    }

}
