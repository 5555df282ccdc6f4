package com.ixlevia.safestcallblocker.UserInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;

import com.ixlevia.safestcallblocker.PersistentSettings;
import com.ixlevia.safestcallblocker.R;

import java.util.Locale;

/**
 * Static helper for the EULA dialog. State lives in static fields so the button listeners can
 * reach the activity and the settings.
 */
public class EulaUI {
	private static final String TAG = "EulaUI";
    static boolean mbUserAcceptedTerms = false;
    static String strEULATextFilename = "EULAText";
    static Activity mActivityMainApp; 
    // Holds the dialog builder
    static AlertDialog.Builder mDialogBuilder;
    // Holds the dialog
    static AlertDialog mDialog;
    static int miVersion;
    static PersistentSettings prefs;
    public static String SETTINGS_AGREEMENT_SET = "settings_agreement_set";

    /*
     * Shows the EULA dialog if the user has not accepted it yet.
     * Returns true when no dialog is needed, false when the dialog was shown.
     */
    public static boolean DisplayEulaDialog(Activity activityMainApp, int iVersion) {
    	miVersion = iVersion;
    	mActivityMainApp = activityMainApp;
    	
		final Activity activity = activityMainApp;
		prefs = PersistentSettings.getInstance(activity);

		Locale current = Locale.getDefault();
        String language = current.getLanguage();

		// Non-English locales skip the dialog and return true without reading or writing the
		// acceptance flag.
		if (!language.equals("en"))
			return true;   //  EULA only in English.

		// See if user has already accepted this EULA
		mbUserAcceptedTerms = prefs.getBoolean(SETTINGS_AGREEMENT_SET, false);
    	
		if (mbUserAcceptedTerms == false) {
			mDialogBuilder = new AlertDialog.Builder(activity);
			Resources res = activity.getResources();
			
			// Set the title text, the attribs and clickListeners
			String strDialogTitle = res.getString(R.string.eula_dialog_title);
			mDialogBuilder.setTitle(strDialogTitle);
			// Cancelling, for example with back, is handled like refusal: the flag is stored as
			// false and the activity finishes.
			mDialogBuilder.setCancelable(true);
			
			String strAcceptButton = res.getString(R.string.eula_button_accept);
			mDialogBuilder.setPositiveButton(strAcceptButton, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	// Acceptance is stored, so later calls return true without showing the dialog.
		        	mbUserAcceptedTerms = true;
	                prefs.putBoolean(SETTINGS_AGREEMENT_SET, true);
		        }
		    	});
			
			String strRefuseButton = res.getString(R.string.eula_button_refusal);
			mDialogBuilder.setNegativeButton(strRefuseButton, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	prefs.putBoolean(SETTINGS_AGREEMENT_SET, false);
		        	mActivityMainApp.finish();
		        }
		    	});
			
			mDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
		        	prefs.putBoolean(SETTINGS_AGREEMENT_SET, false);
		        	mActivityMainApp.finish();
				}
			});
			
			// get the contents text to be displayed in the dialog and set
			CharSequence charSeq = LocalizedFileReader.LoadLocalizedFile(strEULATextFilename, mActivityMainApp);
			mDialogBuilder.setMessage(charSeq);
			
			// get the Dialog and show it
			try {
	            // If showing fails, the failure is only logged and the method still returns false.
	            mDialog = mDialogBuilder.show();	
			}
			catch (Exception e) {
				Log.e(TAG, "Dialog create/show failed.  Exception data: " + e.getMessage());
			}
			
			// False means the dialog is pending; acceptance arrives later through the positive
			// button.
			return false;
		} else {
			return true;
		} 
    } 
}
