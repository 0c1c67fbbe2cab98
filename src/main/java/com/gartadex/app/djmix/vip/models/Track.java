/*
 * Holds one mix and converts it between the server's JSON, a database cursor, a Parcel and
 * ContentValues for the local track tables. Identity rests on objectId alone, so lists and sets
 * treat two reads of the same mix as one even when their counts or links differ.
 */
package com.gartadex.app.djmix.vip.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One mix. It is read from the server's track object, from a row of one of the local track tables
 * or from the last track kept in the preferences. Two tracks are equal when their objectId is.
 */
public class Track implements Parcelable {

    /**
     * Fallback cover images for the chart header: the chart banner shows one of these picked at
     * random, not the chart item's own thumb. They are served by the web service.
     */
    public static final String[] thumbs = {
            "http://localhost:18089/images/chart1.png",
            "http://localhost:18089/images/chart2.png",
            "http://localhost:18089/images/chart3.png"
    };

    /**
     * May be null for a track built without one; equals and hashCode handle that case.
     */
    public String objectId;
    public String title;
    public String author;
    public String thumb;
    // the large image, column and JSON key bigThumb
    public String artworkUrl;
    // an http link to stream or, once downloaded, the local file path; column and JSON key link_play
    public String linkPlay;
    // column and JSON key cateId
    public int category;
    /**
     * The three counts are read only from JSON (keys playTime, love and downloadTime) and from the
     * Parcel; the cursor and five-argument constructors leave them at 0.
     */
    public long playCount;
    public long favoriteCount;
    public long downloadCount;
    // list selection: 0 = normal, 1 = selectable, 2 = selected
    public int selectState;

    /**
     * Reads a track object of the web service. objectId and title must be there; the other keys
     * may be missing.
     */
    public Track(JSONObject json) throws JSONException {
        // getString throws JSONException when objectId or title is missing, so the caller must
        // handle a bad item.
        objectId = json.getString("objectId");
        title = json.getString("title");
        // optString yields an empty string, not null, for a missing key, and optInt and optLong
        // yield 0.
        author = json.optString("author");
        thumb = json.optString("thumb");
        artworkUrl = json.optString("bigThumb");
        linkPlay = json.optString("link_play");
        category = json.optInt("cateId");
        playCount = json.optLong("playTime");
        downloadCount = json.optLong("downloadTime");
        favoriteCount = json.optLong("love");
    }

    /**
     * Reads the current row. The queries select different columns, so a column that is not in the
     * cursor leaves its field unset.
     */
    public Track(Cursor cursor) {
        // Unlike the JSON constructor, a missing column leaves the field null rather than empty.
        objectId = getString(cursor, "objectId");
        title = getString(cursor, "title");
        author = getString(cursor, "author");
        thumb = getString(cursor, "thumb");
        artworkUrl = getString(cursor, "bigThumb");
        linkPlay = getString(cursor, "link_play");
        // Checked separately because getInt has no null result; without the column, category stays
        // 0.
        int index = cursor.getColumnIndex("cateId");
        if (index >= 0) {
            category = cursor.getInt(index);
        }
    }

    /**
     * Category, artwork and counts stay at their defaults.
     */
    public Track(String id, String title, String thumb, String author, String link) {
        this.objectId = id;
        this.title = title;
        this.thumb = thumb;
        this.author = author;
        this.linkPlay = link;
    }

    /**
     * Same field order as writeToParcel. selectState travels too, so a selection survives a pass
     * through a Bundle or Intent.
     */
    protected Track(Parcel in) {
        objectId = in.readString();
        title = in.readString();
        author = in.readString();
        thumb = in.readString();
        artworkUrl = in.readString();
        linkPlay = in.readString();
        category = in.readInt();
        playCount = in.readLong();
        favoriteCount = in.readLong();
        downloadCount = in.readLong();
        selectState = in.readInt();
    }

    /**
     * getColumnIndex returns -1 for a column the query did not select.
     */
    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getString(index) : null;
    }

    /**
     * Only the columns that Table_Favorites, Table_Download, Table_Playlist_Detail and
     * Table_Histories all have; callers add the table's own columns.
     */
    public ContentValues toContentValues() {
        // category, the counts and selectState are not written.
        ContentValues values = new ContentValues();
        values.put("objectId", objectId);
        values.put("title", title);
        values.put("author", author);
        values.put("thumb", thumb);
        values.put("bigThumb", artworkUrl);
        values.put("link_play", linkPlay);
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Track)) {
            return false;
        }
        // TextUtils.equals treats two nulls as equal, so two tracks without an objectId are equal.
        return TextUtils.equals(objectId, ((Track) o).objectId);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal objectIds give equal hashes, and a null objectId hashes to 0.
        return objectId != null ? objectId.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectId);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(thumb);
        dest.writeString(artworkUrl);
        dest.writeString(linkPlay);
        dest.writeInt(category);
        dest.writeLong(playCount);
        dest.writeLong(favoriteCount);
        dest.writeLong(downloadCount);
        dest.writeInt(selectState);
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}
