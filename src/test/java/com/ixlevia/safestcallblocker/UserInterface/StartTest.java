/*
 * Launches MainActivity for the first time and checks the tab bar, the service start and the
 * licence dialog: accepting keeps the activity open and leaves no dialog for the next start, while
 * refusing finishes it.
 */
package com.ixlevia.safestcallblocker.UserInterface;

import android.app.ActionBar;
import android.app.AlertDialog;

import com.ixlevia.safestcallblocker.AppTest;
import com.ixlevia.safestcallblocker.BlockNumberService;
import com.ixlevia.safestcallblocker.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void startsWithThreeTabsAndKeepsTheAcceptedEula() {
        MainActivity activity = launch().get();
        ActionBar actionBar = activity.getActionBar();
        assertEquals(3, actionBar.getTabCount());
        assertEquals(activity.getString(R.string.add), actionBar.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.log), actionBar.getTabAt(1).getText());
        assertEquals(activity.getString(R.string.settings_title), actionBar.getTabAt(2).getText());
        // The first launch must also start BlockNumberService, read here as the next started
        // service.
        assertEquals(BlockNumberService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        AlertDialog eula = dialog();
        assertTrue(eula.isShowing());
        assertEquals(activity.getString(R.string.eula_dialog_title), shadowOf(eula).getTitle());
        press(eula, AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());

        // With the licence accepted, the following start shows no dialog at all.
        assertNull(nextStart());
    }

    @Test
    public void refusingTheEulaClosesTheApp() {
        MainActivity activity = launch().get();
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // Declining the licence finishes the activity, so the app closes.
        assertTrue(activity.isFinishing());
    }
}
