/*
 * Drives the Add tab the way a user would. Each test starts MainActivity with the EULA accepted
 * and a fresh, empty call-log provider, then taps buttons, dialogs, the list and the selection
 * screens the activity starts. Results are checked in two places, the tab's list adapter (shown)
 * and the saved list read back through BlockNumberService (stored), so a number must reach both.
 * Permission prompts and the contact picker are answered by the test itself through Robolectric's
 * shadows.
 */
package com.ixlevia.safestcallblocker.UserInterface;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixlevia.safestcallblocker.AppTest;
import com.ixlevia.safestcallblocker.BlockNumberService;
import com.ixlevia.safestcallblocker.BlockedContact;
import com.ixlevia.safestcallblocker.Constants;
import com.ixlevia.safestcallblocker.PersistentSettings;
import com.ixlevia.safestcallblocker.R;
import com.ixlevia.safestcallblocker.TableProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Add tab's jobs, from MainActivity as a user taps them. */
public class AddTabTest extends AppTest {
    /**
     * Kept so a test can recreate the activity as a screen turn does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TableProvider calls;

    @Before
    public void startOnTheAddTab() {
        controller = startAccepted();
        activity = controller.get();
        // A new, empty call log per test; the contacts provider is created only by the test that
        // needs it.
        calls = TableProvider.callLog();
    }

    private void grantCallLog() {
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
    }

    private View addTab() {
        return tab(activity, 0, AddNumberFragment.class);
    }

    private ListView shownList() {
        return (ListView) addTab().findViewById(R.id.list_blocked_numbers);
    }

    private List<String> shown() {
        List<String> numbers = new ArrayList<>();
        ListAdapter adapter = shownList().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            numbers.add(((BlockedContact) adapter.getItem(i)).number);
        }
        return numbers;
    }

    private List<String> stored() {
        List<String> numbers = new ArrayList<>();
        for (BlockedContact contact : BlockNumberService.readBlockedNumbers(activity)) {
            numbers.add(contact.number);
        }
        return numbers;
    }

    /**
     * The add button opens a chooser dialog whose button id picks the source; idling lets work the
     * choice queued run before the caller looks for the next dialog or activity.
     */
    private void addFrom(int button) {
        addTab().findViewById(R.id.add_button).performClick();
        dialog().findViewById(button).performClick();
        idle();
    }

    /**
     * The manual-entry dialog's custom view is the EditText itself, and the positive button
     * submits it.
     */
    private void addByHand(String number) {
        addFrom(R.id.button_manually);
        AlertDialog manual = dialog();
        ((EditText) shadowOf(manual).getView()).setText(number);
        press(manual, AlertDialog.BUTTON_POSITIVE);
    }

    /** The check box of a row, as the list shows it. */
    private static CheckBox checkBox(ListView list, int position) {
        // Builds a fresh row from the adapter on each call, so its check box shows the adapter's
        // current state for that position.
        View row = list.getAdapter().getView(position, null, list);
        return (CheckBox) row.findViewById(R.id.checkbox_multiselect);
    }

    @Test
    public void aNumberAddedByHandIsListedSavedAndToasted() {
        addByHand("555-123-4567");
        assertEquals(Arrays.asList("555-123-4567"), shown());
        assertEquals(Arrays.asList("555-123-4567"), stored());
        assertEquals(activity.getString(R.string.number_added), ShadowToast.getTextOfLatestToast());

        // Two rows after recreation show the list carries over to the new activity.
        activity = controller.recreate().get(); // the screen turns
        addByHand("555-222-3333");
        assertEquals(2, shown().size());
    }

    @Test
    public void anInvalidOrListedNumberIsNotAdded() {
        // Both an empty entry and text without digits bring up the invalid-number dialog and save
        // nothing.
        addByHand("");
        assertEquals(activity.getString(R.string.invalid_number), shadowOf(dialog()).getTitle());
        addByHand("call me");
        assertEquals(activity.getString(R.string.invalid_number), shadowOf(dialog()).getTitle());
        assertEquals(0, stored().size());

        addByHand("555-123-4567");
        // Stripped of separators both entries read 5551234567, as PhoneUtilsExt.compareStrictly
        // compares them, so the second is refused and the first form is kept.
        addByHand("5551234567");
        assertEquals(Arrays.asList("555-123-4567"), stored());
        assertEquals(1, shown().size());
    }

    @Test
    public void theLastCallerIsAddedAndRemovedFromThePhoneLog() {
        grantCallLog();
        // With log removal on, adding the most recent caller (date 2000) also removes that call,
        // leaving one of the two rows.
        PersistentSettings.getInstance(activity).putBoolean(Constants.SETTINGS_REMOVE_FROM_LOGS, true);
        calls.addCall("5550001111", 1000);
        calls.addCall("5552223333", 2000);
        addTab().findViewById(R.id.add_last_button).performClick();
        idle();
        assertEquals(Arrays.asList("5552223333"), stored());
        assertEquals(1, calls.count("calls"));
    }

    @Test
    public void withoutTheCallLogPermissionTheAppAsksAndAddsNothing() {
        // Without READ_CALL_LOG granted, tapping asks for it and stores nothing, even though the
        // log has a call.
        calls.addCall("5552223333", 2000);
        addTab().findViewById(R.id.add_last_button).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_CALL_LOG));
        assertEquals(0, stored().size());
    }

    @Test
    public void fromTheCallLogTheCheckedAreAddedAndTheUncheckedRemoved() {
        grantCallLog();
        addByHand("5550001111");
        // 5550001111 is already listed and appears twice in the log, yet the screen shows two
        // rows, one per distinct number, and starts the listed one checked.
        calls.addCall("5550001111", 1000);
        calls.addCall("5552223333", 2000);
        calls.addCall("5550001111", 3000);

        addFrom(R.id.button_from_call_logs);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SelectFromCallLogActivity screen =
                Robolectric.buildActivity(SelectFromCallLogActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listview_items);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(checkBox(list, 0).isChecked());
        assertEquals(false, checkBox(list, 1).isChecked());

        checkBox(list, 0).setChecked(false);
        checkBox(list, 1).setChecked(true);
        // OK applies both changes: the unchecked listed number is removed and the checked one
        // saved, formatted with dashes although the log held it without.
        screen.findViewById(R.id.button_ok).performClick();
        idle();
        assertEquals(Arrays.asList("555-222-3333"), stored());
        assertEquals(Arrays.asList("555-222-3333"), shown());
    }

    @Test
    public void fromAContactAfterThePermissionTheCheckedNumbersAreAdded() {
        // Contact 7 has two numbers, so the selection screen lists two rows.
        TableProvider.contacts().addContact(7, "Bob", "5552223333", "5554445555");
        addFrom(R.id.button_from_contacts);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Delivers the grant as the system would after the user allows it; MainActivity then opens
        // the contact picker.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The picker's answer is contact 7's URI, which TableProvider turns into _id = 7 when
        // MainActivity queries it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        SelectFromContactsListingActivity screen =
                Robolectric.buildActivity(SelectFromContactsListingActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listview_items);
        assertEquals(2, list.getAdapter().getCount());
        checkBox(list, 1).setChecked(true);
        screen.findViewById(R.id.button_ok).performClick();
        idle();
        // Only the checked second number is saved, named after the contact passed in EXTRA_NAME.
        assertEquals(Arrays.asList("5554445555"), stored());
        assertEquals("Bob", BlockNumberService.readBlockedNumbers(activity).get(0).name);
    }

    private AlertDialog tapListed(String number) {
        ListView list = shownList();
        // Taps a freshly built row at the number's position; the dialog it opens is returned.
        list.getAdapter().getView(shown().indexOf(number), null, list).performClick();
        return dialog();
    }

    @Test
    public void aTappedNumberIsRenamedOrRemovedAndCancelChangesNothing() {
        addByHand("5550001111");
        addByHand("5552223333");

        // Negative cancels and changes nothing.
        press(tapListed("5550001111"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, stored().size());

        // Neutral opens a rename dialog; afterwards only the renamed entry has a name, and the
        // other number added by hand keeps an empty one.
        press(tapListed("5550001111"), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog rename = dialog();
        ((EditText) shadowOf(rename).getView()).setText("Work");
        press(rename, AlertDialog.BUTTON_POSITIVE);
        for (BlockedContact contact : BlockNumberService.readBlockedNumbers(activity)) {
            assertEquals("5550001111".equals(contact.number) ? "Work" : "", contact.name);
        }

        // Positive removes the number from both storage and the list.
        press(tapListed("5550001111"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("5552223333"), stored());
        assertEquals(Arrays.asList("5552223333"), shown());
    }

    @Test
    public void theMenuLooksUpTheMostRecentCaller() {
        grantCallLog();
        calls.addCall("5550001111", 1000);
        calls.addCall("5552223333", 2000);
        // The lookup uses the caller with the latest date, 2000, placed at the end of a VIEW
        // intent's URL.
        shadowOf(activity).clickMenuItem(R.id.item_check_last_number);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("number=5552223333"));
    }
}
