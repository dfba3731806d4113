/*
 * Starts the library from onCreate by handing JalleRiaDealsController.processRebate the activity
 * and the fixed app id 42.
 */
package com.jalleria.android.deals.example;

import android.app.Activity;
import android.os.Bundle;

import com.jalleria.android.deals.api.JalleRiaDealsController;

/**
 * Example host: the part an app writes to start the library.
 */
public class ExampleActivity extends Activity {
    public static final long APP_ID = 42;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JalleRiaDealsController.processRebate(this, APP_ID);
    }
}
