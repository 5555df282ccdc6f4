/*
 * Lists numbers from the device call log, newest first and with one row per formatted number, in a
 * window sized to most of the screen, and lets the user tick which numbers should be blocked. Rows
 * whose number BlockNumberService reports as blocked start ticked. Two lists, shared by the row
 * adapter and the OK handler, track the choice: ticking moves an entry into mCallLogs and out of
 * mRemoveBlockedContactNumbers, and unticking does the reverse. On OK, both lists are sent as JSON
 * in two broadcasts limited to this app's package, one to add numbers and one to remove them, and
 * the activity finishes.
 */
package com.ixlevia.safestcallblocker.UserInterface;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixlevia.safestcallblocker.BlockNumberService;
import com.ixlevia.safestcallblocker.CallLogModel;
import com.ixlevia.safestcallblocker.Constants;
import com.ixlevia.safestcallblocker.PermissionUtil;
import com.ixlevia.safestcallblocker.R;

import java.util.ArrayList;

public class SelectFromCallLogActivity extends Activity {
	protected ListView mListView;
	protected Button mOkButton;
	protected Button mCancelButton;
	protected Resources mResources;
	/**
	 * Entries to block: getData seeds it with rows whose number is already blocked, and the row
	 * checkboxes update it.
	 */
	ArrayList<CallLogModel> mCallLogs = new ArrayList<CallLogModel>();
	/**
	 * Entries the user unticked; on OK they are sent as the removal list.
	 */
	ArrayList<CallLogModel> mRemoveBlockedContactNumbers = new ArrayList<CallLogModel>();
	/**
	 * Formatted numbers already added to the adapter; getData uses it to keep only the first,
	 * newest row per number.
	 */
	ArrayList<String> listCheckHack = new ArrayList<String>();
	protected ArrayAdapter<CallLogModel> listAdapter;
	
	  public class FromCallLogsArrayAdapter extends ArrayAdapter<CallLogModel> {
			
			LayoutInflater mInflator;
			
			public FromCallLogsArrayAdapter(Context context, int resource) {
				super(context, resource);
				mInflator = LayoutInflater.from(context);
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final CallLogModel callLogModel = getItem(position);
				View view = mInflator.inflate(R.layout.list_item_call_log, null);
				TextView nameTV = (TextView) view.findViewById(R.id.text_view_name);
				TextView numberTV = (TextView) view.findViewById(R.id.text_view_number);
				TextView dateTV = (TextView) view.findViewById(R.id.text_view_date);
				@SuppressWarnings("unused")
				TextView durationTV = (TextView) view.findViewById(R.id.text_view_duration);
				ImageView contactImage = (ImageView) view.findViewById(R.id.image_view_contact);
				contactImage.setImageDrawable((mResources.getDrawable(R.drawable.ic_menu_call)));
				
				String formatted = PhoneNumberUtils.formatNumber(callLogModel.getNumber());
				// An entry whose formatted number is either of these two values is shown with the
				// private-number text instead.
				if ("-1".equals(formatted) || "-2".equals(formatted)) {
					formatted = getResources().getString(R.string.private_number);
				}
				
				nameTV.setText(callLogModel.getName());
				numberTV.setText(formatted);
				dateTV.setVisibility(View.INVISIBLE);
				dateTV.setText(callLogModel.getDate());
				
				CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox_multiselect);
				checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Each toggle moves the entry from one shared list to the other. The
						// contains checks stop duplicates when the same row is toggled repeatedly
						// or redrawn.
						if (isChecked) {
							if (!mCallLogs.contains(callLogModel)) {
								mCallLogs.add(callLogModel);
							}
							mRemoveBlockedContactNumbers.remove(callLogModel);
						} else {
							if (!mRemoveBlockedContactNumbers.contains(callLogModel)) {
								mRemoveBlockedContactNumbers.add(callLogModel);
							}
							mCallLogs.remove(callLogModel);
						}
					}
				});
				// The tick is restored from mCallLogs, so rows redrawn while scrolling keep
				// earlier choices; the listener is attached first, so this call can run it.
				if (mCallLogs.contains(callLogModel)) {
					checkbox.setChecked(true);
				} else {
					checkbox.setChecked(false);
				}
				
				return view;
			}	
		}


	  @Override
	public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.layout_add_from);
		  
		  mListView = (ListView) findViewById(R.id.listview_items);
		  mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		  
		  mResources = getResources();  
		  Bundle extras = getIntent().getExtras();
		  int type = extras.getInt(Constants.ADD_LIST_TYPE);
		  // listAdapter and the row click handler are created only for this type, and getData and
		  // setAdapter below both use listAdapter.
		  if (type == Constants.OUTGOING_CALLS) {
			  listAdapter = new FromCallLogsArrayAdapter(this, R.layout.list_item_call_log);
			  mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Flipping the checkbox runs its listener, so a click anywhere on the row
					// updates the two shared lists.
					CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox_multiselect);
					checkbox.setChecked(!checkbox.isChecked());
				}
			});
		  }
		  
		  // Fills the adapter before it is attached at the end of onCreate.
		  getData(this);
		  
		  mOkButton = (Button) findViewById(R.id.button_ok);
		  mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//get what contacts got selected from mCallLogs array List
				ArrayList<CallLogModel> numbers = new ArrayList<CallLogModel>();
				for (CallLogModel callLog : mCallLogs) {
					
					String callerName = callLog.getName();
					String callerNumber = callLog.getNumber();
					// Each copy keeps the name and number, with a duration of "0" and an empty
					// date; the JSON of these copies is what the receivers get.
					CallLogModel newCall = new CallLogModel(callerName, callerNumber, "0",
							"");
					numbers.add(newCall);
				}
				//Broadcast the numbers to block
				Intent blockedNumbers = new Intent();
				// Gson turns the list into a JSON array string; an empty selection is still
				// broadcast, as "[]".
				blockedNumbers.putExtra(Constants.EXTRA_NEW_CALL, new Gson().toJson(numbers));
				blockedNumbers.setAction(Constants.NEW_BLOCKED_NUMBERS);
				// setPackage limits delivery to receivers in this app.
				blockedNumbers.setPackage(getPackageName());
				SelectFromCallLogActivity.this.sendBroadcast(blockedNumbers);
				
				ArrayList<CallLogModel> numbersToRemove = new ArrayList<CallLogModel>();
				for (CallLogModel callLog : mRemoveBlockedContactNumbers) {
					String callerName = callLog.getName();
					String callerNumber = callLog.getNumber();
					CallLogModel newCall = new CallLogModel(callerName, callerNumber, "0",
							"");
					numbersToRemove.add(newCall);
				}
				Intent blockedNumbersToRemove = new Intent();
				blockedNumbersToRemove.putExtra(Constants.EXTRA_REMOVE_CALL, new Gson().toJson(numbersToRemove));
				blockedNumbersToRemove.setAction(Constants.REMOVE_BLOCKED_NUMBERS);
				blockedNumbersToRemove.setPackage(getPackageName());
				// The removal broadcast goes out after the add broadcast, even when nothing was
				// unticked.
				SelectFromCallLogActivity.this.sendBroadcast(blockedNumbersToRemove);
				finish();
			}
		  });
		  mCancelButton = (Button) findViewById(R.id.button_cancel);
		  mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		  });
		  
		  mListView.setAdapter(listAdapter);
	  }
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		int screen_width = getResources().getDisplayMetrics().widthPixels;
		int screen_height = getResources().getDisplayMetrics().heightPixels;
		
		// Example: a 1080 x 1920 screen gives 972 x 1728. Math.max keeps a larger size already set
		// and replaces the negative MATCH_PARENT and WRAP_CONTENT values.
		int new_window_width = (int) (( (float) screen_width) * 90 / 100);
		int new_window_height = (int) ( ((float) screen_height) * 90 / 100 );
		
		WindowManager.LayoutParams layout = getWindow().getAttributes();        
		layout.width = Math.max(layout.width, new_window_width);
		layout.height = Math.max(layout.height, new_window_height);   
		getWindow().setAttributes(layout);
	}
	  
	private void getData(Activity context) {		
		listAdapter.clear();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	// On API 23 and later without READ_CALL_LOG, this requests the permission and returns
	    	// with the list empty. getData runs only from onCreate, so this instance does not
	    	// reload the list.
	    	if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
	    		PermissionUtil.requestCallLogPermissions(context, context.findViewById(android.R.id.content));
	    		return;
	    	}
	    }
		
		Cursor cursor = null;
		//retrieve call log details
		Uri calls = CallLog.Calls.CONTENT_URI;
		// Newest-first order means the deduplication below keeps the most recent call for each
		// number.
		cursor = getContentResolver().query(calls, null, null, null, "date DESC");
        if (cursor == null) {
        	return;
        }
        while (cursor.moveToNext()) {
            String callLogId = cursor.getString(cursor.getColumnIndex(Calls._ID));
            String callerName = cursor.getString(cursor.getColumnIndex(Calls.CACHED_NAME));
            String cacheNumber = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
            String number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
            long timeCall = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
            long lDuration = cursor.getLong(cursor.getColumnIndex(Calls.DURATION));
            int callType = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
            
            String callDuration = DateUtils.formatElapsedTime(lDuration);
            String callTimeStr = DateUtils.formatDateTime(context, timeCall, DateUtils.FORMAT_SHOW_DATE);
            
            // cacheNumber and number come from the same column, so when it is null the fallback is
            // the platform's empty-number text.
            if (cacheNumber == null) {
            	if (number != null) {
            		cacheNumber = number;
            	} else {
            		cacheNumber = getResources().getString(android.R.string.emptyPhoneNumber);
            	}
            }
            
            // Deduplication and the blocked check both use this formatted form, so two calls that
            // format to the same text share one row.
            cacheNumber = PhoneNumberUtils.formatNumber(cacheNumber);
            
            if (callerName == null) {
            	callerName = getResources().getString(R.string.not_a_contact);
            }
            
            	CallLogModel callLogModel = new CallLogModel(callerName, cacheNumber, callDuration, callTimeStr);
            	if (!listCheckHack.contains(cacheNumber)) {
            		listCheckHack.add(cacheNumber);
            		
            		listAdapter.add(callLogModel);
            	}
            	// This runs for every cursor row, including duplicates that are not shown, so
            	// mCallLogs can hold several entries for one number.
            	if (BlockNumberService.isInBlockedList(this, cacheNumber)) {
            		mCallLogs.add(callLogModel);
            	}
        } //end while
        cursor.close();
	} // end getData
	  
	
	/**
	 * Returns the newest call log entry. It returns null when the permission is missing (after
	 * requesting it), when the query gives no cursor, or when the log is empty (after showing a
	 * toast).
	 */
	public static CallLogModel getLastCallNumber(Activity context) {		
		CallLogModel callLogModel = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
	    		PermissionUtil.requestCallLogPermissions(context, context.findViewById(android.R.id.content));
	    		return callLogModel;//null
	    	}
	    }
		
		Cursor cursor = null;
		//retrieve call log details
		Uri calls = CallLog.Calls.CONTENT_URI;
		cursor = context.getContentResolver().query(calls, null, null, null, "date DESC");
        if (cursor == null) {
        	return callLogModel;//null
        }
        // moveToNext moves to the first row; isAfterLast is true only when there is no row.
        cursor.moveToNext();
        if ( cursor.isAfterLast()) {
        	// Call Log is empty
        	cursor.close();
        	Toast.makeText(context, context.getString(R.string.call_log_empty), Toast.LENGTH_SHORT).show();
        	return callLogModel;//null
        }
        
        String number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
        String callerName = cursor.getString(cursor.getColumnIndex(Calls.CACHED_NAME));
        long timeCall = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
        long lDuration = cursor.getLong(cursor.getColumnIndex(Calls.DURATION));
        cursor.close();
            
        String callDuration = DateUtils.formatElapsedTime(lDuration);
        String callTimeStr = DateUtils.formatDateTime(context, timeCall, DateUtils.FORMAT_SHOW_DATE);
            
     	// Unlike getData, the name and number are passed as read, with no fallback text or
     	// formatting, so either can be null.
     	callLogModel = new CallLogModel(callerName, number, callDuration, callTimeStr);
     	
     	return callLogModel;
	} // end getLastCallNumber
		
}
