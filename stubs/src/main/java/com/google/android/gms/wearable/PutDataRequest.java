// Stand-in (a small working replacement) for Google Play services' PutDataRequest, written for
// this project: the path and bytes of a data item to be put by DataApi.putDataItem.
package com.google.android.gms.wearable;

public final class PutDataRequest {

    final String path;
    final byte[] data;

    PutDataRequest(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }
}
