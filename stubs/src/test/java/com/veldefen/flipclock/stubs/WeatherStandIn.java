/*
 * Stand-in: a stand-in for the OpenWeather, YR.no and Yahoo weather servers, used by the tests and
 * the start. JDK classes only.
 *
 * It listens on 127.0.0.1 as an HTTP proxy. The app keeps its real URLs; start() points the JVM's
 * proxy settings at this server: plain http requests (OpenWeather, YR.no) arrive with an absolute
 * URI, and https requests (Yahoo) arrive as "CONNECT query.yahooapis.com:443", after which this
 * server speaks TLS on the tunnel with a key made for the run by keytool and trusted only in this
 * JVM. The answers are computed from the position in the request and the date: a temperature from
 * the latitude and season, a condition from the position, sunrise and sunset from the solar
 * declination and hour angle.
 */
package com.veldefen.flipclock.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Weather stand-in server. Use: {@code WeatherStandIn w = new WeatherStandIn(); w.start(); ...
 * w.stop();}. start() sets http.proxyHost/http.proxyPort and https.proxyHost/https.proxyPort to
 * this server and installs the run's SSLContext as the JVM default; stop() closes the listener and
 * leaves the proxy settings in place, so the app's requests are refused (its retry path). A later
 * start() listens on the same port again when it is free.
 */
public final class WeatherStandIn {

    public static final String YAHOO_HOST = "query.yahooapis.com";

    private static final String TAG = "WeatherStandIn";
    private static SSLContext sslContext;

    private volatile ServerSocket listener;
    private final Clock clock = Clock.systemUTC();
    private int port;
    private final AtomicInteger requests = new AtomicInteger();
    private final Map<String, AtomicInteger> requestsByHost = new ConcurrentHashMap<>();
    private volatile String lastRequest;

    /** One weather condition as each provider names it. */
    private static final class Condition {
        final String owMain, owDesc, owIcon, yahooDay, yahooNight, yrId;
        final int owId, yrNumber;

        Condition(String owMain, int owId, String owDesc, String owIcon, String yahooDay,
                  String yahooNight, String yrId, int yrNumber) {
            this.owMain = owMain;
            this.owId = owId;
            this.owDesc = owDesc;
            this.owIcon = owIcon;
            this.yahooDay = yahooDay;
            this.yahooNight = yahooNight;
            this.yrId = yrId;
            this.yrNumber = yrNumber;
        }
    }

    // Yahoo texts are keys of Tools.mShortWeather (lower-cased); YR numbers are keys of
    // Tools.mShortWeatherYrno and Tools.mLongWeatherYrno.
    private static final Condition[] CONDITIONS = {
        new Condition("Clear", 800, "clear sky", "01", "Sunny", "Clear", "Sun", 1),
        new Condition("Clouds", 801, "few clouds", "02", "Partly Cloudy", "Partly Cloudy", "LightCloud", 2),
        new Condition("Clouds", 803, "broken clouds", "04", "Cloudy", "Cloudy", "Cloud", 4),
        new Condition("Drizzle", 300, "light intensity drizzle", "09", "Drizzle", "Drizzle", "Drizzle", 46),
        new Condition("Rain", 501, "moderate rain", "10", "Showers", "Showers", "LightRain", 9),
        new Condition("Thunderstorm", 201, "thunderstorm with rain", "11", "Scattered Thunderstorms",
                "Scattered Thunderstorms", "LightRainThunder", 22),
        new Condition("Snow", 600, "light snow", "13", "Snow", "Snow", "Snow", 13),
        new Condition("Mist", 701, "mist", "50", "Fog", "Fog", "Fog", 15),
    };
    private static final int RAIN = 4;
    private static final int SNOW = 6;

    /** Starts listening (on the previous port when restarted), sets the proxy properties and SSL defaults. */
    public synchronized int start() throws IOException {
        if (listener != null) {
            return port;
        }
        initSsl();
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try {
            ss.bind(new InetSocketAddress(loopback, port), 50);
        } catch (IOException e) {
            ss.bind(new InetSocketAddress(loopback, 0), 50);
        }
        port = ss.getLocalPort();
        listener = ss;

        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));

        Thread acceptor = new Thread(() -> acceptLoop(ss), TAG + "-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
        return port;
    }

    /** Closes the listener: new connections are refused. The proxy properties stay set. */
    public synchronized void stop() {
        ServerSocket ss = listener;
        listener = null;
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Requests answered since this object was made (any path, any status). */
    public int getRequestCount() {
        return requests.get();
    }

    /** Requests for one host, e.g. "api.openweathermap.org", "api.yr.no", "query.yahooapis.com". */
    public int getRequestCount(String host) {
        AtomicInteger n = requestsByHost.get(host);
        return n == null ? 0 : n.get();
    }

    /** The last request as "host path?query", or null. */
    public String getLastRequest() {
        return lastRequest;
    }

    // ---------------------------------------------------------------- TLS

    /**
     * The SSLContext of this run: keytool key for query.yahooapis.com, trusting only that key.
     * Under Robolectric (its default ConscryptMode.ON) Conscrypt is the first security provider,
     * and the JDK's TLS classes fail their static set-up when it answers their EC parameter
     * look-ups ("unhandled field class java.security.spec.ECFieldF2m"), which breaks JDK TLS for
     * the whole JVM. So Conscrypt is taken out while the context is made and one loopback
     * handshake runs, then put back at its place.
     */
    private static synchronized SSLContext initSsl() throws IOException {
        if (sslContext != null) {
            return sslContext;
        }
        Provider[] providers = Security.getProviders();
        Provider conscrypt = null;
        int conscryptAt = 0;
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().equals("Conscrypt")) {
                conscrypt = providers[i];
                conscryptAt = i + 1;
                Security.removeProvider("Conscrypt");
            }
        }
        try {
            File dir = java.nio.file.Files.createTempDirectory("weather-standin").toFile();
            File store = new File(dir, "standin.p12");
            char[] pass = Long.toHexString(new SecureRandom().nextLong()).toCharArray();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3",
                    "-dname", "CN=" + YAHOO_HOST, "-ext", "SAN=dns:" + YAHOO_HOST,
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(pass), "-keypass", new String(pass))
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }

            // The JDK's own providers, whatever Robolectric puts first (Conscrypt).
            KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, pass);
            }
            store.delete();
            dir.delete();
            Certificate cert = keys.getCertificate("standin");
            KeyStore trust = KeyStore.getInstance("PKCS12", "SUN");
            trust.load(null, null);
            trust.setCertificateEntry("standin", cert);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, pass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tmf.init(trust);
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());

            warmUp(ctx);

            SSLContext.setDefault(ctx);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            sslContext = ctx;
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot make the stand-in's TLS key", e);
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, conscryptAt);
            }
        }
    }

    /** One handshake on loopback, checking the host name as HttpsURLConnection does. */
    private static void warmUp(SSLContext ctx) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            Thread t = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getOutputStream().write(1);
                    s.getOutputStream().flush();
                } catch (IOException ignored) {
                }
            }, TAG + "-warmup");
            t.setDaemon(true);
            t.start();
            try (SSLSocket client = (SSLSocket) ctx.getSocketFactory().createSocket(loopback, server.getLocalPort())) {
                SSLParameters params = client.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                params.setServerNames(Collections.singletonList(new SNIHostName(YAHOO_HOST)));
                client.setSSLParameters(params);
                client.setSoTimeout(10000);
                client.startHandshake();
                client.getInputStream().read();
            }
            t.join(10000);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                if (listener != ss) {
                    // Accepted while stop() closed the listener: refused like the ones after it.
                    s.close();
                    continue;
                }
                Thread t = new Thread(() -> handle(s), TAG + "-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(15000);
            String head = readHead(s.getInputStream());
            if (head == null) {
                return;
            }
            String[] line = head.split("\r\n")[0].split(" ");
            if (line.length < 2) {
                return;
            }
            String method = line[0];
            String target = line[1];
            OutputStream out = s.getOutputStream();

            if (method.equals("CONNECT")) {
                String host = target.contains(":") ? target.substring(0, target.indexOf(':')) : target;
                if (!host.equalsIgnoreCase(YAHOO_HOST)) {
                    respond(out, 502, "text/plain", "no tunnel to " + host);
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(s, host, s.getPort(), true);
                tls.setUseClientMode(false);
                try (SSLSocket t = tls) {
                    t.startHandshake();
                    String inner = readHead(t.getInputStream());
                    if (inner == null) {
                        return;
                    }
                    String[] innerLine = inner.split("\r\n")[0].split(" ");
                    answer(host, innerLine.length > 1 ? innerLine[1] : "/", t.getOutputStream());
                }
                return;
            }

            // Through a proxy the target is absolute (http://host/path?query); directly it is a path.
            String host = header(head, "Host");
            if (target.startsWith("http://") || target.startsWith("https://")) {
                String rest = target.substring(target.indexOf("://") + 3);
                int slash = rest.indexOf('/');
                host = slash < 0 ? rest : rest.substring(0, slash);
                target = slash < 0 ? "/" : rest.substring(slash);
            }
            if (host != null && host.contains(":")) {
                host = host.substring(0, host.indexOf(':'));
            }
            answer(host == null ? "" : host, target, out);
        } catch (Exception e) {
            // A broken or refused connection ends only that request.
        }
    }

    private void answer(String host, String target, OutputStream out) throws IOException {
        requests.incrementAndGet();
        requestsByHost.computeIfAbsent(host.toLowerCase(Locale.ROOT), k -> new AtomicInteger()).incrementAndGet();
        lastRequest = host + " " + target;

        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);
        Map<String, String> params = params(query);
        try {
            // The appid key is never read, so a request without a valid key gets a 200 here,
            // unlike OpenWeather, which refuses it with 401.
            if (path.equals("/data/2.5/weather")) {
                double[] pos = latLon(params.get("lat"), params.get("lon"));
                respond(out, 200, "application/json; charset=utf-8", openWeather(pos[0], pos[1]));
            } else if (path.equals("/weatherapi/locationforecast/1.9/") || path.equals("/weatherapi/locationforecast/1.9")) {
                double[] pos = latLon(params.get("lat"), params.get("lon"));
                respond(out, 200, "application/xml; charset=utf-8", yrNo(pos[0], pos[1]));
            } else if (path.equals("/v1/public/yql")) {
                Matcher m = Pattern.compile("text='\\s*([-+0-9.eE]+)\\s*,\\s*([-+0-9.eE]+)\\s*'")
                        .matcher(params.getOrDefault("q", ""));
                if (!m.find()) {
                    respond(out, 400, "application/json; charset=utf-8",
                            "{\"error\":{\"lang\":\"en-US\",\"description\":\"no position in q\"}}");
                    return;
                }
                double[] pos = latLon(m.group(1), m.group(2));
                respond(out, 200, "application/json; charset=utf-8", yahoo(pos[0], pos[1]));
            } else {
                respond(out, 404, "text/plain", "not found: " + path);
            }
        } catch (IllegalArgumentException e) {
            respond(out, 400, "application/json; charset=utf-8",
                    "{\"cod\":\"400\",\"message\":\"" + e.getMessage() + "\"}");
        }
    }

    private static String readHead(InputStream in) throws IOException {
        // Byte by byte, so nothing past the header (a TLS hello after CONNECT) is consumed.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b, state = 0;
        while ((b = in.read()) != -1) {
            buf.write(b);
            state = (b == '\r' && (state == 0 || state == 2)) ? state + 1
                    : (b == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
            if (state == 4) {
                return buf.toString(StandardCharsets.ISO_8859_1);
            }
            if (buf.size() > 65536) {
                return null;
            }
        }
        return null;
    }

    private static String header(String head, String name) {
        for (String h : head.split("\r\n")) {
            int c = h.indexOf(':');
            if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase(name)) {
                return h.substring(c + 1).trim();
            }
        }
        return null;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        // YR.no separates with ';', the others with '&'.
        for (String pair : query.split("[&;]")) {
            int e = pair.indexOf('=');
            if (e > 0) {
                map.put(URLDecoder.decode(pair.substring(0, e), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static double[] latLon(String lat, String lon) {
        try {
            double la = Double.parseDouble(lat.trim());
            double lo = Double.parseDouble(lon.trim());
            if (Math.abs(la) > 90 || Math.abs(lo) > 180) {
                throw new IllegalArgumentException("position out of range");
            }
            return new double[]{la, lo};
        } catch (NullPointerException | NumberFormatException e) {
            throw new IllegalArgumentException("bad lat/lon");
        }
    }

    private static void respond(OutputStream out, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : code == 400 ? "Bad Request" : "Bad Gateway";
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    // ---------------------------------------------------------------- weather model

    /** Air temperature in °C: 30 at the equator, colder with |lat|, warmer in the local summer. */
    double temperatureC(double lat, double lon) {
        int day = LocalDate.now(clock.withZone(ZoneOffset.UTC)).getDayOfYear();
        double season = Math.cos(2 * Math.PI * (day - 200) / 365.0) * Math.signum(lat);
        double t = 30 - 0.4 * Math.abs(lat) + 0.15 * Math.abs(lat) * season + 1.5 * Math.sin(Math.toRadians(lon));
        return Math.round(t * 10) / 10.0;
    }

    /** The condition bucketed from the position; snow turns to rain above 2 °C and back below 0 °C. */
    int conditionIndex(double lat, double lon) {
        int i = Math.floorMod((int) Math.floor(lat) + (int) Math.floor(lon), CONDITIONS.length);
        double t = temperatureC(lat, lon);
        if (i == SNOW && t > 2) {
            i = RAIN;
        } else if (i == RAIN && t < 0) {
            i = SNOW;
        }
        return i;
    }

    /** Sunrise and sunset of today's UTC date, epoch seconds (declination and hour angle). */
    long[] sunTimes(double lat, double lon) {
        LocalDate date = LocalDate.now(clock.withZone(ZoneOffset.UTC));
        int n = date.getDayOfYear();
        double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI / 365.0 * (n + 10)));
        double b = 2 * Math.PI * (n - 81) / 364.0;
        double eotMin = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
        double cosH = (Math.sin(Math.toRadians(-0.83)) - Math.sin(Math.toRadians(lat)) * Math.sin(decl))
                / (Math.cos(Math.toRadians(lat)) * Math.cos(decl));
        double hDeg = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH))));
        double noonMin = 720 - 4 * lon - eotMin;
        long midnight = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        return new long[]{midnight + Math.round((noonMin - 4 * hDeg) * 60),
                midnight + Math.round((noonMin + 4 * hDeg) * 60)};
    }

    private boolean isDay(long[] sun) {
        long now = Instant.now(clock).getEpochSecond();
        return now >= sun[0] && now < sun[1];
    }

    static String placeName(double lat, double lon) {
        return String.format(Locale.US, "Lat %.1f Lon %.1f", lat, lon);
    }

    String openWeather(double lat, double lon) {
        Condition c = CONDITIONS[conditionIndex(lat, lon)];
        long[] sun = sunTimes(lat, lon);
        double kelvin = Math.round((temperatureC(lat, lon) + 273.15) * 100) / 100.0;
        int humidity = 40 + Math.floorMod((int) Math.round(lat * 7 + lon * 3), 55);
        // Pressure is always 1013 and the city id always 0, unlike OpenWeather, which reports the
        // measured pressure and the id of the nearest city.
        return String.format(Locale.US, "{\"coord\":{\"lon\":%s,\"lat\":%s},"
                        + "\"weather\":[{\"id\":%d,\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s%s\"}],"
                        + "\"base\":\"stations\",\"main\":{\"temp\":%.2f,\"pressure\":1013,\"humidity\":%d},"
                        + "\"dt\":%d,\"sys\":{\"sunrise\":%d,\"sunset\":%d},\"id\":0,\"name\":\"%s\",\"cod\":200}",
                lon, lat, c.owId, c.owMain, c.owDesc, c.owIcon, isDay(sun) ? "d" : "n", kelvin, humidity,
                Instant.now(clock).getEpochSecond(), sun[0], sun[1], placeName(lat, lon));
    }

    String yrNo(double lat, double lon) {
        Condition c = CONDITIONS[conditionIndex(lat, lon)];
        Instant hour = Instant.now(clock).truncatedTo(java.time.temporal.ChronoUnit.HOURS);
        DateTimeFormatter f = DateTimeFormatter.ISO_INSTANT;
        String t0 = f.format(hour);
        String t1 = f.format(hour.plusSeconds(3600));
        String loc = String.format(Locale.US, "<location altitude=\"0\" latitude=\"%.4f\" longitude=\"%.4f\">", lat, lon);
        double precip = c.owMain.equals("Rain") || c.owMain.equals("Thunderstorm") ? 1.2
                : c.owMain.equals("Drizzle") || c.owMain.equals("Snow") ? 0.3 : 0.0;
        // The indentation is part of the layout: WeatherServiceStart reads children by index.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<weatherdata xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" created=\"" + t0 + "\">\n"
                + "   <meta>\n"
                + "      <model name=\"STANDIN\" termin=\"" + t0 + "\" runended=\"" + t0 + "\" nextrun=\"" + t1
                + "\" from=\"" + t0 + "\" to=\"" + t1 + "\"/>\n"
                + "   </meta>\n"
                + "   <product class=\"pointData\">\n"
                + "      <time datatype=\"forecast\" from=\"" + t0 + "\" to=\"" + t0 + "\">\n"
                + "         " + loc + "\n"
                + String.format(Locale.US, "            <temperature id=\"TTT\" unit=\"celsius\" value=\"%.1f\"/>\n",
                        temperatureC(lat, lon))
                + "            <pressure id=\"pr\" unit=\"hPa\" value=\"1013.0\"/>\n"
                + "         </location>\n"
                + "      </time>\n"
                + "      <time datatype=\"forecast\" from=\"" + t0 + "\" to=\"" + t1 + "\">\n"
                + "         " + loc + "\n"
                + String.format(Locale.US, "            <precipitation unit=\"mm\" value=\"%.1f\"/>\n", precip)
                + "            <symbol id=\"" + c.yrId + "\" number=\"" + c.yrNumber + "\"/>\n"
                + "         </location>\n"
                + "      </time>\n"
                + "   </product>\n"
                + "</weatherdata>\n";
    }

    String yahoo(double lat, double lon) {
        Condition c = CONDITIONS[conditionIndex(lat, lon)];
        long[] sun = sunTimes(lat, lon);
        // Yahoo gave the place's local time; the place's zone is taken as its solar hour offset.
        ZoneOffset zone = ZoneOffset.ofHours((int) Math.round(lon / 15.0));
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("h:mm a", Locale.US).withZone(zone);
        String rise = hm.format(Instant.ofEpochSecond(sun[0])).toLowerCase(Locale.US);
        String set = hm.format(Instant.ofEpochSecond(sun[1])).toLowerCase(Locale.US);
        long tempF = Math.round(temperatureC(lat, lon) * 9 / 5 + 32);
        String text = isDay(sun) ? c.yahooDay : c.yahooNight;
        String city = placeName(lat, lon);
        return "{\"query\":{\"count\":1,\"created\":\"" + DateTimeFormatter.ISO_INSTANT.format(Instant.now(clock).truncatedTo(java.time.temporal.ChronoUnit.SECONDS))
                + "\",\"lang\":\"en-US\",\"results\":{\"channel\":{"
                + "\"units\":{\"distance\":\"mi\",\"pressure\":\"in\",\"speed\":\"mph\",\"temperature\":\"F\"},"
                + "\"title\":\"Yahoo! Weather - " + city + "\","
                + "\"location\":{\"city\":\"" + city + "\",\"country\":\"\",\"region\":\"\"},"
                + "\"astronomy\":{\"sunrise\":\"" + rise + "\",\"sunset\":\"" + set + "\"},"
                + "\"item\":{\"lat\":\"" + lat + "\",\"long\":\"" + lon + "\","
                + "\"condition\":{\"temp\":\"" + tempF + "\",\"text\":\"" + text + "\"}}"
                + "}}}}";
    }
}
