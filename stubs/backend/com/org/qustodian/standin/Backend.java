// Stand-in for the app's backend, used by tests and the start command: the real server cannot be
// had, so this small JDK-only HTTP server (127.0.0.1, plain HTTP) implements the contract in
// ../shared/notes/server-contract.md over in-memory state seeded from stubs/content/content.xml.
package com.org.qustodian.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * All state lives in memory behind one lock: route() runs while holding it and the public
 * read-back methods take it too, so a test never sees a request half applied. Media requests only
 * read files and skip the lock.
 */
public final class Backend {

    // ---------------------------------------------------------------- read-back types (snapshots)

    /** One transaction the app sent (E12). messageId/campaignId are null for {@code <user_transactions>}. */
    public static final class TransactionRecord {
        /**
         * Both are null for a user_transactions group; type is the transaction code, of which
         * transactions() acts on 3 (read) and 12 (deleted).
         */
        public final Integer messageId, campaignId;
        public final int type;
        public final String date;
        public final Map<String, String> parameters;
        /** Each entry is {id, value}, in the order sent. */
        public final List<String[]> selections;

        TransactionRecord(Integer messageId, Integer campaignId, int type, String date, Map<String, String> parameters, List<String[]> selections) {
            this.messageId = messageId;
            this.campaignId = campaignId;
            this.type = type;
            this.date = date;
            // The wrapped map and list are built in transactions() and not touched afterwards, so
            // the record reads the same later.
            this.parameters = Collections.unmodifiableMap(parameters);
            this.selections = Collections.unmodifiableList(selections);
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            // Selections print as id=value pairs separated by spaces, e.g. "q1=yes q2=no".
            for (String[] x : selections) s.append(' ').append(x[0]).append('=').append(x[1]);
            return "tx{message=" + messageId + " type=" + type + " date=" + date + " params=" + parameters + " selections=[" + s.toString().trim() + "]}";
        }
    }

    /** A copy of a user's server-side record. */
    public static final class UserRecord {
        public final String id, country, phone, msisdn, password, authHash;
        public final boolean confirmed, activated;
        public final String parentId, campaign, pixelLink;
        /** The twelve interests by element name, in the app's slot order. */
        public final Map<String, Integer> interests;
        public final String balance, gender, birthDate, postcode, firstName, lastName;
        public final int weekdayHourStart, weekdayHourEnd, weekendHourStart, weekendHourEnd;
        public final String frequency;
        public final boolean saveGeolocation;
        public final String pushRegistrationId;
        public final List<Integer> favourites;
        public final List<TransactionRecord> transactions;
        /** The ids of the messages in the last inbox sync reply (E11), in the order sent. */
        public final List<Integer> messagesSent;

        /**
         * Copies every field at the moment of the call; the lists go through List.copyOf so later
         * requests do not change the snapshot, and the balance becomes a plain string such as
         * "12.50".
         */
        private UserRecord(User u) {
            id = u.id; country = u.country; phone = u.login; msisdn = u.msisdn; password = u.password; authHash = u.authHash;
            confirmed = u.confirmed; activated = u.activated; parentId = u.parentId; campaign = u.campaign; pixelLink = u.pixelLink;
            Map<String, Integer> m = new LinkedHashMap<>();
            // Pairs INTERESTS[i] with u.interests[i], so the map keeps the slot order.
            for (int i = 0; i < INTERESTS.length; i++) m.put(INTERESTS[i], u.interests[i]);
            interests = Collections.unmodifiableMap(m);
            balance = u.balance.toPlainString(); gender = u.gender; birthDate = u.birthDate; postcode = u.postcode;
            firstName = u.firstName; lastName = u.lastName;
            weekdayHourStart = u.hours[0]; weekdayHourEnd = u.hours[1]; weekendHourStart = u.hours[2]; weekendHourEnd = u.hours[3];
            frequency = u.frequency; saveGeolocation = u.saveGeolocation; pushRegistrationId = u.push;
            favourites = List.copyOf(u.favourites);
            transactions = List.copyOf(u.transactions);
            messagesSent = List.copyOf(u.messagesSent);
        }

        @Override
        public String toString() {
            return "user{id=" + id + " country=" + country + " phone=" + phone + " confirmed=" + confirmed + " activated=" + activated
                    + " balance=" + balance + " gender=" + gender + " birth=" + birthDate + " postcode=" + postcode
                    + " hours=" + weekdayHourStart + "-" + weekdayHourEnd + "/" + weekendHourStart + "-" + weekendHourEnd
                    + " frequency=" + frequency + " push=" + pushRegistrationId + " interests=" + interests
                    + " favourites=" + favourites + " transactions=" + transactions.size() + "}";
        }
    }

    // ---------------------------------------------------------------- state

    /** Interest element names in the app's slot order (InterestsHandler). */
    static final String[] INTERESTS = {"health_and_beauty", "lifestyle", "music_and_enterntainment", "sport", "food_and_drink",
        "fun_and_recreation", "fashion", "automotive", "finance_and_banking", "travel", "information_and_education", "technology"};
    /**
     * The only frequency values setData accepts; anything else gets a 422.
     */
    private static final Set<String> FREQUENCIES = Set.of("ALWAYS", "ONE_PER_DAY", "THREE_PER_WEEK", "ONE_PER_WEEK_WEEKDAY", "ONE_PER_WEEK_WEEKEND");
    /**
     * The order matches User.hours indices 0 to 3 and the four hour fields of UserRecord.
     */
    private static final String[] HOURS = {"weekday_hour_start", "weekday_hour_end", "weekend_hour_start", "weekend_hour_end"};
    /**
     * Products come in pages of this size: 7 hits give 3 pages of 3, 3 and 1.
     */
    static final int PAGE_SIZE = 3;

    private static final class User {
        /**
         * login is msisdn without its four-character prefix: "004407123456789" gives
         * "07123456789".
         */
        String id, country, login = "", msisdn = "", password = "", authHash;
        boolean confirmed, activated;
        /**
         * pendingCode and pendingMsisdn are set by confirmationCode and cleared by a successful
         * confirm.
         */
        String parentId = "", campaign = "", pixelLink = "", activateCode = "", pendingCode, pendingMsisdn;
        String firstName = "", lastName = "", gender = "", birthDate = "", postcode = "", city = "", address = "";
        BigDecimal balance = new BigDecimal("0.00");
        /**
         * Channel element name to {message, url}; authenticate writes one element per channel.
         */
        final Map<String, String[]> invites = new LinkedHashMap<>();
        /**
         * Every slot starts at 3; setInterests keeps values within 1 to 5.
         */
        final int[] interests = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
        /**
         * weekday start and end, then weekend start and end, in HOURS order.
         */
        final int[] hours = {10, 20, 10, 20};
        String frequency = "ALWAYS";
        boolean saveGeolocation;
        String push;
        final Map<String, String> device = new LinkedHashMap<>();
        final Set<Integer> favourites = new LinkedHashSet<>();
        final List<TransactionRecord> transactions = new ArrayList<>();
        /**
         * deletedMessages are never synced again, openedMessages give read="1", and targeted lets
         * a targeted message into the sync.
         */
        final Set<Integer> deletedMessages = new HashSet<>(), openedMessages = new HashSet<>(), targeted = new HashSet<>();
        final Map<Integer, String> revised = new HashMap<>(); // message id -> update_date of its newer version
        /**
         * Replaced by each messages() call, including with an empty list.
         */
        List<Integer> messagesSent = List.of();
    }

    /**
     * send() sets Content-Type from type, then each extra header.
     */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;
    private final Content content;
    /**
     * Guards users, sms, nextId and every User field; random is used only inside route(), so it is
     * under the lock too.
     */
    private final Object lock = new Object();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<String> sms = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Starts one past the highest seeded id and never below 1001.
     */
    private int nextId;

    // ---------------------------------------------------------------- public API

    /** Starts a server on 127.0.0.1:{port} (0 = any free port), seeded from stubs/content. */
    public static Backend start(int port) {
        try {
            // The bind failure becomes unchecked so callers need no try block.
            return new Backend(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    /** The base URL, e.g. "http://127.0.0.1:54321". */
    public String url() {
        return base;
    }

    public void stop() {
        // stop(0) waits for no open exchange, and shutdownNow interrupts the handler threads.
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every "SMS" the server sent (and forgot-password lookups that matched nobody), oldest first. */
    public List<String> smsLog() {
        synchronized (lock) {
            // Copied under the lock so the caller's list does not change while requests run.
            return List.copyOf(sms);
        }
    }

    /** The ids of all users, seeded and created, in creation order. */
    public List<String> userIds() {
        synchronized (lock) {
            return List.copyOf(users.keySet());
        }
    }

    /** A snapshot of the user's record, or null when there is no such user. */
    public UserRecord user(String id) {
        synchronized (lock) {
            User u = users.get(id);
            return u == null ? null : new UserRecord(u);
        }
    }

    /** Sets the balance ("direct_amount") of a user, e.g. "20" or "12.5"; kept with two decimals. */
    public void setBalance(String userId, String amount) {
        synchronized (lock) {
            User u = users.get(userId);
            if (u == null) throw new IllegalArgumentException("no user " + userId);
            // HALF_UP to two places: "12.5" becomes 12.50 and "12.345" becomes 12.35; text that is
            // not a number throws NumberFormatException.
            u.balance = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
        }
    }

    /** A new campaign reaches the user: the targeted message (targeted="true" in the content) goes into the user's next sync. */
    public void target(String userId, int messageId) {
        synchronized (lock) {
            User u = users.get(userId);
            if (u == null) throw new IllegalArgumentException("no user " + userId);
            // Only messages flagged targeted in the content can be aimed at a user.
            if (content.messages.stream().noneMatch(m -> m.id == messageId && m.targeted)) throw new IllegalArgumentException("no targeted message " + messageId);
            u.targeted.add(messageId);
        }
    }

    /** The message changes on the server for this user: its update_date becomes now, so the next sync sends it again. */
    public void revise(String userId, int messageId) {
        synchronized (lock) {
            User u = users.get(userId);
            if (u == null) throw new IllegalArgumentException("no user " + userId);
            if (content.messages.stream().noneMatch(m -> m.id == messageId)) throw new IllegalArgumentException("no message " + messageId);
            // The same GMT "yyyy-MM-dd HH:mm:ss" form as update_date, which messages() reads back
            // with Text.parseGmt; two revisions in the same second give the same date.
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
            u.revised.put(messageId, f.format(new java.util.Date()));
        }
    }

    // ---------------------------------------------------------------- setup

    private Backend(int port) throws IOException {
        // Backlog 0 leaves the queue length to the system; the port comes from the bound address
        // in the next line.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Content is loaded after binding because it is given the base URL, which needs the
            // real port.
            content = Content.load(Content.locate(), base);
        } catch (RuntimeException e) {
            server.stop(0); // release the port
            throw e;
        }
        int maxId = 1000;
        for (Content.SeedUser s : content.users) {
            User u = new User();
            u.id = s.id;
            u.country = s.country;
            // Seed numbers go through normalize so byMsisdn finds them in the same form the app
            // sends; a seed number normalize rejects makes substring throw and the server does not
            // start.
            u.msisdn = normalize(s.country + s.login);
            u.login = u.msisdn.substring(4);
            u.password = s.password;
            // Seeded users are already confirmed, so they log in by msisdn and password;
            // authenticate refuses them anonymous access.
            u.confirmed = true;
            u.activated = true;
            u.balance = new BigDecimal(s.balance).setScale(2, RoundingMode.HALF_UP);
            u.firstName = s.fields.getOrDefault("first_name", "");
            u.lastName = s.fields.getOrDefault("last_name", "");
            u.gender = s.fields.getOrDefault("gender", "");
            u.birthDate = s.fields.getOrDefault("birthdate", "");
            u.postcode = s.fields.getOrDefault("postcode", "");
            u.city = s.fields.getOrDefault("city", "");
            u.address = s.fields.getOrDefault("address", "");
            u.invites.putAll(s.invites);
            users.put(u.id, u);
            // Seed ids must be numeric: parseInt throws otherwise, and USER_PATH only matches
            // digits.
            maxId = Math.max(maxId, Integer.parseInt(u.id));
        }
        nextId = maxId + 1;
        // Daemon threads, so a server left running does not keep the JVM alive.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        // One context for every path; handle() does all dispatching.
        server.createContext("/", this::handle);
        server.start();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            Reply r;
            // Media reads no user state, so it runs outside the lock and a video player's range
            // requests are not held up by API calls.
            if (path.startsWith("/media/")) {
                r = media(ex.getRequestMethod(), path.substring(7), ex.getRequestHeaders().getFirst("Range"));
            } else {
                // The body is read before taking the lock so a slow upload does not block other
                // requests.
                byte[] raw = ex.getRequestBody().readAllBytes();
                String body = new String(raw, charsetOf(ex.getRequestHeaders().getFirst("Content-Type")));
                String auth = ex.getRequestHeaders().getFirst("X-Qustodian-Authorization");
                synchronized (lock) {
                    // One API request at a time reads and changes the shared state.
                    r = route(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), auth, body);
                }
            }
            send(ex, r);
        } catch (Throwable t) {
            try {
                // Any exception becomes a 500 with error code 3; if the headers were already sent
                // this second send fails and is dropped, and close() always runs.
                send(ex, error(500, 3, "Internal error: " + t));
            } catch (Throwable ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** The app's StringEntity goes out as ISO-8859-1 with no charset; honour one when given. */
    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            // "text/xml; charset=UTF-8" gives UTF-8; an unknown charset name falls through to
            // ISO-8859-1.
            Matcher m = Pattern.compile("(?i)charset=\"?([^\";\\s]+)").matcher(contentType);
            if (m.find()) {
                try {
                    return Charset.forName(m.group(1));
                } catch (Exception ignored) {
                }
            }
        }
        return StandardCharsets.ISO_8859_1;
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        ex.getResponseHeaders().set("Content-Type", r.type);
        r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        // every reply has an entity: the app NPEs on a missing one
        ex.sendResponseHeaders(r.status, r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    private static final String XML = "text/xml; charset=utf-8", JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";

    private static Reply xml(int status, String body) {
        return new Reply(status, XML, body);
    }

    private static Reply json(int status, String body) {
        return new Reply(status, JSON, body);
    }

    /**
     * The HTTP status and the code in the body can differ, e.g. 401 with code 2 for a wrong
     * password.
     */
    private static Reply error(int status, int code, String description) {
        return xml(status, "<error><code>" + code + "</code><description>" + Text.esc(description) + "</description></error>");
    }

    /**
     * JSON errors always carry the HTTP status as their code.
     */
    private static Reply jsonError(int status, String description) {
        return json(status, "{\"error\":{\"code\":" + status + ",\"description\":" + Text.json(description) + "}}");
    }

    private void log(String line) {
        // Appends to the list smsLog() returns and echoes it to standard output.
        sms.add(line);
        System.out.println("[standin-backend] " + line);
    }

    // ---------------------------------------------------------------- routing

    private static final Pattern API = Pattern.compile("/api/v2_1/countries/([^/]+)/users/(.+)");
    /**
     * "1001/data" gives id "1001" and sub "data"; a bare "1001" gives a null second group.
     */
    private static final Pattern USER_PATH = Pattern.compile("(\\d+)(?:/(.*))?");

    private Reply route(String method, String path, String rawQuery, String auth, String body) {
        Matcher m = API.matcher(path);
        // API paths take any method and check it per endpoint; all other paths are GET only.
        if (m.matches()) return api(method, m.group(1), m.group(2), Text.query(rawQuery), auth, body);
        if (!method.equals("GET")) return error(405, 405, "Method not allowed");
        if (path.startsWith("/lookups/")) return lookup(Text.decode(path.substring(9)));
        if (path.startsWith("/offers/")) return offerPage(path.substring(8));
        if (path.startsWith("/web/") || path.equals("/")) return page(path);
        return error(404, 404, "Not found");
    }

    private Reply api(String method, String prefix, String rest, Map<String, String> q, String auth, String body) {
        // Only the UK and Spain prefixes are served.
        if (!prefix.equals("0044") && !prefix.equals("0034")) return error(404, 404, "Unknown country " + prefix);
        // These three need no auth and are matched before USER_PATH.
        if (rest.equals("authenticate")) return method.equals("PUT") ? authenticate(body) : error(405, 405, "Use PUT");
        if (rest.equals("create")) return method.equals("POST") ? create(prefix, body) : error(405, 405, "Use POST");
        if (rest.startsWith("forgot_password/")) return method.equals("GET") ? forgotPassword(Text.decode(rest.substring(16))) : error(405, 405, "Use GET");

        Matcher m = USER_PATH.matcher(rest);
        if (!m.matches()) return error(404, 404, "Not found");
        // u may be null here: activate answers 404 for it, the rest fall to the 401 check.
        User u = users.get(m.group(1));
        String sub = m.group(2) == null ? "" : m.group(2);
        if (sub.equals("activate") || sub.equals("activate.xml"))
            return method.equals("GET") ? activate(u, m.group(1), q) : error(405, 405, "Use GET");

        // everything below needs the user's current hash
        boolean isJson = sub.equals("categories") || sub.startsWith("products");
        // Checks run in the order unknown path 404, wrong method 405, then auth 401, so an unknown
        // path gives 404 even without a hash; categories and products paths answer errors in JSON.
        String allowed = allowedMethods(sub);
        if (allowed == null) return isJson ? jsonError(404, "Not found") : error(404, 404, "Not found");
        if (!allowed.contains(method)) return isJson ? jsonError(405, "Method not allowed") : error(405, 405, "Method not allowed");
        // The header must equal the hash from the user's latest authenticate; each authenticate
        // replaces it, so older hashes stop working.
        if (u == null || auth == null || u.authHash == null || !u.authHash.equals(auth))
            return isJson ? jsonError(401, "Not authorised") : error(401, 401, "Not authorised");

        Matcher x;
        if ((x = Pattern.compile("confirmation_code/(.+)").matcher(sub)).matches()) return confirmationCode(u, Text.decode(x.group(1)));
        if (sub.equals("confirm")) return confirm(u, body);
        // GET reads, PUT updates; allowedMethods has already ruled out other methods.
        if (sub.equals("properties")) return method.equals("GET") ? xml(200, interestsXml(u)) : setInterests(u, body);
        if (sub.equals("data")) return method.equals("GET") ? xml(200, dataXml(u)) : setData(u, body);
        if (sub.equals("messages")) return messages(u, body);
        if (sub.equals("transactions")) return transactions(u, body);
        if (sub.equals("categories")) return json(200, content.categoriesJson);
        if (sub.equals("products/favorited")) return favourites(u);
        if (sub.equals("products")) return products(u, prefix, q);
        // An id too large for int makes parseInt throw, which handle() turns into a 500.
        if ((x = Pattern.compile("products/(\\d+)/favorite").matcher(sub)).matches()) return toggleFavourite(u, Integer.parseInt(x.group(1)));
        if ((x = Pattern.compile("device_registration/(.+)").matcher(sub)).matches()) {
            // The id arrives URL-encoded in the path and is stored decoded.
            u.push = Text.decode(x.group(1));
            return xml(200, "<ok/>");
        }
        return error(404, 404, "Not found");
    }

    private static String allowedMethods(String sub) {
        // The result lists method names; api() checks the request method against it with contains.
        if (sub.matches("confirmation_code/.+") || sub.equals("categories") || sub.equals("products") || sub.equals("products/favorited")) return "GET";
        if (sub.equals("properties") || sub.equals("data")) return "GET PUT";
        if (sub.equals("confirm") || sub.matches("device_registration/.+")) return "PUT";
        if (sub.equals("messages") || sub.equals("transactions") || sub.matches("products/\\d+/favorite")) return "POST";
        return null;
    }

    /**
     * Any parse failure, an empty body included, gives null, which callers answer with 400 code 3.
     */
    private static Element parseOrNull(String body) {
        try {
            return Text.parse(body);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- users (E1-E6)

    /**
     * The msisdn in the app's form ("0044" + "07…", "0034" + 9 digits), or null when it is not a
     * valid number. Accepts the raw forms ConfirmActivity stores (O6), e.g. "0044" + "+447…".
     */
    static String normalize(String s) {
        if (s == null) return null;
        s = s.replaceAll("[\\s\\-().]", "");
        String cc;
        // Spaces, dashes, brackets and dots are already gone, so "0044 (07123) 456-789" reads as
        // "004407123456789".
        if (s.startsWith("0044")) cc = "44";
        else if (s.startsWith("0034")) cc = "34";
        else return null;
        String rest = s.substring(4);
        if (rest.startsWith("+")) rest = rest.substring(1);
        int national = cc.equals("44") ? 10 : 9;
        // "0044+447123456789": the plus goes, then rest "447123456789" has 12 digits, 10 plus 2,
        // so the 44 is dropped to give "7123456789".
        if (rest.startsWith("00" + cc)) rest = rest.substring(4);
        else if (rest.startsWith(cc) && rest.length() == national + 2) rest = rest.substring(2);
        // A UK trunk zero is dropped and put back at 1456, so "07123456789" and "447123456789"
        // both end as "004407123456789"; Spain keeps 9 bare digits, e.g. "0034612345678".
        if (cc.equals("44") && rest.startsWith("0")) rest = rest.substring(1);
        if (!rest.matches("\\d{" + national + "}")) return null;
        return cc.equals("44") ? "00440" + rest : "0034" + rest;
    }

    private User byMsisdn(String msisdn) {
        // Only confirmed users count, so a number still pending confirmation matches nobody.
        for (User u : users.values()) if (u.confirmed && u.msisdn.equals(msisdn)) return u;
        return null;
    }

    /**
     * 16 random bytes as 32 lowercase hex digits.
     */
    private String hash() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /**
     * n characters, each drawn on its own from the alphabet, so repeats are possible.
     */
    private String code(String alphabet, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }

    /**
     * Stores only the named elements present in the body; a non-empty device_registration also
     * replaces the push id.
     */
    private static void recordDevice(User u, Element root, String... names) {
        for (String n : names) {
            String v = Text.text(root, n);
            if (v != null) u.device.put(n, v);
        }
        String reg = Text.text(root, "device_registration");
        if (reg != null && !reg.isEmpty()) u.push = reg;
    }

    /** E1: anonymous (anonimous=1, by user_id) or confirmed (msisdn + password); a new hash each time. */
    private Reply authenticate(String body) {
        Element root = parseOrNull(body);
        if (root == null) return error(400, 3, "Malformed request");
        User u;
        // The element name is spelled as the app sends it.
        if ("1".equals(Text.text(root, "anonimous"))) {
            u = users.get(Objects.toString(Text.text(root, "user_id"), ""));
            // Anonymous login by id is for unconfirmed users only; once confirmed, a user must
            // give msisdn and password.
            if (u == null || u.confirmed) return error(401, 2, "Unknown user");
        } else {
            // An invalid number normalizes to null, which matches no user, so it falls into the
            // 401 below.
            u = byMsisdn(normalize(Text.text(root, "msisdn")));
            if (u == null || !u.password.equals(Text.text(root, "password"))) return error(401, 2, "Wrong number or password");
        }
        // A fresh hash each time, which invalidates the one handed out before.
        u.authHash = hash();
        recordDevice(u, root, "device_id", "device_platform_number", "device_brand", "device_model", "access_mode", "os_version", "application_version");
        StringBuilder s = new StringBuilder("<user>").append(Text.el("id", u.id)).append(Text.el("authorization", u.authHash))
                .append(Text.el("first_name", u.firstName)).append(Text.el("last_name", u.lastName)).append(Text.el("gender", u.gender))
                .append(Text.el("birthdate", birthOut(u))).append(Text.el("postcode", u.postcode)).append(Text.el("city", u.city))
                .append(Text.el("address", u.address)).append(Text.el("country_code", u.country.substring(2)))
                .append(Text.el("direct_amount", u.balance.toPlainString()));
        // Only confirmed users get a login element.
        if (u.confirmed) s.append(Text.el("login", u.login));
        u.invites.forEach((channel, mu) -> s.append('<').append(channel).append('>').append(Text.el("message", mu[0]))
                .append(Text.el("url", mu[1])).append("</").append(channel).append('>'));
        return xml(200, s.append("</user>").toString());
    }

    /** UserHandler keeps a year only from text longer than 4 characters, so a bare year goes out as yyyy-01-01. */
    private static String birthOut(User u) {
        // "1985" goes out as "1985-01-01"; full dates and the empty string pass unchanged.
        return u.birthDate.matches("\\d{4}") ? u.birthDate + "-01-01" : u.birthDate;
    }

    /** E2: "sends" the password by SMS. Any number gets a 200, as the app shows "SMS sent" regardless. */
    private Reply forgotPassword(String number) {
        String n = normalize(number);
        User u = n == null ? null : byMsisdn(n);
        // Both outcomes are logged so a test can read what would have been texted.
        if (u == null) log("No SMS sent: forgot_password for " + number + " matched no user");
        else log("SMS to " + u.msisdn + ": your Rewards password is " + u.password);
        // The same reply whether or not the number matched, so it reveals nothing.
        return xml(200, "<user></user>");
    }

    /** E3: a new anonymous user in the URL's country. */
    private Reply create(String prefix, String body) {
        Element root = parseOrNull(body);
        if (root == null) return error(400, 3, "Malformed request");
        User u = new User();
        // Ids are handed out in sequence under the lock, so they never repeat.
        u.id = String.valueOf(nextId++);
        u.country = prefix;
        u.activateCode = code("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 4);
        recordDevice(u, root, "platform", "brand", "model", "os", "device_id");
        String g = Text.text(root, "gender"), b = Text.text(root, "birth_date"), p = Text.text(root, "postcode");
        // Unlike setData, bad gender, birth_date or postcode values are left out here without an
        // error.
        if (g != null && (g.equals("M") || g.equals("F"))) u.gender = g;
        if (b != null && b.matches("\\d{4}(-\\d{2}-\\d{2})?")) u.birthDate = b;
        if (p != null) u.postcode = p;
        users.put(u.id, u);
        // An absolute link on this server's base URL.
        String link = base + "/api/v2_1/countries/" + prefix + "/users/" + u.id + "/activate";
        // CreateUserHandler never resets its buffer: one line, no empty elements
        return xml(201, "<user>" + Text.el("id", u.id) + Text.el("country", prefix) + Text.el("activate_code", u.activateCode)
                + Text.el("activate_link", link) + "</user>");
    }

    /** E4: marks the user activated and keeps the install-referrer values. No auth (the app sends none). */
    private Reply activate(User u, String id, Map<String, String> q) {
        if (u == null) return error(404, 404, "Unknown user " + id);
        u.activated = true;
        // Missing referrer parameters reset the stored values to "".
        u.parentId = q.getOrDefault("parent_id", "");
        u.campaign = q.getOrDefault("campaign", "");
        u.pixelLink = q.getOrDefault("pixel_link", "");
        return xml(200, "<user>" + Text.el("id", u.id) + "</user>");
    }

    /** E5: a new 4-digit code per request, "sent" by SMS. */
    private Reply confirmationCode(User u, String number) {
        String n = normalize(number);
        // An invalid number gets a 400 and leaves any earlier code in place.
        if (n == null) return error(400, 3, "The phone number is not valid");
        // Each request replaces the code, so only the latest one confirms.
        u.pendingCode = code("0123456789", 4);
        u.pendingMsisdn = n;
        log("SMS to " + n + ": code " + u.pendingCode);
        return xml(200, "<user>" + Text.el("id", u.id) + "</user>");
    }

    /** E6: checks the code; on success the user is confirmed with that msisdn and password. */
    private Reply confirm(User u, String body) {
        Element root = parseOrNull(body);
        if (root == null) return error(400, 3, "Malformed request");
        String code = Objects.toString(Text.text(root, "confirmation_code"), "");
        String n = normalize(Text.text(root, "msisdn"));
        String password = Objects.toString(Text.text(root, "password"), "");
        // The code matches regardless of case, and the number must equal the one the code was sent
        // to.
        if (u.pendingCode == null || !u.pendingCode.equalsIgnoreCase(code) || !Objects.equals(n, u.pendingMsisdn))
            return error(400, 422, "The code you entered is not valid");
        // The pending code is kept here, so the app can retry with a password.
        if (password.isEmpty()) return error(400, 3, "A password is required");
        for (User other : users.values())
            if (other != u && other.msisdn.equals(n)) { // a number belongs to one user: the old holder loses it
                other.msisdn = "";
                other.login = "";
                other.confirmed = false;
            }
        u.msisdn = n;
        // login is derived from msisdn as for seeded users.
        u.login = n.substring(4);
        u.password = password;
        u.confirmed = true;
        u.pendingCode = null;
        u.pendingMsisdn = null;
        return xml(200, "<user>" + Text.el("id", u.id) + "</user>");
    }

    // ---------------------------------------------------------------- interests and data (E7-E10, E17)

    private static String interestsXml(User u) {
        StringBuilder s = new StringBuilder("<user><user_properties>");
        // One element per interest, in slot order.
        for (int i = 0; i < INTERESTS.length; i++) s.append('<').append(INTERESTS[i]).append('>').append(u.interests[i]).append("</").append(INTERESTS[i]).append('>');
        return s.append("</user_properties></user>").toString();
    }

    private Reply setInterests(User u, String body) {
        Element root = parseOrNull(body);
        if (root == null) return error(400, 3, "Malformed request");
        NodeList props = root.getElementsByTagName("user_properties");
        // Accepts the interests wrapped in user_properties or directly under the root.
        Element p = props.getLength() > 0 ? (Element) props.item(0) : root;
        // Values go into a copy first, so a bad one such as "0", "6" or "x" rejects the whole
        // request and changes nothing.
        int[] v = u.interests.clone();
        for (int i = 0; i < INTERESTS.length; i++) {
            String t = Text.text(p, INTERESTS[i]);
            if (t == null) continue;
            Integer x = Text.toInt(t);
            if (x == null || x < 1 || x > 5) return error(400, 422, "Interest values must be whole numbers from 1 to 5");
            v[i] = x;
        }
        System.arraycopy(v, 0, u.interests, 0, v.length);
        return xml(200, interestsXml(u));
    }

    private static String dataXml(User u) {
        StringBuilder s = new StringBuilder("<user>").append(Text.el("direct_amount", u.balance.toPlainString()))
                .append(Text.el("gender", u.gender)).append(Text.el("birthdate", birthOut(u))).append(Text.el("postcode", u.postcode))
                .append(Text.el("save_geolocation", String.valueOf(u.saveGeolocation)));
        for (int i = 0; i < HOURS.length; i++) s.append(Text.el(HOURS[i], String.valueOf(u.hours[i])));
        return s.append(Text.el("frequency", u.frequency)).append("</user>").toString();
    }

    /** E10: body A (gender, birth_date, postcode) or body B (also notification hours and frequency). */
    private Reply setData(User u, String body) {
        Element root = parseOrNull(body);
        if (root == null) return error(400, 3, "Malformed request");
        String gender = Text.text(root, "gender"), birth = Text.text(root, "birth_date"), postcode = Text.text(root, "postcode");
        // The empty string passes and clears the stored gender.
        if (gender != null && !gender.matches("[MF]?")) return error(400, 422, "Gender must be M or F");
        if (birth != null && !birth.isEmpty() && !birth.equals("0")) {
            // "1985-06-30" gives 1985; "85" gives null and a 422; accepted years run from 1900 to
            // the current year.
            Integer year = birth.matches("\\d{4}(-\\d{2}-\\d{2})?") ? Integer.valueOf(birth.substring(0, 4)) : null;
            if (year == null || year < 1900 || year > Year.now().getValue()) return error(400, 422, "The year of birth is not valid");
        }
        // Hours are checked in a copy, 0 to 24 inclusive, and written back only after every check,
        // frequency included, has passed.
        int[] hours = u.hours.clone();
        for (int i = 0; i < HOURS.length; i++) {
            String t = Text.text(root, HOURS[i]);
            if (t == null) continue;
            Integer h = Text.toInt(t);
            if (h == null || h < 0 || h > 24) return error(400, 422, "Notification hours must be from 0 to 24");
            hours[i] = h;
        }
        String frequency = Text.text(root, "frequency");
        if (frequency != null && !FREQUENCIES.contains(frequency)) return error(400, 422, "Unknown notification frequency");
        // Only from here on is the user changed; an absent element keeps the stored value, and
        // birth_date "0" clears it.
        if (gender != null) u.gender = gender;
        if (birth != null) u.birthDate = birth.equals("0") ? "" : birth;
        if (postcode != null) u.postcode = postcode;
        System.arraycopy(hours, 0, u.hours, 0, hours.length);
        if (frequency != null) u.frequency = frequency;
        String geo = Text.text(root, "save_geolocation");
        // Any text other than "true", in any case, stores false.
        if (geo != null) u.saveGeolocation = Boolean.parseBoolean(geo);
        return xml(200, dataXml(u));
    }

    // ---------------------------------------------------------------- messages and transactions (E11, E12, E19)

    /** E11: the content's messages the user lacks, or has with an older update_date; deleted ones are not sent again. */
    private Reply messages(User u, String body) {
        Element root = parseOrNull(body);
        if (root == null) return error(400, 3, "Malformed request");
        // Message id to the app's update time; entries without a readable message_id are left out.
        Map<Integer, Long> have = new HashMap<>();
        NodeList list = root.getElementsByTagName("message");
        for (int i = 0; i < list.getLength(); i++) {
            Element m = (Element) list.item(i);
            Integer id = Text.toInt(m.getAttribute("message_id"));
            if (id == null) continue;
            long t;
            try {
                t = Text.parseGmt(m.getAttribute("update_date"));
            } catch (Exception e) {
                t = Long.MIN_VALUE; // unreadable date: send the message again
            }
            have.put(id, t);
        }
        StringBuilder s = new StringBuilder("<messages>");
        List<Integer> sent = new ArrayList<>();
        for (Content.Msg m : content.messages) {
            // Deleted messages are skipped, and a targeted message only goes to a user it was
            // aimed at with target().
            if (u.deletedMessages.contains(m.id) || (m.targeted && !u.targeted.contains(m.id))) continue;
            // A revised date replaces the content's date for this user only.
            String updateDate = u.revised.getOrDefault(m.id, m.updateDate);
            long updated = m.updated;
            try {
                // m.updated is already parsed; only a revised date needs parsing here.
                if (!updateDate.equals(m.updateDate)) updated = Text.parseGmt(updateDate);
            } catch (java.text.ParseException e) {
                throw new IllegalStateException(e);
            }
            Long known = have.get(m.id);
            // Sent when the app lacks it or holds an older time: the app at 10:00 and a revision
            // at 10:05 send it again with new="0".
            if (known != null && known >= updated) continue;
            sent.add(m.id);
            // new is 1 only when the app did not list the message; read comes from type 3
            // transactions; the update_date element inside the body is swapped for the revised one
            // too.
            s.append("<message campaign_id=\"").append(m.campaignId).append("\" message_id=\"").append(m.id)
                    .append("\" new=\"").append(known == null ? 1 : 0).append("\" hidden=\"0\" read=\"")
                    .append(u.openedMessages.contains(m.id) ? 1 : 0).append("\" deleted=\"0\" update_date=\"")
                    .append(updateDate).append("\">")
                    .append(m.inner.replace(Text.el("update_date", m.updateDate), Text.el("update_date", updateDate))).append("</message>");
        }
        // Replaced on every sync, even when nothing is sent.
        u.messagesSent = sent;
        return xml(200, s.append("</messages>").toString());
    }

    /** E12: keeps every transaction; type 3 marks a message read, type 12 deleted (not sent again). */
    private Reply transactions(User u, String body) {
        Element root = parseOrNull(body);
        // The root element must be transactions.
        if (root == null || !root.getNodeName().equals("transactions")) return error(400, 3, "Malformed request");
        List<TransactionRecord> batch = new ArrayList<>();
        // Each child is a message group with ids or a user_transactions group; anything else
        // rejects the request.
        for (Element group : Text.children(root, null)) {
            Integer mid = null, cid = null;
            if (group.getNodeName().equals("message")) {
                mid = Text.toInt(group.getAttribute("message_id"));
                cid = Text.toInt(group.getAttribute("campaign_id"));
                // Errors return before the commit at 1728, so a bad group stores nothing from the
                // batch.
                if (mid == null || cid == null) return error(400, 3, "Bad message_id or campaign_id");
            } else if (!group.getNodeName().equals("user_transactions")) {
                return error(400, 3, "Unexpected element " + group.getNodeName());
            }
            for (Element t : Text.children(group, "transaction")) {
                Integer type = Text.toInt(Text.text(t, "type"));
                if (type == null) return error(400, 3, "Bad transaction type");
                Map<String, String> params = new LinkedHashMap<>();
                List<String[]> selections = new ArrayList<>();
                Element ps = Text.child(t, "parameters");
                if (ps != null)
                    for (Element p : Text.children(ps, null)) {
                        // selection children become {id, value} pairs with "" for missing parts;
                        // other children become parameters by element name.
                        if (p.getNodeName().equals("selection"))
                            selections.add(new String[] {Objects.toString(Text.text(p, "id"), ""), Objects.toString(Text.text(p, "value"), "")});
                        else
                            params.put(p.getNodeName(), p.getTextContent());
                    }
                batch.add(new TransactionRecord(mid, cid, type, Objects.toString(Text.text(t, "date"), ""), params, selections));
            }
        }
        // Committed only after the whole body parsed.
        for (TransactionRecord t : batch) {
            u.transactions.add(t);
            // Read and delete marks apply only to transactions inside a message group.
            if (t.messageId != null && t.type == 3) u.openedMessages.add(t.messageId);
            if (t.messageId != null && t.type == 12) u.deletedMessages.add(t.messageId);
        }
        return xml(200, "<transactions received=\"" + batch.size() + "\"/>");
    }

    /** E19: the lookup text, first and only child of the root (LookupHandler never resets its buffer). */
    private Reply lookup(String key) {
        String text = content.lookups.get(key);
        // Empty text counts as an unknown lookup.
        if (text == null || text.isEmpty()) return error(404, 404, "Unknown lookup " + key);
        return xml(200, "<lookup>" + Text.el("text", text) + "</lookup>");
    }

    // ---------------------------------------------------------------- offers (E13-E16)

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        // Haversine distance on a 6371 km sphere: one degree of latitude is about 111.2 km.
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** E14: country of the URL, live deals only; category, search text and (with a position) distance filters; pages of PAGE_SIZE. */
    private Reply products(User u, String prefix, Map<String, String> q) {
        Integer page = Text.toInt(q.get("page"));
        // A missing, unreadable or below-1 page becomes 1; a page past the last returns no
        // products but still the real counts.
        if (page == null || page < 1) page = 1;
        String cat = q.getOrDefault("category_id", "").trim();
        // Empty or "999" means all categories; any other text must be a whole number.
        Integer catId = cat.isEmpty() || cat.equals("999") ? null : Text.toInt(cat);
        if (!cat.isEmpty() && !cat.equals("999") && catId == null) return jsonError(400, "Bad category_id");
        String search = q.getOrDefault("search_text", "").trim().toLowerCase(Locale.ROOT);
        Double lat = Text.toDouble(q.get("lat")), lng = Text.toDouble(q.get("lng")), radius = Text.toDouble(q.get("radius"));
        // 0,0 counts as no position, so no distance filter or sort is used.
        boolean located = lat != null && lng != null && !(lat == 0 && lng == 0);
        // Seconds since the epoch, the unit startsAt and endsAt are compared in.
        long now = System.currentTimeMillis() / 1000;
        List<Content.Offer> hits = new ArrayList<>();
        Map<Content.Offer, Double> dist = new HashMap<>();
        for (Content.Offer o : content.offers) {
            // Only offers of the URL's country that have started and not ended.
            if (!o.country.equals(prefix) || o.startsAt > now || o.endsAt < now) continue;
            if (catId != null && !o.categories.contains(catId)) continue;
            // Case-insensitive substring search over the title and description together.
            if (!search.isEmpty() && !(o.title + "\n" + o.description).toLowerCase(Locale.ROOT).contains(search)) continue;
            if (located) {
                double d = km(lat, lng, o.lat, o.lng);
                // The radius cuts only when positive; distances are kept for sorting either way.
                if (radius != null && radius > 0 && d > radius) continue;
                dist.put(o, d);
            }
            hits.add(o);
        }
        // Nearest first with a position, otherwise by offer id.
        hits.sort(located ? Comparator.comparingDouble(dist::get) : Comparator.comparingInt(o -> o.id));
        // Rounds up: 7 hits give 3 pages, 0 hits give 0.
        int pages = (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        StringBuilder s = new StringBuilder("{\"number_of_pages\":").append(pages).append(",\"page\":").append(page)
                .append(",\"total\":").append(hits.size()).append(",\"products\":[");
        // Page 2 starts at hit 3 and shows hits 3 to 5.
        int from = (page - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(hits.size(), from + PAGE_SIZE); i++)
            s.append(i == from ? "" : ",").append(hits.get(i).json(u.favourites.contains(hits.get(i).id)));
        return json(200, s.append("]}").toString());
    }

    /**
     * A linear scan; null when no offer has that id.
     */
    private Content.Offer offer(int id) {
        for (Content.Offer o : content.offers) if (o.id == id) return o;
        return null;
    }

    private Reply favourites(User u) {
        StringBuilder s = new StringBuilder("{\"favorited\":[");
        boolean first = true;
        // Favourites come out in the order they were added; ids no longer in the content are
        // skipped.
        for (int id : u.favourites) {
            Content.Offer o = offer(id);
            if (o == null) continue;
            s.append(first ? "" : ",").append(o.json(true));
            first = false;
        }
        return json(200, s.append("]}").toString());
    }

    /** E16: the app POSTs on every tap of the toggle, so a POST adds the product when absent and removes it when present. */
    private Reply toggleFavourite(User u, int productId) {
        if (offer(productId) == null) return jsonError(404, "Unknown product " + productId);
        // remove() returns false when the id was absent, and then it is added.
        if (!u.favourites.remove(productId)) u.favourites.add(productId);
        return json(200, "{}");
    }

    // ---------------------------------------------------------------- media and pages (E20, E21, E23)

    private static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
            "gif", "image/gif", "wav", "audio/wav", "mp3", "audio/mpeg", "mp4", "video/mp4", "3gp", "video/3gpp");

    /** Files from stubs/content/media; query parameters (device, sizes) are ignored; byte ranges honoured for the video player. */
    private Reply media(String method, String name, String range) throws IOException {
        // Only GET is served for media.
        if (!method.equals("GET")) return error(405, 405, "Use GET");
        name = Text.decode(name);
        Path f = content.media.resolve(name).normalize();
        // The name must use only letters, digits, dot, dash and underscore, stay inside the media
        // folder after normalizing and be a regular file; otherwise 404.
        if (!name.matches("[A-Za-z0-9_.-]+") || !f.startsWith(content.media) || !Files.isRegularFile(f)) return error(404, 404, "No media " + name);
        byte[] data = Files.readAllBytes(f);
        // A name without a dot uses the whole name as extension and so gets
        // application/octet-stream.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = TYPES.getOrDefault(ext, "application/octet-stream");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        // A range is applied only when it parses, names at least one bound and the file is not
        // empty; otherwise the whole file goes out with 200.
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty()) && data.length > 0) {
            long start, end;
            if (m.group(1).isEmpty()) { // suffix range
                // "bytes=-500" on a 1000-byte file gives 500 to 999; a suffix longer than the file
                // starts at 0.
                start = Math.max(0, data.length - Long.parseLong(m.group(2)));
                end = data.length - 1;
            } else {
                start = Long.parseLong(m.group(1));
                // "bytes=200-" gives 200 to 999; an end past the file is clamped to the last byte.
                end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
            }
            // A start at or past the end of the file, or after the end bound, gets 416 with the
            // file length.
            if (start >= data.length || start > end) {
                Reply r = new Reply(416, "text/plain", "Range not satisfiable");
                r.headers.put("Content-Range", "bytes */" + data.length);
                return r;
            }
            // The casts hold since start and end are within a byte array's length.
            Reply r = new Reply(206, type, Arrays.copyOfRange(data, (int) start, (int) end + 1));
            r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            r.headers.put("Accept-Ranges", "bytes");
            return r;
        }
        Reply r = new Reply(200, type, data);
        r.headers.put("Accept-Ranges", "bytes");
        return r;
    }

    private Reply offerPage(String id) {
        Integer i = Text.toInt(id);
        Content.Offer o = i == null ? null : offer(i);
        // A non-numeric or unknown id gets an HTML 404.
        if (o == null) return new Reply(404, HTML, "<html><body><h1>No such offer</h1></body></html>");
        return new Reply(200, HTML, "<html><head><title>" + Text.esc(o.title) + "</title></head><body><h1>" + Text.esc(o.title)
                + "</h1><p>" + Text.esc(o.description) + "</p><p>" + Text.esc(o.providerName) + "</p></body></html>");
    }

    private Reply page(String path) {
        // Echoes the decoded path, escaped, inside a fixed page.
        return new Reply(200, HTML, "<html><head><title>Rewards</title></head><body><h1>Rewards stand-in</h1><p>"
                + Text.esc(Text.decode(path)) + "</p></body></html>");
    }
}
