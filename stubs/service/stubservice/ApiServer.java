// Stand-in for the service's HTTP API at service.example, for the tests and for starting the app
// without the real service. It is a small working server: accounts, tokens, projects, thumbnails
// and plans live in memory here, seeded below, and every answer is computed from that data.
package stubservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    public static final String HOST = "service.example", BASE_URL = "https://" + HOST;
    public static final int PORT = 443;
    /** A short-term token answers this many requests; the next one gets 401. */
    public static final int SHORT_TERM_TOKEN_USES = 3;
    public static final int DEFAULT_PER_PAGE = 10;
    public static final String TAG_HOMES = "24053", TAG_OFFICES = "24148", TAG_VENUES = "30241";
    public static final String DEMO_EMAIL = "demo@service.example", DEMO_PASSWORD = "demo-password";

    private static final Pattern THUMBNAIL = Pattern.compile("/thumbnails/(\\d{1,9})(-3d)?\\.png");
    private static final Pattern EDITOR = Pattern.compile("/editor/(\\d{1,9})");
    private static final Pattern FML = Pattern.compile("/api/v2/projects/(\\d{1,9})\\.fml");
    /** Interior walls of a design, as percentages of its width; more rooms, more walls. */
    private static final int[][] ROOM_CUTS = {{}, {60}, {35, 75}};

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Integer, Project> projects = new TreeMap<>();
    private static final Map<String, User> usersByEmail = new HashMap<>();
    private static final Map<String, User> longTermTokens = new HashMap<>();
    private static final Map<String, ShortTermToken> shortTermTokens = new HashMap<>();
    private static final Map<String, Integer> editorTokens = new HashMap<>();
    private static int nextUserId = 1, nextProjectId = 1001, nextFloorId = 3001, nextDesignId = 5001;
    private static HttpsServer server;

    private record User(int id, String email, String password) {}
    private record Design(int id, String name, int width, int depth, int rooms) {}
    private record Floor(int id, String name, List<Design> designs) {}
    private record Reply(int status, String type, byte[] body, String location) {
        Reply(int status, String type, byte[] body) {
            this(status, type, body, null);
        }
    }

    private static final class Project {
        int id;
        String name, description;
        User owner; // null for the public projects
        List<String> tags;
        boolean hasThumbnail, hasThumbnail3d;
        final List<Floor> floors = new ArrayList<>();
    }

    private static final class ShortTermToken {
        final User user;
        int uses;

        ShortTermToken(User user) {
            this.user = user;
        }
    }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private ApiServer() {
    }

    static {
        seed();
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        String keyStore = System.getProperty("javax.net.ssl.keyStore");
        String password = System.getProperty("javax.net.ssl.keyStorePassword", "");
        if (keyStore == null)
            throw new IllegalStateException("javax.net.ssl.keyStore names no key store");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        // The JDK's own provider, set up completely now: the test JVM makes Conscrypt the
        // preferred TLS provider later on.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        tls.createSSLEngine();

        // Listens where the hosts file of this JVM puts service.example.
        HttpsServer https = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newFixedThreadPool(4, task -> daemon(task, "api-server")));
        https.createContext("/", ApiServer::handle);
        // The dispatcher thread inherits the daemon flag of the thread that starts the server.
        Thread starter = daemon(https::start, "api-server-start");
        starter.start();
        starter.join();
        server = https;
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    // ---------------------------------------------------------------------------------------
    // Seeded data.
    // ---------------------------------------------------------------------------------------

    private static void seed() {
        synchronized (LOCK) {
            String[] homes = {"Maple Cottage", "Harbor Loft", "Willow Bungalow", "Cedar Townhouse",
                    "Birch Family Home", "Lakeside Cabin", "Hillcrest Villa", "Orchard Farmhouse",
                    "Riverside Duplex", "Sunny Studio", "Granite Row House", "Meadow Ranch",
                    "Copper Roof Chalet", "Foxglove Semi", "Pine Ridge Lodge", "Coral Beach House",
                    "Ivy Terrace", "Quarry Lane Flat", "Heather Croft", "Juniper Penthouse",
                    "Old Mill Conversion", "Rosewood Manor", "Tidewater Retreat"};
            String[] offices = {"Northgate Workspace", "Atrium Offices", "Brickyard Studio Suite",
                    "Canal Street Bureau"};
            String[] venues = {"Lantern Hall", "Riverside Pavilion", "Old Theatre Ballroom"};
            String[] own = {"Beach House", "Beach Cabin Remodel", "Kitchen Remodel", "Garden Studio",
                    "Loft Conversion", "Basement Plan", "Bathroom Refresh", "Garage Workshop",
                    "Attic Bedroom", "Home Office", "Kitchen Extension", "Guest House"};
            seedCategory(101, homes, null, TAG_HOMES, "A home plan");
            seedCategory(201, offices, null, TAG_OFFICES, "An office plan");
            seedCategory(301, venues, null, TAG_VENUES, "A venue plan");
            User demo = new User(nextUserId++, DEMO_EMAIL, DEMO_PASSWORD);
            usersByEmail.put(DEMO_EMAIL, demo);
            seedCategory(401, own, demo, null, "My plan");
        }
    }

    /**
     * Ids count up from firstId. Thumbnails and floors follow from the id: no thumbnails when it
     * ends in 5, no 3D thumbnail when it divides by 3; two floors when it ends in 1, and then two
     * designs on the ground floor when id % 20 == 1 (so 101 has two floors, 2 + 1 designs).
     */
    private static void seedCategory(int firstId, String[] names, User owner, String tag,
            String description) {
        for (int i = 0; i < names.length; i++) {
            int id = firstId + i;
            Project project = addProject(id, names[i], description + ": " + names[i] + ".", owner,
                    tag == null ? List.of() : List.of(tag));
            project.hasThumbnail = id % 10 != 5;
            project.hasThumbnail3d = project.hasThumbnail && id % 3 != 0;
            addFloor(project, "Ground floor", id % 20 == 1 ? 2 : 1, false);
            if (id % 10 == 1)
                addFloor(project, "First floor", 1, false);
        }
    }

    private static Project addProject(int id, String name, String description, User owner,
            List<String> tags) {
        Project project = new Project();
        project.id = id;
        project.name = name;
        project.description = description;
        project.owner = owner;
        project.tags = tags;
        projects.put(id, project);
        return project;
    }

    /** Rooms (1 to 3, each of its own size) and the outline size follow from the design id. */
    private static void addFloor(Project project, String name, int designs, boolean plain) {
        List<Design> list = new ArrayList<>();
        for (int i = 0; i < designs; i++) {
            int id = nextDesignId++;
            list.add(new Design(id, designs == 1 ? "Plan" : "Plan " + (char) ('A' + i),
                    600 + id * 7 % 5 * 150, 500 + id * 3 % 4 * 100, plain ? 1 : 1 + id % 3));
        }
        project.floors.add(new Floor(nextFloorId++, name, list));
    }

    // ---------------------------------------------------------------------------------------
    // Requests.
    // ---------------------------------------------------------------------------------------

    private static void handle(HttpExchange exchange) {
        try {
            Reply reply;
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        parseQuery(exchange.getRequestURI().getRawQuery()), body);
            } catch (HttpError e) {
                reply = error(e.status, e.getMessage());
            } catch (Exception e) {
                reply = error(500, "internal error: " + e);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            if (reply.location() != null)
                exchange.getResponseHeaders().set("Location", reply.location());
            exchange.sendResponseHeaders(reply.status(),
                    reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
        } catch (Exception e) {
            // The client went away; nothing left to answer.
        } finally {
            exchange.close();
        }
    }

    private static Reply route(String method, String path, Map<String, String> query, byte[] body)
            throws Exception {
        Matcher m;
        if (path.equals("/api/v2/projects/search.json")) {
            return search(query);
        } else if ((m = THUMBNAIL.matcher(path)).matches()) {
            return thumbnail(Integer.parseInt(m.group(1)), m.group(2) != null);
        } else if (path.equals("/users.json")) {
            return createUser(parseJson(body));
        } else if (path.equals("/auth/login.json")) {
            return login(parseJson(body));
        } else if (path.equals("/auth/login")) {
            return loginPage(method, parseQuery(new String(body, StandardCharsets.UTF_8)));
        } else if (path.equals("/api/v2/tokens/short_term_token.json")) {
            return shortTermToken(parseJson(body));
        } else if (path.equals("/api/v2/projects.json")) {
            return createProject(query, parseJson(body));
        } else if (path.equals("/api/v2/tokens.json")) {
            return editorToken(query, parseJson(body));
        } else if ((m = EDITOR.matcher(path)).matches()) {
            return editor(Integer.parseInt(m.group(1)), query.get("token"));
        } else if ((m = FML.matcher(path)).matches()) {
            return fml(Integer.parseInt(m.group(1)));
        }
        throw new HttpError(404, "not found: " + path);
    }

    /** 1. Public projects by tag (all=true) or the token user's own projects, one page. */
    private static Reply search(Map<String, String> query) throws JSONException {
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "" + DEFAULT_PER_PAGE));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        boolean all = "true".equals(query.get("all"));
        boolean with3d = "true".equals(query.get("thumbnail_3d"));
        String tags = blankToNull(query.get("tags"));
        String name = blankToNull(query.get("name"));
        JSONArray results = new JSONArray();
        synchronized (LOCK) {
            User user = query.containsKey("token") ? useShortTermToken(query.get("token")) : null;
            if (!all && user == null)
                throw new HttpError(401, "a token is needed for your own projects");
            List<Project> found = new ArrayList<>();
            for (Project project : projects.values()) {
                boolean listed = all
                        ? project.owner == null && (tags == null
                                || project.tags.containsAll(Arrays.asList(tags.split(","))))
                        : project.owner == user;
                if (listed && (name == null || lower(project.name).contains(lower(name))))
                    found.add(project);
            }
            long from = (long) (page - 1) * perPage;
            for (long i = from; i < Math.min(found.size(), from + perPage); i++)
                results.put(projectJson(found.get((int) i), with3d));
        }
        return json(200, new JSONObject().put("results", results));
    }

    /** 2. A plain picture drawn from the id: a flat colour, or for 3D a block on another one. */
    private static Reply thumbnail(int id, boolean is3d) throws Exception {
        synchronized (LOCK) {
            Project project = projects.get(id);
            if (project == null || !(is3d ? project.hasThumbnail3d : project.hasThumbnail))
                throw new HttpError(404, "no such thumbnail");
        }
        int width = 160, height = 120;
        float hue = id * 47 % 360 / 360f;
        int background = Color.HSBtoRGB(is3d ? (hue + 0.5f) % 1 : hue, 0.45f, 0.9f);
        int block = Color.HSBtoRGB(hue, 0.7f, 0.55f);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The 3D block: a diamond roof over a square, roughly like a house seen from above.
                boolean inBlock = is3d && (Math.abs(x - 80) + Math.abs(y - 45) < 30
                        || x >= 55 && x < 105 && y >= 45 && y < 95);
                image.setRGB(x, y, inBlock ? block : background);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    /** 3. A new account; the e-mail address is compared without regard to case. */
    private static Reply createUser(JSONObject body) throws JSONException {
        JSONObject fields = body.optJSONObject("user");
        if (fields == null)
            throw new HttpError(422, "user is missing");
        String email = blankToNull(string(fields, "email"));
        String password = string(fields, "password");
        synchronized (LOCK) {
            if (email == null)
                throw new HttpError(422, "email is empty");
            email = email.trim();
            if (usersByEmail.containsKey(lower(email)))
                throw new HttpError(422, "email is already taken");
            if (password == null || password.isEmpty())
                throw new HttpError(422, "password is empty");
            if (!password.equals(string(fields, "password-confirmation")))
                throw new HttpError(422, "password-confirmation does not match password");
            User user = new User(nextUserId++, email, password);
            usersByEmail.put(lower(email), user);
            return json(201, new JSONObject().put("id", user.id()).put("email", user.email()));
        }
    }

    /** 4. A long-term token for the right e-mail address and password. */
    private static Reply login(JSONObject body) throws JSONException {
        String token = longTermToken(string(body, "email"), string(body, "password"));
        if (token == null)
            throw new HttpError(401, "wrong e-mail address or password");
        return json(200, new JSONObject().put("long_term_token", token));
    }

    /**
     * 4b. The login page in the browser: a form that posts here; the right e-mail address and
     * password redirect to the app with a new long-term token.
     */
    private static Reply loginPage(String method, Map<String, String> form) {
        boolean posted = method.equals("POST");
        String token = posted ? longTermToken(form.get("email"), form.get("password")) : null;
        if (token != null)
            return new Reply(302, "text/plain", new byte[0], "caldatia://login?token=" + token);
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Log in</title>"
                + "</head>\n<body><form method=\"post\" action=\"/auth/login\">\n"
                + (posted ? "<p>Wrong e-mail address or password.</p>\n" : "")
                + "<p><input name=\"email\" type=\"email\" placeholder=\"E-mail\"></p>\n"
                + "<p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>\n"
                + "<p><button type=\"submit\">Log in</button></p></form></body></html>\n";
        return new Reply(posted ? 401 : 200, "text/html; charset=utf-8",
                page.getBytes(StandardCharsets.UTF_8));
    }

    /** 5. A short-term token, good for SHORT_TERM_TOKEN_USES requests, from a long-term one. */
    private static Reply shortTermToken(JSONObject body) throws JSONException {
        synchronized (LOCK) {
            User user = longTermTokens.get(string(body, "token"));
            if (user == null)
                throw new HttpError(401, "unknown long-term token");
            String token = newToken();
            shortTermTokens.put(token, new ShortTermToken(user));
            return json(200, new JSONObject().put("short_term_token", token));
        }
    }

    /** 6. A new project of the token's user: one floor with one plain rectangular room. */
    private static Reply createProject(Map<String, String> query, JSONObject body)
            throws JSONException {
        synchronized (LOCK) {
            User user = useShortTermToken(query.get("token"));
            JSONObject fields = body.optJSONObject("project");
            String name = fields == null ? null : blankToNull(string(fields, "name"));
            if (name == null)
                throw new HttpError(422, "name is empty");
            String description = string(fields, "description");
            Project project = addProject(nextProjectId++, name.trim(),
                    description == null ? "" : description, user, List.of());
            addFloor(project, "Ground floor", 1, true);
            return json(201, projectJson(project, false));
        }
    }

    /** 7. An editor token for a project that the token's user owns. */
    private static Reply editorToken(Map<String, String> query, JSONObject body)
            throws JSONException {
        synchronized (LOCK) {
            User user = useShortTermToken(query.get("token"));
            int id = body.opt("object_id") instanceof Number number ? number.intValue() : -1;
            Project project = projects.get(id);
            if (!"project".equals(string(body, "object")) || !"manage".equals(string(body, "authorize"))
                    || project == null || project.owner != user)
                throw new HttpError(403, "not allowed to manage this object");
            String token = newToken();
            editorTokens.put(token, id);
            return json(200, new JSONObject().put("token", token));
        }
    }

    /** 8. A stand-in page for the web editor, which is a separate program. */
    private static Reply editor(int id, String token) {
        String title;
        boolean allowed;
        synchronized (LOCK) {
            Project project = projects.get(id);
            allowed = project != null && Integer.valueOf(id).equals(editorTokens.get(token));
            title = allowed ? "Editing: " + project.name : "Access refused";
        }
        // This page carries no script at all, unlike the JavaScript web editor that EditorActivity
        // opens in its WebView. Only the title and the 200 or 403 status show whether the editor
        // token matched the project.
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head>\n<body><p>Stand-in page for the web editor; the real editor is"
                + " not part of this test service.</p>\n<h1>" + escape(title) + "</h1>"
                + (allowed ? "" : "\n<p>The editor token is not valid for this project.</p>")
                + "</body></html>\n";
        return new Reply(allowed ? 200 : 403, "text/html; charset=utf-8",
                page.getBytes(StandardCharsets.UTF_8));
    }

    /** 9. The project's floors and designs, walls in centimetres. */
    private static Reply fml(int id) throws JSONException {
        JSONArray floors = new JSONArray();
        synchronized (LOCK) {
            Project project = projects.get(id);
            if (project == null)
                throw new HttpError(404, "no such project");
            for (Floor floor : project.floors) {
                JSONArray designs = new JSONArray();
                for (Design design : floor.designs())
                    designs.put(new JSONObject().put("id", design.id()).put("name", design.name())
                            .put("walls", walls(design)));
                floors.put(new JSONObject().put("id", floor.id()).put("name", floor.name())
                        .put("designs", designs));
            }
        }
        return json(200, new JSONObject().put("floors", floors));
    }

    // ---------------------------------------------------------------------------------------
    // Helpers.
    // ---------------------------------------------------------------------------------------

    /** The outline of the design and one wall across it between each two rooms. */
    private static JSONArray walls(Design design) {
        int w = design.width(), d = design.depth();
        JSONArray walls = new JSONArray();
        walls.put(wall(0, 0, w, 0)).put(wall(w, 0, w, d)).put(wall(w, d, 0, d)).put(wall(0, d, 0, 0));
        for (int percent : ROOM_CUTS[design.rooms() - 1])
            walls.put(wall(w * percent / 100, 0, w * percent / 100, d));
        return walls;
    }

    private static JSONArray wall(int x1, int y1, int x2, int y2) {
        return new JSONArray().put(x1).put(y1).put(x2).put(y2);
    }

    /** A new long-term token for the right e-mail address and password, else null. */
    private static String longTermToken(String email, String password) {
        synchronized (LOCK) {
            User user = email == null ? null : usersByEmail.get(lower(email.trim()));
            if (user == null || !user.password().equals(password))
                return null;
            String token = newToken();
            longTermTokens.put(token, user);
            return token;
        }
    }

    /** The user of a short-term token, counting one use; 401 for an unknown or used-up token. */
    private static User useShortTermToken(String token) {
        ShortTermToken grant = token == null ? null : shortTermTokens.get(token);
        if (grant == null || grant.uses >= SHORT_TERM_TOKEN_USES)
            throw new HttpError(401, "invalid or expired token");
        grant.uses++;
        return grant.user;
    }

    private static JSONObject projectJson(Project project, boolean with3d) throws JSONException {
        JSONObject json = new JSONObject().put("id", project.id).put("name", project.name)
                .put("description", project.description)
                .put("thumbnail", project.hasThumbnail
                        ? BASE_URL + "/thumbnails/" + project.id + ".png" : JSONObject.NULL);
        if (with3d)
            json.put("thumbnail_3d", project.hasThumbnail3d
                    ? BASE_URL + "/thumbnails/" + project.id + "-3d.png" : JSONObject.NULL);
        return json;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty())
                query.putIfAbsent(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq),
                        StandardCharsets.UTF_8), eq < 0 ? ""
                        : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static JSONObject parseJson(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new HttpError(400, "the body is not a JSON object");
        }
    }

    /** A string member, or null when it is missing, JSON null or not a string. */
    private static String string(JSONObject object, String key) {
        return object.opt(key) instanceof String value ? value : null;
    }

    private static String blankToNull(String text) {
        return text == null || text.isBlank() ? null : text;
    }

    private static String lower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    private static String newToken() {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String message) {
        try {
            return json(status, new JSONObject().put("error", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
