package tv.firstwave.player;

import java.util.HashSet;
import java.util.Set;

/** The main and the kids profile; the kids profile sees only the categories chosen for it. */
final class Profiles {
    final MainActivity a;
    volatile String active;

    Profiles(MainActivity activity) {
        a = activity;
        active = a.prefs.getString("profile", "main");
    }

    boolean child() { return "kids".equals(active); }

    void setChild(boolean child) {
        active = child ? "kids" : "main";
        a.prefs.edit().putString("profile", active).apply();
    }

    String groupsKey(String kind) { return "kidsGroups:" + a.host + ":" + a.username + ":" + kind; }

    /** Category ids allowed in the kids profile for "live", "vod" or "series". */
    Set<String> allowedGroups(String kind) {
        return new HashSet<>(a.prefs.getStringSet(groupsKey(kind), new HashSet<>()));
    }
}
