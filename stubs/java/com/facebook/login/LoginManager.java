// Stand-in for the Facebook SDK class com.facebook.login.LoginManager (not the real library).
// There is no Facebook login screen: logInWithReadPermissions signs in only the account a caller (a test)
// handed over beforehand through LoginManager.StandIn.setAccount, and answers the registered callback on
// the main looper: onSuccess with a LoginResult holding an AccessToken for that account (which also becomes
// Profile.getCurrentProfile()), or onCancel when no account was handed over.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

    private static final String TAG = "LoginManager(stand-in)";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** The stand-in answers directly, so the callback is kept here rather than in the CallbackManager. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * The activity is never used and the permissions are only logged, while the real SDK starts
     * its login activity from the given activity and asks for those permissions.
     */
    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final StandIn.Account account = StandIn.account();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    Log.i(TAG, "login " + permissions + ": no account handed over, cancelled");
                    if (target != null) {
                        target.onCancel();
                    }
                    return;
                }
                AccessToken token = new AccessToken("standin-token-" + account.id + "-" + System.currentTimeMillis(),
                        account.id, account.firstName, account.lastName);
                // Only the profile is set here, whereas the real SDK also makes the new token the
                // current access token on success.
                Profile.setCurrentProfile(new Profile(account.id));
                Log.i(TAG, "login " + permissions + ": signed in " + account.id + " with token " + token.getToken());
                if (target != null) {
                    target.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    /** Test hooks of the stand-in: the account the next login signs in. */
    public static final class StandIn {

        static final class Account {
            final String id;
            final String firstName;
            final String lastName;

            Account(String id, String firstName, String lastName) {
                this.id = id;
                this.firstName = firstName;
                this.lastName = lastName;
            }
        }

        private static Account account;

        private StandIn() {
        }

        /** Hands over the account that logInWithReadPermissions signs in from now on. */
        public static synchronized void setAccount(String id, String firstName, String lastName) {
            account = new Account(id, firstName, lastName);
        }

        /** Forgets the handed-over account (logins are cancelled again) and signs out the current profile. */
        public static synchronized void reset() {
            account = null;
            Profile.setCurrentProfile(null);
        }

        static synchronized Account account() {
            return account;
        }
    }
}
