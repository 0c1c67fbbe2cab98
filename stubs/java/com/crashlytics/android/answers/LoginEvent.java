// Stand-in for the Answers event com.crashlytics.android.answers.LoginEvent (not the real library).
package com.crashlytics.android.answers;

public class LoginEvent {

    private String method;
    private Boolean success;

    public LoginEvent() {
    }

    public LoginEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "LoginEvent{method=" + method + ", success=" + success + "}";
    }
}
