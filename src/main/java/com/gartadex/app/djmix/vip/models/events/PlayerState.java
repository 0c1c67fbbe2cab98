/*
 * Carries a player state together with the action that produced it; the constructors set only the
 * action and optionally the current track, while position, size and queue are public fields filled
 * in afterwards.
 */
package com.gartadex.app.djmix.vip.models.events;

import com.gartadex.app.djmix.vip.models.Track;

import java.util.ArrayList;

public class PlayerState {

    public Track currentTrack;
    public int   position;
    public int 	 size;
    public ArrayList<Track> queue;
    public ControlAction action;

    public PlayerState(ControlAction action) {
        this.action = action;
    }

    /**
     * Delegates to the action-only constructor and then sets the track, so position and size stay
     * 0 and queue stays null.
     */
    public PlayerState(Track track, ControlAction action) {
        this(action);
        this.currentTrack = track;
    }

    public enum ControlAction {
        CHOOSE_START_PLAY,
        CHOOSE_DESTROY_ACTIVITY,
        CHOOSE_PAUSE_OR_RESUME,
        CHOOSE_REPEAT,
        CHOOSE_SEEK_TO,
        TRACK_PLAY_ALMOST_END,
        CHOOSE_NEXT,
        CHOOSE_PREV,
        CHOOSE_SHUFF,
        CHOOSE_REMOVE_ALL_TRACK,
        CHOOSE_REMOVE_ONE_TRACK,
        CHOOSE_CHANGE_SCHEDULE,
        CHOOSE_ADD_TRACK
    }
}
