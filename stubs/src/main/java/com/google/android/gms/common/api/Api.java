// Stand-in (a small working replacement) for Google Play services' Api, written for this project:
// names an API that a GoogleApiClient is built with (only Wearable.API exists here).
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
