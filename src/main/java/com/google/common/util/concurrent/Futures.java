/*
 * Attaches a success-or-failure callback to a listenable future. addCallback wraps the callback in
 * CallbackListener and registers that listener, to run on the given executor once the future
 * completes. When the listener runs, it reads the outcome through getDone and routes it to exactly
 * one callback method. getDone requires the future to be complete already and reads it with an
 * interrupt-ignoring get.
 */
package com.google.common.util.concurrent;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public abstract class Futures extends GwtFuturesCatchingSpecialization {

    public static void addCallback(
            ListenableFuture listenableFuture, FutureCallback futureCallback, Executor executor) {
        // A null callback fails here, when the callback is registered, rather than later on the
        // executor's thread when the listener runs.
        Preconditions.checkNotNull(futureCallback);

        listenableFuture.addListener(
                new CallbackListener(listenableFuture, futureCallback), executor);
    }


    /**
     * Runs once the future completes and hands its outcome to the callback, calling exactly one of
     * onFailure or onSuccess.
     */
    private static final class CallbackListener implements Runnable {
        final Future future;
        final FutureCallback callback;

        CallbackListener(Future future, FutureCallback callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            Object result;
            try {
                result = getDone(future);
            } catch (ExecutionException e) {
                // The callback gets the cause the future failed with, not the ExecutionException
                // wrapper around it.
                callback.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                // Anything thrown by the get itself, such as a CancellationException for a
                // cancelled future, is handed on as it is.
                callback.onFailure(e);
                return;
            }
            // Called outside the try so that an exception from the success path is not reported as a failure
            callback.onSuccess(result);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(callback).toString();
        }
    }

    /**
     * Used from the listener, which runs after completion, so isDone is expected to hold here.
     */
    public static Object getDone(Future future) throws ExecutionException {
        // If the future is not done, this throws IllegalStateException naming the future, so the
        // get below never has to wait for a result.
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }
}
