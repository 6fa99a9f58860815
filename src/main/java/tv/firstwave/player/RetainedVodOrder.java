package tv.firstwave.player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sorted orders of the movie and show rows the browse screen keeps, per rows array and sort
 * mode, so switching categories does not sort the whole library again.
 */
final class RetainedVodOrder {
    final Map<JSONArray, Map<Integer, List<JSONObject>>> orders = new IdentityHashMap<>();

    /** Rows in the order of mode, ranked as NavigationWarmup.order ranks posters. */
    synchronized List<JSONObject> sorted(JSONArray rows, int mode) {
        return orders.computeIfAbsent(rows, r -> new HashMap<>()).computeIfAbsent(mode, m -> {
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null) list.add(row);
            }
            Comparator<JSONObject> compare = NavigationWarmup.order(m);
            if (compare != null) list.sort(compare);
            return list;
        });
    }

    synchronized void discard(JSONArray rows) { orders.remove(rows); }

    synchronized void clear() { orders.clear(); }
}
