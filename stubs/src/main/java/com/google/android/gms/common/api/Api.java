// Stand-in (a small working replacement) for Google Play services' Api, written for this project:
// marks an API that a GoogleApiClient is built with (only Wearable.API exists here).
package com.google.android.gms.common.api;

public final class Api {

    public Api() {
    }
}
