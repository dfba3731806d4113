/*
 * Assembles the JSON body and target URL for delivering one or more deal shares. getBuilder
 * creates an empty request and returns a Builder bound to it, and the setters and addShare collect
 * values. build() then writes the payload and URL into that same request and returns it.
 */
package com.jalleria.android.deals.api;

import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareRequest extends ApiRequest {


    private static final String LOG_TAG = "ASHQ_REBATE::ShareRequest";

    /**
     * Inner class: each Builder writes into the ShareRequest that created it, so calling build()
     * twice returns the same object with its payload rewritten.
     */
    protected class Builder {

        private String              mDeviceId = null;
        private String              mUrlOrAppId = null;
        private String              mUserId = null;
        private List<Map<String,String>>    mShares = null;

        protected Builder() {
            mShares = new LinkedList<Map<String, String>>();
        }

        protected Builder setDeviceId(String id) {
            mDeviceId = id;
            return this;
        }

        protected Builder setUserId(String id) {
            mUserId = id;
            return this;
        }

        protected Builder setUrlOrAppId(String urlOrId) {
            mUrlOrAppId = urlOrId;
            return this;
        }

        /**
         * Each call appends one share, and shares keep their call order in the JSON array.
         */
        protected Builder addShare(String type, String endpoint, String name, String previewUrl) {
            Map<String,String> share = new HashMap<String,String>(8);
            share.put("content", previewUrl);
            share.put("type", type);
            share.put("name", name);
            share.put("endpoint", endpoint);
            mShares.add(share);
            return this;
        }

        protected ShareRequest build() {
            JSONObject jp = new JSONObject();
            try {
                // org.json drops a key whose value is null, so without a setUserId call, for
                // example, the payload has no encrypted_user_id field.
                jp.put("device_id", mDeviceId);
                jp.put("encrypted_user_id", mUserId);
                jp.put("location", mUrlOrAppId);
                jp.put("latest_app_deal", true);

                JSONArray shares = new JSONArray();
                for (Map<String, String> share : mShares) {
                    JSONObject js = new JSONObject().put("type", share.get("type"))
                                                    .put("content", share.get("content"))
                                                    .put("name", share.get("name"))
                                                    .put("endpoint", share.get("endpoint"));
                    shares.put(js);
                }
                jp.put("shares", shares);


            } catch (Exception e) {
                // A JSON error is logged, and the fields put so far are still serialized below.
                ExceptionLogger.log(LOG_TAG,e);
            }
            mJsonPayload = jp.toString();

            // The URL is fixed here rather than passed in: always https with the share delivery
            // path.
            Uri.Builder uri = new Uri.Builder().scheme("https")
                                               .encodedAuthority("www.exampleco.example")
                                               .path("/api/share/1/deliver");
            ShareRequest.this.mUrl = uri.build().toString();
            return ShareRequest.this;
        }
    }

    private ShareRequest(String url, String jsonPayload) {
        super(url,jsonPayload);
    }

    protected static Builder getBuilder() {
        // The URL and payload start as null; build() sets both.
        ShareRequest sr = new ShareRequest(null, null);
        return sr.new Builder();
    }
}
