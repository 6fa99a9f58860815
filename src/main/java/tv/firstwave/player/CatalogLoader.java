/*
 * Serves each catalog section, a pair of category and item arrays, by checking memory first, then
 * the disk cache on the disk executor, then two parallel provider fetches on the network executor,
 * with results handed back through a.ui. Each request becomes a Load stamped with the current
 * epoch and provider scope. valid and current compare those stamps, so bumping epoch, changing
 * account, cancelling or replacing a Load makes its late results be dropped. Loaded catalogs go
 * into a.catalogs and are tracked in retained, whose byte estimates trim evicts
 * least-recently-used first down to memoryBudgetBytes, sparing the visible enabled section. Hidden
 * sections are warmed through warmQueue, one at a time when memory is constrained, and memory
 * pressure pauses warming until foreground.
 */
package tv.firstwave.player;

import android.content.ComponentCallbacks2;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads catalog sections from the disk cache or the provider, keeps them in
 * MainActivity.catalogs within a memory budget and warms the sections that are
 * not visible.
 */
final class CatalogLoader {
  /**
   * The order here is the order in which hidden sections are queued for warming.
   */
  static final String[] SECTIONS = {"TV", "Movies", "Shows"};
  final MainActivity a;
  final Executor disk, network;
  final boolean ownsExecutors;
  /**
   * loads holds the Load whose completion is still awaited per section, and finished removes it.
   * latest holds the newest Load created per section, so a replacement can cancel its predecessor.
   */
  final Map<String, Load> loads = new HashMap<>(), latest = new HashMap<>();
  /**
   * checked lets playlistOnStart force only one refresh per section until reset. forced sections
   * skip memory and disk until a download succeeds.
   */
  final Set<String> checked = new HashSet<>(), forced = new HashSet<>();
  /**
   * Wall-clock time until which a section whose download failed is served from memory without
   * refetching.
   */
  final Map<String, Long> retryAfter = new HashMap<>();
  /**
   * Access-ordered (third argument true): get and put move an entry to the end, so trim meets the
   * least recently used section first.
   */
  final LinkedHashMap<String, Weight> retained = new LinkedHashMap<>(4, .75f, true);
  /**
   * Insertion-ordered with no duplicates. warmed remembers what was already queued so warm does
   * not queue it again before a clear.
   */
  final LinkedHashSet<String> warmQueue = new LinkedHashSet<>();
  final Set<String> warmed = new HashSet<>();
  long memoryBudgetBytes = budgetForHeap(Runtime.getRuntime().maxMemory());
  volatile boolean closed;
  /**
   * Set by trimMemory and cleared by foreground.
   */
  boolean warmingPaused;
  /**
   * Read from worker threads in valid.
   */
  volatile int epoch;
  /**
   * warming names the section occupying the single warming slot in constrained mode, or "" when
   * free. account is the scope the current state belongs to.
   */
  String warming = "", account = "";

  CatalogLoader(MainActivity activity) {
    // Owned executors, with one disk thread and two or four network threads, are shut down by
    // close.
    this(activity, pool(1), pool(activity.constrainedMemory() ? 2 : 4), true);
  }

  /**
   * Injected executors are left running by close.
   */
  CatalogLoader(MainActivity activity, Executor disk, Executor network) {
    this(activity, disk, network, false);
  }

  private CatalogLoader(MainActivity activity, Executor disk, Executor network, boolean owned) {
    a = activity;
    this.disk = disk;
    this.network = network;
    ownsExecutors = owned;
  }

  /**
   * Half the heap, capped at 96 MiB (96L << 20). A 128 MiB heap gives 64 MiB, and a 512 MiB heap
   * gives the 96 MiB cap.
   */
  static long budgetForHeap(long heap) {
    return Math.max(0, Math.min(96L << 20, heap / 2));
  }

  /**
   * Restores the budget that trimMemory zeroed. Clearing warmed lets the next warm queue hidden
   * sections again.
   */
  void foreground() {
    if (closed) return;
    memoryBudgetBytes = budgetForHeap(Runtime.getRuntime().maxMemory());
    if (warmingPaused) {
      warmingPaused = false;
      warmed.clear();
    }
  }

  /**
   * Acts on RUNNING_LOW through RUNNING_CRITICAL and on BACKGROUND or higher, and ignores other
   * levels. A zero budget makes trim evict every retained catalog except the visible one.
   */
  void trimMemory(int level) {
    if (closed || !(level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
        && level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
        || level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)) return;
    memoryBudgetBytes = 0;
    warmingPaused = true;
    warmQueue.clear(); warmed.clear(); warming = "";
    // Only the visible, enabled section keeps its pending load.
    List<Load> canceled = new ArrayList<>();
    // Entries are removed before any callback runs. A callback that calls load again for that
    // section then finds no pending Load and starts a new one.
    Iterator<Map.Entry<String, Load>> pending = loads.entrySet().iterator();
    while (pending.hasNext()) {
      Map.Entry<String, Load> entry = pending.next();
      if (entry.getKey().equals(a.section) && XtreamOptions.enabled(a, entry.getKey())) continue;
      entry.getValue().canceled = true;
      canceled.add(entry.getValue());
      pending.remove();
    }
    // latest is purged too, so worker threads see canceled through valid and stop.
    latest.entrySet().removeIf(entry -> {
      if (entry.getKey().equals(a.section) && XtreamOptions.enabled(a, entry.getKey())) return false;
      entry.getValue().canceled = true;
      return true;
    });
    trim();
    for (Load load : canceled) {
      // Callbacks fire after trim. Loads from an older epoch or another account are dropped
      // without notice.
      if (load.callback != null && load.epoch == epoch && load.scope.equals(a.providerCache.scope())) {
        load.callback.failed();
      }
    }
  }

  /**
   * Timestamps are kept per provider scope and section.
   */
  String timeKey(String scope, String set) { return "catalogTime:" + scope + ":" + set; }

  /**
   * playlistHours is clamped to at least one hour, so the default of 24 gives 86,400,000 ms.
   */
  long maxAge() {
    return Math.max(1, a.prefs.getInt("playlistHours", 24)) * 3_600_000L;
  }

  /**
   * A zero or negative time counts as never saved. A negative age, from a clock moved backwards,
   * also counts as expired.
   */
  boolean expired(long saved) {
    long age = System.currentTimeMillis() - saved;
    return saved <= 0 || age < 0 || age >= maxAge();
  }

  /**
   * valid does not check whether the load is still registered. current also requires it to be the
   * Load in loads, so a replaced or finished load fails current.
   */
  boolean valid(Load load) {
    return !closed && !load.canceled && load.epoch == epoch
        && load.scope.equals(a.providerCache.scope()) && XtreamOptions.enabled(a, load.section);
  }

  boolean current(Load load) {
    return valid(load) && loads.get(load.section) == load;
  }

  /**
   * Bumping epoch invalidates every earlier Load, including work already on executors. Catalogs in
   * memory and retained stay.
   */
  void cancelPendingKeepCache() {
    epoch++;
    for (Load load : latest.values()) load.canceled = true;
    loads.clear();
    latest.clear();
    warmQueue.clear();
    warmed.clear();
    warming = "";
  }

  /**
   * Also forgets refresh, force and retry state. a.catalogs itself is cleared only by
   * ensureAccount.
   */
  void reset() {
    cancelPendingKeepCache();
    checked.clear();
    forced.clear();
    retryAfter.clear();
    retained.clear();
    a.retainedVodOrder.clear();
    account = "";
  }

  /**
   * When the scope changes, it clears the previous account's catalogs and resets. The first call,
   * with account still empty, clears nothing.
   */
  String ensureAccount() {
    String scope = a.providerCache.scope();
    if (!account.equals(scope)) {
      if (!account.isEmpty()) a.catalogs.clear();
      reset();
      account = scope;
    }
    return scope;
  }

  /**
   * Drops the memory copy and marks the section forced, so its next load bypasses memory and disk.
   */
  void invalidate(String set) {
    ensureAccount();
    Load pending = latest.remove(set);
    if (pending != null) pending.canceled = true;
    loads.remove(set);
    forced.add(set);
    retryAfter.remove(set);
    discard(a.catalogs.remove(set));
    retained.remove(set);
    warmQueue.remove(set);
    warmed.remove(set);
    if (warming.equals(set)) warming = "";
  }

  /**
   * Queues each enabled hidden section at most once until warmed is cleared.
   */
  void warm(String visibleSet) {
    if (a.prepared != null && a.prepared.active()) return;
    if (a.demo || a.isM3u() || a.host.isEmpty() || closed || warmingPaused) return;
    ensureAccount();
    for (String set : SECTIONS) {
      if (!set.equals(visibleSet) && XtreamOptions.enabled(a, set) && warmed.add(set)) warmQueue.add(set);
    }
    warmNext();
  }

  /**
   * When memory is constrained, warming holds one section and the loop returns while its Load is
   * pending. cachedReady or finished free the slot and call here again. Otherwise every queued
   * section starts at once.
   */
  void warmNext() {
    if (closed || warmingPaused || a.constrainedMemory() && !warming.isEmpty()) return;
    while (!warmQueue.isEmpty()) {
      String set = warmQueue.iterator().next();
      warmQueue.remove(set);
      if (!XtreamOptions.enabled(a, set)) continue;
      if (a.constrainedMemory()) warming = set;
      load(set, null);
      // load left no pending Load, for example after a memory hit or a disabled section, so the
      // slot is freed and the loop continues.
      if (!a.constrainedMemory() || !loads.containsKey(set)) warming = "";
      else return;
    }
  }

  /**
   * A memory or disk hit frees the warming slot even though a refresh download may still run.
   */
  void cachedReady(Load load) {
    if (current(load) && warming.equals(load.section)) { warming = ""; warmNext(); }
  }

  /**
   * Ignores a Load that is no longer registered, so a replaced load cannot remove its successor.
   */
  void finished(Load load) {
    if (loads.get(load.section) != load) return;
    loads.remove(load.section);
    if (warming.equals(load.section)) { warming = ""; warmNext(); }
  }

  /**
   * canceled is written on the caller's thread and read by workers. A later load call may replace
   * callback, so only the newest caller hears the result.
   */
  static final class Load {
    final String section, scope, categoriesUrl, itemsUrl;
    final int epoch;
    final boolean updateOnStart, force;
    volatile boolean canceled;
    Callback callback;

    Load(String section, String scope, int epoch, boolean updateOnStart,
         boolean force, String categoriesUrl, String itemsUrl, Callback callback) {
      this.section = section;
      this.scope = scope;
      this.epoch = epoch;
      this.updateOnStart = updateOnStart;
      this.force = force;
      this.categoriesUrl = categoriesUrl;
      this.itemsUrl = itemsUrl;
      this.callback = callback;
    }
  }

  /**
   * ready can fire twice for one request: once with the cached copy, then again with the refreshed
   * one.
   */
  interface Callback {
    void ready(JSONArray[] catalog);

    void failed();
  }

  /**
   * trim and touch compare array by identity to notice that a.catalogs now holds a different
   * catalog.
   */
  static final class Weight {
    final JSONArray[] array;
    final long bytes;

    Weight(JSONArray[] array, long bytes) {
      this.array = array;
      this.bytes = bytes;
    }
  }

  /**
   * Rough heap estimate: arrays cost 48 plus 8 per slot, objects 96 plus 80 per entry plus 2 per
   * key character, strings 40 plus 2 per character, anything else 24. ["ab"] gives 48 + 8 + 44 =
   * 100.
   */
  static long weight(Object value) {
    if (value instanceof JSONArray array) {
      long n = 48 + array.length() * 8L;
      for (int i = 0; i < array.length(); i++) n += weight(array.opt(i));
      return n;
    }
    if (value instanceof JSONObject object) {
      long n = 96;
      Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        n += 80 + key.length() * 2L + weight(object.opt(key));
      }
      return n;
    }
    return value instanceof String s ? 40 + s.length() * 2L : 24;
  }

  /**
   * Expects at least two elements: categories at 0 and items at 1.
   */
  static long weight(JSONArray[] catalog) {
    return weight(catalog[0]) + 32 + weight(catalog[1]);
  }

  void discard(JSONArray[] catalog) {
    if (catalog != null && catalog.length > 1) a.retainedVodOrder.discard(catalog[1]);
  }

  long retainedBytes() {
    long n = 0;
    for (Weight weight : retained.values()) n += weight.bytes;
    return n;
  }

  /**
   * If over budget, trim may evict the new catalog right away unless it is visible. The retained=
   * field in the log shows whether it survived.
   */
  void remember(String set, JSONArray[] catalog, long catalogBytes) {
    JSONArray[] previous = a.catalogs.put(set, catalog);
    if (previous != catalog) discard(previous);
    retained.put(set, new Weight(catalog, catalogBytes));
    trim();
    // Any set outside SECTIONS is logged as Other.
    String diagnostic = Arrays.asList(SECTIONS).contains(set) ? set : "Other";
    Log.i("SidekickNavigation", "catalog=" + diagnostic + " rows=" + catalog[1].length()
        + " estimatedBytes=" + catalogBytes + " retainedBytes=" + retainedBytes()
        + " budgetBytes=" + memoryBudgetBytes + " retained=" + (a.catalogs.get(set) == catalog));
  }

  /**
   * The get also marks the entry recently used. A stale entry whose array left a.catalogs is
   * dropped.
   */
  void touch(String set) {
    Weight weight = retained.get(set);
    if (weight != null && weight.array != a.catalogs.get(set)) {
      discard(weight.array);
      retained.remove(set);
    }
  }

  /**
   * Three passes: drop stale entries, add untracked catalogs with a guess of 2048 per row plus 128
   * capped at the budget, then evict. Ten categories plus 90 items guess 100 × 2048 + 128 =
   * 204,928 bytes.
   */
  void trim() {
    Iterator<Map.Entry<String, Weight>> it = retained.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Weight> entry = it.next();
      if (a.catalogs.get(entry.getKey()) != entry.getValue().array) {
        discard(entry.getValue().array);
        it.remove();
      }
    }
    for (Map.Entry<String, JSONArray[]> entry : a.catalogs.entrySet())
      if (!retained.containsKey(entry.getKey())) retained.put(entry.getKey(), new Weight(entry.getValue(),
          Math.min(Math.max(1, memoryBudgetBytes), (entry.getValue()[0].length() + entry.getValue()[1].length()) * 2048L + 128)));
    long total = retainedBytes();
    it = retained.entrySet().iterator();
    while (it.hasNext() && total > memoryBudgetBytes) {
      Map.Entry<String, Weight> entry = it.next();
      String set = entry.getKey();
      // The visible enabled section is skipped, so the total may stay above the budget.
      if (set.equals(a.section) && XtreamOptions.enabled(a, set)) continue;
      total -= entry.getValue().bytes;
      // Removes from a.catalogs only if the same array is still there.
      if (a.catalogs.get(set) == entry.getValue().array) a.catalogs.remove(set);
      discard(entry.getValue().array);
      it.remove();
    }
  }

  /**
   * Serves a section from memory, the disk cache or the provider, refreshing it
   * when forced, checked for the first time on start, or expired.
   */
  void load(String set, Callback callback) {
    if (closed) return;
    String scope = ensureAccount();
    if (!XtreamOptions.enabled(a, set)) {
      Load pending = latest.remove(set);
      if (pending != null) pending.canceled = true;
      loads.remove(set);
      if (callback != null) callback.failed();
      if (warming.equals(set)) { warming = ""; warmNext(); }
      return;
    }
    // A forced section ignores memory here and skips the disk read below.
    boolean force = forced.contains(set);
    JSONArray[] cached = force ? null : a.catalogs.get(set);
    if (cached != null) touch(set);
    // With a load already pending, the new callback replaces the old one and gets any cached copy
    // at once.
    Load inFlight = loads.get(set);
    if (inFlight != null) {
      if (callback != null) {
        inFlight.callback = callback;
        if (cached != null) callback.ready(cached);
      }
      if (cached != null) cachedReady(inFlight);
      return;
    }
    // checked.add is true only on the first request after reset. Below, a missing timestamp
    // defaults to now, so it counts as fresh.
    boolean updateOnStart = checked.add(set) && a.prefs.getBoolean("playlistOnStart", true);
    // A fresh copy, or one still inside the retry delay after a failure, is served as is.
    if (cached != null && !force && (!updateOnStart
        && !expired(a.prefs.getLong(timeKey(scope, set), System.currentTimeMillis()))
        || retryAfter.getOrDefault(set, 0L) > System.currentTimeMillis())) {
      if (callback != null) callback.ready(cached);
      return;
    }
    // Any set other than Movies or Shows is treated as live.
    String kind = set.equals("Movies") ? "vod" : set.equals("Shows") ? "series" : "live";
    String categoriesUrl = a.api("get_" + kind + "_categories");
    String itemsUrl = a.api(kind.equals("series") ? "get_series" : "get_" + kind + "_streams");
    Load load = new Load(set, scope, epoch, updateOnStart, force, categoriesUrl, itemsUrl, callback);
    // The previous Load for this section is cancelled, so its results are ignored.
    Load previous = latest.put(set, load);
    if (previous != null) previous.canceled = true;
    loads.put(set, load);
    if (cached != null && callback != null) callback.ready(cached);
    // callback.ready above may have run code that replaced or cancelled this load.
    if (!current(load)) return;
    if (cached == null && !force) {
      // Reads the disk entry with no age limit, so even an expired copy is shown while a refresh
      // runs.
      disk.execute(() -> {
        if (!valid(load)) { a.ui(() -> finished(load)); return; }
        ProviderCache.Entry entry = a.providerCache.readEntry(scope, "catalog-" + set, Long.MAX_VALUE);
        JSONArray[] stored = entry == null ? null : arrays(entry.value);
        long storedWeight = stored == null ? 0 : weight(stored);
        a.ui(() -> {
          if (!current(load)) { finished(load); return; }
          if (stored != null) {
            remember(set, stored, storedWeight);
            // Stores the entry's own save time, so expiry follows the disk copy's age.
            a.prefs.edit().putLong(timeKey(scope, set), entry.savedAt).apply();
            if (load.callback != null) load.callback.ready(stored);
            // Checked again because the callback may have changed state.
            if (current(load)) a.warmCatalogArtwork(set, stored);
            cachedReady(load);
          }
          // Downloads on a disk miss, on the first start check, or when the copy has expired.
          if (stored == null || load.updateOnStart || expired(entry.savedAt)) download(load); else finished(load);
        });
      });
      return;
    }
    // The memory copy was already delivered, so the warming slot is freed before the refresh.
    if (cached != null) cachedReady(load);
    download(load);
  }

  /**
   * Returns null unless both arrays are present.
   */
  static JSONArray[] arrays(JSONObject object) {
    JSONArray rows = object.optJSONArray("categories");
    JSONArray items = object.optJSONArray("items");
    return rows != null && items != null ? new JSONArray[] {rows, items} : null;
  }

  /**
   * Wrapping lets checked exceptions pass through supplyAsync.
   */
  JSONArray fetch(String url) {
    try { return a.getCatalog(url); } catch (Exception error) { throw new CompletionException(error); }
  }

  /**
   * Both download and downloadDirect return early once the load stops being current.
   */
  void download(Load load) {
    if (!current(load)) return;
    downloadDirect(load);
  }

  void downloadDirect(Load load) {
    if (!current(load)) return;
    // Each fetch checks valid before starting. Throwing CancellationException makes the combined
    // future fail.
    CompletableFuture<JSONArray> categories = CompletableFuture.supplyAsync(() -> {
      if (!valid(load)) throw new CancellationException();
      return fetch(load.categoriesUrl);
    }, network);
    CompletableFuture<JSONArray> items = CompletableFuture.supplyAsync(() -> {
      if (!valid(load)) throw new CancellationException();
      return fetch(load.itemsUrl);
    }, network);
    // The combined future fails if either fetch fails, and then catalog is null.
    categories.thenCombine(items, (categoryList, itemList) -> new JSONArray[] {categoryList, itemList})
        .whenCompleteAsync((catalog, error) -> {
          // Weight is computed here on the network thread. Only UI-thread state is touched inside
          // a.ui. A dropped load still leaves loads, so a section switched off meanwhile loads anew
          // once it is back on.
          if (!valid(load)) { a.ui(() -> finished(load)); return; }
          long now = System.currentTimeMillis();
          long catalogWeight = error == null ? weight(catalog) : 0;
          a.ui(() -> {
            if (!current(load)) { finished(load); return; }
            if (error != null) {
              // Starts a 30-second window in which the memory copy is served as is. forced stays
              // set, so an invalidated section still skips disk.
              retryAfter.put(load.section, now + 30_000L);
              if (load.callback != null) load.callback.failed();
              finished(load);
              return;
            }
            forced.remove(load.section);
            retryAfter.remove(load.section);
            remember(load.section, catalog, catalogWeight);
            // Saves now, captured on the network thread, as the catalog's fetch time.
            a.prefs.edit().putLong(timeKey(load.scope, load.section), now).apply();
            if (load.callback != null) load.callback.ready(catalog);
            if (current(load)) a.warmCatalogArtwork(load.section, catalog);
            finished(load);
          });
          // Persists the copy under load.scope on the disk executor, skipped if the load has gone
          // invalid by then.
          if (error == null && !closed) disk.execute(() -> {
            if (!valid(load)) return;
            try {
              a.providerCache.write(load.scope, "catalog-" + load.section,
                  new JSONObject().put("categories", catalog[0]).put("items", catalog[1]));
            } catch (JSONException ignored) {}
          });
        }, network);
  }

  /**
   * reset runs before closed is set. After that, valid fails for every pending load. shutdownNow
   * applies only to owned executors.
   */
  void close() {
    reset();
    closed = true;
    if (!ownsExecutors) return;
    ((ExecutorService) disk).shutdownNow();
    ((ExecutorService) network).shutdownNow();
  }

  /**
   * Fixed-size pool whose named threads drop to background priority before running.
   */
  static ExecutorService pool(int size) {
    return Executors.newFixedThreadPool(size, task -> new Thread(() -> {
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
      task.run();
    }, "FirstWave catalog"));
  }
}
