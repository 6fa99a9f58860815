/*
 * Checks the rules behind the app's screens. These are playback-error advice, user-agent choice,
 * catalogue memory budgets and expiry, poster preloading, prepared paging and sessions, closing a
 * prepared session, frame capture on a channel change, M3U parsing and provider-cache ageing. Most
 * tests launch MainActivity only to reach its prefs, config and helpers. The prepared tests plug
 * in browse as a fake server whose fields steer its answers.
 */
package tv.firstwave.player;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: advice, agents, budgets, ranking, paging, sessions, frames, parsing. */
public class RulesTest extends AppTest {
    /**
     * Wraps an HTTP status failure the way a network data source reports one, so describe can find
     * the status in the cause; code is the error code of the outer exception.
     */
    static PlaybackException http(int status, int code) {
        return new PlaybackException("x", new IOException(new HttpDataSource.InvalidResponseCodeException(status, "",
                null, Collections.emptyMap(), new DataSpec(Uri.parse("http://h/s")), new byte[0])), code);
    }

    @Test
    public void playbackErrorsMapToAdvice() {
        int bad = PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
        // 403 gives provider_rejected even though the error code passed differs from the
        // bad-status code used on the next lines.
        assertEquals("provider_rejected", PlaybackHelp.describe(http(403, 3001)).category);
        assertEquals("missing_stream", PlaybackHelp.describe(http(410, bad)).category);
        assertTrue(PlaybackHelp.describe(http(429, bad)).retry);
        assertEquals("provider_unavailable", PlaybackHelp.describe(http(503, bad)).category);
        assertEquals("timeout", PlaybackHelp.describe(new PlaybackException("t", null, PlaybackException.ERROR_CODE_TIMEOUT)).category);
        // Code 4003 maps to format with retry off, while 1000 falls back to the general playback
        // category.
        PlaybackHelp.Problem format = PlaybackHelp.describe(new PlaybackException("f", null, 4003));
        assertEquals("format", format.category);
        assertFalse(format.retry);
        assertEquals("playback", PlaybackHelp.describe(new PlaybackException("p", null, 1000)).category);
        // safeModel removes the angle brackets; a name left with no other text becomes Unknown.
        assertEquals("Pixel 7 Pro", PlaybackHelp.safeModel("Pixel 7 <Pro>"));
        assertEquals("Unknown", PlaybackHelp.safeModel("<>"));
    }

    @Test
    public void userAgentPrefersThePlaylistThenTheGeneralValue() {
        // resolve trims the playlist value and uses it when it is not blank, else the general
        // value. The third case is a general value that resolves to defaultValue instead.
        assertEquals("X", PlayerUserAgent.resolve("  ", "X"));
        assertEquals("Mine/1", PlayerUserAgent.resolve(" Mine/1 ", "X"));
        assertEquals(PlayerUserAgent.defaultValue(), PlayerUserAgent.resolve("", "FirstWave"));
    }

    @Test
    public void catalogBudgetAndExpiry() {
        launch(MainActivity.class);
        // Two points of the budget rule: a 128 MiB heap gets 64 MiB, and a 512 MiB heap gets 96
        // MiB.
        assertEquals(64L << 20, CatalogLoader.budgetForHeap(128L << 20));
        assertEquals(96L << 20, CatalogLoader.budgetForHeap(512L << 20));
        long now = System.currentTimeMillis();
        // A time of 0, one in the future and one 25 hours old all count as expired; one a minute
        // ago does not.
        assertTrue(a.catalogLoader.expired(0));
        assertTrue(a.catalogLoader.expired(now + 60_000));
        assertFalse(a.catalogLoader.expired(now - 60_000));
        assertTrue(a.catalogLoader.expired(now - 25 * 3_600_000L));
        // A one-element array holding ab weighs 100.
        assertEquals(100, CatalogLoader.weight(new JSONArray().put("ab")));
    }

    @Test
    public void postersAreRankedUniqueAndCapped() throws Exception {
        // Ten rows rated 0 to 9 with their own posters, then a second row with poster 2 rated 99,
        // and an ftp poster rated 50.
        JSONArray rows = new JSONArray();
        for (int i = 0; i < 10; i++)
            rows.put(new JSONObject().put("name", "n" + i).put("rating", i).put("stream_icon", "https://img/" + i + ".png"));
        rows.put(new JSONObject().put("rating", 99).put("stream_icon", "https://img/2.png"));
        rows.put(new JSONObject().put("rating", 50).put("stream_icon", "ftp://img/x.png"));
        List<String> best = NavigationWarmup.posterUrls(rows, 3, row -> true, () -> true);
        // The 99 puts 2.png first and it appears once. The ftp poster rated 50 is not taken before
        // 9.png. When the last supplier returns false, no URLs come back.
        assertEquals(NavigationWarmup.POSTER_LIMIT, best.size());
        assertEquals("https://img/2.png", best.get(0));
        assertEquals("https://img/9.png", best.get(1));
        assertEquals(Collections.emptyList(), NavigationWarmup.posterUrls(rows, 3, row -> true, () -> false));
    }

    /** A browse server with two TV pages; the session answer counts how often one was opened. */
    final List<String> sent = new ArrayList<>();
    /**
     * The next offset the first page reports; setting it to 0 points paging back at the start.
     */
    int nextOffset = 2;
    boolean reject;

    /**
     * Logs action:token. A session's token is t plus the log size, so the first one is t1. With
     * reject set, any other action fails with 401. Pages echo the request body so tests can read
     * what was sent.
     */
    JSONObject browse(String action, JSONObject body, String token) throws Exception {
        sent.add(action + ":" + token);
        if (action.equals("session")) return new JSONObject().put("token", "t" + sent.size())
                .put("expires", System.currentTimeMillis() / 1000 + 3600);
        if (reject) throw new PreparedBrowse.HttpFailure(401);
        int offset = body.optInt("offset");
        // Total is 3, and the first page points at nextOffset while later ones point at 3, so the
        // default gives pages at offsets 0 and 2.
        return new JSONObject().put("categories", new JSONArray()).put("revision", "r")
                .put("items", new JSONArray().put(new JSONObject().put("stream_id", String.valueOf(offset))))
                .put("total", 3).put("nextOffset", offset == 0 ? nextOffset : 3).put("body", body);
    }

    PreparedBrowse preparedAccount() throws Exception {
        launch(MainActivity.class);
        a.config.put("browsingAvailable", true);
        a.host = provider.url();
        a.username = "viewer";
        a.password = "secret";
        // browse stands in for the network, and the account fields are set directly instead of
        // signing in.
        PreparedBrowse prepared = new PreparedBrowse(a, this::browse);
        a.prepared = prepared;
        prepared.setEnabled(true);
        return prepared;
    }

    @Test
    public void preparedPagingAndSessions() throws Exception {
        PreparedBrowse prepared = preparedAccount();
        // Pages at 0 and 2, one item each, join into two items, and one session serves both.
        assertEquals(2, prepared.tvCatalog()[1].length());
        assertEquals(1, sent.stream().filter(s -> s.startsWith("session")).count());
        nextOffset = 0;
        // A next offset of 0 would loop back to the first page; tvCatalog reports it as an
        // IOException.
        assertThrows(IOException.class, prepared::tvCatalog);

        reject = true;
        // The 401 clears the session token and leaves the mode inactive.
        assertThrows(PreparedBrowse.HttpFailure.class, () -> prepared.catalog("Movies", new JSONObject()));
        assertEquals("", prepared.session);
        assertFalse(prepared.active());

        // In the child profile, the saved kids groups and hideAdult travel in the request body.
        // retryAfter is zeroed so the call right after the 401 goes through.
        a.profiles.setChild(true);
        a.prefs.edit().putStringSet(a.profiles.groupsKey("vod"), Set.of("10")).apply();
        prepared.retryAfter = 0;
        reject = false;
        JSONObject body = prepared.catalog("Movies", new JSONObject()).getJSONObject("body");
        assertEquals("[\"10\"]", body.getJSONArray("groups").toString());
        assertTrue(body.getBoolean("hideAdult"));
    }

    @Test
    public void optingOutClosesTheSessionAndDropsPreparedResults() throws Exception {
        PreparedBrowse prepared = preparedAccount();
        prepared.tvCatalog();
        a.preparedSection = "TV";
        // Opting out sends close with the current token t1, empties preparedSection and leaves
        // generation non-zero.
        prepared.setEnabled(false);
        idle(300);
        assertEquals("", a.preparedSection);
        assertTrue(sent.contains("close:t1"));
        assertNotEquals(0, prepared.generation);
    }

    @Test
    public void channelChangeTunesOnceWithTheFirstOfCaptureAndTimeout() {
        launch(MainActivity.class);
        List<Runnable> timers = new ArrayList<>();
        LiveChannelFrame.Result[] late = new LiveChannelFrame.Result[1];
        // Timers are collected instead of run, so the test chooses when the timeout fires. The
        // callback keeps the capture result so the test can complete it afterwards.
        LiveChannelFrame frame = new LiveChannelFrame(new androidx.media3.ui.PlayerView(a), (view, result) -> late[0] = result,
                new LiveChannelFrame.Scheduler() {
                    public void postDelayed(Runnable task, long delay) { timers.add(task); }
                    public void remove(Runnable task) { timers.remove(task); }
                });
        int[] tuned = {0};
        // change does not tune at once; it waits for a frame capture or the timeout.
        frame.change(true, () -> tuned[0]++);
        assertEquals(0, tuned[0]);
        // The timeout fires and a capture then completes late; tuning still happens exactly once,
        // and the late bitmap is recycled.
        timers.get(0).run();
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        late[0].complete(bitmap);
        assertEquals(1, tuned[0]);
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void m3uGroupsLogosAndUrls() throws Exception {
        // CRLF and LF lines are mixed. The first entry has a logo, a group and a title containing
        // a comma; the second has an option line between its EXTINF and its URL.
        String text = "#EXTM3U\r\n#EXTINF:-1 tvg-logo=\"http://l/a.png\" group-title=\"Sport\",Match, Live\r\nhttp://s/1\r\n"
                + "#EXTINF:-1,Plain\n#EXTVLCOPT:x\nhttp://s/2\n";
        JSONArray rows = PlaylistManager.parse(text, false);
        // The name is the text after the last comma, so Match, Live gives Live.
        assertEquals("Live", rows.getJSONObject(0).getString("name"));
        assertEquals("http://l/a.png", rows.getJSONObject(0).getString("stream_icon"));
        // The option line is skipped and the next line is taken as the URL.
        assertEquals("http://s/2", rows.getJSONObject(1).getString("url"));
        JSONArray groups = PlaylistManager.parse(text, true);
        // With true, parse returns groups, and the entry with no group-title falls in Channels.
        assertEquals("Sport", groups.getJSONObject(0).getString("category_id"));
        assertEquals("Channels", groups.getJSONObject(1).getString("category_id"));
    }

    @Test
    public void providerCacheEntriesAgeOut() throws Exception {
        launch(MainActivity.class);
        // An entry is found with an age limit of Long.MAX_VALUE. After sleeping 5 ms, a 1 ms limit
        // finds it too old, and a key never written gives null.
        a.providerCache.write("s", "catalog-TV", new JSONObject().put("k", 1));
        assertEquals(1, a.providerCache.readEntry("s", "catalog-TV", Long.MAX_VALUE).value.getInt("k"));
        Thread.sleep(5);
        assertNull(a.providerCache.readEntry("s", "catalog-TV", 1));
        assertNull(a.providerCache.readEntry("s", "missing", Long.MAX_VALUE));
    }
}
