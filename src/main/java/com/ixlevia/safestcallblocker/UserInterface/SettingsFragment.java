/*
 * Builds the settings tab. Each checkbox shows a boolean read from PersistentSettings with its own
 * default, and it writes the new value back on every toggle. Three buttons open an app store
 * search, an app store listing and a share chooser. The settings are not kept in fields:
 * getInstance is called again for each read and each write. The tab's title, title resource and
 * icon come from its overrides of TabFragmentBase.
 */
package com.ixlevia.safestcallblocker.UserInterface;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixlevia.safestcallblocker.Constants;
import com.ixlevia.safestcallblocker.PersistentSettings;
import com.ixlevia.safestcallblocker.R;

public class SettingsFragment extends TabFragmentBase {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";

    @Override
    public String getTitle() {
        // A fixed English title, kept separate from the string resource that getTitleStringId
        // returns.
        return "Settings";
    }

    @Override
    public int getTitleStringId() {
        return R.string.settings_title;
    }

    @Override
    public int getIconResourceId() {
        // Uses the platform's preferences icon rather than an app drawable.
        return android.R.drawable.ic_menu_preferences;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_settings, container,
                false);
        CheckBox blockAllCallsCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox_block_all_calls);
        // Defaults to off when the key was never stored. The saved state is set before the
        // listener is attached, so showing it does not write it back.
        blockAllCallsCheckBox.setChecked(PersistentSettings.getInstance(getActivity()).
        		getBoolean(Constants.SETTINGS_BLOCK_ALL_CALLS, false));
        blockAllCallsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Every toggle is saved at once, and there is no separate save step.
				PersistentSettings.getInstance(getActivity()).
				putBoolean(Constants.SETTINGS_BLOCK_ALL_CALLS, isChecked);
			}
		});
        
        CheckBox blockAllPrivateNumbersCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox_block_private_numbers);
        // Unlike most switches here, this one defaults to on when nothing is stored, and it
        // follows the same read-then-attach order as the others.
        blockAllPrivateNumbersCheckBox.setChecked(PersistentSettings.getInstance(getActivity()).
		getBoolean(Constants.SETTINGS_BLOCK_PRIVATE_NUMBERS, true));
        blockAllPrivateNumbersCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				PersistentSettings.getInstance(getActivity()).
				putBoolean(Constants.SETTINGS_BLOCK_PRIVATE_NUMBERS, isChecked);
			}
		});
        
        CheckBox blockNonContactsCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox_block_non_contacts);
        // Defaults to off when nothing is stored.
        blockNonContactsCheckBox.setChecked(PersistentSettings.getInstance(getActivity()).
		getBoolean(Constants.SETTINGS_BLOCK_NONCONTACTS, false));
        blockNonContactsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				PersistentSettings.getInstance(getActivity()).
				putBoolean(Constants.SETTINGS_BLOCK_NONCONTACTS, isChecked);
			}
		});
        
        // This SMS switch and the all-SMS switch below are stored under separate keys, and
        // toggling one does not change the other here.
        CheckBox blockSmsCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox_block_sms);
        blockSmsCheckBox.setChecked(PersistentSettings.getInstance(getActivity()).
		getBoolean(Constants.SETTINGS_BLOCK_SMS, false));
        blockSmsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				PersistentSettings.getInstance(getActivity()).
				putBoolean(Constants.SETTINGS_BLOCK_SMS, isChecked);
			}
		});
        
        CheckBox blockAllSmsCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox_block_all_sms);
        blockAllSmsCheckBox.setChecked(PersistentSettings.getInstance(getActivity()).
		getBoolean(Constants.SETTINGS_BLOCK_ALL_SMS, false));
        blockAllSmsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				PersistentSettings.getInstance(getActivity()).
				putBoolean(Constants.SETTINGS_BLOCK_ALL_SMS, isChecked);
			}
		});
        
        CheckBox showNotificationsCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox_show_notifications);
        // Defaults to on when nothing is stored.
        showNotificationsCheckBox.setChecked(PersistentSettings.getInstance(getActivity()).
		getBoolean(Constants.SETTINGS_SHOW_NOTIFICATIONS, true));
        showNotificationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				PersistentSettings.getInstance(getActivity()).
				putBoolean(Constants.SETTINGS_SHOW_NOTIFICATIONS, isChecked);
			}
		});
        
        CheckBox removeFromCallLogsCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox_delete_from_phone_log);
        // Defaults to off when nothing is stored.
        removeFromCallLogsCheckBox.setChecked(PersistentSettings.getInstance(getActivity()).
		getBoolean(Constants.SETTINGS_REMOVE_FROM_LOGS, false));
        removeFromCallLogsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				PersistentSettings.getInstance(getActivity()).
				putBoolean(Constants.SETTINGS_REMOVE_FROM_LOGS, isChecked);
			}
		});
        
        CheckBox animationsOnCheckBox = (CheckBox)rootView.findViewById(R.id.checkbox_animations_on);
        // Defaults to on when nothing is stored.
        animationsOnCheckBox.setChecked(PersistentSettings.getInstance(getActivity()).
		getBoolean(Constants.SETTINGS_ANIMATIONS_ON, true));
        animationsOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				PersistentSettings.getInstance(getActivity()).
				putBoolean(Constants.SETTINGS_ANIMATIONS_ON, isChecked);
			}
		});
        
        Button showOtherApps = (Button) rootView
                .findViewById(R.id.button_show_other_apps);
        showOtherApps.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a store search for the publisher's apps and opens it with ACTION_VIEW.
                // The call goes through getActivity, so the fragment must be attached when the
                // button is pressed.
                String MARKET_URI = "http://market.android.com/search?q=pub:\"Sample Dev Studio\"";
                Uri marketUri = Uri.parse(MARKET_URI);
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                getActivity().startActivity(marketIntent);
            }
        });
        Button showPaidVersion = (Button) rootView
                .findViewById(R.id.button_paid_version);
        showPaidVersion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The market: scheme is tried first. If no installed app handles it, the
                // ActivityNotFoundException branch opens the store's web page for the same package
                // instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.ixlevia.safestsmscallblocker")));
                } catch (android.content.ActivityNotFoundException activityNotFoundException) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id=com.ixlevia.safestsmscallblocker")));
                }
            }
        });
        Button shareAppButton = (Button) rootView
                .findViewById(R.id.button_share);
        shareAppButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	try {
                	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                	// The text/html type lets the chooser offer apps that accept HTML text.
                	sharingIntent.setType("text/html");
                	String shareBody = "<a href=\""+"https://play.google.com/store/apps/details?id=com.ixlevia.safestcallblocker"+"\">"+
                			"https://play.google.com/store/apps/details?id=com.ixlevia.safestcallblocker"+" </a>";
                	sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share));
                	// Concatenating the Spanned returned by Html.fromHtml calls its toString,
                	// which drops the anchor markup and keeps the link text. The message is
                	// therefore the app name followed by the plain URL, set apart by blank lines.
                	sharingIntent.putExtra(
                			android.content.Intent.EXTRA_TEXT,
                			"\n\n\n" + getResources().getString(R.string.app_name)
                					+ "\n\n" + Html.fromHtml(shareBody));
                	// createChooser asks the user to pick a target each time, using the share
                	// string as the title.
                	startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
            	} catch (ActivityNotFoundException exception) {
            		// No app can handle the share intent; nothing to do
            	}
            }
        });

        return rootView;
    }

}
