/*
 * Sets up one run of the library. The constructor must come first: it gives the device a fixed
 * ANDROID_ID, starts DealsServerStub on a free port and sets the system property
 * jalleria.api.server to its address. start then builds the activity, whose onCreate starts the
 * flow, and stop shuts the server and clears the property. The static helpers poll the main looper
 * for dialogs by title and flatten a dialog's views so tests can pick views by index.
 */
package com.jalleria.android.deals.api;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.jalleria.android.deals.example.ExampleActivity;
import com.jalleria.android.deals.stubs.DealsServerStub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Test helper: starts ExampleActivity under Robolectric on a device with an id, with the setting
 * jalleria.api.server pointed at a stand-in server on this machine and the library's log on
 * stdout, and follows the dialogs that the library shows.
 */
class ExampleRun {
    /**
     * "42", the app id that ExampleActivity passes, as the string that claims and shares carry.
     */
    static final String APP_ID = Long.toString(ExampleActivity.APP_ID);
    /**
     * Claims and shares are checked against this id, which the constructor writes into ANDROID_ID.
     */
    static final String DEVICE_ID = "9774d56d682e549c";
    final DealsServerStub server;

    ExampleRun(String... codes) throws IOException {
        // Sends Robolectric's captured log to stdout; awaitEnd reads the captured log through
        // ShadowLog.getLogs.
        ShadowLog.stream = System.out;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        server = new DealsServerStub(0, codes);
        System.setProperty("jalleria.api.server", server.getAddress());
    }

    void start() {
        Robolectric.buildActivity(ExampleActivity.class).setup();
    }

    void stop() {
        server.stop();
        System.clearProperty("jalleria.api.server");
    }

    /** Idles the main looper, in a bounded loop, until the dialog with this title shows. */
    static AlertDialog await(String title) throws InterruptedException {
        // Up to 1000 rounds of idling plus a 10 ms sleep, at least about 10 s in all. The sleep
        // lets the server's HTTP threads make progress between idles.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, so a dialog replaced between two polls is missed
            // here, though shownTitles still lists it.
            if (dialog != null && dialog.isShowing() && title.equals(titleOf(dialog))) {
                System.out.println("[example] dialog shows: " + title);
                return (AlertDialog) dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("'" + title + "' did not show; shown: " + shownTitles());
    }

    /** Waits until the controller quits, then checks that no further dialog shows. */
    static void awaitEnd() throws InterruptedException {
        // Ends on the log line that the controller writes when it quits, with the same bound as
        // await.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowLog.getLogs().stream().anyMatch(
                    log -> log.msg.equals("Cleaning up extra threads and quitting."))) {
                // The extra sleep and idle let anything posted just before quitting show before
                // the final check.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the flow did not end; shown: " + shownTitles());
    }

    static List<String> shownTitles() {
        List<String> titles = new ArrayList<String>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            titles.add(titleOf(dialog));
        }
        return titles;
    }

    static String titleOf(Dialog dialog) {
        // The cast means any shown dialog that is not an AlertDialog fails the test with a
        // ClassCastException.
        return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
    }

    /** The view and all views below it, depth first. */
    static List<View> views(View view) {
        List<View> all = new ArrayList<View>();
        all.add(view);
        // Children are added before their siblings' subtrees, so a view's index depends on the
        // whole layout above and before it.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all;
    }
}
