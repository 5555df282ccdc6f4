/*
 * Shows the blocked numbers as a list tab and lets the user add numbers to it. onCreateView builds
 * the list adapter from BlockNumberService data, wires the add and add-last buttons, registers two
 * broadcast receivers and loads a banner ad; onDestroyView unregisters those receivers. New
 * numbers arrive as NEW_BLOCKED_NUMBER or NEW_BLOCKED_NUMBERS broadcasts. Each is checked against
 * the stored list, saved, and then the adapter is refreshed and reattached to the ListView. Each
 * row shows a contact photo, the formatted number and a name, plus two radio buttons that store a
 * per-number voicemail-or-disconnect choice in PersistentSettings; tapping a row opens a remove
 * dialog.
 */
package com.ixlevia.safestcallblocker.UserInterface;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ixlevia.safestcallblocker.BlockNumberService;
import com.ixlevia.safestcallblocker.BlockedContact;
import com.ixlevia.safestcallblocker.BlockedContactTapListener;
import com.ixlevia.safestcallblocker.CallLogModel;
import com.ixlevia.safestcallblocker.Constants;
import com.ixlevia.safestcallblocker.PersistentSettings;
import com.ixlevia.safestcallblocker.R;

import java.io.InputStream;
import java.util.ArrayList;

public class AddNumberFragmentContacts extends TabFragmentBase {

	private ListView mListView;
	/**
	 * One adapter instance is shared by both receivers and the remove dialog. Each of them
	 * re-reads the stored list into it through readBlockedNumbersList and then sets it on
	 * mListView again.
	 */
	private BlockedContactArrayAdapter mBlockedArrayAdapter;
	/**
	 * Set from the hosting activity in onCreateView and onActivityCreate. It is the context passed
	 * to BlockNumberService and to the contact photo lookup.
	 */
	private Context mContext;
	
	/**
	 * These three overrides give the tab its label as literal text, as a string resource, and as
	 * the platform add icon.
	 */
	@Override
	public String getTitle() {
		return "Add";
	}

	@Override
	public int getTitleStringId() {
		return R.string.add;
	}

	@Override
	public int getIconResourceId() {
		return android.R.drawable.ic_menu_add;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_add_number, container, false);
		mContext = getActivity();
		rootView.findViewById(R.id.add_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Choosing where a new number comes from is handed to FromSelectionUI.
						FromSelectionUI.showAlert(
								getActivity());
					}
				});
		
		rootView.findViewById(R.id.add_last_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Takes the most recent call-log entry. If there is none (null), the click
						// does nothing.
						CallLogModel callModel = SelectFromCallLogActivity.getLastCallNumber(getActivity());
						if(callModel != null) {
							Intent i = new Intent();
							i.putExtra(Constants.EXTRA_NAME, callModel.getName());
							i.putExtra(Constants.EXTRA_NUMBER, callModel.getNumber());
							i.setAction(Constants.NEW_BLOCKED_NUMBER);
							// The broadcast is limited to this app's own package, so it reaches
							// mNewBlockedNumber in this fragment, which does the duplicate check
							// and the save.
							i.setPackage(getActivity().getPackageName());
							getActivity().sendBroadcast(i);
							// The log removal runs straight after sendBroadcast returns, without
							// waiting for the receiver. It happens even if the receiver then drops
							// the number as a duplicate.
							boolean removeFromPhoneLogs = PersistentSettings.getInstance(getActivity()).getBoolean(Constants.SETTINGS_REMOVE_FROM_LOGS,false);
							if(removeFromPhoneLogs){
								BlockNumberService.removeFromPhoneLog(getActivity(), callModel.getNumber());
							}
						}
					}
				});
		mListView = (ListView) rootView.findViewById(R.id.list_blocked_numbers);
		ArrayList<BlockedContact> list = new ArrayList<BlockedContact>();
		// The list is filled through getBlockedListFromContacts before the adapter wraps it. The
		// stored list is then read into the adapter as well.
		BlockNumberService.getBlockedListFromContacts(mContext, list);
		mBlockedArrayAdapter = new BlockedContactArrayAdapter(mContext, list);
		
		BlockNumberService.readBlockedNumbersList(mContext,mBlockedArrayAdapter);
		mListView.setAdapter(mBlockedArrayAdapter);
		// Both receivers are registered here and unregistered in onDestroyView. The two calls must
		// stay paired, because unregisterReceiver throws IllegalArgumentException for a receiver
		// that is not registered.
		getActivity().registerReceiver(mNewBlockedNumber, new IntentFilter(Constants.NEW_BLOCKED_NUMBER));
		getActivity().registerReceiver(mNewBlockedNumbers, new IntentFilter(Constants.NEW_BLOCKED_NUMBERS));
		loadAdView(rootView);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(mNewBlockedNumber);
		getActivity().unregisterReceiver(mNewBlockedNumbers);
	}

	private AdView mAdView;
	
	/**
	 * Creates a banner AdView with Constants.AD_UNIT_ID, adds it to the view's adLayout container
	 * and requests an ad. parentView must contain R.id.adLayout.
	 */
	public void loadAdView(View parentView){
		LinearLayout adLayout = (LinearLayout) parentView.findViewById(R.id.adLayout);
		mAdView = new AdView(getActivity(), AdSize.BANNER, Constants.AD_UNIT_ID);
		adLayout.addView(mAdView);
        mAdView.loadAd(new AdRequest());
	}
	
	/**
	 * Calls super.onActivityCreated and refreshes mContext from the hosting activity.
	 */
	void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
	}

	/**
	 * Handles a batch broadcast made of parallel name and number lists. Entry i of names pairs
	 * with entry i of numbers, so numbers must hold at least as many entries as names.
	 */
	BroadcastReceiver mNewBlockedNumbers = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<String> names = intent.getStringArrayListExtra(Constants.EXTRA_NAME);
			ArrayList<String> numbers = intent.getStringArrayListExtra(Constants.EXTRA_NUMBER);
			for(int i=0;i<names.size();i++){
				BlockedContact contact = new BlockedContact();
				contact.name = names.get(i);
				contact.number = numbers.get(i);
				// The stored list is fetched again for every pair, after the previous pair's save.
				// The duplicate check relies on BlockedContact's equals through indexOf.
				ArrayList<BlockedContact> bList = BlockNumberService.getBlockedNumbers(mContext);
				// don't add dups
				int posNumber = bList.indexOf(contact);
				if (posNumber < 0) {
					bList.add(contact);
					BlockNumberService.saveBlockedNumbers(context, bList);
					BlockNumberService.readBlockedNumbersList(mContext,mBlockedArrayAdapter);
					mListView.setAdapter(mBlockedArrayAdapter);
					mBlockedArrayAdapter.notifyDataSetChanged();
				}
			}
			
			// The toast appears whenever names is non-empty, whether or not any pair was actually
			// new. For example, a batch of two numbers that are both already stored still shows
			// number_added.
			if(names.size()>0){
				Toast.makeText(context, context.getResources()
						.getString(R.string.number_added),
					Toast.LENGTH_SHORT).show();	
			}
		}
	};
	/**
	 * Handles a single name and number pair. It saves, refreshes and shows the toast only when
	 * indexOf finds no equal contact in the stored list.
	 */
	BroadcastReceiver mNewBlockedNumber = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String name = intent.getStringExtra(Constants.EXTRA_NAME);
			String number = intent.getStringExtra(Constants.EXTRA_NUMBER);
			BlockedContact contact = new BlockedContact();
			contact.name = name;
			contact.number = number;
			ArrayList<BlockedContact> bList = BlockNumberService.getBlockedNumbers(mContext);
			// don't add dups
			int posNumber = bList.indexOf(contact);
			if (posNumber < 0) {
				bList.add(contact);
				BlockNumberService.saveBlockedNumbers(context, bList);
				BlockNumberService.readBlockedNumbersList(mContext,mBlockedArrayAdapter);
				mListView.setAdapter(mBlockedArrayAdapter);
				mBlockedArrayAdapter.notifyDataSetChanged();
				Toast.makeText(context, context.getResources()
						.getString(R.string.number_added),
					Toast.LENGTH_SHORT).show();			
			}
		}
	};

	/**
	 * Backs the list rows with mBlockedList. getCount, getItemAt, addItem and removeItem all work
	 * on that same list.
	 */
	public class BlockedContactArrayAdapter extends ArrayAdapter<BlockedContact> {
		int mItemCounter;
		ArrayList<BlockedContact> mBlockedList;


		public BlockedContactArrayAdapter(Context context, ArrayList<BlockedContact> bList) {
			super(context, R.layout.list_item_call_block, R.id.text_view_name,
					bList);
			mBlockedList = bList;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The row built by super.getView is discarded; the row shown is the one inflated or
			// recycled below.
			super.getView(position, convertView, parent);
			RelativeLayout rowView;
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Only freshly inflated rows play the slide_in animation, and only when the animations
			// setting is on (default true). Recycled rows appear without animation.
			if (convertView == null) {
				rowView = (RelativeLayout) inflater.inflate(
						R.layout.list_item_call_block, null);
				boolean animationsOn = PersistentSettings.getInstance(getActivity()).getBoolean(Constants.SETTINGS_ANIMATIONS_ON,true);
				if(animationsOn){
					Animation	an = AnimationUtils.loadAnimation(getActivity(),
					        R.anim.slide_in);
					rowView.startAnimation(an);
				}
		
			} else {
				rowView = (RelativeLayout) convertView;
			}


			// Set the text for textView
			final BlockedContact contact = mBlockedList.get(position);
			
			ImageView imageView = (ImageView) rowView.findViewById(R.id.image_view_contact);
			
			// The number is formatted before the contact lookup. getContactPhoto falls back to the
			// blocked-user icon when nothing matches.
			Bitmap bitmap = getContactPhoto(mContext,PhoneNumberUtils.formatNumber(contact.number));
			imageView.setImageBitmap(bitmap);			
			
			TextView numberTextView = (TextView)rowView.findViewById(R.id.text_view_number);
			numberTextView.setText(PhoneNumberUtils.formatNumber(contact.number));

			TextView nameTextView = (TextView)rowView.findViewById(R.id.text_view_name);
			
			nameTextView.setText(contact.getName(getActivity()));
			
			final RadioButton disconnectRadioButton = (RadioButton) rowView
					.findViewById(R.id.radiobutton_disconnect);
			final RadioButton voiceMailRadioButton = (RadioButton) rowView
					.findViewById(R.id.radiobutton_send_to_voicemail);
			// Both listeners are attached before setChecked runs below. On a recycled row, this
			// replaces the previous contact's listeners before the checks change, so only this
			// row's contact is written.
			disconnectRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking disconnect stores false for send-to-voicemail. Unchecking it stores
					// true.
					contact.mSendToVoiceMail = !isChecked;
					PersistentSettings.getInstance(getActivity()).putBoolean(
							Constants.KEY_SEND_TO_VOICEMAIL + contact.number,
							!isChecked);
				}
			});
			voiceMailRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					contact.mSendToVoiceMail = isChecked;
					PersistentSettings.getInstance(getActivity()).putBoolean(
							Constants.KEY_SEND_TO_VOICEMAIL + contact.number,
							isChecked);
				}
			});
			// The key is KEY_SEND_TO_VOICEMAIL followed by the raw number, and it defaults to
			// true. For a number with no stored value, voicemail is checked and disconnect is
			// unchecked. Both setChecked calls fire the listeners above, which write true back
			// under that key.
			boolean val = PersistentSettings.getInstance(getActivity())
					.getBoolean(
							Constants.KEY_SEND_TO_VOICEMAIL + contact.number,
							true);
			voiceMailRadioButton.setChecked(val);
			disconnectRadioButton.setChecked(!val);
			rowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row's position is captured here; itemTap uses it to look the contact up
					// again through getItemAt.
					tapListener.itemTap(position);
				}
			});
			return rowView;
		}

		public void addItem(int where,BlockedContact item) {
			mBlockedList.add(where,item);
		}

		/**
		 * Returns null for a position at or past the end instead of throwing.
		 */
		public BlockedContact getItemAt(int position) {
			if (position < mBlockedList.size()) {
				return mBlockedList.get(position);
			}
			return null;
		}

		public int getCount() {
			return mBlockedList.size();
		}
		
		/**
		 * Opens a dialog showing the tapped number. Remove deletes the contact from mBlockedList,
		 * saves that list through BlockNumberService, reads it back into the adapter and
		 * reattaches the adapter. Cancel only dismisses the dialog.
		 */
		BlockedContactTapListener tapListener = new BlockedContactTapListener() {
			
			@Override
			public void itemTap(final int position) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
				dlg.setTitle(getResources().getString(R.string.select_number_title));
				BlockedContact contact = mBlockedArrayAdapter.getItemAt(position);
				dlg.setMessage(contact.number);
				dlg.setPositiveButton(
						getResources().getString(R.string.remove),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The item is fetched again by position when Remove is pressed,
								// not taken from the contact shown in the message.
								BlockedContact item = mBlockedArrayAdapter
										.getItemAt(position);
								mBlockedArrayAdapter.removeItem(item);
								BlockNumberService.saveBlockedNumbers(
										getActivity(),
										mBlockedList);
								BlockNumberService
										.readBlockedNumbersList(
												mContext,
												mBlockedArrayAdapter);
								mListView.setAdapter(mBlockedArrayAdapter);
							}
						});
				dlg.setCancelable(true);
				dlg.setNegativeButton(
						getResources().getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dlg.show();
			}
		};

		/**
		 * Removes the first entry equal to item, as found by indexOf. If no entry matches (indexOf
		 * returns -1), nothing happens.
		 */
		public void removeItem(BlockedContact item) {
			int position = mBlockedList.indexOf(item);
			if(position>=0){
				if (position < mBlockedList.size()) {
					mBlockedList.remove(position);
				}
			}
		}
		
	    /**
	     * Looks the number up through PhoneLookup, takes the first matching contact's _ID and
	     * decodes that contact's photo stream. The blocked-user icon is returned when the number
	     * is null or empty, when no contact matches, when the contact has no photo, or when any
	     * exception is thrown.
	     */
	    private Bitmap getContactPhoto(Context context, String number ) {
	        Bitmap contactPhoto = null;
	        String[] PHOTO_BITMAP_PROJECTION = new String[] {
	            ContactsContract.Contacts.DISPLAY_NAME,
	            ContactsContract.Contacts._ID
	        };

	        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
	        if( contactUri != null && number != null && !"".equals(number)) {
	            try {
	                // Look up the contact matching the number
	                Cursor cursor = context.getContentResolver().query(contactUri, PHOTO_BITMAP_PROJECTION, null, null, null);

	                if (cursor != null && cursor.moveToFirst()) {

	                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

	                    // The _ID column comes back as a string and is parsed to a long to build
	                    // the contact URI. A parse failure is caught below and yields the fallback
	                    // icon.
	                    Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,  Long.parseLong(contactId));

	                    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), person);
	                    contactPhoto = BitmapFactory.decodeStream(input);
	                    if (input != null) {
	                        input.close();
	                    }
	                    if(contactPhoto==null){
	                    	contactPhoto = BitmapFactory.decodeResource(getResources(),
	                                R.drawable.ic_menu_blocked_user);
	                    }
	                } else {
	                    contactPhoto = BitmapFactory.decodeResource(getResources(),
	                            R.drawable.ic_menu_blocked_user);
	                }
	                // The cursor is closed on both the match and no-match paths. If an exception
	                // is thrown earlier, this line is skipped.
	                if (cursor != null) {
	                    cursor.close();
	                }
	            } catch (Exception e) {
	                contactPhoto = BitmapFactory.decodeResource(getResources(),
	                        R.drawable.ic_menu_blocked_user);
	            }
	        } else {
	            contactPhoto = BitmapFactory.decodeResource(getResources(),
	                    R.drawable.ic_menu_blocked_user);
	        }

	        return contactPhoto;
	    }
	}

}
