/*
 * Shows the tracks stored locally for one playlist and keeps that local table in step with the
 * server. loadPlaylist sets the playlist id and sync id, reloads rows from Table_Playlist_Detail
 * through the inherited loadTracks and queryTracks path, then fetchSongIds asks the server for the
 * song list on a background task, inserts rows not yet linked to the playlist and reloads.
 * Deleting a track removes its row and queues a pending delete SyncRecord, starting SyncService
 * when that record was saved. The header buttons drive the parent's selection mode, delete, play
 * and select-all actions.
 */
package com.gartadex.app.djmix.vip.fragments.playlistdetail;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.fragments.TrackListFragment;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.gartadex.app.djmix.vip.utils.ServiceUrls;
import com.gartadex.app.djmix.vip.views.DynamicAddButtonHeader;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistDetailFragment extends TrackListFragment {

	/**
	 * Local key for rows in Table_Playlist_Detail; queryTracks, deleteItem and the sync insert all
	 * filter or tag rows by it.
	 */
	private int playlistId;
	/**
	 * Playlist id sent to the server, both in the detail URL and as playlist_objectId in delete
	 * sync records; an empty value blocks the fetch and the immediate service start.
	 */
	private String syncId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_playlist_detail,
				container, false);

		// init recycler view
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
		recyclerView.setHasFixedSize(true);
		// Linear recycler
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
				LinearLayoutManager.VERTICAL, false));

		// recycler view adapter
		recyclerView.setAdapter(new TrackAdapter());

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Loads rows for whatever playlistId is set at this moment; loadPlaylist reloads once the
		// ids are assigned.
		loadTracks();

		// Header menu
		header = (DynamicAddButtonHeader) view.findViewById(R.id.dynamicHeader);
		header.addButton(R.string.common_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitSelectionMode();
			}
		});

		header.addButton(R.string.common_delete, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeleteItem(-1);
			}
		}, true);

		header.addButton(R.string.common_play, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playItem(-1);
			}
		}, true);

		header.addButton(R.string.common_all, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectAll();
			}
		});
		header.selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterSelectionMode();
			}
		});
	}

	// do the http call, receive list object id of songs, save to db
	private void fetchSongIds() {
		// The server is asked only when a user id and sync id exist, the device is online, and the
		// stored synced value does not already contain this sync id; otherwise the method returns
		// without a request.
		final String playlistSynced = PrefsManager.getPlaylistDetailSynced();
		// check required
		if (TextUtils.isEmpty(PrefsManager.getUserId())
				|| TextUtils.isEmpty(syncId) || !AppUtils.isOnline(getContext())
				|| (!TextUtils.isEmpty(playlistSynced) && playlistSynced
						.contains(syncId))) {
			return;
		}
		// send http request to the server
		AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				// make http request
				return requestSongIds(params);
			}

			@Override
			protected void onPostExecute(String httpResult) {
				// parse ids of songs and save into db
				parseSongIds(httpResult);
			}

			// Runs on the background thread; on an IOException it returns an empty string, which
			// makes new JSONObject("") in parseSongIds throw a JSONException that is caught, so
			// nothing is written and the playlist is not marked synced.
			protected String requestSongIds(String... params) {
				String url = params[0];
				String checkResult = "";
				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder().url(url).build();
				try {
					Response response = client.newCall(request).execute();
					checkResult = response.body().string();
				} catch (IOException e) {
				}
				return checkResult;
			}

			// Runs in onPostExecute on the main thread, so the database writes and the adapter
			// refresh below happen on the UI thread.
			protected void parseSongIds(String jsonString) {
				JSONObject jsonObject;
				JSONObject resultObject;
				Track trackObject;
				JSONArray songsJsonArray;
				JSONObject songJsonObject;
				ContentValues contentValues;

				try {
					// parse json
					jsonObject = new JSONObject(jsonString);
					// A reply without success set to true, or without result and song_ids, leaves
					// the table and the synced mark untouched, so a later loadPlaylist call asks
					// the server again.
					if (jsonObject != null && jsonObject.has("success")
							&& jsonObject.getBoolean("success")
							&& jsonObject.has("result")) {
						// get result object
						resultObject = jsonObject.getJSONObject("result");
						if (resultObject != null
								&& resultObject.has("song_ids")) {
							// get song list
							songsJsonArray = resultObject
									.getJSONArray("song_ids");
							for (int i = 0; i < songsJsonArray.length(); i++) {
								// parse track from json
								songJsonObject = songsJsonArray.getJSONObject(i);
								trackObject = new Track(songJsonObject);
								// Tracks already linked to this playlist are skipped, so repeating
								// a sync adds no new rows for them.
								if (DatabaseManager.getInstance()
										.hasPlaylistTrack(playlistId,
												trackObject.objectId)) {
									continue;
								}
								// get values for track
								contentValues = trackObject.toContentValues();
								// append extra information
								contentValues.put("sync_id", syncId);
								contentValues.put("playlistId", playlistId);
								DatabaseManager.getInstance().insertOrReplace(
										"Table_Playlist_Detail",
										contentValues);
							}
							// update synced action
							PrefsManager.setPlaylistDetailSynced(syncId);
							// reload table data with new update
							loadTracks();
							// The playlist is marked synced even when song_ids is empty; the table
							// is then re-read and the list redrawn so the new rows show.
							recyclerView.getAdapter().notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
				}
			}
		};
		// The URL is built here on the calling thread and passed as params[0] to requestSongIds.
		asyncTask.execute(ServiceUrls.getUserPlaylistDetailUrl(getContext(),
				syncId));
	}

	@Override
	protected int getMenuResId() {
		return R.menu.menu_playlist_detail_item;
	}

	/**
	 * Looks the track up by adapter position; only when a row still links it to this playlist is
	 * the row deleted and a sync record queued, so a second delete of the same track does nothing.
	 */
	@Override
	protected void deleteItem(int adapterPosition) {
		// remove relationship between song and playlist in db
		Track track = tracks.get(adapterPosition);
		String checkWhere = "objectId = ? AND playlistId = ?";
		String[] paramValues = { track.objectId, String.valueOf(playlistId) };
		if (DatabaseManager.getInstance().countRows(
				"Table_Playlist_Detail", checkWhere, paramValues) > 0) {
			DatabaseManager.getInstance().delete("Table_Playlist_Detail",
					checkWhere, paramValues);
			try {
				// make sync action to remove songs from playlist
				JSONObject syncJsonObject = new JSONObject();
				syncJsonObject.put("user_id", PrefsManager.getUserId());
				syncJsonObject.put("playlist_objectId", syncId);
				syncJsonObject.put("song_id", track.objectId);
				// is_new false accompanies this delete record in its JSON detail.
				syncJsonObject.put("is_new", false);
				String syncDetail = syncJsonObject.toString();
				// insert new sync record
				SyncRecord syncRecord = new SyncRecord(
						"sync_type_playlist_detail",
						"sync_action_delete",
						"sync_status_pending", syncDetail);
				long rowId = syncRecord.save();

				// only when new record added process sync immediately
				if (rowId > 0 && getActivity() != null
						&& !TextUtils.isEmpty(syncId)) {
					Intent intent = new Intent(getActivity(),
							SyncService.class);
					getActivity().startService(intent);
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * The ids must be set before loadTracks, because queryTracks reads playlistId; the adapter is
	 * notified only when rows were found, then the server fetch is tried.
	 */
	public void loadPlaylist(int playlistId, final String syncId) {
		this.playlistId = playlistId;
		this.syncId = syncId;
		loadTracks();
		if (tracks.size() > 0)
			recyclerView.getAdapter().notifyDataSetChanged();
		fetchSongIds();
	}

	private static String getSelectColumns() {
		return "objectId,title,author,thumb,link_play";
	}

	/**
	 * playlistId is an int, so it goes into the SQL as a number; for playlistId 7 the query ends
	 * with WHERE playlistId = 7.
	 */
	@Override
	protected Cursor queryTracks() {
		String sql = "SELECT " + getSelectColumns()
				+ " FROM Table_Playlist_Detail WHERE playlistId = "
				+ playlistId;
		return DatabaseManager.getInstance().rawQuery(sql, null);
	}

}
