// Stand-in for the Facebook SDK class com.facebook.Profile (not the real library).
// The current profile is the account the sign-in stand-in (login.LoginManager) signed in last. Its picture
// is served by the stand-in web service on this machine under /images/.
package com.facebook;

import android.net.Uri;

public final class Profile {

    private static final String PICTURE_URL = "http://localhost:18089/images/avatar_%s.png";

    private static Profile currentProfile;

    private final String id;

    public Profile(String id) {
        this.id = id;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    /** Set by the sign-in stand-in when it signs an account in (null signs out). */
    public static synchronized void setCurrentProfile(Profile profile) {
        // Only keeps the profile in memory; the real SDK also caches it and tells ProfileTracker
        // listeners of the change.
        currentProfile = profile;
    }

    /** The stand-in service has one picture per account; width and height do not change it. */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse(String.format(PICTURE_URL, Uri.encode(id)));
    }
}
