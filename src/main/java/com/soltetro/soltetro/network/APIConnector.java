/*
 * Sends the app's HTTP calls to backend functions and to a link-shortening endpoint through one
 * shared Volley queue, and reports each outcome to a GenericCallback rather than returning it.
 * Three calls first fetch a user token from FirebaseHelper, then build their JSON body and queue
 * the request inside that callback, so the request goes out only after the token arrives, and a
 * token failure means no request is sent. Every request is tagged with TAG. All requests except
 * deliverOrder go through addToRequestQueue, which sets a fixed short timeout; deliverOrder sets
 * its own longer one.
 */
package com.soltetro.soltetro.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.soltetro.soltetro.GenericCallback;
import com.soltetro.soltetro.Settings;
import com.soltetro.soltetro.helpers.FirebaseHelper;
import com.soltetro.soltetro.models.Order;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class APIConnector {

    /**
     * Serves as both the log tag and the request tag, so every request queued here can be
     * cancelled as a group by this value.
     */
    public static final String TAG = APIConnector.class.getSimpleName();
    private static APIConnector sInstance;

    private RequestQueue mRequestQueue;
    private Context mContext;

    private APIConnector(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so that two threads cannot both see null and create two instances. Only the
     * context from the first call is stored; contexts passed on later calls are ignored.
     */
    public static synchronized APIConnector getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new APIConnector(context);
        }
        return sInstance;
    }

    /**
     * Builds the queue on first use from the stored context, then reuses it, so all methods share
     * one queue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        // Timeout of 6000 ms with 0 retries: a slow request fails once after about six seconds
        // instead of being resent. With zero retries, the backoff multiplier is never applied.
        req.setRetryPolicy(new DefaultRetryPolicy(6000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(req);
    }
    /**
     * Posts an order ID, an optional coupon and the user token, and hands the parsed JSON reply to
     * the callback.
     */
    public void sendPromotionRequest(final String promoCode, final String orderId, final GenericCallback callback){
        FirebaseHelper.getInstance().getFirebaseUserToken(new GenericCallback() {
            @Override
            public void onSuccess(Object userToken, String message) {
                Log.d(TAG,"user token received");
                String url = Settings.cloudFunctionsURL+"/addPromotionToOrder";

                final JSONObject paramsJson = new
                        JSONObject();
                try {

                    // A null or empty code leaves couponCode out of the body entirely, so the
                    // server then gets only orderID and clientToken.
                    if(promoCode != null && !promoCode.isEmpty())
                        paramsJson.put("couponCode", promoCode);
                    paramsJson.put("orderID", orderId);
                    paramsJson.put("clientToken", userToken.toString());


                }catch (Exception e){
                    // A failure while filling the body is only printed. The request below is still
                    // sent with whatever fields were set.
                    e.printStackTrace();
                }
                APIConnector.this.addToRequestQueue(new JsonObjectRequest(Request.Method.POST, url,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                callback.onSuccess(response,null);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(error,error.getMessage());
                    }
                }

                ) {

                    @Override
                    public byte[] getBody() {

                        // The POST body is the JSON text of paramsJson, built above before this
                        // request was queued.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] bytes = paramsJson.toString().getBytes();
                        bos.write(bytes, 0, bytes.length);
                        return bos.toByteArray();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                });

            }

            @Override
            public void onError(Object result, String message) {
                // The token error's own result and message are dropped; the caller always gets a
                // null result and this fixed text.
                callback.onError(null,"Failed to get user token");
                Log.e(TAG,"Failed to get user token");
            }
        });



    }

    /**
     * Reports the server's reply through onSuccess, or an error status through onError, each with
     * the body parsed as JSON where possible.
     */
    public void sendVerificationToNumber(final String phoneNumber, final GenericCallback callback) {
        // Both parameters travel in the query string, URL-encoded so that a leading "+" stays a
        // "+", and the POST body stays empty.
        String url = Settings.cloudFunctionsURL+String.format("/sendVerificationCodeToPhoneNumberWithRole?phoneNumber=%s&role=client",Uri.encode(phoneNumber));
        this.addToRequestQueue(new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject result = null;
                        try {
                             // If the reply is not valid JSON, result stays null and onSuccess is
                             // still called with null, so callers must handle a null result.
                             result = new JSONObject(response);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        callback.onSuccess(result,null);
                        }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                JSONObject result = null;
                try {
                    // When no response arrived, networkResponse is null. The exception this throws
                    // is caught, and result stays null while the message still comes from Volley.
                    result = new JSONObject(new String(error.networkResponse.data));
                }catch(Exception e){
                    e.printStackTrace();
                }
                callback.onError(result,error.getMessage());
            }
        }));
    }

    /**
     * Sends the number and the code in the query string, both URL-encoded, with the role fixed to
     * client.
     */
    public void loginWithVerificationCode(final String phoneNumber, final String phoneCode, final GenericCallback callback){
        String url = Settings.cloudFunctionsURL+String.format("/loginWithPhoneNumberAndCodeAndRole?phoneNumber=%s&role=client&code=%s",Uri.encode(phoneNumber), Uri.encode(phoneCode));
        addToRequestQueue(new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Unlike sendVerificationToNumber, a reply that is not valid JSON is
                            // reported as onError(null, null) rather than as a success.
                            JSONObject result = new JSONObject(response);
                            callback.onSuccess(result, null);
                        }catch (Exception e){
                            e.printStackTrace();
                            callback.onError(null,null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                JSONObject result = null;
                try {
                    result = new JSONObject(new String(error.networkResponse.data));

                }catch(Exception e){
                    e.printStackTrace();
                }
                callback.onError(result,error.getMessage());
            }
        }));
    }


    /**
     * Asks the dynamic-links endpoint for a short link whose target carries the user ID as a
     * referrer parameter. This call needs no user token.
     */
    public void generateInvitationLink(final String userID,  final GenericCallback genericCallback){

        final JSONObject paramsJson = new
                JSONObject();

        try {
            paramsJson.put("dynamicLinkInfo",  new JSONObject()
                    .put("dynamicLinkDomain", "links.example")
                    .put("link", String.format("https://shop.example?referrer=%s",userID))
                    .put("iosInfo",new JSONObject()
                            .put("iosBundleId","com.soltetro")
                            .put("iosAppStoreId","YOUR_IOS_APP_STORE_ID"))
                    .put("androidInfo", new JSONObject()
                            .put("androidPackageName","sa.soltetro.client"))
                    )
                    .put("suffix", new JSONObject()
                    .put("option","SHORT")

                    );
            Log.d(TAG,paramsJson.toString());

        }catch (Exception e){
            e.printStackTrace();
        }

        addToRequestQueue(new JsonObjectRequest(Request.Method.POST, Settings.dynamicLinksURL,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG,response.toString());
                        try {
                            // Only the shortLink value reaches the caller. A reply without that
                            // key throws, and the caller then gets onError(null, null).
                            genericCallback.onSuccess(response.get("shortLink"),null);
                        }  catch (Exception e){
                            e.printStackTrace();
                            genericCallback.onError(null,null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.getMessage()+"error msg");
                // Every network failure reaches the caller as onError(null, null); the error's
                // details appear only in the log.
                genericCallback.onError(null,null);

            }
        }

        ) {

            @Override
            public byte[] getBody() {

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] bytes = paramsJson.toString().getBytes();
                bos.write(bytes, 0, bytes.length);
                return bos.toByteArray();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        });


    }

    /**
     * After fetching the token, posts the referring user's ID and the token, and passes the raw
     * reply string to the callback.
     */
    public void addReferredPromotion(final String referredID, final GenericCallback callback) {
        FirebaseHelper.getInstance().getFirebaseUserToken(new GenericCallback() {
            @Override
            public void onSuccess(Object userToken, String message) {
                String url = Settings.cloudFunctionsURL+"/addReferredByPromotionToClient";

                final JSONObject paramsJson = new
                        JSONObject();
                try {

                    paramsJson.put("referredByID", referredID);
                    paramsJson.put("clientToken", userToken.toString());
                }catch (Exception e){
                    e.printStackTrace();
                }
                APIConnector.this.addToRequestQueue(new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                callback.onSuccess(response,null);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String message = "";
                        if(error.networkResponse != null) {
                            // The error text is the response body when one exists. If the body
                            // bytes are null, "" + null gives the literal text "null".
                            message = message + (error.networkResponse.data != null ? new String(error.networkResponse.data) : null);
                        } else {
                            message = error.getMessage();
                        }
                        callback.onError(error,message);
                    }
                }) {

                    @Override
                    public byte[] getBody() {

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] bytes = paramsJson.toString().getBytes();
                        bos.write(bytes, 0, bytes.length);
                        return bos.toByteArray();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                });

            }

            @Override
            public void onError(Object result, String message) {
                // A token failure is forwarded unchanged, with the token call's own result and
                // message.
                callback.onError(result,message);
            }
        });

    }
    /**
     * Posts the order ID, the pickup coordinates and the token, and returns the server's reply as
     * a plain string.
     */
    public void deliverOrder(final Order order, final GenericCallback callback){
        Log.d(TAG,"dispatch adding request ");
        FirebaseHelper.getInstance().getFirebaseUserToken(new GenericCallback() {
            @Override
            public void onSuccess(Object userToken, final String message) {
                Log.d(TAG,"dispatch getting token");
                String url = Settings.cloudFunctionsURL+"/deliverOrder";
                final JSONObject paramsJson = new
                        JSONObject();
                try {

                    paramsJson.put("orderID", order.orderID);
                    // Nests the coordinates under pickupLocation with the keys Lat and Long.
                    paramsJson.put("pickupLocation",  new JSONObject()
                    .put("Lat", order.pickupLat).put("Long", order.pickupLng));
                    paramsJson.put("clientToken", userToken.toString());


                }catch (Exception e){
                    e.printStackTrace();
                }

                StringRequest request = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Removes every double quote and trims whitespace, so a reply of
                                // "ORD-1" in quotes followed by a newline reaches the caller as
                                // ORD-1.
                                callback.onSuccess(response.replace("\"","").trim(),null);
                                Log.d(TAG,"dispatch on success > "+response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A timeout reaches the caller with Volley's message, like any other error.
                        if(error instanceof TimeoutError){
                            Log.e(TAG,"dispatch time out error");
                            // A timeout reaches the caller with Volley's message and no body text,
                            // because a timed-out request has no response to read.
                            callback.onError(error,error.getMessage());
                        }else {
                            String errorMessage = "";
                            if(error.networkResponse != null) {
                                errorMessage = errorMessage + (error.networkResponse.data != null ? new String(error.networkResponse.data) : null);
                            } else {
                                errorMessage = error.getMessage();
                            }
                            callback.onError(error,errorMessage);
                            Log.e(TAG,"dispatch on error > "+message);
                        }
                    }
                })  {

                    @Override
                    public byte[] getBody() {

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] bytes = paramsJson.toString().getBytes();
                        bos.write(bytes, 0, bytes.length);
                        return bos.toByteArray();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };
                // Queued directly rather than through addToRequestQueue, so the 6000 ms policy
                // does not replace the policy set below. The tag is the same, so group
                // cancellation still covers this request.
                request.setTag(TAG);
                // The timeout in milliseconds is requestTimeOut times (retries + 1), truncated to
                // int before the multiplication by 1000. For example, 10 and 2 give 30 → 30000 ms,
                // while 2.5 and 2 give 7.5 → 7 → 7000 ms. Volley itself retries 0 times.
                request.setRetryPolicy(new DefaultRetryPolicy((int)(Settings.requestTimeOut * (Settings.maximumRequestRetriesPerOrder + 1.0))*1000,
                        0, 1.0f));
                getRequestQueue().add(request);
            }

            @Override
            public void onError(Object result, String message) {
                callback.onError(result,message);
                Log.e(TAG,"dispatch on error token > "+message);

            }
        });

    }
}
