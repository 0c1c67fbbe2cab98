/*
 * Shows the user's profile tab: a menu list, a remove-ads button, and an avatar that also starts
 * Facebook login. The avatar click starts LoginManager, and the login screen's result comes back
 * through onActivityResult into the CallbackManager. The registered callback then fetches the id
 * and name with a Graph "me" request, and an AsyncTask posts that profile to the user service. On
 * a successful reply the id, name and avatar are saved in PrefsManager and shown, every local
 * favorite and download is queued as a pending SyncRecord, and SyncService is started. Below API
 * 15 all Facebook work is skipped.
 */
package com.gartadex.app.djmix.vip.fragments.tabs;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bteam.app.mixmusic.R;
import com.bumptech.glide.Glide;
import com.gartadex.app.djmix.vip.AppApplication;
import com.gartadex.app.djmix.vip.activities.noads.NoAdsActivity;
import com.gartadex.app.djmix.vip.adapters.MenuAdapter;
import com.gartadex.app.djmix.vip.database.DatabaseManager;
import com.gartadex.app.djmix.vip.models.SyncRecord;
import com.gartadex.app.djmix.vip.models.Track;
import com.gartadex.app.djmix.vip.service.SyncService;
import com.gartadex.app.djmix.vip.utils.AppUtils;
import com.gartadex.app.djmix.vip.utils.PrefsManager;
import com.gartadex.app.djmix.vip.utils.ServiceUrls;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalFragment extends Fragment {

    /**
     * Content type of the create-user POST body; the JSON profile string is sent as plain text,
     * not as application/json.
     */
    public static final MediaType TEXT_PLAIN = MediaType.parse("text/plain");

    private RoundedImageView avatar;
    private TextView displayNameView;
    private ImageView removeAdsButton;

    private RecyclerView recyclerView;

    /**
     * Created only in initFacebookLogin, so it stays null when isSdkSupported() is false;
     * onActivityResult checks for that.
     */
    private CallbackManager callbackManager;

    /**
     * True on API 15 (Android 4.0.3) and above; every Facebook login path is gated on this check.
     */
    private boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK and the login callback are set up once per fragment instance, before any view
        // exists, so a login started from the avatar always has a callback to report to.
        if(isSdkSupported()) {
            initFacebookLogin();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // MenuAdapter is built with no arguments, so the menu items come from the adapter itself,
        // not from this fragment.
        recyclerView.setAdapter(new MenuAdapter());

        displayNameView = (TextView) view.findViewById(R.id.tvDisplayName);
        avatar = (RoundedImageView) view.findViewById(R.id.imgAvatar);
        removeAdsButton = (ImageView) view.findViewById(R.id.removeAds);
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NoAdsActivity.class));
            }
        });

        //show remove ads button
        if(!PrefsManager.checkRemoveAds()) {
            // This only turns the button on; onResume sets it to GONE or VISIBLE on every resume,
            // so a later purchase hides it there.
            removeAdsButton.setVisibility(View.VISIBLE);
        }

        //init user data
        if(!TextUtils.isEmpty(PrefsManager.getUserName())) {
            // Name and avatar come from the values saved by an earlier successful login; with none
            // saved, the layout's defaults stay.
            displayNameView.setText(PrefsManager.getUserName());
        }
        if(!TextUtils.isEmpty(PrefsManager.getUserAvatar())) {
            // Loaded with the application context rather than the fragment's, so the request is
            // not bound to this fragment's lifecycle; the login icon is shown if the URL fails.
            Glide.with(AppApplication.appContext)
                    .load(PrefsManager.getUserAvatar())
                    .centerCrop()
                    .placeholder(R.color.ad_native_chart)
                    .error(R.mipmap.mix_fb_login)
                    .dontAnimate()
                    .into(avatar);
        }
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isSdkSupported()) {
                    // A click starts login only when no user id is stored, so once logged in the
                    // avatar does nothing; only public_profile is requested.
                    if (TextUtils.isEmpty(PrefsManager.getUserId())) {
                        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile"));
                    }
                } else {
                    // Below API 15 the click just shows a message and no login is attempted.
                    AppUtils.showToast(getContext(), R.string.msg_building_function);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(isSdkSupported() && callbackManager != null) {
            // The Facebook login screen returns its result to this fragment, and the
            // CallbackManager is what passes it on to the callback registered in
            // initFacebookLogin.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(removeAdsButton != null) {
            // Rechecked on every resume so a purchase made in NoAdsActivity hides the button on
            // return; the null check covers a resume before onViewCreated has bound it.
            removeAdsButton.setVisibility(PrefsManager.checkRemoveAds() ? View.GONE : View.VISIBLE);
        }
    }

    protected void initFacebookLogin() {
        // Must run before CallbackManager and LoginManager are used; registerCallback targets the
        // LoginManager singleton, so a later registration replaces this one.
        FacebookSdk.sdkInitialize(getContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback() {
            @Override
            public void onSuccess(Object o) {
                // The callback is a raw FacebookCallback, so the success payload arrives as Object
                // and is cast back to LoginResult.
                onLoginResult((LoginResult) o);
            }

            public void onLoginResult(LoginResult loginResult) {
                // The login is logged with Answers as successful before the profile is fetched, so
                // it counts even if the Graph request or the user-service call fails later.
                Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod("Facebook")
                        .putSuccess(true));
                handleLoginResult(loginResult);
            }

            @Override
            public void onCancel() {
                // Cancel and error only show a toast; nothing is saved and the avatar stays
                // clickable for another try.
                Toast.makeText(getContext(), "Login Cancel", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(getContext(), "Login failed", Toast.LENGTH_LONG).show();
            }
        });
    }

    protected void handleLoginResult(LoginResult loginResult) {
        // The Graph "me" request is only built here; its fields are set below, it runs
        // asynchronously, and onCompleted is called with the reply.
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            Profile fbProfile = Profile.getCurrentProfile();
                            // Without an "id" in the reply nothing is sent and a toast is shown; a
                            // missing first_name or last_name makes getString throw, which ends in
                            // showLoginFailed through the outer catch.
                            if(response != null && response.getJSONObject() != null && response.getJSONObject().has("id")) {
                                final String userId = response.getJSONObject().getString("id");
                                // The default avatar is the public picture URL built from the id;
                                // it is replaced by the SDK profile's 200x200 picture URI whenever
                                // Profile.getCurrentProfile() returns one.
                                String userAvatar = "http://graph.facebook.com/"+userId+"/picture?type=large";
                                if (fbProfile != null) {
                                     userAvatar = fbProfile.getProfilePictureUri(200, 200).toString();
                                }
                                String firstName = response.getJSONObject().getString("first_name");
                                String lastName = response.getJSONObject().getString("last_name");

                                // Both _id and user_id carry the same Facebook id, and
                                // display_name joins the names with one space, so "Ann" and "Lee"
                                // become "Ann Lee".
                                JSONObject userData = new JSONObject();
                                userData.put("_id", userId);
                                userData.put("user_id", userId);
                                userData.put("avatar", userAvatar);
                                userData.put("display_name", firstName + " " + lastName);
                                // Kept final so the anonymous AsyncTask can send it through
                                // execute(), just as userId is captured for handleResponse to save
                                // later.
                                final String jsonBody = userData.toString();
                                //user is located. it's time to submit user to user service
                                new AsyncTask() {
                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        // The params are the three strings passed to execute()
                                        // below, in the order method, URL, body; postRequest reads
                                        // them by index.
                                        return postRequest((String[]) params);
                                    }

                                    @Override
                                    protected void onPostExecute(Object s) {
                                        // onPostExecute runs on the main thread, which is why
                                        // handleResponse can update the views directly.
                                        handleResponse((String) s);
                                    }

                                    // Runs on the AsyncTask's worker thread. Any IOException
                                    // leaves the result as an empty string, which handleResponse
                                    // cannot parse as JSON, so a network failure ends in
                                    // showLoginFailed.
                                    protected String postRequest(String... params) {
                                        String result = "";
                                        String method = params[0];
                                        String url = params[1];
                                        String data = params[2];
                                        final RequestBody body = RequestBody.create(TEXT_PLAIN, data);
                                        OkHttpClient client = new OkHttpClient();
                                        Request request = new Request.Builder().method(method, body).url(url).build();
                                        try {
                                            result = client
                                                    .newCall(request)
                                                    .execute()
                                                    .body()
                                                    .string();
                                        } catch (IOException e) {}

                                        return result;
                                    }

                                    protected void handleResponse(String result) {
                                        try {
                                            JSONObject response = new JSONObject(result);
                                            if(response != null) {
                                                // The call counts as successful only when "success"
                                                // is present and true and a "result" object is
                                                // present; anything else shows the login-failed
                                                // toast.
                                                final boolean success = response.has("success") && response.getBoolean("success");
                                                if(success && response.has("result")) {
                                                    JSONObject userObject = response.getJSONObject("result");
                                                    final String userName = userObject.getString("display_name");
                                                    final String userAvatar = userObject.getString("avatar");
                                                    //save user info
                                                    PrefsManager.setUserId(userId);
                                                    // The saved id is the Facebook id from the Graph
                                                    // reply, while the avatar and name are the ones the
                                                    // service returned.
                                                    PrefsManager.setUserAvatar(userAvatar);
                                                    PrefsManager.setUserName(userName);

                                                    //update user info on screen
                                                    if(!TextUtils.isEmpty(userName)) {
                                                        displayNameView.setText(userName);
                                                    } else {
                                                        displayNameView.setText(R.string.common_unknown);
                                                    }
                                                    // Unlike the load at startup, this load applies no
                                                    // centerCrop.
                                                    Glide.with(AppApplication.appContext)
                                                            .load(userAvatar)
                                                            .placeholder(R.color.ad_native_chart)
                                                            .error(R.mipmap.mix_fb_login)
                                                            .dontAnimate()
                                                            .into(avatar);

                                                    //sync local data to user library
                                                    syncLocalData();
                                                } else {
                                                    //error handling
                                                    showLoginFailed();
                                                }
                                            }
                                        } catch (JSONException ex) {
                                            //error handling
                                            showLoginFailed();
                                        }
                                    }
                                }.execute(new String[]{"POST", ServiceUrls.getCreateUserUrl(getContext()), jsonBody});
                            } else {
                                Toast.makeText(getContext(), "Login failed", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            //error handling
                            showLoginFailed();
                        }
                    }
                });
        // Limits the Graph reply to the three fields read in onCompleted; they must be set before
        // executeAsync so they go with the request.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void showLoginFailed() {
        // The null check skips the toast once the fragment has detached, since the login and
        // network replies can arrive after that.
        if(getContext() != null) {
            Toast.makeText(getContext(), "Login failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on the main thread, called from handleResponse. Each row of the favorites and downloads
     * tables becomes one pending "create" SyncRecord that holds {"user_id","song_id"} and is
     * tagged with its table name and local _id; SyncService is started afterwards.
     */
    private void syncLocalData() {
        //sync local favorite
        Cursor favCursor = DatabaseManager.getInstance().rawQuery("SELECT * FROM Table_Favorites", null);
        // moveToFirst is false for an empty table, so no records are made, but the cursor is still
        // closed below.
        if(favCursor != null && favCursor.moveToFirst()) {
            do {
                int localId = -1;
                // If the cursor has no _id column, getColumnIndex returns -1 and the record keeps
                // -1 as its local id.
                int localIdIndex = favCursor.getColumnIndex("_id");
                if(localIdIndex > -1) {
                    localId = favCursor.getInt(localIdIndex);
                }
                // A row whose JSON cannot be built is skipped, and the loop goes on to the next
                // row.
                try {
                    Track track = new Track(favCursor);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user_id", PrefsManager.getUserId());
                    jsonObject.put("song_id", track.objectId);
                    String content = jsonObject.toString();
                    SyncRecord record = new SyncRecord(
                            "sync_type_favorite",
                            "sync_action_create",
                            "sync_status_pending",
                            content,
                            "Table_Favorites",
                            localId);
                    record.save();
                } catch (JSONException ex) {
                    //ignore this track
                }

            } while (favCursor.moveToNext());
        }
        if(favCursor != null) {
            favCursor.close();
        }

        //sync local download
        Cursor downloadCursor = DatabaseManager.getInstance().rawQuery("SELECT * FROM Table_Download", null);
        // The same steps as the favorites loop, with the download sync type and table name.
        if(downloadCursor != null && downloadCursor.moveToFirst()) {
            do {
                int localId = -1;
                int localIdIndex = downloadCursor.getColumnIndex("_id");
                if(localIdIndex > -1) {
                    localId = downloadCursor.getInt(localIdIndex);
                }
                try {
                    Track track = new Track(downloadCursor);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("user_id", PrefsManager.getUserId());
                    jsonObject.put("song_id", track.objectId);
                    String content = jsonObject.toString();
                    SyncRecord record = new SyncRecord(
                            "sync_type_download",
                            "sync_action_create",
                            "sync_status_pending",
                            content,
                            "Table_Download",
                            localId);
                    record.save();
                } catch (JSONException ex) {
                    //ignore this track
                }
            } while (downloadCursor.moveToNext());
        }
        if(downloadCursor != null) {
            downloadCursor.close();
        }

        // SyncService is started only while the fragment is attached; otherwise the saved records
        // remain pending.
        if(getContext() != null) {
            Intent intent = new Intent(getContext(), SyncService.class);
            getContext().startService(intent);
        }
    }
}
