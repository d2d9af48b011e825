// Stand-in for the app's unavailable REST backend: the HTTP server, request parsing and routing.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * A small in-memory replacement of the app's REST backend. The token
 * travels as "Authorization: Bearer &lt;token&gt;"; a GET without a known token gets HTTP 401
 * "Unauthorized", a POST/DELETE gets status_code 0 with errors ["unauthorized"].
 */
public final class StubServer {
    /** Decides whether a Google purchase is genuine. The default refuses every purchase. */
    public interface PurchaseVerifier {
        boolean verify(int priceId, String orderId, String purchaseToken);
    }

    public static final String SEED_PROPERTY = "stubserver.seed";
    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    private static final PurchaseVerifier REFUSE = (priceId, orderId, purchaseToken) -> false;
    private static final int MAX_BODY = 64 << 20;

    private static volatile PurchaseVerifier verifier = REFUSE;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;

    private StubServer(HttpServer http, ExecutorService pool, Store store) {
        this.http = http;
        this.pool = pool;
        this.store = store;
    }

    /** Binds the loopback address (port 0 = any free port), loads the seed and starts serving. */
    public static StubServer start(int port) throws IOException {
        Path seedFile = Paths.get(System.getProperty(SEED_PROPERTY, DEFAULT_SEED));
        if (!Files.isRegularFile(seedFile)) {
            throw new IOException("Seed file not found: " + seedFile.toAbsolutePath() + " (set -D" + SEED_PROPERTY + ")");
        }
        JSONObject seed;
        try {
            seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Seed file is not valid JSON: " + seedFile, e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        StubServer server = new StubServer(http, pool, new Store(seed));
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Puts every piece of state back to the seed and the purchase verifier back to refusing. */
    public void reset() {
        synchronized (store) {
            store.reset();
        }
        verifier = REFUSE;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** For tests only: decides Google purchases (null restores the default refusal). */
    public static void setPurchaseVerifier(PurchaseVerifier v) {
        verifier = v == null ? REFUSE : v;
    }

    /** For tests only: true accepts every Google purchase, false refuses every one (the default). */
    public static void setAcceptPurchases(boolean accept) {
        setPurchaseVerifier(accept ? (priceId, orderId, purchaseToken) -> true : null);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer server = start(port);
        System.out.println("Stub server listening on http://localhost:" + server.port() + "/");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- requests

    /** A parsed request: path segments, params from query and body (form, JSON or multipart text parts), files. */
    private static final class Req {
        String method;
        String[] path;
        String token;
        final Map<String, String> params = new HashMap<>();
        final Map<String, Multipart.Part> files = new HashMap<>();

        String p(String key) {
            return params.get(key);
        }
    }

    /** A reply: HTTP status, content type and body. */
    private static final class Out {
        final int code;
        final String type;
        final byte[] body;

        Out(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Out json(int code, String text) {
            return new Out(code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Out json(Map<String, Object> reply) {
            return json(200, new JSONObject(reply).toString());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Out out;
        try {
            Req q = parse(ex);
            synchronized (store) {
                out = route(q);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = Out.json(500, new JSONObject(Store.fail("Server error: " + e)).toString());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", out.type);
            boolean noBody = out.body.length == 0 || ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(out.code, noBody ? -1 : out.body.length);
            if (!noBody) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req q = new Req();
        q.method = ex.getRequestMethod().toUpperCase();
        List<String> segs = new ArrayList<>();
        for (String s : ex.getRequestURI().getPath().split("/")) if (!s.isEmpty()) segs.add(s);
        q.path = segs.toArray(new String[0]);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) q.token = auth.substring(7).trim();
        form(ex.getRequestURI().getRawQuery(), q.params);
        byte[] body = readBody(ex.getRequestBody());
        String type = Store.nz(ex.getRequestHeaders().getFirst("Content-Type"));
        String lower = type.toLowerCase();
        if (lower.startsWith("multipart/form-data")) {
            String boundary = Multipart.boundary(type);
            if (boundary != null) {
                for (Multipart.Part part : Multipart.parse(body, boundary)) {
                    if (part.filename != null) q.files.put(part.name, part);
                    else q.params.put(part.name, part.text());
                }
            }
        } else if (lower.contains("json")) {
            try {
                JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                copy(json, q.params);
                for (Iterator<String> k = json.keys(); k.hasNext(); ) {
                    JSONObject inner = json.optJSONObject(k.next());
                    if (inner != null) copy(inner, q.params); // e.g. {"user":{"avatar_data":…,"name":…}}
                }
            } catch (Exception e) {
                // not JSON: the endpoint sees no fields and answers with its validation errors
            }
        } else {
            form(new String(body, StandardCharsets.UTF_8), q.params);
        }
        return q;
    }

    private static void copy(JSONObject json, Map<String, String> into) {
        for (Iterator<String> k = json.keys(); k.hasNext(); ) {
            String key = k.next();
            if (json.optJSONObject(key) == null && !json.isNull(key)) into.putIfAbsent(key, json.optString(key));
        }
    }

    private static void form(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                into.put(key, value);
            }
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            if (out.size() > MAX_BODY) throw new IOException("Request body too large");
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- routing

    private Out route(Req q) {
        String[] s = q.path;
        if (s.length == 2 && s[0].equals("media") && (q.method.equals("GET") || q.method.equals("HEAD"))) {
            Store.Media m = store.media.get("media/" + s[1]);
            return m == null ? notFound() : new Out(200, m.type, m.bytes);
        }
        if (s.length < 2 || !s[0].equals("api")) return notFound();
        // Numeric segments become "#": "GET artists/#/timeline" with ids [5].
        List<Integer> ids = new ArrayList<>();
        StringBuilder path = new StringBuilder();
        for (String seg : Arrays.copyOfRange(s, 1, s.length)) {
            if (seg.startsWith("wall_id=")) seg = seg.substring("wall_id=".length()); // unused old delete URL shape
            boolean number = seg.matches("\\d{1,9}");
            if (number) ids.add(Integer.parseInt(seg));
            path.append(path.length() == 0 ? "" : "/").append(number ? "#" : seg);
        }
        String key = q.method + " " + path;
        int id = ids.isEmpty() ? -1 : ids.get(0);

        switch (key) {
            case "POST login": return Out.json(store.login(q.p("email"), q.p("password")));
            case "POST login/facebook": return Out.json(Store.fail("Facebook sign-in is not available"));
            case "POST register": return Out.json(store.register(q.params));
            case "GET payment/web":
            case "POST payment/web":
                return new Out(200, "text/html; charset=utf-8",
                        store.paymentPage(q.p("token") != null ? q.p("token") : q.token, q.p("price_id")).getBytes(StandardCharsets.UTF_8));
            default:
                break;
        }

        Store.User u = store.byToken(q.token);
        if (u == null) { // every endpoint below needs a known token
            if (q.method.equals("GET")) return Out.json(401, new JSONObject(Store.fail("Unauthorized")).toString());
            if (key.equals("POST like") || key.equals("POST dislike")) return Out.json(store.react(null, q.p("id"), true));
            Map<String, Object> r = Store.fail("unauthorized");
            r.put("message", key.equals("POST password") ? "Failed" : "Unauthorized");
            r.put("messages", r.get("message"));
            return Out.json(r);
        }

        switch (key) {
            case "POST password": return Out.json(store.changePassword(u, q.params));
            case "POST user": return Out.json(store.updateUser(u, q.p("avatar_data"), q.p("name")));
            case "POST user/cover": return Out.json(store.updateCover(u, q.p("background_data")));
            case "GET tokens/balance": return Out.json(store.balance(u));
            case "GET tokens/history": return Out.json(store.history(u));
            case "GET payment/channels": return Out.json(store.channels());
            case "GET payment/channels/#": return Out.json(200, store.pricesJson(String.valueOf(id)));
            case "POST payment/google": return Out.json(store.googlePayment(u, q.params, verifier));
            case "GET artists": return Out.json(store.artists(u));
            case "GET artists/#": return Out.json(store.profile(u, id));
            case "GET artists/#/timeline": return Out.json(store.timeline(u, id, page(q), perPage(q, 20)));
            case "GET artists/#/albums/photo": return Out.json(store.albums(u, id, false));
            case "GET artists/#/albums/video": return Out.json(store.albums(u, id, true));
            case "GET following": return Out.json(store.following(u));
            case "POST follow": return Out.json(store.follow(u, q.p("user_id")));
            case "POST unfollow": return Out.json(store.unfollow(u, q.p("user_id")));
            case "POST open_content": return Out.json(store.openContent(u, q.p("user_id")));
            case "GET timeline": return Out.json(store.timeline(u, null, page(q), perPage(q, 10)));
            case "POST like": return Out.json(store.react(u, q.p("id"), true));
            case "POST dislike": return Out.json(store.react(u, q.p("id"), false));
            case "DELETE walls/#": return Out.json(store.deleteWall(u, id));
            case "POST walls": return Out.json(store.postWall(u, q.params, q.files));
            case "GET walls/#/comments": return Out.json(store.comments(id, page(q)));
            case "POST walls/#/comments": return Out.json(store.postComment(u, id, q.p("content")));
            case "GET messages": return Out.json(store.inbox(u));
            case "POST messages": return Out.json(store.postMessage(u, q.params, q.files));
            case "GET messages/#": return Out.json(store.messageDetail(u, id));
            case "GET messages/artist/#": return Out.json(store.questionsTo(u, id));
            case "POST messages/#/answer": return Out.json(store.answer(u, id, q.params, q.files));
            case "DELETE messages/#/offensive": return Out.json(store.setOffensive(u, id));
            case "GET questions/unanswered": return Out.json(store.artistQuestions(u, false));
            case "GET questions/answered": return Out.json(store.artistQuestions(u, true));
            default: return notFound();
        }
    }

    private static int page(Req q) {
        return Math.max(1, Store.num(q.p("page")));
    }

    private static int perPage(Req q, int fallback) {
        int n = Store.num(q.p("per_page"));
        return n > 0 ? n : fallback;
    }

    private static Out notFound() {
        return Out.json(404, new JSONObject(Store.fail("Not found")).toString());
    }
}
