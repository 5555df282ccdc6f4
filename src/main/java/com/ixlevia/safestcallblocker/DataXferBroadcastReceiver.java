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

        ArrayList<CallLogModel> blocked_numbers = new ArrayList<>();

        for (BlockedContact contact : blockedContacts) {

            String phn_no = contact.number;
            String caller_name = contact.name;
            CallLogModel newCall = new CallLogModel(caller_name, phn_no, "0", "");
            blocked_numbers.add(newCall);

        }
        Intent i = new Intent();
        i.putExtra(Constants.EXTRA_NEW_CALL, new Gson().toJson(blocked_numbers));
        i.setAction(Constants.ACTION_BROADCAST_NUMBERS);
        context.sendBroadcast(i, Manifest.permission.BLOCKED_NUMBERS);
    }
}
