package tv.firstwave.player;

/** Guide settings: a custom XMLTV source replaces the prepared guide. */
final class FullEpg {
    final MainActivity a;

    FullEpg(MainActivity activity) { a = activity; }

    String customSource() { return a.prefs.getString("epgSource", "").trim(); }
}
