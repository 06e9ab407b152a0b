// Stand-in (a small working replacement) for Google Play services' DataEvent, written for this
// project: one change of a data item, as listeners receive it.
package com.google.android.gms.wearable;

public final class DataEvent {

    /**
     * Only changes are made here; Play services also reports deletions (TYPE_DELETED).
     */
    public static final int TYPE_CHANGED = 1;

    private final int mType;
    private final DataItem mDataItem;

    DataEvent(int type, DataItem dataItem) {
        mType = type;
        mDataItem = dataItem;
    }

    public int getType() {
        return mType;
    }

    public DataItem getDataItem() {
        return mDataItem;
    }
}
