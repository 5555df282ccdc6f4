/*
 * Gathers the string keys that senders and receivers must spell identically: broadcast actions,
 * intent extras, keys of the stored lists and of each setting, and grouped permissions. Also holds
 * the notification id, the ad unit id and one helper that turns epoch milliseconds into display
 * text. Every member is static, so any class reads these without making an instance.
 */
package com.ixlevia.safestcallblocker;

import android.Manifest;

import java.text.DateFormat;
import java.util.Date;

/**
 * Names shared by the app's screens, receivers and storage.
 */
public class Constants {
    // Broadcast actions
    public static final String NEW_BLOCKED_NUMBER = "com.ixlevia.safestcallblocker.NEW_BLOCKED_NUMBER";
    /**
     * Each action begins with the app's package name, so it is unlikely to clash with another
     * app's broadcast that uses the same suffix.
     */
    public static final String NEW_BLOCKED_NUMBERS = "com.ixlevia.safestcallblocker.NEW_BLOCKED_NUMBERS";
    public static final String NEW_BLOCKED_NUMBER_MANUALLY = "com.ixlevia.safestcallblocker.NEW_BLOCKED_NUMBER_MANUALLY";
    public static final String REMOVE_BLOCKED_NUMBERS = "com.ixlevia.safestcallblocker.REMOVE_BLOCKED_NUMBERS";
    public static final String UPDATE_BLOCKED_LIST = "com.ixlevia.safestcallblocker.UPDATE_BLOCKED_LIST";
    public static final String ACTION_BROADCAST_NUMBERS = "com.ixlevia.safestcallblocker.BROADCAST_NUMBERS";
    public static final String ACTION_SHOW_LOG = "com.ixlevia.safestcallblocker.SHOW_LOG";

    // Intent extras
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_NUMBER = "number";
    public static final String EXTRA_PHONE_ID = "phone_id";
    public static final String EXTRA_NEW_CALL = "new_call";
    public static final String EXTRA_REMOVE_CALL = "remove_call";
    public static final String ADD_LIST_TYPE = "add_list_type";
    public static final int OUTGOING_CALLS = 1;

    // Stored lists
    public static final String KEY_BLOCKED_NUMBERS = "blocked_numbers";
    public static final String KEY_BLOCKED_LOG = "blocked_log";
    public static final String KEY_SEND_TO_VOICEMAIL = "send_to_voicemail_";

    // Settings
    public static final String SETTINGS_BLOCK_ALL_CALLS = "settings_block_all_calls";
    public static final String SETTINGS_BLOCK_PRIVATE_NUMBERS = "settings_block_private_numbers";
    public static final String SETTINGS_BLOCK_NONCONTACTS = "settings_block_noncontacts";
    public static final String SETTINGS_BLOCK_SMS = "settings_block_sms";
    public static final String SETTINGS_BLOCK_ALL_SMS = "settings_block_all_sms";
    public static final String SETTINGS_SHOW_NOTIFICATIONS = "settings_show_notifications";
    public static final String SETTINGS_REMOVE_FROM_LOGS = "settings_remove_from_logs";
    public static final String SETTINGS_ANIMATIONS_ON = "settings_animations_on";
    public static final String SETTINGS_ADD_CALL_TO_LOG = "settings_add_call_to_log";

    /**
     * Each array pairs the read and write permission of one data set, so both can be asked for in
     * a single runtime permission request.
     */
    public static final String[] PERMISSIONS_CONTACT =
            {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    public static final String[] PERMISSIONS_CALL_LOG =
            {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};

    /**
     * A fixed id, so posting a second notification under it through NotificationManager replaces
     * the first one rather than adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";

    /**
     * Builds a new DateFormat on every call, so no formatter is shared between threads. The text
     * follows the default locale and time zone at the moment of the call, and millis is counted
     * from the Unix epoch.
     */
    public static String millisToDate(long millis) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(millis));
    }
}
