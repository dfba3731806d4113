/*
 * Builds the dialogs of the deal code flow: a code entry box, result dialogs for success,
 * rejection and connection failure, and two spinner dialogs for authorization in progress. Each
 * call creates a fresh dialog without showing it. The entry dialog reports back through
 * InterfaceListener objects. These receive the dialog and, on submit, the entered code in their
 * data map before run() is called.
 */
package com.jalleria.android.deals.api;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class DialogFactory {

    protected static final String LOG_TAG = "ASHQ_REBATE::DialogFactory";

    /**
     * Both listeners must be non-null. Submit writes the trimmed text under "coupon_code" and runs
     * submitListener, while cancelling the dialog, for example with the back key, runs
     * cancelListener.
     */
    protected static AlertDialog getCouponCodeSubmissionDialog(Context context, String defaultCode, final InterfaceListener submitListener, final InterfaceListener cancelListener) {

        final FrameLayout couponCodeBoxLayout = new FrameLayout(context);
        couponCodeBoxLayout.setPadding(20,0,20,10);
        final EditText couponCodeBox = new EditText(context);
        // A null default leaves the box empty; a non-null one pre-fills it for editing.
        if (defaultCode != null) {
            couponCodeBox.setText(defaultCode);
        }
        couponCodeBoxLayout.addView(couponCodeBox);

        SpannableString msg = new SpannableString("Please enter your personal Deal Code.  Learn more at: \n"+"http://exampleco.example/deals");
        // Linkify marks the web address in the message as a link span.
        Linkify.addLinks(msg, Linkify.WEB_URLS);

        final AlertDialog couponCodeDialog = new AlertDialog.Builder(context)
        .setTitle("Enter Deal Code")
        .setMessage(msg)
        .setView(couponCodeBoxLayout)
        .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Surrounding spaces are trimmed, so "  AB12 " is stored as "AB12", and an empty
                // box stores "".
                String code = couponCodeBox.getText().toString().trim();
                submitListener.mData.put("coupon_code", code);
                submitListener.run();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelListener.run();
            }
        })
        .create();
        // The dialog is handed to both listeners only after create(), so run() can reach the same
        // dialog that fired it.
        submitListener.dialog = couponCodeDialog;
        cancelListener.dialog = couponCodeDialog;
        return couponCodeDialog;
    }

    protected static AlertDialog getSuccessDialog(Context context, String msg) {
        return new AlertDialog.Builder(context)
        .setTitle("Code Accepted")
        .setMessage(msg)
        .setCancelable(true)
        .create();
    }

    /**
     * Not cancelable and built without buttons, so the back key does not close it; only code
     * holding the returned dialog can dismiss it.
     */
    protected static AlertDialog getFailureDialog(Context context, String failureMessage) {
        return new AlertDialog.Builder(context)
        .setTitle("Code Error")
        .setMessage(failureMessage)
        .setCancelable(false)
        .create();
    }

    /**
     * Closes the same way as the failure dialog, but shows a fixed message.
     */
    protected static AlertDialog getTXErrorDialog(Context context) {
        return new AlertDialog.Builder(context)
        .setTitle("Connection Error")
        .setMessage("Your phone couldn't connect to the server, please retry later.")
        .setCancelable(false)
        .create();
    }

    /**
     * Returns a spinner dialog to show while the device is authorized without a deal code.
     */
    protected static ProgressDialog getSilentAuthorizationDialog(Context context) {
        ProgressDialog silentAuthorizationDialog = new ProgressDialog(context);
        silentAuthorizationDialog.setTitle("ExampleCo Deals");
        silentAuthorizationDialog.setMessage("If we've authorized your device before, we don't need your deal code.");
        silentAuthorizationDialog.setCancelable(true);
        silentAuthorizationDialog.setIndeterminate(true);
        silentAuthorizationDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return silentAuthorizationDialog;
    }

    /**
     * Returns a spinner dialog to show while a deal code is being authorized.
     */
    protected static ProgressDialog getSubmitProgressDialog(Context context) {
        ProgressDialog submitAuthorizationTaskDialog = new ProgressDialog(context);
        submitAuthorizationTaskDialog.setTitle("Authorizing...");
        submitAuthorizationTaskDialog.setMessage("We're attempting to authorize your deal code, hang tight.");
        submitAuthorizationTaskDialog.setCancelable(true);
        submitAuthorizationTaskDialog.setIndeterminate(true);
        submitAuthorizationTaskDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return submitAuthorizationTaskDialog;
    }


    /**
     * Callback that carries its state in public fields: dialog is filled in by
     * getCouponCodeSubmissionDialog, and mData holds values for run() to read, such as
     * "coupon_code".
     */
    protected static abstract class InterfaceListener {
        public AlertDialog dialog = null;
        public Map<String, String> mData = new HashMap<String, String>();
        public abstract void run();
    }
}
