/*
 * Lets the user choose which phone numbers of one contact to block. onCreate reads the list type
 * and the contact from the launching intent. getData fills the adapter with that contact's
 * distinct numbers and pre-marks the ones already blocked. Each row's checkbox then moves its
 * model between two shared lists, mBlockedContactNumbers and mRemoveBlockedContactNumbers. OK
 * broadcasts both lists as JSON to the app's own package and closes the screen, while Cancel
 * closes it without sending anything. The adapter must exist before getData runs, because getData
 * clears it and fills it.
 */
package com.ixlevia.safestcallblocker.UserInterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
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

import com.google.gson.Gson;
import com.ixlevia.safestcallblocker.BlockNumberService;
import com.ixlevia.safestcallblocker.CallLogModel;
import com.ixlevia.safestcallblocker.Constants;
import com.ixlevia.safestcallblocker.R;

import java.util.ArrayList;

public class SelectFromContactsListingActivity extends Activity {

	protected ListView mListView;
	protected Resources mResources;
	protected Button mOkButton;
	protected Button mCancelButton;
	protected ArrayAdapter<CallLogModel> listAdapter;

	/**
	 * Numbers to block when OK is pressed. getData first fills it with numbers that are already
	 * blocked, and the checkbox listener then keeps it in step with the rows. That listener moves
	 * a model out of one list whenever it puts it into the other.
	 */
	ArrayList<CallLogModel> mBlockedContactNumbers = new ArrayList<CallLogModel>();
	/**
	 * Numbers unchecked while the screen is open; they are sent for removal when OK is pressed.
	 */
	ArrayList<CallLogModel> mRemoveBlockedContactNumbers = new ArrayList<CallLogModel>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_add_from);

		mListView = (ListView) findViewById(R.id.listview_items);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mResources = getResources();

		Bundle extras = getIntent().getExtras();
		// Only the OUTGOING_CALLS type creates the adapter and the row-click handler.
		int callType = extras.getInt(Constants.ADD_LIST_TYPE);
		if (callType == Constants.OUTGOING_CALLS) {
			listAdapter = new FromCallLogsArrayAdapter(this, R.layout.list_item_call_log);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Tapping anywhere on a row flips its checkbox, which runs the checkbox
					// listener set in getView and so updates the two lists.
					CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox_multiselect);
					checkBox.setChecked(!checkBox.isChecked());
				}
			});
		}
		getData();

		mOkButton = (Button) findViewById(R.id.button_ok);
		mOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Fresh models are built from just the name and number, so nothing else the listed
				// models carry is sent.
				ArrayList<CallLogModel> numbersToAdd = new ArrayList<CallLogModel>();
				for (CallLogModel callLog : mBlockedContactNumbers) {
					String name = callLog.getName();
					String number = callLog.getNumber();
					CallLogModel newCall = new CallLogModel(name, number, "0", "");
					numbersToAdd.add(newCall);
				}

				Intent addIntent = new Intent();
				// Gson serialises the list to a JSON array, so an empty selection still sends
				// "[]".
				addIntent.putExtra(Constants.EXTRA_NEW_CALL, new Gson().toJson(numbersToAdd));
				addIntent.setAction(Constants.NEW_BLOCKED_NUMBERS);
				// Setting the package limits delivery of the broadcast to receivers inside this
				// app.
				addIntent.setPackage(getPackageName());
				sendBroadcast(addIntent);

				ArrayList<CallLogModel> numbersToRemove = new ArrayList<CallLogModel>();
				for (CallLogModel callLog : mRemoveBlockedContactNumbers) {
					String name = callLog.getName();
					String number = callLog.getNumber();
					CallLogModel newCall = new CallLogModel(name, number, "0", "");
					numbersToRemove.add(newCall);
				}

				// The removal broadcast is sent after the add broadcast, and it is sent even when
				// nothing was unchecked.
				Intent removeIntent = new Intent();
				removeIntent.putExtra(Constants.EXTRA_REMOVE_CALL, new Gson().toJson(numbersToRemove));
				removeIntent.setAction(Constants.REMOVE_BLOCKED_NUMBERS);
				removeIntent.setPackage(getPackageName());
				sendBroadcast(removeIntent);

				SelectFromContactsListingActivity.this.finish();
			}
		});
		mCancelButton = (Button) findViewById(R.id.button_cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectFromContactsListingActivity.this.finish();
			}
		});

		mListView.setAdapter(listAdapter);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    int screen_width = getResources().getDisplayMetrics().widthPixels;
	    int screen_height = getResources().getDisplayMetrics().heightPixels;
	    // On a 1080 by 1920 screen this gives a target of 972 by 1152 pixels.
	    int new_window_width = screen_width * 90 / 100;
	    int new_window_height = screen_height * 60 / 100;
	    WindowManager.LayoutParams layout = getWindow().getAttributes();
	    // Math.max keeps any larger explicit size. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
	    // negative, so they are replaced by the computed pixel sizes.
	    layout.width = Math.max(layout.width, new_window_width);
	    layout.height = Math.max(layout.height, new_window_height);
	    getWindow().setAttributes(layout);
	}

	/**
	 * Reads the phone numbers of the contact given in the intent and loads
	 * them into the listview
	 */
	public void getData() {

		// Clearing first drops any rows from an earlier load.
		listAdapter.clear();
		String id = getIntent().getStringExtra(Constants.EXTRA_PHONE_ID);
		String name = getIntent().getStringExtra(Constants.EXTRA_NAME);
		// Holds the raw number strings already listed. The same string stored twice for the
		// contact shows once, but differently formatted copies of one number still show
		// separately.
		ArrayList<String> listCheckHack = new ArrayList<String>();
		// Get the phone number
	    Cursor phones = getContentResolver().query(
	    		ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	    		null,
	    		ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
	    		new String[] { String.valueOf(id) }, null);
	    while (phones.moveToNext()) {
	    	if (!phones.isAfterLast()) {
	    		String phn_no = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	    		CallLogModel callLogModel = new CallLogModel(name, phn_no, "0", "");
	    		if (!listCheckHack.contains(phn_no)) {
		    		listCheckHack.add(phn_no);
			    	listAdapter.add(callLogModel);
		    	}
	    		// Numbers that are already blocked start in mBlockedContactNumbers, so their rows
	    		// render checked and are sent again on OK unless the user unchecks them.
	    		if (BlockNumberService.isInBlockedList(this, phn_no)) {
	    			mBlockedContactNumbers.add(callLogModel);
	    		}
	    	}
	    }
	    // The cursor is closed once every row has been read.
	    phones.close();
	}

	public class FromCallLogsArrayAdapter extends ArrayAdapter<CallLogModel> {

		LayoutInflater mInflator;

		public FromCallLogsArrayAdapter(Context context, int resource) {
			super(context, resource);
			mInflator = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final CallLogModel callLogModel = getItem(position);

			// A new row is inflated on every call and convertView is ignored, so no listener from
			// another row stays on a reused view.
			View view = mInflator.inflate(R.layout.list_item_call_log, null);

			TextView nameTV = (TextView) view.findViewById(R.id.text_view_name);
			TextView numberTV = (TextView) view.findViewById(R.id.text_view_number);
			TextView dateTV = (TextView) view.findViewById(R.id.text_view_date);
			TextView durationTV = (TextView) view.findViewById(R.id.text_view_duration);
			ImageView imageView = (ImageView) view.findViewById(R.id.image_view_contact);
			imageView.setImageDrawable(mResources.getDrawable(R.drawable.ic_menu_call));

			String number = PhoneNumberUtils.formatNumber(callLogModel.getNumber());
			// When the formatted number reads "-1" or "-2", the private-number label is shown in
			// its place.
			if ("-1".equals(number) || "-2".equals(number)) {
				number = getResources().getString(R.string.private_number);
			}
			nameTV.setText(callLogModel.getName());
			numberTV.setText(number);

			// The date is set but hidden, and the duration view is left as inflated.
			dateTV.setVisibility(View.INVISIBLE);
			dateTV.setText(callLogModel.getDate());

			CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox_multiselect);
			// Checking a row adds its model once, since contains guards against duplicates, and
			// drops it from the removal list. Unchecking does the reverse.
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						if (!mBlockedContactNumbers.contains(callLogModel)) {
							mBlockedContactNumbers.add(callLogModel);
						}
						mRemoveBlockedContactNumbers.remove(callLogModel);
					} else {
						if (!mRemoveBlockedContactNumbers.contains(callLogModel)) {
							mRemoveBlockedContactNumbers.add(callLogModel);
						}
						mBlockedContactNumbers.remove(callLogModel);
					}
				}
			});
			// The listener is already attached, so a state change made here runs it. For a checked
			// row that only confirms membership the model already has.
			if (mBlockedContactNumbers.contains(callLogModel)) {
				checkbox.setChecked(true);
			} else {
				checkbox.setChecked(false);
			}
			return view;
		}
	};

}
