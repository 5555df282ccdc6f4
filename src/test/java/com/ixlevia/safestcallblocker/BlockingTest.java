/*
 * Exercises the app's broadcast receivers with one number saved as blocked before each test. Calls
 * are simulated by ringing phone-state broadcasts and judged by the blocked-call log, the
 * notification count and a TableProvider call log. SMS checks send an ordered SMS_RECEIVED
 * broadcast with a hand-built PDU, and a priority-0 receiver records whether it got through. The
 * last test requests the blocked list by broadcast and parses the JSON reply.
 */
package com.ixlevia.safestcallblocker;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The receivers, with the broadcasts delivered as the system delivers them. */
public class BlockingTest extends AppTest {
    /**
     * OTHER shares LISTED's first three digits but differs in its last seven (0001111 against
     * 1234567), so a loose compare keeps them apart.
     */
    private static final String LISTED = "5551234567";
    private static final String OTHER = "5550001111";

    private Application app;
    private PersistentSettings settings;
    private final List<Intent> received = new ArrayList<>();

    /**
     * JUnit runs AppTest's clearStaticState before this, so the list is saved into emptied caches.
     */
    @Before
    public void listOneNumber() {
        app = RuntimeEnvironment.getApplication();
        settings = PersistentSettings.getInstance(app);
        BlockedContact listed = new BlockedContact();
        listed.number = LISTED;
        ArrayList<BlockedContact> list = new ArrayList<>();
        list.add(listed);
        BlockNumberService.saveBlockedNumbers(app, list);
    }

    /**
     * A null number puts a null incoming-number extra, which the tests treat as a withheld caller.
     */
    private void ring(String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // Runs the work the broadcast queued on the main looper, so the receivers have acted
        // before the caller asserts.
        idle();
    }

    private List<BlockedContact> log() {
        return BlockNumberService.getBlockedListLog(app);
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private void receive(String action, int priority) {
        IntentFilter filter = new IntentFilter(action);
        filter.setPriority(priority);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void aListedNumberIsBlockedLoggedAndNotifiedAnUnlistedOneLeftAlone() {
        ring(OTHER);
        assertEquals(0, log().size());
        assertEquals(0, notifications());

        // Stripped of separators this is +15551234567, whose last ten characters equal LISTED;
        // PhoneUtilsExt.compareLoosely would count ten matches, above its MIN_MATCH of 7. The log
        // keeps the number as it rang, separators included.
        ring("+1 (555) 123-4567");
        assertEquals(1, log().size());
        assertEquals("+1 (555) 123-4567", log().get(0).number);
        assertEquals(1, notifications());
    }

    @Test
    public void theSettingsDecideWhichCallsAreBlocked() {
        // Private-number blocking is on with default settings; turning it off lets the next
        // withheld call through.
        ring(null);
        assertEquals("private numbers are blocked by default", 1, log().size());
        settings.putBoolean(Constants.SETTINGS_BLOCK_PRIVATE_NUMBERS, false);
        ring(null);
        assertEquals(1, log().size());

        // The contact's number has separators and the ring has none, yet the call is not logged;
        // OTHER, not a contact, is.
        TableProvider.contacts().addContact(1, "Ann", "555-222-3333");
        settings.putBoolean(Constants.SETTINGS_BLOCK_NONCONTACTS, true);
        ring("5552223333");
        assertEquals(1, log().size());
        ring(OTHER);
        assertEquals(2, log().size());

        settings.putBoolean(Constants.SETTINGS_BLOCK_NONCONTACTS, false);
        // Block-all applies even to a contact once non-contact blocking is off.
        settings.putBoolean(Constants.SETTINGS_BLOCK_ALL_CALLS, true);
        ring("5552223333");
        assertEquals(3, log().size());
    }

    @Test
    public void theSettingsDecideWhatFollowsABlock() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        TableProvider calls = TableProvider.callLog();
        // Only the first row matches LISTED, so removing the blocked call's entry leaves exactly
        // one row.
        calls.addCall("555-123-4567", 1000);
        calls.addCall(OTHER, 2000);
        settings.putBoolean(Constants.SETTINGS_ADD_CALL_TO_LOG, false);
        settings.putBoolean(Constants.SETTINGS_SHOW_NOTIFICATIONS, false);
        settings.putBoolean(Constants.SETTINGS_REMOVE_FROM_LOGS, true);

        ring(LISTED);
        assertEquals(0, log().size());
        assertEquals(0, notifications());
        assertEquals(1, calls.count("calls"));
        ring(null);
        assertEquals("a withheld call has nothing to remove", 1, calls.count("calls"));
    }

    /**
     * Builds a minimal SMS-DELIVER PDU. The sender's digits go in swapped pairs, padded with F
     * when odd: 5551234567 becomes bytes 0x55 0x15 0x32 0x54 0x76. Each pair is parsed as hex, so
     * a '+' or other non-hex character would throw NumberFormatException.
     */
    private static byte[] smsPdu(String from) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);    // no SMSC
        pdu.write(4);    // SMS-DELIVER
        // The address length counts digits, not bytes.
        pdu.write(from.length());
        pdu.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        // The trailing fields are the same for every message, so only the sender differs between
        // calls.
        pdu.write(new byte[]{0, 0, 0x62, 0x21, 0x01, 0x21, 0, 0, 0, 0}, 0, 10);
        return pdu.toByteArray();
    }

    /**
     * The broadcast is ordered, so a receiver ahead of the priority-0 one that aborts it keeps it
     * from ever reaching received.
     */
    private boolean smsReachesTheInbox(String from) {
        received.clear();
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[]{smsPdu(from)});
        app.sendOrderedBroadcast(sms, null);
        idle();
        return !received.isEmpty();
    }

    @Test
    public void theSmsSettingsDecideWhichMessagesAreAborted() {
        receive(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, 0);
        assertTrue(smsReachesTheInbox(LISTED));

        // BLOCK_SMS aborts messages only from listed numbers; BLOCK_ALL_SMS then aborts OTHER as
        // well.
        settings.putBoolean(Constants.SETTINGS_BLOCK_SMS, true);
        assertEquals(false, smsReachesTheInbox(LISTED));
        assertTrue(smsReachesTheInbox(OTHER));

        settings.putBoolean(Constants.SETTINGS_BLOCK_ALL_SMS, true);
        assertEquals(false, smsReachesTheInbox(OTHER));
    }

    @Test
    public void aRequestIsAnsweredWithTheBlockedListAsJsonToAppsWithThePermission() {
        receive(Constants.ACTION_BROADCAST_NUMBERS, 0);
        app.sendBroadcast(new Intent("com.ixlevia.safestcallblocker.REQUEST_NUMBERS"));
        idle();
        assertTrue("an app without the permission hears nothing", received.isEmpty());

        // Once the app-defined permission is granted, the reply arrives with the list as a JSON
        // array under EXTRA_NEW_CALL, read here as CallLogModel objects.
        shadowOf(app).grantPermissions(com.ixlevia.safestcallblocker.Manifest.permission.BLOCKED_NUMBERS);
        app.sendBroadcast(new Intent("com.ixlevia.safestcallblocker.REQUEST_NUMBERS"));
        idle();
        CallLogModel[] numbers = new Gson().fromJson(
                received.get(0).getStringExtra(Constants.EXTRA_NEW_CALL), CallLogModel[].class);
        assertEquals(1, numbers.length);
        assertEquals(LISTED, numbers[0].getNumber());
    }
}
