/*
 * Writes an exception's class, message and every stack frame as separate log lines under one tag,
 * at DEBUG level unless a level is given; causes are not walked.
 */
package com.jalleria.android.deals.api;

import android.util.Log;

public class ExceptionLogger {

    protected static void log(String tag, Exception e) {
        log(Log.DEBUG, tag, e);
    }

    protected static void log(int level, String tag, Exception e) {
        Log.println(level, tag,"Exception: " + e.getClass().toString());
        Log.println(level, tag,"Message: " + e.getMessage());
        Log.println(level, tag,"Stacktrace follows...");
        StackTraceElement[] stack = e.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            Log.println(level, tag,"Trace: \t"+stack[i].toString());
        }
        Log.println(level, tag,"...Done");
    }
}
