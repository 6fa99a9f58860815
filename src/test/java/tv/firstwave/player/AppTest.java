/*
 * Base for the app's Robolectric tests. Before each test a fresh Provider HTTP server starts, and
 * after it the launched activity and the server are torn down. The helpers go through one shared
 * Start driver, so tests and scripted sessions find, type into and click views the same way, by
 * visible text or hint. idle lets queued main-looper work and delayed tasks run before a test
 * checks the screen or the stored preferences.
 */
package tv.firstwave.player;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launches the app in Robolectric against a Provider and drives it through Start's helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Provider provider;
    MainActivity a;
    final Start ui = new Start();

    @Before
    public void serve() throws Exception { provider = new Provider(); }

    /**
     * Activity teardown runs only if the test launched one; the server is stopped with no grace
     * period before the next test builds a new one.
     */
    @After
    public void stop() {
        if (ui.controller != null) ui.controller.pause().stop().destroy();
        provider.server.stop(0);
    }

    <T extends MainActivity> T launch(Class<T> type) {
        // setup() takes the activity through create, start and resume; Start keeps the controller
        // so teardown and script commands can drive the lifecycle later.
        ui.controller = Robolectric.buildActivity(type).setup();
        ui.activity = ui.controller.get();
        a = (MainActivity) ui.activity;
        return type.cast(a);
    }

    /** The sign-in screen of a build that names this provider as its service. */
    void serviceBuild(boolean accessRequired) throws Exception {
        launch(MainActivity.class);
        // The service address and access flag are set on the live config, then showLogin is called
        // again so the sign-in screen shown is built from them.
        a.config.put("dns", provider.url()).put("accessRequired", accessRequired);
        a.showLogin();
    }

    void signIn() throws Exception {
        ui.run("type", "Enter your username = viewer");
        ui.run("type", "Enter your password = secret");
        a.signInButton.performClick();
        // 1.5 s of idling gives the sign-in request to the local server, and the first load after
        // it, time to finish.
        idle(1500);
    }

    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("player", Context.MODE_PRIVATE);
    }

    void idle(long millis) throws Exception { ui.idle(millis); }

    void click(String text) throws Exception { ui.touch("click", text); idle(300); }

    /**
     * find throws IllegalStateException when no shown view matches, which becomes false here.
     */
    boolean shows(String text) {
        try { ui.find(v -> v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text)); return true; }
        catch (IllegalStateException none) { return false; }
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(String.valueOf(list.getAdapter().getItem(i)));
        return names;
    }

    static boolean visible(View view) { return view != null && view.isShown(); }
}
