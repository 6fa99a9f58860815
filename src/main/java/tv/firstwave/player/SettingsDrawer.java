/*
 * Builds the settings dialog as a single column of buttons, and rebuilds the signed-in browse
 * screen when it closes. show adds rows in order: the signed-in rows (refresh, section and guide
 * toggles, text settings, kids profile), then the controls PIN row for everyone, then, when signed
 * in, hands the drawer to appAccess.settings. Toggles keep their state in a captured array and
 * write preferences at once. edit and the refresh row dismiss the panel, which rebuilds the
 * screen; hide closes it without that rebuild.
 */
package tv.firstwave.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** The settings panel over the screen; closing it rebuilds a signed-in screen. */
final class SettingsDrawer {
    final MainActivity a;
    final LinearLayout panel;
    /**
     * Captured when the drawer is built; the dismiss handler rebuilds only if the person was
     * signed in then and still is.
     */
    final boolean signedIn;
    AlertDialog dialog;
    /**
     * hide clears this so the dismiss handler skips the rebuild.
     */
    boolean rebuild = true;

    SettingsDrawer(MainActivity activity) {
        a = activity;
        panel = a.column();
        panel.setPadding(a.dp(20), a.dp(8), a.dp(20), a.dp(8));
        signedIn = a.signedIn();
    }

    Button row(String label, Runnable run) {
        Button button = a.button(label, run);
        panel.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return button;
    }

    /** A row that shows its state and flips it. */
    void toggle(String label, boolean value, Consumer<Boolean> changed) {
        // One-element arrays let the lambda flip the state and reach its own button, which is
        // assigned only after row returns.
        boolean[] on = {value};
        Button[] button = new Button[1];
        button[0] = row(label + ": " + (value ? "On" : "Off"), () -> {
            on[0] = !on[0];
            // The new value reaches changed before the label is updated.
            changed.accept(on[0]);
            button[0].setText(label + ": " + (on[0] ? "On" : "Off"));
        });
    }

    void preference(String label, String key, boolean fallback) {
        toggle(label, a.prefs.getBoolean(key, fallback), on -> a.prefs.edit().putBoolean(key, on).apply());
    }

    void show() {
        if (signedIn) {
            row("Refresh playlist", () -> {
                // Marks the current section's catalogue stale and, when prepared browsing is
                // active, its pages too; the dismiss then rebuilds and reloads the section.
                a.catalogLoader.invalidate(a.section);
                if (a.prepared.active()) a.prepared.invalidatePages();
                dialog.dismiss();
            });
            preference("Live TV", "include:TV", true);
            preference("Movies", "include:Movies", true);
            preference("Shows", "include:Shows", true);
            // The prepared-browsing rows appear only when a.prepared reports the feature
            // available.
            if (a.prepared.available()) {
                toggle("Prepared browsing", a.prepared.optedIn(), on -> a.prepared.setEnabled(on));
                preference("Prepare library pages", "libraryPreparationChoice:" + a.prepared.account(), false);
            }
            preference("Programme guide", "xmltvEnabled", true);
            preference("Guide descriptions", "epgDescriptions", true);
            row("Custom guide source: " + (a.fullEpg.customSource().isEmpty() ? "none" : a.fullEpg.customSource()),
                    () -> edit("Custom guide source", "XMLTV address", "epgSource"));
            String agent = a.prefs.getString("userAgent", "").trim();
            row("User agent: " + (agent.isEmpty() ? "default" : agent), () -> edit("User agent", "User agent", "userAgent"));
            // Created without an action because the listener below needs the button itself to
            // update its label.
            Button kids = row("Kids profile: " + (a.profiles.child() ? "On" : "Off"), null);
            // On freely; off only through the controls PIN.
            kids.setOnClickListener(v -> {
                // The target state is read from profiles at each click, not from the label.
                boolean child = !a.profiles.child();
                Runnable change = () -> {
                    a.profiles.setChild(child);
                    kids.setText("Kids profile: " + (child ? "On" : "Off"));
                };
                if (child) change.run(); else a.channelControls.gate(change);
            });
            // Offered only in the main profile, so the kids profile cannot widen its own
            // categories.
            if (!a.profiles.child()) row("Kids categories", this::kidsCategories);
        }
        Button pin = row("Controls PIN: " + (a.channelControls.pin().isEmpty() ? "not set" : "set"), null);
        // The label is read again from the stored PIN in the change callback.
        pin.setOnClickListener(v -> a.channelControls.change(() ->
                pin.setText("Controls PIN: " + (a.channelControls.pin().isEmpty() ? "not set" : "set"))));
        if (signedIn) a.appAccess.settings(this);
        ScrollView scroll = new ScrollView(a);
        scroll.addView(panel);
        dialog = new AlertDialog.Builder(a).setTitle("Settings").setView(scroll)
                .setPositiveButton("Close", null)
                .setOnDismissListener(d -> {
                    // Rebuilds only when hide was not used and the person was signed in both when
                    // the drawer opened and now.
                    if (rebuild && signedIn && a.signedIn()) { a.shell(); a.loadSection(); }
                })
                .show();
    }

    /** Closes the panel without rebuilding the screen, for rows that open a screen of their own. */
    void hide() {
        rebuild = false;
        // rebuild must be cleared before dismiss, because dismissing runs the listener that reads
        // it.
        dialog.dismiss();
    }

    /** A dialog with one field that saves a text setting; empty clears it. */
    void edit(String title, String hint, String key) {
        EditText field = new EditText(a);
        field.setSingleLine();
        field.setHint(hint);
        field.setText(a.prefs.getString(key, "").trim());
        new AlertDialog.Builder(a).setTitle(title).setView(field)
                .setPositiveButton("Save", (d, w) -> {
                    // Saving also dismisses the settings panel, which rebuilds the screen with the
                    // new value.
                    a.prefs.edit().putString(key, field.getText().toString().trim()).apply();
                    dialog.dismiss();
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** Picks which of the current section's categories the kids profile may browse. */
    void kidsCategories() {
        List<String[]> choices = new ArrayList<>();
        // item[0] is the category id and item[1] its name; empty ids and ids starting with @ are
        // left out.
        for (String[] item : a.categories) if (!item[0].isEmpty() && !item[0].startsWith("@")) choices.add(item);
        if (choices.isEmpty()) { a.say("Open a section with categories first."); return; }
        // The key follows the current section's kind, so live, movies and shows each keep their
        // own list.
        String key = a.profiles.groupsKey(a.kind());
        // allowedGroups returns a new set, so ticks change only this copy until Save stores it,
        // and Cancel drops them.
        Set<String> chosen = a.profiles.allowedGroups(a.kind());
        String[] names = new String[choices.size()];
        boolean[] checked = new boolean[choices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = choices.get(i)[1];
            checked[i] = chosen.contains(choices.get(i)[0]);
        }
        new AlertDialog.Builder(a).setTitle("Kids categories: " + a.section)
                .setMultiChoiceItems(names, checked, (d, which, on) -> {
                    if (on) chosen.add(choices.get(which)[0]); else chosen.remove(choices.get(which)[0]);
                })
                .setPositiveButton("Save", (d, w) -> a.prefs.edit().putStringSet(key, chosen).apply())
                .setNegativeButton("Cancel", null).show();
    }
}
