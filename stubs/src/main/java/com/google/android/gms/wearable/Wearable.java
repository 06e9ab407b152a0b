// Stand-in (a small working replacement) for Google Play services' Wearable, written for this
// project: the entry point to the stand-in data layer (API, DataApi, MessageApi, NodeApi). The
// layer's state (the data items and the DataApi listeners) is kept per application context, so an
// app (or a test's fresh Application) sees only its own.
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class Wearable {

    public static final Api API = new Api();
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    /**
     * State lives in memory per context and goes with it; Play services keeps data items across
     * process restarts.
     */
    private static final Map<Context, Local> LOCALS = new WeakHashMap<>();

    private Wearable() {
    }

    /** The data layer's state for one application. */
    static final class Local {
        /** Data items by their Uri, "wear://node/path". */
        final Map<String, DataItem> items = new LinkedHashMap<>();
        /** DataApi listeners and the client each was added with. */
        final Map<DataApi.DataListener, GoogleApiClient> listeners = new LinkedHashMap<>();
        /** The listeners whose client is still connected. */
        synchronized List<DataApi.DataListener> connectedListeners() {
            List<DataApi.DataListener> result = new ArrayList<>();
            for (Map.Entry<DataApi.DataListener, GoogleApiClient> e : listeners.entrySet()) {
                if (e.getValue().isConnected()) {
                    result.add(e.getKey());
                }
            }
            return result;
        }
    }

    static Local local(Context app) {
        synchronized (LOCALS) {
            Local local = LOCALS.get(app);
            if (local == null) {
                local = new Local();
                LOCALS.put(app, local);
            }
            return local;
        }
    }
}
