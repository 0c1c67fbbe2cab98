// Stand-in for the Answers event com.crashlytics.android.answers.ShareEvent (not the real library).
package com.crashlytics.android.answers;

public class ShareEvent {

    private final long time = System.currentTimeMillis();

    public ShareEvent() {
    }

    @Override
    public String toString() {
        return "ShareEvent{time=" + time + "}";
    }
}
