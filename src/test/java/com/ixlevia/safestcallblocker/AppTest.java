package com.ixlevia.safestcallblocker;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;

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
        for (Field field : new Field[]{
                PersistentSettings.class.getDeclaredField("mInstance"),
                BlockNumberService.class.getDeclaredField("prefsEditor"),
                BlockNumberService.class.getDeclaredField("mCachedList")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    protected static ActivityController<MainActivity> launch() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Starts the app and accepts the EULA, as a user does on a first start. */
    protected static MainActivity startAccepted() {
        MainActivity activity = launch().get();
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }
}
