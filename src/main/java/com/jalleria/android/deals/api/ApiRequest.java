package com.jalleria.android.deals.api;

/**
 * API Transaction Wrappers
 * 
 * The API transaction wrappers are objects that represent the API calls made by
 * this library. Each wrapper type is initialized in a specific way, and all of
 * them can be sent via the <code>send()</code> method.
 * 
 */

public class ApiRequest {
	/**
	 * Payload stays null when building the JSON failed in ApiRequestFactory; it is passed on
	 * unchanged to send().
	 */
	String mUrl;
	String mJsonPayload;
	
	protected ApiRequest(String url, String jsonPayload) {
		mUrl=url;
		mJsonPayload=jsonPayload;
	}
	
	protected String send() {
		return HttpHelper.postQuiet(mUrl, mJsonPayload);
	}
	
}
