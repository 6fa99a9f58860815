/*
 * Exercises browsing against the local Provider. The tests cover movie sort order and favourites
 * with the saved browse state, and reopening a section from the disk cache once the server is
 * gone. They also cover refreshing the playlist, turning sections off in Settings, and the kids
 * profile with its PIN exit. Each test signs in through serviceBuild and signIn, then clicks by
 * visible text and idles so loads can land before list contents or preferences are checked.
 */
package tv.firstwave.player;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J8, J9, J15: browsing, refresh and the kids profile. */
public class BrowseTest extends AppTest {
    @Test
    public void moviesSortFavouriteAndKeepTheirPlace() throws Exception {
        serviceBuild(false);
        signIn();
        click("Movies");
        idle(1000);
        // The server sends Autumn Letters before Balloon Summer; one click on the sort button
        // reverses the order shown.
        assertEquals("[Autumn Letters, Balloon Summer]", names(a.rowList).toString());
        click("Sort: Provider order");
        idle(500);
        assertEquals("[Balloon Summer, Autumn Letters]", names(a.rowList).toString());
        ui.touch("longclick", "Autumn Letters");
        click("Favorites");
        assertEquals("[★ Autumn Letters]", names(a.rowList).toString());
        // The favourite is stored under server URL, user, stream kind and id. The chosen category
        // is kept as JSON per server, user and section.
        assertTrue(prefs().getStringSet("favorites", new HashSet<>()).contains(provider.url() + ":viewer:vod:1001"));
        assertEquals("@favorites", new JSONObject(prefs().getString("browse:" + provider.url() + ":viewer:movies", "{}"))
                .getString("category"));
        // Drama still lists both movies, so marking one as a favourite does not take it out of its
        // category.
        click("Drama");
        assertEquals(2, a.rowList.getAdapter().getCount());
    }

    @Test
    public void sectionsComeFromTheDiskCacheOnTheNextStart() throws Exception {
        serviceBuild(false);
        signIn();
        idle(500);
        // With the server stopped before the relaunch, the rows checked below can only come from
        // what the first run stored.
        provider.server.stop(0);
        ui.controller.pause().stop().destroy();
        // With playlistOnStart off, the test fills in the account itself and calls shell and
        // loadSection to build the screen and load the current section.
        prefs().edit().putBoolean("playlistOnStart", false).apply();
        launch(MainActivity.class);
        a.host = provider.url();
        a.username = "viewer";
        a.password = "secret";
        a.shell();
        a.loadSection();
        idle(800);
        // The three rows are the three live channels the server listed before it stopped.
        assertEquals(3, a.rowList.getAdapter().getCount());
    }

    @Test
    public void refreshPlaylistLoadsTheProviderAgain() throws Exception {
        serviceBuild(false);
        signIn();
        // The server's channel list changes after sign-in, so seeing Fresh Channel proves Refresh
        // playlist fetched the list again.
        provider.liveStreams = "[{\"stream_id\":\"301\",\"name\":\"Fresh Channel\",\"category_id\":\"1\"}]";
        click("Settings");
        click("Refresh playlist");
        idle(1500);
        assertEquals("[Fresh Channel]", names(a.rowList).toString());
    }

    @Test
    public void sectionSwitchesInSettingsHideTabs() throws Exception {
        serviceBuild(false);
        signIn();
        click("Settings");
        click("Movies: On");
        // The switch leaves a dialog open; dismissing it returns to the main screen for the tab
        // checks.
        ui.dialog().dismiss();
        idle(500);
        assertFalse(shows("Movies"));
        assertTrue(shows("Shows"));
        // A load still on its way when its section is switched off does not hold the section once it is back on.
        prefs().edit().putBoolean("include:Movies", true).apply();
        // invalidate drops the cached Movies result so load sends a fresh request, and Movies is
        // switched off while that request is still running.
        a.catalogLoader.invalidate("Movies");
        a.catalogLoader.load("Movies", null);
        prefs().edit().putBoolean("include:Movies", false).apply();
        idle(800);
        prefs().edit().putBoolean("include:Movies", true).apply();
        a.section = "Movies";
        a.shell();
        a.loadSection();
        idle(800);
        // Two rows are the server's two movies, reloaded once Movies is on again.
        assertEquals(2, a.rowList.getCount());
    }

    @Test
    public void kidsProfileShowsOnlyChosenCategoriesAndLeavesThroughThePin() throws Exception {
        serviceBuild(false);
        signIn();
        click("Settings");
        click("Kids categories");
        click("Kids");
        click("Save");
        click("Kids profile: Off");
        ui.dialog().dismiss();
        idle(800);
        // Only the saved Kids category remains, and Cartoon Corner is the one channel with
        // category 2.
        assertEquals("[Cartoon Corner]", names(a.rowList).toString());
        assertEquals(Arrays.asList("All", "Favorites", "Kids"), names(a.categoryList));

        // With a PIN stored, leaving the kids profile asks for it; the wrong 1111 must leave the
        // child profile on.
        prefs().edit().putString("controlsPin", "4321").apply();
        click("Settings");
        click("Kids profile: On");
        ui.run("type", "PIN = 1111");
        click("OK");
        assertTrue(a.profiles.child());
    }
}
