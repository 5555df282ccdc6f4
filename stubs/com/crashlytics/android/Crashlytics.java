// Stand-in for Crashlytics, a crash-reporting service that no registry here serves:
// it writes the reported exception to the log instead of sending it.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
