// Replacement of the app's backend (an Azure Mobile Services app): a small in-memory HTTP server on
// this machine speaking what the SDK stand-in sends (tables/{t}, api/{name}, header X-ZUMO-AUTH) and
// serving blob storage (blobs/{container}/{name}). Seed data: fixibackend/seed.json.
package fixibackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class FixiBackendServer {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** Dutch style: four digits (no leading 0), optionally two letters. The digits are the neighbourhood. */
    private static final Pattern PINCODE = Pattern.compile("\\s*([1-9][0-9]{3})\\s?([A-Za-z]{2})?\\s*");
    /**
     * Blob names are held to letters, digits, dot, underscore and hyphen, up to 100 characters,
     * much narrower than Azure Storage, which accepts names of up to 1024 characters, slashes
     * included.
     */
    private static final Pattern BLOB_NAME = Pattern.compile("[A-Za-z0-9._-]{1,100}");
    private static final double NEARBY_KM = 0.2;
    private static final long SAS_LIFETIME_MS = 15 * 60 * 1000;

    /** An error answer: HTTP status with body the JSON string "CODE~message". */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String code, String message) {
            super(code + "~" + message);
            this.status = status;
        }
    }

    /** Rows of one table by id, ids counting from 1. */
    private static class Rows extends LinkedHashMap<Integer, JsonObject> {
        int last;

        JsonObject insert(JsonObject row) {
            row.addProperty("id", ++last);
            put(last, row);
            return row;
        }
    }

    private static class Blob {
        final byte[] bytes;
        final String contentType;

        Blob(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final byte[] sasKey = new byte[32];
    private final List<JsonObject> municipalities = new ArrayList<>();
    private final Map<Integer, JsonObject> categories = new LinkedHashMap<>();
    private final List<JsonObject> countries = new ArrayList<>();
    private final Rows users = new Rows(), addresses = new Rows(), issues = new Rows(), comments = new Rows(), images = new Rows();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<Integer, JsonObject> settings = new HashMap<>();
    private final Set<String> supports = new HashSet<>();
    private final Map<String, Blob> blobs = new HashMap<>();
    private final Map<String, String> resetLinks = new HashMap<>();

    private FixiBackendServer(int port) throws IOException {
        // The signing key is drawn fresh on each start and never stored, so an upload address
        // handed out before a restart fails its signature check afterwards; Azure Storage signs
        // with the account key, which outlives any one process.
        random.nextBytes(sasKey);
        try (InputStream in = FixiBackendServer.class.getResourceAsStream("/fixibackend/seed.json")) {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement m : seed.getAsJsonArray("municipalities")) {
                municipalities.add(m.getAsJsonObject());
                for (JsonElement c : m.getAsJsonObject().getAsJsonArray("categories")) {
                    c.getAsJsonObject().addProperty("municipalityID", m.getAsJsonObject().get("id").getAsInt());
                    categories.put(c.getAsJsonObject().get("id").getAsInt(), c.getAsJsonObject());
                }
            }
            for (JsonElement c : seed.getAsJsonArray("countries")) countries.add(c.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                FixiBackendServer.this.handle(exchange);
            }
        });
        server.setExecutor(executor);
    }

    public static FixiBackendServer start(int port) {
        try {
            FixiBackendServer backend = new FixiBackendServer(port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Fixi backend listening on http://localhost:" + port + "/");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override.toUpperCase(Locale.ROOT);
            String path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "");
            Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + server.getAddress().getPort()) + "/";
            if (path.startsWith("blobs/")) {
                blob(exchange, method, path, q, body);
                return;
            }
            String token = exchange.getRequestHeaders().getFirst("X-ZUMO-AUTH");
            String text = new String(body, StandardCharsets.UTF_8).trim();
            JsonObject json = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            JsonElement out;
            synchronized (this) {
                JsonObject caller = null;
                if (token != null && !token.isEmpty()) {
                    // An unknown token gives 401 here too, but tokens in this server are random
                    // hex strings found only by lookup in the tokens map and they never expire,
                    // while Azure Mobile Services issues signed JSON Web Tokens that carry their
                    // own expiry.
                    caller = tokens.get(token);
                    if (caller == null) throw new Fail(401, "INVALID_TOKEN", "Your session has ended, please log in again");
                }
                out = route(method, path, q, json, caller, base);
            }
            // Every successful table or api call is answered with 200, inserts included, where the
            // hosted Azure Mobile Services answers an insert with 201 Created.
            send(exchange, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Fail f) {
            send(exchange, f.status, "application/json; charset=utf-8", jsonString(f.getMessage()));
        } catch (RuntimeException e) {
            send(exchange, 400, "application/json; charset=utf-8", jsonString("BAD_REQUEST~" + String.valueOf(e.getMessage()).replace('~', '-')));
        }
    }

    private JsonElement route(String method, String path, Map<String, String> q, JsonObject body, JsonObject caller, String base) {
        String[] p = path.split("/");
        if (p[0].equals("tables") && p.length >= 2) {
            Integer id = p.length > 2 ? intOf(p[2]) : null;
            // Only the query parameters each handler reads have any effect: the OData options
            // $filter, $orderby and $select, which the hosted service applies to any table read,
            // are ignored, and $skip and $top count only for issue lists.
            switch (method + " " + p[1] + (id != null ? "/id" : "")) {
                case "POST user": return "true".equals(q.get("login")) ? login(body) : register(body);
                case "PATCH user/id": return editProfile(id, body, caller);
                case "POST address": return insertAddress(body, caller);
                case "PATCH address/id": return updateAddress(id, body, caller);
                case "GET issue": return readIssues(q);
                case "POST issue": return createIssue(body, caller);
                case "PATCH issue/id": return handleIssue(id, body);
                case "POST support": return support(body, caller);
                case "GET comment": return readComments(q);
                case "POST comment": return addComment(body, caller);
                case "GET image": return readImages(q);
                case "POST image": return addImage(body, q, caller);
                case "GET setting": return readSettings(q);
                case "GET category": return readCategories(q.get("municipalityID"));
                case "GET country": return readCountries(q.get("language"));
                default: break;
            }
        } else if (p[0].equals("api")) {
            switch (method + " " + path.substring(4)) {
                case "POST setNeighbourhood": return setNeighbourhood(body, caller);
                case "POST setusersetting": return updateSettings(body, caller);
                case "GET sasurlgenerator": return sasUrl(q, base);
                case "GET guest/getAnonymousOwnIssues": return anonymousIssues(q);
                case "POST guest/linkOwnIssues": return linkOwnIssues(body, caller);
                case "GET municipality/getMunicipality":
                case "GET municipality/getMunicipaliltyByLatLong": return municipalityView(findMunicipality(q));
                case "GET municipality/getCategoriesByMunicipalityLatLong": return readCategories(findMunicipality(q).get("id").getAsString());
                case "POST emailpasswordlink": return passwordLink(q.get("email"), base);
                default: break;
            }
        }
        throw new Fail(404, "NOT_FOUND", "Unknown request " + method + " " + path);
    }

    // ---------------------------------------------------------------- accounts

    private JsonElement register(JsonObject body) {
        String loginType = lower(str(body, "loginType"));
        String email = trim(str(body, "email"));
        JsonObject user;
        if ("email".equals(loginType)) {
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "INVALID_EMAIL", "Enter a valid e-mail address");
            String password = str(body, "password");
            if (password == null || password.isEmpty()) throw new Fail(400, "PASSWORD_REQUIRED", "Enter a password");
            if (emailUser(email) != null) throw new Fail(400, "EMAIL_TAKEN", "This e-mail address is already registered");
            user = newUser("Custom", loginType, "", str(body, "name"), email);
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            user.addProperty("salt", Base64.getEncoder().encodeToString(salt));
            user.addProperty("passwordHash", hash(password, salt));
        } else if ("facebook".equals(loginType) || "google".equals(loginType)) {
            String accountID = trim(str(body, "accountID"));
            if (accountID == null || accountID.equals("null")) throw new Fail(400, "ACCOUNT_REQUIRED", "The sign-in gave no account id");
            user = null;
            for (JsonObject u : users.values()) {
                if (loginType.equals(str(u, "loginType")) && accountID.equals(str(u, "accountID"))) user = u;
            }
            if (user == null) user = newUser(loginType.equals("google") ? "Google" : "Facebook", loginType, accountID, str(body, "name"), email);
        } else {
            throw new Fail(400, "INVALID_LOGIN_TYPE", "Unknown way of signing in");
        }
        if (str(body, "gsmRegistrationID") != null) user.addProperty("gsmRegistrationID", str(body, "gsmRegistrationID"));
        return userView(user);
    }

    private JsonObject newUser(String provider, String loginType, String accountID, String name, String email) {
        JsonObject user = new JsonObject();
        user.addProperty("provider", provider);
        user.addProperty("loginType", loginType);
        user.addProperty("accountID", accountID);
        user.addProperty("name", orEmpty(name));
        user.addProperty("email", orEmpty(email));
        user.addProperty("mobileNumber", "");
        user.addProperty("pincode", "");
        user.add("imageURL", JsonNull.INSTANCE);
        byte[] token = new byte[24];
        random.nextBytes(token);
        user.addProperty("token", hex(token));
        users.insert(user);
        tokens.put(str(user, "token"), user);
        JsonObject setting = new JsonObject();
        setting.addProperty("userID", user.get("id").getAsInt());
        for (String key : new String[]{"changeStatusOfOwnIssue", "commentOwnIssue", "supportOwnIssue", "newIssueInNeighbourhood"}) {
            setting.addProperty(key, true);
        }
        settings.put(user.get("id").getAsInt(), setting);
        return user;
    }

    private JsonElement login(JsonObject body) {
        JsonObject user = emailUser(trim(str(body, "email")));
        String password = str(body, "password");
        if (user == null || password == null
                || !str(user, "passwordHash").equals(hash(password, Base64.getDecoder().decode(str(user, "salt"))))) {
            throw new Fail(401, "INVALID_LOGIN", "E-mail address or password is wrong");
        }
        return userView(user);
    }

    private JsonElement editProfile(int id, JsonObject body, JsonObject caller) {
        JsonObject user = actor(caller, String.valueOf(id));
        for (String key : new String[]{"name", "mobileNumber", "imageURL"}) {
            if (str(body, key) != null) user.addProperty(key, str(body, key));
        }
        if (body.has("address") && body.get("address").isJsonObject()) {
            JsonObject address = user.has("addressID") ? addresses.get(user.get("addressID").getAsInt()) : null;
            if (address == null) address = addresses.insert(new JsonObject());
            copyAddress(body.getAsJsonObject("address"), address);
            address.addProperty("userID", user.get("id").getAsInt());
            user.addProperty("addressID", address.get("id").getAsInt());
        }
        JsonObject view = userView(user);
        view.add("message", JsonNull.INSTANCE);
        return view;
    }

    private JsonObject userView(JsonObject user) {
        JsonObject view = new JsonObject();
        view.add("id", user.get("id"));
        view.addProperty("userID", str(user, "provider") + ":" + user.get("id").getAsInt());
        for (String key : new String[]{"token", "loginType", "name", "email", "mobileNumber", "pincode"}) {
            view.addProperty(key, orEmpty(str(user, key)));
        }
        view.addProperty("neighbourhoodID", orEmpty(area(str(user, "pincode"))));
        view.add("imageURL", user.get("imageURL"));
        view.add("address", addressView(user.has("addressID") ? addresses.get(user.get("addressID").getAsInt()) : null));
        return view;
    }

    private JsonElement insertAddress(JsonObject body, JsonObject caller) {
        JsonObject user = actor(caller, null);
        JsonObject address = addresses.insert(new JsonObject());
        copyAddress(body, address);
        address.addProperty("userID", user.get("id").getAsInt());
        user.addProperty("addressID", address.get("id").getAsInt());
        return addressView(address);
    }

    private JsonElement updateAddress(int id, JsonObject body, JsonObject caller) {
        JsonObject user = actor(caller, null);
        JsonObject address = addresses.get(id);
        if (address == null) throw new Fail(404, "ADDRESS_NOT_FOUND", "This address does not exist");
        if (address.get("userID").getAsInt() != user.get("id").getAsInt()) throw new Fail(401, "NOT_ALLOWED", "This is not your address");
        copyAddress(body, address);
        return addressView(address);
    }

    private static void copyAddress(JsonObject from, JsonObject to) {
        for (String key : new String[]{"line", "zip", "city", "country"}) to.add(key, from.has(key) ? from.get(key) : JsonNull.INSTANCE);
    }

    private static JsonObject addressView(JsonObject address) {
        JsonObject view = new JsonObject();
        for (String key : new String[]{"id", "line", "zip", "city", "country"}) {
            view.add(key, address != null && address.has(key) ? address.get(key) : JsonNull.INSTANCE);
        }
        return view;
    }

    private JsonElement passwordLink(String email, String base) {
        JsonObject user = emailUser(trim(email));
        JsonObject answer = new JsonObject();
        answer.addProperty("status", user != null);
        if (user != null) {
            byte[] token = new byte[16];
            random.nextBytes(token);
            String link = base + "resetpassword?email=" + encode(str(user, "email")) + "&token=" + hex(token);
            resetLinks.put(str(user, "email"), link);
            System.out.println("Password reset link for " + str(user, "email") + ": " + link);
        }
        return answer;
    }

    private JsonElement setNeighbourhood(JsonObject body, JsonObject caller) {
        JsonObject user = actor(caller, str(body, "userID"));
        JsonObject answer = new JsonObject();
        Matcher m = PINCODE.matcher(orEmpty(str(body, "pincode")));
        answer.addProperty("status", m.matches());
        if (m.matches()) {
            user.addProperty("pincode", m.group(1) + (m.group(2) != null ? " " + m.group(2).toUpperCase(Locale.ROOT) : ""));
            answer.addProperty("pincode", str(user, "pincode"));
            answer.addProperty("neighbourhoodID", m.group(1));
        }
        return answer;
    }

    private JsonElement readSettings(Map<String, String> q) {
        JsonArray out = new JsonArray();
        JsonObject setting = settings.get(intOf(q.get("userID")));
        if (setting != null) out.add(setting.deepCopy());
        return out;
    }

    private JsonElement updateSettings(JsonObject body, JsonObject caller) {
        JsonObject setting = settings.get(actor(caller, str(body, "userID")).get("id").getAsInt());
        for (String key : new String[]{"changeStatusOfOwnIssue", "commentOwnIssue", "supportOwnIssue", "newIssueInNeighbourhood"}) {
            if (body.has(key) && !body.get(key).isJsonNull()) setting.addProperty(key, body.get(key).getAsBoolean());
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        return answer;
    }

    /** The acting user: the token's user, else the user id the request names; a token for another user is refused. */
    private JsonObject actor(JsonObject caller, String userId) {
        Integer id = intOf(userId);
        if (caller != null) {
            if (id != null && id != caller.get("id").getAsInt()) throw new Fail(401, "NOT_ALLOWED", "You can only do this for your own account");
            return caller;
        }
        JsonObject user = id != null ? users.get(id) : null;
        if (user == null) throw new Fail(401, "NOT_LOGGED_IN", "Please log in first");
        return user;
    }

    private JsonObject emailUser(String email) {
        if (email == null) return null;
        for (JsonObject u : users.values()) {
            if ("email".equals(str(u, "loginType")) && email.equalsIgnoreCase(str(u, "email"))) return u;
        }
        return null;
    }

    // ---------------------------------------------------------------- issues

    private JsonElement createIssue(JsonObject body, JsonObject caller) {
        JsonObject category = categories.get(intOf(str(body, "categoryID")));
        if (category == null) throw new Fail(400, "INVALID_CATEGORY", "Choose a category");
        JsonObject municipality = municipalityOf(category);
        String municipalityID = str(body, "municipalityID");
        if (municipalityID != null && !municipalityID.equals(municipality.get("id").getAsString())) {
            throw new Fail(400, "INVALID_CATEGORY", "This category does not belong to the municipality");
        }
        if (dbl(str(body, "latitude")) == null || dbl(str(body, "longitude")) == null) {
            throw new Fail(400, "INVALID_LOCATION", "Choose the place of the issue");
        }
        JsonObject issue = new JsonObject();
        if (caller != null) {
            issue.addProperty("reporterUserId", caller.get("id").getAsInt());
        } else {
            String device = trim(str(body, "uniqueDeviceIdentifier"));
            if (device == null) throw new Fail(401, "NOT_LOGGED_IN", "Please log in to report an issue");
            if (!municipality.get("allowAnonymous").getAsBoolean()) {
                throw new Fail(401, "ANONYMOUS_NOT_ALLOWED", municipality.get("name").getAsString() + " does not accept reports without an account");
            }
            issue.addProperty("uniqueDeviceIdentifier", device);
            issue.addProperty("appType", str(body, "appType"));
        }
        for (String key : new String[]{"title", "description", "address", "pincode", "city", "state", "country", "imageName"}) {
            issue.addProperty(key, orEmpty(str(body, key)));
        }
        issue.addProperty("categoryID", category.get("id").getAsInt());
        issue.addProperty("municipalityID", municipality.get("id").getAsInt());
        issue.addProperty("latitude", dbl(str(body, "latitude")));
        issue.addProperty("longitude", dbl(str(body, "longitude")));
        issue.addProperty("status", 1);
        issue.add("denyReason", JsonNull.INSTANCE);
        issue.addProperty("createdDate", DATE.format(Instant.now()));
        issue.add("acknowledgedDate", JsonNull.INSTANCE);
        issue.add("resolvedDate", JsonNull.INSTANCE);
        issue.addProperty("totalSupport", 0);
        issue.addProperty("publicComment", 0);
        issues.insert(issue);
        return issueView(issue, caller != null ? caller.get("id").getAsInt() : -1);
    }

    /** The municipality's handling of an issue (its own portal in the real service): status 1-5 and a deny reason. */
    private JsonElement handleIssue(Integer id, JsonObject body) {
        JsonObject issue = issue(String.valueOf(id));
        Integer status = intOf(str(body, "status"));
        if (status == null || status < 1 || status > 5) throw new Fail(400, "INVALID_STATUS", "Status is 1 to 5");
        issue.addProperty("status", status);
        String now = DATE.format(Instant.now());
        if (status != 1 && issue.get("acknowledgedDate").isJsonNull()) issue.addProperty("acknowledgedDate", now);
        if (status == 3) issue.addProperty("resolvedDate", now);
        if (status == 4) issue.addProperty("denyReason", str(body, "denyReason"));
        return issueView(issue, -1);
    }

    private JsonElement readIssues(Map<String, String> q) {
        Double lat = dbl(q.get("latitude")), lon = dbl(q.get("longitude"));
        if ("NearBy".equalsIgnoreCase(q.get("action"))) {
            if (lat == null || lon == null) throw new Fail(400, "INVALID_LOCATION", "A place is needed");
            Integer categoryId = intOf(q.get("categoryId"));
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject i : issues.values()) {
                int status = i.get("status").getAsInt();
                if (categoryId != null && i.get("categoryID").getAsInt() == categoryId && (status == 1 || status == 2 || status == 5)
                        && distanceKm(i, lat, lon) <= NEARBY_KM) near.add(i);
            }
            near.sort(Comparator.comparingDouble(i -> distanceKm(i, lat, lon)));
            return views(near, 0, 10, intOrMinus(q.get("userId")));
        }
        int viewer = intOrMinus(q.get("userID"));
        List<JsonObject> list = new ArrayList<>();
        if (q.get("id") != null) {
            JsonObject issue = issues.get(intOf(q.get("id")));
            if (issue != null) list.add(issue);
            return views(list, 0, 1, viewer);
        }
        Integer type = q.get("issueType") != null ? intOf(q.get("issueType")) : Integer.valueOf(2);
        JsonObject user = users.get(viewer);
        String area = user != null ? area(str(user, "pincode")) : null;
        String search = lower(trim(q.get("searchText")));
        if (type == null || type < 0 || type > 2) throw new Fail(400, "INVALID_ISSUE_TYPE", "Unknown list of issues");
        for (JsonObject i : issues.values()) {
            boolean wanted = type == 2
                    || type == 0 && i.has("reporterUserId") && i.get("reporterUserId").getAsInt() == viewer
                    || type == 1 && area != null && area.equals(area(str(i, "pincode")));
            if (wanted && search != null) {
                String text = str(i, "title") + " " + str(i, "description") + " " + str(i, "address") + " " + categoryTitle(i);
                wanted = text.toLowerCase(Locale.ROOT).contains(search);
            }
            if (wanted) list.add(i);
        }
        String sortOn = q.get("sortOn"), order = q.get("sortOrder");
        Comparator<JsonObject> byDate = Comparator.<JsonObject, String>comparing(i -> str(i, "createdDate")).thenComparingInt(i -> i.get("id").getAsInt());
        Comparator<JsonObject> sort;
        boolean ascending = false;
        if (sortOn == null) {
            sort = byDate;
        } else if (sortOn.equalsIgnoreCase("location") && lat != null && lon != null) {
            sort = Comparator.comparingDouble(i -> distanceKm(i, lat, lon));
            ascending = true;
        } else {
            String key = sortOn.toLowerCase(Locale.ROOT);
            String field = key.contains("support") ? "totalSupport" : key.contains("comment") ? "publicComment" : key.contains("status") ? "status" : null;
            sort = field == null ? byDate : Comparator.<JsonObject>comparingInt(i -> i.get(field).getAsInt()).thenComparing(byDate);
        }
        if (order != null) ascending = order.equalsIgnoreCase("asc");
        list.sort(ascending ? sort : sort.reversed());
        // No upper bound applies to $top here, unlike Azure Mobile Services, which caps one page
        // of a table read at 1000 rows.
        return views(list, intOrZero(q.get("$skip")), q.get("$top") != null ? intOrZero(q.get("$top")) : 50, viewer);
    }

    private JsonElement anonymousIssues(Map<String, String> q) {
        String device = q.get("uniqueDeviceIdentifier");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject i : issues.values()) {
            if (device != null && device.equals(str(i, "uniqueDeviceIdentifier")) && !i.has("reporterUserId")) list.add(i);
        }
        list.sort(Comparator.<JsonObject, String>comparing(i -> str(i, "createdDate")).thenComparingInt(i -> i.get("id").getAsInt()).reversed());
        return views(list, intOrZero(q.get("skipRows")), q.get("takeRows") != null ? intOrZero(q.get("takeRows")) : 50, -1);
    }

    private JsonElement linkOwnIssues(JsonObject body, JsonObject caller) {
        JsonObject user = actor(caller, null);
        String device = trim(str(body, "uniqueDeviceIdentifier"));
        if (device == null) throw new Fail(400, "DEVICE_REQUIRED", "This device is unknown");
        boolean all = true;
        for (String part : orEmpty(str(body, "ownIssueIDs")).split(",")) {
            if (part.trim().isEmpty()) continue;
            JsonObject issue = issues.get(intOf(part.trim()));
            if (issue == null || !device.equals(str(issue, "uniqueDeviceIdentifier"))) {
                all = false;
            } else if (!issue.has("reporterUserId")) {
                issue.addProperty("reporterUserId", user.get("id").getAsInt());
            } else {
                all &= issue.get("reporterUserId").getAsInt() == user.get("id").getAsInt();
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", all);
        return answer;
    }

    private JsonElement support(JsonObject body, JsonObject caller) {
        JsonObject user = actor(caller, str(body, "userID"));
        JsonObject issue = issue(str(body, "issueID"));
        int status = issue.get("status").getAsInt();
        boolean ok = status != 3 && status != 4 && supports.add(user.get("id").getAsInt() + ":" + issue.get("id").getAsInt());
        if (ok) issue.addProperty("totalSupport", issue.get("totalSupport").getAsInt() + 1);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", ok);
        answer.add("issueID", issue.get("id"));
        answer.add("totalSupport", issue.get("totalSupport"));
        return answer;
    }

    private JsonArray views(List<JsonObject> list, int skip, int top, int viewer) {
        JsonArray out = new JsonArray();
        for (int n = Math.max(skip, 0); n < list.size() && out.size() < top; n++) out.add(issueView(list.get(n), viewer));
        return out;
    }

    private JsonObject issueView(JsonObject issue, int viewer) {
        JsonObject view = new JsonObject();
        for (String key : new String[]{"id", "title", "description", "address", "latitude", "longitude", "totalSupport", "publicComment",
                "status", "acknowledgedDate", "resolvedDate", "createdDate", "imageName", "categoryID", "municipalityID", "denyReason",
                "pincode", "city", "state", "country"}) {
            view.add(key, issue.get(key));
        }
        view.add("Category", categoryTitle(issue) == null ? JsonNull.INSTANCE : new JsonPrimitive(categoryTitle(issue)));
        view.addProperty("isSupported", supports.contains(viewer + ":" + issue.get("id").getAsInt()));
        return view;
    }

    private JsonObject issue(String id) {
        JsonObject issue = issues.get(intOf(id));
        if (issue == null) throw new Fail(404, "ISSUE_NOT_FOUND", "This issue does not exist");
        return issue;
    }

    private String categoryTitle(JsonObject issue) {
        JsonObject category = categories.get(issue.get("categoryID").getAsInt());
        return category == null ? null : str(category, "title");
    }

    // ---------------------------------------------------------------- comments, images

    private JsonElement addComment(JsonObject body, JsonObject caller) {
        JsonObject user = actor(caller, str(body, "userID"));
        JsonObject issue = issue(str(body, "issueID"));
        String text = trim(str(body, "commentText"));
        if (text == null && trim(str(body, "imageName")) == null) throw new Fail(400, "EMPTY_COMMENT", "Write a comment first");
        JsonObject comment = new JsonObject();
        comment.add("issueID", issue.get("id"));
        comment.add("userID", user.get("id"));
        comment.addProperty("commentText", orEmpty(text));
        comment.addProperty("imageName", orEmpty(trim(str(body, "imageName"))));
        comment.addProperty("commentType", str(body, "commentType") != null ? str(body, "commentType") : "citizenComment");
        comment.addProperty("isPublic", !body.has("isPublic") || body.get("isPublic").isJsonNull() || body.get("isPublic").getAsBoolean());
        comment.addProperty("createdDate", DATE.format(Instant.now()));
        comments.insert(comment);
        if (comment.get("isPublic").getAsBoolean()) issue.addProperty("publicComment", issue.get("publicComment").getAsInt() + 1);
        return commentView(comment);
    }

    private JsonElement readComments(Map<String, String> q) {
        Integer issueID = intOf(q.get("issueID"));
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : comments.values()) {
            if (c.get("isPublic").getAsBoolean() && (issueID == null || c.get("issueID").getAsInt() == issueID)) list.add(c);
        }
        list.sort(Comparator.comparing(c -> str(c, "createdDate")));
        JsonArray out = new JsonArray();
        for (JsonObject c : list) out.add(commentView(c));
        return out;
    }

    private JsonObject commentView(JsonObject comment) {
        JsonObject view = comment.deepCopy();
        JsonObject user = users.get(comment.get("userID").getAsInt());
        view.addProperty("name", user != null ? str(user, "name") : "");
        view.add("imageURL", user != null ? user.get("imageURL") : JsonNull.INSTANCE);
        return view;
    }

    private JsonElement addImage(JsonObject body, Map<String, String> q, JsonObject caller) {
        JsonObject issue = issue(str(body, "issueID"));
        String url = trim(str(body, "url"));
        if (url == null) throw new Fail(400, "IMAGE_REQUIRED", "No picture was given");
        JsonObject image = new JsonObject();
        image.add("issueID", issue.get("id"));
        image.addProperty("url", url);
        image.addProperty("imageType", str(body, "imageType") != null ? str(body, "imageType") : "issueImage");
        Integer userID = caller != null ? Integer.valueOf(caller.get("id").getAsInt()) : intOf(q.get("userID"));
        if (userID != null) image.addProperty("userID", userID);
        images.insert(image);
        if (str(issue, "imageName").isEmpty()) issue.addProperty("imageName", url);
        return image.deepCopy();
    }

    private JsonElement readImages(Map<String, String> q) {
        Integer issueID = intOf(q.get("issueID"));
        JsonArray out = new JsonArray();
        for (JsonObject i : images.values()) {
            if (issueID == null || i.get("issueID").getAsInt() == issueID) out.add(i.deepCopy());
        }
        return out;
    }

    // ---------------------------------------------------------------- municipalities, countries

    private JsonObject findMunicipality(Map<String, String> q) {
        Double lat = dbl(q.get("latitude")), lon = dbl(q.get("longitude"));
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonObject m : municipalities) {
            if (lat == null || lon == null) break;
            double km = distanceKm(m, lat, lon);
            if (km <= m.get("radiusKm").getAsDouble() && km < bestKm) {
                best = m;
                bestKm = km;
            }
        }
        String city = q.get("city"), country = q.get("country");
        for (JsonObject m : municipalities) {
            if (best == null && city != null && city.trim().equalsIgnoreCase(str(m, "name")) && (country == null || countryMatches(m, country))) best = m;
        }
        if (best == null) throw new Fail(404, "NO_MUNICIPALITY", "No municipality at this place works with Fixi yet");
        return best;
    }

    private boolean countryMatches(JsonObject municipality, String country) {
        for (JsonObject c : countries) {
            if (str(c, "code").equals(str(municipality, "country")) && (country.equalsIgnoreCase(str(c, "code")) || country.equalsIgnoreCase(str(c, "name")))) return true;
        }
        return false;
    }

    private JsonObject municipalityOf(JsonObject category) {
        for (JsonObject m : municipalities) {
            if (m.get("id").getAsInt() == category.get("municipalityID").getAsInt()) return m;
        }
        throw new IllegalStateException("category without municipality");
    }

    private JsonElement municipalityView(JsonObject municipality) {
        JsonObject view = new JsonObject();
        view.add("id", municipality.get("id"));
        view.add("name", municipality.get("name"));
        view.add("allowAnonymous", municipality.get("allowAnonymous"));
        view.add("categories", readCategories(municipality.get("id").getAsString()));
        return view;
    }

    private JsonArray readCategories(String municipalityID) {
        JsonArray out = new JsonArray();
        for (JsonObject c : categories.values()) {
            if (municipalityID == null || municipalityID.equals(c.get("municipalityID").getAsString())) out.add(c.deepCopy());
        }
        return out;
    }

    private JsonElement readCountries(String language) {
        JsonArray out = new JsonArray();
        for (JsonObject c : countries) {
            if (language == null || language.equalsIgnoreCase(str(c, "language"))) out.add(c.deepCopy());
        }
        return out;
    }

    // ---------------------------------------------------------------- blob storage

    private JsonElement sasUrl(Map<String, String> q, String base) {
        String container = q.get("containerType"), name = q.get("blobName");
        if (!"issue".equals(container) && !"user".equals(container)) throw new Fail(400, "INVALID_CONTAINER", "Pictures cannot be stored there");
        if (name == null || !BLOB_NAME.matcher(name).matches()) throw new Fail(400, "INVALID_BLOB_NAME", "The picture name is not valid");
        long expiry = Instant.now().toEpochMilli() + SAS_LIFETIME_MS;
        JsonObject answer = new JsonObject();
        // The address only resembles an Azure shared access signature: se holds epoch milliseconds
        // instead of an ISO 8601 UTC time, sig is a hex HMAC-SHA256 over container/name/expiry
        // instead of a Base64 one over the storage string-to-sign, and sv, sr and sp are left out.
        answer.addProperty("sasUrl", base + "blobs/" + container + "/" + name + "?se=" + expiry + "&sig=" + sign(container + "/" + name + "/" + expiry));
        return answer;
    }

    private void blob(HttpExchange exchange, String method, String path, Map<String, String> q, byte[] body) throws IOException {
        String[] p = path.split("/");
        String key = p.length == 3 ? p[1] + "/" + p[2] : null;
        if (method.equals("PUT") && key != null) {
            String expiry = q.get("se"), sig = q.get("sig");
            // Put Blob on Azure Storage also requires the x-ms-blob-type header; this server never
            // looks at it and stores the body under whatever Content-Type arrives.
            if (expiry == null || sig == null || !MessageDigest.isEqual(sig.getBytes(StandardCharsets.UTF_8), sign(key + "/" + expiry).getBytes(StandardCharsets.UTF_8))) {
                throw new Fail(401, "INVALID_SIGNATURE", "The upload address is not valid");
            }
            if (Long.parseLong(expiry) < Instant.now().toEpochMilli()) throw new Fail(401, "SAS_EXPIRED", "The upload address has expired");
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            synchronized (this) {
                blobs.put(key, new Blob(body, type != null ? type : "application/octet-stream"));
            }
            send(exchange, 201, null, new byte[0]);
            return;
        }
        Blob blob;
        synchronized (this) {
            blob = key != null ? blobs.get(key) : null;
        }
        if (!method.equals("GET") && !method.equals("HEAD")) throw new Fail(400, "METHOD_NOT_ALLOWED", "Blobs are read with GET and written with PUT");
        if (blob == null) throw new Fail(404, "BLOB_NOT_FOUND", "No such picture");
        // Only Content-Type comes back with the bytes; Get Blob on Azure Storage also sends
        // headers such as ETag, Last-Modified and x-ms-blob-type, which clients of this server
        // will not find.
        send(exchange, 200, blob.contentType, method.equals("HEAD") ? new byte[0] : blob.bytes);
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sasKey, "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- small helpers

    private static String hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static double distanceKm(JsonObject o, double lat, double lon) {
        double lat1 = Math.toRadians(o.get("latitude").getAsDouble()), lat2 = Math.toRadians(lat);
        double dLat = lat2 - lat1, dLon = Math.toRadians(lon - o.get("longitude").getAsDouble());
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The neighbourhood of a pincode: its four digits, or null. */
    private static String area(String pincode) {
        Matcher m = PINCODE.matcher(orEmpty(pincode));
        return m.matches() ? m.group(1) : null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static Integer intOf(String text) {
        if (text == null) return null;
        try {
            return Integer.valueOf(text.substring(text.lastIndexOf(':') + 1).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int intOrMinus(String text) {
        Integer n = intOf(text);
        return n == null ? -1 : n;
    }

    private static int intOrZero(String text) {
        Integer n = intOf(text);
        return n == null ? 0 : n;
    }

    private static Double dbl(String text) {
        try {
            return text == null ? null : Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String trim(String text) {
        return text == null || text.trim().isEmpty() ? null : text.trim();
    }

    private static String lower(String text) {
        return text == null ? null : text.toLowerCase(Locale.ROOT);
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] jsonString(String text) {
        return new JsonPrimitive(text).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Query parameters; empty values and the text "null" count as absent. */
    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!value.isEmpty() && !value.equals("null")) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), value);
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
