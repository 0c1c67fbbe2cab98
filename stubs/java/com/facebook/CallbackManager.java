// Stand-in for the Facebook SDK interface com.facebook.CallbackManager (not the real library).
// The sign-in stand-in answers the registered callback directly (see login.LoginManager), not through an
// activity result, so onActivityResult never handles anything and returns false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
