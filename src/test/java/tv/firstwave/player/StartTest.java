/*
 * Drives the app's first screens through the AppTest helpers: each test starts an activity with
 * launch or serviceBuild, acts through click and ui.run commands, then checks the resulting state
 * and saved preferences. Network answers come from provider, whose url() the tests hand in as the
 * service address. They cover cold starts on TV and phone, sign-in failures and remembering, the
 * password toggle, the demo catalogue and memory trimming.
 */
package tv.firstwave.player;

import android.content.ComponentCallbacks2;
import android.widget.ScrollView;

import androidx.media3.common.Player;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J1-J4: the starts, sign-in and the demo. */
public class StartTest extends AppTest {
    @Test
    public void tvStartOpensAccessScreenAndSignsInToTheRememberedPlaylist() throws Exception {
        launch(MainActivity.class);
        assertTrue(shows("Bring your TV together."));
        assertNull(a.user);
        // The first activity goes through pause, stop and destroy in that order, so the second
        // launch starts cold and reads the playlist saved below.
        ui.controller.pause().stop().destroy();

        // The playlist is saved as a JSON string under activePlaylist, holding the url and the
        // viewer/secret pair; the second launch must sign in from it with no form input.
        prefs().edit().putString("activePlaylist", new JSONObject().put("url", provider.url())
                .put("username", "viewer").put("password", "secret").toString()).apply();
        launch(MainActivity.class);
        idle(1500);
        assertTrue(a.signedIn());
        assertEquals("[Harbour News, City Weather, Cartoon Corner]", names(a.rowList).toString());
    }

    @Test
    public void phoneStartUsesSingleColumnForms() throws Exception {
        launch(MobileActivity.class);
        assertTrue(shows("Bring your TV together."));
        assertTrue(a.root.getChildAt(0) instanceof ScrollView);
        // Sign-in reads the service address from the dns entry; the next test shows this by
        // pointing it at an unreachable port.
        a.config.put("dns", provider.url());
        a.showLogin();
        assertTrue(a.root.getChildAt(0) instanceof ScrollView);
        signIn();
        assertTrue(a.signedIn());
    }

    @Test
    public void signInSaysWhatIsWrongAndRemembersOnlyWhenAsked() throws Exception {
        serviceBuild(true);
        // Clicking before typing anything checks the empty-field message, which comes before any
        // network call.
        click("Sign in  →");
        assertEquals("Enter your username and password.", a.status.getText().toString());
        ui.run("type", "Enter your username = viewer");
        ui.run("type", "Enter your password = nope");
        click("Sign in  →");
        idle(1500);
        assertTrue(a.status.getText().toString().startsWith("Sign-in was refused"));
        assertFalse(a.signedIn());

        // Nothing normally listens on port 1 of localhost, so the same credentials now fail to
        // connect instead of being refused.
        a.config.put("dns", "http://localhost:1");
        click("Sign in  →");
        idle(1500);
        assertTrue(a.status.getText().toString().startsWith("Could not reach"));

        a.config.put("dns", provider.url());
        // Remember me is ticked only before the successful attempt, so the saved username below
        // proves it is stored once asked for.
        click("Remember me");
        signIn();
        assertTrue(a.signedIn());
        assertEquals("viewer", prefs().getString("username", ""));
    }

    @Test
    public void showPasswordRevealsTheField() throws Exception {
        serviceBuild(true);
        click("Show password");
        // A null transformation method means the characters are shown as typed, no longer masked.
        assertNull(a.pass.getTransformationMethod());
    }

    @Test
    public void demoIsOfferedOnlyWithoutRequiredAccess() throws Exception {
        serviceBuild(true);
        // With serviceBuild(true) access is required, so the demo is hidden; it appears only after
        // accessRequired is false and the form is shown again.
        assertFalse(shows("Explore demo"));
        a.config.put("accessRequired", false);
        a.showLogin();
        click("Explore demo");
        idle(800);
        assertTrue(a.demo);
        assertTrue(names(a.rowList).contains("Demo News 24"));

        click("Demo News 24");
        playsWithoutAdvice();
        // While playing, DPAD_DOWN moves to the next channel, here from Demo News 24 to Demo
        // World.
        ui.run("key", "KEYCODE_DPAD_DOWN");
        assertEquals("Demo World", a.player.item.optString("name"));
        playsWithoutAdvice();
        ui.run("back", "");
        click("Movies");
        click("The Long Harbour");
        playsWithoutAdvice();
        ui.run("back", "");
        click("Shows");
        click("Quiet Village");
        click("S1 E1  Arrival");
        playsWithoutAdvice();
    }

    /**
     * Media3 states run IDLE 1, BUFFERING 2, READY 3, ENDED 4, so ">= STATE_READY" accepts ready
     * or ended, and a null dialog means no advice was raised.
     */
    void playsWithoutAdvice() throws Exception {
        idle(1000);
        assertNull(ui.dialog());
        assertTrue(a.player.player.getPlaybackState() >= Player.STATE_READY);
    }

    @Test
    public void lowMemoryDropsWarmedSectionsAndResumeWarmsThemAgain() throws Exception {
        serviceBuild(false);
        signIn();
        idle(1500);
        assertTrue(a.catalogs.keySet().containsAll(java.util.Arrays.asList("TV", "Movies", "Shows")));
        // After TRIM_MEMORY_COMPLETE the exact set {TV} proves that Movies and Shows were both
        // dropped.
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertEquals(java.util.Set.of("TV"), a.catalogs.keySet());
        // Only pause and resume happen here; no new sign-in is done before Movies must be back.
        ui.controller.pause().resume();
        idle(1500);
        assertTrue(a.catalogs.containsKey("Movies"));
    }
}
