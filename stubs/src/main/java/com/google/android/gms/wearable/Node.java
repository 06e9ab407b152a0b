// Stand-in (a small working replacement) for Google Play services' Node, written for this project:
// a device of the Wear network. Here the only one is this same app (NodeApi.LOCAL_NODE).
package com.google.android.gms.wearable;

public final class Node {

    private final String mId;
    private final String mDisplayName;

    Node(String id, String displayName) {
        mId = id;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
