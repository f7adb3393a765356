// Stand-in for Google Play services' Task: an already finished local result. Success listeners run on the
// main looper when the task succeeded and never when it failed.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final boolean successful;
    private final TResult result;

    private Task(boolean successful, TResult result) {
        this.successful = successful;
        this.result = result;
    }

    /** Made by the stand-in services: a task that finished with this result. */
    public static <T> Task<T> succeeded(T result) {
        return new Task<>(true, result);
    }

    /** Made by the stand-in services: a task that finished unsuccessfully. */
    public static <T> Task<T> failed() {
        return new Task<>(false, null);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (successful) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }
        return this;
    }
}
