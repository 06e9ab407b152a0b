// Stand-in (a small working replacement) for Google Play services' MessageEvent, written for this
// project: a message as a WearableListenerService receives it.
package com.google.android.gms.wearable;

public final class MessageEvent {

    private final String mPath;
    private final byte[] mData;

    MessageEvent(String path, byte[] data) {
        mPath = path;
        mData = data;
    }

    public String getPath() {
        return mPath;
    }

    public byte[] getData() {
        return mData;
    }
}
