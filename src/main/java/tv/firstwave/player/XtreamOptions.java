package tv.firstwave.player;

import java.util.Arrays;

/** Which sections the active playlist includes: an M3U link has TV only. */
final class XtreamOptions {
    private XtreamOptions() { }

    static boolean enabled(MainActivity a, String section) {
        if (a.isM3u() && !section.equals("TV")) return false;
        return Arrays.asList(CatalogLoader.SECTIONS).contains(section)
                && a.prefs.getBoolean("include:" + section, true);
    }
}
