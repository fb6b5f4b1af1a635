/*
 * Routes job-queue log calls to Android Log under a settable tag, formatting each message with
 * String.format and its arguments.
 */
package com.talnetec.ixvaren.util.ui;

import android.util.Log;

import com.path.android.jobqueue.log.CustomLogger;

public class JobLogger implements CustomLogger {
    private String tag;

    public String getTag() {
        return tag;
    }

    public JobLogger(String tag) {
        this.tag = tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean isDebugEnabled() {
        // Debug output is always reported as enabled.
        return true;
    }

    @Override
    public void d(String text, Object... args) {
        Log.d(tag, String.format(text, args));
    }

    @Override
    public void e(Throwable t, String text, Object... args) {
        Log.e(tag, String.format(text, args), t);
    }

    @Override
    public void e(String text, Object... args) {
        Log.e(tag, String.format(text, args));
    }

}
