/*
 * Fetches the current weather for the device's position and pushes it to connected wearables from
 * a background service. A start is dropped if the last send was under 5.5 s ago; otherwise the
 * service reads the optional fixed location from preferences and connects a Wearable API client.
 * Its onConnected callback starts a chain of up to three location attempts, each 5.25 s after the
 * last: a low-power fix, a balanced fix, then GPSTracker. A fixed location skips that chain. With
 * coordinates known, an AsyncTask downloads weather from the provider chosen in preferences,
 * normalises temperature to kelvin and sun times to epoch milliseconds, and retries every five
 * minutes on failure. A successful result is cached in preferences, sent as a DataMap message to
 * every connected node, broadcast locally and timestamped, and then the service stops itself.
 */
package com.veldefen.flipclock;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.functions.Action1;

/**
 * The service passes itself to the client builder in connectToWear, so the connection callbacks
 * below drive the rest of the work.
 */
public class WeatherServiceStart extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<DataApi.DataItemResult> {

    private static final String TAG = "FlipWeatherSrv";

    private GoogleApiClient mGoogleApiClient;

    /**
     * One preferences file holds the settings read here and the cached weather and send timestamp
     * written here.
     */
    private static final String SETTINGS_KEY = "flip_settings";
    /**
     * When true, the OpenWeather branch requests English descriptions; the other branches ignore
     * it.
     */
    public static final String ENGLISH_KEY = "flip_english_lang";
    /**
     * The same key strings serve as preference names and as DataMap field names in
     * sendWeatherDataToWatch.
     */
    private static final String WEATHER_TEMP = "flip_weather_temp";
    private static final String WEATHER_DESC = "flip_weather_desc";
    private static final String WEATHER_SHORT = "flip_weather_short_desc";
    private static final String WEATHER_ICON = "flip_weather_icon";
    private static final String WEATHER_LOC = "flip_weather_loc";
    private static final String WEATHER_WHEN = "flip_weather_when";

    /**
     * The sun time keys are only put in the DataMap, never in preferences.
     */
    private static final String WEATHER_SUNRISE = "flip_weather_sunrise";
    private static final String WEATHER_SUNSET = "flip_weather_sunset";
    /**
     * Static, so they persist across service instances. Every provider stores epoch milliseconds
     * here, the unit the watch reads.
     */
    private static long sunrise, sunset;
    private SharedPreferences mPrefs;

    /**
     * Path on which each weather payload is sent to every connected node.
     */
    private final static String PATH_WITH_FEATURE = "/watch_face_config/flip";
    /**
     * Set by doInBackground when the download threw or left a description empty; onPostExecute
     * reads it to choose between sending and retrying.
     */
    boolean doNotSend;
    /**
     * Cleared at the start of each download and set once a retry is scheduled, so one failed
     * download schedules at most one retry.
     */
    boolean isNewTrySet;
    /**
     * Counts failed downloads in this service instance and is never reset, so the fourth failure
     * stops the service.
     */
    int numTries;

    /**
     * Temperature of the last download in kelvin: the OpenWeather request has no units parameter
     * and so returns kelvin, while the Yahoo and yr.no branches convert to kelvin.
     */
    private float mTempOrg;
    private boolean isLockChecked;
    /**
     * Static, so a download running in one service instance makes checkWeather refuse in any other
     * instance in the same process until onPostExecute clears it.
     */
    private static boolean isDownloadingWeather;

    /**
     * Built in getTheWeater on the non-static path and reused by the second attempt in checkTwo.
     */
    ReactiveLocationProvider locationProvider;
    /**
     * Latest fix from any of the three attempts. A fix with latitude or longitude exactly 0 does
     * not pass the success tests.
     */
    Location mLocation;

    // static location
    boolean isStaticLoc;
    /**
     * Name of the fixed location; onPostExecute shows the part before its first comma in place of
     * the provider's place name.
     */
    String mLoc;
    /**
     * Fixed coordinates from preferences, which getLocationFromDevice uses in place of any fix.
     */
    float mLat, mLon;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Weather - Service Destroyed");
        // stopMyService calls stopSelf, and that ends here, so every stop releases the Wearable
        // client.
        disconnectFromWear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Start - isTooSoon = "+isTooSoon());

        try
        {
            // This runs on every start, even one rejected as too soon; a failure is only logged,
            // so it cannot block the weather update.
            checkBatteryService();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Cannot check battery service");
        }
        // A start within 5.5 s of the last successful send is dropped and the service stops at
        // once. The very first run reads a stored time of 0 and so always proceeds.
        if(!isTooSoon()){

            // Preferences are loaded only on this path; mPrefs stays unset on a rejected start.
            mPrefs = getSharedPreferences(SETTINGS_KEY, MODE_PRIVATE);
            isStaticLoc = mPrefs.getBoolean("fl2_s_loc", false);
            Log.d(TAG, "isStatic = "+isStaticLoc);
            // When the fixed-location values are absent, the defaults apply: an empty name and
            // coordinates 0,0, which are then used as given.
            if(isStaticLoc){

                mLoc = mPrefs.getString("me2_s_loc_val", "");
                mLat = mPrefs.getFloat("fl2_g_lat", 0f);
                mLon = mPrefs.getFloat("fl2_g_lon", 0f);

                Log.d(TAG, "mLoc = "+mLoc+" mLat="+mLat+" mLon="+mLon);
            }

            // Work continues in onConnected once the client connects, or the service stops in
            // onConnectionFailed.
            connectToWear();
        }else{
            stopMyService();
        }

        // Not sticky: if the system kills the service, it is not recreated until the next explicit
        // start.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns latitude and longitude as decimal strings for the request URLs. The fixed location
     * takes precedence over any fix; with neither available, both come back as 0.0 because a
     * double 0 is concatenated.
     */
    private String[] getLocationFromDevice(){
        double lat = 0;
        double lon = 0;

        if(isStaticLoc){
            lat = mLat;
            lon = mLon;

            Log.v(TAG, "static location to weather: " + lon + ", " + lat);
        }else if(mLocation!=null){
            lat = mLocation.getLatitude();
            lon = mLocation.getLongitude();

            Log.v(TAG, "location to weather: " + lon + ", " + lat);
        }else{
            Log.v(TAG, "location not enabled");
        }
        // The fixed coordinates are floats widened to double, so their text can carry extra digits
        // beyond what was stored.
        return new String[]{"" + lat, "" + lon};
    }

    /**
     * Caches the result in preferences, sends it to every connected node as one message,
     * broadcasts that a send happened, records the send time and schedules the service to stop.
     * Nothing is stored or sent when the client was never built.
     */
    private void sendWeatherDataToWatch(final String shortDesc, final String desc, final float temp, final String icon, final String loc){
        if (mGoogleApiClient == null) {
            Log.e(TAG, "mGoogleApiClient null");
            return;
        }

        SharedPreferences prefWea = getSharedPreferences(SETTINGS_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefWea.edit();

        // Preferences keep the temperature as whole kelvin, truncated, so 293.9 becomes 293, while
        // the message carries the full float.
        editor.putInt(WEATHER_TEMP, (int) temp);
        editor.putString(WEATHER_DESC, desc);
        editor.putString(WEATHER_SHORT, shortDesc);
        editor.putString(WEATHER_ICON, icon);
        editor.putString(WEATHER_LOC, loc);
        editor.putString(WEATHER_WHEN, getNow());

        // commit writes synchronously, so the cache is on disk before the message is dispatched.
        editor.commit();

        DataMap config = new DataMap();
        config.putString(WEATHER_DESC, desc);
        config.putString(WEATHER_SHORT, shortDesc);
        config.putFloat(WEATHER_TEMP, temp);
        config.putString(WEATHER_ICON, icon);
        config.putString(WEATHER_LOC, loc);
        // Sun times come from the static fields, so a provider whose sun times failed to parse
        // sends the previous values, or 0 before any were set.
        config.putLong(WEATHER_SUNSET, sunset);
        config.putLong(WEATHER_SUNRISE, sunrise);


        Log.v(TAG, "Sending Wearher: " + config + " " + getNow());

        // The map is serialised once here, so the callback sends the same bytes to each node.
        final byte[] rawData = config.toByteArray();

        // The node lookup is asynchronous, so the code after this chain runs before any message is
        // sent.
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient)
                .setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                        Log.v(TAG, "MSG W - 2 Found weather Sending to Watch Info = " + temp + " " + desc + " " + getNow());
                        List<Node> nodes = getConnectedNodesResult.getNodes();

                        // An empty node list sends nothing and reports no error.
                        for (Node node : nodes) {
                            Wearable.MessageApi.sendMessage(mGoogleApiClient,
                                    node.getId(), PATH_WITH_FEATURE, rawData);
                        }
                    }
                });

        // The broadcast and the timestamp happen whether or not any node was found.
        getApplicationContext().sendBroadcast(new Intent("flip_weather_sent"));
        // isTooSoon compares against this timestamp.
        saveTimestamp();

        Runnable runnableQuit = new Runnable() {
            @Override
            public void run() {
                stopMyService();
            }
        };

        // onDestroy disconnects the client, so the stop is delayed 5250 ms to give the node lookup
        // and sends time to run. The delay is under the 5500 ms too-soon window, so any start in
        // that span is still rejected.
        new Handler().postDelayed(runnableQuit, 5250);
        isLockChecked = false;
    }

    private void connectToWear(){
        // A client from an earlier start, still waiting for a retry, is released first.
        disconnectFromWear();
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();

        // connect returns at once; the outcome arrives in onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    private void disconnectFromWear(){
        // Only a connected client is disconnected, and the field is not cleared.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Starts a download unless one is already running in this process or a send happened within
     * the last 5.5 s; in either case the call does nothing.
     */
    private void checkWeather() {
        Log.v(TAG, "Check Wearher: start async");
        if (!isTooSoon() && !isDownloadingWeather) {
            // The guard is set before execute, so a second call on the main thread before the task
            // finishes is refused.
            isDownloadingWeather = true;
            new DownloadWeatherAsyncTask().execute();
        }
    }

    /**
     * Builds the last-update text that is stored and sent with the weather: the resource label, a
     * space and the current local time. The time is day-first with dots when the default language
     * is German, and year-first with dashes otherwise.
     */
    private String getNow(){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if( Locale.getDefault().getLanguage().equals("de")){
            dfOutput = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        }
        String dateOutput=dfOutput.format(c.getTime());
        String inf = getResources().getString(R.string.last_wea_upd);

        return inf + " "+dateOutput;
    }

    /**
     * The same time text without the label, used only in log lines.
     */
    private String getNowTime(){
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dfOutput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if( Locale.getDefault().getLanguage().equals("de")){
            dfOutput = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        }
        String dateOutput=dfOutput.format(c.getTime());

        return dateOutput;
    }

    @Override
    public void onCreate() {
    }

    public WeatherServiceStart() {
    }

    /**
     * Binding is not supported; the service only works through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Weather retrieval starts only after the wear client connects. A suspended connection only
     * logs; a failed one stops the service, since no weather can be sent.
     */
    @Override
    public void onConnected(Bundle connectionHint) {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnected: " + connectionHint);
        }

        // Location lookup, and then the download, begin only once the client is connected, so
        // sendWeatherDataToWatch finds a usable client.
        getTheWeater();
    }

    @Override
    public void onResult(final DataApi.DataItemResult dataItemResult) {
        if (dataItemResult.getStatus().isSuccess() && dataItemResult.getDataItem() != null) {
            DataItem configDataItem = dataItemResult.getDataItem();
            DataMapItem dataMapItem = DataMapItem.fromDataItem(configDataItem);
            dataMapItem.getDataMap();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionSuspended: " + cause);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionFailed: " + result);
        }
        stopMyService();
    }

    private void displayNoConnectedDeviceDialog() {
        String messageText = getApplicationContext().getResources().getString(
                R.string.title_no_device_connected);
        Log.v(TAG, "displayNoConnectedDeviceDialog: " + messageText);
    }

    /**
     * Converts two "h:mm am/pm" strings from the Yahoo path into epoch milliseconds for today. Each
     * string must contain a space and a colon, otherwise the split indexing throws and the whole
     * download counts as failed.
     */
    private void convertToLongUTC(String sSunset, String sSunrise){
        // Sunset is handled first, then sunrise with the same steps.
        String pm = "";
        int shift = 0;
        // The suffix after the space decides the 12-hour shift; any suffix other than pm or PM,
        // such as am, adds nothing.
        pm = sSunset.split(" ")[1];


        sSunset = sSunset.split(" ")[0];
        if(pm.equals("pm") || pm.equals("PM")){
            shift+=12;
        }

        String mH = sSunset.split(":")[0];
        String mM = sSunset.split(":")[1];

        Calendar cal = Calendar.getInstance();

        long now = cal.getTimeInMillis();

        // The offset is UTC minus the device zone, in ms, so adding it turns a local clock time
        // into UTC.
        long timeZone = getTimeZoneOffset(now, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());

        // For a device at UTC+5:30 the offset is -19800000 ms, giving hOffset -5 and mOffset -30,
        // since integer division truncates toward zero. The input 6:15 pm then sets hour 6 - 5 +
        // 12 = 13 and minute 15 - 30 = -15, which rolls to 12:45 UTC, that is 18:15 local.
        int hOffset = (int)(timeZone / 3600000);
        int mOffset = (int)(timeZone / 60000) % 60;

        // After the switch to UTC, the fields set below mean UTC clock time; the date and seconds
        // come from the current instant.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The hour of day is set with the sum modulo 24. The minute is set without wrapping, and
        // Calendar is lenient, so minute overflow rolls into the hour.
        cal.set(Calendar.HOUR_OF_DAY, (Integer.parseInt(mH)+hOffset+shift) % 24);
        cal.set(Calendar.MINUTE, (Integer.parseInt(mM)+mOffset));

        long nCM = cal.getTimeInMillis();
        // The milliseconds are truncated, so the stored value is epoch milliseconds at a whole
        // second.
        long millis = nCM - (nCM % 1000);
        sunset = millis;

        shift = 0;
        pm = sSunrise.split(" ")[1];
        sSunrise = sSunrise.split(" ")[0];
        if(pm.equals("pm") || pm.equals("PM")){
            shift+=12;
        }

        mH = sSunrise.split(":")[0];
        mM = sSunrise.split(":")[1];

        cal = Calendar.getInstance();

        // Both offsets are taken at the current instant, not at the sun time itself.
        timeZone = getTimeZoneOffset(cal.getTimeInMillis(), TimeZone.getTimeZone("UTC"), TimeZone.getDefault());

        hOffset = (int)(timeZone / 3600000);
        mOffset = (int)(timeZone / 60000) % 60;

        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.HOUR_OF_DAY, (Integer.parseInt(mH)+hOffset+shift) % 24);
        cal.set(Calendar.MINUTE, (Integer.parseInt(mM)+mOffset));

        nCM = cal.getTimeInMillis();
        millis = nCM - (nCM % 1000);
        sunrise = millis;
    }

    /**
     * Returns the target zone's offset minus the current zone's offset at the given instant, in
     * ms; both sign branches reduce to that difference. With UTC as the target, a device at UTC+2
     * gives 0 - 7200000 = -7200000, and one at UTC-5 gives +18000000.
     */
    private static long getTimeZoneOffset(long currentTime, TimeZone target, TimeZone current) {
        int tOffset = target.getOffset(currentTime);
        int cOffset = current.getOffset(currentTime);

        int stdOffset;

        // For a non-negative target, the current offset ends up negated in both sub-cases, so the
        // result is the target minus the current offset.
        if (tOffset >= 0) {
            if (cOffset > 0) {
                cOffset *= -1;
            } else {
                cOffset = Math.abs(cOffset);
            }

            stdOffset = (tOffset + cOffset) * -1;

        } else {
            // For a negative target, the current offset keeps its value, because abs and negation
            // cancel for values at or below zero.
            if (cOffset <= 0) {
                cOffset = Math.abs(cOffset) * -1;
            }

            stdOffset = Math.abs(tOffset) + cOffset;
        }

        return -stdOffset;
    }

    /**
     * Fetches and parses the weather on a background thread, then hands the result to
     * onPostExecute on the main thread. The fields are initialised when checkWeather creates the
     * task, so the coordinates and default URL reflect the location known at that moment. Fields
     * the chosen provider does not fill stay null; icon, for example, is set only by the
     * OpenWeather branch.
     */
    public class DownloadWeatherAsyncTask extends AsyncTask<String, String, String> {
        String temperature;
        String description;
        String description_short;
        String location;
        String icon;
        String main;
        String hSunset;
        String hSunrise;
        String[] geoLocData = getLocationFromDevice();
        String args = "lat=" + geoLocData[0] + "&lon=" + geoLocData[1];
        /**
         * The default request is OpenWeather current weather in the device's language.
         */
        String yourJsonStringUrl = "http://api.openweathermap.org/data/2.5/weather?" + args + "&lang="+ Locale.getDefault().getLanguage();
        JSONArray dataJsonArr = null;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {

            // This is called before any branch reads the Tools description maps.
            Tools.initShorts();

            // Both flags are reset for each download, so a retry starts clean and may schedule its
            // own next retry.
            doNotSend = false;
            isNewTrySet = false;
            try {
                SharedPreferences settings = getSharedPreferences(SETTINGS_KEY, MODE_PRIVATE);
                // Each provider is matched against both a fixed label and a string resource, so
                // either stored form selects its branch. An unmatched value runs no branch, leaves
                // both descriptions null and so marks the download as failed.
                String sProvider = settings.getString("flip_w_provider", "OpenWeather (multilingual)");

                Log.d(TAG, "Provider: " + sProvider);

                boolean isEnglish = settings.getBoolean(ENGLISH_KEY, false);


                JsonParser jParser = new JsonParser();

                // getting JSON string from URL
                JSONObject json;

                if (sProvider.equals("OpenWeather (multilingual)") || sProvider.equals(getString(R.string.ow))) {

                    if (isEnglish)
                        yourJsonStringUrl = "http://api.openweathermap.org/data/2.5/weather?" + args + "&lang=" + Locale.ENGLISH.getLanguage();

                    json = jParser.getJSONFromUrl(yourJsonStringUrl);
                    dataJsonArr = json.getJSONArray("weather");
                    Log.v(TAG, "get array weather " + dataJsonArr.length());

                    for (int i = 0; i < dataJsonArr.length(); i++) {
                        String sLine = "get weather line " + i;
                        Log.v(TAG, sLine);
                        JSONObject c = dataJsonArr.getJSONObject(0);
                        description = c.getString("description");
                        description_short = c.getString("main");
                        icon = c.getString("icon");
                        main = c.getString("main");

                        sLine = "weather: - description: " + description + ", icon: " + icon + ", main: " + main;
                        Log.v(TAG, sLine);
                    }

                    // The temperature is parsed from text; a non-numeric value throws, and the
                    // download counts as failed.
                    JSONObject c = json.getJSONObject("main");
                    temperature = c.getString("temp");
                    mTempOrg = Float.parseFloat(temperature);

                    Log.v(TAG, "OpenWeather -> weather: - temp: " + temperature);

                    location = json.getString("name");

                    c = json.getJSONObject("sys");
                    String sSunset = c.getString("sunset");
                    String sSunrise = c.getString("sunrise");

                    // OpenWeather gives sun times in epoch seconds, which are multiplied to ms. An
                    // unparsable value is ignored, and the previous static values remain.
                    try {
                        sunset = Long.parseLong(sSunset) * 1000;
                        sunrise = Long.parseLong(sSunrise) * 1000;
                    } catch (Exception ignored) {
                    }
                } else if (sProvider.equals("Yahoo (english only)") || sProvider.equals(getString(R.string.yo))) {
                    yourJsonStringUrl = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid%20in%20" +
                        "(select%20woeid%20from%20geo.placefinder%20where%20text%3D'" + geoLocData[0] + "%2C%20" + geoLocData[1] + "'%20and%20gflags%3D'R')" +
                            "&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys";

                    json = jParser.getJSONFromUrl(yourJsonStringUrl);
                    JSONObject c = json.getJSONObject("query").getJSONObject("results").getJSONObject("channel");

                    // Yahoo reports the unit separately, and it is used below to convert the
                    // temperature to kelvin.
                    String units = c.getJSONObject("units").getString("temperature");
                    String sSunset = c.getJSONObject("astronomy").getString("sunset");
                    String sSunrise = c.getJSONObject("astronomy").getString("sunrise");

                    // Sun times arrive here as clock text and so need conversion, unlike the epoch
                    // seconds from OpenWeather.
                    convertToLongUTC(sSunset, sSunrise);

                    temperature = c.getJSONObject("item").getJSONObject("condition").getString("temp");
                    mTempOrg = Float.parseFloat(temperature);
                    description = c.getJSONObject("item").getJSONObject("condition").getString("text");

                    try {
                        // Lowercasing in the English locale keeps the lookup key independent of
                        // the device locale, so Partly Cloudy becomes partly cloudy.
                        String sFind = description.toLowerCase(Locale.ENGLISH);
                        description_short = Tools.mShortWeather.get(sFind);
                    } catch (Exception e) {
                        Log.e(TAG, "get short desc " + e.getMessage());
                        description_short="not available";
                    }

                    location = c.getJSONObject("location").getString("city");

                    Log.v(TAG, "weather: - temp: " + temperature);

                    // For example, 68 F gives (68 - 32) / 1.8 + 273.15 = 293.15 K, and 20 C gives
                    // the same value. An unknown unit only logs and leaves the value unconverted.
                    if (units != null && units.equals("F")) {
                        mTempOrg = (mTempOrg - 32) / 1.8f + 273.15f;
                    } else if (units != null && units.equals("C")) {
                        mTempOrg = mTempOrg + 273.15f;
                    } else {
                        Log.e(TAG, "Temp units unknown: " + units + " " + mTempOrg);
                    }

                    Log.v(TAG, "Yahoo -> weather: - temp: " + temperature + " " + description);

                } else if (sProvider.equals("YR.no (english only)") || sProvider.equals(getString(R.string.yr))) {
                    // The yr.no branch still calls OpenWeather, in English, for the place name and
                    // sun times; the temperature and descriptions come from the yr.no XML below.
                    yourJsonStringUrl = "http://api.openweathermap.org/data/2.5/weather?" + args + "&lang=" + Locale.ENGLISH.getLanguage();
                    json = jParser.getJSONFromUrl(yourJsonStringUrl);

                    location = json.getString("name");

                    JSONObject c = json.getJSONObject("sys");
                    String sSunset = c.getString("sunset");
                    String sSunrise = c.getString("sunrise");

                    try {
                        sunset = Long.parseLong(sSunset) * 1000;
                        sunrise = Long.parseLong(sSunrise) * 1000;
                    } catch (Exception ignored) {
                    }


                    // The loop indices are declared once and reused across the nested loops.
                    int wd, pd, td, ld, nd, pd2;

                    yourJsonStringUrl = "http://api.yr.no/weatherapi/locationforecast/1.9/?lat=" + geoLocData[0] + ";lon=" + geoLocData[1];

                    MyXmlParser parser=new MyXmlParser();

                    // The document's first child is taken as the root, and its product children
                    // are searched.
                    Document doc = parser.getXMLFromUrl(yourJsonStringUrl);
                    //get node of "weatherdata"
                    NodeList nodeList = doc.getChildNodes();
                    org.w3c.dom.Node rootNote = nodeList.item(0);

                    NodeList weatherData = rootNote.getChildNodes();

                    //search for level 3 product section
                    for(wd = 0; wd < weatherData.getLength();wd++){
                        Log.d(TAG, " wd = "+wd);
                        org.w3c.dom.Node wDataNote = weatherData.item(wd);

                        if (wDataNote.getNodeName().equalsIgnoreCase("product")) {
                            //level 3
                            if (wDataNote != null && wDataNote.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {

                                Log.d(TAG, " - "+wDataNote.getNodeName()+" "+wd);
                            }

                            //search for level 4 product section
                            NodeList product = wDataNote.getChildNodes();

                            for(pd = 0; pd<4 && pd <product.getLength(); pd++){
                                Log.d(TAG, " pd = "+pd);
                                org.w3c.dom.Node pDataNote1 = weatherData.item(pd);

                                if (pDataNote1.getNodeName().equalsIgnoreCase("product")) {
                                    //level 4 product section
                                    //first time forecast section
                                    if (pDataNote1 != null && pDataNote1.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                                        Log.d(TAG, " - - "+pDataNote1.getNodeName()+" "+pd);
                                    }

                                    NodeList product2NoteList = pDataNote1.getChildNodes();

                                    // Only the first four children of the product are examined.
                                    for(pd2 = 0; pd2<4 && pd2 <product2NoteList.getLength(); pd2++){
                                        Log.d(TAG, " pd2 = "+pd2);
                                        org.w3c.dom.Node pDataNote2 = product2NoteList.item(pd2);

                                        if (pDataNote2 != null && pDataNote2.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                                            if (pDataNote2.getNodeName().equalsIgnoreCase("time")) {
                                                //time sequence in product section
                                                for(td = 0; td<1 && td <product2NoteList.getLength(); td++){

                                                    if (pDataNote2 != null && pDataNote2.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                                                        Log.d(TAG, " - - - "+pDataNote2.getNodeName()+" pd2 = "+pd2+" td = "+td);
                                                        // sType is the child position, so only the time node
                                                        // at position 1 supplies the temperature and only
                                                        // the one at position 3 supplies the symbol.
                                                        int sType = pd2;
                                                        NodeList loc;

                                                        if(sType == 1){
                                                            loc = pDataNote2.getChildNodes();

                                                            for(ld = 0; ld<loc.getLength();ld++){
                                                                org.w3c.dom.Node lnote = loc.item(ld);

                                                                if(lnote.getNodeName().equalsIgnoreCase("location")){
                                                                    NodeList nList;
                                                                    nList = lnote.getChildNodes();
                                                                    for(nd = 0; nd <nList.getLength(); nd++){
                                                                        // Only the first two children of the location are
                                                                        // checked for the temperature.
                                                                        if(nd < 2){
                                                                            org.w3c.dom.Node par;
                                                                            par = nList.item(nd);
                                                                            if (par != null && par.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                                                                                if(par.getNodeName().equalsIgnoreCase("temperature")){
                                                                                    Log.d(TAG, " - - - - | "+par.getNodeName()+" "+nd);
                                                                                    Element elem=(Element)par;
                                                                                    Log.d(TAG, " - - - - | = "+elem.getAttribute("unit"));
                                                                                    Log.d(TAG, " - - - - | = "+elem.getAttribute("value"));
                                                                                    String sUnit = elem.getAttribute("unit");
                                                                                    String sTemp = elem.getAttribute("value");
                                                                                    // Any unit other than celsius, ignoring case, is
                                                                                    // treated as Fahrenheit, so 50 becomes (50 - 32) * 5
                                                                                    // / 9 + 273.15 = 283.15 K.
                                                                                    if(sUnit.toUpperCase(Locale.ENGLISH).equalsIgnoreCase("celsius")){

                                                                                        float fTemp = Float.parseFloat(sTemp);
                                                                                        mTempOrg = fTemp + 273.15f;
                                                                                    }else{
                                                                                        float fTemp = Float.parseFloat(sTemp);
                                                                                        mTempOrg = ((fTemp-32)*5f/9f) + 273.15f;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }

                                                                }
                                                            }
                                                        }else if(sType == 3){
                                                            loc = pDataNote2.getChildNodes();

                                                            for(ld = 0; ld<loc.getLength();ld++){
                                                                org.w3c.dom.Node lnote = loc.item(ld);

                                                                if(lnote.getNodeName().equalsIgnoreCase("location")){
                                                                    NodeList nList;

                                                                    nList = lnote.getChildNodes();

                                                                    // The symbol is searched among the first six
                                                                    // children of the location.
                                                                    for(nd = 0; nd <nList.getLength() && nd <6; nd++){
                                                                        if(nd<6){

                                                                            org.w3c.dom.Node par;
                                                                            par = nList.item(nd);

                                                                            if (par != null && par.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE ) {
                                                                                Log.d(TAG, " - - - - || "+par.getNodeName()+" "+ld);

                                                                                if(par.getNodeName().equalsIgnoreCase("symbol")){
                                                                                    Element elem=(Element)par;
                                                                                    Log.d(TAG, " - - - - || = "+elem.getAttribute("id"));
                                                                                    Log.d(TAG, " - - - - || = "+elem.getAttribute("number"));
                                                                                    // The symbol number is the key into both yr.no
                                                                                    // description maps in Tools.
                                                                                    String idw = elem.getAttribute("number");
                                                                                    try {
                                                                                        description = Tools.mLongWeatherYrno.get(idw);
                                                                                    } catch (Exception e) {
                                                                                        Log.e(TAG, "get desc " + e.getMessage());
                                                                                        description_short="not available";
                                                                                    }

                                                                                    try {
                                                                                        description_short = Tools.mShortWeatherYrno.get(idw);
                                                                                    } catch (Exception e) {
                                                                                        Log.e(TAG, "get short desc " + e.getMessage());
                                                                                        description_short="not available";
                                                                                    }
                                                                                }
                                                                            }

                                                                        }
                                                                    }

                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }

                // A missing description from any branch counts as a failed download, even when no
                // exception occurred.
                if (description == null || description_short == null) {
                    doNotSend = true;
                }

            } catch (JSONException e) {
                // An exception in any branch, caught here or in the general catch below, marks the
                // download failed, so partially parsed fields are never sent.
                doNotSend = true;
                e.printStackTrace();
                Log.e(TAG, "JSONException " + e.getMessage());
            } catch (Exception eG) {
                doNotSend = true;
                eG.printStackTrace();
                Log.e(TAG, "Weather error " + eG.getMessage());
            }

            return null; //this is what post execute gets as "result"
        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {
            Log.e(TAG, "onPostExecute, doNotSent = " + doNotSend + " tries: " + numTries + " " + getNowTime());
            Log.e(TAG, "onPostExecute, isStaticLoc = " + isStaticLoc + " mLoc: " + mLoc + " " + getNowTime());
            // The guard is cleared first, so the retry scheduled below can start a new download.
            isDownloadingWeather = false;
            if (doNotSend) {
                Log.e(TAG, "doNotSend, retry");
                numTries++;

                Log.e(TAG, "Weather error doNotSent = " + doNotSend + " tries: " + numTries + " " + getNowTime());

                // Retries are spaced 300000 ms, five minutes, apart. numTries reaches 1, 2 and 3
                // on the first three failures, each scheduling a retry, so at most four downloads
                // run, and the fourth failure stops the service.
                if (numTries <= 3 && !isNewTrySet) {
                    Log.e(TAG, "Weather call "+(1 + numTries));
                    Runnable runnableWeaCheckLong = new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "cw1");
                            checkWeather();
                        }
                    };
                    isNewTrySet = true;
                    // A Handler built without a looper binds to the current thread, and
                    // onPostExecute runs on the main thread, so the retry runs there too.
                    new Handler().postDelayed(runnableWeaCheckLong, 300000);
                } else {
                    stopMyService();
                }
            } else {
                Log.e(TAG, "Send");

                // With a fixed location, the part of its name before the first comma replaces the
                // provider's place name, so Paris, France becomes Paris.
                if(isStaticLoc && !"".equals(mLoc)) {
                    try{
                        location = mLoc.split(",")[0];
                    }catch(Exception e){
                        Log.e(TAG, "Loc not splited: "+location);
                        location = mLoc;
                    }

                }
                Log.e(TAG, "Sending");
                sendWeatherDataToWatch(description_short, description, mTempOrg, icon, location);
            }
        }
    }

    private void checkTwo() {
        // Second location attempt. After 5.25 s, if no usable fix exists, it requests one update
        // at balanced power accuracy. A usable fix starts the download; an empty fix, a stream
        // error through ErrorHandler(false) or a thrown exception moves on to checkThree.
        Runnable runnableErrInetWif = new Runnable() {
            @Override
            public void run() {
            try {
                // A fix counts as missing here only when both coordinates are 0, while the success
                // test below needs both to be nonzero. A fix that is already usable when the
                // runnable runs leaves it doing nothing.
                if(mLocation == null || (mLocation != null && mLocation.getLatitude() == 0 && mLocation.getLongitude() == 0)) {
                    String sLoc = "";
                    if(mLocation != null)
                        sLoc = mLocation.toString();
                    else
                        sLoc = "loc=null";
                    Log.d(TAG, "TRY 2 " + sLoc);

                    // One update is requested, so the subscriber receives at most one fix.
                    locationProvider.getUpdatedLocation(
                            LocationRequest.create()
                                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                                    .setNumUpdates(1)
                                    .setInterval(10 * 1000) // 10 seconds
                                    .setFastestInterval(5 * 1000) // 5 seconds
                    )
                            .subscribe(new Action1<Location>() {
                                @Override
                                public void call(Location mCurrentLocation) {
                                    mLocation = mCurrentLocation;
                                    if (mLocation != null && mLocation.getLatitude() != 0 && mLocation.getLongitude() != 0) {

                                        Log.d(TAG, "Loc " + mLocation.toString());
                                        Log.d(TAG, "cw3");
                                        checkWeather();
                                    } else {
                                        checkThree();
                                        Log.d(TAG, "Loc EMPTY 2");
                                    }
                                }
                            }, new ErrorHandler(false));
                }
            }catch(Exception eL){
                checkThree();
                Log.d(TAG, "loc: "+eL.getMessage());
            }
            }
        };
        new Handler().postDelayed(runnableErrInetWif, 5250);
    }

    /**
     * Last location attempt, using GPSTracker after another 5.25 s, then fetching the weather 5.25
     * s later. If no fix arrives, the service stops.
     */
    private void checkThree() {
        Runnable runnableLong = new Runnable() {
            @Override
            public void run() {

            try {
                if(mLocation == null || (mLocation != null && mLocation.getLatitude() == 0 && mLocation.getLongitude() == 0)) {
                    String sLoc = "";
                    if(mLocation != null)
                        sLoc = mLocation.toString();
                    else
                        sLoc = "loc=null";
                    Log.d(TAG, "TRY 3 " + sLoc);

                    // GPSTracker is created and queried on the main thread; if it cannot provide a
                    // location, the service stops.
                    GPSTracker gps = new GPSTracker(getApplicationContext());
                    if (gps.canGetLocation()) {
                        mLocation = gps.getLocaionObj();

                        if (mLocation != null && mLocation.getLatitude() != 0 && mLocation.getLongitude() != 0) {

                            Runnable runnableLong = new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "cw4");
                                    checkWeather();
                                }
                            };
                            // The download is delayed another 5.25 s even after a usable fix.
                            new Handler().postDelayed(runnableLong, 5250);
                        }else{
                            Log.d(TAG, "Loc EMPTY 3, check location settings - NO LOCATION !! !! !!");
                            stopMyService();
                        }

                    } else {
                        stopMyService();
                    }
                }
            }catch(Exception eL){
                Log.d(TAG, "loc: "+eL.getMessage());
            }
            }
        };
        new Handler().postDelayed(runnableLong, 5250);
    }

    /**
     * First location attempt: one low-power update. A fixed location skips all three attempts and
     * downloads at once. A usable fix starts the download; an empty fix, a stream error through
     * ErrorHandler(true) or a thrown exception moves on to checkTwo.
     */
    private void getTheWeater() {

        if(!isStaticLoc) {
            locationProvider = new ReactiveLocationProvider(getApplication());
            try {
                Log.d(TAG, "TRY 1");
                locationProvider.getUpdatedLocation(
                        LocationRequest.create()
                                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                                .setNumUpdates(1)
                                .setInterval(10 * 1000) // 10 seconds
                                .setFastestInterval(5 * 1000) // 5 seconds
                )
                        .subscribe(new Action1<Location>() {
                            @Override
                            public void call(Location mCurrentLocation) {
                                mLocation = mCurrentLocation;
                                if (mLocation != null && mLocation.getLatitude() != 0 && mLocation.getLongitude() != 0) {
                                    Log.d(TAG, "Loc " + mLocation.toString());
                                    Log.d(TAG, "cw2");
                                    checkWeather();
                                } else {
                                    checkTwo();
                                    Log.d(TAG, "Loc EMPTY 1");
                                }
                            }
                        }, new ErrorHandler(true));
            } catch (Exception e) {
                checkTwo();
                Log.d(TAG, "loc: "+e.getMessage());
            }
        }else{
            Log.d(TAG, "cw5");
            checkWeather();
        }
    }

    /**
     * stopSelf leads to onDestroy, which disconnects the client.
     */
    private void stopMyService() {
        stopSelf();
    }

    /** A failed location stream moves on to the next attempt, as an empty fix does. */
    private class ErrorHandler implements Action1<Throwable> {
        /**
         * True for the first attempt, whose failure leads to checkTwo; false for the second, whose
         * failure leads to checkThree.
         */
        private final boolean isFirstTry;

        ErrorHandler(boolean isFirstTry) {
            this.isFirstTry = isFirstTry;
        }

        @Override
        public void call(Throwable throwable) {
            Log.d(TAG, "Error occurred", throwable);
            if (isFirstTry) {
                checkTwo();
            } else {
                checkThree();
            }
        }
    }

    /**
     * Stores the send time in ms under the key that isTooSoon reads back.
     */
    private void saveTimestamp() {
        SharedPreferences settings = getSharedPreferences(SETTINGS_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong("f_wsrt", Calendar.getInstance().getTimeInMillis());
        editor.commit();
    }

    /**
     * Returns true when fewer than 5500 ms have passed since the last recorded send: a start 3000
     * ms after a send is too soon, one at 6000 ms is not. A missing timestamp reads as 0, so the
     * first run is never too soon. A clock set backwards makes the difference negative and so also
     * too soon.
     */
    private boolean isTooSoon() {
        boolean ret = false;
        SharedPreferences settings = getSharedPreferences(SETTINGS_KEY, MODE_PRIVATE);
        long lastTime = settings.getLong("f_wsrt", 0);

        if (Calendar.getInstance().getTimeInMillis() - lastTime < 5500)
            ret = true;

        Log.d(TAG, "isTooSoon = " + ret);

        return ret;
    }

    /**
     * Starts BatteryService if it is not already running, then calls
     * AlarmsHelper.stopRequestFromWatchAlarms. Both local flags are fixed to true, so only the
     * running check decides.
     */
    private void checkBatteryService() {

        Log.v(TAG, "checkBatteryService from weather service");
        boolean isBatOn = true;
        boolean isBatOnTop = true;

        if( (isBatOn || isBatOnTop) && !Tools.isMyServiceRunning(BatteryService.class, false, getApplicationContext()) ){
            Intent mServiceIntent = new Intent(getApplicationContext(), BatteryService.class);
            getApplicationContext().startService(mServiceIntent);

            AlarmsHelper.stopRequestFromWatchAlarms(getApplicationContext());
            Log.v(TAG, "runService BatteryService, from weather service");
        }else{
            Log.v(TAG, "No need to restart battery service");
        }
    }
}
