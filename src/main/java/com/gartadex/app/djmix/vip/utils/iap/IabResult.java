/*
 * Wraps a billing call's outcome as an immutable pair of store response code and message. Success
 * means exactly code 0, so every other code, negative ones included, counts as a failure.
 */
package com.gartadex.app.djmix.vip.utils.iap;

/**
 * The outcome of a billing operation: the store's response code (0 = OK) and a message to show or
 * log.
 */
public class IabResult {
    /** The store's BILLING_RESPONSE_RESULT_OK. */
    public static final int RESPONSE_OK = 0;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Gives, for example, "IabResult: ok (response 0)" when the message is "ok".
        return "IabResult: " + message + " (response " + response + ")";
    }
}
