/*
 * Drives the claim flow end to end under Robolectric. Each test starts ExampleActivity through
 * ExampleRun, then follows the library's dialogs by title, clicking or cancelling them. It then
 * checks the titles shown in order, the dialog texts and the claims DealsServerStub stored.
 * startServer gives each test a fresh server that accepts DEAL-1 and DEAL-2. A test that needs
 * another server overrides the address before start. Every test ends with awaitEnd, which requires
 * the controller's quit log line and no dialog left showing.
 */
package com.jalleria.android.deals.api;

import static com.jalleria.android.deals.api.ExampleRun.await;
import static com.jalleria.android.deals.api.ExampleRun.awaitEnd;
import static com.jalleria.android.deals.api.ExampleRun.shownTitles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.jalleria.android.deals.stubs.DealsServerStub;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClaimFlowTest {
    private ExampleRun mRun;

    @Before
    public void startServer() throws Exception {
        mRun = new ExampleRun("DEAL-1", "DEAL-2");
    }

    @After
    public void stopServer() {
        mRun.stop();
    }

    private static EditText codeBox(AlertDialog codeDialog) {
        // Index 1 of the depth-first view list is the root's first child, taken here as the code
        // field; it must follow any change to the code dialog's layout.
        return (EditText) ExampleRun.views(shadowOf(codeDialog).getView()).get(1);
    }

    private static void submit(AlertDialog codeDialog, String code) {
        codeBox(codeDialog).setText(code);
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String messageOf(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String shareMessageOf(AlertDialog share) {
        // Index 1 is the share dialog's message, the first view under its root.
        return ((TextView) ExampleRun.views(shadowOf(share).getView()).get(1)).getText().toString();
    }

    /**
     * Overrides the address that ExampleRun set; stopServer clears the property after the test.
     */
    private static void pointSettingAt(int port) {
        System.setProperty("jalleria.api.server", "http://127.0.0.1:" + port);
    }

    @Test
    public void aDeviceThatClaimedBeforeGoesStraightToSharing() throws Exception {
        // Claims DEAL-1 for this app and device before the activity starts. The silent attempt at
        // start then matches that stored claim, and the server answers ALREADY_CLAIMED, which the
        // share dialog shows with no code dialog in between.
        ApiRequestFactory.getCouponCodeRequest(ExampleRun.APP_ID, "DEAL-1",
                RuntimeEnvironment.getApplication()).send();
        mRun.start();
        AlertDialog share = await("Code Accepted");
        assertEquals(Arrays.asList("ExampleCo Deals", "Code Accepted"), shownTitles());
        assertEquals(DealsServerStub.ALREADY_CLAIMED, shareMessageOf(share));
        share.cancel();
        awaitEnd();
    }

    @Test
    public void aNewDeviceClaimsWithADealCode() throws Exception {
        mRun.start();
        // The silent attempt finds no claim and is told to enter a code. Submitting DEAL-1, which
        // is in the accepted set, goes through "Authorizing..." to acceptance.
        submit(await("Enter Deal Code"), "DEAL-1");
        AlertDialog share = await("Code Accepted");
        assertEquals(Arrays.asList("ExampleCo Deals", "Enter Deal Code", "Authorizing...",
                "Code Accepted"), shownTitles());
        assertEquals("Your deal code has been accepted. Enjoy the deal!", shareMessageOf(share));
        // The server stores each accepted claim as {app_id, device_id, code}, in that order.
        assertArrayEquals(new String[]{ExampleRun.APP_ID, ExampleRun.DEVICE_ID, "DEAL-1"},
                mRun.server.claims.get(0));
        share.cancel();
        awaitEnd();
    }

    /** A silent attempt answered "error" with no message asks for a code like any other. */
    @Test
    public void aSilentErrorWithoutAMessageAsksForACode() throws Exception {
        // Port 0 picks a free port; every path gets the same 200 reply with status "error" and no
        // "message" key.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"error\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        bare.start();
        try {
            pointSettingAt(bare.getAddress().getPort());
            mRun.start();
            // Cancelling the code dialog is enough to end the flow.
            await("Enter Deal Code").cancel();
            awaitEnd();
        } finally {
            // Runs in finally so the server stops even when an await throws.
            bare.stop(0);
        }
    }

    @Test
    public void aRefusedCodeCanBeEditedOrGivenUp() throws Exception {
        mRun.start();
        // "NOPE" is not among the accepted codes, so the server's refusal quotes it.
        submit(await("Enter Deal Code"), "NOPE");
        AlertDialog error = await("Code Error");
        assertEquals("The deal code \"NOPE\" is not valid.", messageOf(error));
        // The positive button goes back to the code dialog, and the refused text stays in the
        // field.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog codeDialog = await("Enter Deal Code");
        assertEquals("NOPE", codeBox(codeDialog).getText().toString());
        // An empty code is still sent and refused, as the quoted empty string in the message
        // shows.
        submit(codeDialog, "");
        error = await("Code Error");
        assertEquals("The deal code \"\" is not valid.", messageOf(error));
        // The negative button gives up and ends the flow with no claim stored.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitEnd();
        assertTrue(mRun.server.claims.isEmpty());
    }

    /** Also the start: with nothing listening, the spinner gives way to "Enter Deal Code". */
    @Test
    public void withNoServerASubmittedCodeGivesAConnectionError() throws Exception {
        // Binding port 0 and closing the socket right away leaves a port with no listener, so
        // connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            pointSettingAt(closed.getLocalPort());
        }
        mRun.start();
        AlertDialog codeDialog = await("Enter Deal Code");
        assertEquals(Arrays.asList("ExampleCo Deals", "Enter Deal Code"), shownTitles());
        submit(codeDialog, "DEAL-1");
        // Retry from the connection error reopens the code dialog, and the second error's negative
        // button gives up.
        await("Connection Error").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        submit(await("Enter Deal Code"), "DEAL-1");
        await("Connection Error").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitEnd();
    }

    @Test
    public void backingOutOfTheSpinnerAndTheCodeDialog() throws Exception {
        mRun.start();
        AlertDialog codeDialog = await("Enter Deal Code");
        // A server that takes the connection and never answers keeps "Authorizing..." up.
        try (ServerSocket silent = new ServerSocket(0)) {
            pointSettingAt(silent.getLocalPort());
            submit(codeDialog, "DEAL-1");
            // Cancelling the spinner reopens the code dialog, which the titles below record as a
            // second "Enter Deal Code".
            await("Authorizing...").cancel();
            await("Enter Deal Code").cancel();
            awaitEnd();
        }
        assertEquals(Arrays.asList("ExampleCo Deals", "Enter Deal Code", "Authorizing...",
                "Enter Deal Code"), shownTitles());
    }
}
