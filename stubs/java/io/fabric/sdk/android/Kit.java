// Stand-in for the Fabric SDK class io.fabric.sdk.android.Kit (not the real library): a kit that
// Fabric.with starts; the stand-in kits only log.
package io.fabric.sdk.android;

/**
 * Has no doInBackground, unlike the real Kit, so kits only name themselves.
 */
public abstract class Kit {

    public abstract String getIdentifier();

    public abstract String getVersion();
}
