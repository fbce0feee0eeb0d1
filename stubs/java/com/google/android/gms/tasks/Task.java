// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks): the result of
// an asynchronous call. A TaskCompletionSource completes it; the listeners run on the main thread,
// at completion or, when added to a completed task, right after they are added.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        whenComplete(() -> {
            if (exception == null) {
                listener.onSuccess(result);
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        whenComplete(() -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        });
        return this;
    }

    private synchronized void whenComplete(Runnable listener) {
        if (complete) {
            mainHandler.post(listener);
        } else {
            pending.add(listener);
        }
    }

    synchronized void complete(TResult result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.complete = true;
        this.result = result;
        this.exception = exception;
        for (Runnable listener : pending) {
            mainHandler.post(listener);
        }
        pending.clear();
    }
}
