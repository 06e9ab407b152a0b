/*
 * Holds the shared constants and static helpers for the rest of the app: string keys, alarm id
 * numbers, lookup tables that turn weather text or codes into display labels, a table that names
 * drawable backgrounds, and a few small utilities. The tables live in public static fields that
 * stay null until initShorts or initWorlds runs, and each of those calls swaps in new maps.
 * composeEmail starts a mail activity with one fallback, and isMyServiceRunning asks
 * ActivityManager which services are running. savePingReceived and isPingReceived write and read
 * one boolean in the private preferences file named by SETTINGS_KEY.
 */
package com.veldefen.flipclock;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so callers use the class without creating an object and there is no
 * per-instance state to keep in step.
 */
public class Tools {

	/**
	 * Only the string values of these keys matter to stored data, not the field names, so changing
	 * a value means anything saved under the old text is no longer found under the new one.
	 */
	public static final String REQUEST_ANSWER = "f_rean";
	public static final String RRST = "flip_rrst";
	public static final String WSRT = "f_wsrt";

	public static final String USING_STEPS = "f_u_steps";
	public static final String USING_PBAT = "f_u_pbat";

	/**
	 * isMyServiceRunning passes this tag to every Log.d call it makes, so filtering logcat on it
	 * shows that method's start and its result.
	 */
	public static final String TAG = "FlipClock";
	public static final String PATH_WITH_FEATURE = "/watch_face_config/flip";

	/**
	 * These values share a common prefix, which keeps them apart from other keys kept in the same
	 * store.
	 */
	public static final String FONTS_WATCH = "flip_fonts_clock";
	public static final String FONTS_INFO = "flip_fonts_text";
	public static final String LITTLE_WORLD = "flip_lw_ic_v21";
	public static final String IMAGE_KEY = "flip_key_img_world_v2";

	public static final String CONC_FLAPS = "flip_conc_flaps";
	public static final String IS_DIM_CARD = "flip_isdimcard";
	public static final String IS_AFTER_BOOT = "f_isab";
	public static final String IS_AFTER_CHANGE = "f_change";
	public static final String IS_WAKE_ANIM = "flip_iswanim";
	public static final String IS_LEAD_ZERO = "flip_isleadzero";
	public static final String IS_MORE_VTX = "flip_ismorevtx";
	public static final String WEATHER_ISCELS = "flip_weather_iscels";
	public static final String PROVIDER_KEY = "flip_w_provider";
	public static final String KEY_ENABLE_WEATHER = "flip_is_weather_enabled";

    public static final String KEY_TINT = "flip_tint";
    public static final String KEY_GLOW = "flip_tint_glow";
    public static final String KEY_COLON = "flip_colon";

	public static final String INTERVAL_KEY = "flip_interval_wea_key";
	/**
	 * Used as the name of the private SharedPreferences file that both ping helpers open. If it is
	 * renamed, a new empty file is opened and isPingReceived returns false until savePingReceived
	 * runs again.
	 */
	public static final String SETTINGS_KEY = "flip_settings";
	public static final String LW_DIM = "flip_key_lw_dim";
	public static final String G_LAT = "fl2_g_lat";
	public static final String G_LON = "fl2_g_lon";
	public static final String S_LOC = "fl2_s_loc";
	public static final String S_LOC_VAL = "me2_s_loc_val";

	/**
	 * AlarmManager.INTERVAL_HOUR is 60 * 60 * 1000 = 3,600,000 milliseconds, so this default is
	 * one hour.
	 */
	public static final long DEF_INTERVAL_FOR_ALARMS = AlarmManager.INTERVAL_HOUR;
	public static final int DEF_INTERVAL_INT = 2;

	/**
	 * Needed because composeEmail may be called with a Context that is not an Activity, and
	 * starting an activity from such a context requires a new task.
	 */
	public static final int FLAG_FOR_APINTENT = Intent.FLAG_ACTIVITY_NEW_TASK;

	/**
	 * All four tables are null until initShorts or initWorlds has run, so reading one earlier
	 * throws a NullPointerException on get. Each init call assigns a new map, so a caller that
	 * kept the old reference keeps the old contents.
	 */
	public static Map<String, String> mShortWeather;
	public static Map<String, String> mShortWeatherYrno;
	public static Map<String, String> mLongWeatherYrno;
	/**
	 * Keys are R.drawable resource ids rather than strings, so a lookup must use the same
	 * generated id the drawable has in this build.
	 */
	public static Map<Integer, String> mWorlds;

	/**
	 * The seven values are all different, so no two of these constants can be mistaken for each
	 * other when one is used to tell alarms apart.
	 */
	public static final int ID_FOR_START_ALARM_W1 = 661;
	public static final int ID_FOR_START_ALARM_W2 = 662;
	public static final int ID_FOR_START_ALARM_W3 = 663;
	public static final int ID_FOR_START_ALARM_W4 = 664;
	public static final int ID_FOR_START_ALARM_WA = 665;
	public static final int ID_FOR_START_ALARM_WQ = 667;
	public static final int ID_FOR_START_ALARM = 669;

	/**
	 * Pads with a leading zero up to two characters and never cuts a number short: 7 gives "07",
	 * 12 gives "12", 123 gives "123", and -5 gives "-5" because the sign already fills the width.
	 */
	public static String normalize(int number) {
		return String.format("%02d", number);
	}

	/**
	 * Makes at most two launch attempts, and the second runs only when the first throws. The
	 * addresses value is used twice in different forms: first parsed as the intent's data URI,
	 * then passed as the raw string inside the recipient array of the fallback.
	 */
	public static void composeEmail(Context context, String addresses, String subject, String body) {
		Intent emailIntent = new Intent(Intent.ACTION_VIEW);

		emailIntent.setType("plain/text");

		// Uri.parse does not check the text, so a value such as a mailto: URI reaches the first
		// intent as data unchanged.
		emailIntent.setData(Uri.parse(addresses));

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);

		// try the Gmail composer first, fall back to a generic send intent
		emailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
		emailIntent.addFlags(FLAG_FOR_APINTENT);

		// The explicit class name targets one component. If that component is not installed,
		// startActivity throws and control moves to the fallback, and the outer catch takes any
		// Exception, not only ActivityNotFoundException.
		try {
			context.startActivity(emailIntent);
		}
		catch(final Exception e) {
			// A new intent is built instead of reusing the first, which drops the explicit class
			// name and the data URI so the system can offer any app that handles ACTION_SEND.
			// EXTRA_EMAIL expects a String array, hence the one-element array.
			try {
				emailIntent = new Intent(Intent.ACTION_SEND);

				emailIntent.setType("text/plain");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{addresses});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, body);

				emailIntent.addFlags(FLAG_FOR_APINTENT);

				context.startActivity(emailIntent);
			}
			catch(ActivityNotFoundException ex) {
				// Only ActivityNotFoundException is caught at this level, so any other exception
				// from the second startActivity reaches the caller. Toast.makeText must run on a
				// thread with a Looper, normally the main thread.
				Toast componentTest = Toast.makeText(context, "Not found ", Toast.LENGTH_LONG);
				componentTest.show();
			}
		}
	}

	/**
	 * Builds the three lookup tables for weather text. Keys must match exactly, including case:
	 * "Rain showers" does not match "rain showers". When the same key is
	 * put twice, the later put replaces the earlier value, so the last entry for a key is the one
	 * returned. All three maps are rebuilt from scratch on every call.
	 */
	public static void initShorts() {
		// Creating new maps rather than clearing the old ones means a second call never mixes
		// entries with a map a caller is still reading.
		mShortWeather = new HashMap<>();
		mShortWeatherYrno = new HashMap<>();
		mLongWeatherYrno = new HashMap<>();

		// Every key in this table is written in lower case, so callers must lower-case provider
		// text before get. For example, "light rain showers and thunder" returns "Storm" and "fog"
		// returns "Mist". A phrase that is not listed returns null from HashMap.get.
		mShortWeather.put("tropical storm", "Storm");
		mShortWeather.put("hurricane", "Hurricane");
		mShortWeather.put("severe thunderstorms", "Thunderstorm");
		mShortWeather.put("thunderstorms", "Thunderstorm");
		mShortWeather.put("mixed rain and snow", "Rain and snow");
		mShortWeather.put("mixed rain and sleet", "Rain and snow");
		mShortWeather.put("mixed snow and sleet", "Sleet");
		mShortWeather.put("freezing drizzle", "Drizzle");
		mShortWeather.put("drizzle", "Drizzle");
		mShortWeather.put("freezing rain", "Rain");
		mShortWeather.put("showers", "Shower");
		mShortWeather.put("showers", "Shower");
		mShortWeather.put("snow flurries", "Snow");
		mShortWeather.put("light snow showers", "Snow");
		mShortWeather.put("light rain", "Rain");
		mShortWeather.put("blowing snow", "Snow");
		mShortWeather.put("snow", "Snow");
		mShortWeather.put("hail", "Hail");
		mShortWeather.put("sleet", "Sleet");
		mShortWeather.put("dust", "Dust");
		mShortWeather.put("foggy", "Foggy");
		mShortWeather.put("haze", "Haze");
		mShortWeather.put("smoky", "Smoky");
		mShortWeather.put("blustery", "Blustery");
		mShortWeather.put("windy", "Windy");
		mShortWeather.put("cold", "Cold");
		mShortWeather.put("cloudy", "Clouds");
		mShortWeather.put("mostly cloudy (night)", "Clouds");
		mShortWeather.put("mostly cloudy (day)", "Clouds");
		mShortWeather.put("partly cloudy (night)", "Clouds");
		mShortWeather.put("partly cloudy (day)", "Clouds");
		mShortWeather.put("clear (night)", "Clear");
		mShortWeather.put("sunny", "Clear");
		mShortWeather.put("fair (night)", "Fair");
		mShortWeather.put("fair (day)", "Fair");
		mShortWeather.put("mixed rain and hail", "Rain");
		mShortWeather.put("hot", "Hot");
		mShortWeather.put("isolated thunderstorms", "Thunderstorm");
		mShortWeather.put("scattered thunderstorms", "Thunderstorm");
		mShortWeather.put("scattered thunderstorms", "Thunderstorm");
		mShortWeather.put("scattered showers", "Showers");
		mShortWeather.put("heavy snow", "Snow");
		mShortWeather.put("scattered snow showers", "Snow");
		mShortWeather.put("heavy snow", "Snow");
		mShortWeather.put("partly cloudy", "Clouds");
		mShortWeather.put("thundershowers", "Thundershowers");
		mShortWeather.put("snow showers", "Snow");
		mShortWeather.put("isolated thundershowers", "Thundershowers");
		mShortWeather.put("not available", "Not available");
		mShortWeather.put("mostly cloudy", "Clouds");
		mShortWeather.put("clear", "Clear");
		mShortWeather.put("fair", "Fair");
		mShortWeather.put("sun", "Clear");
		mShortWeather.put("clear sky", "Clear");
		mShortWeather.put("light rain showers", "Rain");
		mShortWeather.put("rain showers", "Rain");
		mShortWeather.put("heavy rain showers", "Rain");
		mShortWeather.put("light rain showers and thunder", "Storm");
		mShortWeather.put("rain showers and thunder", "Storm");
		mShortWeather.put("heavy rain showers and thunder", "Storm");
		mShortWeather.put("light sleet showers", "Sleet");
		mShortWeather.put("sleet showers", "Sleet");
		mShortWeather.put("heavy sleet showers", "Sleet");
		mShortWeather.put("light sleet showers and thunder", "Storm");
		mShortWeather.put("sleet showers and thunder", "Storm");
		mShortWeather.put("heavy sleet showers and thunder", "Storm");
		mShortWeather.put("light snow showers", "Snow");
		mShortWeather.put("snow showers", "Snow");
		mShortWeather.put("heavy snow showers", "Snow");
		mShortWeather.put("light snow showers and thunder", "Storm");
		mShortWeather.put("snow showers and thunder", "Storm");
		mShortWeather.put("heavy snow showers and thunder", "Storm");
		mShortWeather.put("heavy rain", "Rain");
		mShortWeather.put("light rain and thunder", "Storm");
		mShortWeather.put("rain and thunder", "Rain");
		mShortWeather.put("heavy rain and thunder", "Rain");
		mShortWeather.put("light sleet", "Sleet");
		mShortWeather.put("sleet", "Sleet");
		mShortWeather.put("heavy sleet", "Sleet");
		mShortWeather.put("light sleet and thunder", "Storm");
		mShortWeather.put("sleet and thunder", "Storm");
		mShortWeather.put("heavy sleet and thunder", "Storm");
		mShortWeather.put("light snow", "Snow");
		mShortWeather.put("snow", "Snow");
		mShortWeather.put("heavy snow", "Snow");
		mShortWeather.put("light snow and thunder", "Storm");
		mShortWeather.put("snow and thunder", "");
		mShortWeather.put("heavy snow and thunder", "Storm");
		mShortWeather.put("fog", "Mist");



		//yr ShortWeatherYrno
		mShortWeatherYrno.put("1", "Clear");
		// Most codes appear four times, as the bare number and with "d", "n" or "m" appended, and
		// all four map to the same label. For example, "5", "5d", "5n" and "5m" all give
		// "Showers".
		mShortWeatherYrno.put("1d", "Clear");
		mShortWeatherYrno.put("1n", "Clear");
		mShortWeatherYrno.put("1m", "Clear");
		mShortWeatherYrno.put("2", "Few clouds");
		mShortWeatherYrno.put("2d", "Few clouds");
		mShortWeatherYrno.put("2n", "Few clouds");
		mShortWeatherYrno.put("2m", "Few clouds");
		mShortWeatherYrno.put("3", "Few clouds");
		mShortWeatherYrno.put("3d", "Few clouds");
		mShortWeatherYrno.put("3n", "Few clouds");
		mShortWeatherYrno.put("3m", "Few clouds");
		mShortWeatherYrno.put("4", "Clouds");
		mShortWeatherYrno.put("40", "Showers");
		mShortWeatherYrno.put("40d", "Showers");
		mShortWeatherYrno.put("40n", "Showers");
		mShortWeatherYrno.put("40m", "Showers");
		mShortWeatherYrno.put("5", "Showers");

		mShortWeatherYrno.put("5d", "Showers");
		mShortWeatherYrno.put("5n", "Showers");
		mShortWeatherYrno.put("5m", "Showers");
		mShortWeatherYrno.put("41", "Showers");
		mShortWeatherYrno.put("41d", "Showers");
		mShortWeatherYrno.put("41n", "Showers");
		mShortWeatherYrno.put("41m", "Showers");
		mShortWeatherYrno.put("24", "Storm");
		mShortWeatherYrno.put("24d", "Storm");
		mShortWeatherYrno.put("24n", "Storm");
		mShortWeatherYrno.put("24m", "Storm");
		mShortWeatherYrno.put("6", "Rain");
		mShortWeatherYrno.put("6d", "Rain");
		mShortWeatherYrno.put("6n", "Rain");
		mShortWeatherYrno.put("6m", "Rain");
		mShortWeatherYrno.put("25", "Rain");
		mShortWeatherYrno.put("25d", "Rain");
		mShortWeatherYrno.put("25n", "Rain");
		mShortWeatherYrno.put("25m", "Rain");
		mShortWeatherYrno.put("42", "Snow");
		mShortWeatherYrno.put("42d", "Snow");
		mShortWeatherYrno.put("42n", "Snow");
		mShortWeatherYrno.put("42m", "Snow");
		mShortWeatherYrno.put("7", "Snow");
		mShortWeatherYrno.put("7d", "Snow");
		mShortWeatherYrno.put("7n", "Snow");
		mShortWeatherYrno.put("7m", "Snow");
		mShortWeatherYrno.put("43", "Snow");
		mShortWeatherYrno.put("43d", "Snow");
		mShortWeatherYrno.put("43n", "Snow");
		mShortWeatherYrno.put("43m", "Snow");
		mShortWeatherYrno.put("26", "Storm");

		mShortWeatherYrno.put("26d", "Storm");
		mShortWeatherYrno.put("26n", "Storm");
		mShortWeatherYrno.put("26m", "Storm");
		mShortWeatherYrno.put("20", "Storm");
		mShortWeatherYrno.put("20d", "Storm");
		mShortWeatherYrno.put("20n", "Storm");
		mShortWeatherYrno.put("20m", "Storm");
		mShortWeatherYrno.put("27", "Rain");
		mShortWeatherYrno.put("27d", "Rain");
		mShortWeatherYrno.put("27n", "Rain");
		mShortWeatherYrno.put("27m", "Rain");
		mShortWeatherYrno.put("44", "Snow");
		mShortWeatherYrno.put("44d", "Snow");
		mShortWeatherYrno.put("44n", "Snow");
		mShortWeatherYrno.put("44m", "Snow");
		mShortWeatherYrno.put("8", "Snow showers");
		mShortWeatherYrno.put("8d", "Snow showers");
		mShortWeatherYrno.put("8n", "Snow showers");
		mShortWeatherYrno.put("8m", "Snow showers");
		mShortWeatherYrno.put("45", "Snow");
		mShortWeatherYrno.put("45d", "Snow");
		mShortWeatherYrno.put("45n", "Snow");
		mShortWeatherYrno.put("45m", "Snow");
		mShortWeatherYrno.put("28", "Storm");
		mShortWeatherYrno.put("28d", "Storm");
		mShortWeatherYrno.put("28n", "Storm");
		mShortWeatherYrno.put("28m", "Storm");
		mShortWeatherYrno.put("21", "Snow");
		mShortWeatherYrno.put("21d", "Snow");
		mShortWeatherYrno.put("21n", "Snow");
		mShortWeatherYrno.put("21m", "Snow");
		mShortWeatherYrno.put("29", "Snow");
		mShortWeatherYrno.put("29d", "Snow");
		mShortWeatherYrno.put("29n", "Snow");
		mShortWeatherYrno.put("29m", "Snow");
		mShortWeatherYrno.put("46", "Light rain");

		// From here on, each code is stored only as the bare number with no suffixed variants, so
		// "10" gives "Rain" but "10d" returns null.
		mShortWeatherYrno.put("9", "Rain");
		mShortWeatherYrno.put("10", "Rain");
		mShortWeatherYrno.put("30", "Storm");
		mShortWeatherYrno.put("22", "Storm");
		mShortWeatherYrno.put("11", "Rain");
		mShortWeatherYrno.put("47", "Snow");
		mShortWeatherYrno.put("12", "Snow");
		mShortWeatherYrno.put("48", "Snow");
		mShortWeatherYrno.put("31", "Storm");
		mShortWeatherYrno.put("23", "Storm");
		mShortWeatherYrno.put("32", "Storm");
		mShortWeatherYrno.put("49", "Snow");
		mShortWeatherYrno.put("13", "Snow");
		mShortWeatherYrno.put("50", "Snow");
		mShortWeatherYrno.put("33", "Snow");
		mShortWeatherYrno.put("14", "Snow");
		mShortWeatherYrno.put("34", "Snow");
		mShortWeatherYrno.put("15", "Fog");

		//Long WEATHER
		mLongWeatherYrno.put("1", "Clear sky");
		// Uses exactly the same key set as mShortWeatherYrno, so a code found in one table is
		// found in the other, while the text is longer. For example, "25" gives "Rain" in the
		// short table and "Heavy rain showers and thunder" here.
		mLongWeatherYrno.put("1d", "Clear sky");
		mLongWeatherYrno.put("1n", "Clear sky");
		mLongWeatherYrno.put("1m", "Clear sky");
		mLongWeatherYrno.put("2", "Few clouds");
		mLongWeatherYrno.put("2d", "Few clouds");
		mLongWeatherYrno.put("2n", "Few clouds");
		mLongWeatherYrno.put("2m", "Few clouds");
		mLongWeatherYrno.put("3", "Few clouds");
		mLongWeatherYrno.put("3d", "Few clouds");
		mLongWeatherYrno.put("3n", "Few clouds");
		mLongWeatherYrno.put("3m", "Few clouds");
		mLongWeatherYrno.put("4", "Clouds");
		mLongWeatherYrno.put("40", "Light rain showers");
		mLongWeatherYrno.put("40d", "Light rain showers");
		mLongWeatherYrno.put("40n", "Light rain showers");
		mLongWeatherYrno.put("40m", "Light rain showers");
		mLongWeatherYrno.put("5", "Rain showers");

		mLongWeatherYrno.put("5d", "Rain showers");
		mLongWeatherYrno.put("5n", "Rain showers");
		mLongWeatherYrno.put("5m", "Rain showers");
		mLongWeatherYrno.put("41", "Heavy rain showers");
		mLongWeatherYrno.put("41d", "Heavy rain showers");
		mLongWeatherYrno.put("41n", "Heavy rain showers");
		mLongWeatherYrno.put("41m", "Heavy rain showers");
		mLongWeatherYrno.put("24", "Light rain showers and thunder");
		mLongWeatherYrno.put("24d", "Light rain showers and thunder");
		mLongWeatherYrno.put("24n", "Light rain showers and thunder");
		mLongWeatherYrno.put("24m", "Light rain showers and thunder");
		mLongWeatherYrno.put("6", "Rain showers and thunder");
		mLongWeatherYrno.put("6d", "Rain showers and thunder");
		mLongWeatherYrno.put("6n", "Rain showers and thunder");
		mLongWeatherYrno.put("6m", "Rain showers and thunder");
		mLongWeatherYrno.put("25", "Heavy rain showers and thunder");
		mLongWeatherYrno.put("25d", "Heavy rain showers and thunder");
		mLongWeatherYrno.put("25n", "Heavy rain showers and thunder");
		mLongWeatherYrno.put("25m", "Heavy rain showers and thunder");
		mLongWeatherYrno.put("42", "Light sleet showers");
		mLongWeatherYrno.put("42d", "Light sleet showers");
		mLongWeatherYrno.put("42n", "Light sleet showers");
		mLongWeatherYrno.put("42m", "Light sleet showers");
		mLongWeatherYrno.put("7", "Sleet showers");
		mLongWeatherYrno.put("7d", "Sleet showers");
		mLongWeatherYrno.put("7n", "Sleet showers");
		mLongWeatherYrno.put("7m", "Sleet showers");
		mLongWeatherYrno.put("43", "Heavy sleet showers");
		mLongWeatherYrno.put("43d", "Heavy sleet showers");
		mLongWeatherYrno.put("43n", "Heavy sleet showers");
		mLongWeatherYrno.put("43m", "Heavy sleet showers");
		mLongWeatherYrno.put("26", "Light sleet showers and thunder");

		mLongWeatherYrno.put("26d", "Light sleet showers and thunder");
		mLongWeatherYrno.put("26n", "Light sleet showers and thunder");
		mLongWeatherYrno.put("26m", "Light sleet showers and thunder");
		mLongWeatherYrno.put("20", "Sleet showers and thunder");
		mLongWeatherYrno.put("20d", "Sleet showers and thunder");
		mLongWeatherYrno.put("20n", "Sleet showers and thunder");
		mLongWeatherYrno.put("20m", "Sleet showers and thunder");
		mLongWeatherYrno.put("27", "Heavy sleet showers and thunder");
		mLongWeatherYrno.put("27d", "Heavy sleet showers and thunder");
		mLongWeatherYrno.put("27n", "Heavy sleet showers and thunder");
		mLongWeatherYrno.put("27m", "Heavy sleet showers and thunder");
		mLongWeatherYrno.put("44", "Light snow showers");
		mLongWeatherYrno.put("44d", "Light snow showers");
		mLongWeatherYrno.put("44n", "Light snow showers");
		mLongWeatherYrno.put("44m", "Light snow showers");
		mLongWeatherYrno.put("8", "Snow showers");
		mLongWeatherYrno.put("8d", "Snow showers");
		mLongWeatherYrno.put("8n", "Snow showers");
		mLongWeatherYrno.put("8m", "Snow showers");
		mLongWeatherYrno.put("45", "Heavy snow showers");
		mLongWeatherYrno.put("45d", "Heavy snow showers");
		mLongWeatherYrno.put("45n", "Heavy snow showers");
		mLongWeatherYrno.put("45m", "Heavy snow showers");
		mLongWeatherYrno.put("28", "Light snow showers and thunder");
		mLongWeatherYrno.put("28d", "Light snow showers and thunder");
		mLongWeatherYrno.put("28n", "Light snow showers and thunder");
		mLongWeatherYrno.put("28m", "Light snow showers and thunder");
		mLongWeatherYrno.put("21", "Snow showers and thunder");
		mLongWeatherYrno.put("21d", "Snow showers and thunder");
		mLongWeatherYrno.put("21n", "Snow showers and thunder");
		mLongWeatherYrno.put("21m", "Snow showers and thunder");
		mLongWeatherYrno.put("29", "Heavy snow showers and thunder");
		mLongWeatherYrno.put("29d", "Heavy snow showers and thunder");
		mLongWeatherYrno.put("29n", "Heavy snow showers and thunder");
		mLongWeatherYrno.put("29m", "Heavy snow showers and thunder");
		mLongWeatherYrno.put("46", "Light rain");
		mLongWeatherYrno.put("9", "Rain");
		mLongWeatherYrno.put("10", "Heavy rain");
		mLongWeatherYrno.put("30", "Light rain and thunder");
		mLongWeatherYrno.put("22", "Rain and thunder");
		mLongWeatherYrno.put("11", "Heavy rain and thunder");
		mLongWeatherYrno.put("47", "Light sleet");
		mLongWeatherYrno.put("12", "Sleet");
		mLongWeatherYrno.put("48", "Heavy sleet");
		mLongWeatherYrno.put("31", "Light sleet and thunder");
		mLongWeatherYrno.put("23", "Sleet and thunder");
		mLongWeatherYrno.put("32", "Heavy sleet and thunder");
		mLongWeatherYrno.put("49", "Light snow");
		mLongWeatherYrno.put("13", "Snow");
		mLongWeatherYrno.put("50", "Heavy snow");
		mLongWeatherYrno.put("33", "Light snow and thunder");
		mLongWeatherYrno.put("14", "Snow and thunder");
		mLongWeatherYrno.put("34", "Heavy snow and thunder");
		mLongWeatherYrno.put("15", "Fog");
	}

	/**
	 * Like initShorts, this replaces the whole table on each call, and mWorlds stays null until it
	 * has run once.
	 */
	public static void initWorlds() {
		mWorlds = new HashMap<>();

		// Maps a background drawable to its text name. For example, the id of
		// R.drawable.flat_tire_world_moon gives "moon". Note that the value need not repeat the
		// resource suffix: flat_tire_world_satx maps to "seattle".
		mWorlds.put(R.drawable.flat_tire_world_titanic, "titanic");
		mWorlds.put(R.drawable.flat_tire_world_moon, "moon");
		mWorlds.put(R.drawable.flat_tire_world_whale, "whale");
		mWorlds.put(R.drawable.flat_tire_world_city, "city");
		mWorlds.put(R.drawable.flat_tire_world_egypt, "egypt");
		mWorlds.put(R.drawable.flat_tire_world_carib2, "carib2");
		mWorlds.put(R.drawable.flat_tire_world_carib1, "carib1");
		mWorlds.put(R.drawable.flat_tire_world_africa, "africa");
		mWorlds.put(R.drawable.flat_tire_world_wroclaw, "wroclaw");
		mWorlds.put(R.drawable.flat_tire_world_nuremberg, "nuremberg");
		mWorlds.put(R.drawable.flat_tire_world_london, "london");
		mWorlds.put(R.drawable.flat_tire_world_kuala, "kuala");
		mWorlds.put(R.drawable.flat_tire_world_dubai, "dubai");
		mWorlds.put(R.drawable.flat_tire_world_sf, "sf");
		mWorlds.put(R.drawable.flat_tire_world_stockholm, "stockholm");
		mWorlds.put(R.drawable.flat_tire_world_rome, "rome");
		mWorlds.put(R.drawable.flat_tire_world_satx, "seattle");
		mWorlds.put(R.drawable.flat_tire_world_maastricht, "maastricht");
		mWorlds.put(R.drawable.flat_tire_world_androids, "androids");
		mWorlds.put(R.drawable.flat_tire_world_mountains, "mountains");
		mWorlds.put(R.drawable.flat_tire_world_mineapolis, "mineapolis");
		mWorlds.put(R.drawable.flat_tire_world_dallas, "dallas");
		mWorlds.put(R.drawable.flat_tire_world_bamberg, "bamberg");
		mWorlds.put(R.drawable.flat_tire_world_paris, "paris");
		mWorlds.put(R.drawable.flat_tire_world_dortmund, "dortmund");
		mWorlds.put(R.drawable.flat_tire_world_dublin, "dublin");
		mWorlds.put(R.drawable.flat_tire_world_rio, "rio");
		mWorlds.put(R.drawable.flat_tire_world_sydney, "sydney");
		mWorlds.put(R.drawable.flat_tire_world_toronto, "toronto");
		mWorlds.put(R.drawable.flat_tire_world_florence, "florence");
		mWorlds.put(R.drawable.flat_tire_world_berlin, "berlin");
		mWorlds.put(R.drawable.flat_tire_world_orlando, "orlando");
		mWorlds.put(R.drawable.flat_tire_world_la, "la");
		mWorlds.put(R.drawable.flat_tire_world_dc, "dc");
		mWorlds.put(R.drawable.flat_tire_world_milwaukee, "milwaukee");
		mWorlds.put(R.drawable.flat_tire_world_louisville, "louisville");
		mWorlds.put(R.drawable.flat_tire_world_chicago, "chicago");
		mWorlds.put(R.drawable.flat_tire_world_ny, "ny");

		// These two entries map to special names rather than place names: one to a blank string
		// and one to the marker "-custom-".
		mWorlds.put(R.drawable.flat_tire_world_disable, "");
		mWorlds.put(R.drawable.flat_tire_world_custom, "-custom-");
	}

	/**
	 * Looks for a running service whose class name equals serviceClass.getName(). Returns
	 * valueOnError only when the query throws. If the query succeeds with no match, it returns false
	 * regardless of valueOnError.
	 */
	public static boolean isMyServiceRunning(Class<?> serviceClass, boolean valueOnError, Context _context) {
		// Three outcomes are possible: true on a match, false when the scan completes with no
		// match, and valueOnError only when something in the try block throws.
		Log.d(TAG, "isMyServiceRunning start");
		try {
			ActivityManager manager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
		    // Integer.MAX_VALUE sets no practical cap on the list length. The comparison uses the
		    // fully qualified class name from Class.getName, so two services that share a simple
		    // name in different packages are not confused.
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (serviceClass.getName().equals(service.service.getClassName())) {
						Log.d(TAG, "isMyServiceRunning = true");
						return true;
		        }
		    }
				Log.d(TAG, "isMyServiceRunning = false");
				return false;
		}
		catch(Exception e) {
				// on failure the caller's default is returned
				Log.d(TAG, "isMyServiceRunning = false");
				// Any exception lands here, including a NullPointerException when _context is null
				// or getSystemService returns null, so the caller decides the answer for those
				// cases.
				return valueOnError;
		}
	}

	/**
	 * commit writes synchronously before returning, so isPingReceived called right after sees the
	 * new value. Its boolean result is not checked.
	 */
	public static void savePingReceived(Context _context, boolean isReceived) {
		SharedPreferences settings = _context.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("GOT_PING", isReceived); //save received ping flag
		editor.commit(); //apply  settings
	}
	/**
	 * Reads the same file and the same "GOT_PING" key that savePingReceived writes, and returns
	 * false when the flag has never been saved.
	 */
	public static boolean isPingReceived(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE); //load ping flag
		return settings.getBoolean("GOT_PING", false);
	}

}
