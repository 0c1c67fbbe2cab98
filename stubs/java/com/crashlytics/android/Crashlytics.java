// Stand-in for the Crashlytics kit com.crashlytics.android.Crashlytics (not the real library):
// reported exceptions are written to the Android log instead of being sent.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics(stand-in)";

    public Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public String getVersion() {
        // A fixed text, where the real kit reports its release version.
        return "stand-in";
    }
}
