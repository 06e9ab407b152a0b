// Stand-in (a small working replacement) for Google Play services' DataEventBuffer, written for
// this project: the events given to one onDataChanged call. close() empties it.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DataEventBuffer implements Iterable<DataEvent> {

    private final List<DataEvent> mEvents;

    DataEventBuffer(List<DataEvent> events) {
        mEvents = new ArrayList<>(events);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return new ArrayList<>(mEvents).iterator();
    }

    public void close() {
        mEvents.clear();
    }
}
