/*
 * Plays channels, movies and episodes after signing in as viewer/secret, and checks the address
 * the player was handed, the recents preference and the advice dialogs for failed streams.
 * playing() reads the URI of the player's current media item, which takes the form
 * <url>/<kind>/viewer/secret/<id>.<ext>. Failure tests wait for a dialog with waitForAdvice and
 * then look for its text.
 */
package tv.firstwave.player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J11, J12: watching, channel changes and playback problems. */
public class WatchTest extends AppTest {
    String playing() { return String.valueOf(a.player.player.getCurrentMediaItem().localConfiguration.uri); }

    @Test
    public void channelPlaysChangesWithTheKeysAndBackReturnsToTheList() throws Exception {
        serviceBuild(false);
        signIn();
        click("Harbour News");
        assertTrue(a.player.view.isShown());
        assertEquals(provider.url() + "/live/viewer/secret/101.ts", playing());
        ui.run("key", "KEYCODE_DPAD_DOWN");
        assertEquals(provider.url() + "/live/viewer/secret/102.ts", playing());
        // Recents are kept per address and user as a JSON array, newest first: after playing 101
        // then 102 it reads ["102","101"].
        assertEquals("[\"102\",\"101\"]", prefs().getString("recent:" + provider.url() + ":viewer", ""));
        ui.run("back", "");
        // Back releases the player, so the field is null rather than holding a stopped one.
        assertNull(a.player.player);
        assertTrue(a.signedIn() && a.rowList.isShown());
    }

    @Test
    public void episodeIsPickedFromItsShowAndCountsAsContinueWatching() throws Exception {
        serviceBuild(false);
        signIn();
        click("Shows");
        idle(800);
        click("Quiet Village");
        idle(800);
        click("S1 E1  Arrival");
        assertEquals(provider.url() + "/series/viewer/secret/30011.mp4", playing());
        assertEquals("series", a.lastPlaybackKind);
        ui.run("back", "");
        click("Continue watching");
        // Continue watching lists the show, not the episode that was played.
        assertEquals("[Quiet Village]", names(a.rowList).toString());
    }

    void waitForAdvice() throws Exception {
        // Polls up to 50 times with idle(100), stopping as soon as a dialog is shown; it never
        // fails by itself, so the following shows check is what fails.
        for (int i = 0; i < 50 && ui.dialog() == null; i++) idle(100);
    }

    @Test
    public void unreachableStreamOffersTryAgain() throws Exception {
        serviceBuild(false);
        signIn();
        // The server is stopped after sign-in, so only the stream request fails; Try again then
        // meets the same stopped server and the same advice.
        provider.server.stop(0);
        click("Harbour News");
        waitForAdvice();
        assertTrue(shows("Could not reach the stream"));
        click("Try again");
        assertTrue(a.player.view.isShown());
        waitForAdvice();
        assertTrue(shows("Could not reach the stream"));
    }

    @Test
    public void missingStreamOpensAdviceWithBack() throws Exception {
        serviceBuild(false);
        signIn();
        click("Movies");
        idle(800);
        click("Balloon Summer");
        assertEquals(provider.url() + "/movie/viewer/secret/1002.mkv", playing());
        waitForAdvice();
        assertTrue(shows("This stream is unavailable"));
        // A missing stream offers only Back, unlike an unreachable one, which offers Try again.
        assertFalse(shows("Try again"));
        click("Back");
        assertNull(a.player.player);
        assertTrue(a.signedIn());
    }
}
