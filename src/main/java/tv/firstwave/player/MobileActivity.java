/*
 * Builds the phone sign-in screen from the activity's own helpers, laid out as one scrolling
 * column. accessForm resets the root through base, adds a ScrollView that fills the remaining
 * height, and returns the inner column so callers can add their own fields below the heading and
 * copy. buildLogin fills that column and assigns the inherited user, pass, remember, signInButton
 * and status fields that the rest of the activity reads during sign-in.
 */
package tv.firstwave.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** The phone start: the same screens as MainActivity in single-column forms. */
public class MobileActivity extends MainActivity {
    LinearLayout accessForm(String title, String copy) {
        base();
        root.setBackgroundColor(0xFF0C191F);
        ScrollView scroll = new ScrollView(this);
        // Height 0 with weight 1 gives the scroll view whatever height the root leaves, so a long
        // form scrolls instead of being cut off.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout body = column();
        body.setPadding(dp(22), dp(24), dp(22), dp(24));
        scroll.addView(body);
        body.addView(text("SIDEKICK PLAYER", 12, accent));
        body.addView(PlayerDesign.title(this, title, 25));
        TextView copyText = text(copy, 15, muted);
        copyText.setPadding(0, dp(6), 0, dp(16));
        body.addView(copyText);
        // The caller adds its fields to this column; it is the ScrollView's only child.
        return body;
    }

    void buildLogin() {
        LinearLayout body = accessForm("Welcome to your screen", "Sign in with your service username and password.");
        user = LoginUi.field(this, body, "Username", false);
        pass = LoginUi.field(this, body, "Password", true);
        // With state saving off, the typed password is not kept in saved view state and restored
        // after recreation.
        pass.setSaveEnabled(false);
        remember = new CheckBox(this);
        remember.setText(R.string.ui_remember_me);
        remember.setTextColor(0xFFF2F6F5);
        body.addView(remember);
        CheckBox reveal = new CheckBox(this);
        reveal.setText(R.string.ui_show_password);
        reveal.setTextColor(0xFFAFBFBD);
        reveal.setOnCheckedChangeListener((buttonView, visible) -> {
            // A null transformation shows the text as typed, and the password method masks it
            // again; the selection call then puts the cursor after the last character.
            pass.setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());
            pass.setSelection(pass.length());
        });
        body.addView(reveal);
        signInButton = PlayerDesign.action(this, "Sign in", this::signIn);
        body.addView(signInButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));
        LoginUi.providerButtons(this, body);
        status = PlayerDesign.label(this, "Connecting to your service…", 13, 0xFFAFBFBD);
        body.addView(status);
    }
}
