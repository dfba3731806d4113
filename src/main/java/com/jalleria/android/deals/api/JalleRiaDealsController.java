/*
 * Runs the rebate claim flow on a dedicated controller thread. That thread blocks in
 * controllerWait() after each step, while dialogs run on the UI thread and server requests run on
 * each task's own thread. It first tries a silent pre-authorization. Success, or the exact
 * "already claimed" failure message, goes straight to the share dialog. Otherwise it loops through
 * coupon entry, submission and a result dialog, steered by sNextStep. All state is static and
 * shared: UI and task callbacks write the status fields and sNextStep and then call
 * controllerNotify(), and the controller reads them after it wakes.
 */
package com.jalleria.android.deals.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class JalleRiaDealsController {
    /**
     * SUCCESS means the reply had any status other than "error". FAILURE means the status was
     * "error". TX_ERROR means the reply had no status. CANCELLED means the progress dialog was
     * cancelled.
     */
    public enum ExitStatus {SUCCESS, FAILURE, TX_ERROR, CANCELLED}

    /**
     * Stays null until a request completes or is cancelled, and resetState() sets it back to null.
     */
    private static ExitStatus sExitStatus = null;

    enum Step {CONTINUE, RETRY, DONE, EXIT}

    /**
     * Callbacks set this before they call controllerNotify(). The step loop in process() reads it
     * after each wait and then sets it back to CONTINUE.
     */
    static Step sNextStep = Step.CONTINUE;
    private static String LOG_TAG = "ASHQ_REBATE::RebateController";

    private static HandlerThread sControllerThread = null;
    private static Handler sControllerHandler = null;
    static Handler sUIHandler = null;

    static Context sContext = null;

    /**
     * resetState() does not clear this, so on a retry the coupon dialog receives the previously
     * entered code.
     */
    private static String sCouponCode = null;
    private static String sAppId = null;
    private static String sResponseMessage = null;
    private static String sResponseStatus = null;
    private static boolean DEBUG_SLEEP = false;

    /**
     * Returns at once: the flow runs on the controller thread. An app id of 42 is stored as "42".
     */
    public static void processRebate(Context context, long appId) {
        sContext = context;
        sAppId = Long.toString(appId);

        setupHandlersAndThreads();
        sControllerHandler.post(new Runnable() {
            public void run() {
                process();
            }
        });
    }

    protected static String getAppId() {
        return sAppId;
    }

    /**
     * Quitting the old looper ends any earlier flow's controller thread. On the first call the
     * thread is null, and the resulting NullPointerException is caught.
     */
    private static void setupHandlersAndThreads() {
        // This is necessary in case the process is still running.
        // (i.e. a cancel while this library is currently interogating the
        // server.)
        try {
            sControllerThread.getLooper().quit();
        } catch (NullPointerException e) {
            Log.d(LOG_TAG, "Tried to quite a dead finished or uninitialized thread.");
        } catch (Exception e) {
            Log.d(LOG_TAG, "Caught an unknown exception closing the thread, "
                    + "but it's safe to continue.");
        }

        sControllerThread = new HandlerThread("Rebate Controller Thread");
        sControllerThread.start();
        sControllerHandler = new Handler(sControllerThread.getLooper());
        // Dialog work is posted through this handler, which is bound to the context's main looper.
        sUIHandler = new Handler(sContext.getMainLooper());
    }

    /**
     * Runs on the controller thread. Each step only posts work or shows a dialog, so every step is
     * followed by controllerWait() until a callback wakes the thread.
     */
    private static void process() {
        LinkedList<Runnable> stepList = new LinkedList<Runnable>();

        // shortcuts around writing redundant anonymous inner classes for each
        // phase
        Runnable showCouponCodeCollectionDialog = new Runnable() {
            public void run() {
                showCouponCodeCollectionDialog();
            }
        };

        Runnable executeAuthorization = new Runnable() {
            public void run() {
                executeAuthorization();
            }
        };

        Runnable chooseAndShowResponseDialog = new Runnable() {
            public void run() {
                chooseAndShowResponseDialog();
            }
        };

        /* Pre-Authorization Phase */
        attemptSilentAuthorization();
        // Woken either by the task's post-execute, which sets SUCCESS, FAILURE or TX_ERROR, or by
        // a cancel of the progress dialog, which sets CANCELLED.
        controllerWait();

        // Example: a reply with status "error" and the message "This rebate has already been
        // claimed." is treated as SUCCESS. The message must match the whole pattern, so any extra
        // text fails the match.
        if (sExitStatus == ExitStatus.SUCCESS ||
                (sExitStatus == ExitStatus.FAILURE && sResponseMessage != null &&
                        Pattern.matches("This rebate has already been claimed\\.",
                                sResponseMessage))) {
            sExitStatus = ExitStatus.SUCCESS;
            Log.d(LOG_TAG, "Pre-Authorization successful, opening share dialog.");

            // Shows the share dialog. Cancelling it calls controllerNotify(), and then the flow
            // ends.
            chooseAndShowResponseDialog.run();
            controllerWait();

            cleanAndQuit();
            return;
        } else {
            // Prepare for the manual authorization process
            //
            // But first, let's wipe the state so it doesn't contain data from our
            // silent authorization
            resetState();

            Log.d(LOG_TAG, "Tried to pre-auth but got the following:");
            Log.d(LOG_TAG, "Status:  " + sResponseStatus);
            Log.d(LOG_TAG, "Message: " + sResponseMessage);

            // The manual flow order matters: the code must be collected before it is submitted,
            // and the result dialog reads the sExitStatus that the submission sets.
            stepList.add(showCouponCodeCollectionDialog);
            stepList.add(executeAuthorization);
            stepList.add(chooseAndShowResponseDialog);
        }

        // Step through each step one at a time, repeating if necessary
        sNextStep = Step.CONTINUE;
        // sNextStep is set to CONTINUE just before this, so a RETRY left by cancelling the
        // silent-authorization dialog is discarded and the loop starts at coupon entry.
        int i = 0;
        while (i < stepList.size()) {
            stepList.get(i).run();
            controllerWait();

            switch (sNextStep) {
                case CONTINUE:
                    i++;
                    break;

                // RETRY always returns to coupon entry. This happens after a cancelled submission,
                // a transmission error or a failure dialog; it is not a resubmission of the same
                // request.
                case RETRY:
                    /* Reset back to the beginning */
                    resetState();
                    i = 0;
                    break;

                case EXIT:
                    /* Cleanly Exit */
                    cleanAndQuit();
                    return;

                default:
                    break;
            }

            // Reset sNextStep to a default value
            sNextStep = Step.CONTINUE;
        }

        /* Cleanly Exit */
        cleanAndQuit();
        return;
    }

    /**
     * The task's post-execute and cancel() are both synchronized on the task, and post-execute
     * runs only if the task is not cancelled. So only one of the two paths sets the status and
     * wakes the controller.
     */
    private static void attemptSilentAuthorization() {
        Log.d(LOG_TAG, "Attempting Silent Authorization");
        final CancellableAsyncTask asyncTask = new CancellableAsyncTask() {
            protected void doInBackground() {
                debugSleep(5000);

                    /* Submit the request to the server */
                JSONObject serverResponse = Utils.strToJSONObject(ApiRequestFactory
                        .getPreAuthRequest(sAppId, sContext).send());

                /*
                 * Pull the response status and message from the server's reply
				 */
                pushExecutionResult("status", serverResponse.optString("status", null));
                pushExecutionResult("message", serverResponse.optString("message", null));
            }

            // This runs on the task's background thread, not on the UI thread.
            protected void cancellablePostExecute(Map<String, Object> results) {
                Log.d(JalleRiaDealsController.LOG_TAG, "Running Post-Execute");
                sResponseMessage = (String) results.get("message");
                sResponseStatus = (String) results.get("status");

                getAlertDialog().dismiss();

                // The status is read from the reply's "status" field; its "message" is kept for
                // the dialogs.
                if (sResponseStatus == null) {
                    sExitStatus = ExitStatus.TX_ERROR;
                } else if (sResponseStatus.equals("error")) {
                    sExitStatus = ExitStatus.FAILURE;
                } else {
                    sExitStatus = ExitStatus.SUCCESS;
                }

                controllerNotify();
            }
        };

        sUIHandler.post(new Runnable() {
            public void run() {
                AlertDialog progress = DialogFactory.getSilentAuthorizationDialog(sContext);

                progress.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        // cancel() returns true once the task is marked cancelled, so any cancel
                        // of the dialog before post-execute runs wakes the controller with
                        // CANCELLED and RETRY.
                        if (asyncTask.cancel()) {
                            sExitStatus = ExitStatus.CANCELLED;
                            sNextStep = Step.RETRY;

                            controllerNotify();
                        }
                    }
                });

                // The dialog must be attached before execute(), because post-execute dismisses it
                // through getAlertDialog().
                asyncTask.setAlertDialog(progress);
                asyncTask.execute();
                progress.show();
            }
        });
    }

    private static void showCouponCodeCollectionDialog() {
        sUIHandler.post(new Runnable() {
            public void run() {
                AlertDialog alert = DialogFactory.getCouponCodeSubmissionDialog(
                        sContext, sCouponCode,
                        new DialogFactory.InterfaceListener() {
                            public void run() {
                                // Submitting stores the entered code and wakes the controller with
                                // sNextStep still CONTINUE, so the loop moves on to
                                // executeAuthorization.
                                sCouponCode = mData.get("coupon_code");
                                controllerNotify();
                            }
                        },

                        new DialogFactory.InterfaceListener() {
                            public void run() {
                                // Cancelling the coupon dialog ends the flow through the EXIT case
                                // of the step loop.
                                sNextStep = Step.EXIT;
                                controllerNotify();
                            }
                        }
                );

                alert.show();

                /**
                 * This step MUST come after the show() call. It does not work
                 * when setMovementMethod(LinkMovementMethod.getInstance())
                 * (which enables the links) is present before the call to
                 * show().
                 */
                TextView tv = (TextView) alert.findViewById(android.R.id.message);
                tv.setMovementMethod(LinkMovementMethod.getInstance());

            }
        });
    }

    /**
     * Follows the same task, dialog and cancel pattern as the silent authorization, but sends the
     * coupon code request and shows a submit progress dialog.
     */
    private static void executeAuthorization() {
        Log.d(LOG_TAG, "Executing Authorization");

        final CancellableAsyncTask asyncTask = new CancellableAsyncTask() {
            @Override
            protected void doInBackground() {
                debugSleep(5000);

                JSONObject serverResponse = Utils.strToJSONObject(ApiRequestFactory
                        .getCouponCodeRequest(sAppId, sCouponCode, sContext).send());

                pushExecutionResult("status", serverResponse.optString("status", null));
                pushExecutionResult("message", serverResponse.optString("message", null));
            }

            @Override
            protected void cancellablePostExecute(Map<String, Object> results) {
                Log.d(JalleRiaDealsController.LOG_TAG, "Running Post-Execute");
                sResponseMessage = (String) results.get("message");
                sResponseStatus = (String) results.get("status");

                getAlertDialog().dismiss();

                if (sResponseStatus == null) {
                    sExitStatus = ExitStatus.TX_ERROR;
                } else if (sResponseStatus.equals("error")) {
                    sExitStatus = ExitStatus.FAILURE;
                } else {
                    sExitStatus = ExitStatus.SUCCESS;
                }

                controllerNotify();
            }
        };

        sUIHandler.post(new Runnable() {
            public void run() {
                AlertDialog progress = DialogFactory.getSubmitProgressDialog(sContext);

                progress.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        if (asyncTask.cancel()) {
                            sExitStatus = ExitStatus.CANCELLED;
                            sNextStep = Step.RETRY;

                            controllerNotify();
                        }
                    }
                });

                asyncTask.setAlertDialog(progress);
                asyncTask.execute();
                progress.show();
            }
        });
    }

    /**
     * Statuses other than the three listed post no dialog, so nothing would wake the controller.
     * In the manual flow, CANCELLED never reaches this method, because a cancel sets RETRY first.
     */
    private static void chooseAndShowResponseDialog() {
        switch (sExitStatus) {
            case SUCCESS:
                showSuccessDialog();
                break;
            case FAILURE:
                showFailureDialog();
                break;
            case TX_ERROR:
                showTXErrorDialog();
                break;
            default:
                break;
        }
    }

    protected static void showTXErrorDialog() {
        sUIHandler.post(new Runnable() {
            public void run() {
                AlertDialog alert = DialogFactory.getTXErrorDialog(sContext);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // "Retry" sends the flow back to coupon entry. Any other button ends the
                        // flow.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            sNextStep = Step.RETRY;
                        } else {
                            sNextStep = Step.EXIT;
                        }

                        controllerNotify();
                    }
                };

                alert.setButton(DialogInterface.BUTTON_POSITIVE, "Retry", listener);
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", listener);

                alert.show();
            }
        });
    }

    private static void showSuccessDialog() {
        sUIHandler.post(new Runnable() {
            public void run() {
                ShareDialog share = new ShareDialog(sContext, sResponseMessage);
                share.setOnCancelListener(new OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        // Cancelling the share dialog wakes the controller with sNextStep
                        // unchanged (CONTINUE), which moves past the last step and ends the flow.
                        controllerNotify();
                    }
                });
                share.show();
            }
        });
    }

    private static void showFailureDialog() {
        sUIHandler.post(new Runnable() {
            public void run() {
                AlertDialog alert = DialogFactory.getFailureDialog(sContext, sResponseMessage);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            sNextStep = Step.RETRY;
                        } else {
                            sNextStep = Step.EXIT;
                        }

                        controllerNotify();
                    }
                };

                // "Edit Coupon Code" maps to RETRY, which reopens the coupon dialog with the last
                // code.
                alert.setButton(DialogInterface.BUTTON_POSITIVE, "Edit Coupon Code", listener);
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", listener);

                alert.show();
            }
        });
    }

    /**
     * Clears only the per-request results; the app id and the coupon code are kept.
     */
    private static void resetState() {
        sExitStatus = null;
        sResponseMessage = null;
        sResponseStatus = null;
    }

    /**
     * The looper quit is posted to the UI thread, while process() returns right after this call,
     * which ends the controller thread's work.
     */
    private static void cleanAndQuit() {
        Log.d(LOG_TAG, "Cleaning up extra threads and quitting.");
        sUIHandler.post(new Runnable() {
            public void run() {
                sControllerThread.getLooper().quit();
            }
        });
    }

    /**
     * The controller thread object serves as the monitor. An InterruptedException is logged and
     * the method returns as if the thread had been woken.
     */
    private static void controllerWait() {
        synchronized (sControllerThread) {
            Log.d(LOG_TAG, "RebateController is waiting.");
            try {
                sControllerThread.wait();
            } catch (InterruptedException e) {
                ExceptionLogger.log(LOG_TAG, e);
            }
        }
    }

    /**
     * notify() wakes a single waiter; the controller thread is the only one that waits on this
     * monitor.
     */
    static void controllerNotify() {
        synchronized (sControllerThread) {
            Log.d(LOG_TAG, "RebateController waking up.");
            sControllerThread.notify();
        }
    }

    /**
     * This does nothing unless DEBUG_SLEEP is true. When it is, 5000 ms is logged as "5" seconds
     * by integer division.
     */
    private static void debugSleep(long millis) {
        if (DEBUG_SLEEP) {
            try {
                String threadName = Thread.currentThread().getName();
                Log.d(LOG_TAG, String.format("Sleep: Thread %s is going to sleep for %s seconds.",
                        threadName, Long.toString(millis / 1000)));
                Thread.sleep(millis);
                Log.d(LOG_TAG, String.format("Waking: Thread %s is waking up.", threadName));
            } catch (InterruptedException e) {
                ExceptionLogger.log(LOG_TAG, e);
            }
        }
    }
}
