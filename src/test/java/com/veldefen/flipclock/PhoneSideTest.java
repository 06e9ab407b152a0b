/*
 * Drives the phone-side code under Robolectric through an AndroidHost that supplies the
 * application, a wearable client and the config the watch sees. Each test triggers the code by a
 * data-layer message, a broadcast or a direct service start. It then checks which services run,
 * which alarms are scheduled, what is stored in the phone preferences and what reached the watch
 * config. The helpers read that state from Robolectric shadows. host.settle and idle run queued
 * looper work so receivers and services act before an assertion, and host.advance moves the clock
 * so delayed stops and alarms fire.
 */
package com.veldefen.flipclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Phone side: each job once through the data layer and the host, then its rules. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSideTest {
    /**
     * Node and path that every test message is addressed to; the watch-side listener test sends to
     * the same pair.
     */
    private static final String NODE = "local-flip-node";
    private static final String PATH = "/watch_face_config/flip";
    /**
     * Bluetooth adapter state-change action as a literal; the change tests use it as their example
     * of a change that is not airplane mode.
     */
    private static final String BT_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";

    private AndroidHost host;
    private Application app;

    @Before
    public void setUp() {
        host = new AndroidHost();
        app = host.app;
    }

    /**
     * Puts one boolean into a DataMap and sends its bytes from the host client; the receiver's
     * effects appear only after a later settle or idle.
     */
    private void message(String key, boolean value) {
        DataMap map = new DataMap();
        map.putBoolean(key, value);
        Wearable.MessageApi.sendMessage(host.client, NODE, PATH, map.toByteArray());
    }

    /**
     * The phone preferences file that holds f_isab, Bat_Lev_Min, the weather hour, interval and
     * enabled flag.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("flip_settings", Context.MODE_PRIVATE);
    }

    /**
     * Level and scale are sent raw, so a call such as battery(150, 200) exercises the scaling to
     * 75 percent; the status is always charging.
     */
    private void battery(int level, int scale) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", scale).putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        host.settle();
    }

    /** Delays from now of the alarms that start the given service, in the order scheduled. */
    private List<Long> alarms(Class<?> service) {
        // Each delay is measured from SystemClock.elapsedRealtime, so expected values are
        // milliseconds from now, e.g. 30_000 for an alarm 30 s ahead.
        List<Long> delays = new ArrayList<>();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // The service is identified by the component class of the intent saved in the alarm's
            // PendingIntent; alarms that start other services are skipped.
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                delays.add(alarm.triggerAtTime - SystemClock.elapsedRealtime());
            }
        }
        // A null comparator sorts by natural order, so the list is ascending and can be compared
        // with a fixed expected list.
        delays.sort(null);
        return delays;
    }

    /** Whether the app asked for the service since the last call; the recorded starts are dropped. */
    private boolean asked(Class<?> service) {
        boolean found = false;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            // The result is or-ed over every recorded start, so one match is enough; clearing
            // afterwards gives each call its own window.
            found |= service.getName().equals(intent.getComponent().getClassName());
        }
        shadowOf(app).clearStartedServices();
        return found;
    }

    private boolean batteryInfoRegistered() {
        // Only a BatteryInfo instance among the receivers that match a battery-changed intent
        // counts.
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED))) {
            if (r instanceof BatteryInfo) return true;
        }
        return false;
    }

    private void idle() {
        // Runs queued main-looper tasks without moving the clock, so messages and broadcasts are
        // handled while delayed work stays pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pingStartsBatteryServiceAndCancelsRequestAlarms() {
        // Request alarms are scheduled first so the ping can be seen cancelling them.
        AlarmsHelper.startRequestFromWatchAlarms(app);
        message("ping_to_companion", true);
        host.settle();
        assertNotNull(host.service(BatteryService.class));
        assertTrue(alarms(RequestAnswer.class).isEmpty());
        assertTrue(Tools.isPingReceived(app));
    }

    @Test // unregister
    public void unregisterStopsWeatherAlarmBatteryServiceAndRequestAlarms() {
        host.startService(BatteryService.class);
        AlarmsHelper.startRequestFromWatchAlarms(app);
        AlarmsHelper.startWeatherDownloading(app);
        // Scheduling weather downloads also asks for the service at once; asked confirms that and
        // clears the record before the unregister message.
        assertTrue(asked(WeatherServiceStart.class));
        message("ping_to_companion_unregister", true);
        host.settle();
        assertNull(host.service(BatteryService.class));
        assertTrue(alarms(RequestAnswer.class).isEmpty());
        assertTrue(alarms(WeatherServiceStart.class).isEmpty());
    }

    /** Sends a weather ping with the stored hour at now + offset hours; true when a download was asked for. */
    private boolean weatherPing(int offset) {
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Adding 24 before the modulo keeps the hour in 0..23: at hour 1 with offset -3 this
        // stores (1 - 3 + 24) % 24 = 22, so the due check must count hours across midnight.
        prefs().edit().putInt("flip_weather_hour", (now + offset + 24) % 24).commit();
        message("ping_to_companion_weather", true);
        idle();
        return asked(WeatherServiceStart.class);
    }

    @Test // weather due when more hours than the interval have passed, across midnight too
    public void weatherPingDownloadsOnlyWhenDueAndEnabled() {
        // With no hour stored, the ping downloads at once and schedules a repeating alarm whose
        // interval is checked as the 2-hour default.
        message("ping_to_companion_weather", true); // no hour stored yet
        idle();
        assertTrue(asked(WeatherServiceStart.class));
        assertEquals(2 * 3600_000L, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().get(0).interval);
        // With the default 2-hour interval, an hour stored 2 hours ago is not due and one 3 hours
        // ago is, so strictly more than the interval must have passed.
        assertFalse(weatherPing(-2));
        assertTrue(weatherPing(-3));
        // An interval of 4 moves the threshold: 4 hours is not due, 5 is.
        prefs().edit().putInt("flip_interval_wea_key", 4).commit();
        assertFalse(weatherPing(-4));
        assertTrue(weatherPing(-5));
        // With weather disabled, even an hour stored 12 hours ago asks for nothing.
        prefs().edit().putBoolean("flip_is_weather_enabled", false).commit();
        assertFalse(weatherPing(-12));
        // The plain ping is sent and weather is re-enabled before idle runs, so a weather start
        // here could only come from the plain ping.
        message("ping_to_companion", true); // a plain ping asks for no weather
        prefs().edit().putBoolean("flip_is_weather_enabled", true).commit();
        idle();
        assertFalse(asked(WeatherServiceStart.class));
    }

    @Test
    public void batteryChangeWhileBatteryServiceRunsReachesWatchAndIsRecorded() {
        host.startService(BatteryService.class);
        battery(42, 100);
        // Level 42 of 100 reaches the watch with the charging status and is stored as Bat_Lev_Min.
        assertEquals(42, host.watchConfig().getInt("flip_key_level", -1));
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, host.watchConfig().getInt("flip_key_status", -1));
        assertEquals(42, prefs().getInt("Bat_Lev_Min", 0));
        // Once BatteryService has stopped, a new reading no longer reaches the watch and 42 stays.
        app.stopService(new Intent(app, BatteryService.class));
        host.settle();
        battery(43, 100);
        assertEquals(42, host.watchConfig().getInt("flip_key_level", -1));
    }

    @Test // no resend of the level last sent unless f_isab; a level over 100 is scaled
    public void batteryInfoResendsOnlyAfterFlagAndScalesRawLevels() {
        // Seeding Bat_Lev_Min with 50 makes a reading of 50 a repeat, which is not sent.
        prefs().edit().putInt("Bat_Lev_Min", 50).commit();
        host.startService(BatteryService.class);
        battery(50, 100);
        assertFalse(host.watchConfig().containsKey("flip_key_level"));
        // f_isab forces the repeat out and is reset to false once used.
        prefs().edit().putBoolean("f_isab", true).commit();
        battery(50, 100);
        assertEquals(50, host.watchConfig().getInt("flip_key_level", -1));
        assertFalse(prefs().getBoolean("f_isab", true));
        host.advance(Duration.ofSeconds(1));
        // 150 of 200 is sent and stored as 75.
        battery(150, 200);
        assertEquals(75, host.watchConfig().getInt("flip_key_level", -1));
        assertEquals(75, prefs().getInt("Bat_Lev_Min", 0));

        // Another action, with no level sent yet, sends the device's battery, not an empty level.
        app.stopService(new Intent(app, BatteryService.class));
        host.settle();
        // Zero stands for no level sent yet; the sticky broadcast supplies the current battery,
        // which BatteryInfo reads when it receives a non-battery action such as boot.
        prefs().edit().putInt("Bat_Lev_Min", 0).commit();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 61)
                .putExtra("scale", 100).putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        new BatteryInfo().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        assertEquals(61, host.watchConfig().getInt("flip_key_level", -1));
        assertEquals(61, prefs().getInt("Bat_Lev_Min", 0));
    }

    @Test
    public void bootSetsFlagsSchedulesRequestsAndStopAndStartsAfterBootCheck() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Boot sets the resend flag and replaces the stored level with -2.
        assertTrue(prefs().getBoolean("f_isab", false));
        assertEquals(-2, prefs().getInt("Bat_Lev_Min", 0));
        // The four request alarms fire 30 s, 90 s, 4 min and 20 min from now; the single stop
        // alarm is the 3-minute one.
        assertEquals(List.of(30_000L, 90_000L, 240_000L, 1_200_000L), alarms(RequestAnswer.class));
        assertEquals(List.of(180_000L), alarms(AfterBootCheckStop.class));
        host.settle();
        assertNotNull(host.service(AfterBootCheck.class));
    }

    @Test
    public void changeSetsFlagClearsPingSchedulesAndStartsAfterBootCheck() {
        // The ping is marked received first so the change can be seen clearing it.
        Tools.savePingReceived(app, true);
        app.sendBroadcast(new Intent(BT_CHANGED));
        idle();
        assertTrue(prefs().getBoolean("f_isab", false));
        assertFalse(Tools.isPingReceived(app));
        // The change schedules the same four request alarms as boot and one stop alarm.
        assertEquals(4, alarms(RequestAnswer.class).size());
        assertEquals(1, alarms(AfterBootCheckStop.class).size());
        host.settle();
        assertNotNull(host.service(AfterBootCheck.class));
    }

    @Test // airplane mode gets the 180 s stop, any other change the 43200 s one, replacing each other
    public void changeStopIsShortForAirplaneModeAndLongOtherwise() {
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        idle();
        // Airplane mode schedules the stop at 180_000 ms, 3 minutes.
        assertEquals(List.of(180_000L), alarms(AfterBootCheckStop.class));
        app.sendBroadcast(new Intent(BT_CHANGED));
        idle();
        // A Bluetooth change afterwards leaves one stop alarm, at 43_200_000 ms, 12 hours, instead
        // of adding a second.
        assertEquals(List.of(43_200_000L), alarms(AfterBootCheckStop.class));
    }

    @Test
    public void afterBootCheckListensUntilItsStopAndAsksWatchOnlyWithoutPing() {
        host.startService(AfterBootCheck.class);
        // While AfterBootCheck runs, it keeps a BatteryInfo receiver registered.
        assertTrue(batteryInfoRegistered());
        Tools.savePingReceived(app, true);
        // With a ping already received, the stop ends AfterBootCheck and unregisters the receiver
        // without starting RequestAnswer.
        host.startService(AfterBootCheckStop.class);
        assertNull(host.service(AfterBootCheck.class));
        assertFalse(batteryInfoRegistered());
        assertNull(host.service(RequestAnswer.class));
        // The stop service itself is still running after 1000 ms and gone by 1250 ms.
        host.advance(Duration.ofMillis(1000));
        assertNotNull(host.service(AfterBootCheckStop.class));
        host.advance(Duration.ofMillis(250));
        assertNull(host.service(AfterBootCheckStop.class));

        // Without a received ping, the same stop starts RequestAnswer to ask the watch.
        Tools.savePingReceived(app, false);
        host.startService(AfterBootCheck.class);
        host.startService(AfterBootCheckStop.class);
        assertNull(host.service(AfterBootCheck.class));
        assertNotNull(host.service(RequestAnswer.class));
    }

    @Test
    public void requestAnswerAsksWatchAndStopsAfter5250ms() {
        host.startService(RequestAnswer.class);
        // RequestAnswer asks by setting f_rean in the watch config as soon as it starts.
        assertTrue(host.watchConfig().getBoolean("f_rean", false));
        // It still runs at 5000 ms and has stopped itself by 5250 ms.
        host.advance(Duration.ofMillis(5000));
        assertNotNull(host.service(RequestAnswer.class));
        host.advance(Duration.ofMillis(250));
        assertNull(host.service(RequestAnswer.class));
    }

    @Test
    public void sendBatteryDataServiceSendsItsExtrasToTheWatchAndStops() {
        // Status and level are taken from the intent extras, not from a battery reading.
        app.startService(new Intent(app, SendBatteryDataService.class)
                .putExtra("status", BatteryManager.BATTERY_STATUS_FULL).putExtra("level", 64));
        host.settle();
        assertEquals(64, host.watchConfig().getInt("flip_key_level", -1));
        assertEquals(BatteryManager.BATTERY_STATUS_FULL, host.watchConfig().getInt("flip_key_status", -1));
        assertNull(host.service(SendBatteryDataService.class));
    }

    @Test
    public void requestAlarmsFireRequestAnswerAndCancel() {
        AlarmsHelper.startRequestFromWatchAlarms(app);
        // A second start leaves four alarms, not eight, so it replaces the first set.
        AlarmsHelper.startRequestFromWatchAlarms(app);
        assertEquals(4, alarms(RequestAnswer.class).size());
        // After 30 s the earliest alarm fires, starts RequestAnswer and leaves three.
        host.advance(Duration.ofSeconds(30));
        assertNotNull(host.service(RequestAnswer.class));
        assertEquals(3, alarms(RequestAnswer.class).size());
        AlarmsHelper.stopRequestFromWatchAlarms(app);
        assertTrue(alarms(RequestAnswer.class).isEmpty());
    }

    @Test // a stop in a new process (no cached PendingIntents) cancels what a start scheduled
    public void stopsMatchStartsRequestCodesAfterProcessRestart() {
        AlarmsHelper.startRequestFromWatchAlarms(app);
        AlarmsHelper.startWeatherDownloading(app);
        shadowOf(app).clearStartedServices();
        AlarmsHelper.startAfterBootCheckStopQuick(app);
        // A new AndroidHost drops the app's static state while the alarm manager keeps its alarms,
        // so each stop must rebuild PendingIntents matching its start's to cancel them.
        new AndroidHost(); // the app's static state is gone, the alarms stay
        AlarmsHelper.stopRequestFromWatchAlarms(app);
        AlarmsHelper.stopWeatherDownloading(app);
        AlarmsHelper.stopAfterBootCheckStopQuick(app);
        assertTrue(alarms(RequestAnswer.class).isEmpty());
        assertTrue(alarms(WeatherServiceStart.class).isEmpty());
        assertTrue(alarms(AfterBootCheckStop.class).isEmpty());

        // The long stop is checked on its own, with a fresh host between start and stop.
        AlarmsHelper.startAfterBootCheckStopLong(app);
        new AndroidHost();
        AlarmsHelper.stopAfterBootCheckStopLong(app);
        assertTrue("stopAfterBootCheckStopLong left the long stop alarm", alarms(AfterBootCheckStop.class).isEmpty());
    }
}
