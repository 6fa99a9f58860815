/*
 * Covers adding one's own provider, app access and the controls PIN, all against the local
 * Provider. The first test adds an M3U link and an Xtream account, each with a user agent, and
 * checks that saved playlists reopen sending the right agent. The second checks that an activation
 * code that cannot be confirmed leaves access closed. The third checks the PIN prompt on a gated
 * button.
 */
package tv.firstwave.player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J5-J7: own providers, app access and the controls PIN. */
public class ProvidersTest extends AppTest {
    @Test
    public void addedProvidersSignInAndStayInSavedPlaylists() throws Exception {
        launch(MainActivity.class);
        // With accessRequired false, Add your provider opens its form directly; the second test
        // shows the activation prompt instead.
        a.config.put("accessRequired", false);
        click("Saved playlists");
        assertEquals("No saved playlists", a.status.getText().toString());
        click("Add your provider");
        // Connecting with every field empty leaves this error in status.
        click("Connect");
        assertEquals("Enter a server URL or M3U link.", a.status.getText().toString());

        click("Add your provider");
        ui.run("type", "Server URL = " + provider.url() + "/list.m3u");
        ui.run("type", "User agent = Lounge/2");
        click("Connect");
        idle(1500);
        assertTrue(a.isM3u());
        assertEquals("Lounge/2", a.userAgent());
        assertEquals("[Lake FM]", names(a.rowList).toString());
        // An M3U link gives only the TV section, so no Movies tab is shown.
        assertFalse(shows("Movies"));

        a.showLogin();
        click("Add your provider");
        ui.run("type", "Server URL = " + provider.url() + "/");
        ui.run("type", "Username = viewer");
        ui.run("type", "Password = secret");
        click("Connect");
        idle(1500);
        assertEquals(provider.url(), a.host);
        // Three rows are the server's three live channels.
        assertEquals(3, a.rowList.getAdapter().getCount());
        click("Settings");
        click("User agent: default");
        ui.run("type", "User agent = Box/1.0");
        click("Save");
        click("Settings");
        click("Refresh playlist");
        idle(1500);
        // provider.agent holds the User-Agent of the last request, so this checks that the refresh
        // sent the account's new value.
        assertEquals("Box/1.0", provider.agent);

        a.showLogin();
        click("Saved playlists");
        click("M3U  " + provider.url() + "/list.m3u");
        idle(1500);
        assertEquals("[Lake FM]", names(a.rowList).toString());
        // Reopening the saved M3U playlist sends its own agent, not the one set on the Xtream
        // account.
        assertEquals("Lounge/2", provider.agent);

        click("Settings");
        click("User agent: Box/1.0");
        ui.run("type", "User agent = ");
        click("Save");
        a.showLogin();
        click("Saved playlists");
        // Partial text match picks the saved Xtream account's row.
        click("viewer @ ");
        idle(1500);
        // Once the account's agent is cleared, requests fall back to the default value.
        assertEquals(PlayerUserAgent.defaultValue(), provider.agent);
    }

    @Test
    public void appAccessGatesAddingAProviderAndStaysClosedWithoutAToken() throws Exception {
        launch(MainActivity.class);
        click("Add your provider");
        assertTrue(shows("Activate app access."));
        click("Activate");
        assertEquals("Enter your activation code.", a.status.getText().toString());
        ui.run("type", "Activation code = ABCD-1234");
        click("Activate");
        idle(2500);
        // Either message passes, since whether the activation service answers depends on the
        // machine running the test.
        assertTrue(a.status.getText().toString().startsWith("Could not reach")
                || a.status.getText().toString().equals("This code was not accepted."));
        assertFalse(a.appAccess.allowed());
        click("Back");
        click("App access");
        assertTrue(shows("App access: not activated"));
    }

    @Test
    public void gatedButtonsAskForThePin() throws Exception {
        serviceBuild(true);
        prefs().edit().putString("controlsPin", "2468").apply();
        // With a PIN stored, Saved playlists asks for it first; a wrong, an empty and a right PIN
        // are tried in turn.
        click("Saved playlists");
        ui.run("type", "PIN = 1111");
        click("OK");
        assertEquals("That PIN is not right.", a.status.getText().toString());
        click("Saved playlists");
        click("OK");
        assertEquals("Enter your controls PIN.", a.status.getText().toString());
        click("Saved playlists");
        ui.run("type", "PIN = 2468");
        click("OK");
        assertEquals("No saved playlists", a.status.getText().toString());
    }
}
