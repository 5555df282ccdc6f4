/*
 * Every non-RINGING state change returns at once. The block test short-circuits in this order:
 * blocked list, block-all, private number, non-contact. The contacts scan therefore runs only when
 * the non-contacts setting is on and no earlier test has already blocked the call.
 */
package com.ixlevia.safestcallblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Phone-state receiver: when the phone rings, ends the call through ITelephony (BlockNumberService.killCall)
 * if the blocked list or the settings block it, then logs, notifies and cleans the phone's call log.
 */
public class ITelephonyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
            return;
        }
        String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        PersistentSettings settings = PersistentSettings.getInstance(context);
        // A null or empty number counts as private. Because block-private defaults to true, such
        // calls are blocked unless the user turns that setting off.
        boolean isPrivate = incomingNumber == null || incomingNumber.isEmpty();
        boolean block = BlockNumberService.isInBlockedList(context, incomingNumber)
                || settings.getBoolean(Constants.SETTINGS_BLOCK_ALL_CALLS, false)
                || (isPrivate && settings.getBoolean(Constants.SETTINGS_BLOCK_PRIVATE_NUMBERS, true))
                || (settings.getBoolean(Constants.SETTINGS_BLOCK_NONCONTACTS, false)
                        && !BlockNumberService.compareToContactsList(context, incomingNumber));
        if (!block) {
            return;
        }
        // The result of killCall is ignored, so logging, notification and call-log cleanup still
        // run if ending the call failed.
        BlockNumberService.killCall(context);
        if (settings.getBoolean(Constants.SETTINGS_ADD_CALL_TO_LOG, true)) {
            BlockNumberService.updateBlockedLog(context, incomingNumber);
        }
        if (settings.getBoolean(Constants.SETTINGS_SHOW_NOTIFICATIONS, true)) {
            BlockNumberService.displayNotification(context, incomingNumber);
        }
        // A null number is never passed on for call-log removal.
        if (incomingNumber != null && settings.getBoolean(Constants.SETTINGS_REMOVE_FROM_LOGS, false)) {
            BlockNumberService.removeFromPhoneLog(context, incomingNumber);
        }
    }
}
