/*
 * Owns one ExoPlayer and its full-screen view. On first use, start builds the player, the view,
 * the LiveChannelFrame and a bottom guide line; later starts reuse them and only call tune, which
 * records history and prepares the current item. play starts at once, or for a show first loads
 * its episodes off the UI thread and lets the person pick one. The fields item, kind, list, index
 * and seriesId describe what is playing, and tune, key, resumeKey and close read them. close saves
 * or drops the resume position and sets player to null.
 */
package tv.firstwave.player;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen playback of a channel, movie or episode in a PlayerView, with channel changes
 * through LiveChannelFrame and PlaybackHelp on errors. Back returns to the browse screen.
 */
final class PlayerScreen {
    final MainActivity a;
    ExoPlayer player;
    PlayerView view;
    LiveChannelFrame frame;
    TextView guide;
    JSONObject item;
    String kind = "", seriesId = "";
    List<JSONObject> list = new ArrayList<>();
    int index;

    PlayerScreen(MainActivity activity) { a = activity; }

    /** A show lists its episodes first; anything else plays at once. */
    void play(JSONObject row, String type, List<JSONObject> rows, int position) {
        // Rows other than shows start at once with a copy of rows, so later changes to the
        // caller's list do not shift channel changes.
        if (!type.equals("series")) { start(row, type, new ArrayList<>(rows), position, ""); return; }
        String id = row.optString("series_id");
        a.say("Loading episodes…");
        // The episode lookup runs through async, and every screen change goes back through ui.
        a.async(() -> {
            List<JSONObject> episodes = new ArrayList<>();
            List<String> names = new ArrayList<>();
            try {
                JSONObject seasons = a.seriesInfo(id).getJSONObject("episodes");
                for (Iterator<String> it = seasons.keys(); it.hasNext(); ) {
                    String season = it.next();
                    JSONArray values = seasons.getJSONArray(season);
                    for (int i = 0; i < values.length(); i++) {
                        JSONObject episode = values.getJSONObject(i);
                        episodes.add(episode);
                        // Each name, such as "S1 E3  Title", sits at the same index as its
                        // episode, so the picked position is both the index into episodes and the
                        // position passed to start.
                        names.add("S" + season + " E" + episode.optString("episode_num") + "  " + episode.optString("title"));
                    }
                }
            } catch (Exception e) {
                // Any failure, including a reply without an episodes object, shows one message and
                // opens no dialog.
                a.ui(() -> a.say("Could not load the episodes of this show."));
                return;
            }
            a.ui(() -> {
                a.say("");
                // A picked episode starts with the whole episode list and the show id, so tune can
                // record the show as active.
                new AlertDialog.Builder(a).setTitle(row.optString("name"))
                        .setItems(names.toArray(new String[0]), (d, which) -> start(episodes.get(which), "series", episodes, which, id))
                        .show();
            });
        });
    }

    String url(JSONObject row, String type) {
        // A row with its own url plays that address; rows parsed from an M3U playlist carry one.
        if (!row.optString("url").isEmpty()) return row.optString("url");
        // Otherwise the address is built from the host and credentials. A vod row with stream_id
        // 42 and no container_extension gives host/movie/user/pass/42.mp4, and a live row with
        // stream_id 7 gives host/live/user/pass/7.ts.
        String base = a.host + "/" + (type.equals("live") ? "live" : type.equals("vod") ? "movie" : "series") + "/"
                + a.username + "/" + a.password + "/";
        if (type.equals("live")) return base + row.optString("stream_id") + ".ts";
        return base + row.optString(type.equals("vod") ? "stream_id" : "id") + "." + row.optString("container_extension", "mp4");
    }

    /**
     * Episodes are keyed by id, channels and movies by stream_id; this id keys the recent list,
     * the last-played time and the resume position.
     */
    String id() { return item.optString(kind.equals("series") ? "id" : "stream_id"); }

    /**
     * The account is part of the key, so resume positions of different providers stay apart.
     */
    String resumeKey() { return "resume:" + a.prepared.account() + ":" + kind + ":" + id(); }

    /**
     * Every field that describes the current item is replaced before tune reads them; series is
     * the show id for episodes and empty otherwise.
     */
    void start(JSONObject row, String type, List<JSONObject> rows, int position, String series) {
        item = row;
        kind = type;
        list = rows;
        index = position;
        seriesId = series;
        a.lastPlaybackKind = type;
        // Only the first start builds the player and its screen.
        if (player == null) {
            player = LivePlayerFactory.create(a);
            view = new PlayerView(a);
            view.setPlayer(player);
            view.setKeepScreenOn(true);
            frame = new LiveChannelFrame(view);
            FrameLayout screen = new FrameLayout(a);
            screen.setBackgroundColor(0xFF000000);
            screen.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            guide = a.text("", 14, 0xFFF2F6F5);
            guide.setShadowLayer(4, 0, 0, 0xFF000000);
            guide.setPadding(a.dp(24), 0, a.dp(24), a.dp(18));
            screen.addView(guide, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
            a.setContentView(screen);
            player.addListener(new Player.Listener() {
                // LiveChannelFrame learns when video is showing. On an error it is cleared before
                // PlaybackHelp offers a retry, which prepares the same item again, or leaving.
                @Override public void onRenderedFirstFrame() { frame.rendered(); }

                @Override public void onPlayerError(PlaybackException error) {
                    frame.clear();
                    PlaybackHelp.show(a, PlaybackHelp.describe(error), player::prepare, PlayerScreen.this::leave);
                }
            });
        }
        tune();
    }

    /** Records what Continue watching and the recent channels read, then prepares the item. */
    void tune() {
        String account = a.prepared.account();
        SharedPreferences.Editor edit = a.prefs.edit();
        if (kind.equals("live")) {
            // The current channel goes first, then the old list without it, capped at 100 ids: old
            // [5,9,3] and channel 9 give [9,5,3].
            JSONArray recent = new JSONArray().put(id());
            // If the stored list is missing or unreadable, the new list holds only the current
            // channel.
            try {
                JSONArray old = new JSONArray(a.prefs.getString("recent:" + account, "[]"));
                for (int i = 0; i < old.length() && recent.length() < 100; i++)
                    if (!old.getString(i).equals(id())) recent.put(old.getString(i));
            } catch (Exception ignored) { }
            edit.putString("recent:" + account, recent.toString());
        }
        // For an episode, the last-played time is stored under the show id, not the episode id.
        String played = kind.equals("series") ? seriesId : id();
        edit.putLong("lastPlayed:" + account + ":" + kind + ":" + played, System.currentTimeMillis());
        if (kind.equals("series")) edit.putBoolean("seriesActive:" + account + ":series:" + seriesId, true);
        edit.apply();
        // Live streams always start fresh. Other items resume from their saved position, and with
        // none, C.TIME_UNSET lets the player use its default start.
        long resume = kind.equals("live") ? 0 : a.prefs.getLong(resumeKey(), 0);
        player.setMediaItem(MediaItem.fromUri(url(item, kind)), resume > 0 ? resume : C.TIME_UNSET);
        player.prepare();
        player.setPlayWhenReady(true);
        // Live rows show the programme guide line; other items show their name, or their title
        // when there is no name.
        if (kind.equals("live")) a.showGuide(guide, id());
        else guide.setText(item.optString("name", item.optString("title")));
    }

    /** On a live channel, up and down (and the channel keys) move to the neighbouring row. */
    boolean key(KeyEvent event) {
        // Returns false, so the key goes elsewhere, when nothing plays, the item is not live, or
        // there is no other channel.
        if (player == null || !kind.equals("live") || list.size() < 2) return false;
        int code = event.getKeyCode();
        int step = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_CHANNEL_UP ? -1
                : code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_CHANNEL_DOWN ? 1 : 0;
        if (step == 0) return false;
        // Key-up of a channel key is still consumed, but only key-down changes the channel.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        // Adding the size before the modulo wraps both ways: with 10 rows, up from 0 gives
        // (0-1+10)%10 = 9, and down from 9 gives 0.
        int next = (index + step + list.size()) % list.size();
        // index and item change only when frame.change runs this callback.
        frame.change(true, () -> {
            index = next;
            item = list.get(next);
            tune();
        });
        return true;
    }

    /** Stops playing and shows the browse screen as it was; false when nothing plays. */
    boolean leave() {
        if (player == null) return false;
        close();
        // Shows the kept shellRoot again instead of rebuilding the browse screen.
        a.setContentView(a.shellRoot);
        return true;
    }

    /** Keeps a movie or episode position when left before its end (drops it at the end), then releases. */
    void close() {
        if (player == null) return;
        if (!kind.equals("live")) {
            // The position is read before release.
            long position = player.getCurrentPosition();
            // A finished item loses its resume key, so it starts from the beginning next time; a
            // zero position saves nothing.
            if (player.getPlaybackState() == Player.STATE_ENDED) a.prefs.edit().remove(resumeKey()).apply();
            else if (position > 0) a.prefs.edit().putLong(resumeKey(), position).apply();
        }
        frame.clear();
        player.release();
        // Null marks the screen idle for key, leave and close, and makes the next start build a
        // new player.
        player = null;
    }
}
