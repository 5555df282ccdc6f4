/*
 * Shows the log of blocked calls as a tab, where the user can delete one entry or the whole log
 * and switch logging of new blocked calls on or off. Edits never patch the view directly. Each
 * edit changes the current adapter, passes it to BlockNumberService.saveBlockedLog, then
 * broadcasts UPDATE_BLOCKED_LIST. The receiver answers by building a fresh adapter, handing it to
 * readBlockedListLog and swapping it into the ListView, which also sets the empty-log background.
 * The receiver is registered in onResume and unregistered in onPause, so these reloads happen only
 * between those two calls.
 */
package com.ixlevia.safestcallblocker.UserInterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.melnykov.fab.FloatingActionButton;
import com.ixlevia.safestcallblocker.BlockNumberService;
import com.ixlevia.safestcallblocker.BlockedContact;
import com.ixlevia.safestcallblocker.Constants;
import com.ixlevia.safestcallblocker.PersistentSettings;
import com.ixlevia.safestcallblocker.R;

/**
 * The three overrides below give TabFragmentBase the tab's label text, label string resource and
 * icon.
 */
public class BlockedCallLogFragment extends TabFragmentBase {
	@Override
	public String getTitle() {
		return "Log";
	}

	@Override
	public int getTitleStringId() {
		return R.string.log;
	}

	@Override
	public int getIconResourceId() {
		return android.R.drawable.ic_menu_recent_history;
	}
	
	ListView mListView;
	AdView mAdView;
	
	/**
	 * Replaced by a new instance on every resume and every UPDATE_BLOCKED_LIST broadcast, so click
	 * handlers always work on whichever adapter is attached at that moment.
	 */
	BlockedContactArrayAdapter mBlockedLogArrayAdapter;

	Resources mResources;
	/**
	 * Only the broadcast receiver changes its visibility, based on the adapter's count after a
	 * reload.
	 */
	View mEmptyBackgroundView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		View rootView = inflater.inflate(R.layout.fragment_log, container, false);
		
		mResources = getResources();
		
		mListView = (ListView)rootView.findViewById(R.id.list_blocked_numbers);
		// Tapping a row opens a dialog showing that row's number, with buttons to remove the
		// entry, remove everything, or cancel.
		mListView.setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
				dlg.setTitle(getResources().getString(R.string.remove));
		
				final BlockedContact contact = mBlockedLogArrayAdapter.getItem(position);
				dlg.setMessage(contact.number);
				
				dlg.setPositiveButton(getResources().getString(R.string.remove_this),
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
         				// After removal, the log is saved from the adapter's remaining items, and
         				// the broadcast makes the receiver reload the list and update the empty
         				// background.
         				mBlockedLogArrayAdapter.remove(mBlockedLogArrayAdapter.getItem(position));
         				BlockNumberService.saveBlockedLog(getActivity(), mBlockedLogArrayAdapter);
         				getActivity().sendBroadcast(new Intent().setAction(Constants.UPDATE_BLOCKED_LIST));
					}
					});
				dlg.setNeutralButton(getResources().getString(R.string.remove_all),
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
							dlg.setTitle(getResources().getString(R.string.confirm));
				
     						// Clears every entry, saves the now empty adapter and broadcasts, so
     						// the receiver's reload shows the empty background again.
     						mBlockedLogArrayAdapter.clear();
	         				BlockNumberService.saveBlockedLog(getActivity(), mBlockedLogArrayAdapter);
	         				getActivity().sendBroadcast(new Intent().setAction(Constants.UPDATE_BLOCKED_LIST));
						}
						});
				dlg.setCancelable(true);
				dlg.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});     				
		        dlg.show();
			}}
 		);
		// The floating button also empties the whole log, but only after the user confirms with
		// OK. Cancel leaves the log untouched.
		FloatingActionButton clearLogButton = (FloatingActionButton) rootView.findViewById(R.id.button_clear_log);
		clearLogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
				dlg.setTitle(getResources().getString(R.string.confirm));
				dlg.setMessage(getResources().getString(R.string.delete_log_message));
				dlg.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_recent_history));
				dlg.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Uses the same clear, save, broadcast order as the row dialog, so the
						// stored log and the empty background stay in step with the list.
						mBlockedLogArrayAdapter.clear();
						BlockNumberService.saveBlockedLog(getActivity(), mBlockedLogArrayAdapter);
						getActivity().sendBroadcast(
								new Intent().setAction(Constants.UPDATE_BLOCKED_LIST));
						dialog.dismiss();
					}
				});
				dlg.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dlg.show();
			}
		});
		
		mEmptyBackgroundView = rootView.findViewById(R.id.empty_log_layout);
		
		// Logging counts as enabled when no value has been stored yet. Each toggle writes the new
		// state immediately.
		final ToggleButton addBlockedCallsToLogToggleButton =
        		(ToggleButton) rootView.findViewById(R.id.togglebutton_enable_logging);
		addBlockedCallsToLogToggleButton.setChecked(
				PersistentSettings.getInstance(getActivity())
					.getBoolean(Constants.SETTINGS_ADD_CALL_TO_LOG, true));
		addBlockedCallsToLogToggleButton.setOnCheckedChangeListener(
				new ToggleButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PersistentSettings
							.getInstance(getActivity())
							.putBoolean(Constants.SETTINGS_ADD_CALL_TO_LOG, isChecked);
					}});

        // Requests an ad into the layout's AdView each time the view is created.
        loadAdView(rootView);
		return rootView;
	}
	
	/**
	 * Builds a default AdRequest and loads it into the AdView found in the given layout.
	 */
	public void loadAdView(View parentView) {
		AdView mAdView = (AdView) parentView.findViewById(R.id.adLayout);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}
	
	/**
	 * An inner class, so getView can use the fragment's getActivity and getResources. getView
	 * inflates list_item_call_log itself, so rows use that layout whatever resource id is passed
	 * to the constructor.
	 */
	public class BlockedContactArrayAdapter extends ArrayAdapter<BlockedContact> {
		public BlockedContactArrayAdapter(Context context, int resource) {
			super(context, resource);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout row;
			// Reuses the recycled row when the ListView supplies one, and inflates a new row only
			// when convertView is null.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = (RelativeLayout) inflater.inflate(R.layout.list_item_call_log, null);
			} else {
				row = (RelativeLayout) convertView;
			}
			
			// Reads the item through mBlockedLogArrayAdapter rather than this. The two are the
			// same object while this adapter is attached to the list.
			BlockedContact data = mBlockedLogArrayAdapter.getItem(position);
			
			String number;
			// A null or empty number shows the private_number string. Otherwise
			// PhoneNumberUtils.formatNumber formats it for the locale; for example, 5551234567 may
			// be shown as 555-123-4567.
			if (data.number != null && !"".equals(data.number)) {
				number = PhoneNumberUtils.formatNumber(data.number);
			} else {
				number = getResources().getString(R.string.private_number);
			}
			((TextView)row.findViewById(R.id.text_view_number)).setText(number);
			((TextView)row.findViewById(R.id.text_view_name)).setText(data.name);

            // Visibilities are set on every bind because a recycled row keeps whatever state it
            // had before.
            row.findViewById(R.id.text_view_date).setVisibility(View.VISIBLE);
    		((TextView)row.findViewById(R.id.text_view_date)).setText(Constants.millisToDate(data.timeBlocked));

	        row.findViewById(R.id.checkbox_multiselect).setVisibility(View.GONE);

			// Read on every bind, with animations on by default, so each row slides in again
			// whenever it is rebound while scrolling.
			boolean animations = PersistentSettings
					.getInstance(getActivity())
					.getBoolean(Constants.SETTINGS_ANIMATIONS_ON, true);
	        
	        if (animations) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
			    row.startAnimation(animation);
	        }
	
	        return row;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// mListView is null only before onCreateView has run. Filling the adapter here shows
		// entries at once, before the broadcast below reloads them.
		if (mListView != null) {
            mBlockedLogArrayAdapter = new BlockedContactArrayAdapter(getActivity(), R.layout.list_item_call_log);
            BlockNumberService.readBlockedListLog(getActivity(), mBlockedLogArrayAdapter);
            mListView.setAdapter(mBlockedLogArrayAdapter);
		}

		// Registers first and then broadcasts to itself. The receiver's reload is the only place
		// that sets the empty-background visibility.
		getActivity().
			registerReceiver(
					mUpdateBlockedListReceiver, 
					new IntentFilter(Constants.UPDATE_BLOCKED_LIST));
		getActivity().sendBroadcast(new Intent().setAction(Constants.UPDATE_BLOCKED_LIST));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Unregistering a receiver that is not registered throws. Any exception here is reported
		// to Crashlytics instead of crashing the pause.
		try {
			if (mUpdateBlockedListReceiver != null)
				getActivity().unregisterReceiver(mUpdateBlockedListReceiver);
		}
		catch(Exception e) {
			Crashlytics.logException(e);
		}
	}
	
	BroadcastReceiver mUpdateBlockedListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Activity activity = getActivity();
			
			// getActivity returns null while the fragment is detached, and in that case the reload
			// is skipped.
			if (activity != null) {
	            mBlockedLogArrayAdapter = new BlockedContactArrayAdapter(activity, R.layout.list_item_call_log);
	            BlockNumberService.readBlockedListLog(activity, mBlockedLogArrayAdapter);
	            mListView.setAdapter(mBlockedLogArrayAdapter);
	            // INVISIBLE hides the empty background but keeps its space in the layout.
	            if (mBlockedLogArrayAdapter.getCount() > 0 ) {
	    			mEmptyBackgroundView.setVisibility(View.INVISIBLE);
	            } else {
	    			mEmptyBackgroundView.setVisibility(View.VISIBLE);
	            }
			}
		}
	};
}
