/*
 * Forwards every broadcast it receives to the listener given at construction and ignores the
 * intent's contents; with a null listener it does nothing.
 */
package com.gartadex.app.djmix.vip.utils.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener{
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(final IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent){
        if (listener != null)
            listener.receivedBroadcast();
    }
}
