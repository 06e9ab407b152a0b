// Stand-in (a small working replacement) for Google Play services' ResultCallback, written for this
// project: receives a PendingResult's result on the main looper.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
