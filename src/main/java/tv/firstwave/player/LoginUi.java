/*
 * Builds the sign-in screens on the activity's root layout, or hands off to MobileActivity's own
 * layouts. build() draws the TV login: a brand column beside a panel with username and password
 * fields, remember and show-password checkboxes, a sign-in button and provider buttons, with
 * explicit D-pad focus paths. standalone() draws a shorter access screen through accessBody() with
 * no credential fields. Both store the views they create in activity fields (user, pass, remember,
 * signInButton, status, loginLogo) that other activity code reads, and the TV paths call a.base()
 * before styling a.root.
 */
package tv.firstwave.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class LoginUi {
    /**
     * Returns the column the caller fills with its controls; on TV the page is a row with branding
     * on the left and, on the right, a scroll view weighted 1.1 against 1 that holds that column.
     */
    static LinearLayout accessBody(MainActivity a, String title, String copy) {
        if (a instanceof MobileActivity mobile) return mobile.accessForm(title, copy);
        a.base();
        a.root.setPadding(a.dp(32), a.dp(22), a.dp(32), a.dp(22));
        a.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF162E32, 0xFF0C191F, 0xFF080E13}));

        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Zero height with weight 1 makes the row take all remaining height.
        a.root.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout brand = a.column();
        brand.setPadding(0, 0, a.dp(24), 0);
        row.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        brand.addView(a.text("SIDEKICK PLAYER", 13, a.accent));
        brand.addView(a.text(title, 29, 0xFFFFFFFF));
        brand.addView(a.text(copy, 16, a.muted));

        ScrollView scroll = new ScrollView(a);
        row.addView(scroll, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1.1f));
        // fillViewport stretches the column to the scroll's height, so its vertical centering
        // works when the content is short.
        scroll.setFillViewport(true);
        LinearLayout body = a.column();
        body.setGravity(Gravity.CENTER_VERTICAL);
        body.setPadding(a.dp(4), 0, a.dp(4), 0);
        scroll.addView(body);
        return body;
    }

    static void standalone(MainActivity a) {
        // This screen has no credential form, so the form fields are cleared and any code that
        // checks them finds null.
        a.user = null;
        a.pass = null;
        a.remember = null;
        a.signInButton = null;

        LinearLayout body = accessBody(a, "Bring your TV together.",
                "Your Sidekick activation covers the player. Connect your own streaming account or playlist.");
        // Adding a provider first passes through appAccess.ensure, which receives the add as its
        // continuation.
        Button add = a.button("Add your provider", () -> a.appAccess.ensure(() -> a.playlistManager.add()));
        body.addView(add);
        body.addView(a.button("Saved playlists", () -> a.playlistManager.chooseSaved()));
        // A fresh settings drawer is shown before appAccess.settings receives it.
        body.addView(a.button("App access", () -> {
            SettingsDrawer s = new SettingsDrawer(a);
            s.show();
            a.appAccess.settings(s);
        }));
        a.status = a.text("", 14, a.muted);
        body.addView(a.status);
        // Focusable in touch mode lets requestFocus succeed even in touch mode, so remote users
        // start on the first button.
        add.setFocusableInTouchMode(true);
        add.requestFocus();
    }

    static void build(MainActivity a) {
        if (a instanceof MobileActivity mobile) { mobile.buildLogin(); return; }

        a.base();
        a.root.setPadding(a.dp(46), a.dp(22), a.dp(46), a.dp(16));
        a.root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0xFF162E32, 0xFF0C191F, 0xFF080E13 }));

        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The status line appended to root at the end sits under this row.
        a.root.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout brand = a.column();
        brand.setPadding(0, a.dp(12), a.dp(38), a.dp(16));
        // Branding takes weight 1.1 against the panel's 1.0.
        row.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.1f));
        a.loginLogo = new ImageView(a);
        a.loginLogo.setScaleType(ImageView.ScaleType.FIT_START);
        a.loginLogo.setAdjustViewBounds(true);
        brand.addView(a.loginLogo, new LinearLayout.LayoutParams(a.dp(210), a.dp(52)));
        // The logo and app name come from the config's wideLogo and name, and the name falls back
        // to the built-in title.
        a.setImage(a.loginLogo, a.config.optString("wideLogo"));
        TextView appName = PlayerDesign.title(a, a.config.optString("name",
                "Sidekick Player"), 24);
        appName.setPadding(0, a.dp(8), 0, a.dp(22));
        brand.addView(appName);
        TextView tagline = PlayerDesign.label(a, "MAKE YOURSELF AT HOME", 11, a.accent);
        tagline.setLetterSpacing(0.16f);
        brand.addView(tagline);
        TextView heading = PlayerDesign.title(a, "Your next great\nwatch starts here.", 35);
        heading.setLineSpacing(a.dp(2), 1);
        heading.setPadding(0, a.dp(12), 0, a.dp(16));
        brand.addView(heading);
        TextView summary = PlayerDesign.label(a,
                "Live moments. Movie nights.\nOne more episode.", 17, 0xFFAFBFBD);
        summary.setLineSpacing(a.dp(6), 1);
        brand.addView(summary);
        TextView featureLine = PlayerDesign.label(a, "LIVE TV     /     MOVIES     /     SERIES",
                11, a.accent);
        featureLine.setPadding(0, a.dp(28), 0, 0);
        brand.addView(featureLine);

        ScrollView scroll = new ScrollView(a);
        // Without fillViewport the scroll wraps the panel's own height; clipToPadding false lets
        // children draw into the scroll's padding.
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setPadding(a.dp(4), a.dp(6), a.dp(4), a.dp(6));
        row.addView(scroll, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.0f));
        LinearLayout panel = a.column();
        panel.setPadding(a.dp(24), a.dp(20), a.dp(24), a.dp(18));
        panel.setBackground(PlayerDesign.surface(0xF015242B, 0xFF2B4449));
        scroll.addView(panel);
        panel.addView(PlayerDesign.title(a, "Welcome to your screen", 23));
        TextView instructions = PlayerDesign.label(a,
                "Sign in with your service username and password.", 13, 0xFFAFBFBD);
        instructions.setPadding(0, a.dp(6), 0, a.dp(14));
        panel.addView(instructions);

        a.user = field(a, panel, "Username", false);
        a.pass = field(a, panel, "Password", true);
        // Keeps the password out of saved view state, so it is not restored when the activity is
        // recreated.
        a.pass.setSaveEnabled(false);
        // Both fields request Next; the listeners below decide where focus goes.
        a.user.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        a.pass.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        a.user.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_NEXT) return false;
            a.pass.requestFocus();
            return true;
        });
        LinearLayout controls = new LinearLayout(a);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(controls);
        a.remember = new CheckBox(a);
        a.remember.setId(View.generateViewId());
        a.remember.setText(R.string.ui_remember_me);
        a.remember.setTextSize(12);
        a.remember.setTextColor(0xFFF2F6F5);
        a.remember.setButtonTintList(ColorStateList.valueOf(a.accent));
        controls.addView(a.remember, new LinearLayout.LayoutParams(0, a.dp(40), 1));
        CheckBox reveal = new CheckBox(a);
        reveal.setId(View.generateViewId());
        reveal.setText(R.string.ui_show_password);
        reveal.setTextSize(12);
        reveal.setTextColor(0xFFAFBFBD);
        reveal.setButtonTintList(ColorStateList.valueOf(a.accent));
        reveal.setContentDescription("Show password on this screen");
        controls.addView(reveal, new LinearLayout.LayoutParams(WRAP_CONTENT, a.dp(40)));
        reveal.setOnCheckedChangeListener((buttonView, visible) -> {
            a.pass.setTransformationMethod(visible
                    ? null : PasswordTransformationMethod.getInstance());
            // Puts the cursor back at the end after the display switch.
            a.pass.setSelection(a.pass.length());
        });
        a.signInButton = PlayerDesign.action(a, "Sign in  →", a::signIn);
        a.signInButton.setId(View.generateViewId());
        a.signInButton.setTextColor(0xFF080E11);
        a.signInButton.setBackground(PlayerDesign.surface(a.accent, 0));
        // On focus, a light fill and border replace the accent fill, so the focused button stands
        // out on a TV.
        a.signInButton.setOnFocusChangeListener((v, focused) -> a.signInButton
                .setBackground(PlayerDesign.surface(focused ? 0xFFF2F6F5 : a.accent,
                        focused ? 0xFFF2F6F5 : 0)));
        panel.addView(a.signInButton, new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(46)));
        // Explicit traversal keeps the two options as a compact, sequential
        // pair between the password field and the sign-in button.
        a.pass.setNextFocusDownId(a.remember.getId());
        a.remember.setNextFocusRightId(reveal.getId());
        reveal.setNextFocusLeftId(a.remember.getId());
        a.remember.setNextFocusDownId(a.signInButton.getId());
        reveal.setNextFocusDownId(a.signInButton.getId());
        // Next or Done on the password hides the keyboard and drops focus; focus then moves to the
        // remember box in a posted task, after the current key event is handled. Other actions
        // fall through to default handling.
        a.pass.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_DONE)
                return false;
            InputMethodManager im = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(a.pass.getWindowToken(), 0);
            a.pass.clearFocus();
            a.remember.post(() -> {
                a.remember.setFocusableInTouchMode(true);
                a.remember.requestFocus();
            });
            return true;
        });
        providerButtons(a, panel);
        TextView caption = PlayerDesign.label(a,
                "Need your login details? Contact your service provider.", 11, 0xFFAFBFBD);
        caption.setPadding(0, a.dp(12), 0, 0);
        panel.addView(caption);
        // The status line goes on root under the row, not in the panel; the polite live region has
        // accessibility services announce its text changes.
        a.status = PlayerDesign.label(a, "Connecting to your service…", 12, 0xFFAFBFBD);
        a.status.setPadding(0, a.dp(6), 0, 0);
        a.status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        a.root.addView(a.status);
        // With a configured background, root sits inside a FrameLayout above a center-cropped
        // image and gets a mostly opaque dark fill, so the image shows faintly.
        if (!a.config.optString("loginBackground").isEmpty()) {
            FrameLayout sceneContainer = new FrameLayout(a);
            ImageView loginBackground = new ImageView(a);
            loginBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
            sceneContainer.addView(loginBackground,
                    new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            a.setImage(loginBackground, a.config.optString("loginBackground"));
            a.root.setBackgroundColor(0xDE080E13);
            // The container becomes the content view, and root is added after the image so it
            // draws on top.
            a.setContentView(sceneContainer);
            sceneContainer.addView(a.root,
                    new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        a.user.requestFocus();
    }

    /**
     * Adds nothing when managedOnly() is true. Each button runs through channelControls.gate;
     * adding a provider goes through appAccess.ensure only when app access exists and is not
     * allowed.
     */
    static void providerButtons(MainActivity a, LinearLayout panel) {
        if (!a.managedOnly()) {
            panel.addView(a.button("Add your own provider", () -> a.channelControls.gate(() -> {
                if (a.appAccess != null && !a.appAccess.allowed()) a.appAccess.ensure(a.playlistManager::add);
                else a.playlistManager.add();
            })));
            panel.addView(a.button("Saved playlists", () -> a.channelControls.gate(a.playlistManager::chooseSaved)));
            // The demo button appears only without required app access; it turns on demo mode with
            // empty credentials, switches to the TV section, rebuilds the shell and loads it.
            if (a.appAccess == null || !a.appAccess.required())
                panel.addView(a.button("Explore demo", () -> { a.demo = true; a.username = ""; a.password = ""; a.section = "TV"; a.shell(); a.loadSection(); }));
        }
    }

    /**
     * Adds a caption and a single-line input to parent and returns the input; setLabelFor ties the
     * caption to it for accessibility. Secret fields use the password input type and others turn
     * suggestions off, the border takes the accent color while focused, and the height is 48 dp on
     * MobileActivity and 43 dp otherwise.
     */
    static EditText field(MainActivity a, LinearLayout parent, String label, boolean secret) {
        TextView text = PlayerDesign.label(a, label, 12, 0xFFAFBFBD);
        text.setPadding(0, a.dp(4), 0, a.dp(5));
        parent.addView(text);
        EditText field = new EditText(a);
        field.setId(View.generateViewId());
        text.setLabelFor(field.getId());
        field.setSingleLine();
        field.setTextSize(16);
        field.setTextColor(0xFFF2F6F5);
        field.setHintTextColor(0xFF7E9697);
        field.setHint(secret ? "Enter your password" : "Enter your username");
        field.setPadding(a.dp(13), 0, a.dp(13), 0);
        field.setInputType(secret
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        field.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        field.setBackground(PlayerDesign.surface(0xFF0C171D, 0xFF31464C));
        field.setOnFocusChangeListener((view, focused) -> field
                .setBackground(PlayerDesign.surface(0xFF0C171D, focused ? a.accent : 0xFF31464C)));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT,
                a.dp(a instanceof MobileActivity ? 48 : 43));
        layout.bottomMargin = a.dp(5);
        parent.addView(field, layout);
        return field;
    }
}
