/*
 * Captures localized screenshots of the call blocker's main, add, history and settings pages for
 * each language code in mLanguages. Before every pass it relaunches MainActivity and switches the
 * device language. setUp binds a shared ExtSolo to the launched activity and sends its PNG
 * screenshots to a Robotium folder on external storage; tearDown finishes the opened activities.
 * Once all languages are done, the device language is set back to English.
 */
package com.ixlevia.safestcallblocker.instrumentTest;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.test.ActivityInstrumentationTestCase2;
import android.util.DisplayMetrics;
import android.view.View;

import com.bitbar.recorder.extensions.ExtSolo;
import com.robotium.solo.Solo;
import com.ixlevia.safestcallblocker.R;
import com.ixlevia.safestcallblocker.UserInterface.MainActivity;

import java.util.Locale;

import junit.framework.AssertionFailedError;

public class TestUI extends ActivityInstrumentationTestCase2 {

    private static final String LAUNCHER_ACTIVITY_FULL_CLASSNAME = "com.ixlevia.safestcallblocker.UserInterface.MainActivity";
    /**
     * Loaded by name at class initialization; a missing class surfaces as a RuntimeException
     * before any test runs.
     */
    private static Class<?> launcherActivityClass;
    static{
        try {
            launcherActivityClass =  Class.forName(LAUNCHER_ACTIVITY_FULL_CLASSNAME);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    @SuppressWarnings("unchecked")
    public TestUI() throws ClassNotFoundException {
        super (launcherActivityClass);
    }
    private ExtSolo solo;

    /**
     * Codes with an underscore also carry a region, as in "zh_CN" and "zh_TW"; testRun converts
     * them into language tags.
     */
    private String[] mLanguages = { "ar","zh_CN","zh_TW",
            "fr","gr","de","el","iw","hi","hu",
            "id","it","ja","pt",
            "ro","ru",
            "es","tr",
    };


    @Override
    public void setUp() throws Exception {
        super.setUp();
        Solo.Config config = new Solo.Config();
        config.screenshotFileType = Solo.Config.ScreenshotFileType.PNG;
        // This path is copied into solo's own config below, so shots land in the Robotium folder
        // at the root of external storage.
        config.screenshotSavePath = Environment.getExternalStorageDirectory() + "/Robotium/";
        config.shouldScroll = false;
        solo = new ExtSolo(getInstrumentation(), getActivity(), getClass().getCanonicalName(), getName());
        solo.getConfig().screenshotFileType = config.screenshotFileType;
        solo.getConfig().screenshotSavePath = config.screenshotSavePath;
        solo.getConfig().shouldScroll = config.shouldScroll;
        solo.changeDeviceLanguage(new Locale("es"));

        getActivity();
    }

    @Override
    public void tearDown() throws Exception {
        solo.finishOpenedActivities();
        super.tearDown();
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void changeActivityLocale(Activity a, String locale) {
        Resources res = a.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(locale);
        res.updateConfiguration(conf, dm);

        a.getResources().updateConfiguration(conf, dm);

        getInstrumentation().runOnMainSync(new Runnable() {
            @Override
            public void run() {
                a.recreate();
            }
        });

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public void testRun() throws InterruptedException {

        solo.waitForActivity("MainActivity",2000);
        final int numLangages = mLanguages.length;

        for(int index = 0;index < numLangages; index++)
        {
            solo.finishOpenedActivities();
            launchActivity("com.ixlevia.safestcallblocker", MainActivity.class, null);
            solo.sleep(1000);
            final String language = mLanguages[index];

            // Replacing '_' with '-' turns "zh_CN" into the tag "zh-CN", which gives language zh
            // and region CN. A plain two-letter code such as "fr" passes through unchanged.
            solo.changeDeviceLanguage(Locale.forLanguageTag(language.replace('_', '-')));
            solo.sleep(1500);

            solo.waitForActivity(MainActivity.class);
            try
            {
                // Dismisses a startup dialog through its negative button when one is found. An
                // AssertionFailedError from a missing view is ignored so the pass continues.
                View tmp = solo.findViewById(android.R.id.button2);
                if(tmp != null) {
                    solo.clickOnView(tmp);

                }
            }catch (junit.framework.AssertionFailedError e) {
                //do nothing
            }


            solo.sleep(500);
            solo.takeScreenshot(language + "_main");

            //gotoNumberPage
            solo.sleep(500);

            solo.clickOnView(solo.findViewById(R.id.add_button));
            // The add screen is captured right after the click. goBack then returns to the main
            // page, so the following swipes start from there.
            solo.takeScreenshot(language + "_add");
            solo.goBack();

            //get history
            solo.scrollToSide(Solo.RIGHT);
            // The two right swipes page to the history screen and then to settings. Each shot is
            // named after the language, as in "fr_logscreen".
            solo.sleep(1500);
            solo.takeScreenshot(language + "_logscreen");
            //get settings
            solo.scrollToSide(Solo.RIGHT);
            solo.sleep(1500);
            solo.takeScreenshot(language + "_settings");

            solo.sleep(1000);
        }
        solo.changeDeviceLanguage(new Locale("en"));
    }
}
