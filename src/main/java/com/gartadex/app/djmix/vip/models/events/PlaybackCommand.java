/*
 * Bundles a track, a playback event and a track list into one mutable object; the constructor's
 * control argument is stored in the command field.
 */
package com.gartadex.app.djmix.vip.models.events;

import com.gartadex.app.djmix.vip.models.Track;

import java.util.ArrayList;

public class PlaybackCommand {
    public Track track;
    public PlaybackEvent command;
    public ArrayList<Track> tracks;
    public PlaybackCommand(Track track, PlaybackEvent control, ArrayList<Track> tracks) {
        this.track = track;
        this.command = control;
        this.tracks = tracks;
    }
}
