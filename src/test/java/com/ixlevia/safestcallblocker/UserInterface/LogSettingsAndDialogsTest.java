/*
 * Drives MainActivity under Robolectric through the log tab, the settings tab, the start dialogs
 * and the blocked-call notification's tap. Each test seeds or changes state through
 * BlockNumberService or the views, then reads it back through adapters, view visibility, started
 * intents or a relaunched activity. Tests that set a German locale depend on restoreLocale to put
 * Locale.US back afterwards.
 */
package com.ixlevia.safestcallblocker.UserInterface;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixlevia.safestcallblocker.AppTest;
import com.ixlevia.safestcallblocker.BlockNumberService;
import com.ixlevia.safestcallblocker.BlockedContact;
import com.ixlevia.safestcallblocker.Constants;
import com.ixlevia.safestcallblocker.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The Log and Settings tabs, the start dialogs and the blocked-call notification's tap, from MainActivity. */
public class LogSettingsAndDialogsTest extends AppTest {
    /**
     * Settings checkboxes in a fixed order; DEFAULTS holds the expected first-start state at the
     * same index, so both arrays must keep the same length and order.
     */
    private static final int[] SWITCHES = {R.id.checkbox_block_all_calls, R.id.checkbox_block_private_numbers,
            R.id.checkbox_block_non_contacts, R.id.checkbox_block_sms, R.id.checkbox_block_all_sms,
            R.id.checkbox_show_notifications, R.id.checkbox_delete_from_phone_log, R.id.checkbox_animations_on};
    private static final boolean[] DEFAULTS = {false, true, false, false, false, true, false, true};

    /**
     * Runs after every test, so a locale set by the dialog tests does not leak into later tests in
     * the same JVM.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(Locale.US);
    }

    private static BlockedContact entry(String number, String name, long timeBlocked) {
        BlockedContact contact = new BlockedContact();
        contact.number = number;
        contact.name = name;
        contact.timeBlocked = timeBlocked;
        return contact;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clears static state before launching a fresh MainActivity, so a value that survives must
     * have come from storage rather than from a field still holding it.
     */
    private MainActivity restart() throws Exception {
        clearStaticState();
        return launch().get();
    }

    @Test
    public void theLogListsNewestFirstAndRemovesAnEntryOrAll() {
        // Saved out of time order (1000, 3000, 2000), so the expected rows 3000, 2000, 1000 show
        // the list sorts newest first rather than keeping insertion order.
        ArrayList<BlockedContact> log = new ArrayList<>();
        log.add(entry("5550001111", "Ann", 1000));
        log.add(entry(null, null, 3000));
        log.add(entry("5552223333", null, 2000));
        BlockNumberService.saveBlockedLog(RuntimeEnvironment.getApplication(), log);

        MainActivity activity = startAccepted().get();
        View tab = tab(activity, 1, BlockedCallLogFragment.class);
        ListView list = (ListView) tab.findViewById(R.id.list_blocked_numbers);
        assertEquals(3, list.getAdapter().getCount());
        // The entry with a null number shows the private-number string, and 5552223333 is shown
        // grouped as 555-222-3333.
        assertEquals(activity.getString(R.string.private_number), text(list.getAdapter().getView(0, null, list), R.id.text_view_number));
        assertEquals("555-222-3333", text(list.getAdapter().getView(1, null, list), R.id.text_view_number));
        View oldest = list.getAdapter().getView(2, null, list);
        assertEquals("Ann", text(oldest, R.id.text_view_name));
        assertEquals(Constants.millisToDate(1000), text(oldest, R.id.text_view_date));
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.empty_log_layout).getVisibility());

        // Removing the oldest row and confirming leaves two of the three stored entries.
        list.performItemClick(oldest, 2, 2);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, BlockNumberService.getBlockedListLog(activity).size());

        tab.findViewById(R.id.button_clear_log).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, BlockNumberService.getBlockedListLog(activity).size());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty_log_layout).getVisibility());

        // Keeps only the Ann entry at index 0; idle lets the tab pick up the newly saved log
        // without a restart, so the empty view hides again.
        log.subList(1, 3).clear();
        BlockNumberService.saveBlockedLog(activity, log);
        idle();
        assertEquals(View.INVISIBLE, tab.findViewById(R.id.empty_log_layout).getVisibility());
        // Deleting the last remaining row, not only Clear log, must bring the empty view back.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty_log_layout).getVisibility());
    }

    @Test
    public void anEmptyLogShowsTheEmptyViewAndTheLoggingToggleIsKept() throws Exception {
        View tab = tab(startAccepted().get(), 1, BlockedCallLogFragment.class);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty_log_layout).getVisibility());
        // The logging toggle starts on; one click turns it off, and the relaunch below must still
        // show it off.
        ToggleButton logging = (ToggleButton) tab.findViewById(R.id.togglebutton_enable_logging);
        assertEquals(true, logging.isChecked());
        logging.performClick();

        tab = tab(restart(), 1, BlockedCallLogFragment.class);
        assertEquals(false, ((ToggleButton) tab.findViewById(R.id.togglebutton_enable_logging)).isChecked());
    }

    @Test
    public void theSwitchesShowTheirDefaultsAndKeepAChange() throws Exception {
        View tab = tab(startAccepted().get(), 2, SettingsFragment.class);
        // Checks each default, then clicks once so every box holds the opposite value; after the
        // relaunch each must read the negation of its default.
        for (int i = 0; i < SWITCHES.length; i++) {
            CheckBox checkBox = (CheckBox) tab.findViewById(SWITCHES[i]);
            assertEquals(DEFAULTS[i], checkBox.isChecked());
            checkBox.performClick();
        }
        tab = tab(restart(), 2, SettingsFragment.class);
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals(!DEFAULTS[i], ((CheckBox) tab.findViewById(SWITCHES[i])).isChecked());
        }
    }

    @Test
    public void theSettingsButtonsSendTheirIntents() {
        MainActivity activity = startAccepted().get();
        View tab = tab(activity, 2, SettingsFragment.class);
        tab.findViewById(R.id.button_show_other_apps).performClick();
        // Each button's intent is taken in click order from the activity's queue of started
        // activities.
        Intent otherApps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, otherApps.getAction());
        assertEquals("market.android.com", otherApps.getData().getHost());

        tab.findViewById(R.id.button_paid_version).performClick();
        assertEquals("market://details?id=com.ixlevia.safestsmscallblocker",
                shadowOf(activity).getNextStartedActivity().getDataString());

        tab.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void thePaidDialogComesEveryThirdStartAndTheRateDialogEveryFifth() {
        Locale.setDefault(Locale.GERMAN);   // no EULA, and the rate dialog is asked for
        Context context = RuntimeEnvironment.getApplication();
        // nextStart gives null when a start shows no dialog, otherwise the text compared here:
        // starts 1 and 2 show nothing, start 3 the download dialog, start 4 nothing, start 5 the
        // rate dialog.
        assertNull(nextStart());
        assertNull(nextStart());
        assertEquals(context.getString(R.string.download), nextStart());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Accepting the download dialog opens the same market link as the settings upgrade button;
        // accepting the rate dialog opens this app's own package.
        assertEquals("market://details?id=com.ixlevia.safestsmscallblocker",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertNull(nextStart());
        assertEquals(context.getString(R.string.rate), nextStart());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + context.getPackageName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void neverAgainKeepsEachDialogAway() {
        Locale.setDefault(Locale.GERMAN);
        // The first five starts include start 3 and start 5, so each dialog is shown once and
        // dismissed with its never-again box ticked.
        for (int start = 1; start <= 5; start++) {
            if (nextStart() != null) {
                ((CheckBox) dialog().findViewById(R.id.neverAgainCheckBox)).setChecked(true);
                press(dialog(), AlertDialog.BUTTON_NEGATIVE);
            }
        }
        // Starts 6 to 20 include several more multiples of three and five, none of which may show
        // a dialog again.
        for (int start = 1; start <= 15; start++) {
            assertNull(nextStart());
        }
    }

    @Test
    public void theNotificationsTapOpensTheLogTab() {
        ActivityController<MainActivity> open = startAccepted();
        BlockNumberService.displayNotification(open.get(), "5551234567");
        NotificationManager manager = (NotificationManager) open.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

        assertEquals(0, open.get().mViewPager.getCurrentItem());
        // Delivered to the already open activity, which sits on tab 0, the tap's intent must
        // switch the pager to the log tab.
        open.newIntent(tap);
        assertEquals(1, open.get().mViewPager.getCurrentItem());

        // Starting a new activity with the same intent must also open on the log tab.
        MainActivity closed = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(1, closed.mViewPager.getCurrentItem());
    }
}
