/*
 * Shows the blocked-number list and lets the user add, remove or rename entries. One button opens
 * a dialog for picking the source of a new number. Another sends the most recent call to this
 * fragment's own receiver as a one-element JSON array. Three broadcast receivers, registered in
 * onCreateView and unregistered in onDestroyView, share one pattern: read the stored list from
 * BlockNumberService, edit it, save it, reload the adapter and reattach it. The inner adapter
 * draws each row with a contact photo or a letter badge. Tapping a row opens a dialog whose remove
 * and rename actions update the adapter's list, the service's cached list and storage.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.ixlevia.safestcallblocker.BlockNumberService;
import com.ixlevia.safestcallblocker.BlockedContact;
import com.ixlevia.safestcallblocker.BlockedContactTapListener;
import com.ixlevia.safestcallblocker.CallLogModel;
import com.ixlevia.safestcallblocker.Constants;
import com.ixlevia.safestcallblocker.PersistentSettings;
import com.ixlevia.safestcallblocker.R;

import java.io.InputStream;
import java.util.ArrayList;

public class AddNumberFragment extends TabFragmentBase {
    /**
     * Set from the hosting activity in onCreateView; the adapter, photo lookup and all receivers
     * use it, so they depend on the view having been created first.
     */
    private Context mContext;
    private ListView mListView;
    /**
     * Shared by the list view, the row-tap dialogs and the three receivers; every change
     * reattaches it to mListView so the rows are bound again.
     */
    private BlockedContactArrayAdapter mBlockedArrayAdapter;

    public AddNumberFragment() {
        // Required empty public constructor
    }


    @Override
    public String getTitle() {
        // Fixed English label; getTitleStringId supplies the localized resource for the same tab.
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
        View rootView = inflater.inflate(R.layout.fragment_add_number, container, false);
        mContext = getActivity();
        // Without this call onCreateOptionsMenu is not invoked and the check-last-number item
        // never appears.
        setHasOptionsMenu(true);
        View addButton = rootView.findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
        @Override
            public void onClick(View view) {
            FromSelectionUI.showAlert(getActivity());
        }
        });


        View addLastButton = rootView.findViewById(R.id.add_last_button);
        addLastButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns null when there is no last call, in which case the click does nothing.
                CallLogModel callInfo = SelectFromCallLogActivity.getLastCallNumber(getActivity());
                if (callInfo != null) {
                    // The single call is wrapped in a list so the JSON is an array, matching the
                    // CallLogModel[] parse in mNewBlockedNumberManually, which reads element 0.
                    ArrayList<CallLogModel> calls = new ArrayList<CallLogModel>();
                    Intent i = new Intent();

                    calls.add(callInfo);
                    i.putExtra(Constants.EXTRA_NEW_CALL, new Gson().toJson(calls));
                    i.setAction(Constants.NEW_BLOCKED_NUMBER_MANUALLY);
                    // Restricting the intent to this package keeps the broadcast within this app's
                    // receivers.
                    i.setPackage(getActivity().getPackageName());
                    getActivity().sendBroadcast(i);
                    PersistentSettings settings =
                            PersistentSettings.getInstance(getActivity());

                    // The setting defaults to false. sendBroadcast is asynchronous, so the
                    // call-log removal runs without waiting for the receiver to store the number.
                    if (settings.getBoolean(Constants.SETTINGS_REMOVE_FROM_LOGS, false)) {
                        BlockNumberService.removeFromPhoneLog(getActivity(),callInfo.getNumber());
                    }
                }

            }
        });

        mListView = (ListView) rootView.findViewById(R.id.list_blocked_numbers);
        // The adapter keeps this same list object as mBlockedList, so the dialogs edit the list
        // the adapter displays.
        ArrayList<BlockedContact> list = BlockNumberService.getBlockedNumbers(mContext);


        mBlockedArrayAdapter = new BlockedContactArrayAdapter(mContext, list);
        
        mListView.setAdapter(mBlockedArrayAdapter);
        // Every later change in this class calls this method after saving, so it is the shared
        // path for refreshing the adapter from storage.
        BlockNumberService.readBlockedNumbersList(mContext, mBlockedArrayAdapter);
        mListView.setAdapter(mBlockedArrayAdapter);

        // Registered on the activity so the receivers live as long as this view; each one must be
        // unregistered exactly once in onDestroyView, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().registerReceiver(mNewBlockedNumberManually, new IntentFilter(Constants.NEW_BLOCKED_NUMBER_MANUALLY));
        getActivity().registerReceiver(mNewBlockedNumbers, new IntentFilter(Constants.NEW_BLOCKED_NUMBERS));
        getActivity().registerReceiver(mRemoveBlockedNumbers, new IntentFilter(Constants.REMOVE_BLOCKED_NUMBERS));
        loadAdView(rootView);
        return rootView;


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mNewBlockedNumberManually);
        getActivity().unregisterReceiver(mNewBlockedNumbers);
        getActivity().unregisterReceiver(mRemoveBlockedNumbers);
    }

	/**
	 * Requests an ad into the AdView with id adLayout; the inflated layout must contain that view,
	 * or loadAd is called on null.
	 */
	public void loadAdView(View parentView) {

		AdView mAdView =  (AdView)parentView.findViewById(R.id.adLayout);

		AdRequest adRequest = new AdRequest.Builder()
        .build();
		
		 mAdView.loadAd(adRequest);
		
	} 
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add_number, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()){
            case R.id.item_check_last_number:{
                // Uri.encode percent-escapes the number so characters like '+' survive in the
                // query, e.g. "+15550100" becomes "%2B15550100".
                String lastNumber = BlockNumberService.getLastCallNumber(getActivity());
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://safecaller.example/detail.php?number=" + Uri.encode(lastNumber)));
                startActivity(browserIntent);
                result = true;
            }
        // Only the check-last-number item is handled here and returns true; every other item falls
        // through to the base class's result.
        break;

        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
    }

    /**
     * getCount, getItemAt and removeItem all read mBlockedList rather than the base class's
     * storage, so the row count follows that list directly.
     */
    public class BlockedContactArrayAdapter extends ArrayAdapter<BlockedContact> {
        /**
         * Round letter badges with a one-pixel border, built once per adapter and reused by
         * getDefaultDrawable.
         */
        TextDrawable.IBuilder mBuilder;

        ArrayList<BlockedContact> mBlockedList;

        int mItemCounter;

        public BlockedContactArrayAdapter(Context context, ArrayList<BlockedContact> list) {
            super(context, R.layout.list_item_call_block,
                    R.id.text_view_name, list);

            mBlockedList = list;

            if (mBuilder == null) {
                mBuilder = TextDrawable.builder()
                        .beginConfig()
                        .withBorder(1)
                        .endConfig()
                        .round();
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            super.getView(position, convertView, parent);

            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Only newly inflated rows slide in, and only while the animations setting is on
            // (default true); recycled rows are rebound without replaying the animation.
            if (null == convertView) { // if it's not recycled, initialize some
                // attributes
                convertView = inflater.inflate(R.layout.list_item_call_block,
                        null);


                PersistentSettings settings =
                        PersistentSettings.getInstance(getActivity());

                boolean animationsEnabled = settings.getBoolean(Constants.SETTINGS_ANIMATIONS_ON,
                                                                true);

                if (animationsEnabled) {
                    Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
                    convertView.startAnimation(slideIn);

                }
            }

            // The click listener is replaced on every bind, so a recycled row reports its current
            // position, not the one it was first created for.
            convertView.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            tapListener.itemTap(position);
                        }
                    }
            );
            // Any failure while binding is logged to Crashlytics, and the row is returned as is,
            // which may leave text from its previous use on a recycled view.
            try {
                BlockedContact contact = mBlockedList.get(position);
                String number = contact.getNumber();

                TextView nameTextView = (TextView) convertView.
                        findViewById(R.id.text_view_name);

                nameTextView.setText(contact.getName(getActivity()));

                TextView numberView = (TextView) convertView.
                        findViewById(R.id.text_view_number);

                numberView.setText(PhoneNumberUtils.formatNumber(number));

                ImageView badge = (ImageView) convertView.findViewById(R.id.image_view_contact);

                // The formatted number is used for the contacts lookup, and the stored name is
                // used for the letter badge when no photo is found.
                Drawable drawable =
                        getContactPhoto(mContext,
                                        PhoneNumberUtils.formatNumber(number),
                                        contact.getName(mContext));

                badge.setImageDrawable(drawable);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            return convertView;
        }


        /**
         * Builds a dialog for the tapped row: the title is the name, the message is the formatted
         * number, and the buttons are remove, cancel and rename.
         */
        BlockedContactTapListener tapListener = new BlockedContactTapListener() {

            @Override
            public void itemTap(final int position) {


                AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());

                // getItemAt returns null past the end, so a position that is stale after the list
                // shrank shows no dialog.
                final BlockedContact contact = mBlockedArrayAdapter.getItemAt(position);

                if (contact != null) {
                    final String name = contact.getName(getActivity());
                    dlg.setTitle(name);

                    dlg.setMessage(PhoneNumberUtils.formatNumber(contact.getNumber()));
                    dlg.setPositiveButton(getResources().getString(R.string.remove),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The object is captured before it is removed so the same
                                    // instance can also be removed from the service's cache. Then
                                    // the adapter's list is saved, and the adapter is reattached
                                    // to redraw.
                                    BlockedContact removeObject =  mBlockedArrayAdapter.getItemAt(position);
                                    mBlockedArrayAdapter.removeItem(mBlockedArrayAdapter.getItemAt(position));
                                    if (BlockNumberService.mCachedList != null) {
                                        BlockNumberService.mCachedList.remove(removeObject);
                                    }
                                    BlockNumberService.saveBlockedNumbers(getActivity(),mBlockedList);
                                    mListView.setAdapter(mBlockedArrayAdapter);
                                }
                            });
                    dlg.setCancelable(true);
                    dlg.setNegativeButton(getResources().getString(android.R.string.cancel),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });

                    dlg.setNeutralButton(getResources().getString(R.string.rename_blocked_item), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getResources().getString(R.string.rename_blocked_item));

                            // Prefilled with the current display name so the user edits rather
                            // than retypes it.
                            final EditText input = new EditText(getActivity());
                            input.setText(name);
                            input.setInputType(InputType.TYPE_CLASS_TEXT);
                            builder.setView(input);

// Set up the buttons
                            builder.setPositiveButton(android.R.string.ok,
                                                       new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Renaming mutates the contact in place and writes it back at
                                    // the same position in both the adapter's list and the
                                    // service's cache before saving.
                                    BlockedContact renameObject =  mBlockedArrayAdapter.getItemAt(position);
                                    renameObject.name = input.getText().toString();
                                    mBlockedList.set(position,renameObject);
                                    if (BlockNumberService.mCachedList != null) {
                                        BlockNumberService.mCachedList.set(position,renameObject);
                                    }
                                    BlockNumberService.saveBlockedNumbers(getActivity(),mBlockedList);
                                    mListView.setAdapter(mBlockedArrayAdapter);
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            builder.show();

                        }
                    });

                    dlg.show();
                }
            }
        };



        public void addItem(final int position, final BlockedContact item) {

            // Inserts into the adapter's backing list only; nothing is saved and the view is not
            // refreshed here.
            mBlockedList.add(position, item);
        }

        public BlockedContact getItemAt (int position) {
            // Positions at or past the end yield null instead of throwing; with three items,
            // position 3 returns null. A negative position still throws from get.
            return position < mBlockedList.size() ? mBlockedList.get(position) : null;
        }

        @Override
        public int getCount() {
            return mBlockedList.size();
        }

        /**
         * Removes the first element equal to item by equals; when indexOf returns -1 the list is
         * left unchanged.
         */
        public void removeItem(BlockedContact item)
        {
            int position = mBlockedList.indexOf(item);
            if (position >=0 && position < mBlockedList.size()) {
                mBlockedList.remove(position);
            }
        }

        /**
         * Looks the number up through PhoneLookup. On a match it reads the contact id and display
         * name and opens the contact's photo stream. It returns the photo as a circular drawable,
         * otherwise a letter badge. Any exception during the lookup also produces the badge.
         */
        private Drawable getContactPhoto(Context context, String number, String contactName) {
            Drawable result;

            String[] projection = new String[]{
                    Contacts.DISPLAY_NAME, // index 0
                    Contacts._ID // index 1
            };

            // encode the phone number and build the filter URI
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

            // A null or empty number skips the contacts query and goes straight to the badge.
            if (contactUri == null || number == null || "".equals(number)) {
                result = getDefaultDrawable(contactName);
            } else {
                try {
                    Cursor cursor = context.getContentResolver().query(contactUri,
                            projection, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
                        // The contact's display name replaces the stored name, so a fallback badge
                        // uses the contacts-book initial.
                        contactName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));

                        Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id));

                        InputStream input = Contacts.openContactPhotoInputStream(
                                context.getContentResolver(), uri);

                        if (input == null) {
                            result = getDefaultDrawable(contactName);
                        } else {
                            RoundedBitmapDrawable roundBmpDrawable
                                    = RoundedBitmapDrawableFactory.create(getResources(), input);
                            // The stream is closed once the bitmap has been decoded from it.
                            input.close();

                            roundBmpDrawable.setCircular(true);
                            result = roundBmpDrawable;
                        }

                    } else {
                        result = getDefaultDrawable(contactName);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    result = getDefaultDrawable(contactName);
                }
            }

            return result;
        }

        /**
         * Draws the first character of the name on a color from ColorGenerator.DEFAULT. The color
         * is random, so a row's badge color can change on each bind. contactName must be non-null
         * and non-empty for substring(0,1).
         */
        public Drawable getDefaultDrawable(String contactName) {

            ColorGenerator generator = ColorGenerator.DEFAULT;
            int color = generator.getRandomColor();
            Drawable result = mBuilder.build(contactName.substring(0,1), color);
            return result;
        }
    }// BlockedContactArrayAdapter

    /**
     * Parses EXTRA_REMOVE_CALL as a CallLogModel array. For each number it drops every stored
     * entry that PhoneNumberUtils.compare treats as the same number, then saves once and reloads
     * the adapter.
     */
    BroadcastReceiver mRemoveBlockedNumbers = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                Bundle extras = intent.getExtras();
                // With no extras the string stays empty; Gson returns null for empty input, so the
                // early return below handles it.
                String jsonMyObject = "";
                if (extras != null) {
                    jsonMyObject = extras.getString(Constants.EXTRA_REMOVE_CALL);
                }
                Gson gson = new Gson();
                CallLogModel[] theNumbers = gson.fromJson(jsonMyObject, CallLogModel[].class);
                if (theNumbers == null) {
                    return;
                }
                // Reads storage fresh rather than using the adapter's list, so removals apply to
                // the saved list.
                ArrayList<BlockedContact> blockedNumbersList = BlockNumberService.readBlockedNumbers(mContext);


                for (int i = 0; i < theNumbers.length; i++) {
                    BlockedContact blockObject = new BlockedContact();
                    CallLogModel model = theNumbers[i];
                    blockObject.name = model.getName();
                    blockObject.number = model.getNumber();

                    for (int inListCount = 0; inListCount < blockedNumbersList.size(); inListCount ++) {
                        String listedNumber = blockedNumbersList.get(inListCount).getNumber();
                        if (PhoneNumberUtils.compare(listedNumber, blockObject.getNumber())) {
                            // After a removal the next element shifts into this slot, and the
                            // decrement makes the loop check it. For [A, B] with both matching, A
                            // is removed at 0, B moves to 0, and the index goes -1 then back to 0.
                            blockedNumbersList.remove(inListCount);
                            inListCount--;
                        }
                    }
                }

                BlockNumberService.saveBlockedNumbers(context, blockedNumbersList);
                BlockNumberService.readBlockedNumbersList(mContext, mBlockedArrayAdapter);

            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
            // Runs after an exception too, but the early return inside the try skips it.
            mListView.setAdapter(mBlockedArrayAdapter);
            mBlockedArrayAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Adds each parsed call unless it is already blocked. Storage is re-read for every element, so
     * each check sees the entries saved by earlier iterations.
     */
    BroadcastReceiver mNewBlockedNumbers = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                Bundle extras = intent.getExtras();
                String jsonMyObject = "";
                if (extras != null) {
                    jsonMyObject = extras.getString(Constants.EXTRA_NEW_CALL);
                }
                Gson gson = new Gson();
                CallLogModel[] theNumbers = gson.fromJson(jsonMyObject, CallLogModel[].class);
                if (theNumbers == null) {
                    return;
                }
                for (int i = 0;i < theNumbers.length;i ++) {
                    ArrayList<BlockedContact> blockedNumbersList = BlockNumberService.readBlockedNumbers(mContext);
                    BlockedContact blockObject = checkAndCreateUniqueBlockedContact(theNumbers[i], blockedNumbersList);
                    if (blockObject != null) {
                        blockedNumbersList.add(blockObject);

                        // Saving and reloading happen per added number, not once after the loop.
                        BlockNumberService.saveBlockedNumbers(context, blockedNumbersList);
                        BlockNumberService.readBlockedNumbersList(mContext, mBlockedArrayAdapter);
                    }
                }
                mListView.setAdapter(mBlockedArrayAdapter);
                mBlockedArrayAdapter.notifyDataSetChanged();

            } catch (Exception ex) {
                Crashlytics.logException(ex);
            }
        }
    };

    /**
     * Handles the one-call broadcast sent by the add-last button. It expects a non-empty array,
     * since only element 0 is used, and has no try/catch, so a parse error propagates.
     */
    BroadcastReceiver mNewBlockedNumberManually = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent)
        {

            Bundle extras = intent.getExtras();
            String jsonMyObject = "";
            if (extras != null) {
                jsonMyObject = extras.getString(Constants.EXTRA_NEW_CALL);
            }
            Gson gson = new Gson();
            CallLogModel[] theNumbers = gson.fromJson(jsonMyObject, CallLogModel[].class);
            if (theNumbers == null ) {
                return;
            }
            CallLogModel callModel = theNumbers[0];
            ArrayList<BlockedContact> blockedNumbersList = BlockNumberService.readBlockedNumbers(mContext);
            BlockedContact blockObject = checkAndCreateUniqueBlockedContact(callModel, blockedNumbersList);
            if (blockObject != null) {

                blockedNumbersList.add(blockObject);
                BlockNumberService.saveBlockedNumbers(context, blockedNumbersList);
                BlockNumberService.readBlockedNumbersList(mContext, mBlockedArrayAdapter);
                // The toast confirms only an actual addition; a number that is already blocked
                // adds nothing and shows no toast.
                Toast.makeText(context, context.getResources().getString(R.string.number_added), Toast.LENGTH_SHORT).show();
            }
            // The adapter is reattached even when nothing was added.
            mListView.setAdapter(mBlockedArrayAdapter);
            mBlockedArrayAdapter.notifyDataSetChanged();

        }
    };
    /**
     * Returns null when either argument is null or the number is already blocked by
     * BlockNumberService's strict comparison. Otherwise it returns a new BlockedContact with the
     * call's name and number, without adding it to any list.
     */
    protected BlockedContact checkAndCreateUniqueBlockedContact(CallLogModel callLogData, ArrayList<BlockedContact> blockedNumbersList) {
        BlockedContact blockObject = null;

        if (callLogData != null && blockedNumbersList != null) {

            for (int count = 0;count < blockedNumbersList.size();count ++) {
                // The duplicate check sits inside the loop over the list, so an empty stored list
                // skips it and always yields a new contact.
                if (BlockNumberService.isInBlockedListStrictCompare(getActivity(),callLogData.getNumber())) {
                   return blockObject;
                }
            }

            blockObject = new BlockedContact();
            blockObject.name = callLogData.getName();
            blockObject.number = callLogData.getNumber();
    }
        return blockObject;
    }

}
