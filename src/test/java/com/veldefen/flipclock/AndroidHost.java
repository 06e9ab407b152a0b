package com.veldefen.flipclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part under Robolectric, which only records service starts and stops: creates
 * the services the app starts, destroys those it stops or that stop themselves, keeps
 * ActivityManager's list of running services, and fires alarms as the simulated clock passes them
 * (Robolectric's simulated clock is one clock: a wall time set in 2026 is also the time since boot).
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name in start order; one controller per service, as Android keeps one
     * instance.
     */
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** A connected data-layer client, for whoever plays the other end of the watch link. */
    final GoogleApiClient client;
    /**
     * Grows across all starts, so each onStartCommand gets a new id.
     */
    private int startId;

    AndroidHost() {
        // The app keeps clients, alarms and flags in static fields; a new application starts clean.
        for (Class<?> type : new Class<?>[] {AlarmsHelper.class, AfterBootCheck.class, BatteryService.class,
                WeatherServiceStart.class, WatchFaceUtil.class, FlipClockWatchFaceService.class}) {
            // Resets each non-final static to its default: a one-element array of a primitive type
            // holds 0, false or '\0'; objects get null.
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    ReflectionHelpers.setStaticField(field, field.getType().isPrimitive()
                            ? Array.get(Array.newInstance(field.getType(), 1), 0) : null);
                }
            }
            try {
                // Robolectric drops "final" from instrumented statics; their initializers run again.
                RobolectricInternals.performStaticInitialization(type);
            } catch (IllegalArgumentException noStaticInitializer) {
                // nothing but defaults to restore
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // AsyncTasks run their background part at once, so a download ends before the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // blockingConnect waits at most 30 s for the data layer.
        client = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        client.blockingConnect(30, TimeUnit.SECONDS);
    }

    /** The config data item on the watch node, where messages on the config path are merged. */
    DataMap watchConfig() {
        DataItem item = Wearable.DataApi.getDataItem(client,
                Uri.parse("wear://local-flip-node/watch_face_config/flip")).await().getDataItem();
        // An absent item gives an empty DataMap.
        return item == null ? new DataMap() : DataMapItem.fromDataItem(item).getDataMap();
    }

    /** A last known fix from the network provider, as a phone has. */
    void giveFix(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // No GPS fix is given, so GPSTracker's GPS lookup returns null and it falls back to this
        // one.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current wall time, which under Robolectric is the simulated clock, so
        // the fix reads as fresh.
        fix.setTime(Calendar.getInstance().getTimeInMillis());
        // Enabled so GPSTracker.canGetLocation answers true.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // Null when the service is not running: never started or already destroyed.
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper, then the recorded starts and stops, until nothing is left to do. */
    void settle() {
        ShadowApplication shadow = shadowOf(app);
        // At most 200 rounds; a chain of starts that never settles stops here without failing.
        for (int round = 0; round < 200; round++) {
            // Idles first so posted work and broadcasts run before starts and stops are collected.
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = fireDueAlarms();
            // Iterates a copy, since destroy removes from the map.
            for (String name : new ArrayList<>(services.keySet())) {
                // Robolectric only marks stopSelf; destroying here lets the next start create a
                // fresh instance.
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    changed |= destroy(name);
                }
            }
            Intent intent;
            // Stops are applied before starts in each round, whatever order the app made them in.
            while ((intent = shadow.getNextStoppedService()) != null) {
                changed |= destroy(intent.getComponent().getClassName());
            }
            while ((intent = shadow.getNextStartedService()) != null) {
                start(intent);
                changed = true;
            }
            // Returns only after a round with no alarm, no stop and no start.
            if (!changed) {
                return;
            }
        }
    }

    /** Starts one of the app's services, as the system would on its intent, and settles. */
    void startService(Class<?> service) {
        // Goes through the app's startService so it takes the same recorded path as the app's own
        // starts.
        app.startService(new Intent(app, service));
        settle();
    }

    /** Lets the simulated clock run, a second at a time. */
    void advance(Duration duration) {
        // Steps of at most 1000 ms with a settle after each, so alarms fire within a second of
        // their time: 2500 ms runs as 1000, 1000, 500.
        for (long ms = duration.toMillis(); ms > 0; ms -= 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(ms, 1000)));
            settle();
        }
    }

    /**
     * Fires the alarms that are due, as Android does: a repeating alarm fires once however many
     * periods it missed, then keeps its period from now.
     */
    private boolean fireDueAlarms() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // RTC alarms compare with wall time, ELAPSED ones with time since boot; here both read
            // the one simulated clock.
            boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            long now = wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() > now) {
                continue;
            }
            if (alarm.getIntervalMs() > 0) {
                // The same operation replaces the old alarm. Done before send, so a receiver that
                // cancels or resets it keeps its change.
                alarmManager.setRepeating(alarm.getType(), now + alarm.getIntervalMs(), alarm.getIntervalMs(), alarm.operation);
            } else {
                // Removed before sending, so a one-shot alarm fires once.
                alarmManager.cancel(alarm.operation);
            }
            try {
                alarm.operation.send();
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            fired = true;
        }
        return fired;
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // Created only on the first start; later starts reuse the instance and only get
        // onStartCommand.
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
            // Listed as running before onStartCommand, so a service checking isMyServiceRunning
            // sees itself.
            updateRunning();
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private boolean destroy(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller == null) {
            return false;
        }
        // Unlisted before onDestroy, so code in onDestroy no longer sees the service running.
        updateRunning();
        controller.destroy();
        return true;
    }

    private void updateRunning() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            // Only the component is filled in; the other fields keep their defaults.
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }
}
