/*
 * Shows an "add from" chooser dialog and sends each choice into a way of adding a number to block:
 * the call log screen, the system contacts picker, or typing a number by hand. showAlert must run
 * first. It stores the activity and the shown dialog in static fields that every button listener
 * reads, and each listener dismisses that dialog once its flow starts. A typed number is not
 * stored here. It is wrapped as a one-item JSON list of CallLogModel and broadcast only within
 * this app's package with the NEW_BLOCKED_NUMBER_MANUALLY action.
 */
package com.ixlevia.safestcallblocker.UserInterface;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.ixlevia.safestcallblocker.CallLogModel;
import com.ixlevia.safestcallblocker.Constants;
import com.ixlevia.safestcallblocker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Static state means one chooser at a time: each showAlert call overwrites both fields for all
 * listeners.
 */
public class FromSelectionUI {
	static FragmentActivity mParentActivity;
	static DialogInterface mDlgInterface;
	
	private static View.OnClickListener mFromCallLogsButton = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		 	// Select from recent logs dialog
	    	Intent intent = new Intent(mParentActivity, SelectFromCallLogActivity.class);
			
	    	// Passes OUTGOING_CALLS under ADD_LIST_TYPE. The messages listener starts the same
	    	// activity without this extra.
	    	intent.putExtra(Constants.ADD_LIST_TYPE, Constants.OUTGOING_CALLS);
	    	mParentActivity.startActivity(intent); 
	        mDlgInterface.dismiss();
	        }
	    };
	    
    private static View.OnClickListener mFromContactsButton =  new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		 			// Select from contacts  process begins
	    	Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					// Android 6.0 Marshmallow uses new runtime permission mechanism
	    	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    		// On Android 6.0 and later without READ_CONTACTS, this requests the permission and
	    		// returns, leaving the chooser open. The picker is not launched, so the button
	    		// must be tapped again after the permission is granted.
	    		int hasReadContactsPermission =
	    	    			mParentActivity.checkSelfPermission(Manifest.permission.READ_CONTACTS);
	    	    	    if (hasReadContactsPermission != PackageManager.PERMISSION_GRANTED) {
	    	    	    	// 123 is the request code for the contacts permission
	    	    	    	mParentActivity.requestPermissions(new String[] {Manifest.permission.READ_CONTACTS},
	    	    	    	                123);
	    	    	    	return;
	    	    	    }
	    	    }
	    	// The picked contact comes back to the parent activity's onActivityResult with request
	    	// code 1.
	    	mParentActivity.startActivityForResult(intent, 1);
	        mDlgInterface.dismiss();
	        }
	    };
	    
		private static View.OnClickListener mFromMessagesLogsButton = new View.OnClickListener () {
		    @Override
		    public void onClick(View v){
	    	// Select from message logs dialog
	    	Intent intent = new Intent(mParentActivity, SelectFromCallLogActivity.class);
	    	mParentActivity.startActivity(intent);
	    	mDlgInterface.dismiss();
	    }
	};
	
		private static View.OnClickListener mFromManuallyLogsButton = new View.OnClickListener () {
		   @Override
		    public void onClick(View v){
		    	AlertDialog.Builder alert = new AlertDialog.Builder(mParentActivity);

			    final Resources resources = mParentActivity.getResources();
		        alert.setTitle(resources.getString(R.string.add_number));
		        alert.setIcon(R.drawable.ic_launcher);
		        // Accepts only phone-style input. requestFocus places the cursor in it when the
		        // dialog opens.
		        final EditText input = new EditText(mParentActivity);
		        input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
		        alert.setView(input);
		        input.requestFocus();

		        alert.setPositiveButton(
			        resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	Editable value = input.getText();
			        	// Only text that isWellFormedSmsAddress accepts is broadcast. Empty input
			        	// or input made only of "+" fails and shows the invalid_number dialog.
			        	if( PhoneNumberUtils.isWellFormedSmsAddress(value.toString())) {
			        		Intent i = new Intent();
			        		// Only the typed text is set; the other three constructor arguments
			        		// are empty strings.
			        		CallLogModel newCaller = new CallLogModel("", value.toString(), "", "");
			        		List<CallLogModel> calls = new ArrayList<CallLogModel>();
			        		calls.add(newCaller);
			        		i.putExtra(Constants.EXTRA_NEW_CALL, new Gson().toJson(calls));
			        		i.setAction(Constants.NEW_BLOCKED_NUMBER_MANUALLY);
			        		// setPackage limits delivery to receivers inside this app.
			        		i.setPackage(mParentActivity.getPackageName());
			        		mParentActivity.sendBroadcast(i);					
			        		dialog.dismiss();
			        	} else {
			        		// Pressing a button closes the input dialog, so the typed text is
			        		// already gone. This notice only reports that the number was rejected.
			        		AlertDialog.Builder noGood = new AlertDialog.Builder(mParentActivity);
				    	    noGood.setTitle(resources.getString(R.string.invalid_number));
				    	    noGood.setPositiveButton(
				    	    	resources.getString(
				    	    		R.string.add), new DialogInterface.OnClickListener() {
						    	        public void onClick(DialogInterface dialog, int which) {
			        	                dialog.dismiss();		
			        	                }
			        	            });
				    	    noGood.show();			
			        	}
			       }
			    });

		        alert.setNegativeButton(
			        resources.getString(android.R.string.cancel), 
			            new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            dialog.dismiss();
			          }
			    });
		        alert.show();
		        // Closes the chooser straight away. The input dialog stays up on its own and does
		        // not depend on the chooser.
		        mDlgInterface.dismiss();
		    }
		};
	
	    /**
	     * Always returns true after showing the chooser.
	     */
	    public static boolean showAlert(FragmentActivity parentActivity) { 
		    mParentActivity = parentActivity;
		    Resources resources = mParentActivity.getResources();

		    View retView = parentActivity.getLayoutInflater().inflate(R.layout.layout_add_from_buttons, null, false);
		    
		    Button addFromCallLogs = (Button) retView.findViewById(R.id.button_from_call_logs);
        	addFromCallLogs.setOnClickListener(mFromCallLogsButton);

        	Button addFromContactsLogs = (Button) retView.findViewById(R.id.button_from_contacts);
        	addFromContactsLogs.setOnClickListener(mFromContactsButton);

        	Button addFromMessagesLogs = (Button) retView.findViewById(R.id.button_from_messages_log);
        	addFromMessagesLogs.setOnClickListener(mFromMessagesLogsButton);
        	
        	// The messages button is wired to its listener but hidden, so the chooser offers only
        	// call logs, contacts and manual entry.
        	addFromMessagesLogs.setVisibility(View.GONE);
        	
        	Button addFromManually = (Button) retView.findViewById(R.id.button_manually);
        	addFromManually.setOnClickListener(mFromManuallyLogsButton);

        	AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(parentActivity);
		    dlgBuilder.setView(retView);
		    dlgBuilder.setTitle(resources.getString(R.string.add_from));
		    dlgBuilder.setIcon(resources.getDrawable(android.R.drawable.ic_menu_add));
		    // show() returns the AlertDialog, which is kept so that any listener can dismiss the
		    // chooser.
		    mDlgInterface = dlgBuilder.show();
		   		    
		    return true;
		}
}
