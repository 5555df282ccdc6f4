package com.ixlevia.safestcallblocker;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ixlevia.safestcallblocker.UserInterface.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: each starts with the app's static caches cleared, as a new process would,
 * and starts MainActivity from the manifest's launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void clearStaticState() throws Exception {
        // Static fields outlive one test in the same run. Without this, a test would start with
        // the settings and blocked list an earlier test left. A renamed field fails here with
        // NoSuchFieldException.
        for (Field field : new Field[]{
                PersistentSettings.class.getDeclaredField("mInstance"),
                BlockNumberService.class.getDeclaredField("prefsEditor"),
                BlockNumberService.class.getDeclaredField("mCachedList")}) {
            field.setAccessible(true);
            // The null target is accepted because these fields are static.
            field.set(null, null);
        }
    }

    protected static ActivityController<MainActivity> launch() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails here, not later, if the manifest's launcher activity stops being MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Starts the app and accepts the EULA, as a user does on a first start. */
    protected static ActivityController<MainActivity> startAccepted() {
        ActivityController<MainActivity> controller = launch();
        // Assumes the first start's latest dialog is the EULA. With no dialog, dialog() is null
        // and this throws.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        return controller;
    }

    protected static void idle() {
        // Clicks, broadcasts and posted work run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Starts the app again; returns the title of the dialog it shows, or null. */
    protected static CharSequence nextStart() {
        // Without the reset, a start that shows no dialog would return the previous start's
        // dialog.
        ShadowDialog.reset();
        // Static state is kept, so every call counts as one more start of the same app.
        launch();
        return dialog() == null ? null : shadowOf(dialog()).getTitle();
    }

    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** The view of a tab, selected as a user taps it. */
    protected static View tab(MainActivity activity, int position, Class<? extends Fragment> type) {
        // Selecting the tab moves the pager there, which attaches the tab's fragment.
        activity.getActionBar().setSelectedNavigationItem(position);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }
}
