// Stand-in for the Fabric SDK class io.fabric.sdk.android.Fabric (not the real library).
// with() starts (keeps and logs) the kits it is given once; nothing is sent anywhere.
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
            singleton = new Fabric(kits.clone());
            for (Kit kit : kits) {
                Log.i(TAG, "initialised " + kit.getIdentifier() + " " + kit.getVersion()
                        + " for " + context.getPackageName());
            }
        }
        return singleton;
    }
}
