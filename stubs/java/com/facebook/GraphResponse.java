// Stand-in for the Facebook SDK class com.facebook.GraphResponse (not the real library).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    /**
     * Has no getError, unlike the SDK's response.
     */
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /** The answer's object, or null when the request had no signed-in account to answer for. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }
}
