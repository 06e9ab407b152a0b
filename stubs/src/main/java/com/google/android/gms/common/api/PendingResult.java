// Stand-in (a small working replacement) for Google Play services' PendingResult, written for this
// project. The stand-in APIs do their work when called, so the result is already known: await()
// returns it on any thread, and setResultCallback() hands it to the callback in a later turn of the
// main looper, as the real one does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public R await() {
        return mResult;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}
