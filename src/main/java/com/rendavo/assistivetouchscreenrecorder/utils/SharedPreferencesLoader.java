/*
 * Loads a named SharedPreferences file on a single background thread and returns a Future for it,
 * first calling an optional listener with the result on that thread.
 */
package com.rendavo.assistivetouchscreenrecorder.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

class SharedPreferencesLoader {
    interface OnPrefsLoadedListener {
        void onPrefsLoaded(SharedPreferences preferences);
    }

    /**
     * A single thread runs the loads one at a time, in the order load is called.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public Future load(Context context, String name, OnPrefsLoadedListener listener) {
        LoadSharedPreferences loadSharedPreferences = new LoadSharedPreferences(context, name, listener);

        // The FutureTask is returned uncast, so callers cast the result of get to
        // SharedPreferences.
        FutureTask<SharedPreferences> future = new FutureTask<SharedPreferences>(loadSharedPreferences);
        executor.execute(future);

        return future;
    }


    private static class LoadSharedPreferences implements Callable<SharedPreferences> {
        private final Context context;
        private final String name;
        private final OnPrefsLoadedListener listener;

        LoadSharedPreferences(Context context, String name, OnPrefsLoadedListener listener) {
            this.context = context;
            this.name = name;
            this.listener = listener;
        }

        @Override
        public SharedPreferences call() {
            SharedPreferences sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);

            // The listener runs on the executor thread before the future completes, so a caller
            // blocked in get resumes only after it returns.
            if (listener != null)
                listener.onPrefsLoaded(sharedPreferences);

            return sharedPreferences;
        }
    }
}
