package tv.firstwave.player;

import org.json.JSONObject;

/** Ordering facts of a show row. */
final class ShowOrder {
    private ShowOrder() { }

    /** The provider's last_modified (seconds, often sent as text), else 0. */
    static long modified(JSONObject row) {
        return row.optLong("last_modified", 0);
    }
}
