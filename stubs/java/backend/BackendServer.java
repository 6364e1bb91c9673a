// Stand-in for the app's backend server (web_api_url, photo_url, flag_url, url_topics_rss and the pages in res/values),
// which can't be had here: a small HTTP server on 127.0.0.1:18765 that computes every reply from the fictional data set in
// stubs/resources/backend/data.json. JSON scripts answer in LoadJson's envelope; surfaces, flags and photos are plain solid
// PNG images; topics are RSS; route and timetable pages are HTML worked out from the line data.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

@SuppressWarnings("unchecked")
public class BackendServer {
    public static final int PORT = 18765;
    static final String BASE = "http://127.0.0.1:" + PORT + "/";
    // line kind id (1 train, 2 bus, 3 international air, 4 domestic air) -> range of raw kind codes
    private static final int[] KIND_FROM = {0, 1, 10, 20, 25}, KIND_TO = {0, 9, 19, 24, 29};
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private static Map<String, Object> data;
    private static HttpServer server;

    /** Starts the server unless it runs already; returns once it listens. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/data.json")) {
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", BackendServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Publishes a new version of a surface, as the map provider would (a test's own call). */
    public static synchronized void publish(int surfaceCd, int version) {
        for (Map<String, Object> sf : (List<Map<String, Object>>) data.get("surfaces")) {
            if (num(sf, "cd") == surfaceCd) sf.put("ver", version);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery(), type = "text/html; charset=utf-8";
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) q.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        String text = null;
        byte[] body = null;
        if (path.equals("/api/load_surface_file.php")) {
            body = surfaceFile(q.getOrDefault("fn", ""));
            type = "application/octet-stream";
        } else if (path.equals("/api/load_ex_photo.php")) {
            body = photo(q);
            type = "image/png";
        } else if (path.startsWith("/flag/")) {
            Map<String, Object> co = find("countries", "cd", path.substring(6).replace(".png", ""));
            body = co == null ? null : png(60, 40, str(co, "flag"));
            type = "image/png";
        } else if (path.equals("/api/load_banner_file.php")) {
            text = page("Railway Map", "<div style=\"width:" + q.get("w") + "px;height:" + q.get("h") + "px\">"
                    + pages().get("house") + "</div>");
        } else if (path.startsWith("/api/")) {
            text = api(path.substring(5), q);
            type = "application/json; charset=utf-8";
        } else if (path.equals("/topics.rss")) {
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Railway Map topics</title><link>" + BASE + "</link>\n");
            for (Map<String, Object> t : all("topics")) {
                b.append("<item><title>").append(str(t, "title")).append("</title><link>").append(str(t, "link"))
                        .append("</link><pubDate>").append(str(t, "date")).append("</pubDate></item>\n");
            }
            text = b.append("</channel></rss>\n").toString();
            type = "application/rss+xml; charset=utf-8";
        } else if (path.equals("/page/route")) {
            text = routePage(q);
        } else if (path.equals("/page/timetable")) {
            text = timetablePage(q);
        } else if (path.matches("/page/\\w+\\.html") && pages().containsKey(path.substring(6, path.length() - 5))) {
            String name = path.substring(6, path.length() - 5);
            text = page(name, pages().get(name).toString());
        }
        if (text != null) body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(body == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }

    // ---------------------------------------------------------------- JSON scripts

    /** The reply of a JSON script: status 200 with rows, or 400 with none; null for an unknown script. */
    private static String api(String script, Map<String, String> q) {
        String ds = q.getOrDefault("dataset", ""), lc = q.getOrDefault("lc", "en");
        int[] total = {-1};
        List<Map<String, Object>> rows;
        switch (script) {
            case "country_list.php": rows = countries(q.getOrDefault("cc", ""), q.getOrDefault("ld", "en")); break;
            case "surface_version.php": rows = surfaces(q.getOrDefault("cc", ""), lc); break;
            case "station_info.php": rows = stationInfo(ds, q, lc); break;
            case "station_list.php": rows = ds.equals("stationListByName") ? byName(q.getOrDefault("q", ""), q.getOrDefault("cc", ""), lc) : nearStations(q, lc); break;
            case "spot_list.php": rows = nearSpots(q, lc); break;
            case "spot_info.php": rows = spotInfo(q, lc); break;
            case "line_info.php": rows = lineInfo(q, lc, total); break;
            case "stop_info.php": rows = stopInfo(q, lc); break;
            case "ex_photo.php": rows = photos(q.getOrDefault("sc", ""), lc); break;
            case "weather.php": rows = weather(q, lc); break;
            case "twitter_station_name.php": rows = twitterNames(q.getOrDefault("sc", "")); break;
            case "ex_route.php": rows = routeUrl(q); break;
            case "ex_timetable.php": rows = timetableUrl(q, lc); break;
            default: return null;
        }
        return gson.toJson(row("status", rows.isEmpty() ? 400 : 200, "id", 0, "dataset", ds, "row", total[0] >= 0 ? total[0] : rows.size(),
                "row_start", total[0] >= 0 ? Integer.parseInt(q.getOrDefault("rs", "0")) : 0, "row_num", rows.size(),
                "result", "", "message", "", "data", rows));
    }

    private static List<Map<String, Object>> countries(String cc, String ld) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> co : all("countries")) {
            if (!cc.isEmpty() && !cc.equals(str(co, "cd"))) continue;
            rows.add(row("country_cd", str(co, "cd"), "country_number", num(co, "num"), "def_surface_cd", num(co, "def"),
                    "country_name", tr(co, "name", ld), "country_section_name", tr(co, "section", ld), "lang_cds_str", str(co, "langs"),
                    "def_lang_a_cds_str", str(co, "langs"), "lang_a_cds_str", str(co, "langs"), "function_str", str(co, "func"),
                    "date_start", str(co, "start")));
        }
        return rows;
    }

    private static List<Map<String, Object>> surfaces(String cc, String lc) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> co = find("countries", "cd", cc);
        if (co == null || !Arrays.asList(str(co, "langs").split(",")).contains(lc)) return rows;
        for (Map<String, Object> sf : all("surfaces")) {
            if (num(sf, "cd") / 1000 != num(co, "num")) continue;
            rows.add(row("surface_cd", num(sf, "cd"), "country_cd", cc, "lang_cd", lc, "surface_version", num(sf, "ver"), "file_ext", "png",
                    "file_size", surfacePng(sf).length - 8, "surface_name", tr(sf, "name", lc), "surface_summary", tr(sf, "summary", lc),
                    "pos_x_center", num(sf, "cx"), "pos_y_center", num(sf, "cy")));
        }
        return rows;
    }

    /** One station: by code, nearest to a tap on a surface, or nearest to a location; or the surface across an edge. */
    private static List<Map<String, Object>> stationInfo(String ds, Map<String, String> q, String lc) {
        Map<String, Object> best = null;
        double bestDist = Double.MAX_VALUE, zoom = Double.parseDouble(q.getOrDefault("zm", "1"));
        if (q.containsKey("sc")) {
            best = find("stations", "cd", q.get("sc"));
        } else if (q.containsKey("fc")) {
            int fc = Integer.parseInt(q.get("fc")), x = Integer.parseInt(q.get("x")), y = Integer.parseInt(q.get("y"));
            if (ds.equals("nextSurfaceInfoByPosition")) return nextSurface(fc, x, y, zoom);
            // a tap hits a station within 40 screen pixels; the map takes the nearest one at any distance
            double limit = ds.equals("mapInfoByPosition") ? Double.MAX_VALUE : 40 / Math.max(zoom, 0.01);
            for (Map<String, Object> st : all("stations")) {
                double d = Math.hypot(num(st, "x") - x, num(st, "y") - y);
                if (num(st, "s") == fc && d <= limit && d < bestDist) {
                    best = st;
                    bestDist = d;
                }
            }
        } else {
            best = nearest(all("stations"), Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), 30);
        }
        if (best == null) return new ArrayList<>();
        Map<String, Object> r = station(best, lc);
        // zm is the surface zoom where the row opens a surface (install), else the street-map zoom of the station
        // (one surface pixel is 0.0002 degrees, which a street map shows at zoom 13 for surface zoom 1)
        double mapZoom = q.containsKey("zm") ? Math.max(10, Math.min(18, Math.round(130 + 10 * Math.log(zoom) / Math.log(2)) / 10.0)) : 15;
        r.put("zm", ds.equals("stationInfoByInstallCurrentLocation") ? 1.0 : mapZoom);
        return new ArrayList<>(List.of(r));
    }

    /** The surface of the same country that holds the edge point (x,y) of surface fc, with the point in its pixels. */
    private static List<Map<String, Object>> nextSurface(int fc, int x, int y, double zoom) {
        Map<String, Object> from = find("surfaces", "cd", String.valueOf(fc));
        List<Map<String, Object>> rows = new ArrayList<>();
        if (from == null) return rows;
        int px = num(from, "ox") + x, py = num(from, "oy") + y;
        for (Map<String, Object> sf : all("surfaces")) {
            int ox = num(sf, "ox"), oy = num(sf, "oy");
            if (num(sf, "cd") != fc && num(sf, "cd") / 1000 == fc / 1000 && px >= ox && px <= ox + num(sf, "w") && py >= oy && py <= oy + num(sf, "h")) {
                rows.add(row("surface_cd", num(sf, "cd"), "surface_version", num(sf, "ver"), "posx", px - ox, "posy", py - oy, "zm", zoom));
            }
        }
        return rows;
    }

    /** The stations of country cc (all for "") with a name in any language that contains the query. */
    private static List<Map<String, Object>> byName(String query, String cc, String lc) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> st : all("stations")) {
            if (!cc.isEmpty() && !cc.equals(str(countryOf(surfaceOf(st)), "cd"))) continue;
            for (Object name : ((Map<String, Object>) st.get("name")).values()) {
                if (!query.isEmpty() && name.toString().toLowerCase().contains(query.toLowerCase())) {
                    rows.add(put(station(st, lc), "query", query));
                    break;
                }
            }
        }
        return rows;
    }

    /** The street map's radius in km at a map zoom: 40000 km (the world) halved at each step. */
    private static double radius(Map<String, String> q) {
        return 40000 / Math.pow(2, Double.parseDouble(q.get("zm")));
    }

    private static List<Map<String, Object>> nearStations(Map<String, String> q, String lc) {
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon")), radius = radius(q);
        String cc = q.getOrDefault("cc", "");
        List<Map<String, Object>> near = new ArrayList<>(), country = new ArrayList<>(), rows = new ArrayList<>();
        for (Map<String, Object> st : all("stations")) {
            if (km(st, lat, lon) <= radius) near.add(st);
            if (cc.isEmpty() || cc.equals(str(countryOf(surfaceOf(st)), "cd"))) country.add(st);
        }
        near.sort(Comparator.comparingDouble(st -> km(st, lat, lon)));
        // with none in the radius, the nearest station of the country: the map jumps to the first row
        if (near.isEmpty() && !country.isEmpty()) near.add(nearest(country, lat, lon, Double.MAX_VALUE));
        for (Map<String, Object> st : near) rows.add(put(station(st, lc), "zm", Double.parseDouble(q.get("zm"))));
        return rows;
    }

    private static List<Map<String, Object>> nearSpots(Map<String, String> q, String lc) {
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon")), radius = radius(q);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> sp : all("spots")) {
            if (km(sp, lat, lon) > radius) continue;
            rows.add(put(spot(sp, lc), "dist", Math.round(km(sp, lat, lon) * 1000) / 1000.0, "zm", Double.parseDouble(q.get("zm"))));
        }
        rows.sort(Comparator.comparing((Map<String, Object> r) -> r.get("spot_kind").toString()).thenComparingDouble(r -> (Double) r.get("dist")));
        return rows;
    }

    /** One row per field of the spot with code spc, or with name spn in prefecture pn. */
    private static List<Map<String, Object>> spotInfo(Map<String, String> q, String lc) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> sp : all("spots")) {
            Map<String, Object> base = spot(sp, lc);
            String spc = q.getOrDefault("spc", "");
            if (spc.isEmpty() ? !(((Map<String, Object>) sp.get("name")).containsValue(q.get("spn")) && base.get("pref_name").equals(q.get("pn")))
                    : !spc.equals(str(sp, "cd"))) continue;
            List<List<Object>> fields = (List<List<Object>>) sp.get("f");
            for (int i = 0; i < fields.size(); i++) {
                rows.add(put(new LinkedHashMap<>(base), "resource_name", str(sp, "res"), "date_start", str(sp, "start"), "zm", 17,
                        "field_cd", i + 1, "field_name", fields.get(i).get(0), "field_text", fields.get(i).get(1)));
            }
        }
        return rows;
    }

    /**
     * The lines of one kind at station sc (lk 0: the station's own kind): a row per line and direction with its next
     * station, then a row per other station of its group of that kind; paged by rs and rn. A kind with neither gives one
     * row of the station alone, so that the app goes on to the next kind.
     */
    private static List<Map<String, Object>> lineInfo(Map<String, String> q, String lc, int[] total) {
        Map<String, Object> st = find("stations", "cd", q.getOrDefault("sc", ""));
        if (st == null) return new ArrayList<>();
        String cd = str(st, "cd"), photo = st.containsKey("ph") ? cd + "p1" : "";
        int lk = Integer.parseInt(q.getOrDefault("lk", "0"));
        for (int k = 1; lk == 0 && k < KIND_FROM.length; k++) if (num(st, "k") >= KIND_FROM[k] && num(st, "k") <= KIND_TO[k]) lk = k;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> line : linesAt(cd)) {
            if (num(line, "k") < KIND_FROM[lk] || num(line, "k") > KIND_TO[lk]) continue;
            List<String> stops = stops(line);
            int i = stops.indexOf(cd);
            for (int dir = 1; dir <= 2; dir++) {
                int next = dir == 1 ? i + 1 : i - 1;
                if (next < 0 || next >= stops.size()) continue;
                Map<String, Object> r = station(st, lc);
                String end = stops.get(dir == 1 ? stops.size() - 1 : 0);
                lineFields(r, "line_", line, lc, st);
                stationFields(r, "line_station_", st, lc, line);
                stationFields(r, "station_n_", find("stations", "cd", stops.get(next)), lc, line);
                rows.add(put(r, "line_g_cd", str(line, "cd"), "line_dir", String.valueOf(dir), "station_f_cd_1", end,
                        "station_f_name_1", name(end, lc), "station_n_exists", "1"));
            }
        }
        for (Map<String, Object> other : all("stations")) {
            if (other == st || !group(other).equals(group(st)) || num(other, "k") < KIND_FROM[lk] || num(other, "k") > KIND_TO[lk]) continue;
            Map<String, Object> r = put(station(st, lc), "line_kind", num(other, "k"), "station_n_exists", "1");
            stationFields(r, "line_station_", other, lc, null);
            rows.add(r);
        }
        total[0] = rows.size();
        if (rows.isEmpty()) rows.add(put(station(st, lc), "line_kind", KIND_FROM[lk]));
        int from = Integer.parseInt(q.getOrDefault("rs", "0")), to = Math.min(rows.size(), from + Integer.parseInt(q.getOrDefault("rn", "20")));
        rows = from < to ? new ArrayList<>(rows.subList(from, to)) : new ArrayList<>();
        for (Map<String, Object> r : rows) r.put("ex_photo_cd", photo);
        return rows;
    }

    /**
     * The stops of line lnc in the order of direction ld ("2" backwards), each with the other lines that stop there or at
     * another station of its group: the first in the stop's row, the others in rows that follow it.
     */
    private static List<Map<String, Object>> stopInfo(Map<String, String> q, String lc) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> line = find("lines", "cd", q.getOrDefault("lnc", ""));
        if (line == null) return rows;
        String ld = q.getOrDefault("ld", "0");
        List<String> order = new ArrayList<>(stops(line));
        if (ld.equals("2")) Collections.reverse(order);
        int origin = order.indexOf(q.getOrDefault("sc", ""));
        for (int i = 0; i < order.size(); i++) {
            Map<String, Object> st = find("stations", "cd", order.get(i));
            List<Map<String, Object>[]> links = new ArrayList<>();
            for (Map<String, Object> member : all("stations")) {
                if (!group(member).equals(group(st))) continue;
                for (Map<String, Object> other : linesAt(str(member, "cd"))) if (other != line) links.add(new Map[] {other, member});
            }
            for (int j = 0; j < Math.max(1, links.size()); j++) {
                Map<String, Object> r = put(station(st, lc), "station_number", number(line, order.get(i)), "dir", ld,
                        "arrow", i != origin ? "0" : ld.equals("0") ? "3" : "1", "active", origin < 0 || ld.equals("0") || i >= origin ? "1" : "0",
                        "station_exists", 1, "line_n_exists", links.size());
                lineFields(r, "line_", line, lc, st);
                if (j < links.size()) {
                    lineFields(r, "line_n_", links.get(j)[0], lc, st);
                    stationFields(r, "station_n_", links.get(j)[1], lc, links.get(j)[0]);
                    put(r, "pref_n_cd", str(links.get(j)[1], "s"), "pref_n_name", tr(surfaceOf(links.get(j)[1]), "pref", lc));
                }
                rows.add(r);
            }
        }
        return rows;
    }

    private static List<Map<String, Object>> photos(String sc, String lc) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> st = find("stations", "cd", sc);
        int n = st != null && st.containsKey("ph") ? num(st, "ph") : 0;
        for (int i = 1; i <= n; i++) {
            rows.add(row("station_cd", sc, "ex_service", "gplaces", "ex_photo_cd", sc + "p" + i, "ex_photo_attr", "Photo " + i + "/" + n
                    + " of " + name(sc, lc) + ", <a href=\"" + BASE + "page/help.html\">" + tr(countryOf(surfaceOf(st)), "name", lc) + " photo archive</a>"));
        }
        return rows;
    }

    /** 3-hourly slots from the current one and 8 days from today, from the patterns of the nearest weather area. */
    private static List<Map<String, Object>> weather(Map<String, String> q, String lc) {
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        Map<String, Object> area = nearest(all("weather"), lat, lon, 200), st = nearest(all("stations"), lat, lon, Double.MAX_VALUE);
        List<Map<String, Object>> rows = new ArrayList<>();
        if (area == null) return rows;
        long slot = Instant.now().getEpochSecond() / 10800 * 10800;
        for (int i = 0; i < 16; i++) {
            long dt = slot + i * 10800L;
            List<Object> h = ((List<List<Object>>) area.get("h")).get(Instant.ofEpochSecond(dt).atZone(ZoneId.of("Asia/Tokyo")).getHour() / 3);
            rows.add(weatherRow(area, st, lc, "h", dt, h.get(0).toString(), ((Number) h.get(1)).intValue(), ((Number) h.get(1)).intValue(), h.get(2).toString()));
        }
        List<List<Object>> days = (List<List<Object>>) area.get("d");
        for (int i = 0; i < 8; i++) {
            LocalDate day = LocalDate.now().plusDays(i);
            List<Object> d = days.get((int) (day.toEpochDay() % days.size()));
            rows.add(weatherRow(area, st, lc, "d", day.atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond(),
                    d.get(0).toString(), ((Number) d.get(2)).intValue(), ((Number) d.get(1)).intValue(), "0"));
        }
        return rows;
    }

    private static Map<String, Object> weatherRow(Map<String, Object> area, Map<String, Object> st, String lc, String type, long dt,
                                                  String icon, int min, int max, String rain) {
        List<Object> kind = (List<Object>) ((Map<String, Object>) data.get("weather_icons")).get(icon.substring(0, 2));
        int sky = Integer.parseInt(icon.substring(0, 2));
        return row("station_cd", str(st, "cd"), "station_name", tr(st, "name", lc), "station_kind", num(st, "k"), "place_name", tr(area, "name", lc),
                "type", type, "dt", dt, "dt_txt", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochSecond(dt).atOffset(ZoneOffset.UTC)),
                "weather_main", kind.get(0), "weather_description", kind.get(1), "weather_icon", icon, "temp_min", min, "temp_max", max,
                "clouds", sky == 1 ? 0 : sky == 2 ? 20 : sky == 3 ? 50 : 90, "rains", rain);
    }

    /** The station's names, one row per language of its country. */
    private static List<Map<String, Object>> twitterNames(String sc) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Map<String, Object> st = find("stations", "cd", sc);
        for (String lang : st == null ? new String[0] : str(countryOf(surfaceOf(st)), "langs").split(",")) {
            rows.add(put(station(st, lang), "lang_cd", lang, "name_flg", "1"));
        }
        return rows;
    }

    private static List<Map<String, Object>> routeUrl(Map<String, String> q) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (route(q) == null) return rows;
        StringBuilder url = new StringBuilder(BASE + "page/route?");
        for (String k : new String[] {"scf", "sct", "scv", "lc", "rtype", "rtime", "roption"}) {
            if (q.containsKey(k)) url.append(k).append('=').append(URLEncoder.encode(q.get(k), StandardCharsets.UTF_8)).append('&');
        }
        rows.add(row("station_cd", q.get("scf"), "url", url.substring(0, url.length() - 1)));
        return rows;
    }

    private static List<Map<String, Object>> timetableUrl(Map<String, String> q, String lc) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String sc = q.getOrDefault("sc", "");
        if (find("stations", "cd", sc) == null) return rows;
        boolean departs = false;
        for (Map<String, Object> line : linesAt(sc)) departs |= !departures(line, sc, 1).isEmpty() || !departures(line, sc, 2).isEmpty();
        rows.add(row("station_cd", sc, "url", departs ? BASE + "page/timetable?sc=" + sc + "&lc=" + lc : ""));
        return rows;
    }

    // ---------------------------------------------------------------- rows

    /** The fields of a station row: names in lc, numbers on its lines, its surface position and location. */
    private static Map<String, Object> station(Map<String, Object> st, String lc) {
        Map<String, Object> sf = surfaceOf(st), co = countryOf(sf), r = new LinkedHashMap<>();
        stationFields(r, "station_", st, lc, null);
        StringBuilder numbers = new StringBuilder();
        String first = "", color = "";
        for (Map<String, Object> line : linesAt(str(st, "cd"))) {
            String n = number(line, str(st, "cd"));
            if (color.isEmpty()) color = str(line, "color");
            if (!n.isEmpty()) numbers.append(n).append(',').append(str(line, "color")).append('#');
            if (first.isEmpty()) first = n;
        }
        return put(r, "station_number", first, "station_number_str", numbers.toString(), "line_color", color, "station_g_cd", group(st),
                "station_g_kind", num(find("stations", "cd", group(st)), "k"), "pref_cd", str(sf, "cd"), "pref_name", tr(sf, "pref", lc),
                "country_cd", str(co, "cd"), "lat", st.get("lat"), "lon", st.get("lon"), "surface_cd", num(sf, "cd"),
                "surface_version", num(sf, "ver"), "surface_sort", num(sf, "cd") % 1000, "posx", num(st, "x"), "posy", num(st, "y"));
    }

    /** prefix + cd, kind, name, unique, name_u, name_a1 (the name in the country's first language) and number on line. */
    private static void stationFields(Map<String, Object> r, String prefix, Map<String, Object> st, String lc, Map<String, Object> line) {
        String first = str(countryOf(surfaceOf(st)), "langs").split(",")[0];
        put(r, prefix + "cd", str(st, "cd"), prefix + "kind", num(st, "k"), prefix + "name", tr(st, "name", lc), prefix + "unique", "",
                prefix + "name_u", tr(st, "name", lc), prefix + "name_a1", lc.equals(first) ? "" : tr(st, "name", first),
                prefix + "number", line == null ? "" : number(line, str(st, "cd")));
    }

    private static void lineFields(Map<String, Object> r, String prefix, Map<String, Object> line, String lc, Map<String, Object> st) {
        String first = str(countryOf(surfaceOf(st)), "langs").split(",")[0];
        put(r, prefix + "cd", str(line, "cd"), prefix + "kind", num(line, "k"), prefix + "number", str(line, "num"), prefix + "color", str(line, "color"),
                prefix + "type", str(line, "t"), prefix + "name", tr(line, "name", lc), prefix + "name_a1", lc.equals(first) ? "" : tr(line, "name", first));
    }

    private static Map<String, Object> spot(Map<String, Object> sp, String lc) {
        Map<String, Object> kinds = (Map<String, Object>) data.get("spot_kinds");
        return row("spot_cd", str(sp, "cd"), "spot_kind", str(sp, "k"), "spot_kind_name", tr(kinds, str(sp, "k"), lc),
                "spot_type_name", tr(kinds, str(sp, "k"), lc), "spot_name", tr(sp, "name", lc),
                "pref_name", tr(surfaceOf(nearest(all("stations"), dbl(sp, "lat"), dbl(sp, "lon"), Double.MAX_VALUE)), "pref", lc),
                "lat", sp.get("lat"), "lon", sp.get("lon"));
    }

    // ---------------------------------------------------------------- routes and timetables

    /** The departures (minutes after midnight) at station cd of line in direction dir (1 along its stops, 2 back). */
    private static List<Integer> departures(Map<String, Object> line, String cd, int dir) {
        List<String> stops = new ArrayList<>(stops(line));
        if (dir == 2) Collections.reverse(stops);
        int i = stops.indexOf(cd);
        List<Integer> times = new ArrayList<>();
        for (int t = num(line, "first"); i >= 0 && i < stops.size() - 1 && t <= num(line, "last"); t += num(line, "every")) {
            times.add(t + i * num(line, "per"));
        }
        return times;
    }

    /**
     * The edges {from, to, line code or "" for a walk within a station group} of the route scf (via scv) to sct, on lines
     * that the options roption leave.
     */
    private static List<String[]> route(Map<String, String> q) {
        String via = q.getOrDefault("scv", ""), options = q.getOrDefault("roption", "");
        List<String[]> path = path(q.getOrDefault("scf", ""), via.isEmpty() ? q.getOrDefault("sct", "") : via, options);
        List<String[]> rest = via.isEmpty() ? new ArrayList<>() : path(via, q.getOrDefault("sct", ""), options);
        if (path == null || rest == null || path.size() + rest.size() == 0) return null;
        path.addAll(rest);
        return path;
    }

    /** Breadth-first search over the stop order of every line and the walks between stations of one group. */
    private static List<String[]> path(String from, String to, String options) {
        Map<String, String[]> prev = new HashMap<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        if (find("stations", "cd", from) == null) return null;
        prev.put(from, null);
        queue.add(from);
        while (!queue.isEmpty()) {
            String cur = queue.poll();
            List<String[]> edges = new ArrayList<>();
            for (Map<String, Object> line : linesAt(cur)) {
                List<String> stops = stops(line);
                int i = avoided(line, options) ? -1 : stops.indexOf(cur);
                if (i > 0) edges.add(new String[] {cur, stops.get(i - 1), str(line, "cd")});
                if (i >= 0 && i < stops.size() - 1) edges.add(new String[] {cur, stops.get(i + 1), str(line, "cd")});
            }
            for (Map<String, Object> st : all("stations")) {
                if (group(st).equals(group(find("stations", "cd", cur)))) edges.add(new String[] {cur, str(st, "cd"), ""});
            }
            for (String[] e : edges) {
                if (prev.containsKey(e[1])) continue;
                prev.put(e[1], e);
                queue.add(e[1]);
            }
        }
        if (!prev.containsKey(to)) return null;
        LinkedList<String[]> path = new LinkedList<>();
        for (String[] e = prev.get(to); e != null; e = prev.get(e[0])) path.addFirst(e);
        return path;
    }

    /** Whether the options avoid the line: "ex_highway#" the bus kinds, "ex_plane#" the air kinds. */
    private static boolean avoided(Map<String, Object> line, String options) {
        int k = num(line, "k");
        return options.contains("ex_highway#") && k >= KIND_FROM[2] && k <= KIND_TO[2] || options.contains("ex_plane#") && k >= KIND_FROM[3] && k <= KIND_TO[4];
    }

    /**
     * The route page: departing at rtime (now when empty), arriving by rtime, with the first trains from midnight or the
     * last trains that arrive on the same day, as rtype says.
     */
    private static String routePage(Map<String, String> q) {
        List<String[]> path = route(q);
        if (path == null) return null;
        String lc = q.getOrDefault("lc", "en"), rtime = q.getOrDefault("rtime", ""), type = q.getOrDefault("rtype", "departure");
        int t = rtime.matches("\\d{4}") ? Integer.parseInt(rtime.substring(0, 2)) * 60 + Integer.parseInt(rtime.substring(2))
                : LocalTime.now().getHour() * 60 + LocalTime.now().getMinute(), by = type.equals("arrival") ? t : 1439;
        String head = type.equals("arrival") ? "Arrival by " + hhmm(by) : type.equals("firstTrain") ? "First train"
                : type.equals("lastTrain") ? "Last train" : "Departure " + hhmm(t);
        if (type.equals("firstTrain")) t = 0;
        // the latest start whose ride ends by the time (arrival) or on the same day (last train)
        if (type.equals("arrival") || type.equals("lastTrain")) for (t = by; t > by - 1440 && ride(path, t, lc, new StringBuilder()) > by; t--);
        StringBuilder b = new StringBuilder("<h1>" + name(path.get(0)[0], lc) + " &rarr; " + name(path.get(path.size() - 1)[1], lc)
                + "</h1><p>" + head + "</p><ol>");
        ride(path, t, lc, b);
        return page("Route", b.append("</ol>").toString());
    }

    /** Appends the legs of the path taken from minute t on to b, and returns the minute of arrival. */
    private static int ride(List<String[]> path, int t, String lc, StringBuilder b) {
        for (int i = 0, j; i < path.size(); i = j + 1) {
            String[] e = path.get(i);
            j = i;
            // one leg while the next edge goes on along the same line the same way (not back to where it came from)
            while (!e[2].isEmpty() && j + 1 < path.size() && path.get(j + 1)[2].equals(e[2]) && !path.get(j + 1)[1].equals(path.get(j)[0])) j++;
            String from = e[0], to = path.get(j)[1];
            if (e[2].isEmpty()) {
                b.append("<li>").append(hhmm(t)).append(" Walk from ").append(name(from, lc)).append(" to ").append(name(to, lc)).append(" (3 min)</li>");
                t += 3;
                continue;
            }
            Map<String, Object> line = find("lines", "cd", e[2]);
            List<String> stops = stops(line);
            // the first train at or after t; past the last one, the first train of the next day
            int dir = stops.indexOf(to) > stops.indexOf(from) ? 1 : 2, day = Math.floorDiv(t, 1440) * 1440, dep = -1;
            for (int d : departures(line, from, dir)) if (dep < 0 && d >= t - day) dep = d;
            dep = day + (dep < 0 ? departures(line, from, dir).get(0) + 1440 : dep);
            t = dep + (j - i + 1) * num(line, "per");
            b.append("<li>").append(hhmm(dep)).append(' ').append(name(from, lc)).append(" &ndash; ").append(tr(line, "name", lc))
                    .append(" for ").append(name(stops.get(dir == 1 ? stops.size() - 1 : 0), lc)).append(" &ndash; ")
                    .append(hhmm(t)).append(' ').append(name(to, lc)).append(" (").append(j - i + 1).append(j == i ? " stop)</li>" : " stops)</li>");
        }
        return t;
    }

    private static String timetablePage(Map<String, String> q) {
        String sc = q.getOrDefault("sc", ""), lc = q.getOrDefault("lc", "en");
        if (find("stations", "cd", sc) == null) return null;
        StringBuilder b = new StringBuilder("<h1>" + name(sc, lc) + "</h1>");
        for (Map<String, Object> line : linesAt(sc)) {
            for (int dir = 1; dir <= 2; dir++) {
                List<String> stops = stops(line);
                int hour = -1;
                if (departures(line, sc, dir).isEmpty()) continue;
                b.append("<h2>").append(tr(line, "name", lc)).append(" for ").append(name(stops.get(dir == 1 ? stops.size() - 1 : 0), lc)).append("</h2><p>");
                for (int d : departures(line, sc, dir)) {
                    if (d / 60 != hour) b.append(hour < 0 ? "" : "<br>").append(String.format("%02d:", hour = d / 60));
                    b.append(String.format(" %02d", d % 60));
                }
                b.append("</p>");
            }
        }
        return page("Timetable", b.toString());
    }

    private static String name(String cd, String lc) {
        return tr(find("stations", "cd", cd), "name", lc);
    }

    private static String hhmm(int t) {
        return String.format("%02d:%02d", Math.floorMod(Math.floorDiv(t, 60), 24), Math.floorMod(t, 60));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    // ---------------------------------------------------------------- images

    private static byte[] surfacePng(Map<String, Object> sf) {
        return png(num(sf, "w"), num(sf, "h"), str(sf, "color"));
    }

    /** The file <surface_cd><lang>_<version>.png of a current surface: its PNG less the 8-byte signature. */
    private static byte[] surfaceFile(String fn) {
        Matcher m = Pattern.compile("(\\d+)([-A-Za-z]+)_(\\d+)\\.png").matcher(fn);
        Map<String, Object> sf = m.matches() ? find("surfaces", "cd", m.group(1)) : null;
        if (sf == null || !str(sf, "ver").equals(m.group(3))
                || !Arrays.asList(str(countryOf(sf), "langs").split(",")).contains(m.group(2))) return null;
        byte[] png = surfacePng(sf);
        return Arrays.copyOfRange(png, 8, png.length);
    }

    /** A photo of a station (code <station_cd>p<n>) in a colour of its own, sized by maxwidth, maxheight or thumb. */
    private static byte[] photo(Map<String, String> q) {
        String pc = q.getOrDefault("pc", "");
        int p = pc.indexOf('p');
        Map<String, Object> st = p > 0 ? find("stations", "cd", pc.substring(0, p)) : null;
        if (st == null || !st.containsKey("ph") || !pc.substring(p + 1).matches("\\d+") || Integer.parseInt(pc.substring(p + 1)) > num(st, "ph")) return null;
        int w = q.containsKey("thumb") ? 120 : 640;
        if (q.containsKey("maxwidth")) w = Math.min(2048, Integer.parseInt(q.get("maxwidth")));
        if (q.containsKey("maxheight")) w = Math.min(2048, Integer.parseInt(q.get("maxheight")) * 4 / 3);
        return png(w, w * 3 / 4, String.format("%06X", pc.hashCode() & 0xFFFFFF));
    }

    /** A solid w x h RGB PNG of colour RRGGBB. */
    private static byte[] png(int w, int h, String color) {
        return images.computeIfAbsent(w + "x" + h + "#" + color, key -> {
            try {
                int rgb = Integer.parseInt(color, 16);
                byte[] row = new byte[1 + 3 * w];
                for (int i = 0; i < w; i++) {
                    row[1 + 3 * i] = (byte) (rgb >> 16);
                    row[2 + 3 * i] = (byte) (rgb >> 8);
                    row[3 + 3 * i] = (byte) rgb;
                }
                ByteArrayOutputStream pixels = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
                try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                    for (int y = 0; y < h; y++) z.write(row);
                }
                out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
                ByteArrayOutputStream header = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(header);
                d.writeInt(w);
                d.writeInt(h);
                d.write(new byte[] {8, 2, 0, 0, 0});
                chunk(out, "IHDR", header.toByteArray());
                chunk(out, "IDAT", pixels.toByteArray());
                chunk(out, "IEND", new byte[0]);
                return out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(content);
        d.writeInt(content.length);
        d.writeBytes(type);
        d.write(content);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- data

    private static Map<String, Object> row(Object... pairs) {
        return put(new LinkedHashMap<>(), pairs);
    }

    private static Map<String, Object> put(Map<String, Object> r, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) r.put((String) pairs[i], pairs[i + 1]);
        return r;
    }

    private static List<Map<String, Object>> all(String key) {
        return (List<Map<String, Object>>) data.get(key);
    }

    private static Map<String, Object> pages() {
        return (Map<String, Object>) data.get("pages");
    }

    private static Map<String, Object> find(String key, String field, String value) {
        for (Map<String, Object> m : all(key)) if (str(m, field).equals(value)) return m;
        return null;
    }

    private static Map<String, Object> surfaceOf(Map<String, Object> st) {
        return find("surfaces", "cd", str(st, "s"));
    }

    private static Map<String, Object> countryOf(Map<String, Object> sf) {
        return find("countries", "num", String.valueOf(num(sf, "cd") / 1000));
    }

    private static String group(Map<String, Object> st) {
        return st.containsKey("g") ? str(st, "g") : str(st, "cd");
    }

    private static List<String> stops(Map<String, Object> line) {
        return (List<String>) line.get("stops");
    }

    private static List<Map<String, Object>> linesAt(String cd) {
        List<Map<String, Object>> lines = new ArrayList<>();
        for (Map<String, Object> line : all("lines")) if (stops(line).contains(cd)) lines.add(line);
        return lines;
    }

    /** The station's number on the line: the line's letter and its place in the stop order, e.g. R03. */
    private static String number(Map<String, Object> line, String cd) {
        return str(line, "num").isEmpty() ? "" : String.format("%s%02d", str(line, "num"), stops(line).indexOf(cd) + 1);
    }

    private static Map<String, Object> nearest(List<Map<String, Object>> items, double lat, double lon, double maxKm) {
        Map<String, Object> best = null;
        for (Map<String, Object> m : items) if (km(m, lat, lon) <= maxKm && (best == null || km(m, lat, lon) < km(best, lat, lon))) best = m;
        return best;
    }

    private static double km(Map<String, Object> m, double lat, double lon) {
        double a = Math.toRadians(dbl(m, "lat")), b = Math.toRadians(lat);
        double h = Math.pow(Math.sin((b - a) / 2), 2) + Math.cos(a) * Math.cos(b) * Math.pow(Math.sin(Math.toRadians(lon - dbl(m, "lon")) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : v instanceof Double && (Double) v % 1 == 0 ? String.valueOf(((Double) v).longValue()) : v.toString();
    }

    private static int num(Map<String, Object> m, String k) {
        return ((Number) m.get(k)).intValue();
    }

    private static double dbl(Map<String, Object> m, String k) {
        return ((Number) m.get(k)).doubleValue();
    }

    /** The text of m.get(k) in language lc, else in English, else in its first language. */
    private static String tr(Map<String, Object> m, String k, String lc) {
        Map<String, Object> names = (Map<String, Object>) m.get(k);
        Object v = names.containsKey(lc) ? names.get(lc) : names.containsKey("en") ? names.get("en") : names.values().iterator().next();
        return v.toString();
    }
}
