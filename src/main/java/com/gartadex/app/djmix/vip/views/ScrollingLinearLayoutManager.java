/*
 * Makes RecyclerView smooth scrolls last a time set by the distance, with a fixed time for very
 * long jumps. smoothScrollToPosition estimates the distance from the first attached child's height
 * times the number of positions to move. It passes that distance to SpeedScroller, which converts
 * it into a total duration. Each step's time is then set to its share of that duration.
 */
package com.gartadex.app.djmix.vip.views;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ScrollingLinearLayoutManager extends LinearLayoutManager {
    /**
     * Milliseconds handed to SpeedScroller as durationIfTooLong. It is used when the estimated
     * distance is 10000 pixels or more.
     */
    private final int scrollSpeed;

    public ScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int scrollSpeed) {
        super(context, orientation, reverseLayout);
        this.scrollSpeed = scrollSpeed;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        View currentView = recyclerView.getChildAt(0);
        // With no attached children, no scroll starts.
        if (currentView != null) {
            final int currentPosition = recyclerView.getChildAdapterPosition(currentView);
            // Assumes every row is as tall as the first attached child. For example, a 200 px
            // child at position 3 scrolling to position 10 gives 200 × (3 − 10) = −1400, so 1400
            // px.
            final int distance = currentView.getHeight() * (currentPosition - position);
            final int absdistance = Math.abs(distance);
            // When the target is the current position, the distance becomes the child's partial
            // offset, taken from |getY()|.
            final int translation = absdistance == 0 ? (int) Math.abs(currentView.getY()) : absdistance;
            SpeedScroller scroller = new SpeedScroller(recyclerView.getContext(), translation, scrollSpeed);
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }
    }

    private class SpeedScroller extends LinearSmoothScroller {
        private final float distance;
        private final float duration;

        public SpeedScroller(final Context context, int distance, int durationIfTooLong) {
            super(context);
            this.distance = distance;
            // calculateSpeedPerPixel gives the time per pixel for this screen density, so
            // timeNeeded is the time for the whole distance.
            final float millisecondsPerInch = calculateSpeedPerPixel(context.getResources().getDisplayMetrics());
            final float timeNeeded = millisecondsPerInch * Math.abs(distance);
            // long distances use the fixed duration instead
            this.duration = distance < 10000 ? (int) (timeNeeded) : durationIfTooLong;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return ScrollingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        /**
         * Splits the duration in proportion to dx. For example, with distance 1400 and duration
         * 500 ms, a 700 px step gets 700 / 1400 × 500 = 250 ms.
         */
        @Override
        protected int calculateTimeForScrolling(int dx) {
            return (int) (dx / distance * duration);
        }
    }
}
