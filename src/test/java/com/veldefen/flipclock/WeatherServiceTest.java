/*
 * Runs WeatherServiceStart under Robolectric, with AndroidHost playing the phone and its clock and
 * standIn answering the weather requests. Each test sets preferences, location providers or
 * standIn's state, then starts the service or sends it a ping. It lets the host settle or advance
 * time, and checks how many requests reached each host, what the flip_settings preferences hold
 * and what DataMap the watch received. Expected values come from replaying the service's last
 * request against standIn, so they match what the service parsed. tearDown undoes the default-zone
 * change that the Yahoo test makes.
 */
package com.veldefen.flipclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;
import com.veldefen.flipclock.stubs.WeatherStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** WeatherServiceStart against the weather stand-in, as the phone runs it. */
@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {
    /**
     * Host name passed to standIn.getRequestCount to count only OpenWeather requests.
     */
    private static final String OW = "api.openweathermap.org";
    /**
     * Captured before any test runs, so tearDown can put back the default zone that the Yahoo test
     * replaces; otherwise later tests in the same JVM would run in the shifted zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private WeatherStandIn standIn;
    private AndroidHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        standIn = new WeatherStandIn(); // first TLS use in the JVM
        standIn.start();
        host = new AndroidHost();
        // Mode 0 is MODE_PRIVATE; this is the file the service writes its weather values into.
        prefs = host.app.getSharedPreferences("flip_settings", 0);
        // Default fix for every test; rounded to one decimal it gives the place name "Lat 52.2 Lon
        // 21.0" that several tests expect.
        host.giveFix(52.2297, 21.0122);
    }

    @After
    public void tearDown() {
        standIn.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void pingWithWeatherDownloadsOpenWeatherForTheFixIntoSettingsAndWatch() throws Exception {
        DataMap ping = new DataMap();
        // Both flags are needed for this ping to ask for weather; the message goes to the
        // watch-face config path as the watch would send it.
        ping.putBoolean("ping_to_companion", true);
        ping.putBoolean("ping_to_companion_weather", true);
        Wearable.MessageApi.sendMessage(host.client, "local-flip-node", "/watch_face_config/flip", ping.toByteArray());
        host.settle();

        assertEquals(1, standIn.getRequestCount(OW));
        assertTrue(standIn.getLastRequest(), standIn.getLastRequest().contains("lat=52.2297&lon=21.0122"));
        // Asking standIn again for the same path returns the JSON the service parsed, so the
        // expected values need no copy of it here.
        JSONObject ow = new JSONObject(replayLast("http://"));
        JSONObject weather = ow.getJSONArray("weather").getJSONObject(0);
        float kelvin = (float) ow.getJSONObject("main").getDouble("temp");
        assertEquals("Lat 52.2 Lon 21.0", prefs.getString("flip_weather_loc", null));
        // Preferences keep the kelvin value truncated to an int (283.7 gives 283), while the watch
        // gets the float.
        assertEquals((int) kelvin, prefs.getInt("flip_weather_temp", 0));
        assertEquals(weather.getString("description"), prefs.getString("flip_weather_desc", null));
        assertEquals(weather.getString("main"), prefs.getString("flip_weather_short_desc", null));
        assertNotNull(prefs.getString("flip_weather_when", null));

        DataMap watch = host.watchConfig();
        assertEquals(weather.getString("description"), watch.getString("flip_weather_desc"));
        assertEquals(weather.getString("main"), watch.getString("flip_weather_short_desc"));
        assertEquals("Lat 52.2 Lon 21.0", watch.getString("flip_weather_loc"));
        assertEquals(kelvin, watch.getFloat("flip_weather_temp"), 0.001f);
        // OpenWeather gives epoch seconds; the watch receives milliseconds.
        assertEquals(ow.getJSONObject("sys").getLong("sunrise") * 1000, watch.getLong("flip_weather_sunrise"));
        assertEquals(ow.getJSONObject("sys").getLong("sunset") * 1000, watch.getLong("flip_weather_sunset"));

        assertNotNull(host.service(WeatherServiceStart.class));
        // Six seconds passes the 5.25 s stop delay named in the message below.
        host.advance(Duration.ofSeconds(6));
        assertNull("stops itself 5.25 s after sending", host.service(WeatherServiceStart.class));
    }

    @Test
    public void yrNoTakesTemperatureAndSymbolFromItsXmlAndPlaceFromOpenWeather() throws Exception {
        prefs.edit().putString("flip_w_provider", "YR.no (english only)").commit();
        // The YR path also asks OpenWeather once, which supplies the place name.
        host.startService(WeatherServiceStart.class);

        assertEquals(1, standIn.getRequestCount("api.yr.no"));
        assertEquals(1, standIn.getRequestCount(OW));
        String xml = replayLast("http://");
        float celsius = Float.parseFloat(find(xml, "<temperature [^>]*value=\"([-0-9.]+)\""));
        assertEquals("2", find(xml, "<symbol [^>]*number=\"(\\d+)\"")); // LightCloud at this position
        // Celsius becomes kelvin and is truncated: 3.4 gives 276.55, stored as 276.
        assertEquals((int) (celsius + 273.15f), prefs.getInt("flip_weather_temp", 0));
        // Symbol 2 is stored as "Few clouds" in both the long and the short description.
        assertEquals("Few clouds", prefs.getString("flip_weather_desc", null));
        assertEquals("Few clouds", prefs.getString("flip_weather_short_desc", null));
        assertEquals("Lat 52.2 Lon 21.0", prefs.getString("flip_weather_loc", null));
        assertEquals(celsius + 273.15f, host.watchConfig().getFloat("flip_weather_temp"), 0.01f);
    }

    @Test
    public void yahooOverHttpsConvertsFahrenheitAndSunTimesOfThePlace() throws Exception {
        // Calendar reads the real clock: the device is put in a zone where it is afternoon now (same
        // date as UTC), at a place whose local time is that zone, so the run does not depend on the hour.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Offset is 17 minus the UTC hour, clamped to -11..12: at 09 UTC it is +8 (17:00 local),
        // at 23 UTC -6 (17:00), at 00 UTC +12 (noon).
        int z = Math.max(-11, Math.min(12, 17 - utcHour));
        // Zero becomes -1, so the zone is never UTC itself.
        z = z == 0 ? -1 : z;
        ZoneOffset offset = ZoneOffset.ofHours(z);
        TimeZone.setDefault(TimeZone.getTimeZone(offset));
        // Fifteen degrees of longitude per hour of offset puts the fix inside the zone, e.g. +8
        // gives longitude 120.
        host.giveFix(48.5, 15.0 * z);
        prefs.edit().putString("flip_w_provider", "Yahoo (english only)").commit();
        host.startService(WeatherServiceStart.class);

        assertEquals(1, standIn.getRequestCount(WeatherStandIn.YAHOO_HOST));
        // Yahoo is requested over HTTPS, so the replay must use the same scheme.
        JSONObject channel = new JSONObject(replayLast("https://")).getJSONObject("query")
                .getJSONObject("results").getJSONObject("channel");
        JSONObject condition = channel.getJSONObject("item").getJSONObject("condition");
        assertEquals("F", channel.getJSONObject("units").getString("temperature"));
        // Fahrenheit to kelvin: 50 F gives 18 / 1.8 = 10 C, then 283.15 K, stored as 283.
        float kelvin = (condition.getInt("temp") - 32) / 1.8f + 273.15f;
        assertEquals((int) kelvin, prefs.getInt("flip_weather_temp", 0));
        assertEquals(condition.getString("text"), prefs.getString("flip_weather_desc", null));
        // With Yahoo the place name comes from its city, not from OpenWeather's coordinate name.
        assertEquals(channel.getJSONObject("location").getString("city"), prefs.getString("flip_weather_loc", null));

        DataMap watch = host.watchConfig();
        assertEquals(kelvin, watch.getFloat("flip_weather_temp"), 0.01f);
        String rise = channel.getJSONObject("astronomy").getString("sunrise");
        String set = channel.getJSONObject("astronomy").getString("sunset");
        // The watch reads sunrise and sunset as epoch ms (as OpenWeather's are sent); the seconds are the run's own.
        assertEquals("sunrise/sunset " + rise + "/" + set + " in " + offset,
                epochMs(rise, offset) / 60000 + "/" + epochMs(set, offset) / 60000,
                watch.getLong("flip_weather_sunrise") / 60000 + "/" + watch.getLong("flip_weather_sunset") / 60000);
    }

    @Test
    public void staticLocationAsksForItsPositionAndKeepsItsName() throws Exception {
        // A static location replaces the fix; its stored coordinates are floats.
        prefs.edit().putBoolean("fl2_s_loc", true).putString("me2_s_loc_val", "Berlin, DE")
                .putFloat("fl2_g_lat", 52.52f).putFloat("fl2_g_lon", 13.405f).commit();
        host.startService(WeatherServiceStart.class);

        assertEquals(1, standIn.getRequestCount(OW));
        // The float 52.52f widens to a double with extra digits, so the regex allows any digits
        // after 52.52 and 13.40.
        assertTrue(standIn.getLastRequest(), standIn.getLastRequest().matches(".*lat=52\\.52\\d*&lon=13\\.40\\d*&.*"));
        JSONObject ow = new JSONObject(replayLast("http://"));
        // OpenWeather still names the place by its coordinates, yet the service keeps "Berlin",
        // the part of the static name before the comma.
        assertEquals("Lat 52.5 Lon 13.4", ow.getString("name"));
        assertEquals("Berlin", prefs.getString("flip_weather_loc", null));
        assertEquals("Berlin", host.watchConfig().getString("flip_weather_loc"));
        assertEquals((int) ow.getJSONObject("main").getDouble("temp"), prefs.getInt("flip_weather_temp", 0));
    }

    @Test
    public void tooSoonAfterTheLastSendStopsWithoutARequest() throws Exception {
        // A last-send stamp of now makes the service stop at once.
        prefs.edit().putLong("f_wsrt", Calendar.getInstance().getTimeInMillis()).commit();
        host.startService(WeatherServiceStart.class);
        assertNull(host.service(WeatherServiceStart.class));
        assertEquals(0, standIn.getRequestCount());
        assertFalse(prefs.contains("flip_weather_desc"));

        // A stamp six seconds old lets the request through.
        prefs.edit().putLong("f_wsrt", Calendar.getInstance().getTimeInMillis() - 6000).commit();
        host.startService(WeatherServiceStart.class);
        assertEquals(1, standIn.getRequestCount());
        assertTrue(prefs.contains("flip_weather_desc"));

        host.startService(WeatherServiceStart.class); // the send has just stamped f_wsrt
        assertNull(host.service(WeatherServiceStart.class));
        assertEquals(1, standIn.getRequestCount());
    }

    @Test
    public void serverDownRetriesEveryFiveMinutesThreeTimesThenStops() throws Exception {
        standIn.stop();
        host.startService(WeatherServiceStart.class);
        // Three retries five minutes apart end at 900 s, so at 899 s the service is still waiting.
        host.advance(Duration.ofSeconds(899));
        assertNotNull("waits for its third retry", host.service(WeatherServiceStart.class));
        host.advance(Duration.ofSeconds(2));
        assertNull("gives up after the third retry", host.service(WeatherServiceStart.class));
        assertFalse(prefs.contains("flip_weather_desc"));
    }

    @Test
    public void retrySucceedsWhenTheServerIsBack() throws Exception {
        standIn.stop();
        host.startService(WeatherServiceStart.class);
        // Still inside the first five-minute wait; nothing has been stored.
        host.advance(Duration.ofSeconds(250));
        assertNotNull(host.service(WeatherServiceStart.class));
        assertFalse(prefs.contains("flip_weather_desc"));
        standIn.start();
        host.advance(Duration.ofSeconds(49));
        // At 299 s no retry has run yet; the attempt made while standIn was down was not counted.
        assertEquals(0, standIn.getRequestCount());
        host.advance(Duration.ofSeconds(2));
        // The first retry, at 300 s, reaches the restarted standIn.
        assertEquals(1, standIn.getRequestCount(OW));
        assertEquals("Lat 52.2 Lon 21.0", prefs.getString("flip_weather_loc", null));
        assertEquals("Lat 52.2 Lon 21.0", host.watchConfig().getString("flip_weather_loc"));
        // Same 5.25 s stop delay after the send.
        host.advance(Duration.ofSeconds(6));
        assertNull(host.service(WeatherServiceStart.class));
    }

    @Test
    public void failedLocationMovesOnToTheNextTryAndWithoutAnyFixStops() throws Exception {
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER, LocationManager.GPS_PROVIDER}) {
            // With every provider off, no location try can succeed.
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        host.startService(WeatherServiceStart.class);
        // Eleven seconds covers every try the service makes before it stops.
        host.advance(Duration.ofSeconds(11));
        assertNull("stops when no try finds a fix", host.service(WeatherServiceStart.class));
        assertEquals(0, standIn.getRequestCount());

        // Only GPS has a fix: the first try, at low power, fails; the second one finds it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1371);
        fix.setLongitude(11.5754);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);
        host.startService(WeatherServiceStart.class);
        // The second try, not limited to low power, gets the GPS fix within six seconds.
        host.advance(Duration.ofSeconds(6));
        assertEquals(1, standIn.getRequestCount(OW));
        assertTrue(standIn.getLastRequest(), standIn.getLastRequest().contains("lat=48.1371&lon=11.5754"));
    }

    /** What the stand-in answers to the app's last request, asked again. */
    private String replayLast(String scheme) throws Exception {
        // The last request is the host, a space, then the path and query; the rest is appended
        // straight after the host, so it must start with the path's slash.
        String[] last = standIn.getLastRequest().split(" ", 2);
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL(scheme + last[0] + last[1]).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // No match fails the test with the regex as its message; otherwise group 1 is returned.
        assertTrue(regex, m.find());
        return m.group(1);
    }

    /** "h:mm am" today, in the given zone, as epoch ms. */
    private static long epochMs(String hm, ZoneOffset offset) {
        // Upper-casing is needed because the pattern with Locale.US parses only "AM"/"PM"; "7:42
        // pm" becomes 19:42.
        LocalTime t = LocalTime.parse(hm.toUpperCase(Locale.US), DateTimeFormatter.ofPattern("h:mm a", Locale.US));
        // Today's date is taken in the given offset, which the Yahoo test chose so it equals the
        // UTC date.
        return ZonedDateTime.of(LocalDate.now(offset), t, offset).toInstant().toEpochMilli();
    }
}
