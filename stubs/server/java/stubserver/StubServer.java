package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the tracker service (its WebApi over HTTP), its push server (socket, port 6860) and
 * the map provider's geocoding/directions web services. State lives in memory, seeded from
 * /stub-seed.json (times there are minutes before start). Requests are matched on the path only.
 * Device-report intake: HTTP POST with a JSON body, Time in seconds (default now):
 * /report/position {SerialNumber, Lat, Lng, Time, Speed, UpMode, Sates},
 * /report/power {SerialNumber, Power, Time},
 * /report/alarm {SerialNumber, TypeId, Time, Message} (stored for the events query and pushed as
 * "20007"+JSON to the push clients of the device's account).
 * Reply {"Status":"Success"}, or {"Status":"Failure"} for an unknown device.
 */
public class StubServer {

    private static final String UTF8 = "UTF-8";
    private static final int PUSH_PORT = 6860;
    /** Paths whose callers parse arrays; the other WebApi paths answer objects. */
    private static final List<String> ARRAY_PATHS = Arrays.asList(
            "/WebApi/GPSData/GetLastTrackPoiDataBySns", "/WebApi/GPSData/GetLastPowerDataBySns",
            "/WebApi/GPSData/GetHistoryTrackPoiDataByTime", "/WebApi/GPSData/GetHistoryEventDataByTime",
            "/WebApi/GeoFence/GetGeoFencesByDevice");
    private static final List<String> OBJECT_PATHS = Arrays.asList(
            "/WebApi/Device/GetDevicesByAccount", "/WebApi/Account/GetRangeAccountByParent",
            "/WebApi/Account/BeginBindEmailVerify", "/WebApi/Account/EndBindEmailVerify",
            "/WebApi/GeoFence/PutGeoFence", "/WebApi/GeoFence/DelGeoFence", "/WebApi/GeoFence/Bind");

    private final List<JSONObject> mAccounts = new ArrayList<>();
    private final List<JSONObject> mDevices = new ArrayList<>();
    private final List<JSONObject> mPoints = new ArrayList<>();
    private final List<JSONObject> mPowers = new ArrayList<>();
    private final List<JSONObject> mAlarms = new ArrayList<>();
    private final List<JSONObject> mFences = new ArrayList<>();
    private final List<JSONObject> mBinds = new ArrayList<>();
    private final List<JSONObject> mPlaces = new ArrayList<>();
    private final Map<Integer, String> mTokens = new HashMap<>();
    private final Map<Integer, String[]> mEmailCodes = new HashMap<>();
    private final Map<Socket, Integer> mClients = new HashMap<>();
    private final Random mRandom = new Random();
    private JSONObject mAlarmTypes;
    private int mPageSize;
    private int mNextFenceId;
    private String mLastEmailCode;
    private HttpServer mHttp;
    private ServerSocket mPush;
    private final ExecutorService mPool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Starts the web server on httpPort (0: any free port) and the push socket on 6860.
     */
    public static StubServer start(int httpPort) throws IOException {
        StubServer server = new StubServer();
        server.seed();
        server.listen(httpPort, PUSH_PORT);
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Stub server at " + server.getBaseUrl() + ", push port " + PUSH_PORT);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    /**
     * The code of the last BeginBindEmailVerify, as the stand-in mail carries it.
     */
    public synchronized String getLastEmailCode() {
        return mLastEmailCode;
    }

    public void stop() {
        mHttp.stop(0);
        close(mPush);
        synchronized (this) {
            for (Socket s : mClients.keySet()) {
                close(s);
            }
            mClients.clear();
        }
        mPool.shutdownNow();
    }

    private void listen(int httpPort, int pushPort) throws IOException {
        InetAddress host = InetAddress.getByName("127.0.0.1");
        mHttp = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        mHttp.setExecutor(mPool);
        mHttp.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                String reply;
                int code = 200;
                try {
                    reply = path.startsWith("/maps/api/") ? maps(path, ex.getRequestURI().getRawQuery())
                            : answer(path, body(read(ex.getRequestBody())));
                    if (reply == null) {
                        code = 404;
                    }
                } catch (Exception e) {
                    reply = null;
                    code = 500;
                }
                byte[] bytes = (reply == null ? "{}" : reply).getBytes(UTF8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(code, bytes.length);
                ex.getResponseBody().write(bytes);
                ex.close();
            }
        });
        mPush = new ServerSocket();
        mPush.setReuseAddress(true);
        mPush.bind(new InetSocketAddress(host, pushPort));
        mHttp.start();
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                while (!mPush.isClosed()) {
                    try {
                        final Socket s = mPush.accept();
                        mPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                servePush(s);
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
    }

    /**
     * Loads the seed; track points are spread over the days before now along each track's path.
     */
    private void seed() throws IOException {
        try {
            JSONObject seed = new JSONObject(read(StubServer.class.getResourceAsStream("/stub-seed.json")));
            long now = System.currentTimeMillis() / 1000;
            mPageSize = seed.getInt("pageSize");
            mAlarmTypes = seed.getJSONObject("alarmTypes");
            addAll(mAccounts, seed.getJSONArray("accounts"));
            addAll(mDevices, seed.getJSONArray("devices"));
            addAll(mFences, seed.getJSONArray("fences"));
            addAll(mBinds, seed.getJSONArray("binds"));
            addAll(mPlaces, seed.getJSONArray("places"));
            for (JSONObject f : mFences) {
                mNextFenceId = Math.max(mNextFenceId, f.getInt("Id") + 1);
            }
            JSONArray tracks = seed.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                JSONArray path = t.getJSONArray("Path");
                int legs = path.length() - 1;
                int per = t.getInt("StepsPerLeg");
                long step = t.getLong("StepMinutes") * 60;
                long end = now - t.getLong("EndAgoMinutes") * 60;
                int count = (int) (t.getLong("Days") * 86400 / step);
                for (int k = 0; k <= count; k++) {
                    int pos = k % (2 * legs * per);
                    if (pos > legs * per) {
                        pos = 2 * legs * per - pos;
                    }
                    int leg = Math.min(pos / per, legs - 1);
                    double f = (pos - leg * per) / (double) per;
                    JSONArray a = path.getJSONArray(leg);
                    JSONArray b = path.getJSONArray(leg + 1);
                    mPoints.add(new JSONObject().put("SerialNumber", t.getString("SerialNumber"))
                            .put("Lat", a.getDouble(0) + (b.getDouble(0) - a.getDouble(0)) * f)
                            .put("Lng", a.getDouble(1) + (b.getDouble(1) - a.getDouble(1)) * f)
                            .put("GPSTime", end - (count - k) * step).put("Speed", t.optInt("Speed"))
                            .put("UpMode", t.optInt("UpMode")).put("Sates", t.optInt("Sates")));
                }
            }
            JSONArray powers = seed.getJSONArray("powers");
            for (int i = 0; i < powers.length(); i++) {
                JSONObject p = powers.getJSONObject(i);
                p.put("Time", now - p.getLong("AgoMinutes") * 60);
                report("power", p);
            }
            JSONArray alarms = seed.getJSONArray("alarms");
            for (int i = 0; i < alarms.length(); i++) {
                JSONObject a = alarms.getJSONObject(i);
                a.put("Time", now - a.getLong("AgoMinutes") * 60);
                report("alarm", a);
            }
        } catch (Exception e) {
            throw new IOException("bad stub seed", e);
        }
    }

    private synchronized String answer(String path, JSONObject q) throws Exception {
        if (path.startsWith("/report/")) {
            return report(path.substring(8), q);
        }
        if (path.equals("/WebApi/Account/Logon")) {
            JSONObject acc = account(q.optString("User"), q.optString("Password"));
            if (acc == null) {
                return error("UserOrPasswordError").toString();
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            mTokens.put(acc.getInt("Id"), token);
            return new JSONObject().put("Id", acc.getInt("Id")).put("UserName", acc.getString("UserName"))
                    .put("DisplayName", acc.optString("DisplayName")).put("ClientType", acc.optInt("ClientType"))
                    .put("TokenPass", token).toString();
        }
        boolean array = ARRAY_PATHS.contains(path);
        if (!array && !OBJECT_PATHS.contains(path)) {
            return null;
        }
        int id = q.optInt("Id");
        if (!q.optString("TokenPass").equals(mTokens.get(id))) {
            return array ? new JSONArray().put(error("LogOut")).toString() : error("LogOut").toString();
        }
        JSONObject acc = find(mAccounts, "Id", id);
        String sn = q.optString("SerialNumber");
        boolean owned = owns(id, sn);
        JSONArray out = new JSONArray();
        switch (path) {
            case "/WebApi/Device/GetDevicesByAccount":
                for (JSONObject d : mDevices) {
                    if (d.getInt("AccountId") == id) {
                        out.put(d);
                    }
                }
                return out.toString();
            case "/WebApi/Account/GetRangeAccountByParent":
                return out.put(new JSONObject().put("Id", id).put("UserName", acc.getString("UserName"))
                        .put("DisplayName", acc.optString("DisplayName"))
                        .put("ContactEmail", acc.optString("ContactEmail"))).toString();
            case "/WebApi/GPSData/GetLastTrackPoiDataBySns":
            case "/WebApi/GPSData/GetLastPowerDataBySns":
                boolean points = path.endsWith("TrackPoiDataBySns");
                for (String s : q.optString("ListSerialNumber").split(",")) {
                    if (owns(id, s.trim())) {
                        List<JSONObject> list = select(points ? mPoints : mPowers, s.trim(),
                                points ? "GPSTime" : "PowerTime", Long.MIN_VALUE, Long.MAX_VALUE);
                        if (!list.isEmpty()) {
                            out.put(list.get(list.size() - 1));
                        }
                    }
                }
                return out.toString();
            case "/WebApi/GPSData/GetHistoryTrackPoiDataByTime":
                // The start is exclusive, so a page that restarts at the last time seen moves on.
                if (owned) {
                    List<JSONObject> list = select(mPoints, sn, "GPSTime", q.optLong("StartTime") + 1, q.optLong("EndTime"));
                    out = new JSONArray(list.subList(0, Math.min(mPageSize, list.size())));
                }
                return out.toString();
            case "/WebApi/GPSData/GetHistoryEventDataByTime":
                return owned ? new JSONArray(select(mAlarms, sn, "EventTime", q.optLong("StartTime"),
                        q.optLong("EndTime"))).toString() : out.toString();
            case "/WebApi/GeoFence/GetGeoFencesByDevice":
                for (JSONObject b : mBinds) {
                    JSONObject f = find(mFences, "Id", b.getInt("BindFenceId"));
                    if (owned && b.getString("SerialNumber").equals(sn) && f != null) {
                        out.put(new JSONObject().put("BindFenceId", f.getInt("Id")).put("FenceName", f.getString("Name"))
                                .put("Points", f.getString("Points")).put("ZoneType", b.getInt("ZoneType"))
                                .put("IsEnter", b.getInt("IsEnter")).put("IsLeave", b.getInt("IsLeave"))
                                .put("SerialNumber", sn));
                    }
                }
                return (out.length() == 0 ? out.put(error("NullValue")) : out).toString();
            case "/WebApi/GeoFence/PutGeoFence":
                mFences.add(new JSONObject().put("Id", mNextFenceId).put("AccountId", id)
                        .put("Name", q.optString("Name")).put("Points", q.optString("Points"))
                        .put("Type", q.optInt("Type")));
                return new JSONObject().put("Status", 1).put("Id", mNextFenceId++).toString();
            case "/WebApi/GeoFence/DelGeoFence": {
                JSONObject f = find(mFences, "Id", q.optInt("FenceId"));
                if (f == null || f.getInt("AccountId") != id) {
                    return new JSONObject().put("Status", 0).toString();
                }
                mFences.remove(f);
                for (Iterator<JSONObject> it = mBinds.iterator(); it.hasNext(); ) {
                    if (it.next().getInt("BindFenceId") == f.getInt("Id")) {
                        it.remove();
                    }
                }
                return new JSONObject().put("Status", 1).toString();
            }
            case "/WebApi/GeoFence/Bind": {
                JSONObject f = find(mFences, "Id", q.optInt("BindFenceId"));
                if (f == null || f.getInt("AccountId") != id || !owned) {
                    return new JSONObject().put("Status", "Failure").toString();
                }
                for (Iterator<JSONObject> it = mBinds.iterator(); it.hasNext(); ) {
                    JSONObject b = it.next();
                    if (b.getInt("BindFenceId") == f.getInt("Id") && b.getString("SerialNumber").equals(sn)) {
                        it.remove();
                    }
                }
                mBinds.add(new JSONObject().put("BindFenceId", f.getInt("Id")).put("SerialNumber", sn)
                        .put("ZoneType", q.optInt("ZoneType")).put("IsEnter", q.optInt("IsEnter"))
                        .put("IsLeave", q.optInt("IsLeave")));
                return new JSONObject().put("Status", "Success").toString();
            }
            case "/WebApi/Account/BeginBindEmailVerify": {
                String email = q.optString("EmailAddress");
                if (email.isEmpty()) {
                    return new JSONObject().put("Status", "Failure").toString();
                }
                mLastEmailCode = String.format("%06d", mRandom.nextInt(1000000));
                mEmailCodes.put(id, new String[]{email, mLastEmailCode});
                System.out.println("EMAIL CODE for " + email + ": " + mLastEmailCode);
                return new JSONObject().put("Status", "Success").toString();
            }
            default: {
                String[] sent = mEmailCodes.get(id);
                if (sent == null || !sent[0].equals(q.optString("EmailAddress")) || !sent[1].equals(q.optString("VerifyCode"))) {
                    return new JSONObject().put("Code", 0).toString();
                }
                mEmailCodes.remove(id);
                acc.put("ContactEmail", sent[0]);
                return new JSONObject().put("Code", 1).toString();
            }
        }
    }

    /**
     * Device-report intake: a position, a power value or an alarm (stored and pushed).
     */
    private String report(String kind, JSONObject q) throws Exception {
        String sn = q.optString("SerialNumber");
        JSONObject device = find(mDevices, "SerialNumber", sn);
        long time = q.optLong("Time", System.currentTimeMillis() / 1000);
        if (device == null) {
            return new JSONObject().put("Status", "Failure").toString();
        }
        if (kind.equals("position")) {
            mPoints.add(new JSONObject().put("SerialNumber", sn).put("Lat", q.getDouble("Lat"))
                    .put("Lng", q.getDouble("Lng")).put("GPSTime", time).put("Speed", q.optInt("Speed"))
                    .put("UpMode", q.optInt("UpMode")).put("Sates", q.optInt("Sates")));
        } else if (kind.equals("power")) {
            mPowers.add(new JSONObject().put("SerialNumber", sn).put("PowerValue", q.getInt("Power"))
                    .put("PowerTime", time));
        } else if (kind.equals("alarm")) {
            String type = q.getString("TypeId");
            mAlarms.add(new JSONObject().put("SerialNumber", sn).put("TypeId", type)
                    .put("AlarmType", q.optInt("AlarmType", mAlarmTypes.optInt(type)))
                    .put("EventTime", time).put("Message", q.optString("Message")));
            push(device.getInt("AccountId"), new JSONObject().put("TypeId", type).put("Time", time)
                    .put("SerialNumber", sn).put("Message", q.optString("Message")));
        } else {
            return null;
        }
        return new JSONObject().put("Status", "Success").toString();
    }

    /**
     * Sends "20007"+alarm to the account's push clients, apart in time so reads do not merge them.
     */
    private void push(int accountId, JSONObject alarm) throws IOException {
        final List<Socket> targets = new ArrayList<>();
        for (Map.Entry<Socket, Integer> e : mClients.entrySet()) {
            if (e.getValue() == accountId) {
                targets.add(e.getKey());
            }
        }
        final byte[] message = ("20007" + alarm).getBytes(UTF8);
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                for (Socket s : targets) {
                    synchronized (s) {
                        try {
                            s.getOutputStream().write(message);
                            s.getOutputStream().flush();
                            Thread.sleep(200);
                        } catch (Exception e) {
                            close(s);
                        }
                    }
                }
            }
        });
    }

    /**
     * One push client: "10001"+login JSON, the user id (0 when refused) back, then heartbeats.
     */
    private void servePush(Socket s) {
        try {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[1024];
            StringBuilder login = new StringBuilder();
            int n;
            while (login.indexOf("}") < 0 && (n = in.read(buf)) > 0) {
                login.append(new String(buf, 0, n, UTF8));
            }
            JSONObject acc = null;
            if (login.toString().startsWith("10001")) {
                JSONObject user = new JSONObject(login.substring(5));
                synchronized (this) {
                    acc = account(user.optString("User"), user.optString("Pwd"));
                }
            }
            OutputStream out = s.getOutputStream();
            out.write(String.valueOf(acc == null ? 0 : acc.getInt("Id")).getBytes(UTF8));
            out.flush();
            if (acc != null) {
                // keeps the id reply apart from the first alarm
                Thread.sleep(200);
                synchronized (this) {
                    mClients.put(s, acc.getInt("Id"));
                }
                while (in.read(buf) > 0) {
                    // "10002"+id heartbeats keep the link
                }
            }
        } catch (Exception e) {
            // client gone
        } finally {
            synchronized (this) {
                mClients.remove(s);
            }
            close(s);
        }
    }

    /**
     * Geocoding from the seeded places and a straight directions route, in the provider's format.
     */
    private String maps(String path, String rawQuery) throws Exception {
        Map<String, String> q = new HashMap<>();
        // Only address, origin, destination and mode are ever read from the query, so a missing or
        // wrong key still gets an answer; the Google web services refuse such a request with
        // REQUEST_DENIED.
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), UTF8));
            }
        }
        JSONObject out = new JSONObject();
        if (path.equals("/maps/api/geocode/json")) {
            JSONArray results = new JSONArray();
            // Without an address this stub answers ZERO_RESULTS, where the Geocoding service
            // answers INVALID_REQUEST.
            String address = q.containsKey("address") ? q.get("address").toLowerCase().trim() : "";
            for (JSONObject p : mPlaces) {
                boolean match = !address.isEmpty();
                // Only the seeded places can match, and each word of the address must occur in the
                // place name, ignoring case. For "north park", a place named "Park North Gate"
                // matches and "North Station" does not. The Geocoding service resolves any
                // address.
                for (String word : address.split("[^\\p{L}\\p{N}]+")) {
                    match &= p.getString("Name").toLowerCase().contains(word);
                }
                if (match) {
                    // A result carries only formatted_address and geometry.location; the Geocoding
                    // service also sends fields such as address_components, place_id and types.
                    results.put(new JSONObject().put("formatted_address", p.getString("Name"))
                            .put("geometry", new JSONObject().put("location", latLng(p.getDouble("Lat"), p.getDouble("Lng")))));
                }
            }
            return out.put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results).toString();
        }
        if (!path.equals("/maps/api/directions/json")) {
            return null;
        }
        // Origin and destination must each be a "lat,lng" pair. Anything else, including a street
        // address or a place ID that the Directions service would accept, gives NOT_FOUND with no
        // routes.
        double[] from = parseLatLng(q.get("origin"));
        double[] to = parseLatLng(q.get("destination"));
        if (from == null || to == null) {
            return out.put("status", "NOT_FOUND").put("routes", new JSONArray()).toString();
        }
        List<double[]> line = new ArrayList<>();
        // The route is a straight line of nine evenly spaced points from origin to destination,
        // unlike the Directions service, whose route follows roads.
        for (int i = 0; i <= 8; i++) {
            line.add(new double[]{from[0] + (to[0] - from[0]) * i / 8, from[1] + (to[1] - from[1]) * i / 8});
        }
        String mode = q.containsKey("mode") ? q.get("mode") : "driving";
        int meters = (int) distance(from, to);
        // Distance is the great-circle distance, and duration comes from a fixed speed in metres
        // per second: 1.4 for walking, 4.5 for bicycling and 11 for any other mode, transit
        // included. For example, 11000 m driving gives 1000 s, and the text "17 mins" (1000 / 60 =
        // 16, plus 1). The Directions service takes both figures from the road network.
        int seconds = (int) (meters / ("walking".equals(mode) ? 1.4 : "bicycling".equals(mode) ? 4.5 : 11.0));
        JSONObject dist = new JSONObject().put("text", String.format("%.1f km", meters / 1000.0)).put("value", meters);
        JSONObject dur = new JSONObject().put("text", (seconds / 60 + 1) + " mins").put("value", seconds);
        JSONObject polyline = new JSONObject().put("points", encode(line));
        // Each leg holds this single step with a fixed instruction, where the Directions service
        // gives one step per turn.
        JSONObject step = new JSONObject().put("distance", dist).put("duration", dur)
                .put("start_location", latLng(from[0], from[1])).put("end_location", latLng(to[0], to[1]))
                .put("polyline", polyline).put("travel_mode", mode.toUpperCase()).put("html_instructions", "Head to destination");
        JSONObject leg = new JSONObject().put("distance", dist).put("duration", dur)
                .put("start_location", latLng(from[0], from[1])).put("end_location", latLng(to[0], to[1]))
                .put("start_address", q.get("origin")).put("end_address", q.get("destination"))
                .put("steps", new JSONArray().put(step));
        JSONObject route = new JSONObject().put("summary", "Stub route").put("overview_polyline", polyline)
                .put("legs", new JSONArray().put(leg));
        return out.put("status", "OK").put("routes", new JSONArray().put(route)).toString();
    }

    /**
     * The provider's encoded polyline: per point the rounded 1e-5 deltas, zigzag-signed, in 5-bit
     * chunks (low first, 0x20 marks more), each plus 63.
     */
    static String encode(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    private static double[] parseLatLng(String s) {
        try {
            String[] parts = s.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (Exception e) {
            return null;
        }
    }

    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static JSONObject latLng(double lat, double lng) throws Exception {
        return new JSONObject().put("lat", lat).put("lng", lng);
    }

    private JSONObject account(String user, String password) {
        for (JSONObject a : mAccounts) {
            if (a.optString("UserName").equals(user) && a.optString("Password").equals(password)) {
                return a;
            }
        }
        return null;
    }

    private boolean owns(int accountId, String serialNumber) {
        JSONObject d = find(mDevices, "SerialNumber", serialNumber);
        return d != null && d.optInt("AccountId") == accountId;
    }

    private static JSONObject find(List<JSONObject> list, String key, Object value) {
        for (JSONObject o : list) {
            if (String.valueOf(value).equals(o.optString(key))) {
                return o;
            }
        }
        return null;
    }

    /**
     * The device's records with from <= time <= to, oldest first.
     */
    private static List<JSONObject> select(List<JSONObject> list, String sn, final String timeKey, long from, long to) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) {
            long t = o.optLong(timeKey);
            if (o.optString("SerialNumber").equals(sn) && t >= from && t <= to) {
                out.add(o);
            }
        }
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong(timeKey), b.optLong(timeKey));
            }
        });
        return out;
    }

    private static JSONObject error(String code) throws Exception {
        return new JSONObject().put("ErrorCode", code);
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
    }

    private static JSONObject body(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString(UTF8);
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
