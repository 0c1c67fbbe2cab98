/*
 * Builds web-service endpoint strings from string resources by filling placeholder tokens such as
 * :skip, :limit, :id and :user_id, and it also starts two background requests. Most getters only
 * read a resource, while the user-scoped ones also take the id from PrefsManager.
 * updateListenDownload sends a PUT and only logs the reply. checkAppUpdate sends a GET and, when
 * the reply qualifies, stores a newer version and url in PrefsManager.
 */
package com.gartadex.app.djmix.vip.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.bteam.app.mixmusic.R;
import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.fragments.tabs.PersonalFragment;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceUrls {

	/**
	 * String.replace swaps every literal occurrence, so a template that uses a token twice gets
	 * both filled. For example, skip 20 and limit 10 turn :skip into 20 and :limit into 10; the
	 * two tokens share no text, so the order of replacement does not matter.
	 */
	public static String getTrendListUrl(Context c, int skip, int limit) {
		String ret = c.getResources().getString(R.string.ws_get_trend_v2);
		ret = ret.replace(":limit", String.valueOf(limit));
		ret = ret.replace(":skip", String.valueOf(skip));
		return ret;
	}

	/**
	 * A null id makes String.replace throw NullPointerException, and the same holds for sort,
	 * categoryId and playlistObjectId below.
	 */
	public static String getTrendDetailUrl(Context c, String id) {
		String ret = c.getResources().getString(R.string.ws_get_trend_detail);
		ret = ret.replace(":id", id);
		return ret;
	}
	
	public static String getRanksUrl(Context c){
		return c.getResources().getString(R.string.ws_get_ranks);
	}
	
	public static String getRankDetailUrl(Context c, int number, String sort){
		String ret = c.getResources().getString(R.string.ws_get_rank_detail);
		ret = ret.replace(":number", String.valueOf(number));
		ret = ret.replace(":sort", sort);
		return ret;
	}

	public static String getRecentTracksUrl(Context c, String categoryId,
			int limit, int skip) {
		String ret = c.getResources().getString(R.string.ws_get_recent_tracks);
		ret = ret.replace(":cate_id", categoryId);
		ret = ret.replace(":limit", String.valueOf(limit));
		ret = ret.replace(":skip", String.valueOf(skip));
		return ret;
	}

	public static String getCreateDownloadUrl(Context c) {
		return c.getResources().getString(R.string.ws_sync_post_create_download);
	}

	public static String getRemoveDownloadUrl(Context c) {
		return c.getResources().getString(R.string.ws_sync_delete_remove_download);
	}

	public static String getCreateFavoriteUrl(Context c) {
		return c.getResources().getString(R.string.ws_sync_post_create_favorite);
	}

	public static String getRemoveFavoriteUrl(Context c) {
		return c.getResources().getString(R.string.ws_sync_delete_remove_favorite);
	}

	public static String getCreatePlaylistUrl(Context c) {
		return c.getResources().getString(R.string.ws_sync_post_create_playlist);
	}

	public static String getRemovePlaylistUrl(Context c) {
		return c.getResources().getString(R.string.ws_sync_delete_remove_playlist);
	}

	public static String getEditPlaylistUrl(Context c) {
		return c.getResources().getString(R.string.ws_sync_put_edit_playlist);
	}
	
	public static String getEditPlaylistDetailUrl(Context c){
		return c.getResources().getString(R.string.ws_sync_put_edit_playlist_detail);
	}

	public static String getSearchTrackUrl(Context c) {
		return c.getResources().getString(R.string.ws_post_search_track);
	}
	
	/**
	 * Unlike the other getters, a null context yields an empty string instead of an exception, so
	 * callers must check for empty before requesting.
	 */
	public static String getCreateUserUrl(Context c){
		String url = "";
		if (c != null)
			url = c
				.getResources().getString(R.string.ws_post_create_user);
		return url;
	}
	
	public static String getUserFavoriteUrl(Context c){
		String url = c.getResources().getString(R.string.ws_sync_get_user_favorite);
		// The user id is read on every call, so the url reflects whichever user is stored at that
		// moment; if getUserId returns null, replace throws.
		String userId = PrefsManager.getUserId();
		url = url.replace(":user_id", userId);
		return url;
	}
	
	public static String getUserDownloadUrl(Context c){
		String url = c.getResources().getString(R.string.ws_sync_get_user_download);
		String userId = PrefsManager.getUserId();
		url = url.replace(":user_id", userId);
		return url;
	}
	
	public static String getUserPlaylistUrl(Context c){
		String url = c.getResources().getString(R.string.ws_sync_get_user_playlist);
		String userId = PrefsManager.getUserId();
		url = url.replace(":user_id", userId);
		return url;
	}
	
	public static String getUserPlaylistDetailUrl(Context c, String playlistObjectId){
		String url = c.getResources().getString(R.string.ws_sync_get_user_playlist_detail);
		String userId = PrefsManager.getUserId();
		url = url.replace(":user_id", userId);
		url = url.replace(":playlist_objectId", playlistObjectId);
		return url;
	}
	
	/**
	 * Returns at once and runs the PUT on a background thread, then only logs the reply on the
	 * main thread, so callers get no signal of success or failure.
	 */
	public static void updateListenDownload(Context c, final String userAttribute, String trackId){
		String url = c.getResources().getString(
				R.string.ws_put_update_listen_download);
		url = url.replace(":id", trackId);
		url = url.replace(":attribute", userAttribute);
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				return performRequest(params);
			}

			@Override
			protected void onPostExecute(String result) {
				logResult(result);
			}

			protected String performRequest(String... params) {
				String url = params[0];
				// A fresh client is built for each request, and the body is the literal {} sent
				// with the PersonalFragment.TEXT_PLAIN media type.
				OkHttpClient client = new OkHttpClient();
				RequestBody body = RequestBody.create(PersonalFragment.TEXT_PLAIN,
						"{}");
				Request request = new Request.Builder().method("PUT", body)
						.url(url).build();
				// Stays empty when the call throws IOException, so the log then shows an empty
				// result.
				String result = "";
				try {
					Response response = client.newCall(request).execute();
					result = response.body().string();
				} catch (IOException ex) {

				}
				return result;
			}

			protected void logResult(String result) {
				Log.d("Service", "Result: " + result);
			}
		}.execute(url);
	}
	
	/**
	 * The os argument fills :os and AppApplication.packageName fills :package. Nothing is returned
	 * and the outcome only lands in PrefsManager later, so code reading the newest version must
	 * run after the reply has been parsed.
	 */
	public static void checkAppUpdate(Context c, String os){
		String url = c.getResources().getString(
				R.string.ws_get_update_status);
		url = url.replace(":os", os);
		url = url.replace(":package", AppApplication.packageName);
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				return performRequest(params);
			}

			@Override
			protected void onPostExecute(String result) {
				parseUpdateResponse(result);
			}

			protected String performRequest(String... params) {
				String url = params[0];
				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder().url(url).build();
				String result = "";
				try {
					Response response = client.newCall(request).execute();
					result = response.body().string();
				} catch (IOException ex) {

				}
				return result;
			}

			// Prefs change only when success is true and result holds a non-empty url and a
			// version above zero. For example, {"success":true,"result":{"version":12,"url":"x"}}
			// stores 12 and x, while version 0 or a missing key leaves the stored values
			// untouched. A malformed body or a wrongly typed field raises JSONException, which
			// also leaves them unchanged.
			protected void parseUpdateResponse(String result) {
				if (!TextUtils.isEmpty(result)){
					try {
						JSONObject rootObject = new JSONObject(result);
						if (rootObject != null){
							if (rootObject.has("success"))
								if (rootObject.getBoolean("success")){
									if (rootObject.has("result")){
										JSONObject rt = rootObject.getJSONObject("result");
										if (rt != null){
											if (rt.has("version") && rt.has("url")){
												String url = rt.getString("url");
												int version = rt.getInt("version");
												if (!TextUtils.isEmpty(url) && version > 0){
													PrefsManager.setNewestUrl(url);
													PrefsManager.setNewestVersion(version);
												}
											}
										}
									}
								}
						}
					} catch (JSONException e) {
					}
				}
			}
		}.execute(url);
	}
}
