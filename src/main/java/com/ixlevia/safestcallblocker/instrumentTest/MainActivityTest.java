/*
 * Drives the call blocker's main screen through ExtSolo once per entry in mLanguages. For each
 * entry it switches the device language, walks through adding a number by hand and from the call
 * logs, and saves a PNG screenshot at each stage, named after the language. setUp binds the shared
 * solo instance to the launched activity, testRun relaunches MainActivity and replays the flow for
 * each language, and tearDown closes the activities the run opened. After the loop the device
 * language is set back to English.
 */
package com.ixlevia.safestcallblocker.instrumentTest;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.test.ActivityInstrumentationTestCase2;
import android.util.DisplayMetrics;
import android.view.View;

import com.bitbar.recorder.extensions.ExtSolo;
import com.robotium.solo.Solo;
import com.ixlevia.safestcallblocker.R;
import com.ixlevia.safestcallblocker.UserInterface.MainActivity;

import java.util.Locale;

import junit.framework.AssertionFailedError;

public class MainActivityTest extends ActivityInstrumentationTestCase2 {

    private static final String LAUNCHER_ACTIVITY_FULL_CLASSNAME = "com.ixlevia.safestcallblocker.UserInterface.MainActivity";
    /**
     * Resolved by name once, when the class loads. A ClassNotFoundException is rethrown unchecked,
     * so the test class fails to initialize rather than run without a target activity.
     */
    private static Class<?> launcherActivityClass;
    static{
        try {
            launcherActivityClass =  Class.forName(LAUNCHER_ACTIVITY_FULL_CLASSNAME);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * The raw ActivityInstrumentationTestCase2 supertype is given a Class<?>, which the compiler
     * flags as unchecked.
     */
    @SuppressWarnings("unchecked")
    public MainActivityTest() throws ClassNotFoundException {
        super(launcherActivityClass);
    }
    private ExtSolo solo;

    /**
     * One screenshot pass runs per code. With only "en" listed, the loop in testRun runs once.
     */
    private String [] mLanguages = {"en"};


    @Override
    public void setUp() throws Exception {
        super.setUp();
        Solo.Config config = new Solo.Config();
        config.screenshotFileType = Solo.Config.ScreenshotFileType.PNG;
        config.screenshotSavePath = "C:\\Users\\tester\\AndroidstudioProjects\\Wms_git\\com.ixlevia.safestcallblocker\\testimages";
        config.shouldScroll = false;
	    // getActivity() launches MainActivity here so ExtSolo can bind to it. The test class name
	    // and method name passed alongside identify this run to ExtSolo.
	    solo = new ExtSolo(getInstrumentation(), getActivity(), getClass().getCanonicalName(), getName());
	    solo.getConfig().screenshotFileType = config.screenshotFileType;
	    solo.getConfig().shouldScroll = config.shouldScroll;
        // Puts the device into Spanish before testRun switches it again for each entry in
        // mLanguages.
        solo.changeDeviceLanguage(new Locale("es"));

        getActivity();
    }

    @Override
    public void tearDown() throws Exception {
        // Opened activities are finished before super.tearDown runs.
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
        final String _add_number = "1-231-231-2348";


        for(int index = 0;index < numLangages; index++)
        {
            // Each pass starts from a freshly launched MainActivity, so screens left open by the
            // previous language do not carry over.
            solo.finishOpenedActivities();
            launchActivity("com.ixlevia.safestcallblocker", MainActivity.class, null);
            solo.sleep(1000);
            final String language = mLanguages[index];
            solo.changeDeviceLanguage(new Locale(language));
            solo.sleep(1500);
            solo.waitForActivity(MainActivity.class);
            try
            {
                // A dialog may be showing after launch; its negative button (button2) is pressed
                // when found. An AssertionFailedError from the lookup is swallowed, so a missing
                // dialog does not fail the test.
                View tmp = solo.findViewById(android.R.id.button2);
                if(tmp != null) {
                    solo.clickOnView(tmp);
                    solo.sleep(500);
                }
            }catch (junit.framework.AssertionFailedError e) {
                //do nothing
            }
            solo.sleep(500);
            // Screenshot names combine the language code and the stage, for example "en_main" or
            // "en_add".
            solo.takeScreenshot(language + "_main");
            //gotoNumberPage
            solo.sleep(500);
            solo.clickOnView(solo.findViewById(R.id.add_button));
            solo.sleep(1500);
            solo.takeScreenshot(language + "_add");

            solo.sleep(500);
            solo.clickOnView(solo.findViewById(R.id.button_manually));
            solo.sleep(500);
            // Types the number into the first EditText on screen and waits up to 3000 ms for it to
            // appear. After the shot, the dialog's positive button (button1) confirms the entry.
            solo.enterText(0,_add_number);
            solo.waitForText(_add_number,3000);
            solo.takeScreenshot(language + "_manually_with_number");
            solo.clickOnView(solo.findViewById(android.R.id.button1));//press ok
            solo.sleep(500);

            //try call list
            solo.clickOnView(solo.findViewById(R.id.add_button));
            solo.sleep(1500);
            solo.takeScreenshot(language + "_add_again");
            solo.sleep(500);
            solo.clickOnView(solo.findViewById(R.id.button_from_call_logs));
            solo.sleep(1500);
            // Selects list rows 1 and 3 in the call log picker before confirming with button_ok.
            solo.clickInList(1);
            solo.clickInList(3);
            solo.takeScreenshot(language + "_call_logs");
            solo.sleep(1500);
            solo.clickOnView(solo.findViewById(R.id.button_ok));
            solo.sleep(1500);


            //get history
            solo.scrollToSide(Solo.RIGHT);
            solo.sleep(1500);
            // Each right swipe moves one page: the first to the history page, the second to
            // settings.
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
