// Stand-in for the Facebook SDK class com.facebook.AccessToken (not the real library).
// A token of the sign-in stand-in: it names the account that login.LoginManager signed in, so that
// GraphRequest.newMeRequest can answer with that account.
package com.facebook;

public final class AccessToken {

    private final String token;
    private final String userId;
    private final String firstName;
    private final String lastName;

    /** Made by the sign-in stand-in (login.LoginManager) for the account it signs in. */
    public AccessToken(String token, String userId, String firstName, String lastName) {
        this.token = token;
        this.userId = userId;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Names are not part of the SDK's AccessToken; they exist here only for this package's
     * GraphRequest.
     */
    String getFirstName() {
        return firstName;
    }

    String getLastName() {
        return lastName;
    }
}
