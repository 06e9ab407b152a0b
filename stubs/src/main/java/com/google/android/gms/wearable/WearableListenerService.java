// Stand-in (a small working replacement) for Google Play services' WearableListenerService, written
// for this project. Subclasses override onMessageReceived and onDataChanged. The stand-in data
// layer finds them as the system would, through the app's manifest (a service with the
// com.google.android.gms.wearable.BIND_LISTENER action in this package), and for each delivery
// creates a fresh instance, attaches it to the application context, calls onCreate, the callback
// and onDestroy, all in one turn of the main looper.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class WearableListenerService extends Service {

    static final String BIND_LISTENER = "com.google.android.gms.wearable.BIND_LISTENER";

    /** One callback given to a listener service. */
    interface Call {
        void on(WearableListenerService service);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null here; the Play services class returns its own binder for BIND_LISTENER intents.
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    /** Gives a service made by reflection the application as its base context. */
    void attachToApplication(Context app) {
        attachBaseContext(app);
    }

    /** The class names of the app's listener services, as its manifest registers them. */
    static List<String> findListenerServices(Context app) {
        Intent intent = new Intent(BIND_LISTENER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        List<String> names = new ArrayList<>();
        if (found != null) {
            for (ResolveInfo info : found) {
                if (info.serviceInfo == null) {
                    continue;
                }
                String name = info.serviceInfo.name;
                names.add(name.startsWith(".") ? app.getPackageName() + name : name);
            }
        }
        return names;
    }

    /** Posts one delivery per listener service to the main looper. */
    static void post(final Context app, List<String> serviceClassNames, final Call call) {
        // Deliveries run on the main looper here; Play services calls these callbacks on a
        // background thread.
        Handler handler = new Handler(Looper.getMainLooper());
        for (final String className : serviceClassNames) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WearableListenerService service = create(className);
                    service.attachToApplication(app);
                    service.onCreate();
                    try {
                        call.on(service);
                    } finally {
                        service.onDestroy();
                    }
                }
            });
        }
    }

    private static WearableListenerService create(String className) {
        try {
            Class<?> cls = Class.forName(className, true, WearableListenerService.class.getClassLoader());
            return (WearableListenerService) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("cannot create listener service " + className, e);
        }
    }
}
