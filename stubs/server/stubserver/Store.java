// Stand-in for the app's unavailable REST backend: all state, in memory, and the rules of each endpoint.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Users, posts, comments, reactions, follows, questions, token history and payment prices. Every
 * endpoint method returns the reply as nested maps (turned into JSON by the server). Not thread-safe:
 * the server calls it under one lock.
 */
final class Store {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final int COMMENTS_PER_PAGE = 10;
    static final int CAPTION_MAX = 300;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final DateTimeFormatter BIRTH = DateTimeFormatter.ofPattern("uuuu/MM/dd").withResolverStyle(ResolverStyle.STRICT);
    private static final Map<String, byte[]> PLACEHOLDERS = new HashMap<>();

    static final class User {
        int id, balance, followPrice, openPrice, messagePrice;
        boolean artist;
        String email, password, name, username, birthDate, gender, role, avatar, cover;
        final List<String[]> profile = new ArrayList<>();
    }

    /** Content of a post, question or answer: kind is Text, Photo, Video or Audio; media a served path or "". */
    static final class Content {
        String kind, text, media, createdAt;
    }

    static final class Post {
        int id, userId;
        boolean priv;
        Content c;
    }

    static final class Comment {
        int id, wallId, userId;
        String content, createdAt;
    }

    static final class Question {
        int id, senderId, recipientId;
        boolean offensive;
        Content ask, answer;
    }

    static final class Follow {
        int id, userId, artistId;
    }

    static final class Spend {
        int id, userId, token;
        String type, name, createdAt;
    }

    static final class Price {
        int id, channelId, token;
        String name;
        double price;
    }

    static final class Media {
        final byte[] bytes;
        final String type;

        Media(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    private final JSONObject seed;
    private int seq;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final Map<Integer, Map<Integer, Boolean>> reactions = new HashMap<>(); // post -> user -> like (true) / dislike (false)
    final List<Follow> follows = new ArrayList<>();
    final Set<String> opened = new HashSet<>(); // "user:artist"
    final Map<Integer, Question> questions = new LinkedHashMap<>();
    final List<Spend> history = new ArrayList<>();
    final Map<Integer, String> channels = new LinkedHashMap<>();
    final Map<Integer, Price> prices = new LinkedHashMap<>();
    final Map<String, Integer> orders = new HashMap<>(); // credited Google order id -> user id
    final Map<String, Media> media = new HashMap<>();

    Store(JSONObject seed) {
        this.seed = seed;
        reset();
    }

    // ---------------------------------------------------------------- seed

    /** Drops all state and loads the seed again. */
    void reset() {
        seq = 0;
        users.clear(); tokens.clear(); posts.clear(); comments.clear(); reactions.clear(); follows.clear();
        opened.clear(); questions.clear(); history.clear(); channels.clear(); prices.clear(); orders.clear(); media.clear();
        for (JSONObject o : objects(seed.optJSONArray("users"))) {
            User u = new User();
            u.id = bump(o.optInt("id"));
            u.email = o.optString("email");
            u.password = o.optString("password");
            u.name = o.optString("name");
            u.username = o.optString("username");
            u.birthDate = o.optString("birth_date");
            u.gender = o.optString("gender");
            u.role = o.optString("role", o.optBoolean("artist") ? "Artist" : "Fan");
            u.artist = o.optBoolean("artist");
            u.balance = o.optInt("balance");
            u.followPrice = o.optInt("follow_price");
            u.openPrice = o.optInt("open_price");
            u.messagePrice = o.optInt("message_price");
            JSONArray profile = o.optJSONArray("profile");
            for (JSONObject entry : objects(profile)) {
                for (Iterator<String> k = entry.keys(); k.hasNext(); ) {
                    String label = k.next();
                    u.profile.add(new String[]{label, entry.optString(label)});
                }
            }
            addUser(u, rgb(o.optString("color", "#8899aa")));
            if (!o.optString("token").isEmpty()) tokens.put(o.optString("token"), u);
        }
        for (JSONArray pair : arrays(seed.optJSONArray("follows"))) addFollow(pair.optInt(0), pair.optInt(1));
        for (JSONArray pair : arrays(seed.optJSONArray("opened"))) opened.add(pair.optInt(0) + ":" + pair.optInt(1));
        for (JSONObject o : objects(seed.optJSONArray("posts"))) {
            Post p = new Post();
            p.id = bump(o.optInt("id"));
            p.userId = o.optInt("user_id");
            p.priv = o.optBoolean("private");
            p.c = seedContent(o, "caption", "Wall");
            posts.put(p.id, p);
        }
        for (JSONObject o : objects(seed.optJSONArray("comments"))) {
            Comment c = new Comment();
            c.id = next();
            c.wallId = o.optInt("wall_id");
            c.userId = o.optInt("user_id");
            c.content = o.optString("content");
            c.createdAt = o.optString("created_at");
            comments.add(c);
        }
        for (JSONObject o : objects(seed.optJSONArray("reactions"))) {
            reactions.computeIfAbsent(o.optInt("wall_id"), k -> new HashMap<>()).put(o.optInt("user_id"), o.optBoolean("like"));
        }
        for (JSONObject o : objects(seed.optJSONArray("questions"))) {
            Question q = new Question();
            q.id = bump(o.optInt("id"));
            q.senderId = o.optInt("sender_id");
            q.recipientId = o.optInt("recipient_id");
            q.ask = seedContent(o, "body", "Question");
            JSONObject a = o.optJSONObject("answer");
            if (a != null) q.answer = seedContent(a, "body", "Answer");
            questions.put(q.id, q);
        }
        for (JSONObject o : objects(seed.optJSONArray("history"))) {
            addSpend(o.optInt("user_id"), o.optString("type"), o.optString("name"), o.optInt("token"), o.optString("created_at"));
        }
        for (JSONObject o : objects(seed.optJSONArray("channels"))) {
            int channelId = bump(o.optInt("channel_id"));
            channels.put(channelId, o.optString("name"));
            for (JSONObject po : objects(o.optJSONArray("prices"))) {
                Price p = new Price();
                p.id = bump(po.optInt("id"));
                p.channelId = channelId;
                p.name = po.optString("name");
                p.token = po.optInt("token");
                p.price = po.optDouble("price");
                prices.put(p.id, p);
            }
        }
    }

    /** Seed content: type such as "WallPhoto"; photos get a placeholder image from "color", video/audio dummy bytes. */
    private Content seedContent(JSONObject o, String textKey, String prefix) {
        String kind = o.optString("type", prefix + "Text").substring(prefix.length());
        String path = "";
        if (kind.equals("Photo")) path = addMedia(placeholder(rgb(o.optString("color", "#778899")), 120, 90), "png", "image/png");
        if (kind.equals("Video")) path = addMedia(dummy("ftypmp42"), "mp4", "video/mp4");
        if (kind.equals("Audio")) path = addMedia(dummy("ADTS"), "aac", "audio/aac");
        return content(kind, o.optString(textKey), path, o.optString("created_at"));
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) list.add(a.optJSONObject(i));
        return list;
    }

    private static List<JSONArray> arrays(JSONArray a) {
        List<JSONArray> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONArray(i) != null) list.add(a.optJSONArray(i));
        return list;
    }

    private int bump(int id) {
        seq = Math.max(seq, id);
        return id;
    }

    private int next() {
        return ++seq;
    }

    private static int rgb(String hex) {
        try {
            return Integer.parseInt(hex.replace("#", ""), 16);
        } catch (NumberFormatException e) {
            return 0x8899aa;
        }
    }

    /** A solid-colour PNG, cached so reset stays cheap. */
    static synchronized byte[] placeholder(int rgb, int w, int h) {
        return PLACEHOLDERS.computeIfAbsent(rgb + "/" + w + "x" + h, k -> {
            try {
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                    for (int y = 0; y < h; y++) {
                        z.write(0);
                        for (int x = 0; x < w; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(png);
                out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
                ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
                new DataOutputStream(ihdr).writeInt(w);
                new DataOutputStream(ihdr).writeInt(h);
                ihdr.write(new byte[]{8, 2, 0, 0, 0});
                chunk(out, "IHDR", ihdr.toByteArray());
                chunk(out, "IDAT", raw.toByteArray());
                chunk(out, "IEND", new byte[0]);
                return png.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static byte[] dummy(String tag) {
        return ("\0\0\0\u0010" + tag + " placeholder media").getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    static Map<String, Object> ok(String message) {
        return obj("status_code", 1, "message", message);
    }

    static Map<String, Object> fail(String... errors) {
        return obj("status_code", 0, "message", String.join(" ", errors), "errors", Arrays.asList(errors));
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(nz(s).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static Content content(String kind, String text, String media, String createdAt) {
        Content c = new Content();
        c.kind = kind;
        c.text = text;
        c.media = media;
        c.createdAt = createdAt;
        return c;
    }

    String addMedia(byte[] bytes, String ext, String type) {
        String path = "media/" + next() + "." + ext;
        media.put(path, new Media(bytes, type));
        return path;
    }

    private int size(String path) {
        Media m = media.get(path);
        return m == null ? 0 : m.bytes.length;
    }

    private void addUser(User u, int colour) {
        u.avatar = "media/avatar-" + u.id;
        u.cover = "media/cover-" + u.id;
        media.put(u.avatar, new Media(placeholder(colour, 64, 64), "image/png"));
        media.put(u.cover, new Media(placeholder(colour & 0x7f7f7f, 160, 60), "image/png"));
        users.put(u.id, u);
    }

    private void addFollow(int userId, int artistId) {
        Follow f = new Follow();
        f.id = next();
        f.userId = userId;
        f.artistId = artistId;
        follows.add(f);
    }

    private void addSpend(int userId, String type, String name, int token, String createdAt) {
        Spend s = new Spend();
        s.id = next();
        s.userId = userId;
        s.type = type;
        s.name = name;
        s.token = token;
        s.createdAt = createdAt;
        history.add(s);
    }

    /** Charges a price in one step; false when the balance is too low. */
    private boolean spend(User u, int amount, String type, String name) {
        if (u.balance < amount) return false;
        u.balance -= amount;
        if (amount > 0) addSpend(u.id, type, name, amount, now());
        return true;
    }

    User byToken(String token) {
        return token == null || token.isEmpty() ? null : tokens.get(token);
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private User artist(String id) {
        User u = users.get(num(id));
        return u != null && u.artist ? u : null;
    }

    private String issueToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return token;
    }

    private Follow follow(User u, User artist) {
        for (Follow f : follows) if (f.userId == u.id && f.artistId == artist.id) return f;
        return null;
    }

    private boolean hasOpened(User u, User artist) {
        return u.id == artist.id || opened.contains(u.id + ":" + artist.id);
    }

    private boolean isOpen(User viewer, Post p) {
        return !p.priv || p.userId == viewer.id || opened.contains(viewer.id + ":" + p.userId);
    }

    /** Newest first: by created_at, then by id. */
    private static <T> Comparator<T> newest(java.util.function.Function<T, String> time, java.util.function.ToIntFunction<T> id) {
        return Comparator.comparing(time).thenComparingInt(id).reversed();
    }

    private static <T> List<T> page(List<T> all, int page, int perPage) {
        int from = (Math.max(page, 1) - 1) * perPage;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + perPage));
    }

    private static byte[] decodeBase64(String data) {
        try {
            byte[] bytes = Base64.getDecoder().decode(data.replaceAll("\\s", ""));
            return bytes.length == 0 ? null : bytes;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The media of a new post, question or answer: photo_data (Base64 JPEG) or a video / audio file
     * part. Returns {kind, path}, or {null, error}.
     */
    private String[] attachment(Map<String, String> p, Map<String, Multipart.Part> files) {
        if (!nz(p.get("photo_data")).trim().isEmpty()) {
            byte[] jpeg = decodeBase64(p.get("photo_data"));
            return jpeg == null ? new String[]{null, "Photo is not valid Base64 image data"} : new String[]{"Photo", addMedia(jpeg, "jpg", "image/jpeg")};
        }
        for (String kind : new String[]{"video", "audio"}) {
            Multipart.Part part = files.get(kind);
            if (part == null) continue;
            if (part.data.length == 0) return new String[]{null, "The " + kind + " file is empty"};
            boolean video = kind.equals("video");
            return new String[]{video ? "Video" : "Audio", addMedia(part.data, video ? "mp4" : "aac", video ? "video/mp4" : "audio/aac")};
        }
        return new String[]{"Text", ""};
    }

    // ---------------------------------------------------------------- account

    Map<String, Object> login(String email, String password) {
        if (nz(email).trim().isEmpty() || nz(password).isEmpty()) return fail("Email and password are required");
        User u = byEmail(email);
        if (u == null || !u.password.equals(password)) return fail("Invalid email or password");
        return obj("status_code", 1, "message", "Login successful", "user", obj("user_id", u.id, "name", u.name,
                "username", u.username, "token", issueToken(u), "is_artist", u.artist, "avatar_thumb", u.avatar,
                "cover_image", u.cover, "email", u.email, "role", u.role));
    }

    Map<String, Object> register(Map<String, String> p) {
        String name = nz(p.get("name")).trim(), email = nz(p.get("email")).trim(), password = nz(p.get("password"));
        String username = nz(p.get("username")).trim(), birth = nz(p.get("birth_date")).trim(), gender = nz(p.get("gender")).trim();
        List<String> errors = new ArrayList<>();
        if (name.isEmpty()) errors.add("Name can't be blank");
        if (email.isEmpty()) errors.add("Email can't be blank");
        else if (!EMAIL.matcher(email).matches()) errors.add("Email is invalid");
        else if (byEmail(email) != null) errors.add("Email has already been taken");
        if (password.isEmpty()) errors.add("Password can't be blank");
        if (!birth.isEmpty()) {
            try {
                LocalDate.parse(birth, BIRTH);
            } catch (RuntimeException e) {
                errors.add("Birth date must be yyyy/MM/dd");
            }
        }
        if (!gender.isEmpty() && !gender.equals("F") && !gender.equals("M")) errors.add("Gender must be F or M");
        if (!errors.isEmpty()) return fail(errors.toArray(new String[0]));
        User u = new User();
        u.id = next();
        u.email = email;
        u.password = password;
        u.name = name;
        u.username = username.isEmpty() ? email.substring(0, email.indexOf('@')) : username;
        u.birthDate = birth;
        u.gender = gender;
        u.role = "Fan";
        addUser(u, 0x9aa5b1);
        return obj("status_code", 1, "message", "Registration successful", "token", issueToken(u));
    }

    /** Failures carry message "Failed" and errors ending in ". " (the app joins them with no separator). */
    Map<String, Object> changePassword(User u, Map<String, String> p) {
        List<String> errors = new ArrayList<>();
        String password = nz(p.get("password"));
        if (!u.password.equals(nz(p.get("current_password")))) errors.add("Current password is incorrect. ");
        if (password.isEmpty()) errors.add("New password can't be blank. ");
        else if (!password.equals(nz(p.get("password_confirmation")))) errors.add("Password confirmation doesn't match. ");
        if (!errors.isEmpty()) return obj("status_code", 0, "message", "Failed", "errors", errors);
        u.password = password;
        return ok("Password changed");
    }

    /** New avatar (stored under a new path, so that no image cache keeps the old one) and/or name. */
    Map<String, Object> updateUser(User u, String avatarData, String name) {
        boolean hasAvatar = !nz(avatarData).trim().isEmpty(), hasName = !nz(name).trim().isEmpty();
        if (!hasAvatar && !hasName) return fail("Nothing to update");
        byte[] jpeg = hasAvatar ? decodeBase64(avatarData) : null;
        if (hasAvatar && jpeg == null) return fail("Avatar is not valid Base64 image data");
        if (jpeg != null) media.put(u.avatar = "media/avatar-" + u.id + "-" + next(), new Media(jpeg, "image/jpeg"));
        if (hasName) u.name = name.trim();
        return ok("Profile updated");
    }

    Map<String, Object> updateCover(User u, String data) {
        byte[] jpeg = decodeBase64(nz(data));
        if (jpeg == null) return fail("Cover is not valid Base64 image data");
        media.put(u.cover = "media/cover-" + u.id + "-" + next(), new Media(jpeg, "image/jpeg"));
        return ok("Cover updated");
    }

    // ---------------------------------------------------------------- artists and follows

    Map<String, Object> artists(User viewer) {
        List<Object> rows = new ArrayList<>();
        for (User a : users.values()) {
            if (!a.artist) continue;
            rows.add(obj("id", a.id, "name", a.name, "username", a.username, "role", a.role, "avatar_thumb", a.avatar,
                    "background_image", a.cover, "token", a.followPrice, "token_open_content", a.openPrice,
                    "token_message", a.messagePrice, "is_follow", follow(viewer, a) != null, "is_artist", true));
        }
        return obj("status_code", 1, "message", "OK", "results", rows);
    }

    Map<String, Object> profile(User viewer, int id) {
        User a = users.get(id);
        if (a == null || !a.artist) return fail("Artist not found");
        int followers = 0, fans = 0;
        for (Follow f : follows) if (f.artistId == a.id) followers++;
        for (String o : opened) if (o.endsWith(":" + a.id)) fans++;
        List<Object> profile = new ArrayList<>();
        for (String[] entry : a.profile) profile.add(obj(entry[0], entry[1]));
        return obj("status_code", 1, "message", "OK", "result", obj("id", a.id, "name", a.name, "username", a.username,
                "role", a.role, "avatar_thumb", a.avatar, "cover_image", a.cover, "background_image", a.cover,
                "total_followers", followers, "total_fans", fans, "is_follow", follow(viewer, a) != null, "is_artist", true,
                "token", a.followPrice, "token_open_content", a.openPrice, "token_message", a.messagePrice,
                "open_content", hasOpened(viewer, a), "profile", profile));
    }

    Map<String, Object> following(User u) {
        List<Object> rows = new ArrayList<>();
        for (Follow f : follows) {
            if (f.userId != u.id) continue;
            User a = users.get(f.artistId);
            rows.add(obj("id", a.id, "follow_id", f.id, "name", a.name, "username", a.username, "role", a.role,
                    "avatar_thumb", a.avatar, "background_image", a.cover, "token", a.followPrice,
                    "token_open_content", a.openPrice, "token_message", a.messagePrice, "is_follow", true,
                    "is_artist", true, "open_content", hasOpened(u, a)));
        }
        return obj("status_code", 1, "message", "OK", "results", rows);
    }

    Map<String, Object> follow(User u, String artistId) {
        User a = artist(artistId);
        if (a == null) return fail("Artist not found");
        if (a.id == u.id) return fail("You cannot follow yourself");
        if (u.artist) return fail("Artists cannot follow artists");
        if (follow(u, a) != null) return fail("You already follow " + a.name);
        if (!spend(u, a.followPrice, "Follow", a.name)) return fail("Not enough tokens");
        addFollow(u.id, a.id);
        return ok("You now follow " + a.name);
    }

    /** Removes the follow and the user's questions to that artist; no refund. */
    Map<String, Object> unfollow(User u, String artistId) {
        User a = artist(artistId);
        Follow f = a == null ? null : follow(u, a);
        if (f == null) return fail("You do not follow this artist");
        follows.remove(f);
        questions.values().removeIf(q -> q.senderId == u.id && q.recipientId == a.id);
        return ok("You no longer follow " + a.name);
    }

    /** Reply carries both "messages" (read by the app) and "message". */
    Map<String, Object> openContent(User u, String artistId) {
        User a = artist(artistId);
        Map<String, Object> r;
        if (a == null) r = fail("Artist not found");
        else if (hasOpened(u, a)) r = ok("The content of " + a.name + " is already open");
        else if (!spend(u, a.openPrice, "Open content", a.name)) r = fail("Not enough tokens");
        else {
            opened.add(u.id + ":" + a.id);
            r = ok("The content of " + a.name + " is now open");
        }
        r.put("messages", r.get("message"));
        return r;
    }

    // ---------------------------------------------------------------- walls

    /** Home timeline (artistId null: all posts) or one artist's posts, newest first. */
    Map<String, Object> timeline(User viewer, Integer artistId, int page, int perPage) {
        if (artistId != null && (users.get(artistId) == null || !users.get(artistId).artist)) return fail("Artist not found");
        List<Post> all = new ArrayList<>();
        for (Post p : posts.values()) if (artistId == null || p.userId == artistId) all.add(p);
        all.sort(newest(p -> p.c.createdAt, p -> p.id));
        List<Object> rows = new ArrayList<>();
        for (Post p : page(all, page, Math.min(Math.max(perPage, 1), 100))) rows.add(row(viewer, p));
        return obj("status_code", 1, "message", "OK", "results", rows);
    }

    private Map<String, Object> row(User viewer, Post p) {
        User a = users.get(p.userId);
        int[] counts = counts(p.id);
        Boolean mine = reactions.getOrDefault(p.id, Map.of()).get(viewer.id);
        int commentCount = 0;
        for (Comment c : comments) if (c.wallId == p.id) commentCount++;
        String k = p.c.kind;
        return obj("id", p.id, "wall_id", p.id, "user_id", a.id, "wall_type", "Wall" + k, "caption", p.c.text,
                "name", a.name, "full_name", a.name, "username", a.username, "role", a.role, "avatar_thumb", a.avatar, "created_at", p.c.createdAt,
                "like", counts[0], "dislike", counts[1], "count_comment", commentCount,
                "is_like", Boolean.TRUE.equals(mine), "is_dislike", Boolean.FALSE.equals(mine), "is_open", isOpen(viewer, p),
                "private", p.priv, "token", a.openPrice,
                "image_medium", k.equals("Photo") ? p.c.media : "", "image_large", "",
                "video_original", k.equals("Video") ? p.c.media : "", "audio_original", k.equals("Audio") ? p.c.media : "",
                "photo_file_size", k.equals("Photo") ? size(p.c.media) : 0, "video_file_size", k.equals("Video") ? size(p.c.media) : 0,
                "audio_file_size", k.equals("Audio") ? size(p.c.media) : 0);
    }

    private int[] counts(int wallId) {
        int[] counts = new int[2];
        for (boolean like : reactions.getOrDefault(wallId, Map.of()).values()) counts[like ? 0 : 1]++;
        return counts;
    }

    /** The post's counts after the change, always in a non-empty results array. */
    Map<String, Object> react(User u, String wallId, boolean like) {
        Post p = posts.get(num(wallId));
        Map<String, Object> r;
        if (u == null) r = fail("unauthorized");
        else if (p == null) r = fail("Post not found");
        else {
            reactions.computeIfAbsent(p.id, k -> new HashMap<>()).put(u.id, like);
            r = ok(like ? "Liked" : "Disliked");
        }
        int[] counts = counts(num(wallId));
        r.put("results", List.of(obj("like", counts[0], "dislike", counts[1])));
        return r;
    }

    Map<String, Object> deleteWall(User u, int wallId) {
        Post p = posts.get(wallId);
        if (p == null) return fail("Post not found");
        if (p.userId != u.id) return fail("Only the author can delete this post");
        posts.remove(wallId);
        comments.removeIf(c -> c.wallId == wallId);
        reactions.remove(wallId);
        media.remove(p.c.media);
        return ok("Post deleted");
    }

    Map<String, Object> postWall(User u, Map<String, String> p, Map<String, Multipart.Part> files) {
        if (!u.artist) return fail("Only artists can post");
        String caption = nz(p.get("caption")).trim();
        if (caption.length() > CAPTION_MAX) return fail("Caption is limited to " + CAPTION_MAX + " characters");
        String[] att = attachment(p, files);
        if (att[0] == null) return fail(att[1]);
        if (att[0].equals("Text") && caption.isEmpty()) return fail("Caption can't be blank");
        Post post = new Post();
        post.id = next();
        post.userId = u.id;
        post.priv = "true".equalsIgnoreCase(nz(p.get("private")).trim());
        post.c = content(att[0], caption, att[1], now());
        posts.put(post.id, post);
        return ok("Posted");
    }

    /** Page N of the comments, newest first, COMMENTS_PER_PAGE each. */
    Map<String, Object> comments(int wallId, int page) {
        if (!posts.containsKey(wallId)) return fail("Post not found");
        List<Comment> all = new ArrayList<>();
        for (Comment c : comments) if (c.wallId == wallId) all.add(c);
        all.sort(newest(c -> c.createdAt, c -> c.id));
        List<Object> rows = new ArrayList<>();
        for (Comment c : page(all, page, COMMENTS_PER_PAGE)) {
            User w = users.get(c.userId);
            rows.add(obj("comment", obj("id", c.id, "wall_id", c.wallId, "user_id", c.userId, "content", c.content, "created_at", c.createdAt),
                    "user", obj("name", w.name, "avatar_thumb", w.avatar)));
        }
        return obj("status_code", 1, "message", "OK", "result", obj("comments", rows),
                "pagination", obj("current_page", page, "last_page", Math.max(page, 1) * COMMENTS_PER_PAGE >= all.size(), "total", all.size()));
    }

    Map<String, Object> postComment(User u, int wallId, String content) {
        if (!posts.containsKey(wallId)) return fail("Post not found");
        if (nz(content).trim().isEmpty()) return fail("Comment can't be blank");
        Comment c = new Comment();
        c.id = next();
        c.wallId = wallId;
        c.userId = u.id;
        c.content = content.trim();
        c.createdAt = now();
        comments.add(c);
        return ok("Comment posted");
    }

    /** One album per month of the artist's photo (or video) posts open to the viewer, newest first. */
    Map<String, Object> albums(User viewer, int artistId, boolean video) {
        User a = users.get(artistId);
        if (a == null || !a.artist) return fail("Artist not found");
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) {
            if (p.userId == artistId && p.c.kind.equals(video ? "Video" : "Photo") && isOpen(viewer, p)) list.add(p);
        }
        list.sort(newest(p -> p.c.createdAt, p -> p.id));
        Map<String, List<Object>> months = new LinkedHashMap<>();
        for (Post p : list) {
            Map<String, Object> item = video
                    ? obj("id", p.id, "content_url", "", "video_url", p.c.media, "caption", p.c.text, "created_at", p.c.createdAt)
                    : obj("id", p.id, "content_url", p.c.media, "caption", p.c.text, "created_at", p.c.createdAt);
            months.computeIfAbsent(p.c.createdAt.substring(0, 7), k -> new ArrayList<>()).add(item);
        }
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<String, List<Object>> m : months.entrySet()) {
            YearMonth ym = YearMonth.parse(m.getKey());
            String caption = (video ? "Videos " : "Photos ") + ym.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + ym.getYear();
            rows.add(obj("id", ym.getYear() * 100 + ym.getMonthValue(), "user_id", artistId, "caption", caption, "contents", m.getValue()));
        }
        return obj("status_code", 1, "message", "OK", "results", rows);
    }

    // ---------------------------------------------------------------- messages

    /** Fan inbox: one row per followed artist. */
    Map<String, Object> inbox(User u) {
        List<Object> rows = new ArrayList<>();
        for (Follow f : follows) {
            if (f.userId != u.id) continue;
            User a = users.get(f.artistId);
            int asked = 0, answered = 0;
            Content latest = null;
            for (Question q : questions.values()) {
                if (q.senderId != u.id || q.recipientId != a.id) continue;
                asked++;
                if (q.answer == null) continue;
                answered++;
                if (latest == null || q.answer.createdAt.compareTo(latest.createdAt) >= 0) latest = q.answer;
            }
            rows.add(obj("id", a.id, "name", a.name, "username", a.username, "avatar_thumb", a.avatar, "background_image", a.cover,
                    "preview", latest == null ? "" : latest.text, "cached_questions_total", asked, "cached_answers_total", answered,
                    "token", a.followPrice, "token_message", a.messagePrice, "is_follow", true, "is_artist", true));
        }
        return obj("status_code", 1, "message", "OK", "results", rows);
    }

    /** A question to a followed artist; charges the artist's message price. */
    Map<String, Object> postMessage(User u, Map<String, String> p, Map<String, Multipart.Part> files) {
        User a = artist(p.get("recipient_id"));
        if (a == null) return fail("Artist not found");
        if (follow(u, a) == null) return fail("Follow " + a.name + " to send a message");
        String body = nz(p.get("body")).trim();
        String[] att = attachment(p, files);
        if (att[0] == null) return fail(att[1]);
        if (att[0].equals("Text") && body.isEmpty()) return fail("Message can't be blank");
        if (!spend(u, a.messagePrice, "Message", a.name)) {
            media.remove(att[1]);
            return fail("Not enough tokens");
        }
        Question q = new Question();
        q.id = next();
        q.senderId = u.id;
        q.recipientId = a.id;
        q.ask = content(att[0], body, att[1], now());
        questions.put(q.id, q);
        return ok("Message sent");
    }

    private static Map<String, Object> contentFields(Content c, String prefix, Map<String, Object> into) {
        into.put("type", prefix + c.kind);
        into.put("body", c.text);
        into.put("photo_medium", c.kind.equals("Photo") ? c.media : "");
        into.put("video_url", c.kind.equals("Video") ? c.media : "");
        into.put("audio_url", c.kind.equals("Audio") ? c.media : "");
        into.put("created_at", c.createdAt);
        return into;
    }

    /** Unwrapped detail; answer absent until answered. Only the sender and the recipient may read it. */
    Map<String, Object> messageDetail(User u, int id) {
        Question q = questions.get(id);
        if (q == null || (q.senderId != u.id && q.recipientId != u.id)) return fail("Message not found");
        Map<String, Object> r = obj("status_code", 1, "message", "OK", "id", q.id, "status", q.answer == null ? "unanswered" : "answered");
        contentFields(q.ask, "Question", r);
        if (q.answer != null) r.put("answer", contentFields(q.answer, "Answer", new LinkedHashMap<>()));
        return r;
    }

    private Map<String, Object> questionRow(Question q) {
        Map<String, Object> r = obj("id", q.id, "status", q.answer == null ? "unanswered" : "answered");
        contentFields(q.ask, "Question", r);
        r.put("sender", person(users.get(q.senderId)));
        r.put("recipient", person(users.get(q.recipientId)));
        return r;
    }

    private static Map<String, Object> person(User x) {
        return obj("id", x.id, "name", x.name, "user_avatar_thumb", x.avatar);
    }

    /** The caller's questions to one artist, newest first. */
    Map<String, Object> questionsTo(User u, int artistId) {
        User a = users.get(artistId);
        if (a == null || !a.artist) return fail("Artist not found");
        List<Question> list = new ArrayList<>();
        for (Question q : questions.values()) if (q.senderId == u.id && q.recipientId == artistId) list.add(q);
        return questionList(list);
    }

    /** The calling artist's open (or answered) questions, offensive ones left out; [] for a fan. */
    Map<String, Object> artistQuestions(User u, boolean answered) {
        List<Question> list = new ArrayList<>();
        for (Question q : questions.values()) {
            if (q.recipientId == u.id && !q.offensive && (q.answer != null) == answered) list.add(q);
        }
        return questionList(list);
    }

    private Map<String, Object> questionList(List<Question> list) {
        list.sort(newest(q -> q.ask.createdAt, q -> q.id));
        List<Object> rows = new ArrayList<>();
        for (Question q : list) rows.add(questionRow(q));
        return obj("status_code", 1, "message", "OK", "questions", rows);
    }

    Map<String, Object> answer(User u, int id, Map<String, String> p, Map<String, Multipart.Part> files) {
        Question q = questions.get(id);
        if (q == null || q.offensive || (q.recipientId != u.id && q.senderId != u.id)) return fail("Message not found");
        if (q.recipientId != u.id) return fail("Only the artist can answer this message");
        if (q.answer != null) return fail("This message has already been answered");
        String body = nz(p.get("body")).trim();
        String[] att = attachment(p, files);
        if (att[0] == null) return fail(att[1]);
        if (att[0].equals("Text") && body.isEmpty()) return fail("Answer can't be blank");
        q.answer = content(att[0], body, att[1], now());
        return ok("Answer sent");
    }

    Map<String, Object> setOffensive(User u, int id) {
        Question q = questions.get(id);
        if (q == null || q.recipientId != u.id || q.offensive) return fail("Message not found");
        q.offensive = true;
        return ok("Message marked as offensive");
    }

    // ---------------------------------------------------------------- tokens and payments

    Map<String, Object> balance(User u) {
        return obj("status_code", 1, "message", "OK", "token_balance", u.balance);
    }

    Map<String, Object> history(User u) {
        List<Spend> list = new ArrayList<>();
        for (Spend s : history) if (s.userId == u.id) list.add(s);
        list.sort(newest(s -> s.createdAt, s -> s.id));
        List<Object> rows = new ArrayList<>();
        for (Spend s : list) rows.add(obj("id", s.id, "type", s.type, "name", s.name, "token", s.token, "created_at", s.createdAt));
        return obj("status_code", 1, "message", "OK", "results", rows);
    }

    Map<String, Object> channels() {
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<Integer, String> c : channels.entrySet()) rows.add(obj("channel_id", c.getKey(), "name", c.getValue()));
        return obj("status_code", 1, "message", "OK", "results", rows);
    }

    /** Written as text; a whole price goes as org.json prints it, 25000.0 as 25000. */
    String pricesJson(String channelId) {
        boolean known = channels.containsKey(num(channelId));
        StringBuilder sb = new StringBuilder("{\"status_code\":").append(known ? 1 : 0)
                .append(",\"message\":").append(JSONObject.quote(known ? "OK" : "Channel not found"));
        if (!known) sb.append(",\"errors\":[\"Channel not found\"]");
        sb.append(",\"result\":{\"prices\":[");
        String sep = "";
        for (Price p : prices.values()) {
            if (p.channelId != num(channelId)) continue;
            sb.append(sep).append("{\"id\":").append(p.id).append(",\"name\":").append(JSONObject.quote(p.name))
                    .append(",\"token\":").append(p.token).append(",\"price\":").append(decimal(p.price)).append('}');
            sep = ",";
        }
        return sb.append("]}}").toString();
    }

    static String decimal(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /** Credits a Google purchase once per order id, only when the verifier accepts it. */
    Map<String, Object> googlePayment(User u, Map<String, String> p, StubServer.PurchaseVerifier verifier) {
        Price price = prices.get(num(p.get("price_id")));
        String order = nz(p.get("order_id")).trim(), purchaseToken = nz(p.get("purchase_token")).trim();
        if (price == null) return fail("Unknown price");
        if (!channels.get(price.channelId).toLowerCase().contains("google")) return fail("This price is not sold through Google");
        if (order.isEmpty() || purchaseToken.isEmpty()) return fail("Order id and purchase token are required");
        Integer owner = orders.get(order);
        if (owner != null) return owner == u.id ? ok("This order was already credited") : fail("This order belongs to another account");
        if (!verifier.verify(price.id, order, purchaseToken)) return fail("The purchase could not be verified");
        orders.put(order, u.id);
        u.balance += price.token;
        addSpend(u.id, "Purchase", price.name, price.token, now());
        return ok(price.token + " tokens added");
    }

    /** The web payment page: shows the price; no payment is possible and nothing is credited. */
    String paymentPage(String token, String priceId) {
        User u = byToken(token);
        Price price = prices.get(num(priceId));
        String body;
        if (u == null) body = "<p>Your session has expired. Please sign in again.</p>";
        else if (price == null) body = "<p>Unknown price.</p>";
        else body = "<p>" + html(channels.get(price.channelId)) + "</p><h2>" + html(price.name) + "</h2><p>" + price.token
                + " tokens for Rp " + String.format(Locale.US, "%,.2f", price.price) + "</p>"
                + "<p><b>Payment is unavailable.</b> No payment is taken and no tokens are added to your balance.</p>";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Buy tokens</title></head><body>" + body + "</body></html>";
    }

    private static String html(String s) {
        return nz(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
