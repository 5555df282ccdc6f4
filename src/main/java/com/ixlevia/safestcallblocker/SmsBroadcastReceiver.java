/*
 * Filters incoming SMS broadcasts according to the stored settings. When block-all is on, every
 * message is aborted without any parsing. When selective blocking is on, the sender of the first
 * PDU is looked up in the blocked list, and a match aborts the broadcast. abortBroadcast only
 * stops delivery to lower-priority receivers of an ordered broadcast.
 */
package com.ixlevia.safestcallblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SmsBroadcastReceiver extends BroadcastReceiver {
    static final String TAG = "ReceiveSMSResult";
    @Override
    public void onReceive(Context context, Intent intent) {

        PersistentSettings settings = PersistentSettings.getInstance(context);
        boolean blockAllIsOn = settings.getBoolean(Constants.SETTINGS_BLOCK_ALL_SMS, false);
        if (blockAllIsOn) {
            this.abortBroadcast();
            return;
        }
        boolean blockSomeIsOn = settings.getBoolean(Constants.SETTINGS_BLOCK_SMS, false);
        if (blockSomeIsOn) {
            Bundle extras = intent.getExtras();
            final Object[] pdusObjects = (Object[]) extras.get("pdus");
            // Each element of the "pdus" extra is cast to a raw PDU byte array and parsed into one
            // SmsMessage.
            SmsMessage[] messages = new SmsMessage[pdusObjects.length];
            for (int i = 0; i < pdusObjects.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[])pdusObjects[i]);
            }
            String incomingNumber = "";
            // With no messages, the empty string is what gets checked against the blocked list.
            if (messages.length > 0) {
                incomingNumber = messages[0].getOriginatingAddress();
            }
            boolean incomingNumberMatches = BlockNumberService.isInBlockedList(context, incomingNumber);
            if (incomingNumberMatches) {
                this.abortBroadcast();
            }
        }
    }
}
