package tv.firstwave.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Loads images off the main thread into a memory cache bounded in bytes and calls back on the main
 * thread. Through prepared browsing while it is active, else straight from the URL.
 */
final class ArtworkCache {
    final MainActivity a;
    final ExecutorService loader = CatalogLoader.pool(2);
    final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
            (int) Math.min(32L << 20, Runtime.getRuntime().maxMemory() / 8)) {
        @Override protected int sizeOf(String url, Bitmap bitmap) { return bitmap.getByteCount(); }
    };
    /** Callbacks waiting for a URL in flight; touched on the main thread only. */
    final Map<String, List<Runnable>> waiting = new HashMap<>();

    ArtworkCache(MainActivity activity) { a = activity; }

    Bitmap get(String url) { return memory.get(url); }

    void request(String url, Runnable done) {
        if (url == null || url.isEmpty()) return;
        if (memory.get(url) != null) { done.run(); return; }
        List<Runnable> callbacks = waiting.get(url);
        if (callbacks != null) { callbacks.add(done); return; }
        callbacks = new ArrayList<>();
        callbacks.add(done);
        waiting.put(url, callbacks);
        try {
            loader.execute(() -> {
                Bitmap bitmap = null;
                try {
                    byte[] bytes = a.prepared != null && a.prepared.active()
                            ? a.prepared.artwork(url, 240, 360) : a.download(url);
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (Exception ignored) { }
                Bitmap loaded = bitmap;
                a.ui(() -> {
                    List<Runnable> ready = waiting.remove(url);
                    if (loaded == null || ready == null) return;
                    memory.put(url, loaded);
                    for (Runnable run : ready) run.run();
                });
            });
        } catch (RejectedExecutionException closed) { waiting.remove(url); }
    }

    void close() {
        loader.shutdownNow();
        memory.evictAll();
    }
}
