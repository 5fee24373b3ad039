/*
 * Receives either a parsed JSON result on success or a failure message.
 */
package com.soltetro.soltetro.network;

import org.json.JSONObject;

public interface VolleyCallBack2 {
    void onSuccess(JSONObject result);
    void onFailure(String message);
}
