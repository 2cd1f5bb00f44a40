/*
 * Stand-in for FMG's data server, which can't be had here: the settings host of
 * GlobalSettings.URLS_SETTINGS and every URL its settings.plist names. A plain HTTP server on
 * 127.0.0.1 (JDK's com.sun.net.httpserver) that serves the settings plist, the data sets of a
 * folder, the Munich time, the weather of a small table, the placeholder pictures of
 * stubs/fmg/server/pictures (one solid shape each), and (FlightsHandler)
 * the flights. Every answer carries Last-Modified; If-Modified-Since gets 304.
 */
package fmg.server;

import com.dd.plist.NSDictionary;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

public class DataServer {

    /** Settings key of each data set's URL and the data file (name without extension) it serves. */
    private static final String[][] DATA_SETS = {
            {"updateAirlinesURL", "airlines"}, {"updateParkzonesURL", "parken"},
            {"updateDatenschutzURL", "datenschutz"}, {"updateAndroidImpressumURL", "impressum"},
            {"hotlineURL", "hotline"}, {"updateAnAbfahrtURL", "anfahrtabfahrt"},
            {"updateInformationenURL", "informationen"}, {"updateCategoriesURL", "categories"},
            {"updateShoppingURL", "shopping"}, {"updateGastroURL", "gastronomie"},
            {"updateServiceURL", "service"}, {"updateMietwagenURL", "mietwagen_anbieter"},
            {"updateZeitvertreibURL", "zeitvertreib"}, {"sharingURL", "sharing"},
            {"newsAndroidURL", "news"}, {"couponAndroidURL", "coupons"},
            {"updateCouponsHelpURL", "coupons_help"}, {"couponStartAndroidURL", "startseiten_aktionen"}};

    /** Plain values of the settings (all strings, as SettingManager reads them). */
    private static final String[][] SETTINGS = {
            {"updateWeatherIntervall", "900"}, {"weatherTimestampIntervall", "3600"},
            {"updateTimeIntervall", "300"}, {"feedbackMail", "feedback@airport.example"},
            {"updateEmergencyIntervall", "600"}, {"updateFlightsIntervall", "300"},
            {"numberOfFlightsHome", "5"}, {"numberOfFlightsHomeAddLater", "5"},
            {"numberOfFlightsAddEarlier", "10"}, {"numberOfFlightsAddLater", "10"},
            {"numberOfFlightsArrival", "20"}, {"numberOfFlightsDeparture", "20"},
            {"numberOfFlightsSearch", "20"}, {"couponDelay", "5"}, {"startScreenDelayMs", "1000"},
            {"androidPushRegisterTimeout", "60"}};

    /** Weather table: IATA code, min, max (today; the next two days one degree warmer each), symbol, text DE, text EN. */
    private static final String[][] WEATHER = {
            {"MUC", "4", "12", "sunny", "sonnig", "sunny"},
            {"FRA", "6", "13", "cloudy", "bewölkt", "cloudy"},
            {"LHR", "7", "12", "rain", "Regen", "rain"},
            {"CDG", "8", "15", "partly_cloudy", "heiter", "partly cloudy"},
            {"JFK", "2", "9", "snow", "Schnee", "snow"}};

    /** Address that the app's own data sets name in their picture URLs; served with this server's address. */
    private static final String PLACEHOLDER_HOST = "http://127.0.0.1:8089";

    /** Folder of the pictures that the data sets and the weather name, under /pictures/. */
    private static final File PICTURES = new File("stubs/fmg/server/pictures");

    private final File dataFolder;
    private final FlightsHandler flightsHandler = new FlightsHandler();
    private HttpServer server;
    private long startTime;
    private volatile long clockOffset = 0;

    /**
     * @param dataFolder folder of the data sets (name.json or name); null: the app's own src/main/res/raw
     */
    public DataServer(File dataFolder) {
        this.dataFolder = dataFolder != null ? dataFolder : new File("src/main/res/raw");
    }

    /** Binds 127.0.0.1 on a free port and starts answering. */
    public void start() throws IOException {
        startTime = System.currentTimeMillis();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data/", this::handleData);
        server.createContext("/time", ex -> send(ex, 200, now(), "application/json",
                ("{\"timestamp\":\"" + now() / 1000 + "\"}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/weather/", this::handleWeather);
        server.createContext("/pictures/", this::handlePicture);
        server.createContext("/flights", flightsHandler);
        server.start();
    }

    /** @return "http://127.0.0.1:PORT" */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public FlightsHandler getFlightsHandler() {
        return flightsHandler;
    }

    /** Sets the server's clock ahead (or back) of the machine's, for the time check. */
    public void setClockOffset(long millis) {
        clockOffset = millis;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** /data/appData/{de,en}/settings/settings.plist and /data/{name}.json */
    private void handleData(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/settings/settings.plist")) {
            sendSettings(ex);
            return;
        }
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".json", "");
        File file = dataFile(name);
        if (file == null) {
            send(ex, 404, startTime, "text/plain", new byte[0]);
        } else {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            send(ex, 200, file.lastModified(), "application/json",
                    content.replace(PLACEHOLDER_HOST, getBaseUrl()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sendSettings(HttpExchange ex) throws IOException {
        String base = getBaseUrl();
        NSDictionary settings = new NSDictionary();
        long lastModified = Math.max(startTime, dataFolder.lastModified());
        for (String[] set : DATA_SETS) {
            File file = dataFile(set[1]);
            settings.put(set[0], base + "/data/" + set[1] + ".json");
            settings.put(set[0] + "_ts", file == null ? "none" : marker(file));
            if (file != null) {
                lastModified = Math.max(lastModified, file.lastModified());
            }
        }
        for (String[] setting : SETTINGS) {
            settings.put(setting[0], setting[1]);
        }
        settings.put("emergencyURL", base + "/data/warnings.json");
        settings.put("weatherURL", base + "/weather/MUC.json");
        settings.put("weatherDestinationURL", base + "/weather");
        settings.put("weatherIconURL", base + "/pictures/weather");
        settings.put("checkTimeURL", base + "/time");
        settings.put("flightsSearchURL", base + "/flights");
        settings.put("searchMaxMinTimestampURL", base + "/flights/minmax");
        SimpleDateFormat dayFormat = munichFormat("yyyyMMdd");
        String today = dayFormat.format(new Date(now()));
        settings.put("searchMaxMinTimestampURL_ts", today);
        try {
            // the search min/max marker changes with the day
            lastModified = Math.max(lastModified, dayFormat.parse(today).getTime());
        } catch (ParseException e) {
            throw new IOException(e);
        }
        send(ex, 200, lastModified, "application/xml",
                settings.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
    }

    /** /pictures/{name}.png and /pictures/weather/{symbol}.png from the pictures folder; 404 for others. */
    private void handlePicture(HttpExchange ex) throws IOException {
        File file = new File(PICTURES, ex.getRequestURI().getPath().substring("/pictures/".length()));
        if (file.isFile()) {
            send(ex, 200, startTime, "image/png", Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, startTime, "text/plain", new byte[0]);
        }
    }

    /** /weather/{IATA}.json in the form WeatherInfoProviderImpl reads (ISO-8859-1). */
    private void handleWeather(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String iata = path.substring(path.lastIndexOf('/') + 1).replace(".json", "");
        for (String[] row : WEATHER) {
            if (row[0].equalsIgnoreCase(iata)) {
                SimpleDateFormat day = munichFormat("yyyy-MM-dd");
                StringBuilder json = new StringBuilder("{\"Timestamp\":\"")
                        .append(munichFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now()))).append("\",\"weather\":[");
                for (int i = 0; i < 3; i++) {
                    json.append(i == 0 ? "" : ",").append("{\"date\":\"")
                            .append(day.format(new Date(now() + i * 86400000L)))
                            .append("\",\"Min\":").append(Integer.parseInt(row[1]) + i)
                            .append(",\"Max\":").append(Integer.parseInt(row[2]) + i)
                            .append(",\"Symbol\":\"").append(row[3]).append("\",\"TextDE\":\"").append(row[4])
                            .append("\",\"TextEN\":\"").append(row[5]).append("\"}");
                }
                send(ex, 200, now(), "application/json",
                        json.append("]}").toString().getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
        }
        send(ex, 404, startTime, "text/plain", new byte[0]);
    }

    /** The data file of a data set: name.* or name in the data folder, or null. */
    private File dataFile(String name) {
        File[] files = dataFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && (file.getName().equals(name) || file.getName().startsWith(name + "."))) {
                    return file;
                }
            }
        }
        return null;
    }

    /** A data set's *_ts marker: changes whenever the file's content does. */
    private static String marker(File file) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return Long.toHexString(crc.getValue());
    }

    private static SimpleDateFormat munichFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.GERMANY);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return format;
    }

    /** Answers with Last-Modified, or 304 when If-Modified-Since is not older than it. */
    static void send(HttpExchange ex, int status, long lastModified, String type, byte[] body) throws IOException {
        long seconds = lastModified / 1000;
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneOffset.UTC)));
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (status == 200 && since != null
                && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= seconds) {
            ex.sendResponseHeaders(304, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
