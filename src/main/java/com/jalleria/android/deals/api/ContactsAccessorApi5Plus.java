/*
 * Looks up device contacts whose names match a typed string and expands each one into one
 * ContactModel per phone number or e-mail address, using the ContactsContract provider.
 * queryContactsMatching runs a filter query over contacts, then calls getEmailAndPhoneNumber for
 * each hit. That method queries the Data table for the contact's phone and e-mail rows and turns
 * each row into a {kind, label, endpoint} triple, with dataTypeToString supplying the label. Every
 * query runs synchronously on the calling thread, with one Data query per matched contact.
 */
package com.jalleria.android.deals.api;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thin interface layer to pull data out of the Android Contacts API
 */
public class ContactsAccessorApi5Plus extends ContactsAccessor {

    private static String LOG_TAG = "ASHQ_REBATE::ContactsAccessorApi5Plus";

    /**
     * Only the primary display name and row id are read from the filter cursor, and both are
     * looked up by column name.
     */
    private static String[] contactsFilterProjection = new String[] {
        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
        ContactsContract.Contacts._ID
        };

    /**
     * Phone.NUMBER, Email.DATA and StructuredName.DISPLAY_NAME all map to the generic data1 column
     * of the Data table, and both TYPE constants map to data2, so this projection also serves the
     * Email.DATA read in getEmailAndPhoneNumber.
     */
    private static String[] dataProjection = new String[]{
        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Email.TYPE,
        ContactsContract.Data.MIMETYPE
    };

    /**
     * Returns the matches keyed by ContactModel.getKey(). A contact with no phone or e-mail rows
     * adds nothing, and a model whose key repeats an earlier one replaces it.
     */
    protected Map<String, ContactModel> queryContactsMatching(Context context, String match) {

        Log.d(LOG_TAG, "Querying for contacts matching: \'" + match + "\'");
        final ContentResolver resolver = context.getContentResolver();

        Uri uri = ContactsContract.Contacts.CONTENT_FILTER_URI;

        // The typed text is URL-encoded into the last path segment, which is how
        // CONTENT_FILTER_URI receives its filter string; e.g. "ann" lists contacts whose names
        // match "ann".
        uri = Uri.withAppendedPath(uri, Uri.encode(match));

        Cursor cursor = resolver.query(uri,
                                       contactsFilterProjection,
                                       null,
                                       null,
                                       null
                                      );

        Map<String, ContactModel> contacts = new HashMap<String, ContactModel>();
        String contactId = null;
        String name = null;

        while (cursor.moveToNext()) {
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY));
            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // Each leaf is {kind, label, endpoint} in that order, so a contact with two phone
            // numbers and one e-mail yields three models that share the same name.
            for (String[] leaf : getEmailAndPhoneNumber(context, contactId)) {
                ContactModel model = new ContactModel(name, leaf[0], leaf[1], leaf[2]);
                contacts.put(model.getKey(), model);
            }
        }
        // The count is of matched contacts, not of models placed in the map.
        Log.d(LOG_TAG, "Found "+cursor.getCount()+" matches");
        cursor.close();
        Log.d(LOG_TAG, "...Done");
        return contacts;
    }

    /**
     * Get the e-mail addresses and phone numbers of a contact as {kind, label, endpoint}
     */
    protected List<String[]> getEmailAndPhoneNumber(Context context, String id) {

        ContentResolver resolver = context.getContentResolver();

        // Selects this contact's rows whose MIME type is the e-mail or the phone item type; the
        // three placeholders are bound in that order from the arguments below.
        String selection = ContactsContract.Data.CONTACT_ID
                           + " = ? "
                           +" AND "
                           + " ( "
			               +ContactsContract.Data.MIMETYPE
                           +" = ? "
			               +" OR "
			               +ContactsContract.Data.MIMETYPE
                           +" = ? "
			               + " ) ";

        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                                       dataProjection,
                                       selection,
                                       new String[]{id,
                                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                                   },
                                       null
                                      );

        List<String[]> results = new ArrayList<String[]>(3);
        String endpoint = null;
        String label = null;
        String kind = null;
        while (cursor.moveToNext()) {
            // Because of the selection, every row is either a phone or an e-mail row, so anything
            // that is not a phone row is handled as e-mail.
            if (cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)).equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                kind = "sms";
                endpoint = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Passing kind "sms" rather than a MIME type sends dataTypeToString into its phone
                // branch; e.g. a phone row of Phone.TYPE_MOBILE gives {"sms", "Mobile", number}.
                label = dataTypeToString(kind, cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
            } else {
                kind = "email";
                endpoint = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                label = dataTypeToString(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)));
            }
            results.add(new String[]{kind, label, endpoint});
        }

        cursor.close();
        return results;
    }

    /**
     * Maps a phone or e-mail TYPE code to a display label. The e-mail switch is used only when
     * type equals the e-mail MIME type, and every other value is read as a phone code. Unlisted
     * codes, such as Phone.TYPE_FAX_WORK, fall through to "Other".
     */
    protected String dataTypeToString(String type, int dataType) {
        String label = null;
        if (type.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
            switch (dataType) {
            case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
                label = "Custom";
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                label = "Home";
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                label = "Mobile";
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                label = "Work";
                break;
            case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
            default:
                label = "Other";
                break;
            }
        } else {
            switch (dataType) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                label = "Custom";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                label = "Home";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                label = "Mobile";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                label = "Work";
                break;
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
            default:
                label = "Other";
                break;
            }
        }
        return label;
    }
}
