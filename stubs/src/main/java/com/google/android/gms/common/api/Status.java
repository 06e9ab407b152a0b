// Stand-in (a small working replacement) for Google Play services' Status, written for this
// project: a status code (0 is success).
package com.google.android.gms.common.api;

/**
 * Only 0 counts as success here; in Play services any code of 0 or below does.
 */
public final class Status implements Result {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode == 0;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
