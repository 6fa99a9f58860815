/*
 * Holds the app's shared state and screens, and every helper gets it as a back-reference. onCreate
 * reads prefs and the bundled config, builds the helpers, shows the sign-in screen, then reopens a
 * saved playlist or signs in again with saved credentials. connect checks the service on a worker
 * through async and applies the result on the main thread through ui, after which shell builds the
 * tab bar and two lists and loadSection fills them. A section loads either through prepared
 * browsing, as a Home page and then pages of 140 rows, or as a full catalog from CatalogLoader
 * that is filtered and sorted on the device. Each async result checks that section and
 * preparedSection still match before it touches views, so late answers for a section already left
 * are dropped.
 */
package tv.firstwave.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The TV start: sign-in or access screen, then the browse shell with its tabs and lists. */
public class MainActivity extends Activity {
    /**
     * sortMode clamps its result to 0..4, which matches these five entries, and the Sort button
     * cycles through them modulo the array length.
     */
    static final String[] SORTS = {"Recently updated", "Name A-Z", "Provider order", "Top rated", "Recently added"};

    /**
     * root is whatever is shown now and shellRoot is the browse shell; signedIn compares the two.
     */
    LinearLayout root, shellRoot;
    EditText user, pass;
    CheckBox remember;
    Button signInButton;
    TextView status, guide;
    ImageView loginLogo;
    ListView categoryList, rowList;
    final int accent = 0xFF3CCFB4, muted = 0xFF9AB0B1;
    JSONObject config = new JSONObject();
    SharedPreferences prefs;
    /**
     * Volatile because worker threads read them through api, download and userAgent; only connect
     * writes them, on the main thread.
     */
    volatile String host = "", username = "", password = "";
    volatile boolean demo;
    /** The own playlist signed in to, or null for the build's service and the demo. */
    volatile JSONObject playlist;
    /**
     * A non-empty preparedSection marks a section being shown through prepared browsing; an empty
     * one means full-catalog loading.
     */
    String section = "TV", lastPlaybackKind = "", preparedSection = "", category = "";
    final Map<String, JSONArray[]> catalogs = new HashMap<>();
    /**
     * A concurrent set because toggleFavorite changes it on the main thread while workers may read
     * it; keys come from favoriteKey.
     */
    final Set<String> favorites = ConcurrentHashMap.newKeySet();
    volatile boolean alive, foreground;
    final ExecutorService io = Executors.newCachedThreadPool();
    final Handler main = new Handler(Looper.getMainLooper());
    AppAccess appAccess;
    PlaylistManager playlistManager;
    ChannelControls channelControls;
    Profiles profiles;
    FullEpg fullEpg;
    ProviderCache providerCache;
    RetainedVodOrder retainedVodOrder;
    CatalogLoader catalogLoader;
    PreparedBrowse prepared;
    NavigationWarmup warmup;
    PlayerScreen player;
    /** The browse screen's categories as {id, name} and the rows on screen. */
    final List<String[]> categories = new ArrayList<>();
    final List<JSONObject> rows = new ArrayList<>();
    /**
     * catalog[0] holds the categories and catalog[1] the rows, as showCatalog and chooseCategory
     * read them.
     */
    JSONArray[] catalog;
    /** Prepared paging: the first row's offset, the total and whether a page is on its way. */
    int pageOffset, pageTotal;
    boolean pageLoading;
    /**
     * The last "category@position" written, which keepBrowseState compares against.
     */
    String keptState = "";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("player", MODE_PRIVATE);
        // A missing or malformed config becomes empty: dns is then "" (the standalone screen) and
        // every flag takes its default.
        try { config = new JSONObject(asset("config.json")); } catch (Exception missing) { config = new JSONObject(); }
        alive = true;
        favorites.addAll(prefs.getStringSet("favorites", Collections.emptySet()));
        // Helpers are built only after prefs and config are set, because at least AppAccess reads
        // both in its constructor.
        providerCache = new ProviderCache(this);
        retainedVodOrder = new RetainedVodOrder();
        profiles = new Profiles(this);
        fullEpg = new FullEpg(this);
        appAccess = new AppAccess(this);
        playlistManager = new PlaylistManager(this);
        channelControls = new ChannelControls(this);
        prepared = new PreparedBrowse(this);
        catalogLoader = new CatalogLoader(this);
        warmup = new NavigationWarmup(this);
        player = new PlayerScreen(this);
        // The sign-in screen comes first so user, pass and remember exist before they are filled
        // below.
        showLogin();
        // A saved own playlist wins over saved credentials; the automatic sign-in needs both the
        // build's sign-in fields and a stored username.
        JSONObject saved = playlistManager.active();
        if (saved != null) playlistManager.open(saved);
        else if (user != null && !prefs.getString("username", "").isEmpty()) {
            user.setText(prefs.getString("username", ""));
            pass.setText(prefs.getString("password", ""));
            remember.setChecked(true);
            signIn();
        } else if (user != null) status.setText("");
    }

    /** The sign-in screen for a build with a service of its own, else the access screen. */
    void showLogin() {
        if (config.optString("dns").isEmpty()) LoginUi.standalone(this); else LoginUi.build(this);
    }

    boolean managedOnly() { return config.optBoolean("managedOnly", false); }

    boolean isM3u() {
        JSONObject entry = playlist;
        // No playlist, as for the build's service or the demo, means not M3U.
        return entry != null && entry.optBoolean("m3u");
    }

    String userAgent() { return agent(playlist); }

    String agent(JSONObject entry) {
        return PlayerUserAgent.resolve(entry == null ? "" : entry.optString("agent"), prefs.getString("userAgent", ""));
    }

    /** The charset is named, as URLEncoder.encode(String, Charset) needs Android 13. */
    static String encode(String value) {
        // UTF-8 is a charset every Java platform must support, so the checked exception is only
        // wrapped.
        try { return URLEncoder.encode(value, "UTF-8"); } catch (UnsupportedEncodingException never) { throw new IllegalStateException(never); }
    }

    /** The Xtream player_api.php URL of action; the demo and M3U links name the action after '#'. */
    String api(String action) {
        // With action "get_vod_streams" this gives host + "#get_vod_streams", and getCatalog reads
        // back the part after '#'.
        if (demo || isM3u()) return host + "#" + action;
        // An empty action gives the bare sign-in URL, which returns user_info.
        return host + "/player_api.php?username=" + encode(username) + "&password=" + encode(password)
                + (action.isEmpty() ? "" : "&action=" + action);
    }

    JSONArray getCatalog(String url) throws Exception {
        // A plain Xtream URL has no '#', so indexOf gives -1 and substring(0) is the whole URL;
        // action only matters for the demo and M3U branches.
        String action = url.substring(url.indexOf('#') + 1);
        if (demo) return new JSONObject(asset("demo.json")).getJSONArray(action);
        // The whole M3U playlist is downloaded again on each call and parsed as categories when
        // the action ends in "categories", e.g. "get_live_categories", and as rows otherwise.
        if (isM3u()) return PlaylistManager.parse(new String(download(host), StandardCharsets.UTF_8),
                action.endsWith("categories"));
        return new JSONArray(new String(download(url), StandardCharsets.UTF_8));
    }

    /** get_series_info of a show: its episodes by season. */
    JSONObject seriesInfo(String id) throws Exception {
        // In demo mode an id missing from demo.json throws JSONException.
        if (demo) return new JSONObject(asset("demo.json")).getJSONObject("get_series_info").getJSONObject(id);
        return new JSONObject(new String(download(api("get_series_info") + "&series_id=" + encode(id)),
                StandardCharsets.UTF_8));
    }

    String asset(String name) throws IOException {
        try (InputStream in = getAssets().open(name)) { return new String(read(in), StandardCharsets.UTF_8); }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        // Reads until end of stream, so the whole body is held in memory.
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    byte[] download(String url) throws IOException { return download(url, userAgent()); }

    static byte[] download(String url, String agent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", agent);
        try {
            // Any answer other than 200 throws IOException "HTTP <code>"; callers treat every
            // exception as a failed load.
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) { return read(in); }
        } finally { connection.disconnect(); }
    }

    void signIn() {
        // The name is trimmed but the password is not, so spaces in a password are kept.
        String name = user.getText().toString().trim(), secret = pass.getText().toString();
        if (name.isEmpty() || secret.isEmpty()) {
            status.setText("Enter your username and password.");
            return;
        }
        boolean keep = remember.isChecked();
        // Both branches remove activePlaylist; keep only decides whether the credentials stay for
        // the automatic sign-in in onCreate.
        connect(config.optString("dns"), name, secret, null, () -> {
            if (keep) prefs.edit().putString("username", name).putString("password", secret).remove("activePlaylist").apply();
            else prefs.edit().remove("username").remove("password").remove("activePlaylist").apply();
        });
    }

    /**
     * Signs in to a service or own playlist off the main thread; on success signedIn runs and the
     * TV section shows. An M3U entry is checked by loading its link.
     */
    void connect(String server, String name, String secret, JSONObject entry, Runnable signedIn) {
        // Trailing slashes are stripped, e.g. "host:8080//" becomes "host:8080", so the appended
        // path has exactly one slash.
        String address = server.trim().replaceAll("/+$", "");
        boolean m3u = entry != null && entry.optBoolean("m3u");
        // The agent comes from entry, not from playlist, because playlist is replaced only after
        // the check succeeds.
        String agent = agent(entry);
        if (status != null) status.setText("Connecting to your service…");
        async(() -> {
            String problem = "";
            try {
                String answer = new String(download(m3u ? address : address + "/player_api.php?username="
                        + encode(name) + "&password=" + encode(secret), agent), StandardCharsets.UTF_8);
                JSONObject info = m3u ? null : new JSONObject(answer).optJSONObject("user_info");
                // M3U passes when the trimmed text starts with "#EXTM3U"; Xtream passes only when
                // user_info exists and its auth is 1.
                if (m3u ? !answer.trim().startsWith("#EXTM3U") : info == null || info.optInt("auth") != 1)
                    problem = m3u ? "This link is not an M3U playlist."
                            : "Sign-in was refused. Check your username and password.";
            } catch (JSONException refused) {
                problem = "Sign-in was refused. Check your username and password.";
            } catch (Exception unreachable) {
                problem = "Could not reach your service. Check the address and your connection.";
            }
            String result = problem;
            ui(() -> {
                if (!result.isEmpty()) {
                    if (status != null) status.setText(result);
                    return;
                }
                // Session fields change only on success and on the main thread, so a failed
                // attempt leaves the previous session intact.
                demo = false;
                host = address;
                username = name;
                password = secret;
                playlist = entry;
                // signedIn runs before the shell is built, so the sign-in choice is stored before
                // any section loads.
                signedIn.run();
                section = "TV";
                shell();
                loadSection();
            });
        });
    }

    // Views

    void base() {
        root = column();
        root.setBackgroundColor(0xFF080E13);
        setContentView(root);
    }

    /**
     * With density 2.0, dp(24) is 48 pixels.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    TextView text(String value, int size, int color) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        return text;
    }

    Button button(String label, Runnable run) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(0xFFF2F6F5);
        button.setBackground(PlayerDesign.surface(0xFF1B3036, 0xFF2B4449));
        button.setOnFocusChangeListener((v, focused) ->
                button.setBackground(PlayerDesign.surface(0xFF1B3036, focused ? accent : 0xFF2B4449)));
        button.setOnClickListener(v -> run.run());
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        layout.setMargins(0, dp(4), dp(8), dp(4));
        button.setLayoutParams(layout);
        return button;
    }

    void setImage(ImageView view, String url) {
        // request also calls back at once for a cached image, and the bitmap is read again here
        // because the callback carries none.
        warmup.artwork.request(url, () -> {
            Bitmap image = warmup.artwork.get(url);
            if (image != null) view.setImageBitmap(image);
        });
    }

    // Threads

    void async(Runnable task) { io.execute(task); }

    /**
     * Always posts, so even when called on the main thread the task runs later, after the current
     * work.
     */
    void ui(Runnable task) { main.post(task); }

    boolean constrainedMemory() {
        return ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isLowRamDevice();
    }

    // Browse screen

    String kind() { return section.equals("Movies") ? "vod" : section.equals("Shows") ? "series" : "live"; }

    static String rowId(String kind, JSONObject row) {
        return row.optString(kind.equals("series") ? "series_id" : "stream_id");
    }

    String favoriteKey(String kind, JSONObject row) { return host + ":" + username + ":" + kind + ":" + rowId(kind, row); }

    /** The sort mode of a section; the browse screen and NavigationWarmup both read it here. */
    int sortMode(String set) {
        boolean shows = set.equals("Shows");
        // The stored value is clamped, e.g. 7 becomes 4; the defaults are 0 ("Recently updated")
        // for Shows and 2 ("Provider order") for Movies.
        return Math.max(0, Math.min(4, prefs.getInt(shows ? "showsSort" : "moviesSort", shows ? 0 : 2)));
    }

    /**
     * Any section other than Shows uses the movies key; TV never writes it because keepBrowseState
     * returns early for TV.
     */
    String browseKey() { return "browse:" + host + ":" + username + ":" + (section.equals("Shows") ? "shows" : "movies"); }

    /** The kids profile shows only rows of the categories chosen for it. */
    boolean allowed(String type, JSONObject row) {
        // Outside the kids profile every row passes.
        return !profiles.child() || profiles.allowedGroups(type).contains(row.optString("category_id"));
    }

    void warmCatalogArtwork(String set, JSONArray[] pages) { warmup.catalogReady(set, pages); }

    void say(String message) {
        if (status != null) status.setText(message);
    }

    void shell() {
        // A disabled current section gives way to the first enabled one in SECTIONS order; when
        // none is enabled, section stays unchanged.
        if (!XtreamOptions.enabled(this, section))
            for (String set : CatalogLoader.SECTIONS) if (XtreamOptions.enabled(this, set)) { section = set; break; }
        // The whole view tree is rebuilt on each call, including after a tab or sort change, so
        // the old lists and their listeners are dropped.
        base();
        shellRoot = root;
        root.setPadding(dp(24), dp(10), dp(24), dp(8));
        LinearLayout bar = new LinearLayout(this);
        root.addView(bar);
        for (String set : CatalogLoader.SECTIONS) {
            if (!XtreamOptions.enabled(this, set)) continue;
            Button tab = button(set, () -> { section = set; shell(); loadSection(); });
            if (set.equals(section)) tab.setTextColor(accent);
            bar.addView(tab);
        }
        if (!section.equals("TV")) bar.addView(button("Sort: " + SORTS[sortMode(section)], () -> {
            // Cycles the mode, e.g. 4 + 1 wraps to 0, then rebuilds and reloads so the new order
            // shows.
            prefs.edit().putInt(section.equals("Shows") ? "showsSort" : "moviesSort", (sortMode(section) + 1) % SORTS.length).apply();
            shell();
            loadSection();
        }));
        bar.addView(button("Settings", () -> new SettingsDrawer(this).show()));
        LinearLayout lists = new LinearLayout(this);
        // Height 0 with weight 1 lets the lists fill the space between the bar and the two text
        // lines; categories take a third of the width and rows two thirds.
        root.addView(lists, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        categoryList = new ListView(this);
        rowList = new ListView(this);
        lists.addView(categoryList, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        lists.addView(rowList, new LinearLayout.LayoutParams(0, MATCH_PARENT, 2));
        guide = text("", 13, accent);
        root.addView(guide);
        status = text("", 13, muted);
        root.addView(status);
        categoryList.setOnItemClickListener((parent, view, index, id) -> chooseCategory(categories.get(index)[0], 0));
        rowList.setOnItemClickListener((parent, view, index, id) -> player.play(rows.get(index), kind(), rows, index));
        // Returning true consumes the long press, so the item click does not start playback as
        // well.
        rowList.setOnItemLongClickListener((parent, view, index, id) -> {
            toggleFavorite(rows.get(index));
            return true;
        });
        rowList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                if (section.equals("TV")) showGuide(guide, rows.get(index).optString("stream_id"));
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        rowList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) { }

            @Override public void onScroll(AbsListView view, int first, int visible, int count) {
                // An empty adapter reports count 0, and nothing is kept or paged then.
                if (count == 0) return;
                keepBrowseState(first);
                // The next page loads when the last row is visible, in prepared mode, outside
                // Home, with rows left: offset 140, 140 rows shown and total 400 request offset
                // 280.
                if (first + visible >= count && !pageLoading && !preparedSection.isEmpty() && !category.equals("@home")
                        && pageOffset + rows.size() < pageTotal) loadPage(category, pageOffset + rows.size(), true);
            }
        });
    }

    void keepBrowseState(int position) {
        // Scrolling reports the same position many times; only a change is written.
        if (section.equals("TV") || category.equals("@home") || keptState.equals(category + "@" + (pageOffset + position))) return;
        keptState = category + "@" + (pageOffset + position);
        try {
            prefs.edit().putString(browseKey(), new JSONObject().put("category", category)
                    .put("position", pageOffset + position).toString()).apply();
        } catch (Exception ignored) { }
    }

    JSONObject browseState() {
        // A malformed stored value is treated as no kept state.
        try { return new JSONObject(prefs.getString(browseKey(), "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    void loadSection() {
        String shown = section;
        // Clearing catalog makes chooseCategory in full-catalog mode do nothing until the new
        // catalog arrives.
        catalog = null;
        if (prepared.active()) {
            preparedSection = shown;
            say("Loading " + shown + "…");
            // Prepared TV loads the full live catalog; the other sections start with their Home
            // page.
            if (shown.equals("TV")) async(() -> {
                try {
                    JSONArray[] live = prepared.tvCatalog();
                    ui(() -> {
                        if (!shown.equals(preparedSection) || !shown.equals(section)) return;
                        showCatalog(live);
                        warmup.warm(shown);
                    });
                } catch (Exception error) { preparedFailed(shown, error); }
            });
            else loadPage("@home", 0, false);
            return;
        }
        preparedSection = "";
        say("Loading " + shown + "…");
        catalogLoader.load(shown, new CatalogLoader.Callback() {
            @Override public void ready(JSONArray[] loaded) {
                // Dropped as well when prepared browsing took over meanwhile or another screen
                // replaced the shell.
                if (!shown.equals(section) || !preparedSection.isEmpty() || root != shellRoot) return;
                showCatalog(loaded);
                warmup.warm(shown);
            }

            @Override public void failed() {
                if (shown.equals(section) && preparedSection.isEmpty()) say("Could not load " + shown + ". Try Refresh playlist in Settings.");
            }
        });
    }

    /** A Preparing answer says so; any other failure falls back to normal loading. */
    void preparedFailed(String shown, Exception error) {
        ui(() -> {
            if (!shown.equals(preparedSection) || !shown.equals(section)) return;
            // While the library is being prepared, preparedSection is kept, so the same section
            // can be tried again.
            if (error instanceof PreparedBrowse.Preparing) {
                say("Your library is being prepared. Try again in a moment.");
                return;
            }
            preparedSection = "";
            loadSection();
            // Shown after loadSection so this text replaces its "Loading…" message.
            say("Prepared browsing is unavailable; loading normally.");
        });
    }

    /** The category list of a section: the catalog's, after All, Favorites and Continue watching. */
    void listCategories(JSONArray source, boolean home) {
        categories.clear();
        // Home is listed only for prepared results.
        if (home) categories.add(new String[]{"@home", "Home"});
        categories.add(new String[]{"", "All"});
        categories.add(new String[]{"@favorites", "Favorites"});
        if (!section.equals("TV")) categories.add(new String[]{"@resume", "Continue watching"});
        Set<String> kids = profiles.child() ? profiles.allowedGroups(kind()) : null;
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            // Null entries are skipped, and for the kids profile so are categories outside its
            // allowed set.
            if (item == null || kids != null && !kids.contains(item.optString("category_id"))) continue;
            categories.add(new String[]{item.optString("category_id"), item.optString("category_name")});
        }
        List<String> names = new ArrayList<>();
        for (String[] item : categories) names.add(item[1]);
        categoryList.setAdapter(adapter(names));
    }

    /** Opens the kept category (TV: the one on screen) where the list still has it, else All. */
    void showCatalog(JSONArray[] loaded) {
        catalog = loaded;
        listCategories(loaded[0], false);
        JSONObject state = browseState();
        // TV keeps the category on screen, which is not persisted; the other sections use the
        // stored one.
        String wanted = section.equals("TV") ? category : state.optString("category", "");
        boolean known = false;
        for (String[] item : categories) known |= item[0].equals(wanted);
        say("");
        // A kept category no longer listed, e.g. hidden from a kids profile, falls back to All at
        // position 0; TV never restores a position.
        chooseCategory(known ? wanted : "", known && !section.equals("TV") ? state.optInt("position", 0) : 0);
    }

    void chooseCategory(String id, int position) {
        category = id;
        if (!preparedSection.isEmpty() && !section.equals("TV")) {
            JSONObject state = browseState();
            loadPage(id, id.equals(state.optString("category", null))
                    ? Math.max(0, state.optInt("position", 0)) / 140 * 140 : 0, false);
            return;
        }
        if (catalog == null) return;
        String kind = kind();
        Set<String> resume = new HashSet<>();
        // Continue-watching ids come from prepared browsing even in full-catalog mode; a failure
        // leaves the set empty and the list empty.
        if (id.equals("@resume")) try {
            JSONArray ids = prepared.personalIds(section, "@resume");
            for (int i = 0; i < ids.length(); i++) resume.add(ids.getString(i));
        } catch (Exception ignored) { }
        rows.clear();
        // TV always uses mode 2, the provider order.
        for (JSONObject row : retainedVodOrder.sorted(catalog[1], section.equals("TV") ? 2 : sortMode(section))) {
            if (!allowed(kind, row)) continue;
            if (id.equals("@favorites") ? favorites.contains(favoriteKey(kind, row))
                    : id.equals("@resume") ? resume.contains(rowId(kind, row))
                    : id.isEmpty() || id.equals(row.optString("category_id"))) rows.add(row);
        }
        // In full-catalog mode all rows are in memory and pageTotal equals their count, so
        // scrolling never asks for another page.
        pageOffset = 0;
        pageTotal = rows.size();
        showRows(position);
        keepBrowseState(position);
    }

    /** Home, or a page of 140 rows of a category from prepared browsing; more appends. */
    void loadPage(String id, int offset, boolean more) {
        String shown = section;
        // Set on the main thread before the request, so scroll callbacks do not start the same
        // page twice until it finishes or fails.
        pageLoading = true;
        async(() -> {
            try {
                JSONObject page = null;
                JSONArray[] home = null;
                if (id.equals("@home")) home = prepared.home(shown);
                else page = prepared.libraryPage(shown, NavigationWarmup.pageRequest(this, shown, id, offset));
                JSONObject result = page;
                JSONArray[] rails = home;
                ui(() -> {
                    pageLoading = false;
                    // A result for another section, or a next page of a category left meanwhile, is dropped.
                    if (!shown.equals(preparedSection) || !shown.equals(section) || more && !id.equals(category)) return;
                    // Categories are listed again when Home rails arrive, or the first time a page
                    // comes while the list is empty.
                    if (rails != null || categories.isEmpty()) listCategories(rails != null ? rails[0]
                            : result.optJSONArray("categories") == null ? new JSONArray() : result.optJSONArray("categories"), true);
                    category = id;
                    if (!more) rows.clear();
                    JSONArray items = rails != null ? rails[1] : result.optJSONArray("items");
                    for (int i = 0; items != null && i < items.length(); i++) rows.add(items.optJSONObject(i));
                    // An appended page keeps the old offset, because rows.get(0) has not changed.
                    pageOffset = more ? pageOffset : offset;
                    pageTotal = rails != null ? rows.size() : result.optInt("total", rows.size());
                    say("");
                    // An appended page keeps the list at its first visible row instead of jumping
                    // to the top.
                    showRows(more ? rowList.getFirstVisiblePosition() : 0);
                    if (!more) warmup.warm(shown);
                });
            } catch (Exception error) {
                ui(() -> pageLoading = false);
                preparedFailed(shown, error);
            }
        });
    }

    void showRows(int position) {
        List<String> names = new ArrayList<>();
        String kind = kind();
        for (JSONObject row : rows)
            names.add((favorites.contains(favoriteKey(kind, row)) ? "★ " : "") + row.optString("name"));
        rowList.setAdapter(adapter(names));
        // Position 0 or a position past the end leaves the list at the top.
        if (position > 0 && position < names.size()) rowList.setSelection(position);
        if (names.isEmpty()) say("Nothing here yet.");
    }

    /** List rows in light text over the dark screen. */
    ArrayAdapter<String> adapter(List<String> names) {
        return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
            @Override public View getView(int position, View reuse, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, reuse, parent);
                view.setTextColor(0xFFF2F6F5);
                return view;
            }
        };
    }

    void toggleFavorite(JSONObject row) {
        String key = favoriteKey(kind(), row);
        // remove returns false when the key was absent, and it is added then, so one call toggles.
        if (!favorites.remove(key)) favorites.add(key);
        // A plain copy of the concurrent set is stored.
        prefs.edit().putStringSet("favorites", new HashSet<>(favorites)).apply();
        showRows(rowList.getFirstVisiblePosition());
        say(favorites.contains(key) ? "Added to Favorites." : "Removed from Favorites.");
    }

    /** The programme on now and the next one of a channel, when the guide is on. */
    void showGuide(TextView line, String channel) {
        line.setTag(channel);
        line.setText("");
        if (!prepared.guideActive()) return;
        // now is taken once, so the lookup and the now/next choice use the same instant.
        long now = System.currentTimeMillis();
        async(() -> {
            String text;
            try { text = guideLine(prepared.visibleGuide(channel, now), now); } catch (Exception e) { text = ""; }
            String shown = text;
            ui(() -> { if (channel.equals(line.getTag())) line.setText(shown); });
        });
    }

    static String guideLine(List<GuideProgram> programs, long now) {
        GuideProgram current = null, next = null;
        for (GuideProgram program : programs) {
            // At 20:15, programmes 20:00–21:00 "A" and 21:00–22:00 "B" give "Now 20:00–21:00 A
            // Next 21:00–22:00 B"; for overlapping current programmes the last one wins.
            if (program.start <= now && now < program.stop) current = program;
            else if (program.start > now && (next == null || program.start < next.start)) next = program;
        }
        return (current == null ? "" : describe("Now", current))
                + (next == null ? "" : (current == null ? "" : "   ") + describe("Next", next));
    }

    static String describe(String when, GuideProgram program) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe and guideLine
        // runs on worker threads.
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return when + " " + clock.format(program.start) + "–" + clock.format(program.stop) + " " + program.title
                + (program.description.isEmpty() ? "" : " — " + program.description);
    }

    /**
     * True only while the browse shell is the content, not during sign-in, activation or other
     * screens that replace root.
     */
    boolean signedIn() { return shellRoot != null && root == shellRoot; }

    // Lifecycle

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        catalogLoader.foreground();
        // Warming runs on resume only when the shell is showing.
        if (signedIn()) warmup.warm(section);
    }

    @Override
    protected void onPause() {
        foreground = false;
        super.onPause();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        catalogLoader.trimMemory(level);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player sees every key first and consumes the ones it handles.
        return player.key(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // When the player has nothing to leave, the default back action runs.
        if (!player.leave()) super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // alive goes false first, so work that checks it stops before the executors are shut down.
        alive = false;
        catalogLoader.close();
        warmup.close();
        player.close();
        io.shutdownNow();
        super.onDestroy();
    }
}
