// Stand-in (a small working replacement) for Google Play services' MessageEvent, written for this
// project: a message as a WearableListenerService receives it.
package com.google.android.gms.wearable;

public final class MessageEvent {

    private final int mRequestId;
    private final String mPath;
    private final byte[] mData;
    private final String mSourceNodeId;

    MessageEvent(int requestId, String path, byte[] data, String sourceNodeId) {
        mRequestId = requestId;
        mPath = path;
        mData = data;
        mSourceNodeId = sourceNodeId;
    }

    public int getRequestId() {
        return mRequestId;
    }

    public String getPath() {
        return mPath;
    }

    public byte[] getData() {
        return mData;
    }

    public String getSourceNodeId() {
        return mSourceNodeId;
    }

    @Override
    public String toString() {
        return "MessageEvent{" + mPath + ", " + (mData == null ? 0 : mData.length) + " bytes, from "
                + mSourceNodeId + "}";
    }
}
