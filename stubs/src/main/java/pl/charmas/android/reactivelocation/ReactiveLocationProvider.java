/*
 * Stand-in for the ReactiveLocationProvider library's
 * pl.charmas.android.reactivelocation.ReactiveLocationProvider, written for this project (the
 * library is not served by the registries here). It answers a LocationRequest from Android's own
 * LocationManager and hands the fix out through the real rxjava 1 Observable.
 */
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.subscriptions.Subscriptions;

public class ReactiveLocationProvider {

    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    /**
     * On subscribe: the last known fix of the first enabled provider (in the request's priority
     * order) that has one, then completion; when none has one, up to numUpdates fixes from the
     * first enabled provider, delivered on the main looper, then completion (the listener is
     * removed then, or on unsubscribe); an error when no provider is enabled.
     */
    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        return Observable.unsafeCreate(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                try {
                    subscribe(request, subscriber);
                } catch (RuntimeException e) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(e);
                    }
                }
            }
        });
    }

    private void subscribe(LocationRequest request, final Subscriber<? super Location> subscriber) {
        final LocationManager lm =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            subscriber.onError(new IllegalStateException("no LocationManager"));
            return;
        }

        List<String> enabled = new ArrayList<>();
        for (String provider : providersFor(request.getPriority())) {
            if (lm.isProviderEnabled(provider)) {
                enabled.add(provider);
            }
        }
        if (enabled.isEmpty()) {
            subscriber.onError(new IllegalStateException("no location provider is enabled"));
            return;
        }

        // A cached fix ends the stream here; the library's getUpdatedLocation relays only fresh
        // fused updates and never emits the last known fix.
        for (String provider : enabled) {
            Location last = lm.getLastKnownLocation(provider);
            if (last != null) {
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(last);
                    subscriber.onCompleted();
                }
                return;
            }
        }

        final int wanted = request.getNumUpdates();
        if (wanted <= 0) {
            subscriber.onCompleted();
            return;
        }
        final LocationListener listener = new LocationListener() {
            private int received;

            @Override
            public void onLocationChanged(Location location) {
                if (subscriber.isUnsubscribed()) {
                    lm.removeUpdates(this);
                    return;
                }
                received++;
                subscriber.onNext(location);
                if (received >= wanted) {
                    lm.removeUpdates(this);
                    subscriber.onCompleted();
                }
            }
        };
        subscriber.add(Subscriptions.create(() -> lm.removeUpdates(listener)));
        if (subscriber.isUnsubscribed()) {
            return;
        }
        // Fixes come no more often than the request's fastest interval.
        lm.requestLocationUpdates(enabled.get(0), request.getFastestInterval(), 0f, listener,
                Looper.getMainLooper());
    }

    private static String[] providersFor(int priority) {
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            case LocationRequest.PRIORITY_LOW_POWER:
                return new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
            case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
            default:
                return new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        }
    }
}
