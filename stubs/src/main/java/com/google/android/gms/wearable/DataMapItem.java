// Stand-in (a small working replacement) for Google Play services' DataMapItem, written for this
// project: a data item's bytes read back as a DataMap (assets included).
package com.google.android.gms.wearable;

public final class DataMapItem {

    private final DataMap mDataMap;

    private DataMapItem(DataMap dataMap) {
        mDataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(DataMap.fromByteArray(dataItem.getData()));
    }

    public DataMap getDataMap() {
        return mDataMap;
    }
}
