/*
 * Carries one server playlist to the detail screen and is passed between components as a
 * Parcelable. It is built either from fixed values for charts and months or from a trend
 * playlist's JSON.
 */
package com.gartadex.app.djmix.vip.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bteam.app.mixmusic.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A playlist of the server shown by the online detail screen. type: 0 = download chart, 1 = play
 * chart, 2..13 = months 1..12, 14 = trend playlist. typeName names the kind of list and name the
 * list itself; id is the server id of a trend playlist ("0" for charts).
 */
public class PlaylistOnline implements Parcelable {

    public String id;
    public int type;
    public String typeName;
    public String name;
    public String coverUrl;
    public int trackCount;

    /**
     * trackCount is left at 0 here; only the JSON constructor and the Parcel read set it.
     */
    public PlaylistOnline(String id, int type, String typeName, String name, String coverUrl) {
        this.id = id;
        this.type = type;
        this.typeName = typeName;
        this.name = name;
        this.coverUrl = coverUrl;
    }

    /**
     * Reads a trend playlist object of the web service: objectId, title, thumb and trackCount.
     */
    public PlaylistOnline(JSONObject json, Context context) throws JSONException {
        this.id = json.getString("objectId");
        // Every playlist read from JSON is given type 14, the trend kind, and labelled with the
        // trend tab's string.
        this.type = 14;
        this.typeName = context.getString(R.string.lbl_main_tab_trend);
        this.name = json.getString("title");
        // A missing thumb gives an empty string and a missing trackCount gives 0; objectId and
        // title must be present or this throws.
        this.coverUrl = json.optString("thumb");
        this.trackCount = json.optInt("trackCount");
    }

    /**
     * Reads in the exact order writeToParcel writes: id, type, typeName, name, coverUrl,
     * trackCount. A new field must go in the same place in both.
     */
    protected PlaylistOnline(Parcel in) {
        id = in.readString();
        type = in.readInt();
        typeName = in.readString();
        name = in.readString();
        coverUrl = in.readString();
        trackCount = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeString(typeName);
        dest.writeString(name);
        dest.writeString(coverUrl);
        dest.writeInt(trackCount);
    }

    public static final Creator<PlaylistOnline> CREATOR = new Creator<PlaylistOnline>() {
        @Override
        public PlaylistOnline createFromParcel(Parcel in) {
            return new PlaylistOnline(in);
        }

        @Override
        public PlaylistOnline[] newArray(int size) {
            return new PlaylistOnline[size];
        }
    };
}
