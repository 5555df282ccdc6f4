/*
 * Responds to any broadcast by sending out the current blocked list as a JSON array of
 * CallLogModel entries. Only receivers holding the app's BLOCKED_NUMBERS permission get that
 * broadcast.
 */
package com.ixlevia.safestcallblocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import java.util.ArrayList;

public class DataXferBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ArrayList<BlockedContact> blockedContacts = BlockNumberService.getBlockedNumbers(context);

        ArrayList<CallLogModel> blockedNumbers = new ArrayList<>();

        for (BlockedContact contact : blockedContacts) {

            // Each entry carries the contact's name and number, with "0" and "" as fixed values
            // for the other two fields.
            blockedNumbers.add(new CallLogModel(contact.name, contact.number, "0", ""));

        }
        Intent i = new Intent();
        i.putExtra(Constants.EXTRA_NEW_CALL, new Gson().toJson(blockedNumbers));
        i.setAction(Constants.ACTION_BROADCAST_NUMBERS);
        context.sendBroadcast(i, Manifest.permission.BLOCKED_NUMBERS);
    }
}
