package com.jalleria.android.deals.api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * ContactsAccessor - Concrete Singleton Factory
 *
 * Depending on the version of Android that is running, this either loads the
 * API 5+ implementation of the ContactsAccessor class or returns null on
 * older versions.
 * 
 */

public abstract class ContactsAccessor {
	private static final String LOG_TAG = "ASHQ_REBATE::ContactsAccessor";
	private static ContactsAccessor sInstance;

	/**
	 * Lazily creates the single instance by reflection, so the API 5+ class is loaded only on
	 * devices that can link it. On SDK 4 and below it returns null on every call, since nothing is
	 * cached then.
	 */
	protected static ContactsAccessor getInstance() {
		if (sInstance == null) {
			String className = ContactsAccessor.class.getPackage().getName();

			// Build.VERSION.SDK holds the API level as text, such as "8"; parseInt throws on
			// non-numeric text.
			int version = Integer.parseInt(Build.VERSION.SDK);

			if (version <= Build.VERSION_CODES.DONUT) {
				sInstance = null;
				return null;
			} else {
				className = className + ".ContactsAccessorApi5Plus";
			}
			try {
				Log.d(LOG_TAG, "Attempting to load: " + className + " as a singleton.");
				sInstance = Class.forName(className).asSubclass(ContactsAccessor.class).newInstance();
			} catch (Exception ex) {
				// A load or construction failure is rethrown unchecked, so callers see
				// IllegalStateException, not null.
				throw new IllegalStateException(ex);
			}
		}
		return sInstance;
	}
	
	/**
	 * queryContactsMatching() - Asks Android to retrieve all of the contacts
	 * matching a string.
	 * 
	 * @param context
	 *            The Context to run this query on
	 * @param queryString
	 *            The string to query Android on
	 * @return A map of contact models
	 */
	protected abstract Map<String, ContactModel> queryContactsMatching(Context context, String queryString);

	/**
	 * getEmailAndPhoneNumber() - Collects the phone number and email data
	 * of a contact.
	 * 
	 * @param context
	 *            The Context to execute this on 
	 * @param linkedId
	 *            The Android ID to search by
	 * @return A List of String arrays holding the contact's data
	 */
	protected abstract List<String[]> getEmailAndPhoneNumber(Context context, String linkedId);
}
