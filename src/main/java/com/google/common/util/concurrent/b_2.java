package com.google.common.util.concurrent;

import g5.h_2;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public abstract class b_2 extends c_2 {

    public static void a(
            ListenableFuture listenableFuture, FutureCallback futureCallback, Executor executor) {
        h_2.i(futureCallback);

        listenableFuture.addListener(
                new a_2(listenableFuture, futureCallback), executor);
    }


    /**
     * Runs once the future completes and hands its outcome to the callback, calling exactly one of
     * onFailure or onSuccess.
     */
    private static final class a_2 implements Runnable {
        final Future m;
        final FutureCallback n;

        a_2(Future m, FutureCallback n) {
            this.m = m;
            this.n = n;
        }

        @Override
        public void run() {
            Future future = this.m;
            Object result;
            try {
                result = b(future);
            } catch (ExecutionException e) {
                n.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                n.onFailure(e);
                return;
            }
            // Called outside the try so that an exception from the success path is not reported as a failure
            n.onSuccess(result);
        }

        @Override
        public String toString() {
            return g5.d_2.a(this).c(n).toString();
        }
    }

    /**
     * Used from the listener, which runs after completion, so isDone is expected to hold here.
     */
    public static Object b(Future future) throws ExecutionException {
        h_2.o(future.isDone(), "Future was expected to be done: %s", future);
        return e_2.a(future);
    }
}
