/*
 * Stand-in for the project's backend server, used by tests and the start commands.
 *
 * It answers every call the apps' HTTP clients make (TMWebService over KHHttpHandler, the Retrofit
 * controllers, the Link4 image upload), computing each answer from the request and from the data
 * file stubserver/data.json. All state is kept in memory; reset() reloads the data file.
 *
 * Run alone:  java -cp <gson.jar>:<classes> stubserver.StubServer   (port: -Dstub.port=8443)
 * Settings:   stub.port (default 8443), stub.data (path of data.json), stub.keystore (path of the p12).
 *
 * The HTTPS key store stubs/server/stub-keystore.p12 (password "changeit") was made with:
 *   keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 7300 -dname "CN=localhost" \
 *     -ext "SAN=dns:localhost,ip:127.0.0.1" -storetype PKCS12 \
 *     -keystore stubs/server/stub-keystore.p12 -storepass changeit -keypass changeit
 * The same file is the test JVM's trust store (-Djavax.net.ssl.trustStore=stubs/server/stub-keystore.p12).
 *
 * Point the apps at apiBaseUrl() (baseUrl() + "api/"), not at baseUrl(): several client calls add a
 * "/" of their own, and the JDK server refuses a request path that starts with "//". Below any root
 * segment repeated slashes are collapsed and the root is ignored.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * All data lives in static fields that every instance shares, guarded by LOCK; an instance owns
 * only the HTTPS listener and its route table. Each exchange is parsed into a Req and matched
 * against the routes in registration order while LOCK is held. The handler's Reply is then written
 * back, and handle turns exceptions into 404, 400 or 500 replies.
 */
public final class StubServer {

    /**
     * Opens both the PKCS12 key store and its private key, so the store and its key entry must
     * share this one password.
     */
    static final String PASSWORD = "changeit";
    /**
     * UTC timestamps at whole seconds with a literal Z; Instant.parse reads them back, which
     * active and couponPage rely on for timeExpires and timeChanged.
     */
    static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    /**
     * Mean Earth radius; every distance from miles scales with it, so one degree of latitude comes
     * to about 69.09 miles.
     */
    static final double EARTH_RADIUS_MILES = 3958.8;
    /**
     * Sent as plain-text bodies by login, and the manager app compares the exact wording, so these
     * two strings must not change.
     */
    static final String LOGIN_NO_TRUCKER = "No trucker found";
    static final String LOGIN_BAD_PASSWORD = "Password is incorrect ... please try again";
    /** Header-name endings that every client sends right after the app prefix. */
    static final String[] KNOWN_SUFFIXES = {"kha-platform", "tmappid", "kha-udid", "ignoreanalytics", "kha-language", "apikey"};

    /**
     * Compact output for every JSON reply; PRETTY is used only by timeline, whose posts show one
     * field a line.
     */
    private static final Gson GSON = new Gson();
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Guards every static state field and running; handle keeps it for the whole handler call, so
     * requests are served one at a time although the executor has many threads.
     */
    private static final Object LOCK = new Object();
    /**
     * The single server made by start; null before the first start and after stop.
     */
    private static StubServer running;

    // ---- in-memory state (reloaded by reset) ----
    private static JsonObject data;
    /**
     * Id-keyed views built by index in data-file order; the values are the very objects inside
     * data, so a handler that changes one changes what later requests see until reset.
     */
    private static Map<Long, JsonObject> locations, coupons, announcements, truckers;
    /**
     * Tokens issued by fuelCodeForm; program accepts any of them in place of a code.
     */
    private static Set<String> tokens;
    /**
     * Counts kept by count and read by counted, under free-form keys such as "checkin:" plus a
     * device id.
     */
    private static Map<String, Integer> counters;
    /**
     * Uploaded bytes under the id upload gave them; uploadedFile serves them back.
     */
    private static Map<Long, byte[]> uploads;
    /**
     * Card forms accepted by cardForm, in arrival order.
     */
    private static List<JsonObject> cardForms;
    /**
     * One sequence for every id the server creates (coupons, card holders, card forms, uploads,
     * form posts); reset sets it to 10000 and each creation takes the next value.
     */
    private static long nextId;

    /**
     * The listener; stop closes it through the running instance.
     */
    private final HttpsServer server;
    /**
     * Filled once by defineRoutes before the server starts; route walks it in this order.
     */
    private final List<Route> routes = new ArrayList<>();

    // =============================================================================================
    // lifecycle

    public static StubServer start() {
        // A second start returns the same server, and data is loaded only if it never was, so a
        // stop and start keeps every change made since the last reset.
        synchronized (LOCK) {
            if (running == null) {
                if (data == null) reset();
                try {
                    // The port comes from stub.port, 8443 when unset; the constructor's checked
                    // exceptions are rethrown below as IllegalStateException.
                    running = new StubServer(Integer.getInteger("stub.port", 8443));
                } catch (Exception e) {
                    throw new IllegalStateException("stub server could not start: " + e, e);
                }
            }
            return running;
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            // stop(0) closes the listener without waiting for exchanges in progress; the static
            // state stays for a later start.
            if (running != null) running.server.stop(0);
            running = null;
        }
    }

    static String baseUrl() {
        synchronized (LOCK) {
            // Uses the bound port while running, else the configured one, so a reset before start
            // already writes the configured port into links.
            int port = running != null ? running.port() : Integer.getInteger("stub.port", 8443);
            return "https://127.0.0.1:" + port + "/";
        }
    }

    /** The base URL for the apps' url_base setting: any root works, "api/" keeps "//" off the path start. */
    static String apiBaseUrl() {
        return baseUrl() + "api/";
    }

    public int port() {
        // The port actually bound, which differs from stub.port when that is 0 and the system
        // picks one.
        return server.getAddress().getPort();
    }

    public static void main(String[] args) {
        // start loads data.json on first use; the printed line gives both the root and the apps'
        // base URL.
        start();
        System.out.println("stub server listening on " + baseUrl() + " (apps' base URL: " + apiBaseUrl() + ")");
    }

    /** Reloads data.json and forgets everything changed or created since. */
    public static void reset() {
        synchronized (LOCK) {
            // the data's links name this server without its port: they are given it, so its pictures load
            data = JsonParser.parseString(readData().replace("https://127.0.0.1/", baseUrl())).getAsJsonObject();
            // An entry whose id is already indexed replaces the earlier one in these maps.
            locations = index("locations");
            coupons = index("coupons");
            announcements = index("announcements");
            truckers = index("truckers");
            // Everything created at run time is dropped here: issued tokens, counters, uploads and
            // card forms.
            tokens = new HashSet<>();
            counters = new HashMap<>();
            uploads = new HashMap<>();
            cardForms = new ArrayList<>();
            nextId = 10_000;
            // Turns each location's "services" list into one boolean per catalogue key: a location
            // listing only hasTowing gets hasTowing true and every other catalogue key false, and
            // listed keys missing from the catalogue go away with the list.
            for (JsonObject loc : locations.values()) {
                Set<String> have = new HashSet<>();
                if (loc.has("services")) loc.remove("services").getAsJsonArray().forEach(e -> have.add(e.getAsString()));
                for (JsonElement s : data.getAsJsonArray("services")) {
                    String key = s.getAsJsonObject().get("key").getAsString();
                    loc.addProperty(key, have.contains(key));
                }
                // Keeps the discount as an amount: retail 3.899 with discountedPrice 3.649 gives
                // amountForRetailDiscount 0.25; without discountedPrice it is 0, and the
                // discounted price itself is removed.
                double retail = num(loc, "fuelRateForRetail");
                double discounted = loc.has("discountedPrice") ? num(loc, "discountedPrice") : retail;
                loc.remove("discountedPrice");
                loc.addProperty("amountForRetailDiscount", round3(retail - discounted));
            }
        }
    }

    /** A copy of an announcement as held now, with its hit counters ("clicks", "impressions", "clicks_url" ...). */
    public static JsonObject announcement(long id) {
        synchronized (LOCK) {
            // A deep copy, so callers can't change held state; an id that is not held makes get
            // return null and deepCopy throw NullPointerException.
            return announcements.get(id).deepCopy();
        }
    }

    /** A copy of a coupon as held now, with its "hits" (each coupon shown). */
    public static JsonObject coupon(long id) {
        synchronized (LOCK) {
            return coupons.get(id).deepCopy();
        }
    }

    /** How often something was counted ("checkin-at:" + location id, "serviceRequest:" + id ...); 0 if never. */
    public static int counted(String key) {
        synchronized (LOCK) {
            // A key that was never counted reads 0 and is not added to the map.
            return counters.getOrDefault(key, 0);
        }
    }

    private static Map<Long, JsonObject> index(String key) {
        Map<Long, JsonObject> map = new LinkedHashMap<>();
        // Each element must be an object with a numeric "id"; the map keeps file order.
        for (JsonElement e : data.getAsJsonArray(key)) map.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
        return map;
    }

    private static String readData() {
        try {
            // Looked up in order: the stub.data path, a data.json resource beside this class, then
            // two paths relative to the working directory.
            String path = System.getProperty("stub.data");
            if (path != null) return Files.readString(Path.of(path));
            try (InputStream in = StubServer.class.getResourceAsStream("data.json")) {
                if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return Files.readString(firstExisting("stubs/server/stubserver/data.json", "stubserver/data.json"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read data.json: " + e, e);
        }
    }

    private static Path firstExisting(String... candidates) throws IOException {
        // The first candidate that exists wins; the error names every candidate and the working
        // directory they were resolved against.
        for (String c : candidates) if (Files.exists(Path.of(c))) return Path.of(c);
        throw new IOException("none of " + String.join(", ", candidates) + " exists (cwd " + Path.of("").toAbsolutePath() + ")");
    }

    private StubServer(int port) throws Exception {
        String ksPath = System.getProperty("stub.keystore");
        // stub.keystore overrides the default search; the file is read as PKCS12 in any case.
        Path ks = ksPath != null ? Path.of(ksPath) : firstExisting("stubs/server/stub-keystore.p12", "stub-keystore.p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks.toFile())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given; null trust managers and random source make the JDK use its
        // defaults.
        ssl.init(kmf.getKeyManagers(), null, null);

        // Bound to the loopback interface only; a backlog of 0 takes the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Daemon threads named stub-server; the pool grows with concurrent connections, but LOCK
        // still runs the handlers one at a time.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        // Routes exist before the single root context is created and the server starts, so no
        // request finds an empty table, and every path goes through handle.
        defineRoutes();
        server.createContext("/", this::handle);
        server.start();
    }

    // =============================================================================================
    // routing

    interface Handler {
        /**
         * The Matcher is the route's successful full match, so its groups carry the ids taken from
         * the path.
         */
        Reply run(Req r, Matcher m) throws Exception;
    }

    /**
     * method is itself a regex matched against the upper-cased request method, so "PUT|POST"
     * accepts both.
     */
    record Route(String method, Pattern path, Handler handler) {
    }

    private void on(String method, String regex, Handler h) {
        routes.add(new Route(method, Pattern.compile(regex), h));
    }

    /**
     * Patterns are matched in full against Req.resource, not the raw path; for a path and method
     * the first route listed wins, and a path that matches only routes of other methods gets 405.
     */
    private void defineRoutes() {
        // fuel prices and locations
        on("GET", "TMFuelPrice/index\\.json", (r, m) -> search(r, Kind.NEARBY, true));
        // The last argument asks for TMFuelPrice rows; the TMLocation routes pass false and always
        // get location rows.
        on("GET", "TMFuelPrice/powerSearch\\.json", (r, m) -> search(r, Kind.POWER, true));
        on("GET", "TMLocation/index\\.json", (r, m) -> search(r, Kind.NEARBY, false));
        on("GET", "TMLocation/parking\\.json", (r, m) -> search(r, Kind.PARKING, false));
        on("GET", "TMLocation/powerSearch\\.json", (r, m) -> search(r, Kind.POWER, false));
        // States and highways go out as stored in data.json, without type fields.
        on("GET", "TMLocation/stateProvinces\\.json", (r, m) -> json(data.get("states")));
        on("GET", "TMLocation/highways\\.json", (r, m) -> json(data.get("highways")));
        on("GET", "TMLocation/serviceObjects\\.json", (r, m) -> serviceObjects());
        // The request position, when sent, adds a distance to the answer.
        on("GET", "TMLocation/(\\d+)\\.json", (r, m) -> json(wireLocation(find(locations, m), r.pos())));
        on("PUT", "TMLocation/(\\d+)\\.json", this::updateLocation);
        on("GET", "TMChain/index\\.json", (r, m) -> json(typedList(data.getAsJsonArray("chains"), "TMChain")));
        // announcements and their hits
        on("GET", "TMAnnouncement/index\\.json", this::announcementIndex);
        // A plain GET of one announcement counts as a click; the /impression path counts an
        // impression instead.
        on("GET", "TMAnnouncement/(\\d+)\\.json", (r, m) -> announcementHit(r, m, "clicks"));
        on("GET", "TMAnnouncement/(\\d+)/impression\\.json", (r, m) -> announcementHit(r, m, "impressions"));
        // coupons, market categories, apps
        on("GET", "TMCoupon/index\\.json", this::couponIndex);
        // Each fetch adds one to the coupon's hits, which videoFeed reports as views.
        on("GET", "TMCoupon/(\\d+)\\.json", (r, m) -> {
            JsonObject c = find(coupons, m);
            inc(c, "hits");
            return json(wireCoupon(c, r.pos()));
        });
        // Req.resource begins at the first TM segment, so the doubled TMCoupon segment must be in
        // the request path itself.
        on("PUT|POST", "TMCoupon/TMCoupon/create\\.json", this::createCoupon);
        on("PUT", "TMCoupon/(\\d+)\\.json", this::updateCoupon);
        // Removed from the coupon map only, so the coupon leaves every list and every location's
        // currentCoupons until a reset reloads it.
        on("DELETE", "TMCoupon/(\\d+)\\.json", (r, m) -> {
            JsonObject c = find(coupons, m);
            coupons.remove(c.get("id").getAsLong());
            return json(obj("id", c.get("id"), "deleted", true));
        });
        on("GET", "TMMarketCategory/index\\.json", (r, m) -> json(typedList(data.getAsJsonArray("marketCategories"), "TMMarketCategory")));
        on("GET", "TMApp/index\\.json", (r, m) -> json(typedList(data.getAsJsonArray("apps"), "TMApp")));
        on("GET", "TMApp/me\\.json", this::appMe);
        // configuration, directory, discount program
        on("GET", "TMConfiguration(?:/index)?\\.json", (r, m) -> json(typedList(data.getAsJsonArray("configuration"), "TMConfiguration")));
        on("GET", "TMDirectoryEntry\\.json", this::directory);
        // A request without a valid code or token gets 404 here rather than an empty program.
        on("GET", "TMDiscountProgram/me\\.json", (r, m) -> {
            JsonObject p = program(r);
            return p == null ? fail(404, "no discount program for this code or token") : json(p);
        });
        // forms
        on("POST", "TMCardForm\\.json", this::cardForm);
        on("POST", "TMFuelCodeUserForm\\.json", this::fuelCodeForm);
        // truckers and managers
        on("GET", "TMTrucker/savingsSetup\\.json", this::savingsSetup);
        on("GET", "TMTrucker/login\\.json", this::login);
        // This path has no .json suffix.
        on("GET", "TMTrucker/checkin2", this::checkIn);
        // Only this GET accepts a negative id; the other TMTrucker id routes take digits alone.
        on("GET", "TMTrucker/(-?\\d+)\\.json", (r, m) -> json(wireTrucker(find(truckers, m))));
        // Listed ids with no held location are skipped, and no position is passed, so these rows
        // carry no distance.
        on("GET", "TMTrucker/(\\d+)/locationsToManage\\.json", (r, m) -> {
            JsonArray out = new JsonArray();
            JsonObject t = find(truckers, m);
            if (t.has("locationIds")) for (JsonElement id : t.getAsJsonArray("locationIds")) {
                JsonObject loc = locations.get(id.getAsLong());
                if (loc != null) out.add(wireLocation(loc, null));
            }
            return json(out);
        });
        on("PUT", "TMTrucker/(\\d+)/passwordReset\\.json", this::passwordReset);
        // Any id without a slash is accepted; each call adds one, so requests is the running count
        // including this call.
        on("GET", "TMGoodyearServiceRequest/([^/]+)\\.json", (r, m) ->
                json(obj("id", m.group(1), "requests", count("serviceRequest:" + m.group(1)))));
        // service dealers: the stops that repair trucks, and the services to look for
        on("GET", "TMServiceLocation/services\\.json", (r, m) -> json(dealerServices(null)));
        on("GET", "TMServiceLocation/index\\.json", this::dealers);
        // the maps service's directions call (DirectionsController, its URL set by -Ddirections.url)
        on("GET", "(?:.*/)?maps/api/directions/json", this::directions);
        // the pictures the data names (welcome image, announcement and coupon pictures)
        on("GET", "img/([\\w-]+)\\.png", (r, m) -> new Reply(200, "image/png", picture(m.group(1)), null));
        // Link4 image upload and the uploaded files
        on("POST", "(?:.*/)?KHLink4API\\.woa/ra/File/File/create\\.json", this::upload);
        // Serves what upload stored; the name segment only chooses the content type.
        on("GET", "link4/files/(\\d+)/([^/]+)", this::uploadedFile);
        // the libraries' own calls: KHLoud entity pages and pushes, feeds, relay, reachability, forms
        on("GET", "TMCoupon\\.json", this::couponPage);
        // The same handler as the create route above.
        on("POST", "TMCoupon\\.json", this::createCoupon);
        on("GET", "(?:.*/)?status/user_timeline/([^/]+)\\.json", this::timeline);
        on("GET", "(?:.*/)?feeds/api/videos", this::videoFeed);
        on("PUT", "(?:.*/)?wa/relayThis", this::relay);
        // Any path ending in digits followed by .txt is answered with those digits as text: 42.txt
        // returns 42.
        on("GET", "(?:.*/)?(\\d+)\\.txt", (r, m) -> text(m.group(1)));
        on("POST", "(?:.*/)?khformapi/ra/KHFPost\\.json", this::formPost);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            // Parsing sits inside the try, so a malformed query escape or a failed body read still
            // ends in an error reply.
            Req r = new Req(ex);
            // Handlers read and change the shared static state, so each one runs under LOCK.
            synchronized (LOCK) {
                reply = route(r);
            }
        } catch (NotFound e) {
            // NotFound is caught first; find throws it when an id in the path is not held.
            reply = fail(404, e.getMessage());
        } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException | ClassCastException | JsonParseException e) {
            // Argument and JSON access errors, NumberFormatException among them, are answered as
            // the client's fault.
            reply = fail(400, "bad request: " + e.getMessage());
        } catch (Exception e) {
            // Anything else, NullPointerException included, becomes 500 with the exception's text.
            reply = fail(500, "server error: " + e);
        }
        // Runs of whitespace become single spaces, so a multi-line message still fits in one
        // header value.
        if (reply.error != null) ex.getResponseHeaders().set("tm-error", reply.error.replaceAll("\\s+", " "));
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        // Set after the extra headers, so a handler's headers can't override the content type.
        ex.getResponseHeaders().set("Content-Type", reply.type);
        // -1 tells the JDK server there is no body; otherwise the exact length is announced.
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Req r) throws Exception {
        // Records whether any route's path matched, to tell 405 from 404.
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path.matcher(r.resource);
            if (!m.matches()) continue;
            pathKnown = true;
            // The first route matching both path and method handles the request; a path-only match
            // keeps the loop going. Example: DELETE on TMLocation/5.json matches only the GET and
            // PUT paths, so it ends as 405.
            if (r.method.matches(route.method)) return route.handler.run(r, m);
        }
        return pathKnown ? fail(405, r.method + " not allowed on " + r.path) : fail(404, "no route for " + r.path);
    }

    // =============================================================================================
    // request and reply

    static final class Req {
        /**
         * path has runs of slashes collapsed; resource is what the route patterns see.
         */
        final String method, path, resource;
        /**
         * Header names lower-cased, each with its first value only.
         */
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        /**
         * The app-specific header prefix found in the constructor; empty when no known header is
         * sent.
         */
        String prefix = "";

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            // Example: //api//TMLocation/5.json becomes /api/TMLocation/5.json.
            path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            // Whatever root the base URL has, the resource starts at the first "TM..." segment.
            Matcher m = Pattern.compile("^.*?/(TM[A-Za-z]+(?:[./].*)?)$").matcher(path);
            resource = m.matches() ? m.group(1) : path.replaceFirst("^/", "");
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
            String q = ex.getRequestURI().getRawQuery();
            // Keys and values are URL-decoded; a key with no "=" gets an empty value, and a
            // repeated key keeps its last value.
            if (q != null) for (String pair : q.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            // Read in full before routing, so handlers get the bytes and json can parse them
            // again.
            body = ex.getRequestBody().readAllBytes();
            // Takes the first known suffix, in KNOWN_SUFFIXES order, that some header name ends
            // with; names ending in "app-" plus the suffix are passed over, so tm-app-apikey can
            // never make the prefix tm-app-, and p("app-apikey") still finds it under tm-.
            outer:
            for (String suffix : KNOWN_SUFFIXES)
                for (String k : headers.keySet())
                    if (k.endsWith(suffix) && !k.endsWith("app-" + suffix)) {
                        // Example: a header tm-kha-platform gives the prefix tm-.
                        prefix = k.substring(0, k.length() - suffix.length());
                        break outer;
                    }
        }

        /** A prefixed header ("<prefix>name"), or else the query parameter "name"; null if neither. */
        String p(String name) {
            // The prefixed header wins over a query parameter of the same name; only the header
            // lookup lower-cases the name, the query lookup uses it as given.
            String v = headers.get(prefix + name.toLowerCase(Locale.ROOT));
            if (v == null) v = query.get(name);
            // A header that is present but blank hides any query value and yields null.
            return v == null || v.isBlank() ? null : v.trim();
        }

        Double d(String name) {
            String v = p(name);
            // A non-numeric value throws NumberFormatException, which handle answers with 400.
            return v == null ? null : Double.valueOf(v);
        }

        /** The request position from the lat/lon headers, or null. */
        double[] pos() {
            // Both must be present, or the request counts as having no position.
            Double lat = d("lat"), lon = d("lon");
            return lat == null || lon == null ? null : new double[]{lat, lon};
        }

        JsonObject json() {
            // A body that is not a JSON object ends in an exception that handle answers with 400.
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!e.isJsonObject()) throw new IllegalArgumentException("body must be a JSON object");
            return e.getAsJsonObject();
        }
    }

    /**
     * error is set only by fail and becomes the tm-error header; headers carries extra response
     * headers such as couponPage's batch count.
     */
    record Reply(int status, String type, byte[] body, String error, Map<String, String> headers) {
        Reply(int status, String type, byte[] body, String error) {
            this(status, type, body, error, Map.of());
        }
    }

    static Reply json(JsonElement e) {
        return json(200, e);
    }

    static Reply json(int status, JsonElement e) {
        // Always compact GSON output; timeline builds its own Reply to pretty-print.
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8), null);
    }

    static Reply text(String s) {
        return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null);
    }

    /** An error reply: JSON body and the tm-error header the form client reads. */
    static Reply fail(int status, String message) {
        // The message goes both into the body's error field and, through error, into the tm-error
        // header.
        byte[] body = GSON.toJson(obj("error", message)).getBytes(StandardCharsets.UTF_8);
        return new Reply(status, "application/json; charset=utf-8", body, message);
    }

    /**
     * Unchecked, so handlers can throw it from lambdas; handle answers it with 404.
     */
    static final class NotFound extends RuntimeException {
        NotFound(String message) {
            super(message);
        }
    }

    static JsonObject find(Map<Long, JsonObject> map, Matcher m) {
        // The route regexes give group 1 as digits; a value too long for a long throws
        // NumberFormatException, which gives 400.
        JsonObject o = map.get(Long.parseLong(m.group(1)));
        if (o == null) throw new NotFound("no object with id " + m.group(1));
        return o;
    }

    // =============================================================================================
    // fuel prices and locations

    enum Kind { NEARBY, PARKING, POWER }

    /**
     * Locations or fuel prices, filtered and sorted from the request:
     * - position from <p>lat/<p>lon (required for NEARBY and PARKING);
     * - <p>chains (ids, spaces), <p>states (abbreviations, spaces), <p>highways (names, '+'),
     *   <p>services (location boolean keys, spaces; all must hold);
     * - <p>routeGeoLocations ("lat,lon lat,lon"): a corridor around the route, the legs sampled every
     *   <p>routeIncrement degrees; its width is <p>radius (miles) or the data default;
     * - <p>radius (miles) limits the distance from the position (default for NEARBY and PARKING);
     * - <p>sort "price" or "distance" (default distance when a position and no route, else price);
     * - <p>topTen "true": the ten cheapest.
     * Fuel-price endpoints answer TMFuelPrice rows only when a valid code or token is sent; otherwise
     * TMLocation rows, which tell the app its code is no longer valid.
     */
    private Reply search(Req r, Kind kind, boolean pricesWanted) {
        // POWER searches may omit the position; NEARBY and PARKING need it for their radius.
        double[] pos = r.pos();
        if (pos == null && kind != Kind.POWER) return fail(400, "lat and lon headers are required");
        JsonObject defaults = data.getAsJsonObject("defaults");
        // Chain ids and states are compared upper-cased; service keys keep their case because they
        // are property names such as hasTowing.
        Set<String> chains = words(r.p("chains"), " ", true), states = words(r.p("states"), " ", true);
        // Highways split on "+", escaped because split takes a regex: "I-40+I-35" gives I-40 and
        // I-35.
        Set<String> highways = words(r.p("highways"), "\\+", true), services = words(r.p("services"), " ", false);
        // routeIncrement from the request overrides the data default; without routeGeoLocations
        // the route is empty and the corridor test is off.
        List<double[]> route = route(r.p("routeGeoLocations"), r.d("routeIncrement") != null ? r.d("routeIncrement")
                : num(defaults, "routeIncrementDegrees"));
        Double radius = r.d("radius");
        // The corridor is the request radius only when both a route and a radius are sent;
        // otherwise the data default, which matters only when a route is sent.
        double corridor = route.isEmpty() || radius == null ? num(defaults, "routeCorridorMiles") : radius;
        // NEARBY and PARKING fall back to the default radius; POWER without a radius has no
        // distance limit.
        if (kind != Kind.POWER && radius == null) radius = num(defaults, "nearbyRadiusMiles");
        // A program only on the fuel-price routes; without one, even those routes return location
        // rows.
        JsonObject program = pricesWanted ? program(r) : null;

        JsonArray rows = new JsonArray();
        for (JsonObject loc : locations.values()) {
            // chainId is compared as text with the upper-cased ids, which digits are not changed
            // by.
            if (!chains.isEmpty() && !chains.contains(loc.get("chainId").getAsString())) continue;
            if (!states.isEmpty() && !states.contains(loc.get("state").getAsString().toUpperCase(Locale.ROOT))) continue;
            if (!highways.isEmpty() && !highways.contains(loc.get("highway").getAsString().toUpperCase(Locale.ROOT))) continue;
            // Every requested service must be a true property of the location; with none asked
            // for, allMatch is true.
            if (!services.stream().allMatch(s -> loc.has(s) && loc.get(s).getAsBoolean())) continue;
            // Parking needs hasParking or a positive parkingSpots.
            if (kind == Kind.PARKING && !(bool(loc, "hasParking") || num(loc, "parkingSpots") > 0)) continue;
            double[] here = {num(loc, "latitude"), num(loc, "longitude")};
            // With a route the stop must lie within the corridor of at least one sampled route
            // point, and the position no longer filters.
            if (!route.isEmpty() && route.stream().noneMatch(p -> miles(p, here) <= corridor)) continue;
            // The radius applies only without a route and with a position.
            if (pos != null && route.isEmpty() && radius != null && miles(pos, here) > radius) continue;
            if (program != null) {
                // priceRow returns null for an out-of-network stop when the program does not
                // include all locations, which drops the stop.
                JsonObject row = priceRow(loc, program, pos);
                if (row != null) rows.add(row);
            } else {
                rows.add(wireLocation(loc, pos));
            }
        }
        boolean topTen = "true".equalsIgnoreCase(r.p("topTen"));
        String sort = r.p("sort") == null ? "" : r.p("sort").toLowerCase(Locale.ROOT);
        // Distance order needs a position and no topTen; then "distance" in sort forces it, and
        // with neither word it is the default only without a route. Example: a position, no sort
        // and a route give price order.
        boolean byDistance = !topTen && pos != null && (sort.contains("distance") || (!sort.contains("price") && route.isEmpty()));
        List<JsonElement> list = new ArrayList<>();
        rows.forEach(list::add);
        // Rows without a distance read 0 through num; price sends rows with no positive price to
        // the end.
        list.sort(Comparator.comparingDouble(e -> byDistance ? num(e.getAsJsonObject(), "distance") : price(e.getAsJsonObject())));
        JsonArray out = new JsonArray();
        // topTen keeps the first ten after the price sort; otherwise every row.
        list.stream().limit(topTen ? 10 : Long.MAX_VALUE).forEach(out::add);
        return json(out);
    }

    private static double price(JsonObject row) {
        // Fuel-price rows carry bestPrice, location rows fuelRateForRetail; a missing or zero
        // price maps to Double.MAX_VALUE so it sorts last.
        double p = row.has("bestPrice") ? num(row, "bestPrice") : num(row, "fuelRateForRetail");
        return p > 0 ? p : Double.MAX_VALUE;
    }

    /** The words of a header value; upper-cased unless they are case-sensitive keys. */
    private static Set<String> words(String value, String separator, boolean upper) {
        Set<String> out = new HashSet<>();
        // Blank pieces from repeated separators are skipped.
        if (value != null) for (String w : value.split(separator))
            if (!w.isBlank()) out.add(upper ? w.trim().toUpperCase(Locale.ROOT) : w.trim());
        return out;
    }

    /** The route points, with extra points every `increment` degrees along each leg. */
    private static List<double[]> route(String header, double increment) {
        List<double[]> points = new ArrayList<>();
        // No header gives an empty route, which search reads as no route.
        if (header == null) return points;
        // Points are "lat,lon" pairs separated by whitespace.
        for (String pair : header.trim().split("\\s+")) {
            String[] ll = pair.split(",");
            points.add(new double[]{Double.parseDouble(ll[0]), Double.parseDouble(ll[1])});
        }
        // Non-positive increments are replaced by 0.2 degrees, since the step count divides by the
        // increment.
        if (increment <= 0) increment = 0.2;
        List<double[]> dense = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            double[] a = points.get(i);
            dense.add(a);
            // The last point ends the list; each leg's end is added once, as the next leg's start.
            if (i + 1 == points.size()) break;
            double[] b = points.get(i + 1);
            // Steps follow the larger of the latitude and longitude change, capped at 2000: from
            // (35,-106) to (35,-101) at 0.5 degrees gives 10 steps, so 9 points between, spaced
            // evenly in degrees.
            int steps = (int) Math.min(2000, Math.ceil(Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1])) / increment));
            for (int s = 1; s < steps; s++)
                dense.add(new double[]{a[0] + (b[0] - a[0]) * s / steps, a[1] + (b[1] - a[1]) * s / steps});
        }
        return dense;
    }

    /** Great-circle distance in statute miles (haversine). */
    static double miles(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        // The haversine term; the Math.min below keeps rounding from pushing its root above 1,
        // where asin is undefined.
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The discount program named by the request's code or token, or null. */
    private static JsonObject program(Req r) {
        // The token is read like any parameter: prefixed header first, then query.
        String token = r.p("token");
        boolean valid = programCode(r.p("code")) || (token != null && tokens.contains(token));
        // Each call returns a fresh typed copy of the data's single program, whichever code or
        // token matched.
        return valid ? typed(data.getAsJsonObject("discountProgram"), "TMDiscountProgram") : null;
    }

    /** Whether the code is the program's: its own, or the PFJ build's five-character one. */
    private static boolean programCode(String code) {
        JsonObject p = data.getAsJsonObject("discountProgram");
        // Case-insensitive, against both codes of the data's discountProgram.
        return code != null && (code.equalsIgnoreCase(p.get("code").getAsString()) || code.equalsIgnoreCase(p.get("pfjCode").getAsString()));
    }

    private static boolean inNetwork(JsonObject loc) {
        // A stop is in the network when its chainId is one of the program's chainIds.
        for (JsonElement id : data.getAsJsonObject("discountProgram").getAsJsonArray("chainIds"))
            if (id.getAsLong() == loc.get("chainId").getAsLong()) return true;
        return false;
    }

    /** A TMFuelPrice row for a location: the program's price in its network, the retail price elsewhere. */
    private static JsonObject priceRow(JsonObject loc, JsonObject program, double[] pos) {
        boolean in = inNetwork(loc);
        // Out-of-network stops appear only when the program has includePricesForAllLocations, and
        // then at retail with no discount.
        if (!in && !bool(program, "includePricesForAllLocations")) return null;
        // Example: retail 3.899, an in-network discount of 0.25 and state tax 0.244 give bestPrice
        // 3.649 and bestPriceLessIFTA 3.405.
        double retail = num(loc, "fuelRateForRetail"), off = in ? num(loc, "amountForRetailDiscount") : 0;
        double tax = stateTax(loc);
        // The full wire location is nested under location; its distance is copied to the top so
        // search can sort the rows by it.
        JsonObject w = wireLocation(loc, pos);
        JsonObject row = obj("id", loc.get("id"), "type", "TMFuelPrice", "khEntityName", "TMFuelPrice",
                "bestPrice", round3(retail - off), "bestPriceLessIFTA", round3(retail - off - tax),
                "bestPriceGasoline", num(loc, "fuelRateForRetailGasoline"), "bestPriceDEF", num(loc, "fuelRateForRetailDEF"),
                "bestPriceCNG", 0, "bestPriceLNG", 0, "amountForRetailLess", round3(off), "amountForCostPlus", 0,
                "isAllLocationsPrice", !in, "timeLastUpdated", loc.get("timeLastUpdatedForFuelRateForRetail"),
                "discountProgram", program, "location", w);
        if (w.has("distance")) row.add("distance", w.get("distance"));
        return row;
    }

    private static double stateTax(JsonObject loc) {
        JsonObject taxes = data.getAsJsonObject("dieselTaxPerGallon");
        String state = loc.get("state").getAsString();
        // The state is used as stored, not upper-cased; a state missing from the table has no tax.
        return taxes.has(state) ? taxes.get(state).getAsDouble() : 0;
    }

    /** The full TMLocation the parsers read, built from the stored location. */
    private static JsonObject wireLocation(JsonObject loc, double[] pos) {
        // A deep copy, so the fields added below never reach the stored location.
        JsonObject w = typed(loc, "TMLocation");
        w.addProperty("countryCode", "US");
        // The chain whose id equals chainId is embedded; with none matching, chain is left out.
        for (JsonElement c : data.getAsJsonArray("chains"))
            if (c.getAsJsonObject().get("id").getAsLong() == loc.get("chainId").getAsLong()) w.add("chain", typed(c.getAsJsonObject(), "TMChain"));
        String highway = loc.get("highway").getAsString();
        w.addProperty("nearbyHighwayDetails", highway + ", Exit " + loc.get("exit").getAsString());
        // Split at the hyphens: "I-40" gives type "I" and number "40"; a highway without a hyphen
        // gives its whole name for both.
        w.addProperty("xHighwayType1", highway.replaceAll("-.*", ""));
        w.addProperty("xHighwayNumber1", highway.replaceAll(".*-", ""));
        w.addProperty("xLocatorType1", "Exit");
        w.addProperty("xLocatorNumber1", loc.get("exit").getAsString());
        // Retail less the state's diesel tax: 3.899 with a tax of 0.244 gives 3.655.
        w.addProperty("fuelRateForRetailLessIFTA", round3(num(loc, "fuelRateForRetail") - stateTax(loc)));
        // Copied under the name without the d in Updated; the stored name stays too.
        if (loc.has("timeLastUpdatedForFuelRateForRetail"))
            w.add("timeLastUpdateForFuelRateForRetail", loc.get("timeLastUpdatedForFuelRateForRetail"));
        w.addProperty("isInNetwork", inNetwork(loc));
        JsonArray current = new JsonArray();
        // Only active coupons tied to this location, each built without a position.
        for (JsonObject c : coupons.values())
            if (c.has("locationId") && c.get("locationId").getAsLong() == loc.get("id").getAsLong() && active(c))
                current.add(wireCoupon(c, null));
        w.add("currentCoupons", current);
        w.addProperty("hasCurrentCoupon", current.size() > 0);
        // Rounded to a tenth of a mile: 12.36 gives 12.4.
        if (pos != null) w.addProperty("distance", Math.round(miles(pos, new double[]{num(loc, "latitude"), num(loc, "longitude")}) * 10) / 10.0);
        return w;
    }

    private Reply serviceObjects() {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("services")) {
            JsonObject s = typed(e.getAsJsonObject(), "TMService");
            // serviceType is the category upper-cased.
            s.addProperty("serviceType", s.get("serviceCategory").getAsString().toUpperCase(Locale.ROOT));
            out.add(s);
        }
        return json(out);
    }

    /** Keys of the services that make a stop a service dealer. */
    static final Set<String> DEALER_KEYS = Set.of("hasTireRepair", "hasMinorRepair", "hasACReeferRepair", "hasTowing", "hasTruckWash");

    /** Names of the dealer services, of one stop (null: all of them), in catalogue order. */
    private static JsonArray dealerServices(JsonObject loc) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("services")) {
            String key = e.getAsJsonObject().get("key").getAsString();
            // Catalogue order is kept; with a stop given, only the dealer services it has set
            // true.
            if (DEALER_KEYS.contains(key) && (loc == null || bool(loc, key))) out.add(e.getAsJsonObject().get("name"));
        }
        return out;
    }

    /**
     * Service dealers offering every one of <p>services (names, commas): in <p>state (and <p>city, if
     * given), or else within the nearby radius of the position; nearest first when a position is sent.
     */
    private Reply dealers(Req r, Matcher m) {
        double[] pos = r.pos();
        String state = r.p("state"), city = r.p("city");
        // Without a state the position is required, because the fallback filter is the radius
        // around it.
        if (pos == null && state == null) return fail(400, "a position or a state is required");
        // Service names split on commas and compared case-sensitively with the catalogue names.
        Set<String> wanted = words(r.p("services"), ",", false);
        // Always the default nearby radius; the request can't change it here.
        double radius = num(data.getAsJsonObject("defaults"), "nearbyRadiusMiles");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject loc : locations.values()) {
            JsonArray services = dealerServices(loc);
            Set<String> offered = new HashSet<>();
            services.forEach(e -> offered.add(e.getAsString()));
            // A stop with no dealer service is never listed, even when no service is asked for.
            if (offered.isEmpty() || !offered.containsAll(wanted)) continue;
            double[] here = {num(loc, "latitude"), num(loc, "longitude")};
            // A state, when given, decides alone; the position then only sets distance and order.
            if (state != null ? !state.equalsIgnoreCase(loc.get("state").getAsString())
                    || (city != null && !city.equalsIgnoreCase(loc.get("city").getAsString()))
                    : miles(pos, here) > radius) continue;
            // Hours come from this one flag: 24/7 when set, otherwise 7 AM to 7 PM every day.
            boolean allDay = bool(loc, "hasShopOpen24Hrs");
            JsonArray hours = new JsonArray();
            for (String day : new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"})
                hours.add(allDay ? obj("day", day, "formattedTime", "24/7")
                        : obj("day", day, "formattedTime", "7:00 AM - 7:00 PM", "open", "07:00:00", "close", "19:00:00"));
            // distance is unrounded here and null without a position.
            list.add(obj("name", loc.get("name"), "streetAddress", loc.get("address"), "city", loc.get("city"),
                    "state", loc.get("state"), "zip", loc.get("postalCode"), "phoneFormatted", loc.get("phoneNumber"),
                    "services", services, "hoursOfOperationOpen", true, "hours", hours,
                    "geoLocation", obj("latitude", here[0], "longitude", here[1]),
                    "distance", pos == null ? null : miles(pos, here)));
        }
        // Sorted only when a position gives every entry a distance; otherwise map order.
        if (pos != null) list.sort(Comparator.comparingDouble(d -> num(d, "distance")));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return json(out);
    }

    /** A 320x180 picture of one colour, taken from the name. */
    static byte[] picture(String name) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(320, 180, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The colour depends only on the name's hash: the mask and OR keep each channel between
        // 0x40 and 0xFF, so no picture is near black and a name always gives the same colour.
        int rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
        for (int y = 0; y < 180; y++) for (int x = 0; x < 320; x++) image.setRGB(x, y, rgb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Merges a partial location (phone, parking spots/status, GPS, retail price, service flags). */
    private Reply updateLocation(Req r, Matcher m) {
        // Changes are gathered in change and applied only after every field passes, so one
        // rejected field leaves the location untouched.
        JsonObject loc = find(locations, m);
        JsonObject change = new JsonObject();
        // One timestamp for every time field this update sets.
        String now = ISO.format(Instant.now());
        for (Map.Entry<String, JsonElement> e : r.json().entrySet()) {
            String k = e.getKey();
            JsonElement v = e.getValue();
            switch (k) {
                case "phoneNumber" -> {
                    // At least seven digits once non-digits are removed: "12 34 567" passes; the
                    // text is stored trimmed.
                    if (v.getAsString().replaceAll("\\D", "").length() < 7) return fail(400, "phone number too short");
                    change.addProperty(k, v.getAsString().trim());
                }
                // Truncated to an int after the range check: 12.7 becomes 12.
                case "parkingSpots" -> change.addProperty(k, checked(v.getAsDouble(), 0, 10_000, k).intValue());
                case "parkingStatus" -> {
                    // Status from -1 to 3; the time and the setter are recorded with it.
                    change.addProperty(k, checked(v.getAsDouble(), -1, 3, k).intValue());
                    change.addProperty("timeParkingStatusUpdated", now);
                    // The caller's tmappid, or "manager" when none is sent.
                    change.addProperty("parkingLastUpdatedBy", r.p("tmappid") != null ? r.p("tmappid") : "manager");
                }
                case "fuelRateForRetail" -> {
                    // A stop with disableFuelPriceManagement refuses price changes with 403,
                    // whatever else the body holds.
                    if (bool(loc, "disableFuelPriceManagement")) return fail(403, "price management is disabled for this location");
                    // Between 0.5 and 20, rounded to three places.
                    change.addProperty(k, round3(checked(v.getAsDouble(), 0.5, 20, k)));
                    change.addProperty("timeLastUpdatedForFuelRateForRetail", now);
                }
                case "latitude" -> change.addProperty(k, checked(v.getAsDouble(), -90, 90, k));
                case "longitude" -> change.addProperty(k, checked(v.getAsDouble(), -180, 180, k));
                default -> {
                    // Besides the keys above, only keys starting with "has" may be set, each as a
                    // boolean.
                    if (!k.startsWith("has")) return fail(400, "field " + k + " cannot be changed");
                    change.addProperty(k, toBool(v));
                }
            }
        }
        // Applied at the end; the reply shows the location as changed, with distance when a
        // position is sent.
        change.entrySet().forEach(e -> loc.add(e.getKey(), e.getValue()));
        return json(wireLocation(loc, r.pos()));
    }

    private static Double checked(double v, double min, double max, String name) {
        // NaN is tested on its own because every comparison with NaN is false and would let it
        // through.
        if (Double.isNaN(v) || v < min || v > max) throw new IllegalArgumentException(name + " must be between " + min + " and " + max);
        return v;
    }

    private static boolean toBool(JsonElement v) {
        // Any JSON primitive is read as text: true, "yes", 1 and "t" are true, while 1.0 reads as
        // "1.0" and is refused.
        String s = v.getAsString().trim().toLowerCase(Locale.ROOT);
        if (s.equals("true") || s.equals("yes") || s.equals("1") || s.equals("t")) return true;
        if (s.equals("false") || s.equals("no") || s.equals("0") || s.equals("f")) return false;
        throw new IllegalArgumentException("not a boolean: " + s);
    }

    // =============================================================================================
    // directions

    /**
     * Driving routes, in the maps service's JSON, between two of the data's places (by name) or
     * points ("lat,lon", joined to the nearest place): the shortest way along the data's roads and,
     * with alternatives=true, up to two more, each the shortest way without one road of the first.
     * Points every routeIncrementDegrees along each road, as an encoded polyline; the time at
     * routeSpeedMph. A place it doesn't know gives status NOT_FOUND and no routes.
     */
    private Reply directions(Req r, Matcher m) {
        // Node i is names[i] at at[i]; node appends request points to these per-request lists, so
        // they are gone after the call.
        List<String> names = new ArrayList<>();
        List<double[]> at = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("places")) {
            names.add(e.getAsJsonObject().get("name").getAsString());
            at.add(new double[]{num(e.getAsJsonObject(), "latitude"), num(e.getAsJsonObject(), "longitude")});
        }
        Map<Integer, Map<Integer, String>> roads = new HashMap<>();
        // Each road is a chain of place names, linked pair by pair both ways; a pair shared by two
        // roads keeps the name of the one read later.
        for (Map.Entry<String, JsonElement> road : data.getAsJsonObject("roads").entrySet()) {
            JsonArray chain = road.getValue().getAsJsonArray();
            for (int i = 1; i < chain.size(); i++)
                link(roads, names.indexOf(chain.get(i - 1).getAsString()), names.indexOf(chain.get(i).getAsString()), road.getKey());
        }
        // Origin and destination come from the query only; an unknown name or a malformed point
        // gives -1.
        int from = node(r.query.get("origin"), names, at, roads), to = node(r.query.get("destination"), names, at, roads);
        List<List<Integer>> ways = new ArrayList<>();
        // No way is sought when an end is unknown or both ends are the same node.
        List<Integer> best = from < 0 || to < 0 || from == to ? null : shortest(from, to, at, roads, -1, -1);
        if (best != null) ways.add(best);
        // Alternatives: for each leg of the best way, the shortest way with that leg closed,
        // duplicates skipped. For best A-B-C, the tries close A-B and then B-C.
        for (int i = 1; best != null && "true".equals(r.query.get("alternatives")) && i < best.size(); i++) {
            List<Integer> way = shortest(from, to, at, roads, best.get(i - 1), best.get(i));
            if (way != null && !ways.contains(way)) ways.add(way);
        }
        // By length in miles, so the best way stays first and the three shortest are kept below.
        ways.sort(Comparator.comparingDouble(w -> length(w, at)));
        JsonObject defaults = data.getAsJsonObject("defaults");
        JsonArray routes = new JsonArray();
        for (List<Integer> way : ways.subList(0, Math.min(3, ways.size()))) {
            // stops is built in the "lat,lon" form route parses, so each way is densified at
            // routeIncrementDegrees.
            StringBuilder stops = new StringBuilder();
            Set<String> highways = new java.util.LinkedHashSet<>();
            for (int i = 0; i < way.size(); i++) {
                stops.append(at.get(way.get(i))[0]).append(',').append(at.get(way.get(i))[1]).append(' ');
                // Road names in the order first met, each once; they form the summary.
                if (i > 0) highways.add(roads.get(way.get(i - 1)).get(way.get(i)));
            }
            List<double[]> points = route(stops.toString(), num(defaults, "routeIncrementDegrees"));
            // Time at routeSpeedMph, rounded to seconds: 300 miles at 60 mph gives 18000 s, shown
            // as "5 hours 0 mins"; the distance value is metres at 1609.344 a mile.
            double miles = length(way, at), seconds = Math.round(miles / num(defaults, "routeSpeedMph") * 3600);
            double[] a = at.get(from), b = at.get(to);
            JsonObject leg = obj("distance", obj("text", Math.round(miles) + " mi", "value", Math.round(miles * 1609.344)),
                    "duration", obj("text", (long) seconds / 3600 + " hours " + (long) seconds % 3600 / 60 + " mins", "value", (long) seconds),
                    "start_address", names.get(from), "end_address", names.get(to),
                    "start_location", obj("lat", a[0], "lng", a[1]), "end_location", obj("lat", b[0], "lng", b[1]));
            JsonArray legs = new JsonArray();
            legs.add(leg);
            // Bounds start inverted so the first point sets both corners; later points widen them.
            double[] sw = {90, 180}, ne = {-90, -180};
            for (double[] p : points) {
                sw = new double[]{Math.min(sw[0], p[0]), Math.min(sw[1], p[1])};
                ne = new double[]{Math.max(ne[0], p[0]), Math.max(ne[1], p[1])};
            }
            routes.add(obj("summary", String.join(" and ", highways), "copyrights", "Stand-in map data",
                    "bounds", obj("northeast", obj("lat", ne[0], "lng", ne[1]), "southwest", obj("lat", sw[0], "lng", sw[1])),
                    "legs", legs, "overview_polyline", obj("points", polyline(points))));
        }
        // NOT_FOUND with an empty list when no way was found.
        return json(obj("status", routes.isEmpty() ? "NOT_FOUND" : "OK", "routes", routes));
    }

    private static void link(Map<Integer, Map<Integer, String>> roads, int a, int b, String highway) {
        // Roads are two-way: each end lists the other under the road's name.
        roads.computeIfAbsent(a, k -> new HashMap<>()).put(b, highway);
        roads.computeIfAbsent(b, k -> new HashMap<>()).put(a, highway);
    }

    /** A place by its name, or a new point "lat,lon" joined by a local road to the nearest place; -1 if neither. */
    private static int node(String text, List<String> names, List<double[]> at, Map<Integer, Map<Integer, String>> roads) {
        if (text == null) return -1;
        // Names match case-insensitively after trimming.
        for (int i = 0; i < names.size(); i++) if (names.get(i).equalsIgnoreCase(text.trim())) return i;
        // Otherwise only "lat,lon" made of digits, dots and signs is taken as a point.
        if (!text.trim().matches("-?[\\d.]+,\\s*-?[\\d.]+")) return -1;
        String[] ll = text.split(",");
        double[] point = {Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
        int nearest = 0;
        // The nearest place by great-circle distance; ties keep the lower index.
        for (int i = 1; i < names.size(); i++) if (miles(point, at.get(i)) < miles(point, at.get(nearest))) nearest = i;
        // The point becomes a new node at the end of both lists, joined to that place by a road
        // named local roads.
        names.add(text.trim());
        at.add(point);
        link(roads, at.size() - 1, nearest, "local roads");
        return at.size() - 1;
    }

    /** The shortest way (Dijkstra, in miles) along the roads, without the road closedA-closedB; null if none. */
    private static List<Integer> shortest(int from, int to, List<double[]> at, Map<Integer, Map<Integer, String>> roads, int closedA, int closedB) {
        double[] dist = new double[at.size()];
        int[] prev = new int[at.size()];
        java.util.Arrays.fill(dist, Double.MAX_VALUE);
        java.util.Arrays.fill(prev, -1);
        dist[from] = 0;
        Set<Integer> done = new HashSet<>();
        // Dijkstra with a linear scan for the next node; stops once to is settled or no unsettled
        // node is reachable.
        for (int u = from; u >= 0 && u != to; ) {
            done.add(u);
            for (Map.Entry<Integer, String> e : roads.getOrDefault(u, Map.of()).entrySet()) {
                int v = e.getKey();
                // The closed road is skipped in both directions.
                if ((u == closedA && v == closedB) || (u == closedB && v == closedA)) continue;
                if (dist[u] + miles(at.get(u), at.get(v)) < dist[v]) {
                    dist[v] = dist[u] + miles(at.get(u), at.get(v));
                    prev[v] = u;
                }
            }
            u = -1;
            // Picks the nearest unsettled node with a finite distance; none leaves u at -1 and
            // ends the loop.
            for (int i = 0; i < at.size(); i++) if (!done.contains(i) && dist[i] < Double.MAX_VALUE && (u < 0 || dist[i] < dist[u])) u = i;
        }
        // prev[to] stays -1 when to can't be reached.
        if (prev[to] < 0) return null;
        List<Integer> way = new ArrayList<>();
        // Walks prev back from to; prev[from] is -1, which ends the walk.
        for (int v = to; v >= 0; v = prev[v]) way.add(0, v);
        return way;
    }

    private static double length(List<Integer> way, List<double[]> at) {
        double miles = 0;
        // Sum of great-circle miles over consecutive nodes.
        for (int i = 1; i < way.size(); i++) miles += miles(at.get(way.get(i - 1)), at.get(way.get(i)));
        return miles;
    }

    /** The maps service's encoded polyline: each coordinate's change in 1e-5 degrees, zigzag-signed, in 5-bit groups from 63. */
    static String polyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] p : points) {
            // Coordinates in 1e-5 degrees, written as the change from the previous point, from 0,0
            // for the first.
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lon - lastLon}) {
                // Zigzag sign: a delta of 3 becomes 6 and -1 becomes 1, so the sign ends up in the
                // lowest bit.
                v = v < 0 ? ~(v << 1) : v << 1;
                // Five bits at a time, low bits first, with 0x20 marking that more follow, each
                // plus 63: 40 is written as 103 then 64, "g@".
                for (; v >= 0x20; v >>= 5) out.append((char) ((0x20 | (v & 0x1f)) + 63));
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLon = lon;
        }
        return out.toString();
    }

    // =============================================================================================
    // announcements

    /** Active announcements; one with a code shows only to that code's holders, one with a place only near it. */
    private Reply announcementIndex(Req r, Matcher m) {
        double[] pos = r.pos();
        JsonObject program = program(r);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : announcements.values()) {
            if (!active(a)) continue;
            // A coded announcement needs a program whose code equals its code; program always
            // answers the data's program, so holders of its other code see the same ones.
            if (a.has("code") && (program == null || !program.get("code").getAsString().equalsIgnoreCase(a.get("code").getAsString()))) continue;
            // A placed one needs a position within radiusMiles of it; a missing radius reads 0.
            if (a.has("latitude") && (pos == null
                    || miles(pos, new double[]{num(a, "latitude"), num(a, "longitude")}) > num(a, "radiusMiles"))) continue;
            list.add(typed(a, "TMAnnouncement"));
        }
        // Newest first by timeChanged compared as text, which orders the ISO strings right when
        // they share one format.
        list.sort(Comparator.comparing((JsonObject a) -> a.get("timeChanged").getAsString()).reversed());
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return json(out);
    }

    /** Counts a click (with its analytics label, if any) or an impression, and answers the announcement. */
    private Reply announcementHit(Req r, Matcher m, String counter) {
        JsonObject a = find(announcements, m);
        // A missing counter starts from 0, so the first hit stores 1.
        inc(a, counter);
        if (counter.equals("clicks"))
            r.headers.forEach((k, v) -> {
                // Any header ending in analyticslabel counts too, under its lower-cased value:
                // "Banner" adds to clicks_banner.
                if (k.endsWith("analyticslabel")) inc(a, "clicks_" + v.trim().toLowerCase(Locale.ROOT));
            });
        return json(typed(a, "TMAnnouncement"));
    }

    // =============================================================================================
    // coupons

    /** Active coupons at locations (nearest first when a position is sent), plus location-less feed items when asked for. */
    private Reply couponIndex(Req r, Matcher m) {
        // Feed items are wanted when any header ending in includefeed, whatever its prefix, says
        // true.
        boolean feed = r.headers.entrySet().stream().anyMatch(e -> e.getKey().endsWith("includefeed") && e.getValue().trim().equalsIgnoreCase("true"));
        double[] pos = r.pos();
        List<JsonObject> list = new ArrayList<>();
        // Expired coupons are left out, and those without a location are kept only for feed
        // requests.
        for (JsonObject c : coupons.values())
            if (active(c) && (c.has("locationId") || feed)) list.add(wireCoupon(c, pos));
        // Coupons with a distance come first, nearest first; the rest, and ties, newest
        // timeChanged first.
        list.sort(Comparator.comparingDouble((JsonObject c) -> c.has("distance") ? num(c, "distance") : Double.MAX_VALUE)
                .thenComparing(c -> c.get("timeChanged").getAsString(), Comparator.reverseOrder()));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return json(out);
    }

    private static JsonObject wireCoupon(JsonObject c, double[] pos) {
        JsonObject w = typed(c, "TMCoupon");
        // Stored category ids are replaced by full typed category objects; ids not in the data are
        // dropped.
        w.remove("marketCategoryIds");
        JsonArray cats = new JsonArray();
        if (c.has("marketCategoryIds")) for (JsonElement id : c.getAsJsonArray("marketCategoryIds"))
            for (JsonElement mc : data.getAsJsonArray("marketCategories"))
                if (mc.getAsJsonObject().get("id").getAsLong() == id.getAsLong()) cats.add(typed(mc.getAsJsonObject(), "TMMarketCategory"));
        w.add("marketCategories", cats);
        // apps defaults to an empty list, and timeCreated to timeChanged, when absent.
        if (!w.has("apps")) w.add("apps", new JsonArray());
        if (!w.has("timeCreated") && w.has("timeChanged")) w.add("timeCreated", w.get("timeChanged"));
        // A locationId with no held location leaves location and distance out.
        JsonObject loc = c.has("locationId") ? locations.get(c.get("locationId").getAsLong()) : null;
        if (loc != null) {
            JsonObject wl = typed(loc, "TMLocation");
            // The nested location lists no coupons.
            wl.add("currentCoupons", new JsonArray());
            w.add("location", wl);
            if (pos != null) w.addProperty("distance", Math.round(miles(pos, new double[]{num(loc, "latitude"), num(loc, "longitude")}) * 10) / 10.0);
        }
        return w;
    }

    private Reply createCoupon(Req r, Matcher m) {
        JsonObject body = r.json();
        // The location comes from location.id in the body; without it -1 is used, refused like any
        // unknown id.
        long locationId = body.has("location") ? body.getAsJsonObject("location").get("id").getAsLong() : -1;
        if (!locations.containsKey(locationId)) return fail(400, "unknown location " + locationId);
        if (!body.has("name") || body.get("name").getAsString().isBlank()) return fail(400, "a coupon needs a name");
        // The new coupon takes the next id and is held before the body is merged into it.
        JsonObject c = obj("id", nextId++, "locationId", locationId);
        coupons.put(c.get("id").getAsLong(), c);
        mergeCoupon(c, body);
        return json(wireCoupon(c, null));
    }

    private Reply updateCoupon(Req r, Matcher m) {
        JsonObject c = find(coupons, m);
        mergeCoupon(c, r.json());
        return json(wireCoupon(c, null));
    }

    private static void mergeCoupon(JsonObject c, JsonObject body) {
        // Only these fields are copied, as strings; other body keys are ignored.
        for (String k : new String[]{"name", "timeExpires", "details", "urlForImage", "disclaimer", "terms"})
            if (body.has(k)) c.addProperty(k, body.get(k).getAsString());
        if (body.has("marketCategories")) {
            JsonArray ids = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("marketCategories")) {
                JsonObject given = e.getAsJsonObject();
                for (JsonElement mc : data.getAsJsonArray("marketCategories")) {
                    JsonObject known = mc.getAsJsonObject();
                    // A given category matches a known one by id or by name, case-insensitively;
                    // unmatched ones are dropped, and the new list replaces the old.
                    if ((given.has("id") && given.get("id").getAsLong() == known.get("id").getAsLong())
                            || (given.has("name") && given.get("name").getAsString().equalsIgnoreCase(known.get("name").getAsString())))
                        ids.add(known.get("id"));
                }
            }
            c.add("marketCategoryIds", ids);
        }
        // apps is stored as sent.
        if (body.has("apps")) c.add("apps", body.get("apps"));
        // Every create or update refreshes timeChanged, which couponPage's If-Modified-Since test
        // compares against.
        c.addProperty("timeChanged", ISO.format(Instant.now()));
    }

    // =============================================================================================
    // apps, directory, forms

    /** The calling app: by its <p>tmappid, else by its app key. */
    private Reply appMe(Req r, Matcher m) {
        // Without tmappid a fixed default identifier is used.
        String id = r.p("tmappid") != null ? r.p("tmappid") : "fuelbook";
        // A key, if sent, decides alone and must equal apiKey exactly; the identifier match is
        // case-insensitive.
        String key = r.p("app-apikey");
        for (JsonElement e : data.getAsJsonArray("apps")) {
            JsonObject a = e.getAsJsonObject();
            if (key != null ? key.equals(a.get("apiKey").getAsString()) : id.equalsIgnoreCase(a.get("appIdentifier").getAsString()))
                return json(typed(a, "TMApp"));
        }
        return fail(404, "no app for " + (key != null ? "key " + key : id));
    }

    /** Entries for every app plus those of the calling app, by sortOrder then name. */
    private Reply directory(Req r, Matcher m) {
        String app = r.p("tmappid") != null ? r.p("tmappid") : "fuelbook";
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("directoryEntries")) {
            JsonObject d = e.getAsJsonObject();
            // Entries with no app field go to every app; the others only to the matching app, with
            // the same default as appMe.
            if (!d.has("app") || d.get("app").getAsString().equalsIgnoreCase(app)) list.add(typed(d, "TMDirectoryEntry"));
        }
        // A missing sortOrder reads 0; ties are ordered by name.
        list.sort(Comparator.comparingDouble((JsonObject d) -> num(d, "sortOrder")).thenComparing(d -> d.get("name").getAsString()));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return json(out);
    }

    private Reply cardForm(Req r, Matcher m) {
        JsonObject f = r.json();
        // The first missing name field is the one reported.
        String missing = missing(f, "firstName", "lastName");
        if (missing != null) return fail(400, missing + " is required");
        // At least one of phone and email.
        if (blank(f, "phone") && blank(f, "email")) return fail(400, "a phone number or an email is required");
        // One @, no whitespace, and a dot after the @.
        if (!blank(f, "email") && !f.get("email").getAsString().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(400, "email is not valid");
        JsonObject saved = typed(f, "TMCardForm");
        saved.addProperty("id", nextId++);
        saved.addProperty("timeCreated", ISO.format(Instant.now()));
        cardForms.add(saved);
        // Stored with an id and time, and echoed with 201.
        return json(201, saved);
    }

    /** 201 with a new token for the program's code, 409 for any other code. */
    private Reply fuelCodeForm(Req r, Matcher m) {
        JsonObject program = data.getAsJsonObject("discountProgram");
        // An unknown code gets 409 through json, not fail, so no tm-error header is set.
        if (!programCode(r.p("code"))) return json(409, obj("error", "Invalid Code"));
        JsonObject f = r.json();
        String missing = missing(f, "firstName", "lastName", "email");
        if (missing != null) return fail(400, missing + " is required");
        // A random token, valid until reset; program accepts it from then on.
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return json(201, obj("token", token, "email", f.get("email"), "discountProgram", typed(program, "TMDiscountProgram")));
    }

    // =============================================================================================
    // truckers and managers

    private static JsonObject wireTrucker(JsonObject t) {
        JsonObject w = typed(t, "TMTrucker");
        // The password and managed location ids never leave the server.
        w.remove("password");
        w.remove("locationIds");
        // Only card holders with a gallons field get the derived figures.
        if (!t.has("gallons")) return w;
        // Example: 200 gallons, 160 discounted, 800 dollars and 40 discount give dollarsNet 760,
        // 4.0 and 3.8 a gallon, 0.25 a discounted gallon, and compliance 0.8.
        double gallons = num(t, "gallons"), discounted = num(t, "numberOfGallonsDiscounted");
        double dollars = num(t, "dollars"), discount = num(t, "dollarsDiscount");
        w.addProperty("dollarsNet", round3(dollars - discount));
        // Each ratio is 0 when its divisor is 0.
        w.addProperty("averageDollarsPerGallon", gallons > 0 ? round3(dollars / gallons) : 0);
        w.addProperty("averageDollarsNetPerGallon", gallons > 0 ? round3((dollars - discount) / gallons) : 0);
        w.addProperty("averageDollarsDiscountPerGallon", discounted > 0 ? round3(discount / discounted) : 0);
        w.addProperty("compliancePercentage", gallons > 0 ? round3(discounted / gallons) : 0);
        return w;
    }

    private JsonObject truckerWhere(String key, String value) {
        // First match in map order, compared case-insensitively.
        for (JsonObject t : truckers.values())
            if (t.has(key) && t.get(key).getAsString().equalsIgnoreCase(value)) return t;
        return null;
    }

    /** Finds or creates the card holder of a 19-digit card that passes the Luhn check. */
    private Reply savingsSetup(Req r, Matcher m) {
        String card = r.p("cardNumber");
        // Exactly 19 digits that pass the Luhn check.
        if (card == null || !card.matches("\\d{19}") || !luhn(card)) return fail(400, "card number is not valid");
        // A known card returns its holder; a new card gets a holder with zero totals and the next
        // id.
        JsonObject t = truckerWhere("cardNumber", card);
        if (t == null) {
            t = obj("id", nextId++, "cardNumber", card, "gallons", 0, "numberOfGallonsDiscounted", 0, "dollars", 0,
                    "dollarsDiscount", 0, "numberOfFuelTransactions", 0, "timeCreated", ISO.format(Instant.now()));
            truckers.put(t.get("id").getAsLong(), t);
        }
        return json(wireTrucker(t));
    }

    static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            // From the rightmost digit every second digit is doubled, less 9 when above 9; valid
            // when the sum ends in 0. 79927398713 sums to 70 and passes.
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1 && (d *= 2) > 9) d -= 9;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** Plain-text refusals are what the manager app compares against. */
    private Reply login(Req r, Matcher m) {
        // The handle may come from header or query; the password only from the prefixed header.
        String handle = r.p("handle"), password = r.headers.get(r.prefix + "password");
        JsonObject t = handle == null ? null : truckerWhere("handle", handle);
        // A trucker without a password is answered as unknown.
        if (t == null || !t.has("password")) return text(LOGIN_NO_TRUCKER);
        // Passwords compare case-sensitively; handles, in truckerWhere, do not.
        if (!t.get("password").getAsString().equals(password)) return text(LOGIN_BAD_PASSWORD);
        return json(wireTrucker(t));
    }

    /** At least 8 characters, a letter and a digit, and not the current password. */
    private Reply passwordReset(Req r, Matcher m) {
        JsonObject t = find(truckers, m);
        // The new password comes from the JSON body's password field.
        String pw = r.json().get("password").getAsString();
        if (pw.length() < 8) return fail(400, "password must have at least 8 characters");
        if (!pw.matches(".*[A-Za-z].*") || !pw.matches(".*\\d.*")) return fail(400, "password must contain a letter and a digit");
        if (t.has("password") && t.get("password").getAsString().equals(pw)) return fail(400, "new password must differ from the current one");
        t.addProperty("password", pw);
        // A successful reset clears requiresPasswordReset.
        t.addProperty("requiresPasswordReset", false);
        t.addProperty("timeChanged", ISO.format(Instant.now()));
        return json(wireTrucker(t));
    }

    /** Records a check-in at the nearest location (within a mile counts as at the stop). */
    private Reply checkIn(Req r, Matcher m) {
        double[] pos = r.pos();
        if (pos == null) return fail(400, "lat and lon headers are required");
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        // Nearest over all locations; with none, nearest stays null and best stays
        // Double.MAX_VALUE, so checkedIn is false.
        for (JsonObject loc : locations.values()) {
            double d = miles(pos, new double[]{num(loc, "latitude"), num(loc, "longitude")});
            if (d < best) {
                best = d;
                nearest = loc;
            }
        }
        // Within one mile counts as at the stop.
        boolean at = best <= 1.0;
        // The device id from the kha-udid parameter, else "unknown".
        String device = r.p("kha-udid") != null ? r.p("kha-udid") : "unknown";
        // checkIns counts every call from the device, this one included; visitsAtLocation counts
        // only calls made at that stop.
        return json(obj("checkedIn", at, "checkIns", count("checkin:" + device),
                "nearestLocationId", nearest == null ? null : nearest.get("id"), "distance", Math.round(best * 10) / 10.0,
                "visitsAtLocation", at ? count("checkin-at:" + nearest.get("id").getAsString()) : 0));
    }

    // =============================================================================================
    // Link4 image upload

    private Reply upload(Req r, Matcher m) {
        // The upload headers are read without the app prefix.
        String key = r.headers.get("kh-link4-apikey");
        // A missing key or empty body answers 200 with the text undefined, not an error.
        if (key == null || key.isBlank() || r.body.length == 0) return text("undefined");
        long id = nextId++;
        // Characters other than letters, digits, dot, underscore and hyphen become "_": "my
        // photo.jpg" becomes "my_photo.jpg"; no name gives the id plus .jpg.
        String name = r.headers.getOrDefault("kh-link4-filename", id + ".jpg").replaceAll("[^A-Za-z0-9._-]", "_");
        uploads.put(id, r.body);
        // The URL sits under the server root, not apiBaseUrl, so it reaches uploadedFile's route.
        String url = baseUrl() + "link4/files/" + id + "/" + name;
        return json(obj("type", "File", "id", id, "src", url, "srcSecure", url, "size", r.body.length));
    }

    private Reply uploadedFile(Req r, Matcher m) {
        byte[] bytes = uploads.get(Long.parseLong(m.group(1)));
        if (bytes == null) return fail(404, "no such file");
        String n = m.group(2).toLowerCase(Locale.ROOT);
        // The type follows the name's ending only, not the bytes.
        String type = n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        return new Reply(200, type, bytes, null);
    }

    // =============================================================================================
    // the libraries' calls

    /** One page of coupons by id: <p>batchsize and <p>batchindex, only those changed after If-Modified-Since; the page count in <p>batchcount. */
    private Reply couponPage(Req r, Matcher m) {
        String since = r.headers.get("if-modified-since");
        // Only RFC 1123 dates are read; without the header every coupon qualifies.
        Instant after = since == null ? Instant.MIN : ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
        List<JsonObject> list = new ArrayList<>();
        // Only coupons whose timeChanged is strictly after that moment are paged.
        for (JsonObject c : coupons.values())
            if (Instant.parse(c.get("timeChanged").getAsString()).isAfter(after)) list.add(wireCoupon(c, r.pos()));
        // Pages follow id order.
        list.sort(Comparator.comparingLong(c -> c.get("id").getAsLong()));
        // The default page size is all rows, at least 1.
        int size = r.p("batchsize") == null ? Math.max(1, list.size()) : Integer.parseInt(r.p("batchsize"));
        int index = r.p("batchindex") == null ? 0 : Integer.parseInt(r.p("batchindex"));
        JsonArray out = new JsonArray();
        // Example: 25 coupons, size 10 and index 2 give the 21st to 25th coupons and a batch count
        // of 3.
        list.stream().skip((long) index * size).limit(size).forEach(out::add);
        Reply page = json(out);
        // The count header takes the request's prefix, so a tm- caller gets tm-batchcount.
        return new Reply(200, page.type, page.body, null, Map.of(r.prefix + "batchcount", String.valueOf(Math.max(1, (list.size() + size - 1) / size))));
    }

    /** The active public announcements as the account's posts, newest first, those after since_id; one field a line. */
    private Reply timeline(Req r, Matcher m) {
        // since_id from the query; 0 takes every post.
        long sinceId = r.query.containsKey("since_id") ? Long.parseLong(r.query.get("since_id")) : 0;
        DateTimeFormatter twitter = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).withZone(ZoneOffset.UTC);
        List<JsonObject> posts = new ArrayList<>();
        for (JsonObject a : announcements.values()) {
            // Public means active and without a code; ids not above since_id are left out.
            if (!active(a) || a.has("code") || a.get("id").getAsLong() <= sinceId) continue;
            // Post text is the name, followed by the image URL when there is one.
            String text = a.get("name").getAsString() + (a.has("urlForImage") ? " " + a.get("urlForImage").getAsString() : "");
            posts.add(obj("id", a.get("id"), "text", text, "source", "<a href=\"" + baseUrl() + "\">Fuelbook</a>",
                    "created_at", twitter.format(Instant.parse(a.get("timeChanged").getAsString())),
                    "user", obj("screen_name", m.group(1), "name", m.group(1))));
        }
        // Sorted newest first by parsing created_at back, so order is to the second.
        posts.sort(Comparator.comparing((JsonObject p) -> Instant.from(twitter.parse(p.get("created_at").getAsString()))).reversed());
        JsonArray out = new JsonArray();
        posts.forEach(out::add);
        return new Reply(200, "application/json; charset=utf-8", PRETTY.toJson(out).getBytes(StandardCharsets.UTF_8), null);
    }

    /** The coupons' videos whose name or title holds the query q, with their hit counts as views. */
    private Reply videoFeed(Req r, Matcher m) {
        // An absent q is empty and matches every coupon with a video.
        String q = r.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        JsonArray items = new JsonArray();
        for (JsonObject c : coupons.values()) {
            // The search text is the name plus title, lower-cased; str gives an empty title when
            // none is held.
            if (!c.has("video") || !(c.get("name").getAsString() + " " + str(c, "title")).toLowerCase(Locale.ROOT).contains(q)) continue;
            JsonObject v = c.getAsJsonObject("video");
            String url = v.get("stringURL").getAsString(), preview = v.get("stringURLForImagePreview").getAsString();
            // The video id is v plus the coupon id; viewCount is the coupon's hits.
            items.add(obj("video", obj("id", "v" + c.get("id").getAsString(), "title", v.get("name"), "description", c.get("name"),
                    "viewCount", (int) num(c, "hits"), "player", obj("default", url, "mobile", url),
                    "thumbnail", obj("sqDefault", preview, "hqDefault", preview))));
        }
        return json(obj("data", obj("totalItems", items.size(), "items", items)));
    }

    /** A log relay: one message per address, with the count sent to it so far. */
    private Reply relay(Req r, Matcher m) {
        // The key header is read without the prefix, and only its presence is checked.
        if (r.headers.get("kh-relay-apikey") == null) return fail(401, "relay api key missing");
        JsonObject msg = r.json();
        String missing = missing(msg, "mailto", "subject");
        // mailto and subject must be non-blank and values present; the first missing one is named.
        if (missing != null || !msg.has("values")) return fail(400, (missing == null ? "values" : missing) + " is required");
        // sent counts messages to this mailto, this one included.
        return json(obj("mailto", msg.get("mailto"), "subject", msg.get("subject"), "sent", count("relay:" + msg.get("mailto").getAsString())));
    }

    /** A form post: any JSON object, given an id and a creation time. */
    private Reply formPost(Req r, Matcher m) {
        // Only the presence of the khf-apikey header is checked.
        if (r.headers.get("khf-apikey") == null) return fail(401, "form api key missing");
        JsonObject form = r.json();
        // The posted object itself gets an id and time and is echoed with 201; nothing is kept.
        form.addProperty("id", nextId++);
        form.addProperty("timeCreated", ISO.format(Instant.now()));
        return json(201, form);
    }

    // =============================================================================================
    // small helpers

    /** A copy with "type" and "khEntityName" set to the model name. */
    static JsonObject typed(JsonObject o, String model) {
        // A deep copy, so adding the type fields never touches the stored object.
        JsonObject c = o.deepCopy();
        c.addProperty("type", model);
        c.addProperty("khEntityName", model);
        return c;
    }

    static JsonArray typedList(JsonArray a, String model) {
        JsonArray out = new JsonArray();
        a.forEach(e -> out.add(typed(e.getAsJsonObject(), model)));
        return out;
    }

    /**
     * Arguments alternate key and value.
     */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            // null becomes JSON null, JsonElements go in as they are, numbers and booleans as
            // primitives, anything else as its toString.
            o.add((String) kv[i], v == null ? null : v instanceof JsonElement e ? e
                    : v instanceof Number n ? new JsonPrimitive(n) : v instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        // A missing key or JSON null gives "" here, 0 from num and false from bool.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static double num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    static boolean bool(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    static boolean blank(JsonObject o, String key) {
        // Missing, JSON null or whitespace only.
        return !o.has(key) || o.get(key).isJsonNull() || o.get(key).getAsString().isBlank();
    }

    static String missing(JsonObject o, String... keys) {
        // The first blank key in argument order, so error messages name that one.
        for (String k : keys) if (blank(o, k)) return k;
        return null;
    }

    static double round3(double v) {
        // Example: 3.6489999 becomes 3.649.
        return Math.round(v * 1000) / 1000.0;
    }

    static void inc(JsonObject o, String key) {
        o.addProperty(key, (int) num(o, key) + 1);
    }

    static int count(String key) {
        // Returns the new total, 1 on first use.
        return counters.merge(key, 1, Integer::sum);
    }

    /** False once timeExpires (ISO instant or a plain date) has passed. */
    static boolean active(JsonObject o) {
        // No expiry means always active.
        if (!o.has("timeExpires")) return true;
        String t = o.get("timeExpires").getAsString();
        try {
            // An ISO instant is active until that moment.
            return Instant.parse(t).isAfter(Instant.now());
        } catch (RuntimeException e) {
            try {
                // Otherwise the first ten characters as a date, active through that whole UTC day.
                return !LocalDate.parse(t.length() >= 10 ? t.substring(0, 10) : t).isBefore(LocalDate.now(ZoneOffset.UTC));
            } catch (RuntimeException e2) {
                // An unreadable expiry counts as active.
                return true;
            }
        }
    }
}
