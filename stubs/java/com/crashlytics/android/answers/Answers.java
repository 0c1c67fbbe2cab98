// Stand-in for the Answers analytics class com.crashlytics.android.answers.Answers (not the real library):
// logged events are written to the Android log instead of being sent.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers(stand-in)";

    private static Answers instance;

    private Answers() {
    }

    public static synchronized Answers getInstance() {
        if (instance == null) {
            // Created on demand here, while the real class returns the kit registered through
            // Fabric.
            instance = new Answers();
        }
        return instance;
    }

    public void logShare(ShareEvent event) {
        Log.i(TAG, "logShare " + event);
    }

    public void logLogin(LoginEvent event) {
        Log.i(TAG, "logLogin " + event);
    }
}
