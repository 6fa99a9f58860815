/*
 * Prefetches browse pages and poster artwork for the movie or show section the user is not
 * viewing, so switching sections finds them already cached. Callers queue work through warm,
 * catalogReady and submit, and a single background worker runs it in drain. Each section holds at
 * most one pending item, and a newer item for that section supersedes any older one, queued or
 * running. The shared maps, the scope string and the draining flag are guarded by jobsLock. A
 * change of provider, profile or prepared generation clears all queued and finished state, and
 * close stops everything.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** Warms browse pages and poster artwork for movie and show sections in the background. */
final class NavigationWarmup {
  /**
   * Cap on remembered finished keys; drain evicts the oldest entries beyond it.
   */
  static final int WARMED_LIMIT = 32;
  /**
   * Most poster URLs taken from one batch of rows.
   */
  static final int POSTER_LIMIT = 7;

  final MainActivity a;
  final ArtworkCache artwork;
  final ExecutorService worker = CatalogLoader.pool(1);
  /**
   * Keys of finished work in insertion order. A hit in submit removes and re-adds its key, moving
   * it to the end, so eviction from the front drops the least recently used key.
   */
  final Set<String> warmed = new LinkedHashSet<>();
  final Object jobsLock = new Object();
  /**
   * Pending work keyed by section, so there is at most one per section. Re-putting an existing
   * section keeps its original queue position.
   */
  final LinkedHashMap<String, Work> queued = new LinkedHashMap<>();
  /**
   * Newest item per section, whether queued or already running. Once an item is replaced here,
   * current() rejects it at its next check.
   */
  final Map<String, Work> latest = new HashMap<>();
  String scope = "";
  /**
   * True while a drain task is scheduled or running, so submit starts at most one.
   */
  boolean draining;
  volatile boolean closed;

  interface Task { boolean run(Work work) throws Exception; }
  static final class Work {
    final String owner, section, key; final Task task;
    Work(String owner, String section, String key, Task task) {
      this.owner = owner; this.section = section; this.key = key; this.task = task;
    }
  }

  NavigationWarmup(MainActivity activity) {
    a = activity;
    artwork = new ArtworkCache(activity);
  }

  /**
   * For example, provider scope "x", active profile "2" and prepared generation 5 give "x|2|5".
   * The generation is 0 when nothing is prepared.
   */
  String currentScope() {
    return a.providerCache.scope() + "|" + a.profiles.active + "|"
        + (a.prepared == null ? 0 : a.prepared.generation);
  }
  /**
   * Work belongs to a scope string. It stays runnable only while that scope still matches and the
   * app is alive, in the foreground, has playlists enabled and is allowed by appAccess.
   */
  boolean valid(String owner) {
    return !closed && a.alive && a.foreground && owner.equals(currentScope())
        && a.prefs.getBoolean("playlistEnabled", true)
        && (a.appAccess == null || a.appAccess.allowed());
  }

  // Drops all warmed and pending work when the provider, profile or prepared generation changes.
  void checkScope() {
    String owner = currentScope();
    synchronized (jobsLock) {
      if (!owner.equals(scope)) {
        scope = owner;
        warmed.clear();
        queued.clear();
        latest.clear();
      }
    }
  }

  void warm(String visible) {
    if (closed) return;
    checkScope();
    String owner = scope;
    if (!valid(owner)) return;
    if (a.prepared != null && a.prepared.active()) {
      // Child profiles, and accounts without the preparation choice, return here and never fall
      // through to catalogLoader.
      if (a.profiles.child()) return;
      if (!a.prefs.getBoolean("libraryPreparationChoice:" + a.prepared.account(), false)) return;
      for (String section : new String[]{"Movies", "Shows"}) {
        if (section.equals(visible) || !XtreamOptions.enabled(a, section)) continue;
        final JSONObject first;
        final JSONObject request;
        final String key;
        try {
          first = new JSONObject().put("limit", 1);
          boolean shows = section.equals("Shows");
          String stored = a.prefs.getString("browse:" + a.host + ":" + a.username + ":"
              + (shows ? "shows" : "movies"), "{}");
          JSONObject state = new JSONObject(stored);
          String category = state.optString("category", "");
          // Rounds the saved scroll position down to its 140-row page start, e.g. 305 / 140 = 2,
          // then × 140 = 280. Negative positions clamp to 0.
          int offset = Math.max(0, state.optInt("position", 0)) / 140 * 140;
          request = pageRequest(a, section, category, offset);
          // The key is a digest of the canonical query, so the same page request maps to the same
          // key and is skipped once warmed.
          key = "page:" + section + ":" + PreparedBrowse.digest(
              PreparedBrowse.canonicalQuery(request));
        } catch (Exception ignored) { continue; }
        submit(owner, section, key, work -> {
          if (!preparedAllowed(work)) return false;
          // Re-checked before each query so stale work stops early.
          a.prepared.libraryPage(section, first);
          if (!preparedAllowed(work)) return false;
          JSONObject result = a.prepared.libraryPage(section, request);
          if (!preparedAllowed(work)) return false;
          JSONArray rows = result.optJSONArray("items");
          // Mode 2 has no comparator in order, so the first seven eligible posters are taken in
          // catalog order.
          return rows != null && posters(work, rows, 2);
        });
      }
      return;
    }
    a.catalogLoader.warm(visible);
  }

  /** A library page request, built the same way by the browse screen so warmed pages match. */
  static JSONObject pageRequest(MainActivity a, String section, String category, int offset)
      throws Exception {
    boolean shows = section.equals("Shows");
    JSONObject request = new JSONObject().put("offset", offset).put("limit", 140)
        .put("sort", a.sortMode(section))
        .put("query", "");
    // "@" categories are personal lists resolved to ids, and "@resume" keeps their id order. Other
    // non-empty categories filter by name, and an empty category applies the section's grouping
    // preference.
    if (category.startsWith("@")) {
      request.put("ids", a.prepared.personalIds(section, category));
      if (category.equals("@resume")) request.put("idOrder", true);
    } else if (!category.isEmpty()) request.put("category", category);
    else request.put("group", a.prefs.getBoolean(
        shows ? "groupShows" : "groupMovies", false));
    return request;
  }

  /**
   * Repeats warm's gating plus current(), so a profile, preference or scope change during a run
   * aborts the remaining queries.
   */
  boolean preparedAllowed(Work work) {
    return current(work) && a.prepared != null && a.prepared.active() && !a.profiles.child()
        && a.prefs.getBoolean("libraryPreparationChoice:" + a.prepared.account(), false);
  }

  void catalogReady(String section, JSONArray[] pages) {
    if (closed || (!section.equals("Movies") && !section.equals("Shows"))
        || pages == null || pages.length < 2 || !XtreamOptions.enabled(a, section)) return;
    checkScope();
    String owner = scope;
    int mode = a.sortMode(section);
    // Only the second page is warmed. The key uses the page array's identity and the sort mode, so
    // a new array or mode is warmed again while a repeat call with the same array is skipped.
    String key = "art:" + section + ":" + System.identityHashCode(pages[1]) + ":" + mode;
    submit(owner, section, key, work -> posters(work, pages[1], mode));
  }

  void submit(String owner, String section, String key, Task task) {
    boolean start = false;
    synchronized (jobsLock) {
      // Checked under jobsLock, so a scope reset in checkScope cannot interleave with this
      // enqueue.
      if (!valid(owner)) return;
      if (warmed.remove(key)) { warmed.add(key); return; }
      Work old = latest.get(section);
      // An identical pending item for this section is kept as is.
      if (old != null && old.key.equals(key)) return;
      Work work = new Work(owner, section, key, task);
      // Replacing the section's latest entry makes any older running item for that section fail
      // current() at its next check.
      latest.put(section, work);
      queued.put(section, work);
      if (!draining) { draining = true; start = true; }
    }
    if (start) {
      try { worker.execute(this::drain); }
      catch (RejectedExecutionException ignored) {
        // If the executor refuses the task, for instance after close called shutdownNow, pending
        // work is dropped and draining is reset so a later submit can start again.
        synchronized (jobsLock) { draining = false; queued.clear(); latest.clear(); }
      }
    }
  }

  boolean current(Work work) {
    synchronized (jobsLock) {
      return latest.get(work.section) == work
          && valid(work.owner) && XtreamOptions.enabled(a, work.section);
    }
  }

  /**
   * Runs on the worker thread and takes the oldest queued section first. draining is cleared under
   * the same lock that submit reads, so a submit that sees it still true is picked up by this
   * loop.
   */
  void drain() {
    while (true) {
      Work work;
      synchronized (jobsLock) {
        if (closed || queued.isEmpty()) { draining = false; return; }
        Iterator<Work> it = queued.values().iterator();
        work = it.next();
        it.remove();
      }
      boolean done = false;
      try {
        // continue still runs the finally block. done stays false, so a stale item is removed from
        // latest without being recorded.
        if (!current(work)) continue;
        // Counts as finished only if the task reports success and is still current afterwards. An
        // exception also leaves done false.
        done = work.task.run(work) && current(work);
      } catch (Exception ignored) {
      } finally {
        synchronized (jobsLock) {
          // A superseded item leaves the newer item's entry in place and is never recorded.
          if (latest.get(work.section) == work) {
            latest.remove(work.section);
            if (done) {
              warmed.add(work.key);
              while (warmed.size() > WARMED_LIMIT) warmed.remove(warmed.iterator().next());
            }
          }
        }
      }
    }
  }

  /**
   * Returns true once artwork requests are posted to the UI thread, not when images finish
   * loading.
   */
  boolean posters(Work work, JSONArray rows, int mode) {
    String type = work.section.equals("Shows") ? "series" : "vod";
    List<String> urls = posterUrls(rows, mode,
        row -> a.allowed(type, row), () -> current(work));
    if (!current(work)) return false;
    // Artwork requests are issued on the UI thread.
    a.ui(() -> {
      if (!valid(work.owner) || !XtreamOptions.enabled(a, work.section)) return;
      // The empty callback means these requests only fill the artwork cache.
      for (String url : urls) artwork.request(url, () -> { });
    });
    return true;
  }

  /**
   * Keeps up to seven distinct URLs ranked by insertion sort. For example, in mode 3 rows rated 5,
   * 9 and 7 end as [9, 7, 5]. With no comparator, it keeps the first seven in catalog order.
   */
  static List<String> posterUrls(JSONArray rows, int mode, Predicate<JSONObject> allowed,
      BooleanSupplier valid) {
    Comparator<JSONObject> compare = order(mode);
    List<JSONObject> bestRows = new ArrayList<>(POSTER_LIMIT);
    List<String> bestUrls = new ArrayList<>(POSTER_LIMIT);
    for (int i = 0; i < rows.length(); i++) {
      // Checked for every row so stale work returns an empty list instead of finishing the scan.
      if (!valid.getAsBoolean()) return Collections.emptyList();
      JSONObject row = rows.optJSONObject(i);
      if (row == null || !allowed.test(row)) continue;
      String url = posterUrl(row);
      if (url.isEmpty()) continue;
      int duplicate = bestUrls.indexOf(url);
      if (duplicate >= 0) {
        // For a repeated URL, the better-ranked row replaces the earlier one. Without a comparator
        // the first occurrence always wins.
        if (compare == null || compare.compare(row, bestRows.get(duplicate)) >= 0) continue;
        bestUrls.remove(duplicate); bestRows.remove(duplicate);
      }
      int position = bestRows.size();
      if (compare != null) {
        // Stops after every row that ranks equal or better, so equal rows stay in catalog order.
        for (position = 0; position < bestRows.size()
            && compare.compare(row, bestRows.get(position)) >= 0; position++) {
        }
      }
      // A row that would rank below seventh is dropped without changing the list.
      if (position >= POSTER_LIMIT) continue;
      bestRows.add(position, row); bestUrls.add(position, url);
      if (bestRows.size() > POSTER_LIMIT) {
        bestRows.remove(POSTER_LIMIT); bestUrls.remove(POSTER_LIMIT);
      }
      // In catalog order nothing later can rank higher, so scanning stops at seven.
      if (compare == null && bestUrls.size() == POSTER_LIMIT) break;
    }
    return bestUrls;
  }

  /** The ranking of sort mode, or null for modes that keep catalog order. */
  static Comparator<JSONObject> order(int mode) {
    // Ties keep catalog order.
    return mode == 0
        ? (l, r) -> Long.compare(ShowOrder.modified(r), ShowOrder.modified(l))
        : mode == 1 ? (l, r) -> l.optString("name").compareToIgnoreCase(r.optString("name"))
        : mode == 3 ? (l, r) -> Double.compare(r.optDouble("rating", 0), l.optDouble("rating", 0))
        : mode == 4 ? (l, r) -> Long.compare(r.optLong("added", 0), l.optLong("added", 0)) : null;
  }

  /**
   * Prefers stream_icon and falls back to cover. Only absolute http or https URLs with a host
   * pass, so a value such as "//host/a.png" or one that fails to parse gives "".
   */
  static String posterUrl(JSONObject row) {
    String value = row.optString("stream_icon", "");
    if (value.isEmpty()) value = row.optString("cover", "");
    try {
      URI uri = new URI(value);
      String scheme = uri.getScheme();
      if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
          || uri.getHost() == null) return "";
    } catch (Exception ignored) { return ""; }
    return value;
  }

  /**
   * closed is set first so valid() and drain stop accepting work. shutdownNow interrupts the
   * worker without waiting for it.
   */
  void close() {
    closed = true;
    synchronized (jobsLock) { queued.clear(); latest.clear(); warmed.clear(); }
    // Does not wait for running work to finish.
    worker.shutdownNow();
    artwork.close();
  }
}
