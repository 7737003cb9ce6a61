// Stand-in for the app's backend (the hosts written in the app, catalogue/backend.md B.1 and C): one small
// loopback server, https for the API, view and card hosts, http for the internet check. Its data comes from
// seed.json; what the app posts is kept in memory and answered from there. Not the real backend.
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes by Host header and path; whatever the app does not call answers 404. System properties (all
 * optional): stub.backend.seed, stub.backend.keystore, stub.backend.keystorePassword, stub.backend.httpsPort,
 * stub.backend.httpPort, stub.backend.bind.
 */
public class BackendServer implements AutoCloseable {
    static final String SERVICE = "api.kiosk-service.example";
    static final String MESSAGES = "api.kiosk.example";
    static final String DOCUMENTS = "api.kiosk-api.example";
    static final String OLD_API = "view.kiosk-api.example";
    static final String VIEW = "view.kiosk.example";
    static final String VIEW_HOST = "view.kiosk-host.example";
    static final String CARDS = "cards.example";
    static final String CHECKIP = "checkip.kioskvendor.example";

    /** GET /v1/{name} on the service host (ApiRequest:85-151); each is the seed list of that name. */
    static final Set<String> V1_LISTS = Set.of("languages", "agetypes", "childcounttypes", "countries", "messages",
            "producttypes", "ratingitems", "ratingitemgroups", "salutations", "themes", "travelcompaniontypes",
            "traveldurationtypes", "traveltypes");
    /** GET /api/get{name}?code= (DataSyncAdapter:168-206, 213, 288); each is the seed list {name}. */
    static final Set<String> OLD_LISTS = Set.of("getmenuitems", "getgeocontents", "getgeocontentdocuments",
            "getconferences", "getconferencerooms", "getconferenceschedules", "getgeocontentopeninghours",
            "getgreetingcardtemplates", "getproducts", "getproducttypes", "getconfirmationtypes",
            "getgeocontentproductassignments", "getmessageproductassignments");
    /** Translation action -> key naming the item (DataSyncAdapter:168-206); its list is the action without get/translations, plus s. */
    static final Map<String, String> TRANSLATIONS = Map.of("getmenuitemtranslations", "MenuItemId",
            "getgeocontenttranslations", "GeoContentId", "getgeocontentdocumenttranslations", "GeoContentDocumentId",
            "getconferenceroomtranslations", "ConferenceRoomId", "getproducttranslations", "ProductId",
            "getproducttypetranslations", "ProductTypeId", "getconfirmationtypetranslations", "ConfirmationTypeId");

    static final String JSON = "application/json; charset=utf-8";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"); // GsonProvider's pattern

    /** One request as the server saw it, for tests. */
    public record Exchange(String method, String host, String path, String query, Headers headers, String body) { }

    private record Reply(int status, String type, byte[] body, String location) {
        Reply(int status, String type, byte[] body) {
            this(status, type, body, null);
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final JsonObject seed;
    private final Set<String> codes = new HashSet<>();
    private final Map<String, String> languageIds = new LinkedHashMap<>();
    private final String defaultLanguage;
    private final Map<String, Reply> blobs = new HashMap<>();
    private final String errorUrl, monitoringUrl;
    private final Path keystore;
    private final char[] password;
    private final int httpsPort, httpPort;
    private final String bind;

    private final Map<String, Boolean> read = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> stored = new ConcurrentHashMap<>();
    private final List<Exchange> requests = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(1000);
    /** A captive portal in front of the internet check, see setCaptivePortal. */
    private volatile boolean captivePortal;

    private HttpsServer https;
    private HttpServer http;
    private ExecutorService executor;

    public BackendServer() throws IOException {
        this(Paths.get(System.getProperty("stub.backend.seed", "stubs/server/seed.json")),
                Paths.get(System.getProperty("stub.backend.keystore", "target/backend/server.p12")),
                System.getProperty("stub.backend.keystorePassword", "changeit"),
                Integer.getInteger("stub.backend.httpsPort", 443),
                Integer.getInteger("stub.backend.httpPort", 80));
    }

    public BackendServer(Path seedFile, Path keystore, String password, int httpsPort, int httpPort) throws IOException {
        seed = gson.fromJson(Files.readString(seedFile), JsonObject.class);
        this.keystore = keystore;
        this.password = password.toCharArray();
        this.httpsPort = httpsPort;
        this.httpPort = httpPort;
        this.bind = System.getProperty("stub.backend.bind", "127.0.0.1");
        for (JsonElement code : seed.getAsJsonArray("codes")) {
            codes.add(code.getAsString());
        }
        JsonObject config = seed.getAsJsonObject("configuration");
        String defaultId = config.get("DefaultLanguageId").getAsString();
        String fallback = null;
        for (JsonElement l : list("languages")) {
            String code = l.getAsJsonObject().get("Code").getAsString();
            languageIds.put(code, l.getAsJsonObject().get("Id").getAsString());
            fallback = defaultId.equals(languageIds.get(code)) ? code : fallback;
        }
        defaultLanguage = fallback;
        errorUrl = hostAndPath(config, "ErrorLogUrl");
        monitoringUrl = hostAndPath(config, "HeartbeatUrl");
        for (Map.Entry<String, JsonElement> blob : seed.getAsJsonObject("blobs").entrySet()) {
            JsonObject spec = blob.getValue().getAsJsonObject();
            blobs.put(blob.getKey(), new Reply(200, spec.get("type").getAsString(), spec.has("text")
                    ? spec.get("text").getAsString().getBytes(StandardCharsets.ISO_8859_1) : png(spec.get("color").getAsString())));
        }
        resetReads();
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer();
        server.start();
        System.out.println("stand-in backend: https on " + server.httpsPort + ", http on " + server.httpPort
                + ", codes " + server.codes);
    }

    public synchronized void start() throws Exception {
        if (https != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // the first provider's TLS: under Robolectric that is Conscrypt, and the JDK's own then fails on EC curves
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        InetAddress address = InetAddress.getByName(bind);
        try {
            https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", ex -> handle(ex, true));
            https.setExecutor(executor);
            https.start();
            http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
            http.createContext("/", ex -> handle(ex, false));
            http.setExecutor(executor);
            http.start();
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public synchronized void stop() {
        for (HttpServer server : Arrays.asList(https, http)) {
            if (server != null) {
                server.stop(0);
            }
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        https = null;
        http = null;
    }

    @Override
    public void close() {
        stop();
    }

    // ---- for tests: what the server stored and saw ----

    /** Stored posts of one kind: heartbeats, quickfeedbacks, guestorders, messagereads, errors, logs, systeminfo, uploads, portallogins. */
    public List<JsonObject> stored(String kind) {
        return new ArrayList<>(stored.getOrDefault(kind, new ArrayList<>()));
    }

    public List<Exchange> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Puts a captive portal in front of the internet check (CheckInternetAlarmReceiver:87-94): the check URL
     * redirects to the portal page http://checkip.kioskvendor.example/portal, and a GET of its /portal/login
     * logs the device in (stored as "portallogins") and lifts the portal.
     */
    public void setCaptivePortal(boolean on) {
        captivePortal = on;
    }

    /** Forgets stored posts, read flags and the request log, and lifts a captive portal; the seed stays. */
    public void reset() {
        captivePortal = false;
        stored.clear();
        requests.clear();
        resetReads();
    }

    private void resetReads() {
        for (JsonElement m : seed.getAsJsonObject("lists").getAsJsonArray("messages")) {
            JsonObject message = m.getAsJsonObject();
            read.put(message.get("Uuid").getAsString(), message.has("Read") && message.get("Read").getAsBoolean());
        }
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex, boolean secure) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            URI uri = ex.getRequestURI();
            Exchange seen = new Exchange(ex.getRequestMethod(), host, uri.getRawPath(), uri.getRawQuery(),
                    ex.getRequestHeaders(), new String(body, StandardCharsets.UTF_8));
            requests.add(seen);
            Reply reply;
            try {
                reply = route(seen, body, secure, ex.getRemoteAddress().getAddress());
            } catch (RuntimeException e) {
                reply = json(400, message(String.valueOf(e)));
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.location != null) {
                ex.getResponseHeaders().set("Location", reply.location);
            }
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            ex.getResponseBody().write(reply.body);
        } catch (IOException clientWentAway) {
            // nothing to answer
        } finally {
            ex.close();
        }
    }

    private Reply route(Exchange r, byte[] body, boolean secure, InetAddress remote) {
        String[] p = r.path.substring(1).split("/", -1);
        boolean get = r.method.equals("GET");
        if (!secure) {
            if (captivePortal && r.host.equals(CHECKIP) && get) {
                if (r.path.equals("/portal/login")) {
                    captivePortal = false;
                    store("portallogins", new JsonObject());
                    return new Reply(200, "text/html; charset=utf-8", "<html><body>online</body></html>".getBytes(StandardCharsets.UTF_8));
                }
                return r.path.equals("/portal")
                        ? new Reply(200, "text/html; charset=utf-8", "<html><body>portal</body></html>".getBytes(StandardCharsets.UTF_8))
                        : new Reply(302, "text/plain", new byte[0], "http://" + CHECKIP + "/portal");
            }
            // CheckInternetAlarmReceiver:68-79: the first line must be the caller's IPv4 address
            return r.host.equals(CHECKIP) && get && r.path.equals("/")
                    ? new Reply(200, "text/plain", (remote.getHostAddress() + "\n").getBytes(StandardCharsets.UTF_8))
                    : notFound();
        }
        String hostAndPath = r.host + r.path;
        if (r.method.equals("POST") && (hostAndPath.equals(errorUrl) || hostAndPath.equals(monitoringUrl))) {
            // AppContext.sendError / sendLogCat post to ErrorLogUrl, sendSystemInfo to HeartbeatUrl (proposed shape)
            JsonObject report = parse(body, JsonObject.class);
            String kind = hostAndPath.equals(monitoringUrl) ? "systeminfo" : report.has("LogCat") ? "logs" : "errors";
            return item(store(kind, report));
        }
        return switch (r.host) {
            case SERVICE, MESSAGES, DOCUMENTS -> p.length >= 2 && p[0].equals("v1")
                    ? api(r, Arrays.copyOfRange(p, 1, p.length), body) : notFound();
            case OLD_API -> get && p.length == 2 && p[0].equals("api") ? oldApi(p[1], query(r.query)) : notFound();
            case CARDS -> r.method.equals("POST") && p.length == 4 && p[2].equals("document") && p[3].equals("upload")
                    && codes.contains(p[0]) ? upload(p[0], p[1], body) : notFound();
            case VIEW, VIEW_HOST -> get && p.length >= 3 && codes.contains(p[0]) ? page(r, p) : notFound();
            default -> notFound();
        };
    }

    // ---- /v1 (ApiRequest, ApiHelper, MessageFragment:214, DataSyncAdapter:844) ----

    private Reply api(Exchange r, String[] p, byte[] body) {
        String method = r.method;
        if (r.host.equals(SERVICE) && method.equals("POST") && p.length == 1 && p[0].equals("login")) {
            JsonObject login = parse(body, JsonObject.class);
            JsonElement secret = login == null ? null : login.get("Secret");
            if (secret == null || secret.isJsonNull() || !codes.contains(secret.getAsString())) {
                return json(401, message("unknown secret"));
            }
            // stateless, so the token the app keeps for a day still works after a restart
            return json(200, object("Token", new JsonPrimitive("tok-" + secret.getAsString())));
        }
        String auth = r.headers.getFirst("Authorization");
        String code = auth != null && auth.startsWith("Bearer tok-") ? auth.substring(11) : null;
        if (code == null || !codes.contains(code)) {
            return json(401, message("invalid token"));
        }
        String lang = language(r.headers.getFirst("Accept-Language"));
        if (r.host.equals(MESSAGES)) {
            if (method.equals("PUT") && p.length == 3 && p[0].equals("messages") && p[2].equals("read") && read.containsKey(p[1])) {
                JsonObject flag = parse(body, JsonObject.class);
                boolean value = flag == null || !flag.has("Read") || flag.get("Read").getAsBoolean();
                read.put(p[1], value);
                JsonObject record = object("Uuid", new JsonPrimitive(p[1]));
                record.addProperty("Read", value);
                store("messagereads", record);
                return item(find("messages", "Uuid", p[1], lang));
            }
            return notFound();
        }
        if (r.host.equals(DOCUMENTS)) {
            return method.equals("GET") && p.length == 3 && p[0].equals("documents") && p[2].equals("data")
                    ? blob(p[1]) : notFound();
        }
        if (method.equals("GET")) {
            if (p.length == 1 && V1_LISTS.contains(p[0])) {
                return items(localize(list(p[0]), lang));
            }
            if (p.length == 3 && p[0].equals("ratingitems") && p[2].equals("options")) {
                JsonObject options = seed.getAsJsonObject("ratingitemoptions");
                return options != null && options.has(p[1]) ? items(localize(options.get(p[1]), lang)) : notFound();
            }
            if (p.length == 1 && p[0].equals("configuration")) {
                JsonObject config = seed.getAsJsonObject("configuration").deepCopy();
                // a code may have settings of its own over the common ones, e.g. another display type
                JsonObject own = seed.has("codeconfigurations") ? seed.getAsJsonObject("codeconfigurations").getAsJsonObject(code) : null;
                if (own != null) {
                    own.entrySet().forEach(setting -> config.add(setting.getKey(), setting.getValue()));
                }
                config.addProperty("Code", code);
                return item(config);
            }
            if (p.length == 1 && (p[0].equals("currentuserprofile") || p[0].equals("currentvisit"))) {
                return item(localize(seed.get(p[0].substring(7)), lang).getAsJsonObject());
            }
            return notFound();
        }
        if (!method.equals("POST") || p.length > 2) {
            return notFound();
        }
        switch (String.join("/", p)) {
            case "heartbeats/bulk": {
                JsonArray result = new JsonArray();
                for (JsonElement heartbeat : parse(body, JsonArray.class)) {
                    result.add(store("heartbeats", heartbeat.getAsJsonObject()));
                }
                return items(result);
            }
            case "quickfeedbacks": {
                JsonObject feedback = parse(body, JsonObject.class);
                int rating = feedback.get("Rating").getAsInt();
                return rating < 1 || rating > 5 ? json(400, message("Rating must be 1 to 5"))
                        : item(store("quickfeedbacks", feedback));
            }
            case "guestorders":
                return guestOrder(parse(body, JsonObject.class));
            default:
                return notFound();
        }
    }

    /** PurchaseProductFragment:405-461 sends the order; PurchaseProductThankYouFragment:110-116 reads the result. */
    private Reply guestOrder(JsonObject order) {
        JsonArray positions = order.getAsJsonArray("Positions");
        if (positions == null || positions.size() == 0) {
            return json(400, message("an order needs positions"));
        }
        int count = 0;
        double sum = 0;
        for (JsonElement position : positions) {
            String uuid = position.getAsJsonObject().get("ProductUuid").getAsString();
            int amount = position.getAsJsonObject().get("Amount").getAsInt();
            JsonObject product = find("products", "Uuid", uuid, defaultLanguage);
            if (product == null || amount < 1) {
                return json(400, message("unknown product or amount: " + uuid));
            }
            count += amount;
            if (product.has("GrossPrice")) {
                sum += product.get("GrossPrice").getAsDouble() * amount;
            }
        }
        order.addProperty("Uuid", UUID.randomUUID().toString());
        order.addProperty("PositionCount", count);
        order.addProperty("SumGrossPrice", sum);
        return item(store("guestorders", order));
    }

    // ---- /api on view.kiosk-api.example (DataSyncAdapter, DocumentDataRequest) ----

    private Reply oldApi(String action, Map<String, String> q) {
        if (!codes.contains(q.get("code"))) {
            return json(403, message("unknown code"));
        }
        if (action.equals("getdocumentdata")) {
            return blob(q.get("documenthash"));
        }
        if (OLD_LISTS.contains(action)) {
            // a code may have lists of its own over the common ones, e.g. a site without conferences
            String name = action.substring(3);
            JsonObject own = seed.has("codelists") ? seed.getAsJsonObject("codelists").getAsJsonObject(q.get("code")) : null;
            return items(localize(own != null && own.has(name) ? own.get(name) : list(name), defaultLanguage));
        }
        String key = TRANSLATIONS.get(action);
        if (key == null) {
            return notFound();
        }
        // one element per item and language: {<X>Id, LanguageId, the translatable keys in that language}
        JsonArray result = new JsonArray();
        for (JsonElement element : list(action.substring(3, action.length() - "translations".length()) + "s")) {
            JsonObject item = element.getAsJsonObject();
            for (Map.Entry<String, String> language : languageIds.entrySet()) {
                JsonObject translation = new JsonObject();
                translation.add(key, item.get("Id"));
                translation.addProperty("LanguageId", Long.parseLong(language.getValue()));
                for (Map.Entry<String, JsonElement> field : item.entrySet()) {
                    if (isText(field.getValue())) {
                        translation.add(field.getKey(), localize(field.getValue(), language.getKey()));
                    }
                }
                if (translation.size() > 2) {
                    result.add(translation);
                }
            }
        }
        return items(result);
    }

    // ---- cards.example and the view hosts (GreetingCardCameraFragment:144-182, ContentNoneNativeFragment, EmbeddedOld*) ----

    private Reply upload(String code, String lang, byte[] body) {
        // the body is {"type":"data","document":"data:image/jpeg;base64,<data>"}; read the data URI by hand
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("base64,");
        int end = start < 0 ? -1 : text.indexOf('"', start);
        if (end < 0) {
            return json(400, message("no base64 document"));
        }
        byte[] image = Base64.getMimeDecoder().decode(text.substring(start + 7, end));
        String documentCode = "card" + ids.incrementAndGet();
        JsonObject record = object("DocumentCode", new JsonPrimitive(documentCode));
        record.addProperty("Code", code);
        record.addProperty("Language", lang);
        record.addProperty("Document", Base64.getEncoder().encodeToString(image));
        store("uploads", record);
        return new Reply(200, "text/plain; charset=utf-8", (documentCode + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private Reply page(Exchange r, String[] p) {
        String page = String.join("/", Arrays.copyOfRange(p, 2, p.length));
        Map<String, String> q = query(r.query);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(page)).append("</title></head><body><h1>").append(escape(page)).append("</h1><p>")
                .append(escape(r.host)).append(", ").append(escape(p[1])).append("</p><ul>");
        for (Map.Entry<String, String> parameter : q.entrySet()) {
            html.append("<li>").append(escape(parameter.getKey())).append(" = ").append(escape(parameter.getValue())).append("</li>");
        }
        html.append("</ul>");
        for (JsonObject card : page.equals("Ecard/Destination") ? stored("uploads") : new ArrayList<JsonObject>()) {
            if (card.get("DocumentCode").getAsString().equals(q.get("documentCode"))) {
                html.append("<img alt=\"card\" src=\"data:image/jpeg;base64,").append(card.get("Document").getAsString()).append("\">");
            }
        }
        return new Reply(200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    private JsonArray list(String name) {
        JsonObject lists = seed.getAsJsonObject("lists");
        JsonArray result = lists.has(name) ? lists.getAsJsonArray(name).deepCopy() : new JsonArray();
        if (name.equals("messages")) {
            for (JsonElement message : result) {
                JsonObject m = message.getAsJsonObject();
                m.addProperty("Read", read.get(m.get("Uuid").getAsString()));
            }
        }
        return result;
    }

    private JsonObject find(String listName, String key, String value, String lang) {
        for (JsonElement element : list(listName)) {
            if (value.equals(element.getAsJsonObject().get(key).getAsString())) {
                return localize(element, lang).getAsJsonObject();
            }
        }
        return null;
    }

    /** A text in the seed is an object keyed by language codes, e.g. {"de": "Kaffee", "en": "Coffee"}. */
    private boolean isText(JsonElement element) {
        return element.isJsonObject() && element.getAsJsonObject().size() > 0
                && languageIds.keySet().containsAll(element.getAsJsonObject().keySet());
    }

    private JsonElement localize(JsonElement element, String lang) {
        if (isText(element)) {
            JsonObject text = element.getAsJsonObject();
            return text.has(lang) ? text.get(lang) : text.get(defaultLanguage);
        }
        if (element.isJsonArray()) {
            JsonArray result = new JsonArray();
            for (JsonElement e : element.getAsJsonArray()) {
                result.add(localize(e, lang));
            }
            return result;
        }
        if (element.isJsonObject()) {
            JsonObject result = new JsonObject();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                result.add(e.getKey(), localize(e.getValue(), lang));
            }
            return result;
        }
        return element;
    }

    /** ApiRequest:381-383 sends the language code lower-cased; anything else gets the default language. */
    private String language(String header) {
        String lang = header == null ? "" : header.split("[,;-]")[0].trim().toLowerCase();
        return languageIds.containsKey(lang) ? lang : defaultLanguage;
    }

    private JsonObject store(String kind, JsonObject posted) {
        JsonObject record = posted.deepCopy();
        record.addProperty("Id", ids.incrementAndGet());
        record.addProperty("CreateDate", LocalDateTime.now().format(DATE));
        stored.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(record);
        return record;
    }

    private Reply blob(String key) {
        return key != null && blobs.containsKey(key) ? blobs.get(key) : notFound();
    }

    private Reply items(JsonElement items) {
        return json(200, object("Items", items));
    }

    private Reply item(JsonObject item) {
        return item == null ? notFound() : json(200, object("Item", item));
    }

    private Reply json(int status, JsonObject body) {
        return new Reply(status, JSON, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply notFound() {
        return json(404, message("not found"));
    }

    private static JsonObject message(String text) {
        return object("Message", new JsonPrimitive(text));
    }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private <T> T parse(byte[] body, Class<T> type) {
        return gson.fromJson(new String(body, StandardCharsets.UTF_8), type);
    }

    private static String hostAndPath(JsonObject config, String key) {
        if (!config.has(key)) {
            return null;
        }
        URI uri = URI.create(config.get(key).getAsString());
        return uri.getHost() + uri.getRawPath();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A solid 64x64 image of the seed's colour. */
    private static byte[] png(String color) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.decode(color));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
