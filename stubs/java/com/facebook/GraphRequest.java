// Stand-in for the Facebook SDK class com.facebook.GraphRequest (not the real library).
// Only the "me" request exists: it answers on the main looper, without network, with the account the
// token was issued for (by the sign-in stand-in, login.LoginManager). The "fields" parameter picks which
// of id, name, first_name, last_name are returned (id always, as Graph does; id and name by default).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    private static final String TAG = "GraphRequest(stand-in)";
    private static final String FIELDS_PARAM = "fields";

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing, unlike the SDK's executeAsync, which hands back the task running the
     * request.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = buildMe();
                Log.i(TAG, "me request answered: " + me);
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
    }

    private JSONObject buildMe() {
        if (accessToken == null) {
            // Without a token the callback gets a null object and a response with no error, while
            // Graph answers a me request lacking a token with an error.
            return null;
        }
        String fields = parameters != null ? parameters.getString(FIELDS_PARAM) : null;
        if (TextUtils.isEmpty(fields)) {
            fields = "id,name";
        }
        JSONObject me = new JSONObject();
        try {
            me.put("id", accessToken.getUserId());
            // Fields other than these four are dropped silently, while Graph answers an error for
            // a field the user node lacks.
            for (String field : fields.split(",")) {
                String name = field.trim();
                if ("name".equals(name)) {
                    me.put("name", accessToken.getFirstName() + " " + accessToken.getLastName());
                } else if ("first_name".equals(name)) {
                    me.put("first_name", accessToken.getFirstName());
                } else if ("last_name".equals(name)) {
                    me.put("last_name", accessToken.getLastName());
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "cannot build the me answer", e);
            return null;
        }
        return me;
    }
}
