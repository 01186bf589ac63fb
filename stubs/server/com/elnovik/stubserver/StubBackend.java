/*
 * The answers of the ElnoVik server stand-in (test code, see StubServer): every endpoint the app calls,
 * computed from the data file (stubs/server/data.json) and from what the app sent before (comments,
 * votes, deletes, reports, profile updates, invites are kept in memory and show in later answers).
 * Story and comment times in the data are minutes before the stand-in's start.
 */
package com.elnovik.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Every request enters through answer, which is synchronized, so the in-memory maps and the lists
 * read from the data file change for one request at a time. answer routes on the host: a few
 * outside hosts are answered directly, and every other host goes to api, which tries path patterns
 * in a fixed order and returns 404 when none matches. The constructor links each item to its
 * story, turns minute offsets into times relative to startTime, and sets nextCommentId above the
 * highest comment id in the data. Comment actions, profile updates, invites and the engagements
 * feed are tied to a user only through the serverKey that identity issues at login, which signedIn
 * checks.
 */
final class StubBackend {

    /** One response: status, content type and body (null body = none). */
    static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    // ---- the data file, read with Gson (field names = keys of data.json) ----

    static final class Topic { String name; String id; boolean popular; }
    static final class Source { String name; String site; }
    static final class Image { String name; int width; int height; String color; }
    static final class Item {
        long itemID; String title; String source; String path; long minutesAgo; List<String> images;
        int videoSeconds; String preview;
        transient Story story;
        transient long time;
    }
    static final class Story {
        long clusterID; double prominence; List<String> topics; boolean pushed; List<Item> items;
        long newest() { return items.stream().mapToLong(i -> i.time).max().orElse(0); }
    }
    static final class Vote { String user; boolean up; transient long time; }
    static final class Cmt {
        long id; long itemID; long replyTo; String user; long minutesAgo; String body; List<Vote> votes = new ArrayList<>();
        transient long time;
        transient boolean deleted;
        transient List<String> reportedBy = new ArrayList<>();
        int upVotes() { return (int) votes.stream().filter(v -> v.up).count(); }
        int downVotes() { return votes.size() - upVotes(); }
    }
    static final class TagCount { long itemID; String name; int count; }
    static final class Engagement { String engagementType; long minutesAgo; JsonObject details; }
    static final class Invite { String inviteId; long minutesAgo; String installedBy; transient long time; }
    static final class User {
        String networkName; String userName; String displayName; String tagline; boolean adsFree;
        String token; String secret; long bannedForMinutes; boolean tosAccepted; String picture;
        transient String serverKey;
        transient long lastCommentTime;
        int readingPoints; int commentingPoints; int editingPoints; int totalPoints;
        List<JsonObject> badges = new ArrayList<>(); List<Engagement> engagements = new ArrayList<>();
        List<JsonObject> infeeds = new ArrayList<>(); List<Invite> invites = new ArrayList<>();
        String key() { return networkName + "/" + userName; }
    }
    static final class Challenge { int joinWithinDays; int requiredInstalls; int daysGivenToComplete; String customMessage; }
    static final class AdConfig { String adUnit; List<String> devices; JsonArray networks; }
    static final class Ads { String geo; JsonObject capLimit; List<AdConfig> configs; }
    static final class Data {
        List<Topic> topics; List<Source> sources; List<Image> images; List<Story> stories; List<User> users;
        List<Cmt> comments; int minSecondsBetweenComments; List<TagCount> tags; Challenge inviteChallenge; Ads ads;
    }

    private final Gson gson = new Gson();
    private final Data data;
    private final long startTime = System.currentTimeMillis();
    private final Map<Long, Item> items = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, byte[]> imageBytes = new HashMap<>();
    /** The tag each device voted for an item: key "{deviceId}/{itemId}". */
    private final Map<String, String> tagVotes = new HashMap<>();
    /** Push registration ids: key "{subsystem}/{deviceId}". */
    private final Map<String, String> registrations = new HashMap<>();
    private long nextCommentId;

    StubBackend(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        for (Story s : data.stories) {
            for (Item i : s.items) {
                i.story = s;
                i.time = ago(i.minutesAgo);
                items.put(i.itemID, i);
            }
        }
        for (Cmt c : data.comments) {
            c.time = ago(c.minutesAgo);
            c.votes.forEach(v -> v.time = c.time);
            nextCommentId = Math.max(nextCommentId, c.id + 1);
        }
        for (User u : data.users) {
            u.invites.forEach(i -> i.time = ago(i.minutesAgo));
            users.put(u.key(), u);
        }
    }

    private long ago(long minutes) {
        return startTime - TimeUnit.MINUTES.toMillis(minutes);
    }

    // ---- routing ----

    synchronized Answer answer(String method, String scheme, String host, String rawPath, String query, String body) {
        switch (host) {
            case "clients3.google.com":
                return rawPath.equals("/generate_204") ? new Answer(204, null, null) : notFound();
            case "go.example":
                // share link ping: PUT /{appName}/item/{itemId}, kept in the request log
                String[] m = match(rawPath, "/[^/]+/item/(\\d+)");
                return m != null && items.containsKey(Long.parseLong(m[1])) ? json(new JsonObject()) : notFound();
            case "ads.config-server.example":
                return adsConfig(rawPath);
            case "graph.facebook.com":
                // a Facebook user's picture: GET /{id}/picture gives the image itself
                m = match(rawPath, "/([^/]+)/picture");
                User fb = m == null ? null : users.get("Facebook/" + m[1]);
                return fb == null || fb.picture == null ? notFound() : image(fb.picture, "png");
            case "api.twitter.com":
                // a Twitter user's profile, users/show?user_id=...: the address of the picture's small variant
                m = match(query, "(?:.*&)?user_id=([^&]+).*");
                String small = m == null || !rawPath.equals("/1.1/users/show.json") ? null : pictureUrl("Twitter/" + m[1], "_normal.png");
                JsonObject profile = new JsonObject();
                profile.addProperty("profile_image_url_https", small);
                return small == null ? notFound() : json(profile);
            case "www.googleapis.com":
                // a Google+ person's image, people/{id}?fields=image: its address, 50 px (sz)
                m = match(rawPath, "/plus/v1/people/([^/]+)");
                String url = m == null ? null : pictureUrl("Google/" + m[1], ".png?sz=50");
                JsonObject image = new JsonObject();
                image.addProperty("url", url);
                JsonObject person = new JsonObject();
                person.add("image", image);
                return url == null ? notFound() : json(person);
            default:
                return api(method, scheme + "://" + host + "/", rawPath, body);
        }
    }

    private Answer api(String method, String base, String rawPath, String body) {
        String p = rawPath.endsWith(".json") ? rawPath.substring(0, rawPath.length() - 5) : rawPath;
        String[] m;
        if ((m = match(p, "/api6/[^/]+/get_mixed_summary_global/(\\d+)/([^/]+)/(\\d+)/(\\d+)")) != null) {
            String topic = decode(m[2]);
            return json(summary(base, int_(m[1]), s -> topic.equals("All Topics") || inTopics(s, List.of(topic)), int_(m[3]), int_(m[4])));
        }
        if ((m = match(p, "/api6/[^/]+/get_my_news_global/(\\d+)/(\\d+)/(\\d+)/(.+)")) != null) {
            List<String> topics = new ArrayList<>();
            for (String t : m[4].split("/")) {
                topics.add(decode(t));
            }
            return json(summary(base, int_(m[1]), s -> inTopics(s, topics), int_(m[2]), int_(m[3])));
        }
        if ((m = match(p, "/api3/[^/]+/get_notifications_summary/(\\d+)/(\\d+)")) != null) {
            return json(summary(base, 0, s -> s.pushed, int_(m[1]), int_(m[2])));
        }
        if ((m = match(p, "/api6/[^/]+/get_cluster_global/(\\d+)")) != null) {
            Story s = story(Long.parseLong(m[1]));
            return s == null ? notFound() : json(cluster(base, s));
        }
        if ((m = match(p, "/api2/get_item/(\\d+)")) != null) {
            Item i = items.get(Long.parseLong(m[1]));
            return i == null ? notFound() : json(item(base, i));
        }
        if ((m = match(p, "/api3/get_cluster_comments/(\\d+)")) != null) {
            Story s = story(Long.parseLong(m[1]));
            return s == null ? notFound() : json(clusterComments(s));
        }
        if ((m = match(p, "/api3/get_latest_comments/([\\d,]+)")) != null) {
            return json(latestComments(m[1].split(",")));
        }
        if (rawPath.equals("/api3/comments/tos.html")) {
            return new Answer(200, "text/html; charset=utf-8", ("<html><body><h3>Terms of service</h3><p>Be civil: no abuse, spam"
                    + " or personal attacks. Comments that break these terms may be removed and their writers banned.</p></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        if ((m = match(p, "/api3/comments/(login|migrate)")) != null) {
            return json(m[1].equals("login") ? login(parse(body)) : migrate(parse(body)));
        }
        if ((m = match(p, "/api3/comments/(reply|vote|delete|report)_comment")) != null) {
            return json(commentAction(m[1], parse(body)));
        }
        if ((m = match(p, "/api3/report_item_(opened|shared)")) != null) {
            // an opened or shared article: kept in the request log; known when the URI is one of the data's
            String uri = str(parse(body), "uri");
            JsonObject o = new JsonObject();
            o.addProperty("success", items.values().stream().anyMatch(i -> uri(i).equals(uri)));
            return json(o);
        }
        if ((m = match(p, "/api3/([^/]+)/(register_notification_id|delete_registration)")) != null) {
            return json(registration(m[1], m[2].startsWith("register"), parse(body)));
        }
        if (p.matches("/api3/vote_tag")) {
            return json(voteTag(parse(body)));
        }
        if ((m = match(p, "/api3/[^/]+/search/([^/]+)")) != null) {
            String q = decode(m[1]).toLowerCase(Locale.ROOT);
            return json(summary(base, 0, s -> s.topics.stream().anyMatch(t -> t.equalsIgnoreCase(q))
                    || s.items.stream().anyMatch(i -> (i.title + " " + i.preview).toLowerCase(Locale.ROOT).contains(q)), 0, Integer.MAX_VALUE));
        }
        if ((m = match(p, "/api4/[^/]+/autocomplete/([^/]+)")) != null) {
            String q = decode(m[1]).toLowerCase(Locale.ROOT);
            return json(topicsJson(t -> t.name.toLowerCase(Locale.ROOT).startsWith(q)));
        }
        if (p.endsWith("/sections")) {
            return json(topicsJson(t -> t.popular));
        }
        if (p.matches("/api(?:/[^/]+)?/get_personal_profile")) {
            return profile(parse(body));
        }
        if (p.matches("/api/[^/]+/get_personal_engagements_feed")) {
            return json(engagementsFeed(parse(body)));
        }
        if (p.matches("/api/update_personal_profile")) {
            return updateProfile(parse(body));
        }
        if (p.matches("/api/[^/]+/invite_friends")) {
            return inviteFriends(parse(body));
        }
        if (p.matches("/api/[^/]+/installed_from_invite")) {
            return installedFromInvite(parse(body));
        }
        // "{name}_normal" is the small variant of a Twitter picture
        if ((m = match(rawPath, ".*/([^/]+?)(?:_normal)?\\.(jpg|jpeg|png)")) != null && "GET".equals(method)) {
            return image(m[1], m[2]);
        }
        return notFound();
    }

    // ---- stories ----

    private static boolean inTopics(Story s, List<String> topics) {
        return s.topics.stream().anyMatch(t -> topics.stream().anyMatch(t::equalsIgnoreCase));
    }

    /** The stories passing the filter within the perspective's hours (0 = latest, no limit), newest first, paged. */
    private JsonObject summary(String base, int perspectiveHours, Predicate<Story> filter, int offset, int count) {
        long since = perspectiveHours == 0 ? Long.MIN_VALUE : System.currentTimeMillis() - TimeUnit.HOURS.toMillis(perspectiveHours);
        List<Story> found = data.stories.stream()
                .filter(s -> s.newest() >= since && filter.test(s))
                .sorted(Comparator.comparingLong(Story::newest).reversed())
                .collect(Collectors.toList());
        JsonArray clusters = new JsonArray();
        found.stream().skip(offset).limit(count).forEach(s -> clusters.add(cluster(base, s)));
        JsonObject result = new JsonObject();
        result.addProperty("maxResults", found.size());
        result.add("clusters", clusters);
        return result;
    }

    /** The story with this cluster id, or the story holding the item with this id. */
    private Story story(long id) {
        Item i = items.get(id);
        if (i != null) {
            return i.story;
        }
        return data.stories.stream().filter(s -> s.clusterID == id).findFirst().orElse(null);
    }

    private JsonObject cluster(String base, Story s) {
        JsonObject c = new JsonObject();
        c.addProperty("clusterID", s.clusterID);
        c.addProperty("prominence", s.prominence);
        c.addProperty("maxItemsCount", s.items.size());
        JsonArray filedUnder = new JsonArray();
        for (String name : s.topics) {
            JsonObject f = new JsonObject();
            f.addProperty("_1", name);
            f.addProperty("_2", data.topics.stream().filter(t -> t.name.equals(name)).map(t -> t.id).findFirst().orElse(""));
            filedUnder.add(f);
        }
        c.add("filedUnder", filedUnder);
        JsonArray related = new JsonArray();
        s.items.forEach(i -> related.add(item(base, i)));
        c.add("relatedItems", related);
        return c;
    }

    private JsonObject item(String base, Item i) {
        JsonObject o = new JsonObject();
        o.addProperty("itemID", i.itemID);
        o.addProperty("title", i.title);
        o.addProperty("uri", uri(i));
        o.addProperty("publicationDate", i.time);
        o.addProperty("thumbnailUrl", i.images.isEmpty() ? "None" : base + "thumbs/" + i.images.get(0) + ".jpg");
        o.addProperty("associatedSource", i.source);
        o.addProperty("durationSeconds", i.videoSeconds);
        o.addProperty("previewText", i.preview);
        o.add("moreImageNames", imageNames(i));
        return o;
    }

    /** The article's address: its source's site and its path. */
    private String uri(Item i) {
        return data.sources.stream().filter(s -> s.name.equals(i.source)).findFirst().get().site + i.path;
    }

    private Image image(String name) {
        return data.images.stream().filter(i -> i.name.equals(name)).findFirst().orElse(null);
    }

    /** An image of the data's size and colour, for any path ending in {name}.{ext}. */
    private Answer image(String name, String ext) {
        Image img = image(name);
        if (img == null) {
            return notFound();
        }
        String format = ext.equals("png") ? "png" : "jpg";
        byte[] bytes = imageBytes.computeIfAbsent(name + "." + format, k -> {
            BufferedImage picture = new BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = picture.createGraphics();
            g.setColor(Color.decode(img.color));
            g.fillRect(0, 0, img.width, img.height);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, format, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
        return new Answer(200, format.equals("png") ? "image/png" : "image/jpeg", bytes);
    }

    /** Where the stand-in serves the picture of the user ("{network}/{userName}"), or null when it has none. */
    private String pictureUrl(String userKey, String suffix) {
        User u = users.get(userKey);
        return u == null || u.picture == null ? null : "https://static.elnovik.example/avatars/" + u.picture + suffix;
    }

    private JsonArray topicsJson(Predicate<Topic> filter) {
        JsonArray a = new JsonArray();
        data.topics.stream().filter(filter).forEach(t -> a.add(t.name));
        return a;
    }

    // ---- comments ----

    private boolean visible(Cmt c) {
        return !c.deleted && c.reportedBy.isEmpty();
    }

    private List<Cmt> visibleReplies(Cmt parent) {
        return data.comments.stream().filter(c -> c.replyTo == parent.id && visible(c))
                .sorted(Comparator.comparingLong(c -> c.time)).collect(Collectors.toList());
    }

    private int countWithReplies(Cmt c) {
        return 1 + visibleReplies(c).stream().mapToInt(this::countWithReplies).sum();
    }

    private JsonObject clusterComments(Story s) {
        JsonObject result = new JsonObject();
        result.addProperty("clusterID", s.clusterID);
        JsonArray itemsJson = new JsonArray();
        int total = 0;
        for (Item i : s.items) {
            JsonObject ic = new JsonObject();
            ic.addProperty("itemID", i.itemID);
            JsonArray comments = new JsonArray();
            List<Cmt> top = data.comments.stream().filter(c -> c.itemID == i.itemID && c.replyTo == 0 && visible(c))
                    .sorted(Comparator.comparingLong((Cmt c) -> c.time).reversed()).collect(Collectors.toList());
            for (Cmt c : top) {
                comments.add(comment(c));
                total += countWithReplies(c);
            }
            ic.add("comments", comments);
            JsonArray tags = new JsonArray();
            data.tags.stream().filter(t -> t.itemID == i.itemID && t.count > 0).forEach(t -> {
                JsonObject tag = new JsonObject();
                tag.addProperty("name", t.name);
                tag.addProperty("count", t.count);
                tags.add(tag);
            });
            ic.add("tags", tags);
            itemsJson.add(ic);
        }
        result.addProperty("maxCommentsInCluster", total);
        result.add("items", itemsJson);
        return result;
    }

    private JsonObject comment(Cmt c) {
        User u = users.get(c.user);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("time", c.time);
        o.addProperty("body", c.body);
        o.addProperty("authorNetwork", u.networkName);
        o.addProperty("authorNetworkID", u.userName);
        o.addProperty("displayName", u.displayName);
        o.add("badges", gson.toJsonTree(u.badges));
        o.addProperty("upVotes", c.upVotes());
        o.addProperty("downVotes", c.downVotes());
        JsonArray replies = new JsonArray();
        visibleReplies(c).forEach(r -> replies.add(comment(r)));
        o.add("replies", replies);
        return o;
    }

    /** The visible comments of the item, each followed by its visible replies. */
    private List<Cmt> visibleTree(long itemId, long parentId) {
        List<Cmt> tree = new ArrayList<>();
        data.comments.stream().filter(c -> c.itemID == itemId && c.replyTo == parentId && visible(c)).forEach(c -> {
            tree.add(c);
            tree.addAll(visibleTree(itemId, c.id));
        });
        return tree;
    }

    /** For each item's cluster: its newest visible comment and its count of visible comments. */
    private JsonArray latestComments(String[] itemIds) {
        JsonArray result = new JsonArray();
        List<Story> done = new ArrayList<>();
        for (String id : itemIds) {
            Story s = story(Long.parseLong(id));
            if (s == null || done.contains(s)) {
                continue;
            }
            done.add(s);
            List<Cmt> all = new ArrayList<>();
            s.items.forEach(i -> all.addAll(visibleTree(i.itemID, 0)));
            JsonObject latest = new JsonObject();
            latest.addProperty("clusterID", s.clusterID);
            latest.addProperty("maxCommentsInCluster", all.size());
            all.stream().max(Comparator.comparingLong(c -> c.time)).ifPresent(c -> latest.add("lastComment", comment(c)));
            result.add(latest);
        }
        return result;
    }

    /**
     * Comments login: "AndroidDevice" takes the nickname as token and the Android id as secret (a
     * silent login makes the device identity); a network login takes the token (and, where the data
     * has one, the secret) the network gave the user; an unknown token fails like a token the network
     * rejects. A login the user makes needs the terms accepted, before (the data's "tosAccepted") or
     * with this login ("tosAccepted" of the body), else it fails with error 1; a banned user's fails
     * with error 2.
     */
    private JsonObject login(JsonObject b) {
        String network = str(b, "networkName");
        boolean silent = b.has("silent") && b.get("silent").getAsBoolean();
        User u;
        if (network.equals("AndroidDevice")) {
            u = users.computeIfAbsent(network + "/" + str(b, "secret"), k -> newUser(network, str(b, "secret")));
        } else {
            u = userByToken(network, str(b, "token"), str(b, "secret"));
            if (u == null) {
                return failure(null);
            }
        }
        boolean tosAccepted = b.has("tosAccepted") && b.get("tosAccepted").getAsBoolean();
        if (!silent && bannedUntil(u) > System.currentTimeMillis()) {
            return banned(u);
        }
        if (!silent && !u.tosAccepted && !tosAccepted) {
            return failure(1);
        }
        u.tosAccepted |= tosAccepted;
        if (!silent && network.equals("AndroidDevice")) {
            u.displayName = str(b, "token");
        }
        return identity(u);
    }

    /** Moves the identity named in the body, with its comments, votes, invites and points, to the network account of the token. */
    private JsonObject migrate(JsonObject b) {
        User old = signedIn(b);
        User target = userByToken(str(b, "newNetworkName"), str(b, "token"), str(b, "secret"));
        if (old == null || target == null) {
            return failure(old == null ? 0 : null);
        }
        if (old != target) {
            for (Cmt c : data.comments) {
                c.user = c.user.equals(old.key()) ? target.key() : c.user;
                c.votes.forEach(v -> v.user = v.user.equals(old.key()) ? target.key() : v.user);
            }
            target.invites.addAll(old.invites);
            target.readingPoints += old.readingPoints;
            target.commentingPoints += old.commentingPoints;
            target.editingPoints += old.editingPoints;
            target.totalPoints += old.totalPoints;
            target.tosAccepted |= old.tosAccepted;
            users.remove(old.key());
        }
        return identity(target);
    }

    private User newUser(String network, String userName) {
        User u = new User();
        u.networkName = network;
        u.userName = userName;
        u.displayName = "";
        u.tagline = "";
        return u;
    }

    private User userByToken(String network, String token, String secret) {
        return users.values().stream().filter(u -> u.networkName.equals(network) && token.equals(u.token)
                && (u.secret == null || u.secret.equals(secret))).findFirst().orElse(null);
    }

    private long bannedUntil(User u) {
        return u.bannedForMinutes == 0 ? 0 : startTime + TimeUnit.MINUTES.toMillis(u.bannedForMinutes);
    }

    /** The login answer: the identity and a server key for later calls. */
    private JsonObject identity(User u) {
        if (u.serverKey == null) {
            u.serverKey = UUID.randomUUID().toString();
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("networkName", u.networkName);
        o.addProperty("userName", u.userName);
        o.addProperty("serverKey", u.serverKey);
        o.addProperty("displayName", u.displayName);
        o.addProperty("tosAccepted", u.tosAccepted);
        return o;
    }

    /** The user named in the body when the body's server key is the one the user got at login, else null. */
    private User signedIn(JsonObject b) {
        User u = user(b);
        return u != null && u.serverKey != null && u.serverKey.equals(str(b, "serverKey")) ? u : null;
    }

    /** reply / vote / delete / report of a comment by the signed-in user. */
    private JsonObject commentAction(String action, JsonObject b) {
        User u = signedIn(b);
        if (u == null) {
            return failure(0);
        }
        long now = System.currentTimeMillis();
        if (action.equals("reply")) {
            Item item = items.get(b.get("itemId").getAsLong());
            long parentId = b.has("parentId") ? b.get("parentId").getAsLong() : 0;
            if (bannedUntil(u) > now) {
                return banned(u);
            }
            if (now - u.lastCommentTime < TimeUnit.SECONDS.toMillis(data.minSecondsBetweenComments)) {
                return failure(4);
            }
            if (item == null || str(b, "body").trim().isEmpty() || (parentId != 0 && comment(parentId) == null)) {
                return failure(null);
            }
            Cmt c = new Cmt();
            c.id = nextCommentId++;
            c.itemID = item.itemID;
            c.replyTo = parentId;
            c.user = u.key();
            c.body = str(b, "body");
            c.time = now;
            data.comments.add(c);
            u.lastCommentTime = now;
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.add("comment", comment(c));
            return o;
        }
        Cmt c = comment(b.get("commentId").getAsLong());
        if (c == null || (action.equals("delete") && !c.user.equals(u.key()))) {
            return failure(null);
        }
        if (action.equals("vote")) {
            c.votes.removeIf(v -> v.user.equals(u.key()));
            int vote = b.get("vote").getAsInt();
            if (vote != 0) {
                Vote v = new Vote();
                v.user = u.key();
                v.up = vote > 0;
                v.time = now;
                c.votes.add(v);
            }
        } else if (action.equals("delete")) {
            c.deleted = true;
        } else if (!c.reportedBy.contains(u.key())) {
            c.reportedBy.add(u.key());
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    /** Registers (or removes) the device's push registration id for the subsystem. */
    private JsonObject registration(String subsystem, boolean register, JsonObject b) {
        String key = subsystem + "/" + str(b, "deviceId");
        boolean success = true;
        if (register) {
            registrations.put(key, str(b, "registrationId"));
        } else {
            success = registrations.remove(key) != null;
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        return o;
    }

    /** A device's tag vote for an item ("tag"; none = vote withdrawn) replaces its earlier vote for that item. */
    private JsonObject voteTag(JsonObject b) {
        long itemId = b.get("itemId").getAsLong();
        String previous = tagVotes.remove(str(b, "deviceId") + "/" + itemId);
        if (previous != null) {
            tagCount(itemId, previous).count--;
        }
        if (b.has("tag")) {
            tagVotes.put(str(b, "deviceId") + "/" + itemId, str(b, "tag"));
            tagCount(itemId, str(b, "tag")).count++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", items.containsKey(itemId));
        return o;
    }

    private TagCount tagCount(long itemId, String name) {
        for (TagCount t : data.tags) {
            if (t.itemID == itemId && t.name.equals(name)) {
                return t;
            }
        }
        TagCount t = new TagCount();
        t.itemID = itemId;
        t.name = name;
        data.tags.add(t);
        return t;
    }

    private Cmt comment(long id) {
        return data.comments.stream().filter(c -> c.id == id && !c.deleted).findFirst().orElse(null);
    }

    private static JsonObject failure(Integer errorCode) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        if (errorCode != null) {
            o.addProperty("errorCode", errorCode);
        }
        return o;
    }

    private JsonObject banned(User u) {
        JsonObject o = failure(2);
        o.addProperty("bannedUntil", bannedUntil(u));
        return o;
    }

    // ---- profile, engagements, invites ----

    /** The user the request names ("networkName" and "userName"), or null. */
    private User user(JsonObject body) {
        if (!body.has("networkName") || !body.has("userName")) {
            return null;
        }
        return users.get(body.get("networkName").getAsString() + "/" + body.get("userName").getAsString());
    }

    private Answer profile(JsonObject body) {
        User u = user(body);
        JsonObject result = new JsonObject();
        result.addProperty("success", u != null);
        if (u != null) {
            JsonObject details = new JsonObject();
            details.addProperty("displayName", u.displayName);
            details.addProperty("tagline", u.tagline);
            details.add("badges", gson.toJsonTree(u.badges));
            details.addProperty("readingPoints", u.readingPoints);
            details.addProperty("commentingPoints", u.commentingPoints);
            details.addProperty("editingPoints", u.editingPoints);
            details.addProperty("totalPoints", u.totalPoints);
            result.add("details", details);
        }
        return json(result);
    }

    private Answer updateProfile(JsonObject body) {
        User u = signedIn(body);
        if (u == null || !body.has("tagline")) {
            return new Answer(400, "application/json", "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
        }
        u.tagline = body.get("tagline").getAsString();
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        return json(result);
    }

    /**
     * The engagements feed: the data's engagements of the user plus those computed from the comments
     * (votes on and replies to the user's comments), oldest first; the user's in-feed cards, ads-free
     * state and the invite challenge; without a signed-in user only the challenge.
     */
    private JsonObject engagementsFeed(JsonObject body) {
        User u = signedIn(body);
        List<JsonObject> engagements = new ArrayList<>();
        if (u != null) {
            for (Engagement e : u.engagements) {
                JsonObject d = e.details.deepCopy();
                if (d.has("itemId") && items.containsKey(d.get("itemId").getAsLong())) {
                    itemDetails(d, items.get(d.get("itemId").getAsLong()));
                }
                engagements.add(engagement(e.engagementType, ago(e.minutesAgo), d));
            }
            for (Cmt c : data.comments) {
                if (!c.user.equals(u.key()) || !visible(c)) {
                    continue;
                }
                Item i = items.get(c.itemID);
                if (!c.votes.isEmpty()) {
                    JsonObject d = commentDetails(c, i, c.votes.get(0).user);
                    d.addProperty("upvotes", c.upVotes());
                    d.addProperty("downvotes", c.downVotes());
                    d.addProperty("upvotesTotal", c.upVotes());
                    engagements.add(engagement("GOT-VOTES-ON-COMMENT", c.votes.stream().mapToLong(v -> v.time).max().getAsLong(), d));
                }
                List<Cmt> replies = visibleReplies(c).stream().filter(r -> !r.user.equals(u.key())).collect(Collectors.toList());
                if (!replies.isEmpty()) {
                    JsonObject d = commentDetails(c, i, replies.get(0).user);
                    d.addProperty("numReplies", replies.size());
                    engagements.add(engagement("GOT-REPLIES-ON-COMMENT", replies.get(replies.size() - 1).time, d));
                }
            }
            engagements.sort(Comparator.comparingLong(e -> e.get("time").getAsLong()));
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.add("engagements", gson.toJsonTree(engagements));
        result.add("infeeds", gson.toJsonTree(u == null ? new ArrayList<>() : u.infeeds));
        Challenge ch = data.inviteChallenge;
        JsonObject config = new JsonObject();
        config.addProperty("allowedToJoinBy", startTime + TimeUnit.DAYS.toMillis(ch.joinWithinDays));
        config.addProperty("requiredInstalls", ch.requiredInstalls);
        config.addProperty("daysGivenToComplete", ch.daysGivenToComplete);
        config.addProperty("customMessage", ch.customMessage);
        result.add("inviteChallengeConfig", config);
        result.addProperty("adsFree", u != null && u.adsFree);
        return result;
    }

    private JsonObject engagement(String type, long time, JsonObject details) {
        JsonObject e = new JsonObject();
        e.addProperty("engagementType", type);
        e.addProperty("time", time);
        e.add("details", details);
        return e;
    }

    /** Details of an engagement on the user's comment c: the comment, its item and the first other user. */
    private JsonObject commentDetails(Cmt c, Item i, String firstUserKey) {
        JsonObject d = new JsonObject();
        d.addProperty("commentId", c.id);
        itemDetails(d, i);
        User first = users.get(firstUserKey);
        JsonObject firstUser = new JsonObject();
        firstUser.addProperty("displayName", first.displayName);
        firstUser.addProperty("networkName", first.networkName);
        firstUser.addProperty("networkUserId", first.userName);
        d.add("firstUser", firstUser);
        return d;
    }

    private void itemDetails(JsonObject d, Item i) {
        d.addProperty("itemId", i.itemID);
        d.addProperty("headline", i.title);
        d.add("moreImageNames", imageNames(i));
    }

    private JsonArray imageNames(Item i) {
        JsonArray names = new JsonArray();
        for (String name : i.images) {
            Image img = image(name);
            names.add(name + "_" + img.width + "_" + img.height + ".jpg");
        }
        return names;
    }

    /** Adds the posted invite ids ("addInviteIds") to the user's invites and answers the user's status. */
    private Answer inviteFriends(JsonObject body) {
        User u = signedIn(body);
        if (u == null) {
            return new Answer(400, "application/json", "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
        }
        if (body.has("addInviteIds")) {
            for (JsonElement id : body.getAsJsonArray("addInviteIds")) {
                Invite invite = new Invite();
                invite.inviteId = id.getAsString();
                invite.time = System.currentTimeMillis();
                u.invites.add(invite);
            }
        }
        int installs = (int) u.invites.stream().filter(i -> i.installedBy != null).count();
        JsonObject status = new JsonObject();
        status.addProperty("numInstallsObtained", installs);
        status.addProperty("numPendingInvites", u.invites.size() - installs);
        status.addProperty("entryDate", u.invites.stream().mapToLong(i -> i.time).min().orElse(0));
        status.addProperty("achievedWinState", installs >= data.inviteChallenge.requiredInstalls);
        return json(status);
    }

    /** Marks the invite installed by the device; an unknown invite id is a 404. */
    private Answer installedFromInvite(JsonObject body) {
        String inviteId = body.has("inviteId") ? body.get("inviteId").getAsString() : "";
        for (User u : users.values()) {
            for (Invite i : u.invites) {
                if (i.inviteId.equals(inviteId)) {
                    i.installedBy = body.has("deviceId") ? body.get("deviceId").getAsString() : "";
                    JsonObject result = new JsonObject();
                    result.addProperty("success", true);
                    return json(result);
                }
            }
        }
        return notFound();
    }

    // ---- ads ----

    /** /v1{adUnit}/android/{sdk}/{phone|tablet}: the data's config of that ad unit (or of "*") for the device. */
    private Answer adsConfig(String rawPath) {
        String[] m = match(rawPath, "/v1(.*)/android/(\\d+)/(phone|tablet)");
        if (m == null) {
            return notFound();
        }
        String adUnit = decode(m[1]);
        AdConfig found = null;
        for (AdConfig c : data.ads.configs) {
            if (c.devices.contains(m[3]) && (c.adUnit.equals(adUnit) || (found == null && c.adUnit.equals("*")))) {
                found = c;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("geo", data.ads.geo);
        result.add("capLimit", data.ads.capLimit);
        result.add("networks", found == null ? new JsonArray() : found.networks);
        return json(result);
    }

    // ---- helpers ----

    private static String[] match(String path, String regex) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) {
            return null;
        }
        String[] groups = new String[m.groupCount() + 1];
        for (int i = 0; i <= m.groupCount(); i++) {
            groups[i] = m.group(i);
        }
        return groups;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int int_(String s) {
        return Integer.parseInt(s);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static JsonObject parse(String body) {
        return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private Answer json(JsonElement e) {
        return new Answer(200, "application/json; charset=utf-8", gson.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private static Answer notFound() {
        return new Answer(404, null, null);
    }
}
