/*
 * Builds the two claim requests, which are POSTed as JSON to the same https claim endpoint and
 * differ only in their body. The pre-authorization body carries the app id and the device id. The
 * coupon body carries the app id, a nested device object and the entered coupon code. If building
 * the JSON throws, the exception is logged and an ApiRequest is still returned, with a null
 * payload.
 */
package com.jalleria.android.deals.api;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

public class ApiRequestFactory {
	protected static String LOG_TAG="ASHQ_REBATE::ApiRequestFactory";
	
	protected static ApiRequest getPreAuthRequest(String appId, Context context) {
		Uri.Builder uriBuilder = new Uri.Builder();
		// The scheme, authority and path may be set in any order, because they are only joined
		// when build() is called below.
		uriBuilder.encodedAuthority("www.rebates.example");
		uriBuilder.path("/api/rebates/1/redeemed_rebates/claim");
		uriBuilder.scheme("https");
		
		JSONObject claimData = new JSONObject();
		String jsonPayload = null;
		
		try {			
			claimData.put("app_id", appId);
			claimData.put("device_id", Utils.getDeviceId(context));
			jsonPayload = claimData.toString();
		} catch (Exception e) {
			ExceptionLogger.log(LOG_TAG, e);
		}
		
		return new ApiRequest(uriBuilder.build().toString(), jsonPayload);
	}
	
	
	protected static ApiRequest getCouponCodeRequest(String appId, String couponCode, Context context) {
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.encodedAuthority("www.rebates.example");
		uriBuilder.path("/api/rebates/1/redeemed_rebates/claim");
		uriBuilder.scheme("https");
		
		JSONObject claimData = new JSONObject();
		JSONObject deviceData = new JSONObject();
		String jsonPayload = null;
		
		try {
			// JSONObject.put returns the same object, so these chained calls fill one nested
			// device object, which is placed under the "device" key below.
			deviceData.put("id", Utils.getDeviceId(context))
					  .put("os_level", Utils.getOsLevel(context))
					  .put("name", Utils.getDeviceType(context));
			
			claimData.put("app_id", appId);
			claimData.put("device", deviceData);
			claimData.put("coupon_code", couponCode);
			jsonPayload = claimData.toString();
		} catch (Exception e) {
			ExceptionLogger.log(LOG_TAG, e);
		}
		
		return new ApiRequest(uriBuilder.build().toString(), jsonPayload);
	}
	
	
}
