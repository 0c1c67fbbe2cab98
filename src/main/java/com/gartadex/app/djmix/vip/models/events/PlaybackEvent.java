/*
 * Carries one player state change to subscribers as a plain object. A subscriber should check
 * action first, since any field not filled for that state keeps its default of 0, false or null.
 */
package com.gartadex.app.djmix.vip.models.events;

/**
 * Status event posted by PlayMusicService. The fields are filled for BUFF, PLAYING_INFO and PAUSE
 * (position snapshot) and PREPARE_SUCCESS (duration only); other states carry only the action.
 * Times are in seconds except duration, which is in milliseconds.
 */
public class PlaybackEvent {
    public PlayerState action;

    public int duration;
    public String positionText;
    public int positionSeconds;
    public String durationText;
    public int durationSeconds;
    public int bufferedSeconds;
    public boolean playing;
    public boolean buffering;

    public PlaybackEvent(PlayerState action) {
        this.action = action;
    }

    public enum PlayerState {
        PAUSE,
        DESTROY,
        START_PREPARE,
        RESUME,
        BUFF,
        PLAYING_INFO,
        PREPARE_SUCCESS,
        START_PLAY,
        PREPARE_ERROR
    }
}
