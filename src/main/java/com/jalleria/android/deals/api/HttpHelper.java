package com.jalleria.android.deals.api;

import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpHelper {

    private static final String LOG_TAG = "ASHQ_REBATE::HttpHelper";

    /**
     * POSTs a JSON body and returns the response text. Errors are logged, not thrown, and the
     * result is "" both on failure and for an empty or missing body. A new client is created for
     * every call and shut down after it; the body is sent as UTF-8. The system property
     * jalleria.api.server, when set, replaces the URL's scheme and host, keeping its path.
     */
    protected static String postQuiet(String url, String jsonPayload) {
        String server = System.getProperty("jalleria.api.server");
        if (server != null) {
            url = server + Uri.parse(url).getEncodedPath();
        }
        Log.d(LOG_TAG,"Sending post to : " + url);
        String response = "";
        DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader( "User-Agent", "ExampleCo Rebate API Version:0.1");
        httpPost.setHeader("Content-Type","application/json");

        try {
            // If building the entity fails, the request is still sent, with no body.
            httpPost.setEntity(new StringEntity(jsonPayload, "application/json", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            ExceptionLogger.log(LOG_TAG, e);
        }
        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpPost);
            InputStream stream = null;
            try {
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    stream = entity.getContent();
                    // IOUtils.toString without a charset decodes using the platform default
                    // charset.
                    response = IOUtils.toString(stream);
                }
            } finally {
                // This closes the stream even if reading it throws.
                if (stream != null) {
                    IOUtils.closeQuietly(stream);
                }
            }
        } catch (Exception e) {
            ExceptionLogger.log(LOG_TAG, e);
        }
        httpClient.getConnectionManager().shutdown();
        return response;
    }
}
