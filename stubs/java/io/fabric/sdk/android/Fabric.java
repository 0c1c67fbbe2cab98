// Stand-in for the Fabric SDK class io.fabric.sdk.android.Fabric (not the real library).
// with() keeps the kits it is first given and logs the kits of every call; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric(stand-in)";

    private static Fabric singleton;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            // Keeps the kits but never starts them, while the real Fabric initializes each kit in
            // the background.
            singleton = new Fabric(kits.clone());
        }
        // logged on every call, so each start of the app (and each test's app) shows its kits
        for (Kit kit : kits) {
            Log.i(TAG, "with " + kit.getIdentifier() + " " + kit.getVersion()
                    + " for " + context.getPackageName());
        }
        return singleton;
    }
}
