/*
 * Wraps an IabResult so that billing failures can be thrown; the constructors taking an int and a
 * message build that result first.
 */
package com.gartadex.app.djmix.vip.utils.iap;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has an associated IabResult (an
 * error). To get the IAB result that caused this exception to be thrown, call {@link #getResult()}.
 */
public class IabException extends Exception {
    IabResult result;

    public IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    /**
     * Every constructor ends here, so the exception message always equals r.getMessage(); r must
     * not be null or this line throws.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB Result that (maybe) caused this exception. */
    public IabResult getResult() {
        return result;
    }

}
