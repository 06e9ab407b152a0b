// Stand-in (a small working replacement) for Google Play services' Result, written for this
// project: anything a PendingResult delivers carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
