package com.talvotra.fixi.helpers;

import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskUtil {

    /**
     * Runs the task on the thread pool from Honeycomb on, so tasks do not wait for one another.
     */
    @SafeVarargs
    public static <T> void execute(AsyncTask<T, ?, ?> task, T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }
}
