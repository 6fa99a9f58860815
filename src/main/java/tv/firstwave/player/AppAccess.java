/*
 * Gates adding a provider behind an activation token whenever the config's "accessRequired" flag
 * is true. ensure runs its continuation at once when access is allowed; otherwise it builds an
 * activation screen, sends the typed code to the licence server off the main thread, and on a
 * grant stores the token under "accessToken", restores the previous screen and then runs the
 * continuation. activate signals a refusal with an IOException whose message is "refused", and
 * ensure uses that message to pick between its two error texts. settings shows the access state
 * and, while access is not allowed, an Activate row.
 */
package tv.firstwave.player;

import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The app's licence: where the build requires it, adding a provider waits for an activation code
 * that the licence server accepts with a token.
 */
final class AppAccess {
    final MainActivity a;
    /**
     * Empty means no token; it is read from prefs at construction, so a token granted earlier
     * still counts after a restart.
     */
    volatile String token;

    AppAccess(MainActivity activity) {
        a = activity;
        token = a.prefs.getString("accessToken", "");
    }

    boolean required() { return a.config.optBoolean("accessRequired", false); }

    /**
     * Any non-empty stored token allows access; the token is not checked again with the server
     * here.
     */
    boolean allowed() { return !required() || !token.isEmpty(); }

    /** Runs next when access is allowed, else opens the activation screen first. */
    void ensure(Runnable next) {
        if (allowed()) { next.run(); return; }
        // Taken before the activation screen is built, so back knows whether the browse shell or
        // the sign-in screen was showing.
        boolean fromShell = a.signedIn();
        Runnable back = () -> {
            if (!fromShell) { a.showLogin(); return; }
            // Putting shellRoot back as root makes signedIn() true again for code that runs after
            // back.
            a.root = a.shellRoot;
            a.setContentView(a.shellRoot);
        };
        LinearLayout body = LoginUi.accessBody(a, "Activate app access.",
                "Enter the activation code of your Sidekick account to add your own provider.");
        EditText code = new EditText(a);
        code.setSingleLine();
        code.setHint("Activation code");
        code.setTextColor(0xFFF2F6F5);
        code.setHintTextColor(0xFF7E9697);
        body.addView(code);
        body.addView(a.button("Activate", () -> {
            String typed = code.getText().toString().trim();
            if (typed.isEmpty()) { a.say("Enter your activation code."); return; }
            a.say("Checking your code…");
            a.async(() -> {
                // The refusal text is the default; only an exception whose message is not
                // "refused" changes it to the unreachable text.
                String granted = "", problem = "This code was not accepted.";
                try { granted = activate(typed); } catch (Exception error) {
                    if (!"refused".equals(error.getMessage())) problem = "Could not reach the activation service.";
                }
                String result = granted, message = problem;
                a.ui(() -> {
                    if (result.isEmpty()) { a.say(message); return; }
                    // The token is stored before back and next run, so next already sees allowed()
                    // as true.
                    token = result;
                    a.prefs.edit().putString("accessToken", result).apply();
                    back.run();
                    next.run();
                });
            });
        }));
        body.addView(a.button("Back", back));
        // Replacing status makes a.say write to this screen's line instead of a view that is no
        // longer shown.
        a.status = a.text("", 14, a.muted);
        body.addView(a.status);
        code.requestFocus();
    }

    /** The token the licence server grants for code; an IOException "refused" is a refusal. */
    static String activate(String code) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "https://support.example/player/api/access/activate").openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        // Redirects are not followed, so a redirect answer is not 200 and counts as a refusal.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try {
            try (OutputStream out = c.getOutputStream()) {
                out.write(new JSONObject().put("code", code).toString().getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) throw new IOException("refused");
            String granted = new JSONObject(new String(MainActivity.read(c.getInputStream()),
                    StandardCharsets.UTF_8)).optString("token");
            // A 200 answer without a token is also treated as a refusal, never as an empty grant.
            if (granted.isEmpty()) throw new IOException("refused");
            return granted;
        } finally { c.disconnect(); }
    }

    void settings(SettingsDrawer drawer) {
        drawer.row("App access: " + (!required() ? "not required" : allowed() ? "active" : "not activated"), () -> { });
        // ensure runs with a no-op continuation, so a successful activation only returns to the
        // previous screen.
        if (!allowed()) drawer.row("Activate", () -> { drawer.hide(); ensure(() -> { }); });
    }
}
