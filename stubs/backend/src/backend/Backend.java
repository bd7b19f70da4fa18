// Backend stand-in: the app's backend can't be had here, so this small working replacement serves the
// calls the app makes, with real rules on in-memory data. HTTPS on 127.0.0.1:443 for every host name in
// ../hosts (the JVM is given that hosts file and the trust store that make-keys.sh writes), an optional
// seed file, a place table standing in for nominatim.openstreetmap.org, and an SMS gateway stand-in that
// writes each OTP to sms.log beside the key store.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance per JVM keeps every record as a JSONObject in memory, keyed by id. handle() runs
 * each request under this object's monitor, so the handlers below read and change the maps without
 * further locks. A handler ends a request by returning a Reply or by throwing one from any depth.
 * Ids for every kind of record come from one shared counter.
 */
public final class Backend {
    /** Bills a shop on the FREE plan may save in one day. */
    public static final int FREE_DAILY_BILLS = 20;
    /**
     * The roles addEmployee accepts; staff() and advanceOrder compare an employee's single role
     * with the one an endpoint needs.
     */
    static final String[] STAFF_ROLES = {"BILLER", "PURCHASE_ENTRY", "PACKER", "DELIVERY"};
    /**
     * advanceOrder allows only the next step in this order, so an ACCEPTED order can only become
     * READY_FOR_DELIVERY and a DELIVERED one can change no further.
     */
    static final String[] ORDER_FLOW = {"ACCEPTED", "READY_FOR_DELIVERY", "OUT_FOR_DELIVERY", "DELIVERED"};

    /**
     * Set once by fresh() and reused, so the HTTPS port is bound only once per JVM.
     */
    private static Backend running;
    private final HttpsServer server;
    private final Path dir;
    private final SecureRandom random = new SecureRandom();
    /**
     * Shared by accounts, shops, products, invoices, orders, media, messages and meet requests.
     * clear() does not reset it, so ids keep growing across fresh() calls. It starts at 1, so no
     * record has id 0.
     */
    private long nextId = 1;
    /**
     * The LinkedHashMaps keep insertion order, so listings come back oldest first unless a handler
     * reverses them. media is only looked up by id.
     */
    final Map<Long, JSONObject> accounts = new LinkedHashMap<>(), shops = new LinkedHashMap<>(), products = new LinkedHashMap<>(),
            invoices = new LinkedHashMap<>(), orders = new LinkedHashMap<>(), meetRequests = new LinkedHashMap<>(), media = new HashMap<>();
    /**
     * Bearer token to account id; one account may hold several tokens at once.
     */
    final Map<String, Long> sessions = new HashMap<>();
    /**
     * challenges maps a challenge id to a pending OTP. devices holds two kinds of entry:
     * push-token registrations under the app's device id, and web-billing devices under "web:"
     * plus their pair code.
     */
    final Map<String, JSONObject> challenges = new HashMap<>(), devices = new HashMap<>();
    /**
     * places is filled once by loadPlaces and is not emptied by clear().
     */
    final List<JSONObject> messages = new ArrayList<>(), places = new ArrayList<>();
    /**
     * Only the latest text per phone is kept; a later SMS to the same number replaces it.
     */
    final Map<String, String> smsByPhone = new HashMap<>();

    /**
     * Builds a TLS server whose certificate and key come from server.p12 in dir. Routes every path
     * through handle(), loads the place table, then starts. A missing key store or a taken port
     * makes this throw, and fresh() throws with it.
     */
    private Backend(Path dir) throws Exception {
        this.dir = dir;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("server.p12").toFile())) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Listens on loopback only, with a backlog of 50 pending connections.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        // The four worker threads are daemons, so a running server does not keep the JVM alive.
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        // Loaded before start() so that the first /search request already sees the table.
        loadPlaces();
        server.start();
    }

    /** Starts the stand-in once per JVM (key store from -Dbackend.keystore) and empties its data. */
    public static synchronized Backend fresh() throws Exception {
        // dir is the folder holding the key store named by -Dbackend.keystore; sms.log is written
        // there. Later calls skip construction and only wipe the data.
        if (running == null) running = new Backend(Path.of(System.getProperty("backend.keystore")).getParent());
        running.clear();
        return running;
    }

    synchronized void clear() throws Exception {
        // Empties every record map and the session, challenge and SMS tables. places and nextId
        // are kept.
        for (Map<?, ?> m : List.of(accounts, shops, products, invoices, orders, meetRequests, media, sessions, challenges, devices, smsByPhone)) m.clear();
        messages.clear();
    }

    /**
     * Null when nothing was sent to that phone since the last clear().
     */
    public synchronized String lastSms(String phone) { return smsByPhone.get(phone); }

    /** The push token registered for a device, or null. */
    public synchronized String fcmToken(String deviceId) { JSONObject d = devices.get(deviceId); return d == null ? null : d.optString("token"); }

    // ---- seed -----------------------------------------------------------------------------------

    /** Seed file: {"vendor": {sub, email, name, phone}, "shop": {...shop fields}, "products": [...]}. */
    public synchronized void seed(Path file) throws Exception {
        // The seed goes through the same helpers as requests. The shop therefore needs a name, a
        // category and HH:mm opening and closing times, and each product needs a price, or a 400
        // Reply is thrown.
        JSONObject seed = new JSONObject(Files.readString(file));
        JSONObject v = seed.getJSONObject("vendor");
        // Without deviceId the vendor's device is "", so a Google sign-in with any real device id
        // gets an OTP challenge rather than a session.
        JSONObject vendor = newAccount(v.getString("sub"), v.optString("email"), v.getString("name"), v.getString("phone"), "VENDOR", v.optString("deviceId", ""));
        JSONObject shop = createShop(vendor, seed.getJSONObject("shop"));
        JSONArray items = seed.optJSONArray("products");
        if (items != null) for (int i = 0; i < items.length(); i++) createProduct(shop, items.getJSONObject(i));
    }

    private void loadPlaces() throws Exception {
        // The table is read from places.tsv under -Dbackend.dir, or under stubs/backend relative
        // to the working directory.
        for (String line : Files.readAllLines(Path.of(System.getProperty("backend.dir", "stubs/backend"), "places.tsv"))) {
            String[] p = line.split("\t");
            // Each line holds tab-separated name, pincode, latitude and longitude. Comment lines
            // and lines with any other field count are skipped. Coordinates stay strings, as
            // searchPlaces returns them.
            if (p.length == 4 && !line.startsWith("#")) places.add(new JSONObject().put("name", p[0]).put("pincode", p[1]).put("lat", p[2]).put("lon", p[3]));
        }
    }

    // ---- HTTP -----------------------------------------------------------------------------------

    static final class Reply extends RuntimeException {
        /**
         * The response a handler chooses. It is thrown as an exception so that checks inside
         * helpers such as shop() or staff() can end the request directly.
         */
        final int status; final String body;
        /**
         * The super arguments turn off stack traces and suppression, which keeps throwing cheap. A
         * null body becomes "", which handle() sends with no body at all.
         */
        Reply(int status, Object body) { super(null, null, false, false); this.status = status; this.body = body == null ? "" : body.toString(); }
    }

    /**
     * The message goes through JSONObject.quote, so quotes and backslashes in it are escaped into
     * valid JSON.
     */
    static Reply fail(int status, String message) { return new Reply(status, "{\"message\":" + JSONObject.quote(message) + "}"); }

    /**
     * The body is read outside the lock, and only routing holds it, so one slow upload does not
     * block other requests. A JSON key that is missing, a bad number or any other exception
     * becomes a 400 whose message carries the exception's text.
     */
    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            synchronized (this) { reply = route(ex, raw); }
        } catch (Reply r) { reply = r; } catch (Exception e) { reply = fail(400, "Bad request: " + e.getMessage()); }
        byte[] out;
        // A body starting with "media:" carries base64 image bytes from saveMedia. They are
        // decoded and sent raw as image/jpeg, whatever format was uploaded.
        if (reply.body.startsWith("media:")) {
            out = Base64.getDecoder().decode(reply.body.substring(6));
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        } else {
            out = reply.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        // With HttpExchange, a length of -1 means no response body; 204 replies and empty bodies
        // take that path.
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    /**
     * Routes that need no session come first: place search, media, sign-in, device approval,
     * web-billing pairing and scan polling, and the GET of one shop. Every later route needs a
     * known bearer token. Paths under /api/shops/{id} go last, after the account-level routes. The
     * exact /api/shops/nearby and /api/shops/mine checks come before the generic pattern, because
     * "nearby" is not digits and would otherwise give 404.
     */
    private Reply route(HttpExchange ex, byte[] raw) throws Exception {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String text = new String(raw, StandardCharsets.UTF_8);
        // Only bodies starting with "{" are parsed as JSON. Blank bodies and multipart uploads
        // give an empty object, so optString lookups return defaults.
        JSONObject body = text.isBlank() || !text.trim().startsWith("{") ? new JSONObject() : new JSONObject(text);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // A missing header, or one without the "Bearer " prefix, gives "", which matches no
        // session.
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        Matcher m;
        if (path.equals("/search")) return new Reply(200, searchPlaces(query.getOrDefault("q", "")));
        // An unknown media id does not match here and falls through to the session check, so a
        // caller without a token gets 401 rather than 404.
        if ((m = match("/media/(\\d+)\\.jpg", path)) != null && media.containsKey(id(m, 1))) return new Reply(200, "media:" + media.get(id(m, 1)).getString("data"));
        if (method.equals("POST") && path.equals("/api/auth/google")) return google(body);
        if (method.equals("POST") && path.equals("/api/auth/employee-login")) return employeeLogin(body);
        if (method.equals("POST") && path.equals("/api/auth/verify-device")) return verifyDevice(body);
        if (method.equals("POST") && path.equals("/api/web-billing/pair-codes")) return newPairCode();
        if (method.equals("GET") && path.equals("/api/web-billing/scans")) return deviceScans(query.getOrDefault("pairCode", ""));
        // matches() needs the whole path, so /api/shops/5/products does not stop here. Reading one
        // shop is public; writing it is handled further down.
        if (method.equals("GET") && (m = match("/api/shops/(\\d+)", path)) != null) return new Reply(200, shopView(shop(id(m, 1))));
        JSONObject me = token.isEmpty() || !sessions.containsKey(token) ? null : accounts.get(sessions.get(token));
        if (me == null) throw fail(401, "Your session expired. Please sign in again.");
        if (path.equals("/api/account/me")) return new Reply(200, accountView(me));
        if (method.equals("PUT") && path.equals("/api/account/role")) return switchRole(me, body);
        if (method.equals("PUT") && path.equals("/api/account/profile")) return saveProfile(me, body);
        if (method.equals("POST") && path.equals("/api/media")) return saveMedia(ex, raw);
        // The request body itself is stored, with accountId added; fcmToken later reads its
        // "token" field.
        if (method.equals("POST") && path.equals("/api/devices/fcm")) { devices.put(body.getString("deviceId"), body.put("accountId", me.getLong("id"))); return new Reply(204, null); }
        if (method.equals("POST") && path.equals("/api/referrals/apply")) return applyReferral(me, body.optString("code"));
        if (method.equals("POST") && path.equals("/api/web-billing/link")) return linkWebBilling(me, body);
        if (method.equals("POST") && path.equals("/api/web-billing/mobile-scans")) return mobileScan(me, body);
        if (method.equals("GET") && path.equals("/api/shops/nearby")) return nearby(query);
        if (method.equals("GET") && path.equals("/api/shops/mine")) return mine(me);
        if (method.equals("POST") && path.equals("/api/shops")) return new Reply(201, shopView(createShop(requireRole(me, "VENDOR"), body)));
        if (method.equals("GET") && path.equals("/api/meet-requests/mine")) return myMeetRequests(me);
        if (method.equals("GET") && path.equals("/api/delivery-orders/mine")) return myOrders(me);
        // Every remaining path must be /api/shops/{id} with an optional rest. shop() throws 404
        // for an unknown id before any role check runs.
        if ((m = match("/api/shops/(\\d+)(/.*)?", path)) == null) throw fail(404, "Not found");
        JSONObject shop = shop(id(m, 1));
        String rest = m.group(2) == null ? "" : m.group(2);
        // owner() confirms that the caller owns this shop. updateShop then edits mineOf(caller),
        // which is this shop because an owner can have only one.
        if (method.equals("PUT") && rest.isEmpty()) return new Reply(200, shopView(updateShop(owner(me, shop), body)));
        // Any signed-in account may list products; only the exact string "true" turns on the
        // in-stock filter.
        if (method.equals("GET") && rest.equals("/products")) return listProducts(shop, "true".equals(query.get("availableOnly")));
        // owner() is called only for its check; its result is not needed.
        if (method.equals("POST") && rest.equals("/products")) { owner(me, shop); return new Reply(201, productView(createProduct(shop, body))); }
        // matches() needs the whole rest, so "/products/12/view" does not reach this edit route.
        if ((m = match("/products/(\\d+)", rest)) != null && method.equals("PUT")) return updateProduct(staff(me, shop, "PURCHASE_ENTRY"), shop, id(m, 1), body);
        // Any signed-in account can bump the counter, including repeated views by the same
        // account.
        if ((m = match("/products/(\\d+)/view", rest)) != null && method.equals("POST")) { JSONObject p = product(shop, id(m, 1)); p.put("viewCount", p.getLong("viewCount") + 1); return new Reply(204, null); }
        if (method.equals("PUT") && rest.equals("/barcodes/assign")) return assignBarcode(staff(me, shop, "PURCHASE_ENTRY"), shop, body);
        // (.+) takes the whole rest of the path as the code, so a code with slashes is kept
        // entire.
        if ((m = match("/billing/product/(.+)", rest)) != null && method.equals("GET")) return new Reply(200, productView(byCode(staff(me, shop, "BILLER"), shop, m.group(1))));
        if (method.equals("POST") && rest.equals("/billing/invoices")) return createInvoice(staff(me, shop, "BILLER"), shop, body);
        if (method.equals("GET") && rest.equals("/billing/invoices/today")) return todayInvoices(staff(me, shop, "BILLER"), shop);
        if ((m = match("/billing/invoices/(\\d+)", rest)) != null && method.equals("GET")) return invoice(staff(me, shop, "BILLER"), shop, id(m, 1));
        // Any signed-in account may order; placeOrder checks the shop's delivery flag and the
        // customer's distance.
        if (method.equals("POST") && rest.equals("/delivery-orders")) return new Reply(201, placeOrder(me, shop, body));
        if (method.equals("GET") && rest.equals("/delivery-orders")) return staffOrders(me, shop);
        if ((m = match("/delivery-orders/(\\d+)/status", rest)) != null && method.equals("PUT")) return advanceOrder(me, shop, id(m, 1), body);
        // Any method other than POST reads the caller's thread.
        if (rest.equals("/chat")) return method.equals("POST") ? postChat(me, shop, body) : readChat(me, shop);
        if (method.equals("POST") && rest.equals("/meet-requests")) return meetRequest(me, shop);
        if (method.equals("POST") && rest.equals("/ratings")) return rate(me, shop, body);
        // Methods other than POST list employees; both need the owner.
        if (rest.equals("/employees")) return method.equals("POST") ? addEmployee(owner(me, shop), shop, body) : listEmployees(owner(me, shop), shop);
        if (rest.equals("/kyc")) return method.equals("POST") ? submitKyc(owner(me, shop), shop, body) : new Reply(200, kyc(owner(me, shop), shop));
        throw fail(404, "Not found");
    }

    /**
     * The pattern is compiled on each call and must match the whole input; null means no match.
     */
    static Matcher match(String regex, String path) throws Exception { Matcher m = Pattern.compile(regex).matcher(path); return m.matches() ? m : null; }
    /**
     * A number too large for long throws NumberFormatException, which handle() turns into a 400.
     */
    static long id(Matcher m, int group) throws Exception { return Long.parseLong(m.group(group)); }

    /**
     * Values are URL-decoded but keys are not. Pairs with no "=" or an empty key are dropped, and
     * a repeated key keeps its last value. For example, "q=new%20delhi&radiusKm=3" gives q="new
     * delhi" and radiusKm="3".
     */
    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    long newId() throws Exception { return nextId++; }
    /**
     * Each digit is drawn separately from SecureRandom, so the result may start with 0.
     */
    String digits(int n) throws Exception { StringBuilder b = new StringBuilder(); for (int i = 0; i < n; i++) b.append(random.nextInt(10)); return b.toString(); }
    static String now() throws Exception { return String.valueOf(System.currentTimeMillis()); }

    // ---- accounts and sign-in --------------------------------------------------------------------

    JSONObject newAccount(String sub, String email, String name, String phone, String role, String deviceId) throws Exception {
        String code;
        do code = digits(6); while (accountByReferral(code) != null || code.startsWith("0"));
        JSONObject a = new JSONObject().put("id", newId()).put("googleSub", sub).put("email", email).put("name", name).put("phone", phone)
                .put("role", role).put("deviceId", deviceId).put("referralCode", code).put("profileImageUrl", "").put("employee", false);
        accounts.put(a.getLong("id"), a);
        return a;
    }

    /**
     * A linear scan over all accounts. Employee accounts have no referralCode, so optString gives
     * "" for them and they never match a real code.
     */
    JSONObject accountByReferral(String code) throws Exception {
        for (JSONObject a : accounts.values()) if (code.equals(a.optString("referralCode"))) return a;
        return null;
    }

    /**
     * Each sign-in adds a new random token and leaves older tokens valid; only verifyDevice drops
     * them. Employees get their shop id in the reply instead of an email, and agent is always
     * false here.
     */
    JSONObject session(JSONObject a) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, a.getLong("id"));
        JSONObject out = new JSONObject().put("accessToken", token).put("name", a.getString("name")).put("role", a.getString("role"))
                .put("employee", a.getBoolean("employee")).put("agent", false);
        // getLong requires an employee account to carry shopId, which addEmployee always sets.
        if (a.getBoolean("employee")) out.put("employeeShopId", a.getLong("shopId"));
        else out.put("email", a.optString("email"));
        return out;
    }

    /** The id token is read as a JWT; its signature is not checked (a stand-in for Google's check). */
    private Reply google(JSONObject body) throws Exception {
        // The middle segment of the dotted token is base64url-decoded and parsed as JSON claims. A
        // token with fewer than two segments, or claims with no sub, gives 401.
        String[] parts = body.optString("idToken").split("\\.");
        if (parts.length < 2) throw fail(401, "Invalid Google account token");
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        String sub = claims.optString("sub"), deviceId = body.optString("deviceId");
        if (sub.isBlank()) throw fail(401, "Invalid Google account token");
        JSONObject account = null;
        // The scan keeps the last account with this sub; newAccount runs only when none is found,
        // so at most one exists.
        for (JSONObject a : accounts.values()) if (sub.equals(a.optString("googleSub"))) account = a;
        // An unknown sub registers a new account. Spaces, parentheses and hyphens are removed from
        // the phone first, so "+91 (98) 765-43210" becomes "+919876543210" and passes the 10 to 15
        // digit check.
        if (account == null) {
            String phone = body.optString("phone").replaceAll("[\\s()-]", "");
            if (phone.isEmpty()) throw fail(400, "A mobile number is needed to create your account");
            if (!phone.matches("\\+?[0-9]{10,15}")) throw fail(400, "Enter a valid mobile number");
            // Any value other than "VENDOR", or none, makes a USER account.
            String role = "VENDOR".equals(body.optString("role")) ? "VENDOR" : "USER";
            // The body's name comes first, then the token's name claim, then "Neighbour".
            String name = body.optString("name", claims.optString("name", "Neighbour"));
            // A referralCode key that is present but unknown, even an empty one, refuses
            // registration with 400 rather than being ignored.
            JSONObject referrer = body.has("referralCode") ? accountByReferral(body.getString("referralCode")) : null;
            if (body.has("referralCode") && referrer == null) throw fail(400, "Unknown referral code");
            account = newAccount(sub, claims.optString("email"), name, phone, role, deviceId);
            if (referrer != null) account.put("referredBy", referrer.getLong("id"));
            // A brand-new account gets a session at once; its device is recorded and no OTP is
            // asked.
            return new Reply(200, session(account));
        }
        // A known account on a different device gets a 202 challenge and no session, until
        // verifyDevice accepts the OTP.
        if (!deviceId.equals(account.optString("deviceId"))) return challenge(account, deviceId);
        return new Reply(200, session(account));
    }

    /** A new device on a known account: a 6-digit OTP goes by SMS to the account's phone, or for an employee to the shop owner's. */
    private Reply challenge(JSONObject account, String deviceId) throws Exception {
        // An employee's code goes to the phone of the owner of the employee's shop, found through
        // shopId, then ownerId, then that account's phone.
        JSONObject holder = account.getBoolean("employee") ? accounts.get(shops.get(account.getLong("shopId")).getLong("ownerId")) : account;
        String id = UUID.randomUUID().toString(), otp = digits(6), phone = holder.getString("phone");
        challenges.put(id, new JSONObject().put("accountId", account.getLong("id")).put("otp", otp).put("deviceId", deviceId));
        sendSms(phone, "Your RoadsideStore code is " + otp + ". It approves a new device.");
        // Every character except the last four is starred. For example, "+919876543210" (13
        // characters) becomes nine stars followed by "3210"; a phone of four characters or fewer
        // is shown unmasked.
        String masked = phone.length() > 4 ? "*".repeat(phone.length() - 4) + phone.substring(phone.length() - 4) : phone;
        return new Reply(202, new JSONObject().put("challengeId", id).put("maskedPhone", masked));
    }

    /** SMS gateway stand-in: the message is kept for the phone and appended to sms.log. */
    void sendSms(String phone, String text) throws Exception {
        // A failure to write the log is ignored, so a sign-in never fails because of sms.log.
        smsByPhone.put(phone, text);
        try {
            Files.writeString(dir.resolve("sms.log"), phone + "\t" + text + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {}
    }

    private Reply verifyDevice(JSONObject body) throws Exception {
        // A wrong OTP keeps the challenge, so the user can retry; the correct one removes it, so
        // each code approves one device only.
        JSONObject c = challenges.get(body.optString("challengeId"));
        if (c == null) throw fail(400, "This approval request has expired. Sign in again.");
        if (!c.getString("otp").equals(body.optString("otp"))) throw fail(400, "Incorrect OTP. Check the SMS and try again.");
        challenges.remove(body.getString("challengeId"));
        JSONObject account = accounts.get(c.getLong("accountId"));
        // The new device replaces the old one. Every session of the account is then dropped before
        // a fresh one is issued, which signs the previous device out.
        account.put("deviceId", c.getString("deviceId"));
        sessions.values().removeIf(id -> id == account.optLong("id"));
        return new Reply(200, session(account));
    }

    /** An employee's first device is kept; another one needs the OTP that challenge() sends. */
    private Reply employeeLogin(JSONObject body) throws Exception {
        // The username is matched case-insensitively and the password exactly. addEmployee stores
        // no deviceId, so optString falls back to the current device on first sign-in, and that
        // device is then kept.
        String deviceId = body.optString("deviceId");
        for (JSONObject a : accounts.values())
            if (a.getBoolean("employee") && a.getString("username").equalsIgnoreCase(body.optString("username"))
                    && a.getString("password").equals(body.optString("password"))) {
                if (!a.optString("deviceId", deviceId).equals(deviceId)) return challenge(a, deviceId);
                // put returns the account itself, so the session is built from the updated record.
                return new Reply(200, session(a.put("deviceId", deviceId)));
            }
        throw fail(401, "Wrong username or password");
    }

    /**
     * Only these fields leave the server, so googleSub, deviceId and referredBy are never sent.
     */
    JSONObject accountView(JSONObject a) throws Exception {
        return new JSONObject().put("id", a.getLong("id")).put("name", a.getString("name")).put("email", a.optString("email"))
                .put("phone", a.optString("phone")).put("role", a.getString("role")).put("profileImageUrl", a.optString("profileImageUrl"))
                .put("referralCode", a.optString("referralCode"));
    }

    private Reply switchRole(JSONObject me, JSONObject body) throws Exception {
        String role = body.optString("role");
        // Employees are refused before the role value is even checked.
        if (me.getBoolean("employee")) throw fail(403, "Employees cannot switch account mode");
        if (!role.equals("USER") && !role.equals("VENDOR")) throw fail(400, "Role must be USER or VENDOR");
        me.put("role", role);
        return new Reply(200, accountView(me));
    }

    private Reply saveProfile(JSONObject me, JSONObject body) throws Exception {
        // Unlike sign-in, the phone is not stripped of spaces here, so "+91 98765 43210" is
        // refused. A missing profileImageUrl keeps the current one.
        String name = body.optString("name").trim(), phone = body.optString("phone");
        if (name.length() < 2) throw fail(400, "Enter your full name");
        if (!phone.matches("\\+?[0-9]{10,15}")) throw fail(400, "Enter a valid mobile number");
        me.put("name", name).put("phone", phone).put("profileImageUrl", body.optString("profileImageUrl", me.optString("profileImageUrl")));
        return new Reply(200, accountView(me));
    }

    /** Multipart upload: the "file" part is stored and served back at the returned url. */
    private Reply saveMedia(HttpExchange ex, byte[] raw) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = type == null ? null : Pattern.compile("boundary=(.+)").matcher(type);
        if (b == null || !b.find()) throw fail(400, "Expected a multipart upload");
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets. That lets
        // copyOfRange cut the raw bytes at the positions found in the text.
        String latin = new String(raw, StandardCharsets.ISO_8859_1), boundary = "--" + b.group(1);
        int part = latin.indexOf("name=\"file\""), start = latin.indexOf("\r\n\r\n", part) + 4, end = latin.indexOf("\r\n" + boundary, start);
        // indexOf returns -1 when the blank line is absent, so start is 3 in that case, which is
        // why the test is start < 4.
        if (part < 0 || start < 4 || end < 0) throw fail(400, "No file in the upload");
        long id = newId();
        byte[] file = java.util.Arrays.copyOfRange(raw, start, end);
        media.put(id, new JSONObject().put("data", Base64.getEncoder().encodeToString(file)));
        // The returned path is relative; route() serves it back through the /media route without a
        // session.
        return new Reply(201, new JSONObject().put("url", "/media/" + id + ".jpg"));
    }

    /**
     * The checks run in order: an unknown code gives 404, the caller's own code 400, an existing
     * referrer 409. A code used at registration also sets referredBy, so a later apply is refused.
     */
    private Reply applyReferral(JSONObject me, String code) throws Exception {
        JSONObject referrer = accountByReferral(code);
        if (referrer == null) throw fail(404, "Unknown referral code");
        if (referrer.getLong("id") == me.getLong("id")) throw fail(400, "You cannot use your own referral code");
        if (me.has("referredBy")) throw fail(409, "A referral is already applied to this account");
        me.put("referredBy", referrer.getLong("id"));
        return new Reply(200, new JSONObject().put("applied", true).put("referrer", referrer.getString("name")));
    }

    static JSONObject requireRole(JSONObject me, String role) throws Exception {
        // For example, a USER calling a VENDOR route reads "Only a vendor account can do this".
        if (!role.equals(me.getString("role"))) throw fail(403, "Only a " + role.toLowerCase(Locale.ROOT) + " account can do this");
        return me;
    }

    // ---- shops and products -----------------------------------------------------------------------

    JSONObject shop(long id) throws Exception {
        JSONObject s = shops.get(id);
        if (s == null) throw fail(404, "Store not found");
        return s;
    }

    /** The shop's owner. */
    static JSONObject owner(JSONObject me, JSONObject shop) throws Exception {
        // Employees are always refused, even for their own shop.
        if (me.getBoolean("employee") || me.getLong("id") != shop.getLong("ownerId")) throw fail(403, "Only the store owner can do this");
        return me;
    }

    /** The owner, or an employee of this shop in the given role. */
    static JSONObject staff(JSONObject me, JSONObject shop, String role) throws Exception {
        // An employee passes only for their own shop and only in exactly the named role, so a
        // PACKER cannot bill. The owner passes for every role.
        if (me.getBoolean("employee") ? me.getLong("shopId") == shop.getLong("id") && role.equals(me.getString("role"))
                : me.getLong("id") == shop.getLong("ownerId")) return me;
        throw fail(403, "You do not have access to this store");
    }

    /**
     * updateShop copies these as strings, and any field missing from the body becomes "".
     */
    private static final String[] SHOP_FIELDS = {"name", "category", "subcategory", "address", "contactPhone", "description", "imageUrl",
            "openingTime", "closingTime", "paymentModes"};

    JSONObject createShop(JSONObject owner, JSONObject body) throws Exception {
        // One shop per owner: a second create gives 409.
        for (JSONObject s : shops.values()) if (s.getLong("ownerId") == owner.getLong("id")) throw fail(409, "You already have a store");
        JSONObject shop = new JSONObject().put("id", newId()).put("ownerId", owner.getLong("id")).put("plan", "FREE")
                .put("averageRating", 0.0).put("ratingCount", 0).put("kycStatus", "NOT_SUBMITTED").put("webBillingDevice", "");
        // The shop goes into the map before updateShop because updateShop finds it through mineOf.
        // If validation throws, the shop is removed, so no half-made shop remains.
        shops.put(shop.getLong("id"), shop);
        // When latitude is absent, both coordinates are written into the request body as 0.
        try { return updateShop(owner, body.has("latitude") ? body : body.put("latitude", 0).put("longitude", 0)); }
        catch (Reply r) { shops.remove(shop.getLong("id")); throw r; }
    }

    JSONObject mineOf(JSONObject owner) throws Exception {
        for (JSONObject s : shops.values()) if (s.getLong("ownerId") == owner.getLong("id")) return s;
        return null;
    }

    /**
     * Every save replaces the whole shop. Text fields not sent become "", both delivery flags
     * become false and missing coordinates become 0. plan, ratings and kycStatus are not touched.
     */
    JSONObject updateShop(JSONObject owner, JSONObject body) throws Exception {
        JSONObject shop = mineOf(owner);
        String name = body.optString("name").trim(), category = body.optString("category");
        if (name.length() < 2) throw fail(400, "Enter the store name");
        if (category.isBlank()) throw fail(400, "Choose a category");
        // Times must be 24-hour HH:mm: "09:30" and "23:59" pass, while "9:30" and "24:00" are
        // refused.
        for (String t : new String[]{"openingTime", "closingTime"})
            if (!body.optString(t).matches("([01][0-9]|2[0-3]):[0-5][0-9]")) throw fail(400, "Times are HH:mm");
        for (String f : SHOP_FIELDS) shop.put(f, body.optString(f, ""));
        shop.put("deliveryAvailable", body.optBoolean("deliveryAvailable")).put("liveTracking", body.optBoolean("liveTracking"))
                .put("latitude", body.optDouble("latitude", 0)).put("longitude", body.optDouble("longitude", 0)).put("locationUpdatedAt", System.currentTimeMillis());
        return shop;
    }

    /** A shop is open from its opening time until its closing time (past midnight when closing comes first). */
    static boolean openNow(JSONObject shop) throws Exception {
        // For example, opening 22:00 and closing 02:00 means open is not before close, so the shop
        // counts as open from 22:00 and before 02:00. Equal times count as open all day.
        LocalTime open = LocalTime.parse(shop.getString("openingTime")), close = LocalTime.parse(shop.getString("closingTime")), now = LocalTime.now();
        return open.isBefore(close) ? !now.isBefore(open) && now.isBefore(close) : !now.isBefore(open) || now.isBefore(close);
    }

    JSONObject shopView(JSONObject s) throws Exception {
        // The toString round trip makes a copy, so removing webBillingDevice leaves the stored
        // shop unchanged. locationFresh needs liveTracking and a save less than 15 minutes (900000
        // ms) ago.
        JSONObject out = new JSONObject(s.toString()).put("openNow", openNow(s)).put("freeDailyBills", FREE_DAILY_BILLS)
                .put("locationFresh", s.optBoolean("liveTracking") && System.currentTimeMillis() - s.getLong("locationUpdatedAt") < 15 * 60_000);
        out.remove("webBillingDevice");
        return out;
    }

    private Reply mine(JSONObject me) throws Exception {
        JSONObject shop = mineOf(me);
        if (shop == null) throw fail(404, "You have not created a store yet");
        return new Reply(200, shopView(shop));
    }

    static double km(double lat1, double lon1, double lat2, double lon2) throws Exception {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        // This is the haversine formula on a sphere of radius 6371 km, giving the great-circle
        // distance in km.
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Reply nearby(Map<String, String> q) throws Exception {
        // latitude and longitude are required; a missing one makes parseDouble throw, which gives
        // a 400.
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        double radius = Double.parseDouble(q.getOrDefault("radiusKm", "5"));
        String category = q.getOrDefault("category", ""), text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject s : shops.values()) {
            double d = km(lat, lon, s.getDouble("latitude"), s.getDouble("longitude"));
            // Shops farther than radiusKm (default 5), or outside a non-blank category, are
            // skipped. The category must match exactly.
            if (d > radius || (!category.isBlank() && !category.equals(s.getString("category")))) continue;
            JSONArray featured = new JSONArray();
            boolean productMatch = false;
            for (JSONObject p : products.values())
                if (p.getLong("shopId") == s.getLong("id") && p.optBoolean("available", true) && p.getDouble("availableQuantity") > 0) {
                    featured.put(productView(p));
                    productMatch |= p.getString("name").toLowerCase(Locale.ROOT).contains(text);
                }
            // Search text keeps a shop when its name or any featured product name contains it,
            // ignoring case; empty text keeps every shop in range.
            if (!text.isEmpty() && !s.getString("name").toLowerCase(Locale.ROOT).contains(text) && !productMatch) continue;
            // Distance is rounded to 3 places, so 1.23456 km becomes 1.235.
            found.add(shopView(s).put("distanceKm", Math.round(d * 1000) / 1000.0).put("featuredProducts", featured));
        }
        // The list is sorted nearest first.
        found.sort((a, b) -> Double.compare(a.optDouble("distanceKm"), b.optDouble("distanceKm")));
        return new Reply(200, new JSONArray(found));
    }

    private static final String[] PRODUCT_FIELDS = {"name", "description", "unit", "imageUrl", "category", "subcategory"};
    /**
     * fillProduct stores these as BigDecimal, which effectivePrice and priceLines cast to.
     */
    private static final String[] PRODUCT_NUMBERS = {"price", "buyingPrice", "discountPercent", "availableQuantity", "notifyQuantity", "gstRate"};

    JSONObject createProduct(JSONObject shop, JSONObject body) throws Exception {
        if (!body.has("price")) throw fail(400, "Enter the selling price");
        // This counts the products this shop already has; a count of 2 gives the new product the
        // number 003.
        long count = products.values().stream().filter(p -> p.optLong("shopId") == shop.optLong("id")).count();
        // The prefix is the first two letters of the shop name in upper case, padded with X. "7
        // Star Mart" gives "ST", and "A1" gives "AX".
        String prefix = (shop.getString("name").replaceAll("[^A-Za-z]", "") + "XX").substring(0, 2).toUpperCase(Locale.ROOT);
        JSONObject p = new JSONObject().put("id", newId()).put("shopId", shop.getLong("id")).put("productCode", String.format(Locale.ROOT, "%s%03d", prefix, count + 1))
                .put("viewCount", 0).put("averageRating", 0.0).put("ratingCount", 0).put("monthlyPurchaseCount", 0);
        products.put(p.getLong("id"), p);
        // The unit defaults to "item" when not sent; this writes into the request body.
        fillProduct(p, body.has("unit") ? body : body.put("unit", "item"));
        if (body.has("barcode")) p.put("barcode", body.getString("barcode"));
        return p;
    }

    /** Checks every field first, so a refused edit changes nothing. */
    static void fillProduct(JSONObject p, JSONObject body) throws Exception {
        Map<String, BigDecimal> numbers = new HashMap<>();
        for (String f : PRODUCT_NUMBERS) {
            // Non-numeric text makes BigDecimal throw NumberFormatException, which handle() turns
            // into a 400.
            BigDecimal v = new BigDecimal(body.optString(f, p.has(f) ? p.get(f).toString() : "0"));
            if (v.signum() < 0) throw fail(400, f + " cannot be negative");
            numbers.put(f, v);
        }
        // Price must be strictly positive; other numbers may be zero.
        if (numbers.get("price").signum() <= 0) throw fail(400, "Selling price must be above zero");
        if (numbers.get("discountPercent").compareTo(new BigDecimal("100")) > 0) throw fail(400, "Discount must be between 0 and 100");
        for (String f : PRODUCT_FIELDS) if (body.has(f)) p.put(f, body.isNull(f) ? JSONObject.NULL : body.getString(f));
        for (Map.Entry<String, BigDecimal> e : numbers.entrySet()) p.put(e.getKey(), e.getValue());
        p.put("available", body.optBoolean("available", p.optBoolean("available", true))).put("trending", body.optBoolean("trending", p.optBoolean("trending")));
    }

    static BigDecimal effectivePrice(JSONObject p) throws Exception {
        BigDecimal price = (BigDecimal) p.get("price");
        // The discount is rounded to 2 places before it is subtracted. Price 99.99 with 15% gives
        // 1499.85 / 100 = 14.9985, rounded to 15.00, so the effective price is 84.99.
        return price.subtract(price.multiply((BigDecimal) p.get("discountPercent")).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The view is a copy, so adding effectivePrice does not change the stored product.
     */
    static JSONObject productView(JSONObject p) throws Exception { return new JSONObject(p.toString()).put("effectivePrice", effectivePrice(p)); }

    JSONObject product(JSONObject shop, long id) throws Exception {
        JSONObject p = products.get(id);
        // A product of another shop gives the same 404 as an unknown id.
        if (p == null || p.getLong("shopId") != shop.getLong("id")) throw fail(404, "Product not found");
        return p;
    }

    private Reply listProducts(JSONObject shop, boolean availableOnly) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject p : products.values())
            if (p.getLong("shopId") == shop.getLong("id") && (!availableOnly || p.optBoolean("available", true) && p.getDouble("availableQuantity") > 0)) out.put(productView(p));
        return new Reply(200, out);
    }

    /**
     * staff() in route() has already checked the caller, so me is only the checked caller. A
     * refused edit leaves the product unchanged, because fillProduct checks everything before
     * writing.
     */
    private Reply updateProduct(JSONObject me, JSONObject shop, long id, JSONObject body) throws Exception {
        JSONObject p = product(shop, id);
        fillProduct(p, body);
        return new Reply(200, productView(p));
    }

    private Reply assignBarcode(JSONObject me, JSONObject shop, JSONObject body) throws Exception {
        JSONObject p = product(shop, body.getLong("productId"));
        String code = body.optString("code").trim();
        if (code.isEmpty()) throw fail(400, "Scan a barcode");
        // The code must not equal, ignoring case, any other product's barcode or product code in
        // this shop. Re-assigning the product's own code is allowed.
        for (JSONObject other : products.values())
            if (other.getLong("shopId") == shop.getLong("id") && other != p && (code.equalsIgnoreCase(other.optString("barcode")) || code.equalsIgnoreCase(other.getString("productCode"))))
                throw fail(409, "This barcode already belongs to " + other.getString("name"));
        p.put("barcode", code);
        return new Reply(200, productView(p));
    }

    JSONObject byCode(JSONObject me, JSONObject shop, String code) throws Exception {
        // The first match in insertion order wins, either by product code or by barcode, ignoring
        // case.
        for (JSONObject p : products.values())
            if (p.getLong("shopId") == shop.getLong("id") && (code.equalsIgnoreCase(p.getString("productCode")) || code.equalsIgnoreCase(p.optString("barcode")))) return p;
        throw fail(404, "No product with code " + code);
    }

    // ---- billing ---------------------------------------------------------------------------------

    /** Lines at the effective price: each line rounded to 2 places, CGST and SGST each line × rate / 200. */
    JSONObject priceLines(JSONObject shop, JSONArray items) throws Exception {
        if (items == null || items.length() == 0) throw fail(400, "Add at least one product");
        JSONArray lines = new JSONArray();
        BigDecimal sub = new BigDecimal("0.00"), half = new BigDecimal("0.00");
        Map<Long, BigDecimal> wanted = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // The quantity is read through its text, so 2, 1.5 and "1.5" all work, and fractional
            // quantities are allowed.
            BigDecimal qty = new BigDecimal(item.get("quantity").toString());
            if (qty.signum() <= 0) throw fail(400, "Quantities must be above zero");
            // The LinkedHashMap keeps lines in the order each product first appears.
            wanted.merge(item.getLong("productId"), qty, BigDecimal::add);
        }
        for (Map.Entry<Long, BigDecimal> e : wanted.entrySet()) {
            JSONObject p = product(shop, e.getKey());
            // Stock is checked against the merged quantity, so splitting an order across several
            // lines does not bypass it.
            if (((BigDecimal) p.get("availableQuantity")).compareTo(e.getValue()) < 0) throw fail(409, "Only " + p.get("availableQuantity") + " of " + p.getString("name") + " in stock");
            BigDecimal price = effectivePrice(p), line = price.multiply(e.getValue()).setScale(2, RoundingMode.HALF_UP);
            BigDecimal gst = line.multiply((BigDecimal) p.get("gstRate")).divide(new BigDecimal("200"), 2, RoundingMode.HALF_UP);
            sub = sub.add(line); half = half.add(gst);
            lines.put(new JSONObject().put("productId", e.getKey()).put("productName", p.getString("name")).put("quantity", e.getValue())
                    .put("unitPrice", price).put("lineTotal", line).put("gstRate", p.get("gstRate")));
        }
        return new JSONObject().put("items", lines).put("subtotal", sub).put("cgst", half).put("sgst", half).put("gst", half.add(half)).put("total", sub.add(half).add(half));
    }

    /**
     * Runs only after priceLines has passed, so each subtraction stays at or above zero.
     * monthlyPurchaseCount starts as the int 0, hence the conversion through its text.
     */
    void takeStock(JSONObject shop, JSONArray lines) throws Exception {
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.getJSONObject(i), p = product(shop, l.getLong("productId"));
            BigDecimal qty = (BigDecimal) l.get("quantity");
            p.put("availableQuantity", ((BigDecimal) p.get("availableQuantity")).subtract(qty));
            p.put("monthlyPurchaseCount", new BigDecimal(p.get("monthlyPurchaseCount").toString()).add(qty));
        }
    }

    private Reply createInvoice(JSONObject me, JSONObject shop, JSONObject body) throws Exception {
        String today = LocalDate.now().toString();
        // Bills are counted per shop for today's date on the server clock. On FREE, the 21st bill
        // of the day gets 402, and the message starts with UPGRADE_REQUIRED.
        long billsToday = invoices.values().stream().filter(i -> i.optLong("shopId") == shop.optLong("id") && i.optString("day").equals(today)).count();
        if ("FREE".equals(shop.getString("plan")) && billsToday >= FREE_DAILY_BILLS)
            throw fail(402, "UPGRADE_REQUIRED: The free plan allows " + FREE_DAILY_BILLS + " bills a day. Upgrade to Growth for unlimited billing.");
        // Anything other than HOME_DELIVERY is treated as a walk-in sale.
        String fulfillment = "HOME_DELIVERY".equals(body.optString("fulfillmentType")) ? "HOME_DELIVERY" : "WALK_IN";
        // Home delivery needs an address of at least 5 characters after trimming, and a phone that
        // is valid once spaces, parentheses and hyphens are removed.
        if (fulfillment.equals("HOME_DELIVERY") && (body.optString("deliveryAddress").trim().length() < 5 || !body.optString("contactPhone").replaceAll("[\\s()-]", "").matches("\\+?[0-9]{10,15}")))
            throw fail(400, "Home delivery needs the customer's address and mobile number");
        JSONObject invoice = priceLines(shop, body.optJSONArray("items"));
        takeStock(shop, invoice.getJSONArray("items"));
        // Numbers count every earlier invoice of this shop, not only today's, so shop 3's twelfth
        // invoice is INV-3-00012.
        long number = invoices.values().stream().filter(i -> i.optLong("shopId") == shop.optLong("id")).count() + 1;
        invoice.put("id", newId()).put("shopId", shop.getLong("id")).put("day", today).put("invoiceNumber", String.format(Locale.ROOT, "INV-%d-%05d", shop.getLong("id"), number))
                .put("paymentMode", "UPI".equals(body.optString("paymentMode")) ? "UPI" : "CASH").put("fulfillmentType", fulfillment)
                .put("customerName", body.optString("customerName", "")).put("createdAt", System.currentTimeMillis());
        invoices.put(invoice.getLong("id"), invoice);
        if (fulfillment.equals("HOME_DELIVERY")) {
            // A delivery bill also creates an OFFLINE order that copies the invoice. It gets its
            // own id, no customerId and no deliveryOtp, so advanceOrder asks no OTP for it. Its
            // number reuses the invoice's, so INV-3-00012 gives ORD-3-00012.
            JSONObject order = new JSONObject(invoice.toString()).put("id", newId()).put("source", "OFFLINE").put("status", "ACCEPTED")
                    .put("shopName", shop.getString("name")).put("deliveryAddress", body.getString("deliveryAddress").trim())
                    .put("contactPhone", body.getString("contactPhone").replaceAll("[\\s()-]", "")).put("distanceKm", 0).put("deliveryCharge", 0)
                    .put("orderNumber", "ORD-" + invoice.getString("invoiceNumber").substring(4)).put("updatedAt", System.currentTimeMillis());
            orders.put(order.getLong("id"), order);
        }
        return new Reply(201, invoice);
    }

    private Reply todayInvoices(JSONObject me, JSONObject shop) throws Exception {
        JSONArray out = new JSONArray();
        String today = LocalDate.now().toString();
        // Only this shop's invoices dated today by the server clock are listed.
        for (JSONObject i : invoices.values()) if (i.getLong("shopId") == shop.getLong("id") && i.getString("day").equals(today)) out.put(i);
        return new Reply(200, out);
    }

    private Reply invoice(JSONObject me, JSONObject shop, long id) throws Exception {
        JSONObject i = invoices.get(id);
        if (i == null || i.getLong("shopId") != shop.getLong("id")) throw fail(404, "Invoice not found");
        return new Reply(200, i);
    }

    // ---- web billing (the web billing device is another program; it asks for a pairing code here) ----

    private Reply newPairCode() throws Exception {
        // The code is the 32 hex characters of a random UUID followed by 4 random digits, 36
        // characters in all. The UUID text is lower case.
        String code = UUID.randomUUID().toString().replace("-", "") + digits(4);
        // shopId 0 marks a device that is not linked yet, since no shop has id 0.
        devices.put("web:" + code, new JSONObject().put("shopId", 0).put("scans", new JSONArray()));
        return new Reply(201, new JSONObject().put("pairCode", code));
    }

    private Reply linkWebBilling(JSONObject me, JSONObject body) throws Exception {
        // The code is lowercased, so a code typed in upper case still finds the lowercase entry.
        JSONObject device = devices.get("web:" + body.optString("pairCode").toLowerCase(Locale.ROOT));
        if (device == null) throw fail(404, "This web billing code is not valid. Reload the web page and scan again.");
        JSONObject shop = shop(body.getLong("shopId"));
        // A BILLER of this shop, or its owner, may link; the call is made only for its check.
        staff(me, shop, "BILLER");
        device.put("shopId", shop.getLong("id"));
        // The shop keeps only its latest device. An earlier device keeps its shopId but no longer
        // gets scans, because mobileScan looks up the device through the shop.
        shop.put("webBillingDevice", body.getString("pairCode").toLowerCase(Locale.ROOT));
        return new Reply(200, new JSONObject().put("linked", true));
    }

    private Reply mobileScan(JSONObject me, JSONObject body) throws Exception {
        JSONObject shop = shop(body.getLong("shopId"));
        staff(me, shop, "BILLER");
        JSONObject device = devices.get("web:" + shop.optString("webBillingDevice"));
        // Without a linked device, the scan is answered with routed=false and status 200 rather
        // than an error.
        if (device == null || device.getLong("shopId") != shop.getLong("id")) return new Reply(200, new JSONObject().put("routed", false));
        device.getJSONArray("scans").put(body.getString("code"));
        return new Reply(200, new JSONObject().put("routed", true));
    }

    /**
     * The queue is returned and then replaced with an empty one, so each scan is delivered once.
     * The code is not lowercased here, unlike in linkWebBilling.
     */
    private Reply deviceScans(String pairCode) throws Exception {
        JSONObject device = devices.get("web:" + pairCode);
        if (device == null) throw fail(404, "Unknown device");
        JSONArray scans = device.getJSONArray("scans");
        device.put("scans", new JSONArray());
        return new Reply(200, new JSONObject().put("shopId", device.getLong("shopId")).put("scans", scans));
    }

    // ---- delivery orders ----------------------------------------------------------------------------

    /** 40 up to 1 km, then 20 more for each further km, up to 5 km; null past 5 km. */
    static Integer deliveryCharge(double km) throws Exception {
        if (km > 5) return null;
        return 40 + 20 * (int) Math.max(0, Math.ceil(km) - 1);
    }

    private JSONObject placeOrder(JSONObject me, JSONObject shop, JSONObject body) throws Exception {
        // Checks run in order: delivery offered, address and phone, coordinates sent, distance,
        // then prices and stock. The phone is not stripped here, unlike a delivery bill.
        if (!shop.optBoolean("deliveryAvailable")) throw fail(400, "Home delivery is not available from this store");
        String address = body.optString("deliveryAddress").trim(), phone = body.optString("contactPhone");
        if (address.length() < 5 || !phone.matches("\\+?[0-9]{10,15}")) throw fail(400, "Enter delivery address and valid mobile number");
        if (!body.has("deliveryLatitude") || !body.has("deliveryLongitude")) throw fail(400, "Current location is required to calculate delivery distance");
        double km = km(shop.getDouble("latitude"), shop.getDouble("longitude"), body.getDouble("deliveryLatitude"), body.getDouble("deliveryLongitude"));
        Integer charge = deliveryCharge(km);
        if (charge == null) throw fail(400, "Delivery is available only within 5 km of the store");
        JSONObject order = priceLines(shop, body.optJSONArray("items"));
        // Stock is taken when the order is placed, not when it is delivered.
        takeStock(shop, order.getJSONArray("items"));
        // The stored distance is rounded to 2 places, while the charge uses the unrounded value.
        BigDecimal distance = BigDecimal.valueOf(km).setScale(2, RoundingMode.HALF_UP);
        order.put("id", newId()).put("shopId", shop.getLong("id")).put("shopName", shop.getString("name")).put("customerId", me.getLong("id"))
                .put("customerName", me.getString("name")).put("deliveryAddress", address).put("contactPhone", phone).put("source", "ONLINE")
                .put("status", "ACCEPTED").put("distanceKm", distance).put("deliveryCharge", charge).put("deliveryOtp", digits(6))
                .put("total", ((BigDecimal) order.get("total")).add(BigDecimal.valueOf(charge)))
                .put("orderNumber", String.format(Locale.ROOT, "ORD-%d-%05d", shop.getLong("id"), orders.size() + 1)).put("updatedAt", System.currentTimeMillis());
        orders.put(order.getLong("id"), order);
        return order;
    }

    /**
     * This returns a copy without the delivery OTP, so staff cannot finish an online delivery
     * without asking the shopper.
     */
    static JSONObject staffView(JSONObject order) throws Exception { JSONObject out = new JSONObject(order.toString()); out.remove("deliveryOtp"); return out; }

    private Reply staffOrders(JSONObject me, JSONObject shop) throws Exception {
        // The owner sees every order of the shop. Employees see only their step: a PACKER sees
        // ACCEPTED, DELIVERY sees READY_FOR_DELIVERY and OUT_FOR_DELIVERY, and other roles get an
        // empty list. A caller who is not an employee and not the owner gets 403 from owner().
        String role = me.getBoolean("employee") ? me.getString("role") : "OWNER";
        if (role.equals("OWNER")) owner(me, shop); else if (me.getLong("shopId") != shop.getLong("id")) throw fail(403, "You do not have access to this store");
        JSONArray out = new JSONArray();
        for (JSONObject o : orders.values()) {
            if (o.getLong("shopId") != shop.getLong("id")) continue;
            String s = o.getString("status");
            boolean show = role.equals("OWNER") || role.equals("PACKER") && s.equals("ACCEPTED")
                    || role.equals("DELIVERY") && (s.equals("READY_FOR_DELIVERY") || s.equals("OUT_FOR_DELIVERY"));
            if (show) out.put(staffView(o));
        }
        return new Reply(200, out);
    }

    private Reply advanceOrder(JSONObject me, JSONObject shop, long id, JSONObject body) throws Exception {
        JSONObject o = orders.get(id);
        if (o == null || o.getLong("shopId") != shop.getLong("id")) throw fail(404, "Order not found");
        String to = body.optString("status"), from = o.getString("status");
        int at = List.of(ORDER_FLOW).indexOf(from);
        // An unknown target, a skipped step or an order already DELIVERED gives 409.
        if (at < 0 || at + 1 >= ORDER_FLOW.length || !ORDER_FLOW[at + 1].equals(to)) throw fail(409, "An order that is " + from + " cannot become " + to);
        // Packing needs a PACKER; going out and delivering need DELIVERY staff. The owner may do
        // any step.
        String needed = to.equals("READY_FOR_DELIVERY") ? "PACKER" : "DELIVERY";
        if (me.getBoolean("employee") ? !(me.getLong("shopId") == shop.getLong("id") && needed.equals(me.getString("role"))) : me.getLong("id") != shop.getLong("ownerId"))
            throw fail(403, "Only " + needed.toLowerCase(Locale.ROOT) + " staff can do this");
        // Only ONLINE orders carry an OTP; OFFLINE orders from delivery bills are delivered
        // without one.
        if (to.equals("DELIVERED") && "ONLINE".equals(o.getString("source")) && !o.getString("deliveryOtp").equals(body.optString("otp")))
            throw fail(400, "Incorrect delivery OTP. Ask the shopper for the code in Recent orders.");
        o.put("status", to).put("updatedAt", System.currentTimeMillis());
        return new Reply(200, staffView(o));
    }

    private Reply myOrders(JSONObject me) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        // Offline orders have no customerId and optLong gives 0, which no account has, so they
        // never appear here. Inserting at 0 puts the newest first.
        for (JSONObject o : orders.values()) if (o.optLong("customerId") == me.getLong("id")) {
            JSONObject view = new JSONObject(o.toString());
            // The OTP is kept in the copy until delivery and dropped afterwards.
            if (o.getString("status").equals("DELIVERED")) view.remove("deliveryOtp");
            mine.add(0, view);
        }
        return new Reply(200, new JSONArray(mine));
    }

    // ---- chat, meet requests, ratings ---------------------------------------------------------------

    private Reply postChat(JSONObject me, JSONObject shop, JSONObject body) throws Exception {
        String text = body.optString("text").trim();
        if (text.isEmpty()) throw fail(400, "Type a message first");
        // Only the owner posts as SHOP and must name the customer's thread with customerId.
        // Everyone else, employees included, posts as CUSTOMER into the thread keyed by their own
        // id.
        boolean fromShop = !me.getBoolean("employee") && me.getLong("id") == shop.getLong("ownerId");
        JSONObject msg = new JSONObject().put("id", newId()).put("shopId", shop.getLong("id")).put("customerId", fromShop ? body.getLong("customerId") : me.getLong("id"))
                .put("sender", fromShop ? "SHOP" : "CUSTOMER").put("text", text).put("createdAt", System.currentTimeMillis());
        messages.add(msg);
        return new Reply(201, msg);
    }

    private Reply readChat(JSONObject me, JSONObject shop) throws Exception {
        JSONArray out = new JSONArray();
        // Only messages whose customerId is the caller's id are returned.
        for (JSONObject m : messages) if (m.getLong("shopId") == shop.getLong("id") && m.getLong("customerId") == me.getLong("id")) out.put(m);
        return new Reply(200, out);
    }

    private Reply meetRequest(JSONObject me, JSONObject shop) throws Exception {
        JSONObject r = new JSONObject().put("id", newId()).put("shopId", shop.getLong("id")).put("shopName", shop.getString("name"))
                .put("customerId", me.getLong("id")).put("status", "REQUESTED").put("createdAt", System.currentTimeMillis());
        meetRequests.put(r.getLong("id"), r);
        return new Reply(201, r);
    }

    private Reply myMeetRequests(JSONObject me) throws Exception {
        List<JSONObject> mine = new ArrayList<>();
        // Inserting at 0 puts the newest request first.
        for (JSONObject r : meetRequests.values()) if (r.getLong("customerId") == me.getLong("id")) mine.add(0, r);
        return new Reply(200, new JSONArray(mine));
    }

    private Reply rate(JSONObject me, JSONObject shop, JSONObject body) throws Exception {
        // A missing or non-numeric rating becomes 0 and is refused; only whole numbers from 1 to 5
        // pass.
        int rating = body.optInt("rating", 0);
        if (rating < 1 || rating > 5) throw fail(400, "Rating must be between 1 and 5");
        JSONObject visit = meetRequests.get(body.optLong("meetRequestId"));
        // The visit must be the caller's own meet request at this shop; anything else gives the
        // same 404.
        if (visit == null || visit.getLong("customerId") != me.getLong("id") || visit.getLong("shopId") != shop.getLong("id")) throw fail(404, "Visit not found");
        if (visit.has("rating")) throw fail(409, "You have already rated this visit");
        visit.put("rating", rating).put("review", body.optString("review", "").trim());
        int count = shop.getInt("ratingCount");
        // For example, an average of 4.0 over 2 ratings plus a 5 gives (8 + 5) / 3 = 4.333, stored
        // as 4.33. Later averages build on that rounded value.
        double average = (shop.getDouble("averageRating") * count + rating) / (count + 1);
        shop.put("ratingCount", count + 1).put("averageRating", Math.round(average * 100) / 100.0);
        return new Reply(201, visit);
    }

    // ---- employees and KYC ------------------------------------------------------------------------

    private Reply listEmployees(JSONObject me, JSONObject shop) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject a : accounts.values())
            if (a.getBoolean("employee") && a.getLong("shopId") == shop.getLong("id"))
                out.put(new JSONObject().put("id", a.getLong("id")).put("name", a.getString("name")).put("username", a.getString("username")).put("role", a.getString("role")));
        return new Reply(200, out);
    }

    private Reply addEmployee(JSONObject me, JSONObject shop, JSONObject body) throws Exception {
        String name = body.optString("name").trim(), username = body.optString("username").trim(), password = body.optString("password"), role = body.optString("role");
        if (name.length() < 2) throw fail(400, "Enter the employee's name");
        if (username.length() < 3) throw fail(400, "Username needs at least 3 characters");
        if (password.length() < 8) throw fail(400, "Password needs at least 8 characters");
        if (!List.of(STAFF_ROLES).contains(role)) throw fail(400, "Choose a role");
        // Usernames are unique across all shops, ignoring case, because employeeLogin looks them
        // up without a shop.
        for (JSONObject a : accounts.values()) if (a.getBoolean("employee") && a.getString("username").equalsIgnoreCase(username)) throw fail(409, "That username is taken");
        JSONObject e = new JSONObject().put("id", newId()).put("name", name).put("username", username).put("password", password).put("role", role)
                .put("employee", true).put("shopId", shop.getLong("id"));
        accounts.put(e.getLong("id"), e);
        return new Reply(201, new JSONObject().put("id", e.getLong("id")).put("name", name).put("username", username).put("role", role));
    }

    JSONObject kyc(JSONObject me, JSONObject shop) throws Exception {
        // Before any submission the stored status is NOT_SUBMITTED, and optString gives "" for the
        // other fields.
        return new JSONObject().put("status", shop.getString("kycStatus")).put("legalName", shop.optString("kycLegalName")).put("pan", shop.optString("kycPan"))
                .put("gstin", shop.optString("kycGstin"));
    }

    private Reply submitKyc(JSONObject me, JSONObject shop, JSONObject body) throws Exception {
        // PAN and GSTIN are trimmed and upper-cased before checking, so "abcde1234f" passes as
        // "ABCDE1234F". An empty GSTIN is allowed.
        String name = body.optString("legalName").trim(), pan = body.optString("pan").trim().toUpperCase(Locale.ROOT), gstin = body.optString("gstin").trim().toUpperCase(Locale.ROOT);
        if (name.length() < 2) throw fail(400, "Enter the legal name");
        if (!pan.matches("[A-Z]{5}[0-9]{4}[A-Z]")) throw fail(400, "PAN must be five letters, four digits and a letter");
        if (!gstin.isEmpty() && !gstin.matches("[0-9A-Z]{15}")) throw fail(400, "GSTIN must be 15 characters");
        // Each submission resets the status to PENDING.
        shop.put("kycStatus", "PENDING").put("kycLegalName", name).put("kycPan", pan).put("kycGstin", gstin);
        return new Reply(201, kyc(me, shop));
    }

    // ---- place search (nominatim stand-in) ----------------------------------------------------------

    JSONArray searchPlaces(String q) throws Exception {
        // The query is lowercased, a trailing "india" (with an optional comma) and any "postal
        // code" are removed, then it is trimmed. "110001, India" becomes "110001", which must
        // equal a pincode exactly. Place names match by substring, and an empty query returns no
        // places.
        String want = q.toLowerCase(Locale.ROOT).replaceAll(",?\\s*india$", "").replace("postal code", "").trim();
        JSONArray out = new JSONArray();
        for (JSONObject p : places)
            if (!want.isEmpty() && (p.getString("name").toLowerCase(Locale.ROOT).contains(want) || p.getString("pincode").equals(want)))
                out.put(new JSONObject().put("lat", p.getString("lat")).put("lon", p.getString("lon"))
                        .put("display_name", p.getString("name") + ", " + p.getString("pincode") + ", India"));
        return out;
    }
}
