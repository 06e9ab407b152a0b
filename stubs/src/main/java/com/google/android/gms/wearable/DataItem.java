// Stand-in (a small working replacement) for Google Play services' DataItem, written for this
// project: a stored data item, its Uri (wear://<node id><path>) and its bytes (a DataMap's bytes
// when it was put through PutDataMapRequest).
package com.google.android.gms.wearable;

import android.net.Uri;

public final class DataItem {

    private final Uri mUri;
    private final byte[] mData;

    DataItem(Uri uri, byte[] data) {
        mUri = uri;
        mData = data;
    }

    public Uri getUri() {
        return mUri;
    }

    public byte[] getData() {
        return mData == null ? null : mData.clone();
    }
}
