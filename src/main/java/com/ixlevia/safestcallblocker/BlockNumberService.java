/*
 * Keeps the blocked-numbers list and the blocked-call log as Gson JSON strings in the default
 * SharedPreferences, and gives the receivers static helpers to end a call, notify, and search
 * contacts and the call log. Every reader and writer lazily sets up the static preferences fields,
 * so callers need no setup step. Number lookups go through getBlockedNumbers, which serves the
 * process-wide mCachedList and loads it from preferences only when it is null. The list-based save
 * methods broadcast UPDATE_BLOCKED_LIST after committing so that listeners can reload. The
 * adapter-based save methods send no broadcast.
 */
package com.ixlevia.safestcallblocker;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixlevia.safestcallblocker.UserInterface.MainActivity;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlockNumberService extends Service {

    /**
     * Shared by all the static methods and set by initSharedPrefs. Each accessor calls
     * initSharedPrefs first whenever prefsEditor is still null.
     */
    private static SharedPreferences appSharedPrefs;
    private static SharedPreferences.Editor prefsEditor;
    private static String DEBUG_TAG = BlockNumberService.class.getName();
    /**
     * Assigned in onStartCommand only when the start intent carries extras. The static methods use
     * the Context they are given instead.
     */
    private Resources mResources;

    /**
     * In-memory copy of the blocked-numbers list, where null means not loaded. getBlockedNumbers
     * fills it, saveBlockedNumbers(list) replaces it with the saved list, and the adapter variant
     * resets it to null to force a reread. Callers receive this same instance, so edits to a
     * returned list show in later lookups even before any save.
     */
    public static ArrayList<BlockedContact> mCachedList = null;

    /**
     * Takes the application context so that the static fields never hold on to an Activity or
     * receiver context.
     */
    private static void initSharedPrefs(@NonNull Context context) {
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        prefsEditor = appSharedPrefs.edit();
    }

    /**
     * Returning null means no client can bind; the service can only be started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Calls getITelephony on the TelephonyManager's runtime class, then calls endCall on the
     * object it returns. Any exception along the way, such as a missing method, an access denial
     * or a null interface, is logged and sent to Crashlytics, and the method returns false. True
     * only means that endCall was invoked without throwing; its own return value is ignored.
     */
    public static boolean killCall(@NonNull Context context) {
        boolean success = true;

        try {
            // Get the boring old TelephonyManager
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Get the getITelephony() method
            Class<?> classTelephony = Class.forName(telephonyManager.getClass().getName());
            // getDeclaredMethod looks only at methods declared directly on that class, not at
            // inherited ones.
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

            // Ignore that the method is supposed to be private
            methodGetITelephony.setAccessible(true);

            // Invoke getITelephony() to get the ITelephony interface
            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

            // Get the endCall method from ITelephony
            Class<?> telephonyInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
            Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

            // Invoke endCall()
            methodEndCall.invoke(telephonyInterface);

        } catch (Exception ex) { // Many things can go wrong with reflection calls
            Log.d(DEBUG_TAG, "PhoneStateReceiver **" + ex.toString());
            Crashlytics.logException(ex);
            success = false;
        }

        return success;
    }

    /**
     * Sends one media-button broadcast carrying a headset-hook key event: a key up on FROYO and
     * later, a key down on older releases. Being ordered and permission-restricted, the broadcast
     * reaches only receivers that hold CALL_PRIVILEGED.
     */
    public static void answerPhoneHeadsethook(Context context) {
        // Simulate a headset button press to pick up the phone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
                    KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
            context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
        } else {
            Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(
                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
            context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
        }
    }

    static TelephonyManager getTelephonyManager(@NonNull Context context) {
        return (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Scans the cached list and returns the first entry whose number loosely matches, or null when
     * none does. isInBlockedList uses the same comparison but returns a boolean.
     */
    public static BlockedContact getBlockedContact(Context context, String incomingNumber) {
        ArrayList<BlockedContact> blackList = getBlockedNumbers(context);

        for (BlockedContact contact : blackList) {
            if (PhoneUtilsExt.compareLoosely(contact.number, incomingNumber)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Same scan as isInBlockedList, but it uses PhoneUtilsExt.compareStrictly instead of
     * compareLoosely.
     */
    public static boolean isInBlockedListStrictCompare(Context context, String incomingNumber) {
        ArrayList<BlockedContact> blackList = getBlockedNumbers(context);

        for (BlockedContact contact : blackList) {
            if (PhoneUtilsExt.compareStrictly(contact.number, incomingNumber, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used by both the call receiver and the SMS receiver. An empty blocked list gives false.
     */
    public static boolean isInBlockedList(Context context, String incomingNumber) {
        ArrayList<BlockedContact> blackList = getBlockedNumbers(context);

        for (BlockedContact contact : blackList) {
            if (PhoneUtilsExt.compareLoosely(contact.number, incomingNumber)) {
                return true;
            }
        }
        return false;
    }


    /**
     * START_STICKY makes the system recreate the service after it is killed and may redeliver a
     * null intent, which is why the intent is null-checked.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (prefsEditor == null) {
            initSharedPrefs(this);
        }
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mResources = getResources();
            }
        }

        return START_STICKY;
    }

    public static void displayNotification(@NonNull Context context, String incomingNumber) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Resources resources = context.getResources();
        Intent clickNotificationIntent = new Intent();
        // NEW_TASK is needed because the context may be a receiver rather than an Activity.
        // SINGLE_TOP reuses MainActivity when it is already on top.
        clickNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        clickNotificationIntent.setClass(context, MainActivity.class);
        clickNotificationIntent.setAction(Constants.ACTION_SHOW_LOG);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code, so a
        // click always delivers this freshly built intent.
        PendingIntent pi = PendingIntent.getActivity(
                context, Constants.NOTIFICATION_ID, clickNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // A null number, or one shorter than two characters, is shown as the private-number label.
        // For example "" or "7" both become R.string.private_number, while "5551234" is kept.
        if (incomingNumber != null) {
            if (incomingNumber.length() < 2) {
                incomingNumber = resources.getString(R.string.private_number);
            }
        } else if (incomingNumber == null) {
            incomingNumber = resources.getString(R.string.private_number);
        }
        CharSequence tickerText = incomingNumber + resources.getString(R.string.call_blocked);
        builder.setContentIntent(pi);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_launcher));
        builder.setTicker(tickerText);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setContentTitle(resources.getString(R.string.call_blocked_title));
        builder.setContentText(incomingNumber + resources.getString(R.string.call_blocked));

        Notification notification = builder.build();
        // The LED blinks green, 300 ms on and 1000 ms off.
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notification.ledARGB = Color.GREEN;
        notification.ledOnMS = 300;
        notification.ledOffMS = 1000;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Because NOTIFICATION_ID is fixed, each new block replaces the previous notification
        // instead of adding another one.
        nm.notify(Constants.NOTIFICATION_ID, notification);
    }

    /**
     * Create a BlockedContact and add it to the persistent log list
     *
     * @param context
     * @param incomingNumber
     */
    public static void updateBlockedLog(Context context, String incomingNumber) {
        BlockedContact contact = new BlockedContact();
        contact.number = incomingNumber;
        contact.timeBlocked = System.currentTimeMillis();
        // Read-modify-write of the whole stored log. The list comes back sorted, the new entry is
        // appended at the end, and saveBlockedLog rewrites the full JSON and broadcasts
        // UPDATE_BLOCKED_LIST.
        ArrayList<BlockedContact> list = BlockNumberService.getBlockedListLog(context);
        list.add(contact);
        saveBlockedLog(context, list);
    }

    /**
     * Remove calls matching this number from the device call log
     *
     * @param deleteNumber
     */
    public static void removeFromPhoneLog(@NonNull Context context, String deleteNumber) {
        //Requires permission new in 23
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG)
                        == PackageManager.PERMISSION_GRANTED) {

            // Runtime permissions only exist from M onward, so older releases skip the check. It
            // is the formatted form of the number that gets compared with each call-log entry.
            String newNumber = PhoneNumberUtils.formatNumber(deleteNumber);
            Cursor curLog = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null,
                    CallLog.Calls.DATE + " DESC");


            if (curLog != null) {
                // Walks every call-log row, newest first, and deletes each loosely matching row by
                // its _ID, so all matching calls are removed, not only the latest. A null cursor
                // deletes nothing.
                while (curLog.moveToNext()) {
                    String id = curLog.getString(curLog.getColumnIndex(CallLog.Calls._ID));
                    String number = curLog.getString(curLog.getColumnIndex(CallLog.Calls.NUMBER));
                    if (PhoneUtilsExt.compareLoosely(number, newNumber)) {
                        int rows = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "='" + id + "'", null);
                        Log.d(DEBUG_TAG, "Deleted " + rows);
                    }
                }
                curLog.close();
            }
        }
    }

    /**
     * Write new list to JSON
     *
     * @param context
     * @param list
     * @param KEY
     */
    public static void saveList(Context context, ArrayList<BlockedContact> list, String KEY) {

        // Serializes the list under the given key and commits it synchronously, then broadcasts,
        // so listeners read data that is already stored. mCachedList is left untouched whatever
        // the key.
        if (prefsEditor == null) {
            initSharedPrefs(context);
        }
        Gson gson = new Gson();
        String jsonNumberList = gson.toJson(list);
        prefsEditor.putString(KEY, jsonNumberList);
        prefsEditor.commit();
        context.sendBroadcast(new Intent().setAction(Constants.UPDATE_BLOCKED_LIST));
    }

    /**
     * Write new list to JSON
     *
     * @param context
     * @param list
     */
    public static void saveBlockedLog(Context context, ArrayList<BlockedContact> list) {

        if (prefsEditor == null) {
            initSharedPrefs(context);
        }
        Gson gson = new Gson();
        String jsonNumberList = gson.toJson(list);
        // The log has no in-memory cache, so writing the JSON is the only state change.
        prefsEditor.putString(Constants.KEY_BLOCKED_LOG, jsonNumberList);
        prefsEditor.commit();
        context.sendBroadcast(new Intent().setAction(Constants.UPDATE_BLOCKED_LIST));
    }

    /**
     * Write Blocked Contacts list to JSON
     *
     * @param context
     * @param list
     */
    public static void saveBlockedNumbers(Context context, ArrayList<BlockedContact> list) {

        if (prefsEditor == null) {
            initSharedPrefs(context);
        }
        Gson gson = new Gson();
        String jsonNumberList = gson.toJson(list);
        prefsEditor.putString(Constants.KEY_BLOCKED_NUMBERS, jsonNumberList);
        prefsEditor.commit();
        // Stores the caller's list object itself as the cache, so lookups see it at once without
        // rereading.
        mCachedList = list;
        context.sendBroadcast(new Intent().setAction(Constants.UPDATE_BLOCKED_LIST));
    }


    /**
     * Write blocked log to JSON
     *
     * @param context
     * @param arrayAdapter
     */
    public static void saveBlockedLog(Context context, ArrayAdapter<?> arrayAdapter) {

        if (prefsEditor == null) {
            initSharedPrefs(context);
        }
        Gson gson = new Gson();
        // Copies the getCount items in adapter order. Unlike the list variant, it sends no
        // UPDATE_BLOCKED_LIST broadcast.
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < arrayAdapter.getCount(); i++) {
            list.add(arrayAdapter.getItem(i));
        }
        String jsonNumberList = gson.toJson(list);
        prefsEditor.putString(Constants.KEY_BLOCKED_LOG, jsonNumberList);
        prefsEditor.commit();
    }

    /**
     * Write Blocked Contacts list to JSON
     *
     * @param context
     * @param arrayAdapter
     */
    public static void saveBlockedNumbers(Context context, ArrayAdapter<?> arrayAdapter) {

        if (prefsEditor == null) {
            initSharedPrefs(context);
        }
        Gson gson = new Gson();
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < arrayAdapter.getCount(); i++) {
            list.add(arrayAdapter.getItem(i));
        }
        String jsonNumberList = gson.toJson(list);
        prefsEditor.putString(Constants.KEY_BLOCKED_NUMBERS, jsonNumberList);
        prefsEditor.commit();
        // Clears the cache instead of holding the adapter's items, so the next getBlockedNumbers
        // rereads the JSON just written.
        mCachedList = null;
    }

    /**
     * Read blocked log from JSON.
     *
     * @param context
     */
    public static ArrayList<BlockedContact> getBlockedListLog(Context context) {
        if (prefsEditor == null) {
            initSharedPrefs(context);
        }
        Gson gson = new Gson();
        String jsonBlockedNumbers = appSharedPrefs.getString(Constants.KEY_BLOCKED_LOG, "");
        ArrayList<BlockedContact> blackList;

        // A missing key reads as "" and yields an empty list. Otherwise the entries are sorted by
        // BlockedContact's natural ordering, which Collections.sort requires it to implement.
        if (jsonBlockedNumbers != null && !"".equals(jsonBlockedNumbers)) {
            Type type = new TypeToken<List<BlockedContact>>() {
            }.getType();
            blackList = gson.fromJson(jsonBlockedNumbers, type);
            Collections.sort(blackList);
        } else {
            blackList = new ArrayList<>();
        }

        return blackList;
    }

    /**
     * Read blocked log from JSON into a BlockedContact Array Adapter
     *
     * @param context
     * @param blockedArrayAdapter - loaded with the data
     */
    public static void readBlockedListLog(Context context, ArrayAdapter<BlockedContact> blockedArrayAdapter) {

        if (prefsEditor == null) {
            initSharedPrefs(context);
        }
        Gson gson = new Gson();
        String jsonBlockedNumbers = appSharedPrefs.getString(Constants.KEY_BLOCKED_LOG, "");
        ArrayList<BlockedContact> blackList;
        // Unlike getBlockedListLog, an empty stored value leaves the adapter unchanged. Only a
        // non-empty log clears and refills it.
        if (jsonBlockedNumbers != null && !"".equals(jsonBlockedNumbers)) {
            Type type = new TypeToken<List<BlockedContact>>() {
            }.getType();
            blackList = gson.fromJson(jsonBlockedNumbers, type);
            Collections.sort(blackList);

            blockedArrayAdapter.clear();
            for (int index = 0; index < blackList.size(); ++index) {
                BlockedContact item = blackList.get(index);
                blockedArrayAdapter.add(item);
            }
        }
    }

    /**
     * Read Blocked Contacts list from JSON.
     *
     * @param context
     */
    public static ArrayList<BlockedContact> readBlockedNumbers(Context context) {
        if (prefsEditor == null) {
            initSharedPrefs(context);
        }
        Gson gson = new Gson();
        // Always reads preferences and never touches mCachedList. getBlockedNumbers is the cached
        // path.
        String jsonBlockedNumbers = appSharedPrefs.getString(Constants.KEY_BLOCKED_NUMBERS, "");
        ArrayList<BlockedContact> blackList;

        if (jsonBlockedNumbers != null && !"".equals(jsonBlockedNumbers)) {
            Type type = new TypeToken<List<BlockedContact>>() {
            }.getType();
            blackList = gson.fromJson(jsonBlockedNumbers, type);
            Collections.sort(blackList);
        } else {
            blackList = new ArrayList<>();
        }

        return blackList;
    }

    /**
     * Get Blocked List from the cache, or read it from preferences if not cached yet
     *
     * @param context
     * @return
     */
    public static ArrayList<BlockedContact> getBlockedNumbers(Context context) {

        if (prefsEditor == null) {
            initSharedPrefs(context);
        }
        ArrayList<BlockedContact> listBlocked;
        // The first call after startup, or after the adapter save, reads preferences. Later calls
        // return the same list without any storage access.
        if (null != mCachedList) {
            listBlocked = mCachedList;
        } else {
            listBlocked = readBlockedNumbers(context);
            mCachedList = listBlocked;
        }

        return listBlocked;
    }

    /**
     * Scans every contact phone row with the platform PhoneNumberUtils.compare and stops at the
     * first match. Any exception, such as a denied contacts permission, goes to Crashlytics and
     * yields false, so the caller then treats the number as a non-contact.
     */
    public static boolean compareToContactsList(Context context, String incomingNumber){

        boolean isContained = false;
        try {
            Cursor cur = context.getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

            if (cur != null) {
                while (cur.moveToNext()) {
                    String number = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (PhoneNumberUtils.compare(incomingNumber, number)) {
                        isContained = true;
                        break;
                    }
                }
                cur.close();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return isContained;
    }

    /**
     * Get the last entry from the call log
     *
     * @param activity
     * @return
     */
    public static String getLastCallNumber(Activity activity) {
        // Returns one of three results. It returns null when, on M and later, call-log access is
        // missing; a permission request then starts with the content view as the Snackbar parent.
        // It returns "" for a null cursor, an empty log (a toast is shown) or any exception.
        // Otherwise it returns the NUMBER of the newest row by DATE.
        String lastNumber = "";
        try {
            final Cursor callLogCursor;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && activity.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                lastNumber = null;
                PermissionUtil.requestCallLogPermissions(activity, activity.findViewById(android.R.id.content));
            } else {
                callLogCursor = activity.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
                if (callLogCursor != null) {
                    // On an empty cursor moveToFirst leaves the position after the last row, which
                    // the next check catches.
                    callLogCursor.moveToFirst();
                    if (callLogCursor.isAfterLast()) {
                        callLogCursor.close();
                        Toast.makeText(activity,
                                activity.getString(R.string.call_log_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        lastNumber =
                                callLogCursor.getString(callLogCursor.getColumnIndex(CallLog.Calls.NUMBER));
                        callLogCursor.close();
                    }
                }
            }
        } catch (Exception ignored) {
            lastNumber = "";
        }
        return lastNumber;
    }

    /**
     * Appends to storeList, without clearing it first, a name-and-number entry for every contact
     * phone row flagged SEND_TO_VOICEMAIL=1. A null cursor adds nothing, and the finally block
     * closes the cursor even if a column read throws.
     */
    public static void getBlockedListFromContacts(@NonNull Context context, @NonNull ArrayList<BlockedContact> storeList) {
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, ContactsContract.CommonDataKinds.Phone.SEND_TO_VOICEMAIL + "=1", null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                BlockedContact contact = new BlockedContact();
                contact.name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                contact.number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                storeList.add(contact);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Read Blocked Contacts list from JSON into a BlockedContact Array Adapter
     *
     * @param context
     * @param blockedArrayAdapter - use this as the adapter
     */
    public static void readBlockedNumbersList(Context context, ArrayAdapter<BlockedContact> blockedArrayAdapter) {

        if (prefsEditor == null) {
            initSharedPrefs(context);
        }
        Gson gson = new Gson();
        String jsonBlockedNumbers = appSharedPrefs.getString(Constants.KEY_BLOCKED_NUMBERS, "");
        ArrayList<BlockedContact> blackList;
        if (jsonBlockedNumbers != null && !"".equals(jsonBlockedNumbers)) {
            Type type = new TypeToken<List<BlockedContact>>() {
            }.getType();
            blackList = gson.fromJson(jsonBlockedNumbers, type);

            blockedArrayAdapter.clear();
            // Shows the stored entries in reverse of their saved order rather than sorted. An
            // empty stored value leaves the adapter untouched.
            Collections.reverse(blackList);
            for (int index = 0; index < blackList.size(); ++index) {
                BlockedContact item = blackList.get(index);
                blockedArrayAdapter.add(item);
            }
        }
    }

}
