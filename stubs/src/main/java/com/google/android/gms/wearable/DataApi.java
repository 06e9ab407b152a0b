// Stand-in (a small working replacement) for Google Play services' DataApi, written for this
// project. Data items are stored per application by their Uri, wear://<node id><path>, the node
// being this app's own (see NodeApi). A put that changes an item's bytes notifies, in a later turn
// of the main looper, every DataListener added with a still-connected client and every
// WearableListenerService of the app; a put of the same bytes changes nothing and notifies nobody,
// as on the real data layer.
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

public final class DataApi {

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static final class DataItemResult implements Result {
        private final DataItem mDataItem;

        DataItemResult(DataItem dataItem) {
            mDataItem = dataItem;
        }

        /** The item, or null when there is none at that Uri (the status is still a success). */
        public DataItem getDataItem() {
            return mDataItem;
        }

        @Override
        public Status getStatus() {
            return new Status(0);
        }
    }

    public static final class GetFdForAssetResult implements Result {
        private final byte[] mData;

        GetFdForAssetResult(byte[] data) {
            mData = data;
        }

        /** The asset's bytes, or null when the asset had none. */
        public InputStream getInputStream() {
            return mData == null ? null : new ByteArrayInputStream(mData);
        }

        @Override
        public Status getStatus() {
            return mData != null ? new Status(0) : new Status(4005);
        }
    }

    DataApi() {
    }

    public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
        Wearable.Local local = Wearable.local(client.getContext());
        synchronized (local) {
            local.listeners.put(listener, client);
        }
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
        Wearable.Local local = Wearable.local(client.getContext());
        synchronized (local) {
            local.listeners.remove(listener);
        }
        return new PendingResult<>(new Status(0));
    }

    public PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri) {
        Wearable.Local local = Wearable.local(client.getContext());
        synchronized (local) {
            return new PendingResult<>(new DataItemResult(local.items.get(key(uri))));
        }
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final Context app = client.getContext();
        final Wearable.Local local = Wearable.local(app);
        final DataItem item = new DataItem(new Uri.Builder().scheme("wear")
                .authority(NodeApi.LOCAL_NODE.getId()).path(request.path).build(),
                request.data == null ? new byte[0] : request.data.clone());
        boolean changed;
        synchronized (local) {
            DataItem old = local.items.put(key(item.getUri()), item);
            changed = old == null || !Arrays.equals(old.getData(), item.getData());
        }
        if (changed) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (DataListener listener : local.connectedListeners()) {
                        listener.onDataChanged(changeOf(item));
                    }
                    WearableListenerService.post(app, WearableListenerService.findListenerServices(app),
                            new WearableListenerService.Call() {
                                @Override
                                public void on(WearableListenerService service) {
                                    service.onDataChanged(changeOf(item));
                                }
                            });
                }
            });
        }
        return new PendingResult<>(new DataItemResult(item));
    }

    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        // Reads the bytes the asset holds, and a null asset gives a failed status, unlike Play
        // services, which rejects a null asset.
        return new PendingResult<>(new GetFdForAssetResult(asset == null ? null : asset.bytes()));
    }

    private static DataEventBuffer changeOf(DataItem item) {
        return new DataEventBuffer(Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item)));
    }

    /** wear://<node>/<path>; a Uri without a node means this app's own node. */
    private static String key(Uri uri) {
        String node = uri.getAuthority() != null ? uri.getAuthority() : NodeApi.LOCAL_NODE.getId();
        return "wear://" + node + uri.getPath();
    }
}
