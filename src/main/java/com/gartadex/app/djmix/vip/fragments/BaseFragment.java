/*
 * Registers with EventBus after super.onStart and unregisters before super.onStop, so each start
 * pairs with one stop. Subclasses need a @Subscribe method, since register throws without one.
 */
package com.gartadex.app.djmix.vip.fragments;

import android.support.v4.app.Fragment;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the fragments that follow playback (PlayerFragment, RightMenuFragment). Their @Subscribe
 * methods receive events while the fragment is started.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
