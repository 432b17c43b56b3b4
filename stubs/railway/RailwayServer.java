/*
 * STAND-IN, not the real services: a small local replacement for the railway web services the app
 * calls (erail.in, enquiry.indianrail.gov.in, railenquiry.in, api.railwayapi.com), which can't be
 * reached here. It answers the app's own URLs on 127.0.0.1, HTTP on port 80 and HTTPS on port 443
 * (self-signed certificate in server.p12), computing each answer from the request and the data
 * beside it (timetable.txt, bookings.txt). It is not part of the app.
 * Run as root: java stubs/railway/RailwayServer.java stubs/railway
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RailwayServer {
    /** The running-status enquiry's current path prefix: /mntes/q?opt=...; any other answers 404. */
    static final String PREFIX = "q";
    static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    static final String[] DAY_KEYS = {"mon", "tue", "wed", "thr", "fri", "sat", "sun"};
    static final DateTimeFormatter JDATE = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.ENGLISH);
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("HH:mm dd-MMM", Locale.ENGLISH);

    record Station(String code, String name, String lat, String lng) {}
    record Stop(Station st, String arr, String dep, int day, String dist, String pf) {}
    record Train(String no, String name, String type, String days, String classes, int delay, List<Stop> stops) {}
    record Reply(int status, String type, String body) {}

    static final Map<String, Station> stations = new LinkedHashMap<>();
    static final Map<String, Train> trains = new LinkedHashMap<>();
    static final Map<String, String[]> bookings = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs/railway");
        load(dir);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir.resolve("server.p12"))));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", RailwayServer::handle);
            server.start();
        }
        System.out.println("railway stand-in listening on 127.0.0.1:80 and :443");
    }

    static void load(Path dir) throws IOException {
        Train train = null;
        for (String line : Files.readAllLines(dir.resolve("timetable.txt"))) {
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "station" -> stations.put(f[1], new Station(f[1], f[2], f[3], f[4]));
                case "train" -> trains.put(f[1], train = new Train(f[1], f[2], f[3], f[4], f[5],
                        Integer.parseInt(f[6]), new ArrayList<>()));
                case "stop" -> train.stops().add(new Stop(stations.get(f[1]), f[2], f[3], Integer.parseInt(f[4]), f[5], f[6]));
                default -> { }
            }
        }
        for (String line : Files.readAllLines(dir.resolve("bookings.txt"))) {
            if (!line.startsWith("#") && !line.isBlank()) {
                String[] f = line.split("\\|");
                bookings.put(f[0], f);
            }
        }
    }

    static SSLContext sslContext(Path keyStore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        Reply reply;
        try {
            reply = route(ex.getRequestURI().getPath(), q);
        } catch (RuntimeException e) {
            reply = new Reply(400, "text/plain", "Bad request: " + e);
        }
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) {
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return m;
    }

    static Reply route(String path, Map<String, String> q) {
        if (path.equals("/rail/getTrains.aspx")) {
            return new Reply(200, "text/plain", trainsBetween(q.get("Station_From"), q.get("Station_To")));
        }
        if (path.equals("/mntes/")) {
            return new Reply(200, "text/html", "<html><body><a href=\"" + PREFIX
                    + "?opt=MainMenu&amp;subOpt=spotTrain&amp;lan=hi\">Hindi</a></body></html>");
        }
        if (path.equals("/mntes/" + PREFIX) && "FindStationList".equals(q.get("subOpt"))) {
            return new Reply(200, "text/html", stationList(trains.get(q.get("trainNo"))));
        }
        if (path.equals("/mntes/" + PREFIX) && "ShowRunC".equals(q.get("subOpt"))) {
            return new Reply(200, "text/html", runningStatus(q));
        }
        if (path.equals("/enquiry/route.php") && trains.containsKey(q.get("trainno"))) {
            return new Reply(200, "application/json", route(trains.get(q.get("trainno"))));
        }
        String[] p = path.split("/");
        if (path.startsWith("/v2/pnr-status/pnr/") && bookings.containsKey(p[4])) {
            return new Reply(200, "application/json", pnr(bookings.get(p[4])));
        }
        return new Reply(404, "text/plain", "Not found");
    }

    static Stop stop(Train t, String code) {
        for (Stop s : t.stops()) {
            if (s.st().code().equals(code)) {
                return s;
            }
        }
        return null;
    }

    /** The run-day flags as seen at a stop reached on day number day. */
    static String shift(String days, int day) {
        char[] c = new char[7];
        for (int i = 0; i < 7; i++) {
            c[(i + day - 1) % 7] = days.charAt(i);
        }
        return new String(c);
    }

    static int minutes(String hhmm) {
        LocalTime t = LocalTime.parse(hhmm);
        return t.getHour() * 60 + t.getMinute();
    }

    static String trainsBetween(String a, String b) {
        for (String code : new String[]{a, b}) {
            if (!stations.containsKey(code)) {
                return "~~~~~~~~" + code + " station not found~~~~~~~~";
            }
        }
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Train t : trains.values()) {
            Stop from = stop(t, a), to = stop(t, b);
            if (from == null || to == null || t.stops().indexOf(from) >= t.stops().indexOf(to)) {
                continue;
            }
            Stop first = t.stops().get(0), last = t.stops().get(t.stops().size() - 1);
            String[] f = new String[33];
            Arrays.fill(f, "");
            f[0] = t.no();
            f[1] = t.name();
            f[2] = first.st().name();
            f[3] = first.st().code();
            f[4] = last.st().name();
            f[5] = last.st().code();
            f[6] = from.st().name();
            f[7] = a;
            f[8] = to.st().name();
            f[9] = b;
            f[10] = from.dep();
            f[11] = to.arr();
            int travel = (to.day() - from.day()) * 1440 + minutes(to.arr()) - minutes(from.dep());
            f[12] = String.format("%02d.%02d", travel / 60, travel % 60);
            f[13] = shift(t.days(), from.day());
            f[21] = t.classes();
            f[32] = t.type();
            sb.append('^').append(String.join("~", f));
            n++;
        }
        if (n == 0) {
            return "No direct trains found between " + stations.get(a).name() + " and " + stations.get(b).name();
        }
        return n + "~" + a + "~" + stations.get(a).name() + "~" + b + "~" + stations.get(b).name() + sb;
    }

    static String dayNames(String flags) {
        if (flags.equals("1111111")) {
            return "Daily";
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            if (flags.charAt(i) == '1') {
                names.add(DAYS[i]);
            }
        }
        return String.join(" ", names);
    }

    static String stationList(Train t) {
        if (t == null) {
            return "<html><body><p>Invalid Train No</p></body></html>";
        }
        StringBuilder sb = new StringBuilder("<html><body><form><select id=\"jStation\" name=\"jStation\">"
                + "<option value=\"\">Select</option>");
        for (Stop s : t.stops()) {
            sb.append("<option value=\"").append(s.st().code()).append("#false\" title=\"")
                    .append(dayNames(shift(t.days(), s.day()))).append("\">").append(s.st().name()).append("</option>");
        }
        return sb.append("</select></form></body></html>").toString();
    }

    /** When the train is scheduled at a stop, for a run that left its source on start; null for "-". */
    static LocalDateTime at(LocalDate start, Stop s, String hhmm) {
        return hhmm.equals("-") ? null : start.plusDays(s.day() - 1).atTime(LocalTime.parse(hhmm));
    }

    /**
     * Running status here is computed from the timetable, one fixed delay per train from
     * timetable.txt (added unchanged at every stop) and this machine's clock. The live enquiry
     * service instead reports where the train has actually been, so a delay that grows or shrinks
     * between stations can't be reproduced here.
     */
    static String runningStatus(Map<String, String> q) {
        Train t = trains.get(q.get("trainNo"));
        Stop s = t == null ? null : stop(t, q.getOrDefault("jStation", "").split("#")[0]);
        if (s == null) {
            return "<html><body><p>No running information for this train and station</p></body></html>";
        }
        LocalDate start = LocalDate.parse(q.get("jDate"), JDATE).minusDays(s.day() - 1);
        LocalDateTime now = LocalDateTime.now();
        String last = "Yet to start from " + t.stops().get(0).st().name();
        for (Stop stop : t.stops()) {
            boolean departs = !stop.dep().equals("-");
            LocalDateTime when = at(start, stop, departs ? stop.dep() : stop.arr()).plusMinutes(t.delay());
            if (!when.isAfter(now)) {
                last = (departs ? "Departed from " : "Arrived at ") + stop.st().name() + " at " + when.format(SHOWN);
            }
        }
        String[][] rows = {
                {"Train Name", t.no() + " " + t.name()},
                {"Journey Station", s.st().name()},
                {"Journey Date", q.get("jDate")},
                {"Scheduled Arrival", null}, {"Arrival", null}, {"Delay Arrival", null},
                {"Scheduled Departure", null}, {"Departure", null}, {"Delay Departure", null},
                {"Exp. Platform No.", s.pf()},
                {"Last Location", last}};
        for (int i = 0; i < 2; i++) {
            LocalDateTime sched = at(start, s, i == 0 ? s.arr() : s.dep());
            LocalDateTime expected = sched == null ? null : sched.plusMinutes(t.delay());
            String[][] r = Arrays.copyOfRange(rows, 3 + 3 * i, 6 + 3 * i);
            r[0][1] = sched == null ? "-" : sched.format(SHOWN);
            r[1][0] = (expected != null && !expected.isAfter(now) ? "Actual " : "Expected ") + r[1][0];
            r[1][1] = expected == null ? "-" : expected.format(SHOWN);
            r[2][1] = sched == null ? "-" : t.delay() > 0 ? "Delayed by " + t.delay() + " min" : "On Time";
        }
        // The table opens with a header row, then the eleven label and value rows.
        StringBuilder sb = new StringBuilder("<html><body><table id=\"ResTab\"><tr><th colspan=\"2\">Running Status</th></tr>");
        for (String[] row : rows) {
            sb.append("<tr><td>").append(row[0]).append("</td><td>").append(row[1]).append("</td></tr>");
        }
        return sb.append("</table></body></html>").toString();
    }

    static String js(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String route(Train t) {
        Station first = t.stops().get(0).st(), last = t.stops().get(t.stops().size() - 1).st();
        StringBuilder sb = new StringBuilder("{\"trainno\":" + js(t.no()) + ",\"trainname\":" + js(t.name())
                + ",\"fromname\":" + js(first.name()) + ",\"fromcode\":" + js(first.code())
                + ",\"toname\":" + js(last.name()) + ",\"tocode\":" + js(last.code())
                + ",\"traininfo\":{\"traintype\":" + js(t.type()));
        for (int i = 0; i < 7; i++) {
            sb.append(",\"").append(DAY_KEYS[i]).append("\":\"").append(t.days().charAt(i)).append('"');
        }
        sb.append("},\"stations\":[");
        for (Stop s : t.stops()) {
            sb.append(s == t.stops().get(0) ? "" : ",").append("{\"stcode\":").append(js(s.st().code()))
                    .append(",\"stname\":").append(js(s.st().name())).append(",\"arrival\":").append(js(s.arr()))
                    .append(",\"departure\":").append(js(s.dep())).append(",\"dayno\":").append(s.day())
                    .append(",\"distance\":").append(s.dist()).append('}');
        }
        return sb.append("]}").toString();
    }

    static String station(String code) {
        Station s = stations.get(code);
        return "{\"code\":" + js(s.code()) + ",\"name\":" + js(s.name()) + ",\"lat\":" + js(s.lat())
                + ",\"lng\":" + js(s.lng()) + "}";
    }

    /**
     * PNR answers are read from bookings.txt, which is loaded once at start and never changed, so
     * repeated lookups of one PNR always give the same statuses. The live service reports each
     * booking's current state, which can change between calls.
     */
    static String pnr(String[] b) {
        Train t = trains.get(b[1]);
        String[] passengers = b[7].split(";");
        StringBuilder sb = new StringBuilder("{\"pnr\":" + js(b[0]) + ",\"total_passengers\":" + passengers.length
                + ",\"chart_prepared\":" + b[6] + ",\"doj\":" + js(b[2])
                + ",\"train\":{\"number\":" + js(t.no()) + ",\"name\":" + js(t.name()) + "}"
                + ",\"from_station\":" + station(b[4]) + ",\"to_station\":" + station(b[5])
                + ",\"journey_class\":{\"code\":" + js(b[3]) + "},\"passengers\":[");
        for (int i = 0; i < passengers.length; i++) {
            String[] status = passengers[i].split(">");
            sb.append(i == 0 ? "" : ",").append("{\"no\":").append(i + 1).append(",\"booking_status\":")
                    .append(js(status[0])).append(",\"current_status\":").append(js(status[1])).append('}');
        }
        return sb.append("]}").toString();
    }
}
