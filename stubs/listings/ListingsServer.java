// Stand-in for the app's listings/directory server, written for this project: a small HTTP server
// (the JDK's com.sun.net.httpserver) that serves the endpoints the app calls under /apiv3_1/ and
// /oauth/token from an in-memory store seeded from the class-path resource /listings/seed.json, and
// answers every other path with one small plain PNG so image addresses load.
package listings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class ListingsServer {
    private static final String API_PREFIX = "/apiv3_1/";
    private static final int PAGE_SIZE = 20;
    private static final int REVIEW_PAGE_SIZE = 10;
    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern RELATIVE_DATE = Pattern.compile("now([+-]\\d+[dhm])*");
    private static final Pattern DATE_OFFSET = Pattern.compile("([+-]\\d+)([dhm])");

    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject data;
    private final Map<String, IssuedToken> tokens = new ConcurrentHashMap<String, IssuedToken>();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final byte[] image = plainPng(64, 64, 0xF2C200);

    /** An issued access token: the user it was issued to and when it stops being accepted. */
    private record IssuedToken(String userId, long expiresAt) {
    }

    private ListingsServer(int port, JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "listings-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 picks a free port), seeded from /listings/seed.json. */
    public static ListingsServer start(int port) throws IOException {
        InputStream in = ListingsServer.class.getResourceAsStream("/listings/seed.json");
        if (in == null)
            throw new IOException("Class-path resource /listings/seed.json not found");
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new ListingsServer(port, datesFromNow(JsonParser.parseReader(reader)).getAsJsonObject());
        }
    }

    /** Turns each seed text "now", "now+5d", "now-1d+3h" (days, hours, minutes from the start) into a "yyyy-MM-dd HH:mm:ss" date. */
    private static JsonElement datesFromNow(JsonElement element) {
        if (element.isJsonObject()) {
            for (String key : new ArrayList<String>(element.getAsJsonObject().keySet()))
                element.getAsJsonObject().add(key, datesFromNow(element.getAsJsonObject().get(key)));
        } else if (element.isJsonArray()) {
            for (int index = 0; index < element.getAsJsonArray().size(); index++)
                element.getAsJsonArray().set(index, datesFromNow(element.getAsJsonArray().get(index)));
        } else if (element.isJsonPrimitive() && RELATIVE_DATE.matcher(element.getAsString()).matches()) {
            Calendar date = Calendar.getInstance();
            Matcher offset = DATE_OFFSET.matcher(element.getAsString());
            while (offset.find())
                date.add(offset.group(2).equals("d") ? Calendar.DATE : offset.group(2).equals("h") ? Calendar.HOUR_OF_DAY : Calendar.MINUTE,
                        Integer.parseInt(offset.group(1)));
            return new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date.getTime()));
        }
        return element;
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Forgets every issued access token, as a server restart would. */
    public void revokeTokens() {
        tokens.clear();
    }

    /** The live store: one array per kind of record, plus the "config" object. Lock it to change it while serving. */
    public JsonObject data() {
        return data;
    }

    public static void main(String[] args) throws IOException {
        ListingsServer listingsServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(listingsServer.url());
        try {
            new CountDownLatch(1).await();
        } catch (InterruptedException e) {
            listingsServer.stop();
        }
    }

    /* ---------------- transport ---------------- */

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<String, String>();
            // Query-string parameters first, then the form body's (the body wins on a repeated key).
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            if (path.startsWith(API_PREFIX)) {
                JsonElement answer;
                synchronized (data) {
                    answer = answerApi(path.substring(API_PREFIX.length()), params);
                }
                sendJson(exchange, answer == null ? 404 : 200, answer == null ? fail("Unknown endpoint " + path) : answer);
            } else if (path.equals("/maps/api/geocode/json")) {
                JsonElement answer;
                synchronized (data) {
                    answer = reverseGeocode(params);
                }
                sendJson(exchange, 200, answer);
            } else if (path.equals("/oauth/token")) {
                issueToken(exchange, params);
            } else if (path.startsWith("/oauth/")) {
                sendJson(exchange, 404, fail("Unknown endpoint " + path));
            } else {
                send(exchange, 200, "image/png", image);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(exchange, 500, fail(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.trim().isEmpty())
            return;
        for (String pair : text.trim().split("&")) {
            int equals = pair.indexOf('=');
            if (!pair.isEmpty())
                params.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /* ---------------- tokens (E-2) ---------------- */

    /** Client-credentials grant: HTTP Basic "clientId:secret", where the client id is a user's id or e-mail. */
    private void issueToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject answer = new JsonObject();
        if (!"client_credentials".equals(params.get("grant_type"))) {
            answer.addProperty("error", "unsupported_grant_type");
            sendJson(exchange, 400, answer);
            return;
        }
        String credentials = "";
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                credentials = "";
            }
        }
        int colon = credentials.indexOf(':');
        JsonObject user = null;
        synchronized (data) {
            if (colon >= 0 && credentials.substring(colon + 1).equals(str(config(), "client_secret"))) {
                String clientId = credentials.substring(0, colon);
                user = find("users", "id", clientId) != null ? find("users", "id", clientId) : userByEmail(clientId);
            }
        }
        if (user == null) {
            answer.addProperty("error", "invalid_client");
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"listings\"");
            sendJson(exchange, 401, answer);
            return;
        }
        String token = randomText("0123456789abcdef", 40);
        tokens.put(token, new IssuedToken(str(user, "id"), System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000));
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        sendJson(exchange, 200, answer);
    }

    /** The id of the user the token was issued to, or null for a missing, unknown or expired token. */
    private String tokenUser(String token) {
        IssuedToken issued = token == null ? null : tokens.get(token);
        if (issued != null && issued.expiresAt() < System.currentTimeMillis()) {
            tokens.remove(token);
            issued = null;
        }
        return issued == null ? null : issued.userId();
    }

    /* ---------------- endpoints ---------------- */

    private JsonElement answerApi(String name, Map<String, String> p) {
        switch (name) {
            case "login": return login(p);
            case "users": return register(p);
            case "facebooklogin": return facebookLogin(p);
            case "passwordresettoken": return passwordResetToken(p);
            case "passwordreset": return passwordReset(p);
            default: break;
        }
        String tokenUser = tokenUser(p.get("access_token"));
        if (tokenUser == null) {
            JsonObject answer = new JsonObject();
            answer.addProperty("statusCode", 401);
            answer.addProperty("message", "Invalid or expired access token.");
            return answer;
        }
        switch (name) {
            case "cities": return namedList("cities", "id", "name", "latitude", "longitude");
            case "updateusercurrentcity": return updateUserCurrentCity(p);
            case "configs": return configs();
            case "amenities": return namedList("amenities", "id", "name", "descriptions");
            case "cuisines": return namedList("cuisines", "id", "name", "descriptions");
            case "updateversioncode": return updateUser(p, "version_code");
            case "updatecurrentlatlong": return updateUser(p, "version_code", "lat", "lng");
            case "business": return businessList(p, all("businesses"), true);
            case "searchbusiness": return searchBusiness(p);
            case "businessdetails": return businessDetails(p);
            case "review": return reviews(p);
            case "ratings": return userRatings(p);
            case "postratings": return postRatings(p);
            case "favorites": return markedBusinesses("favorites", "is_wished", p);
            case "postfavorites": return mark("favorites", "is_wished", p);
            case "beenhere":
                if (p.containsKey("business_id") || p.containsKey("been_here"))
                    return mark("beenhere", "been_here", p);
                return markedBusinesses("beenhere", "been_here", p);
            case "checkins": return checkins(p);
            case "invites": return invites(p);
            case "deals": return offers("deals", p);
            case "events": return offers("events", p);
            case "collections": return collections(p);
            case "timeline": return timeline(p);
            case "userdetails": return userDetails(p);
            case "profile": return profile(p, tokenUser);
            case "get_deal_coupon": return dealCoupon(p);
            case "suggest_business": return suggestBusiness(p, tokenUser);
            case "specialdishes": return specialDishes(p);
            default: return null;
        }
    }

    /* the geocoder's reverse lookup (maps/api/geocode/json?latlng=LAT,LNG) */

    /** The address of the business nearest to latlng, with its city's name, as results[0].formatted_address. */
    private JsonElement reverseGeocode(Map<String, String> p) {
        // Only latlng is read here, and no key is needed. Google's geocoder also takes key,
        // language and result_type, and it answers REQUEST_DENIED when no valid key is sent.
        String[] latlng = value(p, "latlng").split(",");
        Map<String, String> location = new LinkedHashMap<String, String>();
        location.put("lat", latlng[0]);
        location.put("lng", latlng.length > 1 ? latlng[1] : "");
        List<JsonObject> places = new ArrayList<JsonObject>();
        for (JsonObject business : all("businesses"))
            places.add(withDistance(business, business, location));
        sortByDistance(places, location);
        JsonObject answer = new JsonObject();
        JsonArray results = new JsonArray();
        // The nearest business is used however far away it is. A missing or unparsable latlng
        // gives ZERO_RESULTS here, and so does 0,0, because hasLocation treats it as no location.
        // Google answers a missing latlng with INVALID_REQUEST.
        if (hasLocation(location) && !places.isEmpty() && places.get(0).has("distance")) {
            // Each answer here has at most one result, and that result carries only
            // formatted_address. Google returns a list of results from most to least precise, and
            // each one also has address_components, geometry, place_id and types.
            JsonObject result = new JsonObject();
            result.addProperty("formatted_address", str(places.get(0), "address1") + ", "
                    + str(find("cities", "id", str(places.get(0), "city_id")), "name"));
            results.add(result);
        }
        answer.add("results", results);
        answer.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        return answer;
    }

    /* users: E-1, E-3, E-4, E-5, E-32 */

    private JsonElement login(Map<String, String> p) {
        if (!"login".equals(p.get("tag")))
            return fail("Unknown request.");
        JsonObject user = userByEmail(p.get("email"));
        String password = value(p, "password");
        if (user == null || password.isEmpty() || !password.equalsIgnoreCase(str(user, "password")))
            return fail("Incorrect e-mail or password.");
        return loggedIn(user, p, "Logged in successfully.");
    }

    private JsonElement register(Map<String, String> p) {
        String email = value(p, "email");
        String reason = !"register".equals(p.get("tag")) ? "Unknown request."
                : value(p, "firstname").isEmpty() ? "Please enter your first name."
                : !EMAIL.matcher(email).matches() ? "Please enter a valid e-mail address."
                : value(p, "password").isEmpty() ? "Please enter a password."
                : userByEmail(email) != null ? "An account with this e-mail already exists." : null;
        if (reason != null)
            return fail(reason);
        return loggedIn(newUser(p, email, p.get("password"), ""), p, "Registered successfully.");
    }

    /** Facebook sign-in (the URL is this project's choice): finds the user by fb_id, then e-mail, else registers one. */
    private JsonElement facebookLogin(Map<String, String> p) {
        String fbId = value(p, "fb_id");
        if (fbId.isEmpty() || value(p, "fb_access_token").isEmpty())
            return fail("Facebook sign-in needs fb_id and fb_access_token.");
        JsonObject user = find("users", "fb_id", fbId) != null ? find("users", "fb_id", fbId) : userByEmail(p.get("email"));
        String message = user == null ? "Registered with Facebook." : "Logged in with Facebook.";
        if (user == null)
            user = newUser(p, value(p, "email"), "", fbId);
        user.addProperty("fb_id", fbId);
        return loggedIn(user, p, message);
    }

    private JsonElement passwordResetToken(Map<String, String> p) {
        JsonObject user = userByEmail(p.get("email"));
        if (user == null)
            return fail("No account with this e-mail.");
        kind("password_resets").asList().removeIf(reset -> str(reset.getAsJsonObject(), "email").equalsIgnoreCase(str(user, "email")));
        JsonObject reset = new JsonObject();
        reset.addProperty("email", str(user, "email"));
        reset.addProperty("token", randomText(CODE_LETTERS, 8));
        reset.addProperty("created", now());
        kind("password_resets").add(reset);
        return ok("A reset token has been sent to " + str(user, "email") + ".", null);
    }

    private JsonElement passwordReset(Map<String, String> p) {
        JsonObject user = userByEmail(p.get("email"));
        JsonObject reset = null;
        for (JsonObject candidate : all("password_resets"))
            if (user != null && str(candidate, "email").equalsIgnoreCase(str(user, "email")) && str(candidate, "token").equals(value(p, "token")))
                reset = candidate;
        if (reset == null || value(p, "password").isEmpty())
            return fail(reset == null ? "Wrong e-mail or reset token." : "Please enter a new password.");
        user.addProperty("password", p.get("password"));
        kind("password_resets").remove(reset);
        return ok("Your password has been changed.", null);
    }

    private JsonObject newUser(Map<String, String> p, String email, String password, String fbId) {
        JsonObject user = new JsonObject();
        user.addProperty("id", nextId("users"));
        user.addProperty("firstname", value(p, "firstname"));
        user.addProperty("lastname", value(p, "lastname"));
        for (String key : new String[] {"username", "phone", "gender", "description"})
            user.addProperty(key, "");
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("fb_id", fbId);
        user.addProperty("created", now());
        kind("users").add(user);
        return user;
    }

    private static void rememberDevice(JsonObject user, Map<String, String> p) {
        for (String key : new String[] {"gcm_id", "users_current_lat", "users_current_lon", "app_version", "device_id"})
            if (p.containsKey(key))
                user.addProperty(key, p.get(key));
    }

    /** Stores the device details sent and answers with the user, and the current city once one has been chosen (E-7). */
    private JsonObject loggedIn(JsonObject user, Map<String, String> p, String message) {
        rememberDevice(user, p);
        JsonObject userData = new JsonObject();
        copy(user, userData, "firstname", "lastname", "email");
        userData.addProperty("id", str(user, "id"));
        JsonObject city = find("cities", "id", str(user, "current_city_id"));
        if (city != null) {
            userData.addProperty("current_city_id", str(city, "id"));
            userData.addProperty("current_city_name", str(city, "name"));
            userData.addProperty("current_city_default_latitude", str(city, "latitude"));
            userData.addProperty("current_city_default_longitude", str(city, "longitude"));
        }
        return ok(message, userData);
    }

    /* settings: E-6 … E-12 */

    /** A bare array of the records of one kind, with just the given keys. */
    private JsonElement namedList(String kind, String... keys) {
        JsonArray answer = new JsonArray();
        for (JsonObject record : all(kind)) {
            JsonObject item = new JsonObject();
            copy(record, item, keys);
            answer.add(item);
        }
        return answer;
    }

    private JsonElement updateUserCurrentCity(Map<String, String> p) {
        JsonObject user = find("users", "id", p.get("user_id"));
        JsonObject city = find("cities", "id", p.get("city_id"));
        if (user == null || city == null)
            return fail(user == null ? "Unknown user." : "Unknown city.");
        user.addProperty("current_city_id", str(city, "id"));
        return ok("Current city set to " + str(city, "name") + ".", null);
    }

    private JsonElement configs() {
        JsonObject answer = new JsonObject();
        answer.addProperty("baseurl", url() + "/");
        copy(config(), answer, "android_version_code", "android_version_name");
        return answer;
    }

    /** Stores the given parameters on the user (lat/lng under the names login uses). */
    private JsonElement updateUser(Map<String, String> p, String... keys) {
        JsonObject user = find("users", "id", p.get("user_id"));
        if (user == null)
            return fail("Unknown user.");
        for (String key : keys)
            if (p.containsKey(key))
                user.addProperty(key.equals("lat") ? "users_current_lat" : key.equals("lng") ? "users_current_lon" : key, p.get(key));
        return ok("Updated.", null);
    }

    /* business lists: E-13, E-14, E-26 */

    /** Active businesses (of the city_id, when byCity), nearest first when lat/lng are sent, 20 a page. */
    private JsonElement businessList(Map<String, String> p, List<JsonObject> businesses, boolean byCity) {
        String cityId = p.get("city_id");
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject business : businesses)
            if (!"0".equals(str(business, "active")) && (!byCity || cityId == null || cityId.equals(str(business, "city_id"))))
                items.add(withDistance(business, business, p));
        sortByDistance(items, p);
        return ok(null, page(items, p.get("page"), PAGE_SIZE));
    }

    /** term is an SQL LIKE pattern (the app sends %query%), matched case-insensitively against name and keywords. */
    private JsonElement searchBusiness(Map<String, String> p) {
        StringBuilder regex = new StringBuilder();
        for (char c : value(p, "term").toCharArray())
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        Pattern like = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
        return businessList(p, all("businesses").stream()
                .filter(business -> like.matcher(str(business, "name")).matches() || like.matcher(str(business, "keywords")).matches())
                .collect(Collectors.toList()), true);
    }

    /** Without id: the city's collections; with id: the businesses named in that collection's comma list. */
    private JsonElement collections(Map<String, String> p) {
        if (p.containsKey("id")) {
            JsonObject collection = find("collections", "id", p.get("id"));
            List<JsonObject> businesses = new ArrayList<JsonObject>();
            for (String businessId : (collection == null ? "" : str(collection, "businesses")).split(","))
                if (find("businesses", "id", businessId.trim()) != null)
                    businesses.add(find("businesses", "id", businessId.trim()));
            return businessList(p, businesses, false);
        }
        String cityId = p.get("city_id");
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject collection : all("collections")) {
            if (cityId != null && !str(collection, "city_id").isEmpty() && !cityId.equals(str(collection, "city_id")))
                continue;
            JsonObject item = new JsonObject();
            copy(collection, item, "id", "name", "image_url", "businesses");
            item.addProperty("count", str(collection, "businesses").trim().isEmpty() ? 0 : str(collection, "businesses").split(",").length);
            items.add(item);
        }
        return ok(null, page(items, p.get("page"), PAGE_SIZE));
    }

    /* deals and events: E-24, E-25 */

    /** Current (valid_to not passed) deals or events of the city / business; occurence = current ones of the same business. */
    private JsonElement offers(String kind, Map<String, String> p) {
        String businessId = p.get("business_id");
        String cityId = p.get("city_id");
        List<JsonObject> current = new ArrayList<JsonObject>();
        for (JsonObject offer : all(kind)) {
            JsonObject business = find("businesses", "id", str(offer, "business_id"));
            String offerCity = str(offer, "city_id").isEmpty() && business != null ? str(business, "city_id") : str(offer, "city_id");
            if (str(offer, "valid_to").compareTo(now()) >= 0 && (cityId == null || cityId.equals(offerCity)))
                current.add(offer);
        }
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject offer : current) {
            if (businessId != null && !businessId.equals(str(offer, "business_id")))
                continue;
            JsonObject business = find("businesses", "id", str(offer, "business_id"));
            JsonObject item = withDistance(offer, str(offer, "latitude").isEmpty() && business != null ? business : offer, p);
            if (business != null && str(item, "business_name").isEmpty())
                item.addProperty("business_name", str(business, "name"));
            item.addProperty("occurence", current.stream().filter(other -> str(other, "business_id").equals(str(offer, "business_id"))).count());
            items.add(item);
        }
        sortByDistance(items, p);
        return ok(null, page(items, p.get("page"), PAGE_SIZE));
    }

    /* business details: E-15 */

    private JsonElement businessDetails(Map<String, String> p) {
        JsonObject business = find("businesses", "id", p.get("business_id"));
        if (business == null)
            return fail("Unknown business.");
        String businessId = str(business, "id");
        String userId = value(p, "user_id");
        JsonObject answer = new JsonObject();
        JsonObject menu = find("menus", "business_id", businessId);
        JsonObject menuData = new JsonObject();
        copy(menu, menuData, "file_path", "thumbs_path");
        answer.add("menu", menu == null ? fail("No menu.") : ok(null, menuData));
        // Today's hours come first: the details screen reads only the first entry.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        List<JsonObject> hours = where("hours", "business_id", businessId);
        hours.sort(Comparator.comparing(hour -> today.equals(str(hour, "days")) ? 0 : 1));
        answer.add("hours", toArray(hours));
        JsonObject rating = markOf("ratings", userId, businessId);
        JsonObject review = markOf("reviews", userId, businessId);
        JsonObject ratingData = new JsonObject();
        copy(rating, ratingData, "aggregate_rating", "ambiance", "price", "food", "service", "will_revisit", "modified", "created");
        // The app reads review and review_title whenever present, so they are left out when empty.
        if (!str(review, "review").isEmpty())
            ratingData.addProperty("review", str(review, "review"));
        if (!str(review, "title").isEmpty())
            ratingData.addProperty("review_title", str(review, "title"));
        answer.add("user_rating", rating == null ? fail("Not rated yet.") : ok(null, ratingData));
        List<JsonObject> ratings = where("ratings", "business_id", businessId);
        double sum = ratings.stream().mapToDouble(each -> number(str(each, "aggregate_rating"))).sum();
        JsonObject community = new JsonObject();
        community.addProperty("community_rating", String.format(Locale.US, "%.1f", ratings.isEmpty() ? 0 : sum / ratings.size()));
        community.addProperty("no_of_user", String.valueOf(ratings.size()));
        JsonObject communityRating = ok(null, community);
        communityRating.addProperty("status", "Success");
        answer.add("community_rating", communityRating);
        answer.add("favourite", flag("is_wished", markOf("favorites", userId, businessId) != null));
        answer.add("been_here", flag("been_here", markOf("beenhere", userId, businessId) != null));
        answer.addProperty("checkedin_count", where("checkins", "business_id", businessId).size());
        return answer;
    }

    private static JsonObject flag(String key, boolean set) {
        JsonObject entry = new JsonObject();
        entry.addProperty(key, set ? 1 : 0);
        JsonArray entries = new JsonArray();
        entries.add(entry);
        return ok(null, entries);
    }

    /* reviews and ratings: E-16, E-17, E-18 */

    /** A business's reviews, newest first, 10 a page; count is the total. */
    private JsonElement reviews(Map<String, String> p) {
        List<JsonObject> reviews = where("reviews", "business_id", value(p, "business_id"));
        newestFirst(reviews, "created");
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject review : reviews) {
            JsonObject user = find("users", "id", str(review, "user_id"));
            JsonObject rating = markOf("ratings", str(review, "user_id"), str(review, "business_id"));
            JsonObject item = new JsonObject();
            item.addProperty("user_id", str(review, "user_id"));
            copy(review, item, "created", "modified", "review", "title");
            item.addProperty("fb_id", str(user, "fb_id"));
            item.addProperty("user_name", (str(user, "firstname") + " " + str(user, "lastname")).trim());
            item.addProperty("aggregate_rating", rating == null ? 0 : number(str(rating, "aggregate_rating")));
            item.addProperty("count", reviews.size());
            items.add(item);
        }
        return ok(null, page(items, p.get("page"), REVIEW_PAGE_SIZE));
    }

    /** A user's ratings, newest first, with the review text and the business. */
    private JsonElement userRatings(Map<String, String> p) {
        List<JsonObject> ratings = where("ratings", "user_id", value(p, "user_id"));
        newestFirst(ratings, "modified");
        JsonArray items = new JsonArray();
        for (JsonObject rating : ratings) {
            JsonObject review = markOf("reviews", str(rating, "user_id"), str(rating, "business_id"));
            JsonObject business = find("businesses", "id", str(rating, "business_id"));
            JsonObject item = new JsonObject();
            copy(rating, item, "created", "modified");
            item.add("review", review == null ? JsonNull.INSTANCE : review.get("review"));
            item.add("review_title", review == null ? JsonNull.INSTANCE : review.get("title"));
            item.addProperty("aggregate_rating", number(str(rating, "aggregate_rating")));
            if (business != null)
                item.add("business", business.deepCopy());
            items.add(item);
        }
        return ok(null, items);
    }

    /** Stores (or overwrites) the user's rating of the business, and the review when a text or title is sent (else the old review stays). */
    private JsonElement postRatings(Map<String, String> p) {
        JsonObject user = find("users", "id", p.get("user_id"));
        JsonObject business = find("businesses", "id", p.get("business_id"));
        if (user == null || business == null)
            return fail(user == null ? "Unknown user." : "Unknown business.");
        for (String key : new String[] {"aggregate_rating", "ambiance", "food", "price", "service"})
            if (p.containsKey(key) && Double.isNaN(number(p.get(key))))
                return fail("Bad value for " + key + ".");
        String userId = str(user, "id");
        String businessId = str(business, "id");
        JsonObject rating = markOf("ratings", userId, businessId);
        if (rating == null)
            rating = newRecord("ratings", userId, businessId);
        for (String key : new String[] {"aggregate_rating", "ambiance", "food", "price", "service", "will_revisit", "fb_post_id"})
            if (p.containsKey(key))
                rating.addProperty(key, p.get(key));
        rating.addProperty("modified", now());
        JsonObject review = markOf("reviews", userId, businessId);
        if (p.containsKey("review") || p.containsKey("review_title")) {
            if (review == null)
                review = newRecord("reviews", userId, businessId);
            review.add("title", p.containsKey("review_title") ? new JsonPrimitive(p.get("review_title")) : JsonNull.INSTANCE);
            review.add("review", p.containsKey("review") ? new JsonPrimitive(p.get("review")) : JsonNull.INSTANCE);
            review.addProperty("modified", now());
        }
        return ok("Your rating has been saved.", rating.deepCopy());
    }

    /* favourites, been-here, check-ins, invites: E-19 … E-23 */

    private JsonElement markedBusinesses(String kind, String flagKey, Map<String, String> p) {
        List<JsonObject> marks = where(kind, "user_id", value(p, "user_id"));
        newestFirst(marks, "created");
        JsonArray items = new JsonArray();
        for (JsonObject mark : marks) {
            JsonObject business = find("businesses", "id", str(mark, "business_id"));
            if (business == null)
                continue;
            JsonObject item = new JsonObject();
            item.addProperty(flagKey, "1");
            item.add("business", business.deepCopy());
            items.add(item);
        }
        return ok(null, items);
    }

    /** Sets ("1") or clears (anything else) the user's mark on the business. */
    private JsonElement mark(String kind, String flagKey, Map<String, String> p) {
        JsonObject user = find("users", "id", p.get("user_id"));
        JsonObject business = find("businesses", "id", p.get("business_id"));
        if (user == null || business == null)
            return fail(user == null ? "Unknown user." : "Unknown business.");
        JsonObject mark = markOf(kind, str(user, "id"), str(business, "id"));
        boolean set = "1".equals(p.get(flagKey));
        if (set && mark == null)
            newRecord(kind, str(user, "id"), str(business, "id"));
        else if (!set && mark != null)
            kind(kind).remove(mark);
        return ok(set ? "Marked." : "Unmarked.", flag(flagKey, set).get("data"));
    }

    /** With business_id / post_id: stores a check-in; with user_id alone: lists the user's check-ins. */
    private JsonElement checkins(Map<String, String> p) {
        if (!p.containsKey("business_id") && !p.containsKey("post_id")) {
            List<JsonObject> checkins = where("checkins", "user_id", value(p, "user_id"));
            newestFirst(checkins, "created");
            return ok(null, toArray(checkins));
        }
        JsonObject user = find("users", "id", p.get("user_id"));
        JsonObject business = find("businesses", "id", p.get("business_id"));
        if (user == null || business == null)
            return fail(user == null ? "Unknown user." : "Unknown business.");
        JsonObject checkin = newRecord("checkins", str(user, "id"), str(business, "id"));
        checkin.addProperty("post_id", value(p, "post_id"));
        checkin.addProperty("fb_place_id", value(p, "fb_place_id"));
        return ok("Checked in.", checkin.deepCopy());
    }

    /** With fb_friend_ids: stores the invite; with user_id alone: lists the user's invites. */
    private JsonElement invites(Map<String, String> p) {
        if (!p.containsKey("fb_friend_ids"))
            return ok(null, toArray(where("invites", "user_id", value(p, "user_id"))));
        JsonObject user = find("users", "id", p.get("user_id"));
        if (user == null || value(p, "fb_friend_ids").isEmpty())
            return fail(user == null ? "Unknown user." : "No friends to invite.");
        newRecord("invites", str(user, "id"), null).addProperty("fb_friend_ids", p.get("fb_friend_ids"));
        return ok("Invites sent.", null);
    }

    /* profile and timeline: E-27, E-28, E-29 */

    /** The user's ratings, reviews, favourites, been-here marks and check-ins, newest first, 20 a page. */
    private JsonElement timeline(Map<String, String> p) {
        String userId = value(p, "user_id");
        String[][] sources = {{"ratings", "rating", "Rated", "modified"}, {"reviews", "review", "Reviewed", "modified"},
                {"favorites", "favourite", "Added to favourites", "created"}, {"beenhere", "been_here", "Has been to", "created"},
                {"checkins", "checkin", "Checked in at", "created"}};
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (String[] source : sources) {
            for (JsonObject record : where(source[0], "user_id", userId)) {
                JsonObject details = new JsonObject();
                details.addProperty("business_name", str(find("businesses", "id", str(record, "business_id")), "name"));
                details.addProperty("business_id", str(record, "business_id"));
                details.addProperty("date", str(record, source[3]));
                details.addProperty("description", source[2]);
                JsonObject item = new JsonObject();
                item.addProperty("type", source[1]);
                item.add("details", details);
                items.add(item);
            }
        }
        items.sort(Comparator.comparing((JsonObject item) -> str(item.getAsJsonObject("details"), "date")).reversed());
        return ok(null, page(items, p.get("page"), PAGE_SIZE));
    }

    /** The profile with counts computed from the store. */
    private JsonElement userDetails(Map<String, String> p) {
        JsonObject user = find("users", "id", p.get("user_id"));
        if (user == null)
            return fail("Unknown user.");
        String userId = str(user, "id");
        JsonObject details = new JsonObject();
        details.addProperty("beenhere_count", where("beenhere", "user_id", userId).size());
        details.addProperty("favourite_count", where("favorites", "user_id", userId).size());
        details.addProperty("ratings_count", where("ratings", "user_id", userId).size());
        copy(user, details, "username", "email", "firstname", "lastname", "phone", "gender", "description");
        return ok(null, details);
    }

    /** Updates the profile; bad input answers failure with code 400, another user's profile code 401. */
    private JsonElement profile(Map<String, String> p, String tokenUser) {
        JsonObject user = find("users", "id", p.get("user_id"));
        if (user != null && !str(user, "id").equals(tokenUser)) {
            JsonObject answer = fail("Only your own profile can be changed.");
            answer.addProperty("code", 401);
            return answer;
        }
        JsonObject emailOwner = userByEmail(p.get("email"));
        String reason = user == null ? "Unknown user."
                : value(p, "firstname").isEmpty() ? "First name must not be empty."
                : p.containsKey("email") && !EMAIL.matcher(value(p, "email")).matches() ? "Please enter a valid e-mail address."
                : emailOwner != null && emailOwner != user ? "Another account uses this e-mail."
                : !value(p, "city_id").isEmpty() && find("cities", "id", p.get("city_id")) == null ? "Unknown city." : null;
        if (reason != null) {
            JsonObject answer = fail(reason);
            answer.addProperty("code", 400);
            return answer;
        }
        for (String key : new String[] {"firstname", "lastname", "username", "email", "phone", "gender", "description", "city_id"})
            if (p.containsKey(key))
                user.addProperty(key, p.get(key));
        return ok("Profile updated.", null);
    }

    /* coupon, suggestion, special dishes: E-30, E-31, E-33 */

    /** A coupon code for a current voucher deal; the same user and deal get the same code again. */
    private JsonElement dealCoupon(Map<String, String> p) {
        JsonObject deal = find("deals", "id", p.get("deal_id"));
        JsonObject user = find("users", "id", p.get("user_id"));
        String reason = deal == null ? "Unknown deal." : user == null ? "Unknown user."
                : !"1".equals(str(deal, "voucher")) ? "This deal has no voucher."
                : str(deal, "valid_to").compareTo(now()) < 0 ? "This deal has expired." : null;
        if (reason != null)
            return fail(reason);
        JsonObject coupon = where("coupons", "user_id", str(user, "id")).stream()
                .filter(each -> str(each, "deal_id").equals(str(deal, "id"))).findFirst().orElse(null);
        if (coupon == null) {
            coupon = newRecord("coupons", str(user, "id"), null);
            coupon.addProperty("deal_id", str(deal, "id"));
            coupon.addProperty("coupon", randomText(CODE_LETTERS, 8));
        }
        JsonObject couponData = new JsonObject();
        copy(coupon, couponData, "coupon");
        return ok("Your coupon code is " + str(coupon, "coupon") + ".", couponData);
    }

    private JsonElement suggestBusiness(Map<String, String> p, String tokenUser) {
        if (value(p, "name").isEmpty())
            return fail("Please enter the name of the business.");
        JsonObject suggestion = newRecord("suggestions", tokenUser, null);
        for (String key : new String[] {"name", "location", "latitude", "longitude", "phone", "email", "website", "facebookUrl", "contactPerson"})
            suggestion.addProperty(key, value(p, key));
        return ok("Thank you for suggesting " + p.get("name") + ".", null);
    }

    private JsonElement specialDishes(Map<String, String> p) {
        JsonArray answer = new JsonArray();
        for (JsonElement dish : namedList("specialdishes", "id", "business_id", "name", "description", "price", "created", "updated",
                "published", "image_path").getAsJsonArray())
            if (!p.containsKey("business_id") || p.get("business_id").equals(str(dish.getAsJsonObject(), "business_id")))
                answer.add(dish);
        return answer;
    }

    /* ---------------- store helpers ---------------- */

    private JsonObject config() {
        if (!data.has("config") || !data.get("config").isJsonObject())
            data.add("config", new JsonObject());
        return data.getAsJsonObject("config");
    }

    /** The array of one kind of record, created empty when missing. */
    private JsonArray kind(String name) {
        if (!data.has(name) || !data.get(name).isJsonArray())
            data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    private List<JsonObject> all(String name) {
        return kind(name).asList().stream().filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject).collect(Collectors.toList());
    }

    private List<JsonObject> where(String name, String key, String value) {
        return all(name).stream().filter(record -> str(record, key).equals(value)).collect(Collectors.toList());
    }

    private JsonObject find(String name, String key, String value) {
        List<JsonObject> records = value == null || value.isEmpty() ? new ArrayList<JsonObject>() : where(name, key, value);
        return records.isEmpty() ? null : records.get(0);
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject user : all("users"))
            if (email != null && !email.trim().isEmpty() && str(user, "email").equalsIgnoreCase(email.trim()))
                return user;
        return null;
    }

    /** The record of this kind that links the user to the business, or null. */
    private JsonObject markOf(String name, String userId, String businessId) {
        for (JsonObject record : where(name, "user_id", userId))
            if (str(record, "business_id").equals(businessId))
                return record;
        return null;
    }

    private JsonObject newRecord(String name, String userId, String businessId) {
        JsonObject record = new JsonObject();
        record.addProperty("id", nextId(name));
        record.add("user_id", idValue(userId));
        if (businessId != null)
            record.add("business_id", idValue(businessId));
        record.addProperty("created", now());
        record.addProperty("modified", now());
        kind(name).add(record);
        return record;
    }

    /** An id as the store keeps it: a number when it is one, else the text. */
    private static JsonElement idValue(String id) {
        double number = number(id);
        if (id == null)
            return JsonNull.INSTANCE;
        return !Double.isNaN(number) && number == Math.rint(number) ? new JsonPrimitive((long) number) : new JsonPrimitive(id);
    }

    private long nextId(String name) {
        return all(name).stream().mapToDouble(record -> number(str(record, "id"))).filter(id -> !Double.isNaN(id))
                .mapToLong(id -> (long) id).max().orElse(0) + 1;
    }

    /** A copy of the record with "distance" (km) from the request's lat/lng to the place's latitude/longitude, when both are known. */
    private static JsonObject withDistance(JsonObject record, JsonObject place, Map<String, String> p) {
        JsonObject item = record.deepCopy();
        double lat = number(p.get("lat"));
        double lng = number(p.get("lng"));
        double placeLat = number(str(place, "latitude"));
        double placeLng = number(str(place, "longitude"));
        if (hasLocation(p) && !Double.isNaN(placeLat) && !Double.isNaN(placeLng)) {
            double a = Math.pow(Math.sin(Math.toRadians(placeLat - lat) / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(placeLat)) * Math.pow(Math.sin(Math.toRadians(placeLng - lng) / 2), 2);
            item.addProperty("distance", (float) (6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))));
        }
        return item;
    }

    private static boolean hasLocation(Map<String, String> p) {
        double lat = number(p.get("lat"));
        double lng = number(p.get("lng"));
        return !Double.isNaN(lat) && !Double.isNaN(lng) && (lat != 0 || lng != 0);
    }

    /** Nearest first when the request carries a location; places without a distance go last. */
    private static void sortByDistance(List<JsonObject> items, Map<String, String> p) {
        if (hasLocation(p))
            items.sort(Comparator.comparingDouble(item -> item.has("distance") ? item.get("distance").getAsDouble() : Double.MAX_VALUE));
    }

    private static void newestFirst(List<JsonObject> records, String dateKey) {
        records.sort(Comparator.comparing((JsonObject record) -> str(record, dateKey)).thenComparingDouble(record -> number(str(record, "id"))).reversed());
    }

    /** One page (0-based, as the app counts: it asks for page 0, then nextPage() gives 1, 2, ...) of the items, or all of them when no page was asked for. */
    private static JsonArray page(List<JsonObject> items, String page, int size) {
        double number = number(page);
        int from = page == null || Double.isNaN(number) || number < 0 ? 0 : (int) number * size;
        return toArray(items.subList(Math.min(from, items.size()), page == null ? items.size() : Math.min(items.size(), from + size)));
    }

    private static JsonArray toArray(List<JsonObject> records) {
        JsonArray out = new JsonArray();
        for (JsonObject record : records)
            out.add(record.deepCopy());
        return out;
    }

    /** {"status":"failure","message":...} */
    private static JsonObject fail(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "failure");
        answer.addProperty("message", message);
        return answer;
    }

    /** {"status":"success"} with the message and data that are not null. */
    private static JsonObject ok(String message, JsonElement payload) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "success");
        if (message != null)
            answer.addProperty("message", message);
        if (payload != null)
            answer.add("data", payload);
        return answer;
    }

    /** Copies the keys (JSON null where the source lacks one or is null). */
    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys)
            to.add(key, from != null && from.has(key) ? from.get(key).deepCopy() : JsonNull.INSTANCE);
    }

    /** A record's value as text: "" when the record or value is missing or null. */
    private static String str(JsonObject record, String key) {
        JsonElement value = record == null ? null : record.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static String value(Map<String, String> p, String key) {
        return p.get(key) == null ? "" : p.get(key).trim();
    }

    private static double number(String text) {
        try {
            return text == null ? Double.NaN : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private String randomText(String alphabet, int length) {
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < length; index++)
            text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return text.toString();
    }

    /** A width x height PNG of one solid RGB colour. */
    private static byte[] plainPng(int width, int height, int rgb) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                picture.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }
}
