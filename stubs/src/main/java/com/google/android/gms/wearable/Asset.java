// Stand-in (a small working replacement) for Google Play services' Asset, written for this
// project: a blob kept in a DataMap. The stand-in keeps the bytes in the asset itself, so they
// travel with the DataMap's bytes and DataApi.getFdForAsset can read them back.
package com.google.android.gms.wearable;

public final class Asset {

    private final byte[] mData;

    private Asset(byte[] data) {
        mData = data;
    }

    public static Asset createFromBytes(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("Asset data cannot be null");
        }
        return new Asset(data.clone());
    }

    /** The asset's bytes (the stand-in's own accessor). */
    byte[] bytes() {
        return mData;
    }
}
