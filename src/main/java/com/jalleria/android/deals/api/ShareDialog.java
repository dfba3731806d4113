/*
 * Shows the server's acceptance message in a dialog and lets the user pick a contact to share the
 * deal with. Typing in the search field runs a background contacts query through ContactsAccessor.
 * Its results fill a list inside a frame that also holds a confirmation panel, and only one of the
 * two is made visible at a time. Picking a row stores the contact in mSelectedModel and shows the
 * panel; the Share button then sends a ShareRequest in the background and resets the views.
 * Background tasks touch views only through mUIHandler, and mSuppressNextTextChange stops the name
 * written on a pick from starting a new query.
 */
package com.jalleria.android.deals.api;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An awesome little share tool
 */
public class ShareDialog extends AlertDialog {

    /**
     * Height in pixels given to the list when more than three matches are shown; layout params
     * take raw pixels, not dp.
     */
    private static final int sContactsListViewMaxHeight                         = 200;
    private static final String LOG_TAG                                         = "ASHQ_REBATE::ShareDialog";
    private ListView                     mContactsListView;
    /**
     * The latest contacts query, cancelled whenever the text changes or a row is picked.
     */
    private CancellableAsyncTask         mCurrentUpdateTask;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the dialog.
     */
    private Handler                      mUIHandler;
    private FrameLayout               mBottomFrame;
    private LinearLayout          mShareDone;
    private TextView                 mConfirmationText;
    private TextView                     mShareText;
    private Button               mShareButton;
    private Button                           mDoneButton;
    /**
     * Contact picked from the list; the Share button reads it and then clears it.
     */
    private ContactModel                mSelectedModel;
    private EditText                     mSearchField;
    private TextView                     mResponseMessage;
    private ShareDialogListAdapter       mContactsListAdapter;
    private Context                      mContext;
    /**
     * Set just before a pick writes the contact's name into the search field, and consumed by the
     * next text change.
     */
    private AtomicBoolean                mSuppressNextTextChange;

    protected ShareDialog(Context context, String message) {
        super(context);
        this.mContext = context;
        this.mSuppressNextTextChange = new AtomicBoolean(false);
        this.mUIHandler = new Handler();

        LinearLayout root = new LinearLayout(this.mContext);
        // The title starts as "Code Accepted" and becomes "Share with a Friend" once the search
        // field is tapped.
        setTitle("Code Accepted");

        setView(root);

        root.setPadding(20, 20, 20, 10);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        this.mResponseMessage= new TextView(this.mContext);
        root.addView(this.mResponseMessage);
        this.mResponseMessage.setPadding(0, 0, 0, 25);
        this.mResponseMessage.setText(message);

        this.mShareText = new TextView(this.mContext);
        root.addView(this.mShareText);
        this.mShareText.setPadding(0, 0, 0, 25);
        this.mShareText.setText("Share this deal with a friend:");

        this.mSearchField = new EditText(this.mContext);
        root.addView(this.mSearchField);
        this.mSearchField.setHint("Type a contact's name...");
        this.mSearchField.setHintTextColor(Color.GRAY);
        this.mSearchField.addTextChangedListener(getTextWatcher());
        this.mSearchField.setOnClickListener(getSearchFieldOnClickListener());

        this.mBottomFrame = new FrameLayout(this.mContext);
        // addView must come before getLayoutParams, because the parent assigns default layout
        // params on adding and before that they are null.
        root.addView(this.mBottomFrame);
        this.mBottomFrame.setPadding(0,0,0,0);
        this.mBottomFrame.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;

        // Confirmation panel holding the picked contact's details and the Share button, hidden
        // until a row is picked.
        this.mShareDone = new LinearLayout(this.mContext);
        this.mBottomFrame.addView(this.mShareDone);
        this.mShareDone.setGravity(Gravity.CENTER_HORIZONTAL);
        this.mShareDone.setOrientation(LinearLayout.VERTICAL);
        this.mShareDone.setVisibility(View.GONE);

        this.mConfirmationText = new TextView(this.mContext);
        this.mShareDone.addView(this.mConfirmationText);
        this.mConfirmationText.setPadding(20, 10, 20, 20);
        this.mConfirmationText.setTextSize(14);

        this.mShareButton = new Button(this.mContext);
        this.mShareDone.addView(this.mShareButton);
        this.mShareButton.setText("Share");
        this.mShareButton.setOnClickListener(getShareButtonListener());

        this.mContactsListAdapter = getNewShareDialogListAdapter(this.mContext);
        this.mContactsListView = new ListView(this.mContext);
        this.mBottomFrame.addView(this.mContactsListView);
        this.mContactsListView.setScrollContainer(true);
        this.mContactsListView.setSmoothScrollbarEnabled(true);
        this.mContactsListView.setCacheColorHint(Color.TRANSPARENT);
        this.mContactsListView.setPadding(10, 0, 10, 0);
        attemptToStopScrollbarFading();
        this.mContactsListView.setBackgroundColor(android.R.color.background_dark);
        this.mContactsListView.setAdapter(this.mContactsListAdapter);
        this.mContactsListView.setOnItemClickListener(getOnItemClickListener());
        this.mContactsListView.setVisibility(View.GONE);
        // Starts at wrap-content height; the text watcher switches it to the fixed maximum when
        // more than three contacts match.
        this.mContactsListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        this.mDoneButton = new Button(this.mContext);
        // Adding the button to root first gives it LinearLayout params, which are margin params,
        // so the cast below succeeds.
        root.addView(this.mDoneButton);
        this.mDoneButton.setOnClickListener(getDoneButtonClickListener());
        this.mDoneButton.setText("Skip");
        ((ViewGroup.MarginLayoutParams)this.mDoneButton.getLayoutParams()).setMargins(0, 20, 0, 0);

        // Without a contacts accessor the search field is hidden, so no text change can reach the
        // query code that calls getInstance(); the dialog then shows only the message and a Done
        // button.
        if (ContactsAccessor.getInstance() == null) {
            Log.d(LOG_TAG, "Client doesn't support modern contacts contract, skipping sharing.");
            this.mSearchField.setVisibility(View.GONE);
            this.mDoneButton.setText("Done");
            this.mShareText.setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams)this.mDoneButton.getLayoutParams()).setMargins(0, 5, 0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "Creating ShareDialog");
        // Widens the window to full width after the dialog's own onCreate has run, and stretches
        // the search field to match.
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.mSearchField.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
    }

    /**
     * Done or Skip closes the dialog through cancel(), so any cancel listener set on it runs.
     */
    private android.view.View.OnClickListener getDoneButtonClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        };
    }

    /**
     * The first tap on the search field switches the dialog into share mode: the message and
     * prompt are hidden, and nothing here shows them again.
     */
    private android.view.View.OnClickListener getSearchFieldOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                ShareDialog.this.mResponseMessage.setVisibility(View.GONE);
                ShareDialog.this.mShareText.setVisibility(View.GONE);
                ShareDialog.this.mDoneButton.setText("Done");
                // The button is relabelled here but stays hidden until the query becomes empty or
                // a share finishes.
                ShareDialog.this.mDoneButton.setVisibility(View.GONE);
                ShareDialog.this.setTitle("Share with a Friend");
            }
        };
    }

    private android.view.View.OnClickListener getShareButtonListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                final Button button = (Button) v;
                // The button and field stay disabled until the background share ends and the
                // posted runnable re-enables them.
                button.setEnabled(false);
                ShareDialog.this.mSearchField.setEnabled(false);
                // The pick is copied to a final local and cleared, so the background task sends
                // exactly this contact.
                final ContactModel finalSelectedModel = ShareDialog.this.mSelectedModel;
                ShareDialog.this.mSelectedModel = null;
                new CancellableAsyncTask() {
                    @Override
                    protected void doInBackground() {
                        Log.d(LOG_TAG, "Starting background task to share.");
                        // Builds a single-share request from the contact's MIME type, data and
                        // name, with an empty preview string, then sends it on the background
                        // thread.
                        ShareRequest share = ShareRequest.getBuilder()
                                                         .setDeviceId(Utils.getDeviceId(ShareDialog.this.mContext))
                                                         .setUrlOrAppId(JalleRiaDealsController.getAppId())
                                                         .addShare(finalSelectedModel.getMimeType(),
                                                                   finalSelectedModel.getData(),
                                                                   finalSelectedModel.getName(),
                                                                   ""
                                                                  )
                                                         .build();

                        share.send();
                        // Put the listview back again
                        ShareDialog.this.mUIHandler.post(new Runnable() {

                            public void run() {
                                try {
                                    ShareDialog.this.mContactsListView.setVisibility(View.VISIBLE);
                                    ShareDialog.this.mSearchField.setEnabled(true);
                                    // Clearing the field fires the text watcher. Since the flag
                                    // was consumed by the pick, its empty-text branch runs, which
                                    // clears the adapter, hides the list again and shows Done.
                                    ShareDialog.this.mSearchField.setText("");
                                    ShareDialog.this.mConfirmationText.setText("");
                                    button.setEnabled(true);
                                    ShareDialog.this.mShareDone.setVisibility(View.GONE);
                                    ShareDialog.this.mDoneButton.setVisibility(View.VISIBLE);
                                    ShareDialog.this.mBottomFrame.invalidate();
                                } catch (Exception e) {
                                    ExceptionLogger.log(LOG_TAG, e);
                                }
                            }
                        });
                    }
                }.execute();
            }
        };
    }


    private android.widget.AdapterView.OnItemClickListener getOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                // Cancels any query still running, because the list is about to be hidden and the
                // typed text replaced.
                if (ShareDialog.this.mCurrentUpdateTask != null) {
                    ShareDialog.this.mCurrentUpdateTask.cancel();
                }

                // Must come before the setText below: that write triggers the text watcher, which
                // sees the flag, clears it and skips the query.
                ShareDialog.this.mSuppressNextTextChange.set(true);
                ShareDialog.this.mContactsListView.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager)ShareDialog.this.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard so the confirmation panel and Share button are not
                // covered.
                imm.hideSoftInputFromWindow(ShareDialog.this.mSearchField.getWindowToken(), 0);
                // Both children share the frame; bringing the panel to the front and making it
                // visible replaces the hidden list in view.
                ShareDialog.this.mBottomFrame.bringChildToFront(ShareDialog.this.mShareDone);
                ShareDialog.this.mShareDone.setVisibility(View.VISIBLE);
                ShareDialog.this.mDoneButton.setVisibility(View.GONE);

                // The cast needs every row view to be a ContactModel.ContactView, which the
                // adapter gets from ContactModel.getView.
                ContactModel model = ((ContactModel.ContactView)view).getModel();
                ShareDialog.this.mSelectedModel = model;
                ShareDialog.this.mSearchField.setText(model.getName());
                ShareDialog.this.mConfirmationText.setText(model.subHeading());
                ShareDialog.this.mBottomFrame.invalidate();
                ShareDialog.this.mShareButton.requestFocus();
            }
        };
    }

    private android.text.TextWatcher getTextWatcher() {
        return new TextWatcher() {

            public void afterTextChanged(Editable s) {
                final String queryString = s.toString();

                // Every change cancels the previous query first, including the change that is then
                // skipped after a pick.
                if (ShareDialog.this.mCurrentUpdateTask != null) {
                    ShareDialog.this.mCurrentUpdateTask.cancel();
                }
                /*
                 * Picking a contact writes its name into the edit text box, which
                 * triggers this callback as well; that one change is skipped so no
                 * contacts query runs for it.
                 */
                if (ShareDialog.this.mSuppressNextTextChange.getAndSet(false)) {
                    Log.d(LOG_TAG,"Skipping this text changed");
                    return;
                } else {
                    Log.d(LOG_TAG,"Running text changed");
                }


                ShareDialog.this.mShareDone.setVisibility(View.GONE);
                // Empty text returns the list area to its idle state: no rows, the list hidden,
                // Done shown and the default height.
                if (queryString.length() == 0) {
                    ShareDialog.this.mContactsListAdapter.clear();
                    ShareDialog.this.mContactsListView.setVisibility(View.GONE);
                    ShareDialog.this.mDoneButton.setVisibility(View.VISIBLE);
                    ShareDialog.this.mContactsListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    ShareDialog.this.mDoneButton.setVisibility(View.GONE);
                    ShareDialog.this.mContactsListView.setVisibility(View.VISIBLE);
                    // Each change starts its own query task, and only the reference to the newest
                    // is kept for cancelling.
                    ShareDialog.this.mCurrentUpdateTask = new CancellableAsyncTask() {
                        @Override
                        protected void doInBackground() {
                            // The query runs off the UI thread, and its map is passed on under the
                            // key "matches".
                            pushExecutionResult("matches", ContactsAccessor.getInstance()
                                                                       .queryContactsMatching(ShareDialog.this.mContext, queryString)
                                               );
                        }
                        @Override
                        protected void cancellablePostExecute(final Map<String, Object> results) {
                            // Posted to the UI handler because adapter and layout changes must run
                            // on the thread that owns the views.
                            ShareDialog.this.mUIHandler.post(new Runnable() {
                                public void run() {
                                    Map<String,ContactModel> matches = (Map<String, ContactModel>) results.get("matches");
                                    ShareDialog.this.mContactsListAdapter.clear();
                                    // Rows follow HashMap key order, not the order returned by the
                                    // contacts provider.
                                    for (String key : matches.keySet()) {
                                        ContactModel model = matches.get(key);
                                        ShareDialog.this.mContactsListAdapter.add(model);
                                    }
                                    // For example, five matches fix the list at 200 pixels so it
                                    // scrolls, while three or fewer let it wrap its rows.
                                    if (matches.size() > 3) {
                                        ShareDialog.this.mContactsListView.getLayoutParams().height = sContactsListViewMaxHeight;
                                    } else {
                                        ShareDialog.this.mContactsListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                    }
                                }
                            });
                        }
                    };
                    ShareDialog.this.mCurrentUpdateTask.execute();
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        };
    }


    /**
     * Resource id 0 is never inflated because getView is overridden. Each row is a new view from
     * the contact model, and convertView is not reused.
     */
    private class ShareDialogListAdapter extends ArrayAdapter<ContactModel> {

        private ShareDialogListAdapter(Context context,  int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
            return getItem(position).getView(ShareDialog.this.mContext);
        }
    }

    private ShareDialogListAdapter getNewShareDialogListAdapter(Context context) {
        return new ShareDialogListAdapter(this.mContext, 0);
    }

    private void attemptToStopScrollbarFading() {
        // DONUT is API level 4, so this branch covers API 5 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
            /*
             * Above SDK 4 scrollbar fading can be switched off, so the
             * scrollbar stays visible; called by reflection.
             */
            try {
                ListView.class.getMethod("setScrollbarFadingEnabled", boolean.class).invoke(this.mContactsListView, Boolean.FALSE);
            } catch (Throwable th) {
                // A reflection failure becomes an IllegalStateException thrown out of the
                // constructor, so the dialog is not created.
                throw new IllegalStateException(th);
            }
        } else {
            Log.d(LOG_TAG, "Not fading scroll bars, api level too low.");
        }
    }
}
