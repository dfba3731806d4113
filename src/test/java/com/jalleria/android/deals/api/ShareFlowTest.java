/*
 * Tests the share dialog that follows "Code Accepted". openShareDialog registers
 * ContactsProviderStub for the contacts authority and adds two contacts: Ann with a mobile number
 * and a work e-mail, and Bob with a work number. It then claims DEAL-1 for this device before the
 * activity starts, so the flow goes straight to sharing, and keeps the dialog's views, search
 * field and contacts list. The tests type into the search field and read the list's adapter, pick
 * a row and share it to DealsServerStub, or press Skip. Waits poll the main looper within a bound.
 */
package com.jalleria.android.deals.api;

import static com.jalleria.android.deals.api.ExampleRun.await;
import static com.jalleria.android.deals.api.ExampleRun.awaitEnd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ContentUris;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalleria.android.deals.stubs.ContactsProviderStub;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The flow past "Code Accepted", for a device that claimed before, with both stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShareFlowTest {
    private ExampleRun mRun;
    private List<View> mViews;
    private EditText mSearchField;
    private ListView mContactsList;

    @Before
    public void openShareDialog() throws Exception {
        mRun = new ExampleRun("DEAL-1");
        // Registered before the inserts below, which go through this provider.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // The provider returns the insert uri with the new row id appended; parseId turns it into
        // the contact_id for that contact's rows.
        long ann = addContact("Ann Lee");
        addRow(ann, Phone.CONTENT_ITEM_TYPE, "555-0100", Phone.TYPE_MOBILE);
        addRow(ann, Email.CONTENT_ITEM_TYPE, "ann@work.example", Email.TYPE_WORK);
        addRow(addContact("Bob Stone"), Phone.CONTENT_ITEM_TYPE, "555-0199", Phone.TYPE_WORK);
        // Claiming before start makes the start's silent attempt answer ALREADY_CLAIMED, which
        // leads to the share dialog.
        ApiRequestFactory.getCouponCodeRequest(ExampleRun.APP_ID, "DEAL-1",
                RuntimeEnvironment.getApplication()).send();

        mRun.start();
        AlertDialog share = await("Code Accepted");
        // In the order ShareDialog adds them: root, message, share text, search field, bottom
        // frame, share panel, confirmation, Share button, contacts list, ..., Skip button.
        mViews = ExampleRun.views(shadowOf(share).getView());
        // Indices 3 and 8 follow the order listed above, so they shift if ShareDialog adds or
        // moves a view before them.
        mSearchField = (EditText) mViews.get(3);
        mContactsList = (ListView) mViews.get(8);
    }

    @After
    public void stopServer() {
        mRun.stop();
    }

    private static long addContact(String name) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, name);
        return ContentUris.parseId(resolver().insert(ContactsContract.Contacts.CONTENT_URI, contact));
    }

    private static void addRow(long contactId, String mimeType, String value, int type) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.CONTACT_ID, contactId);
        row.put(ContactsContract.Data.MIMETYPE, mimeType);
        // DATA1 holds the number or address and DATA2 the type code, which the rows show as
        // "Mobile" or "Work".
        row.put(ContactsContract.Data.DATA1, value);
        row.put(ContactsContract.Data.DATA2, type);
        resolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private Button button(String text) {
        // Returns the first button in view order whose text matches.
        for (View view : mViews) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
                return (Button) view;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Idles until the list holds this many rows; returns each row's lines as "name / type - value". */
    private Set<String> awaitRows(int count) throws InterruptedException {
        ListAdapter adapter = mContactsList.getAdapter();
        // Stops when the count matches or after 500 rounds (about 5 s); a timeout is not an error
        // here, and the caller's assertion on the returned set catches a wrong count.
        for (int i = 0; i < 500 && adapter.getCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Set<String> rows = new HashSet<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row; child 0 is the name and
            // child 1 the "type - value" line.
            ViewGroup row = (ViewGroup) adapter.getView(i, null, mContactsList);
            rows.add(((TextView) row.getChildAt(0)).getText() + " / "
                    + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    @Test
    public void typingPartOfANameListsThatContactsNumbersAndAddresses() throws Exception {
        // "an" matches "Ann Lee" at the start of the name, case aside, but no word of "Bob Stone".
        // Each of Ann's two rows is a list entry.
        mSearchField.setText("an");
        assertEquals(Set.of("Ann Lee / Mobile - 555-0100", "Ann Lee / Work - ann@work.example"),
                awaitRows(2));
        assertEquals(View.VISIBLE, mContactsList.getVisibility());

        mSearchField.setText("zzz");
        // No word of either name starts with "zzz", so the list empties.
        assertEquals(Set.of(), awaitRows(0));

        mSearchField.setText("");
        // Checked without idling, so hiding the list and showing Skip follow the text change at
        // once.
        assertEquals(View.GONE, mContactsList.getVisibility());
        assertEquals(View.VISIBLE, button("Skip").getVisibility());
    }

    @Test
    public void sharingAPickedContactSendsItToTheShareServer() throws Exception {
        // "bo" matches the start of "Bob Stone", which has a single number.
        mSearchField.setText("bo");
        awaitRows(1);
        View row = mContactsList.getAdapter().getView(0, null, mContactsList);
        mContactsList.performItemClick(row, 0, 0);
        Button share = button("Share");
        // The confirmation is the first child of the Share button's parent panel.
        TextView confirmation = (TextView) ((ViewGroup) share.getParent()).getChildAt(0);
        assertEquals("Work - 555-0199", confirmation.getText().toString());
        assertTrue(share.isShown());

        share.performClick();
        // Waits until the field is enabled again and the server holds one share, or until 500
        // rounds pass.
        for (int i = 0; i < 500 && !(mSearchField.isEnabled() && mRun.server.shares.size() == 1); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject sent = mRun.server.shares.get(0);
        // A phone row is sent as type "sms", and the server copies the request's location field
        // into app_id.
        assertEquals("sms", sent.getString("type"));
        assertEquals("555-0199", sent.getString("endpoint"));
        assertEquals("Bob Stone", sent.getString("name"));
        assertEquals(ExampleRun.DEVICE_ID, sent.getString("device_id"));
        assertEquals(ExampleRun.APP_ID, sent.getString("app_id"));
        // Sharing clears the search field.
        assertEquals("", mSearchField.getText().toString());
    }

    @Test
    public void skipClosesTheShareDialogAndEndsTheFlow() throws Exception {
        // Skip alone ends the flow, with no other dialog showing afterwards.
        button("Skip").performClick();
        awaitEnd();
    }
}
