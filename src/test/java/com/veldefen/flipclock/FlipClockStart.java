package com.veldefen.flipclock;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.support.wearable.watchface.BitmapSurfaceHolder;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;
import com.veldefen.flipclock.stubs.WeatherStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;

/**
 * Starts the app here, doing the host's part only: Robolectric is Android, the watch is a 320x320
 * bitmap. Run with {@code mvn -q test -Dtest=FlipClockStart}; the name keeps it out of plain
 * {@code mvn test}.
 */
@RunWith(RobolectricTestRunner.class)
public class FlipClockStart {
    /**
     * Given on a scale of 100, so the face should show 87%.
     */
    static final int BATTERY_LEVEL = 87;
    static final double LATITUDE = 52.2297;
    static final double LONGITUDE = 21.0122;

    @Test
    public void run() throws Exception {
        // The simulated clock starts at 1970; the face reads it, so it is set to the real time.
        SystemClock.setCurrentTimeMillis(Calendar.getInstance().getTimeInMillis());
        // Started before anything boots and stopped only at the end.
        WeatherStandIn weather = new WeatherStandIn();
        weather.start();
        // Built after the clock is set; its constructor resets the app's statics and connects the
        // data-layer client.
        AndroidHost host = new AndroidHost();
        giveDevice(host);

        // Delivered like a real boot; settle then runs whatever the app starts in answer.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();

        FlipClockWatchFaceService face = Robolectric.buildService(FlipClockWatchFaceService.class).create().get();
        // The engine is driven by hand in the order the system calls it: create, insets, then
        // visible.
        CanvasWatchFaceService.Engine engine = ((CanvasWatchFaceService) face).onCreateEngine();
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(320, 320);
        engine.onCreate(holder);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.onVisibilityChanged(true);
        host.settle();
        // As the phone's settings screen would: the lower line shows the batteries and the weather.
        DataMap settings = new DataMap();
        settings.putString("SHOW_TEXTS_L", "batteries and weather");
        // The first connected node stands for the watch.
        String node = Wearable.NodeApi.getConnectedNodes(host.client).await().getNodes().get(0).getId();
        Wearable.MessageApi.sendMessage(host.client, node, "/watch_face_config/flip", settings.toByteArray());
        // Runs in one-second steps, so alarms due within three minutes fire and their work
        // settles.
        host.advance(Duration.ofMinutes(3));

        File png = new File("target/flipclock-face.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 is ignored for PNG, which is lossless.
            holder.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.printf("Face time: %02d:%02d%n", face.mHour, face.mMinutes);
        System.out.println("Phone battery on the face: " + face.mPhoneBattery + "% (device gave " + BATTERY_LEVEL + "%)");
        System.out.println("Weather on the face: " + face.mWeatherShort + " / " + face.mWeatherDesc + ", "
                + Math.round(face.mWeatherTemp - 273.15f) + " C at " + face.mWeatherLoc);
        System.out.println("Frame written to " + png.getAbsolutePath());
        weather.stop();
    }

    /** What a phone and a watch have: a battery level and a location fix. */
    static void giveDevice(AndroidHost host) {
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, BATTERY_LEVEL)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        host.giveFix(LATITUDE, LONGITUDE);
    }
}
