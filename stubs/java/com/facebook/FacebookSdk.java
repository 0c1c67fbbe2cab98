// Stand-in for the Facebook SDK class com.facebook.FacebookSdk (not the real library).
// Initialising only keeps the application context; the sign-in stand-in needs no app id or network.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk(stand-in)";

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
            Log.i(TAG, "sdkInitialize for " + applicationContext.getPackageName());
        }
    }
}
