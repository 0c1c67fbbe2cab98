/*
 * Base for list screens that load over the network. It gives subclasses a shared error layout for
 * the offline and empty cases and a Snackbar, all of which lead back to the subclass's retry. The
 * fragment's view must contain layoutError, imgError and tvError. Subclasses assign recyclerView,
 * progressBar and swipeRefresh.
 */
package com.gartadex.app.djmix.vip.fragments;

import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.utils.AppUtils;

public abstract class BaseNetworkFragment extends Fragment {
    public boolean isLoading = false;
    public boolean isRefreshing = false;
    protected RecyclerView recyclerView;
    protected ProgressBar progressBar;
    protected SwipeRefreshLayout swipeRefresh;

    /**
     * Called from the error image and from the Snackbar action, so it may run again while an error
     * is still on screen.
     */
    abstract public void retry();

    /**
     * Subclasses return false so the offline path leaves swipeRefresh alone.
     */
    protected boolean isRefreshable() {
        return true;
    }

    protected boolean checkNetworkConnection() {
        boolean isOnline = false;
        // Without a context the method returns false and leaves every view untouched.
        if (getContext() != null) {
            isOnline = AppUtils.isOnline(getContext());
            if (isOnline) {
                // When online, any earlier error layout is hidden and the list is shown again.
                getView().findViewById(R.id.layoutError).setVisibility(View.GONE);
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } else {
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.GONE);
                }

                if (isRefreshable()) {
                    if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }

                // progressBar is used here without a null check, so it must be assigned before
                // this offline path can run.
                progressBar.setVisibility(View.GONE);
                getView().findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
                ((ImageView) getView().findViewById(R.id.imgError)).setImageResource(R.mipmap.ic_common_disconnect);
                ((TextView) getView().findViewById(R.id.tvError)).setText(R.string.msg_error_no_connection);

                // Tapping the disconnect image calls retry, which can run this check again.
                getView().findViewById(R.id.imgError).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retry();
                    }
                });
            }
        }
        return isOnline;
    }

    protected void showEmptyState() {
        // Returns quietly when there is no view. Unlike the offline case, it does not change the
        // visibility of recyclerView.
        if (getView() == null) return;
        getView().findViewById(R.id.layoutError).setVisibility(View.VISIBLE);
        ((ImageView) getView().findViewById(R.id.imgError)).setImageResource(R.mipmap.ic_common_empty_data);
        ((TextView) getView().findViewById(R.id.tvError)).setText(R.string.msg_empty_result);

        getView().findViewById(R.id.imgError).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
    }

    /**
     * Shows a Snackbar with a try-again action
     */
    protected void showTryAgainSnackbar() {
        if (getActivity() != null && getActivity().getWindow() != null
                && getActivity().getWindow().getDecorView() != null) {
            // Attached to the activity's content view rather than the fragment's view. Nothing is
            // shown when the activity or its window is missing.
            Snackbar messageSnackbar = Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content),
                    R.string.msg_get_track_information_error, Snackbar.LENGTH_LONG);

            messageSnackbar.setAction(R.string.lbl_btn_try_again, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retry();
                }
            }).show();
        }

    }
}
