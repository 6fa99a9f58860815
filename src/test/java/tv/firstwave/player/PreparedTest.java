/*
 * Tests prepared browsing with a fake browse server plugged into PreparedBrowse in place of its
 * network transport. answer records each action and can be made to fail. Otherwise it returns a
 * session token, a two-programme guide, or a one-item catalogue whose item depends on the live or
 * on-demand kind and on whether a category was asked for. preparedBuild signs in normally, then
 * turns the mode on in Settings.
 */
package tv.firstwave.player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J13, J14: prepared browsing and the programme guide, over PreparedBrowse's own transport seam. */
public class PreparedTest extends AppTest {
    final List<String> calls = new ArrayList<>();
    boolean down;

    JSONObject answer(String action, JSONObject body) throws Exception {
        // Each call is recorded as the action, or action:category, e.g. catalog:10 when Drama is
        // opened, which the first test looks for.
        calls.add(action + (body.has("category") ? ":" + body.get("category") : ""));
        // With down set, every call fails like a lost connection, after being recorded.
        if (down) throw new IOException("offline");
        long now = System.currentTimeMillis();
        if (action.equals("session")) return new JSONObject().put("token", "t1").put("expires", now / 1000 + 3600);
        // One programme spans the current time and the next starts a minute later, so the guide
        // has both a now and a next entry.
        if (action.equals("guide")) return new JSONObject().put("programs", new JSONArray()
                .put(new JSONObject().put("start", now - 60_000).put("stop", now + 60_000).put("title", "Morning Show"))
                .put(new JSONObject().put("start", now + 60_000).put("stop", now + 120_000).put("title", "Noon News")));
        boolean live = body.getString("kind").equals("live");
        return new JSONObject().put("categories", new JSONArray().put(new JSONObject()
                        .put("category_id", live ? "1" : "10").put("category_name", live ? "News" : "Drama")))
                .put("items", new JSONArray().put(new JSONObject().put("stream_id", live ? "101" : "1001")
                        .put("name", live ? "Prepared News" : body.has("category") ? "Paged Movie" : "Home Movie")))
                .put("offset", 0).put("total", 1).put("nextOffset", 1).put("revision", "r1");
    }

    void preparedBuild() throws Exception {
        serviceBuild(false);
        a.config.put("browsingAvailable", true);
        // The transport is replaced before sign-in, so the whole session uses the fake answers.
        a.prepared = new PreparedBrowse(a, (action, body, token) -> answer(action, body));
        signIn();
        click("Settings");
        click("Prepared browsing: Off");
        ui.dialog().dismiss();
        idle(1000);
    }

    @Test
    public void optingInMovesBrowsingToTheBrowseServer() throws Exception {
        preparedBuild();
        assertEquals("[Prepared News]", names(a.rowList).toString());
        // Opening a session is the first call made.
        assertEquals("session", calls.get(0));
        click("Movies");
        idle(800);
        assertEquals("[Home Movie]", names(a.rowList).toString());
        click("Drama");
        idle(800);
        assertEquals("[Paged Movie]", names(a.rowList).toString());
        assertTrue(calls.contains("catalog:10"));
    }

    @Test
    public void failingBrowseServerFallsBackToNormalLoading() throws Exception {
        preparedBuild();
        down = true;
        click("Movies");
        idle(1500);
        // The rows match the Provider's own movies, so the Movies section was loaded the normal
        // way after the browse server failed.
        assertEquals("[Autumn Letters, Balloon Summer]", names(a.rowList).toString());
        // After the failure, preparedSection is left empty.
        assertEquals("", a.preparedSection);
    }

    @Test
    public void focusedChannelShowsNowAndNext() throws Exception {
        preparedBuild();
        ui.touch("select", "Prepared News");
        idle(800);
        String line = a.guide.getText().toString();
        assertTrue(line, line.startsWith("Now ") && line.contains("Morning Show") && line.contains("Next ") && line.contains("Noon News"));
    }
}
