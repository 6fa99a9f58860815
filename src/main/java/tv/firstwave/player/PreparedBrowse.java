/*
 * Fetches catalog pages, artwork and guide programs from a remote browsing service instead of the
 * provider, but only when the configuration allows it and the user has opted in for the current
 * account. Every request goes through call(), which gets a bearer session from token() and sends
 * through a Transport, by default the HTTPS POST in post(). A generation counter, bumped by
 * reset(), lets in-flight work notice that the account, consent or cache scope changed and discard
 * its result. Library pages come from an access-ordered memory cache, then the provider's disk
 * cache, then the network, with older disk copies used when the network fails. Most failures pause
 * prepared browsing for two minutes, while guide failures pause only the guide.
 */
package tv.firstwave.player;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Optional server-prepared browsing. */
final class PreparedBrowse {
    /**
     * Bounds for the in-memory page cache: at most 12 pages and about 3 MiB in total, and no
     * single page heavier than 768 KiB is kept.
     */
    static final int MEMORY_PAGE_LIMIT = 12;
    static final int MEMORY_BYTE_LIMIT = 3 * 1024 * 1024;
    static final int MAX_MEMORY_PAGE_BYTES = 768 * 1024;

    final MainActivity activity;
    final Transport transport;
    final PreparedArtworkStore images;
    /**
     * The third constructor argument makes iteration run from least to most recently accessed, so
     * get() in peekLibraryPage refreshes an entry and eviction in rememberPage drops the least
     * recently used page first.
     */
    final LinkedHashMap<String, MemoryPage> memoryPages =
            new LinkedHashMap<>(16, .75f, true);
    /**
     * Running total of the weights of the pages in memoryPages; it is only changed while holding
     * this object's lock, together with the map.
     */
    int memoryBytes;
    /**
     * Incremented by reset(); callers copy it before a request and compare it afterwards to reject
     * results that belong to an earlier account or consent state.
     */
    volatile int generation;
    /**
     * The current bearer token and the account, password and agent string it was opened for; empty
     * means no session.
     */
    volatile String session = "", identity = "";
    /**
     * expires is wall-clock milliseconds; retryAfter and guideRetryAfter are elapsedRealtime
     * values before which all browsing or only the guide stays off.
     */
    volatile long expires, retryAfter, guideRetryAfter;
    /**
     * A separate lock so token() can hold it across its network request without blocking reset()
     * and the page-cache methods, which lock this object.
     */
    final Object sessionLock = new Object();

    /**
     * Uses the real HTTPS transport; the second constructor lets another Transport be supplied.
     */
    PreparedBrowse(MainActivity activity) { this(activity, PreparedBrowse::post); }

    PreparedBrowse(MainActivity activity, Transport transport) {
        this.activity = activity;
        this.transport = transport;
        images = new PreparedArtworkStore(activity.getCacheDir());
    }

    /**
     * Identifies an account by host and username; it prefixes consent, revision and preference
     * keys so each account has its own settings.
     */
    String account() { return activity.host + ":" + activity.username; }
    String consentKey() { return "preparedBrowsing:" + account(); }
    boolean optedIn() { return activity.prefs.getBoolean(consentKey(), false); }
    /**
     * True only for a non-demo, non-M3U login with a host and username whose configuration sets
     * browsingAvailable.
     */
    boolean available() {
        return !activity.demo && !activity.isM3u() && !activity.host.isEmpty()
                && !activity.username.isEmpty()
                && activity.config.optBoolean("browsingAvailable", false);
    }
    boolean active() {
        // Also false during the two-minute pause set by failed(), so callers fall back to normal
        // browsing until it ends.
        return available() && optedIn() && SystemClock.elapsedRealtime() >= retryAfter;
    }
    synchronized void reset() {
        // Bumping generation makes every request already in flight fail its ticket check, and
        // clearing the session forces token() to open a new one.
        generation++; session = ""; identity = ""; expires = 0; retryAfter = 0;
        guideRetryAfter = 0; memoryPages.clear(); memoryBytes = 0;
    }
    /**
     * Pauses all prepared browsing for two minutes of elapsed real time.
     */
    void failed() { retryAfter = SystemClock.elapsedRealtime() + 120_000L; }
    void setEnabled(boolean enabled) {
        // Returns early when nothing changes, so repeating the same choice doesn't reset the
        // session or caches.
        if (optedIn() == enabled) return;
        // The token is captured before reset() clears it, so the old session can still be closed
        // on the server.
        String old = session;
        activity.prefs.edit().putBoolean(consentKey(), enabled).apply();
        reset(); activity.preparedSection = "";
        // The close request is sent only when turning off with a live session, runs in the
        // background, and any failure is ignored.
        if (!enabled && !old.isEmpty()) activity.async(() -> {
            try { transport.send("close", new JSONObject(), old); } catch (Exception ignored) {}
        });
    }

    /** Opens a new session when the account, password or agent changed or the old one expired. */
    String token() throws Exception {
        synchronized (sessionLock) {
            // The ticket is read before the request so that a reset() during the session call is
            // detected afterwards.
            int ticket = generation; if (!active()) throw new IOException("Normal browsing");
            String source = account() + ":" + activity.password + ":" + activity.userAgent();
            long now = System.currentTimeMillis();
            // Example: changing the password changes source, so it no longer equals identity and a
            // new session is opened even if the old one has not expired.
            if (!source.equals(identity) || now >= expires || session.isEmpty()) {
                // The app access token is sent as the bearer only when app access is required;
                // otherwise the session request carries no Authorization header.
                String license = activity.appAccess != null && activity.appAccess.required()
                        ? activity.appAccess.token : "";
                JSONObject response = transport.send("session", new JSONObject()
                        .put("host", activity.host).put("user", activity.username)
                        .put("password", activity.password).put("agent", activity.userAgent())
                        .put("consent", true), license);
                // Discards the new token if reset() ran or browsing was turned off while the
                // session request was running.
                if (ticket != generation || !active()) throw new IOException("Account changed");
                session = response.getString("token");
                identity = source;
                // The server gives expiry in seconds; it is turned into milliseconds and moved 30
                // seconds earlier so a token is replaced before the server rejects it.
                expires = response.getLong("expires") * 1000L - 30_000L;
            }
            return session;
        }
    }

    JSONObject call(String action, JSONObject body) throws Exception {
        // Account, generation and start time are taken before the request so the response can be
        // checked against them and timed.
        String scope = account(); int ticket = generation; long started = SystemClock.elapsedRealtime();
        try {
            JSONObject response = transport.send(action, body, token());
            // A response that arrives after an account switch, reset or opt-out is rejected rather
            // than shown under the new state.
            if (ticket != generation || !scope.equals(account()) || !optedIn())
                throw new IOException("Account changed");
            if ("0.3.4-mobile-preview".endsWith("-preview")) {
                // Logs the elapsed time of each successful call and, for catalog calls, the
                // offset, item count and total reported.
                long elapsed = SystemClock.elapsedRealtime() - started;
                Log.i("SidekickBrowse", action + " OK " + elapsed + "ms"
                        + (action.equals("catalog") ? " offset=" + response.optInt("offset")
                        + " items=" + response.optJSONArray("items").length()
                        + " total=" + response.optInt("total") : ""));
            }
            return response;
        }
        catch (Preparing e) { throw e; }
        catch (HttpFailure e) {
            // A 401 clears the session so the next token() call opens a fresh one; the two-minute
            // pause below still applies.
            if (e.status == 401) synchronized (this) { session = ""; expires = 0; }
            requestFailed(action);
            throw e;
        }
        catch (Exception e) { requestFailed(action); throw e; }
    }

    /** Guide failures pause only the guide for two minutes; artwork failures pause nothing. */
    void requestFailed(String action) {
        // Example: a failed guide-search sets only guideRetryAfter, a failed catalog call sets
        // retryAfter through failed(), and a failed artwork call sets neither.
        if (action.equals("guide") || action.equals("guide-search")) {
            guideRetryAfter = SystemClock.elapsedRealtime() + 120_000L;
        } else if (!action.equals("artwork")) failed();
    }

    JSONObject catalog(String section, JSONObject body) throws Exception {
        if (!XtreamOptions.enabled(activity, section)) throw new IOException("Section not included");
        // Maps the section to the server's kind: TV to live, Movies to vod, and any other section
        // to series.
        body.put("kind", section.equals("TV") ? "live" : section.equals("Movies") ? "vod" : "series");
        // Child profiles send their allowed groups and ask the server to hide adult items.
        if (activity.profiles.child()) {
            body.put("groups", new JSONArray(activity.profiles.allowedGroups(body.getString("kind"))));
            body.put("hideAdult", true);
        }
        return call("catalog", body);
    }

    /** Pages through the whole live catalog and returns its categories and rows. */
    JSONArray[] tvCatalog() throws Exception {
        JSONArray rows = new JSONArray(), categories = new JSONArray();
        // The revision from each page is sent with the next request, so every page can be asked
        // for from the same catalog snapshot.
        int offset = 0; String revision = "";
        while (true) {
            JSONObject page = catalog("TV", new JSONObject().put("offset", offset)
                    .put("limit", 200).put("revision", revision));
            // Categories are replaced on each page, so the last page's list is the one returned.
            categories = page.getJSONArray("categories");
            revision = page.getString("revision");
            JSONArray values = page.getJSONArray("items");
            for (int i = 0; i < values.length(); i++) rows.put(values.getJSONObject(i));
            int next = page.getInt("nextOffset");
            // Stops with an error when the server's next offset does not move forward while items
            // remain, which would otherwise loop forever.
            if (next <= offset && next < page.getInt("total")) throw new IOException();
            offset = next;
            // Example: with a total of 450 and pages ending at 200, 400 and 450, three requests
            // are made; the loop also stops at 100,000 rows.
            if (offset >= page.getInt("total") || offset >= 100_000) break;
        }
        return new JSONArray[]{categories, rows};
    }

    String pageScope() {
        // The scope combines the provider cache scope, the active profile and a per-account
        // revision, so changing any of them leaves older cached pages unmatched.
        return activity.providerCache.scope() + "|" + activity.profiles.active + "|"
                + activity.prefs.getLong("preparedPagesRevision:" + account(), 0L);
    }
    void invalidatePages() {
        // Raising the stored revision changes pageScope(), so pages written under the old scope
        // are no longer found; the account's libraryPreparedAt key is also removed.
        reset();
        activity.prefs.edit().putLong("preparedPagesRevision:" + account(), activity.prefs
                .getLong("preparedPagesRevision:" + account(), 0L) + 1L)
                .remove("libraryPreparedAt:" + account()).apply();
    }
    String pageKey(String section, JSONObject body) throws Exception {
        // Hashes the body as JSON text in its own key order, unlike memoryPageKey, which hashes
        // the sorted canonical form.
        return "prepared-page:" + section + ":" + digest(body.toString());
    }
    boolean cachePages(String section) {
        // Pages are cached only for included sections, while browsing is active, for non-child
        // profiles, and after the user has chosen library preparation for this account.
        return XtreamOptions.enabled(activity, section) && active() && !activity.profiles.child()
                && activity.prefs.getBoolean("libraryPreparationChoice:" + account(), false);
    }
    boolean currentPageRequest(int ticket, String scope, String section) {
        // Checks that no reset, scope change, opt-out or section removal has happened since the
        // ticket and scope were taken.
        return ticket == generation && scope.equals(pageScope()) && optedIn()
                && XtreamOptions.enabled(activity, section);
    }

    /** Serialises with sorted keys so equal requests give the same hash. */
    static String canonicalQuery(Object value) throws JSONException {
        // Example: {"b":1,"a":[2,"x"]} becomes {"a":[2,"x"],"b":1}; keys are sorted at every level
        // while array order is kept.
        if (value instanceof JSONObject object) {
            List<String> keys = new ArrayList<>();
            object.keys().forEachRemaining(keys::add);
            Collections.sort(keys);
            StringBuilder text = new StringBuilder("{");
            for (String key : keys) {
                if (text.length() > 1) text.append(',');
                text.append(JSONObject.quote(key)).append(':')
                        .append(canonicalQuery(object.get(key)));
            }
            return text.append('}').toString();
        }
        if (value instanceof JSONArray array) {
            StringBuilder text = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) text.append(',');
                text.append(canonicalQuery(array.get(i)));
            }
            return text.append(']').toString();
        }
        // Both Java null and JSONObject.NULL become the JSON literal null; other non-string values
        // use their own toString().
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof String string) return JSONObject.quote(string);
        return value.toString();
    }
    String memoryPageKey(String scope, String section, JSONObject body) throws Exception {
        return scope + "|" + section + "|" + digest(canonicalQuery(body));
    }

    /** Returns a page remembered in memory during this run while it is at most six hours old. */
    synchronized JSONObject peekLibraryPage(String section, JSONObject body) {
        if (!cachePages(section)) return null;
        try {
            // The key uses the current scope, so pages remembered under another profile or
            // revision are never returned.
            String key = memoryPageKey(pageScope(), section, body);
            MemoryPage entry = memoryPages.get(key);
            if (entry == null) return null;
            long age = System.currentTimeMillis() - entry.savedAt;
            // A negative age means the clock moved backwards; such entries, and ones older than
            // six hours, are removed and their weight subtracted.
            if (age < 0 || age > 21_600_000L) {
                memoryPages.remove(key); memoryBytes -= entry.bytes; return null;
            }
            return entry.value;
        } catch (Exception ignored) { return null; }
    }
    void rememberPage(int ticket, String scope, String section, JSONObject body,
            JSONObject response, long savedAt) throws Exception {
        // Checked before the costly serialisation and again under the lock, because the state can
        // change between the two.
        if (!currentPageRequest(ticket, scope, section) || !cachePages(section)) return;
        String serialised = response.toString();
        // The weight is the larger of four bytes per serialised character and the loader's
        // estimate; a page over MAX_MEMORY_PAGE_BYTES is not kept.
        long weight = Math.max(serialised.length() * 4L, CatalogLoader.weight(response));
        if (weight > MAX_MEMORY_PAGE_BYTES) return;
        // Copy so later changes by the caller don't reach the remembered page.
        JSONObject copy = new JSONObject(serialised);
        String key = memoryPageKey(scope, section, body);
        synchronized (this) {
            if (!currentPageRequest(ticket, scope, section) || !cachePages(section)) return;
            MemoryPage previous = memoryPages.put(key, new MemoryPage(copy, savedAt, (int) weight));
            // Replacing an existing key subtracts the old weight so memoryBytes does not count it
            // twice.
            if (previous != null) memoryBytes -= previous.bytes;
            memoryBytes += (int) weight;
            Iterator<Map.Entry<String, MemoryPage>> iterator = memoryPages.entrySet().iterator();
            // Removes least recently used pages until there are at most 12 and the total weight is
            // within 3 MiB.
            while ((memoryPages.size() > MEMORY_PAGE_LIMIT
                    || memoryBytes > MEMORY_BYTE_LIMIT) && iterator.hasNext()) {
                memoryBytes -= iterator.next().getValue().bytes; iterator.remove();
            }
        }
    }
    JSONObject freshPage(String section, JSONObject body) throws Exception {
        // Scope, key and ticket are taken before the request so the response is stored under the
        // state it was asked for.
        String scope = pageScope(), key = pageKey(section, body);
        int ticket = generation;
        // catalog() adds fields to its body, so it gets a copy.
        JSONObject response = catalog(section, new JSONObject(body.toString()));
        if (!currentPageRequest(ticket, scope, section)) throw new IOException("Account changed");
        // The page is written to disk and the disk cache trimmed before it is kept in memory.
        activity.providerCache.write(scope, key, response);
        activity.providerCache.trimPreparedPages();
        rememberPage(ticket, scope, section, body, response, System.currentTimeMillis());
        return response;
    }
    JSONObject libraryPage(String section, JSONObject body) throws Exception {
        if (!XtreamOptions.enabled(activity, section)) throw new IOException("Section not included");
        // Looks in memory first, then in the disk cache for pages up to six hours old, then asks
        // the server.
        JSONObject memory = peekLibraryPage(section, body); if (memory != null) return memory;
        String scope = pageScope(), key = pageKey(section, body);
        int ticket = generation;
        ProviderCache.Entry cached = cachePages(section)
                ? activity.providerCache.readEntry(scope, key, 21_600_000L) : null;
        if (cached != null) {
            // A disk hit is rejected if the state changed during the read or a child profile is
            // active, since child profiles never use cached pages.
            if (!currentPageRequest(ticket, scope, section) || activity.profiles.child())
                throw new IOException("Account changed");
            rememberPage(ticket, scope, section, body, cached.value, cached.savedAt);
            return cached.value;
        }
        try { return freshPage(section, body); }
        catch (Exception e) {
            // On a network error the failure is rethrown after a state change or for a child
            // profile; otherwise a disk copy up to 24 hours old is returned when one exists.
            if (ticket != generation || !scope.equals(pageScope()) || !optedIn()
                    || activity.profiles.child()) throw e;
            cached = activity.providerCache.readEntry(scope, key, 24L * 3_600_000L);
            if (cached == null) throw e; return cached.value;
        }
    }

    byte[] artwork(String url, int width, int height) throws Exception {
        // Example: 120x120 asks for a logo, 200x300 for a poster, and 500x300 for a backdrop,
        // since one side exceeds 384.
        String size = width <= 160 && height <= 160 ? "logo"
                : width <= 384 && height <= 384 ? "poster" : "backdrop";
        String account = account(); int ticket = generation;
        // The local artwork store is checked first; only a miss costs a server call, whose artwork
        // failures never pause browsing.
        byte[] local = images.read(account, url, size);
        if (local != null) return local;
        byte[] bytes = Base64.decode(call("artwork", new JSONObject()
                .put("url", url).put("size", size)).getString("data"), Base64.DEFAULT);
        // Artwork fetched for an earlier account or consent state is not written to that account's
        // store.
        if (ticket != generation || !account.equals(account()) || !optedIn())
            throw new IOException("Account changed");
        images.write(account, url, size, bytes);
        return bytes;
    }

    List<GuideProgram> guide(String channel, long start, long end) throws Exception {
        // Returns an empty guide rather than failing when live TV is not included.
        if (!XtreamOptions.enabled(activity, "TV")) return Collections.emptyList();
        JSONObject response = call("guide", new JSONObject().put("channel", channel)
                .put("start", start).put("end", end));
        List<GuideProgram> programs = new ArrayList<>();
        JSONArray values = response.getJSONArray("programs");
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.getJSONObject(i);
            // Descriptions follow the local setting.
            programs.add(new GuideProgram(item.getLong("start"), item.getLong("stop"),
                    item.optString("title"),
                    activity.prefs.getBoolean("epgDescriptions", true)
                            ? item.optString("description") : ""));
        }
        return programs;
    }

    static JSONObject post(String action, JSONObject body, String token) throws Exception {
        // Only the six known actions are accepted, so nothing else can be put into the request
        // path.
        if (!action.matches("session|catalog|artwork|guide|guide-search|close")
                || !"https://browse.example/player".startsWith("https://"))
            throw new IOException();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://browse.example/player/api/browse/" + action).openConnection();
        connection.setConnectTimeout(3500);
        connection.setReadTimeout(6000);
        // Redirects are not followed, so any 3xx reply counts as a failure below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // An empty token sends no Authorization header, as for a session request without app
        // access.
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // The body length is fixed in advance, so the request is streamed without chunked
            // encoding.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
            int status = connection.getResponseCode();
            // 202 becomes Preparing and any other status except 200 becomes HttpFailure with that
            // status.
            if (status == 202) throw new Preparing();
            if (status != 200) throw new HttpFailure(status);
            try (InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // Reading stops with an error once the reply passes about two million bytes.
                    if (out.size() > 2_000_000) throw new IOException();
                }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Sends one action with a JSON body and a bearer token and returns the parsed JSON reply.
     */
    interface Transport { JSONObject send(String action, JSONObject body, String token) throws Exception; }
    /**
     * Signals that the server accepted the request but has no result yet.
     */
    static final class Preparing extends IOException {}
    static final class HttpFailure extends IOException {
        final int status;
        HttpFailure(int status) { super("Prepared browsing unavailable"); this.status = status; }
    }
    /**
     * A remembered page with its save time in wall-clock milliseconds and its weight as counted in
     * memoryBytes.
     */
    static final class MemoryPage {
        final JSONObject value;
        final long savedAt;
        final int bytes;
        MemoryPage(JSONObject value, long savedAt, int bytes) {
            this.value = value;
            this.savedAt = savedAt;
            this.bytes = bytes;
        }
    }
    static String digest(String value) throws Exception {
        // Gives a URL-safe Base64 SHA-256 hash without line breaks, usable inside cache and
        // preference keys.
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    JSONArray personalIds(String section, String group) throws Exception {
        String kind = section.equals("TV") ? "live" : section.equals("Movies") ? "vod" : "series";
        String prefix = account() + ":" + kind + ":";
        // Use of a set means an item that is a favourite, resumable and recent appears only once.
        Set<String> ids = new HashSet<>(); Map<String, ?> all = activity.prefs.getAll();
        if (group.equals("@favorites") || group.equals("@home"))
            for (String key : activity.favorites) if (key.startsWith(prefix))
                ids.add(key.substring(prefix.length()));
        if (group.equals("@resume") || group.equals("@home")) for (Map.Entry<String, ?> item : all.entrySet()) {
            // Series count as in progress through seriesActive keys; other kinds use resume keys,
            // where a true value or a positive number counts.
            String key = item.getKey(), base = kind.equals("series") ? "seriesActive:" : "resume:";
            Object value = item.getValue();
            if (key.startsWith(base + prefix)
                    && (Boolean.TRUE.equals(value) || (value instanceof Number
                    && ((Number) value).longValue() > 0)))
                ids.add(key.substring((base + prefix).length()));
        }
        if (kind.equals("live") && group.equals("@home")) {
            JSONArray recent = new JSONArray(activity.prefs.getString("recent:" + account(), "[]"));
            // For live Home, at most the first 100 recent channel ids are added.
            for (int i = 0; i < Math.min(100, recent.length()); i++) ids.add(recent.getString(i));
        }
        // More than 1000 ids makes the caller use normal loading instead.
        if (ids.size() > 1000) throw new IOException("Use normal loading for this saved library");
        List<String> ordered = new ArrayList<>(ids);
        // Sorts newest first by lastPlayed: ids played at 500 and 900 come out as 900 then 500,
        // and ids never played sort last.
        ordered.sort((left, right) -> Long.compare(activity.prefs.getLong("lastPlayed:" + prefix + right, 0),
                activity.prefs.getLong("lastPlayed:" + prefix + left, 0)));
        return new JSONArray(ordered);
    }

    boolean guideActive() {
        // The guide is used only when live TV is included, browsing is active, the guide pause has
        // ended, XMLTV is enabled and no custom guide source is set.
        return XtreamOptions.enabled(activity, "TV") && active()
                && SystemClock.elapsedRealtime() >= guideRetryAfter
                && activity.prefs.getBoolean("xmltvEnabled", true)
                && activity.fullEpg.customSource().isEmpty();
    }

    /** Loads a three-day guide chunk near the selected time, reaching back at most a week. */
    List<GuideProgram> visibleGuide(String channel, long selected) throws Exception {
        long now = System.currentTimeMillis();
        long floor = now - 604_800_000L;
        // Starts an hour before the selected time, no later than eleven days ahead and no earlier
        // than seven days back; selecting now gives a start one hour ago.
        long start = Math.max(floor, Math.min(selected - 3_600_000L, now + 950_400_000L));
        // The chunk covers three days minus one second, so the request's end stays inside the
        // window.
        long end = start + 259_200_000L - 1000L;
        return guide(channel, start, end);
    }

    /** Fetches both Home rails together: new additions and unique personal content. */
    JSONArray[] home(String section) throws Exception {
        if (!XtreamOptions.enabled(activity, section))
            return new JSONArray[]{new JSONArray(), new JSONArray()};
        LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        JSONArray categories = new JSONArray();
        if (!section.equals("TV")) {
            // Non-TV sections first fetch up to 20 items from the server; TV Home shows only
            // personal content.
            JSONObject latest = catalog(section, new JSONObject().put("limit", 20)
                    .put("sort", section.equals("Shows") ? 0 : 4));
            categories = latest.getJSONArray("categories");
            append(rows, latest.getJSONArray("items"), section);
        }
        JSONArray ids = personalIds(section, "@home");
        // Personal ids are requested in chunks of 200, so 450 ids take three catalog calls.
        for (int offset = 0; offset < ids.length(); offset += 200) {
            JSONArray chunk = new JSONArray();
            for (int i = offset; i < Math.min(offset + 200, ids.length()); i++)
                chunk.put(ids.getString(i));
            JSONObject page = catalog(section, new JSONObject().put("ids", chunk).put("limit", 200));
            // Categories are replaced by each page's list, so the last page fetched decides which
            // are returned.
            categories = page.getJSONArray("categories"); append(rows, page.getJSONArray("items"), section);
        }
        return new JSONArray[]{categories, new JSONArray(rows.values())};
    }
    static void append(Map<String, JSONObject> rows, JSONArray items, String section) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            // Rows are keyed by series_id for Shows and by stream_id otherwise; a repeated id
            // replaces the item but keeps its first position in the map.
            rows.put(item.optString(section.equals("Shows") ? "series_id" : "stream_id"), item);
        }
    }
}
