/*
 * Stores JSON values as files under the cache folder, with one subfolder per scope and encoded
 * folder and file names; each file wraps its value with the time it was saved. write goes through
 * a temporary file and a rename, readEntry rejects entries older than the age it is given, and
 * trimPreparedPages keeps only the newest prepared pages across all scopes.
 */
package tv.firstwave.player;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/** JSON files under the cache dir, one folder a scope (the signed-in account). */
final class ProviderCache {
    /** How many prepared pages stay on disk across all scopes; the newest are kept. */
    static final int PREPARED_PAGE_LIMIT = 60;

    final MainActivity a;
    final File dir;

    ProviderCache(MainActivity activity) {
        a = activity;
        dir = new File(activity.getCacheDir(), "provider");
    }

    static final class Entry {
        final JSONObject value;
        final long savedAt;

        Entry(JSONObject value, long savedAt) {
            this.value = value;
            this.savedAt = savedAt;
        }
    }

    String scope() {
        // Demo mode uses one fixed scope; otherwise each host and username pair gets its own
        // folder.
        return a.demo ? "demo" : name(a.host + ":" + a.username);
    }

    static String name(String value) {
        return MainActivity.encode(value);
    }

    File file(String scope, String key) { return new File(new File(dir, name(scope)), name(key) + ".json"); }

    void write(String scope, String key, JSONObject value) {
        File target = file(scope, key);
        try {
            target.getParentFile().mkdirs();
            // The thread id in the temp name keeps concurrent writers apart, and the rename keeps
            // readers from seeing a half-written target.
            File temp = new File(target.getPath() + ".tmp" + Thread.currentThread().getId());
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(new JSONObject().put("savedAt", System.currentTimeMillis()).put("value", value)
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
            // When the rename fails, the temp file is deleted and any earlier target file stays.
            if (!temp.renameTo(target)) temp.delete();
        } catch (Exception ignored) { }
    }

    /** Null when missing, unreadable or older than maxAgeMs. */
    Entry readEntry(String scope, String key, long maxAgeMs) {
        try {
            JSONObject stored = new JSONObject(new String(Files.readAllBytes(file(scope, key).toPath()),
                    StandardCharsets.UTF_8));
            long savedAt = stored.getLong("savedAt");
            long age = System.currentTimeMillis() - savedAt;
            // A negative age, from a clock set back, also counts as stale.
            if (age < 0 || age > maxAgeMs) return null;
            return new Entry(stored.getJSONObject("value"), savedAt);
        } catch (Exception missing) { return null; }
    }

    void trimPreparedPages() {
        List<File> pages = new ArrayList<>();
        File[] scopes = dir.listFiles();
        if (scopes == null) return;
        for (File scope : scopes) {
            File[] files = scope.listFiles((folder, fileName) -> fileName.startsWith("prepared-page"));
            if (files != null) pages.addAll(Arrays.asList(files));
        }
        // Sorted newest first by modification time, so every page after the first 60 is deleted.
        pages.sort((l, r) -> Long.compare(r.lastModified(), l.lastModified()));
        for (int i = PREPARED_PAGE_LIMIT; i < pages.size(); i++) pages.get(i).delete();
    }
}
