/*
 * Keeps the person's provider entries as a JSON array string in preferences, with the active entry
 * stored under its own key. add collects the fields in a dialog, puts the new entry at the front
 * of the saved list and opens it; chooseSaved lists the stored entries and opens the one picked.
 * Opening goes through the activity's connect, and the callback passed to it stores the entry as
 * active. parse and attribute turn M3U text into category and row objects whose url PlayerScreen
 * plays directly.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The person's own providers: an Xtream server with username and password, or an M3U link (no
 * username), each with an optional user agent; kept in the saved list, one of them active.
 */
final class PlaylistManager {
    final MainActivity a;

    PlaylistManager(MainActivity activity) { a = activity; }

    JSONArray saved() {
        // A missing or corrupt value gives an empty array, so callers can loop without checks.
        try { return new JSONArray(a.prefs.getString("playlists", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    JSONObject active() {
        // With nothing stored the parse fails and null is returned, so callers must handle null.
        try { return new JSONObject(a.prefs.getString("activePlaylist", "")); } catch (Exception none) { return null; }
    }

    EditText input(LinearLayout form, String hint, boolean secret) {
        EditText field = new EditText(a);
        field.setSingleLine();
        field.setHint(hint);
        // The password variation masks the input; it is combined with the text class.
        if (secret) field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(field);
        return field;
    }

    void add() {
        LinearLayout form = a.column();
        form.setPadding(a.dp(20), a.dp(8), a.dp(20), 0);
        EditText url = input(form, "Server URL or M3U link", false);
        EditText user = input(form, "Username (none for an M3U link)", false);
        EditText pass = input(form, "Password", true);
        EditText agent = input(form, "User agent (optional)", false);
        new AlertDialog.Builder(a).setTitle("Add your provider").setView(form)
                .setPositiveButton("Connect", (d, w) -> {
                    // An empty username marks the entry as an M3U link.
                    String link = url.getText().toString().trim(), name = user.getText().toString().trim();
                    if (link.isEmpty()) { a.say("Enter a server URL or M3U link."); return; }
                    try {
                        JSONObject entry = new JSONObject().put("url", link).put("username", name)
                                .put("password", pass.getText().toString()).put("agent", agent.getText().toString().trim())
                                .put("m3u", name.isEmpty());
                        // The new entry goes first, and any saved entry with the same url and
                        // username is dropped: saved [A, B] with B matching gives [new, A].
                        JSONArray list = new JSONArray().put(entry), old = saved();
                        for (int i = 0; i < old.length(); i++) {
                            JSONObject other = old.getJSONObject(i);
                            if (!(other.optString("url").equals(link) && other.optString("username").equals(name))) list.put(other);
                        }
                        a.prefs.edit().putString("playlists", list.toString()).apply();
                        // The list is written before connecting, so the entry stays saved whatever
                        // the connection does.
                        open(entry);
                    } catch (Exception ignored) { }
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** Signs in to entry through the same path as signIn; on success it becomes the active playlist. */
    void open(JSONObject entry) {
        a.connect(entry.optString("url"), entry.optString("username"), entry.optString("password"), entry,
                () -> a.prefs.edit().putString("activePlaylist", entry.toString()).apply());
    }

    void chooseSaved() {
        JSONArray list = saved();
        if (list.length() == 0) { a.say("No saved playlists"); return; }
        String[] names = new String[list.length()];
        for (int i = 0; i < names.length; i++) {
            JSONObject entry = list.optJSONObject(i);
            // M3U entries show as "M3U  " plus the link, others as "user @ url".
            names[i] = (entry.optBoolean("m3u") ? "M3U  " : entry.optString("username") + " @ ") + entry.optString("url");
        }
        new AlertDialog.Builder(a).setTitle("Saved playlists")
                .setItems(names, (d, which) -> open(list.optJSONObject(which))).show();
    }

    /**
     * The TV categories (by group-title) or rows of an M3U playlist; each #EXTINF line names the
     * channel after its last comma and is followed by the stream URL.
     */
    static JSONArray parse(String text, boolean categories) throws Exception {
        // LinkedHashMap keeps groups in first-seen order, and the containsKey check makes one
        // category per group-title.
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        JSONArray rows = new JSONArray();
        JSONObject pending = null;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF")) {
                String group = attribute(line, "group-title");
                // Lines without a group-title share the Channels category.
                if (group.isEmpty()) group = "Channels";
                if (!groups.containsKey(group))
                    groups.put(group, new JSONObject().put("category_id", group).put("category_name", group));
                // With no comma, lastIndexOf gives -1 and the name becomes the whole trimmed line.
                pending = new JSONObject().put("name", line.substring(line.lastIndexOf(',') + 1).trim())
                        .put("category_id", group).put("stream_icon", attribute(line, "tvg-logo"));
            } else if (pending != null && !line.isEmpty() && !line.startsWith("#")) {
                // Only the first non-comment line after an #EXTINF becomes its URL, and pending is
                // then cleared, so URL lines with no #EXTINF before them are skipped. stream_id is
                // the row's 1-based position: the third row gets "3".
                rows.put(pending.put("stream_id", String.valueOf(rows.length() + 1)).put("url", line));
                pending = null;
            }
        }
        // A group appears as a category even when no row in it got a URL.
        return categories ? new JSONArray(groups.values()) : rows;
    }

    static String attribute(String line, String name) {
        // Finds name=" and returns the text up to the next quote, or empty when the attribute or
        // its closing quote is missing: tvg-logo="a.png" gives a.png.
        int start = line.indexOf(name + "=\"");
        if (start < 0) return "";
        start += name.length() + 2;
        int end = line.indexOf('"', start);
        return end < 0 ? "" : line.substring(start, end);
    }
}
