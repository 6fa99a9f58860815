/*
 * Keeps a still of the outgoing video on screen while the player switches channels, then hides it
 * once the new channel draws. change() can grab the current surface through a Capturer, shows the
 * bitmap in an ImageView laid over the PlayerView, and only then runs the tune callback. A
 * Scheduler timeout lets tuning go ahead if the grab stalls. The pending, held and waiting fields
 * link the calls: each request tunes at most once, late or superseded bitmaps are recycled, and
 * rendered() or clear() ends the wait and hides the overlay.
 */
package tv.firstwave.player;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

final class LiveChannelFrame {
    static final long CAPTURE_TIMEOUT_MS = 200L;
    /**
     * Width cap for captured frames; captureSurface also caps height at 960, so a 1920x1080
     * surface becomes 640x360.
     */
    static final int MAX_FRAME_WIDTH = 640;

    final PlayerView view;
    final ImageView image;
    private final Capturer capturer;
    private final Scheduler scheduler;
    /**
     * The request still awaiting a bitmap or its timeout; it is compared by identity, so callbacks
     * from older requests count as stale.
     */
    private Pending pending;
    /**
     * The bitmap shown in the overlay; while it is set, change() keeps it and tunes at once, and
     * discard() never recycles it.
     */
    private Bitmap held;
    /**
     * True from change() until clear(); completions arriving after clear() only discard their
     * bitmap.
     */
    private boolean waiting;

    LiveChannelFrame(PlayerView view) {
        this(view, LiveChannelFrame::captureSurface, new MainScheduler());
    }

    /**
     * Capturer and scheduler are injectable; the one-argument constructor uses captureSurface and
     * the main looper. The overlay starts hidden, ignores focus, clicks and accessibility, and
     * goes into the player's overlay frame when there is one, else straight into the PlayerView.
     */
    LiveChannelFrame(PlayerView view, Capturer capturer, Scheduler scheduler) {
        this.view = view;
        this.capturer = capturer;
        this.scheduler = scheduler;
        image = new ImageView(view.getContext());
        image.setBackgroundColor(Color.BLACK);
        image.setFocusable(false);
        image.setClickable(false);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        image.setVisibility(View.GONE);
        syncScale();
        FrameLayout overlay = view.getOverlayFrameLayout();
        (overlay != null ? overlay : view).addView(image,
                new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    void change(boolean capture, Runnable tune) {
        // Dropping the earlier request and its timeout means a superseded change never runs its
        // tune.
        cancelPending();
        waiting = true;
        syncScale();
        // With a frame already shown from an earlier change, or with no capture asked for, tuning
        // goes ahead without waiting.
        if (held != null || !capture) {
            tune.run();
            return;
        }
        Pending request = new Pending(tune);
        pending = request;
        // Timeout and capture both finish through complete(), so whichever comes first tunes and
        // the other is discarded.
        request.timeout = () -> complete(request, null);
        scheduler.postDelayed(request.timeout, CAPTURE_TIMEOUT_MS);
        try {
            capturer.capture(view, bitmap -> complete(request, bitmap));
        } catch (RuntimeException e) {
            // If the capturer throws before answering, tune without a frame; if it has already
            // answered, pending is no longer this request and the exception propagates.
            if (pending == request) complete(request, null);
            else throw e;
        }
    }

    private void complete(Pending request, Bitmap bitmap) {
        // Stale means a newer change() or a clear() came first; the bitmap is recycled and tune is
        // not run.
        if (pending != request || !waiting) {
            discard(bitmap);
            return;
        }
        scheduler.remove(request.timeout);
        pending = null;
        // A null or recycled bitmap leaves the overlay as it was, but tuning still happens.
        if (bitmap != null && !bitmap.isRecycled()) {
            held = bitmap;
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
        }
        request.tune.run();
    }

    void rendered() {
        clear();
    }

    void clear() {
        cancelPending();
        waiting = false;
        image.setVisibility(View.GONE);
        image.setImageDrawable(null);
        held = null;
    }

    private void cancelPending() {
        if (pending != null) scheduler.remove(pending.timeout);
        pending = null;
    }

    private void discard(Bitmap bitmap) {
        if (bitmap != null && bitmap != held && !bitmap.isRecycled()) bitmap.recycle();
    }

    /**
     * Fill stretches the frame, zoom crops it, and any other mode fits it inside.
     */
    void syncScale() {
        int resize = view.getResizeMode();
        image.setScaleType(resize == AspectRatioFrameLayout.RESIZE_MODE_FILL ? ImageView.ScaleType.FIT_XY
                : resize == AspectRatioFrameLayout.RESIZE_MODE_ZOOM ? ImageView.ScaleType.CENTER_CROP
                : ImageView.ScaleType.FIT_CENTER);
    }

    private static void captureSurface(PlayerView view, Result result) {
        View surface = view.getVideoSurfaceView();
        if (surface == null || surface.getWidth() <= 0 || surface.getHeight() <= 0
                || !(surface instanceof SurfaceView || surface instanceof TextureView)) {
            result.complete(null);
            return;
        }
        // The scale never exceeds 1, so small surfaces are copied at full size.
        double scale = Math.min(1d, Math.min(
                MAX_FRAME_WIDTH / (double) surface.getWidth(),
                960d / surface.getHeight()));
        Bitmap copy;
        try {
            copy = Bitmap.createBitmap(Math.max(1, (int) Math.round(surface.getWidth() * scale)),
                    Math.max(1, (int) Math.round(surface.getHeight() * scale)),
                    Bitmap.Config.ARGB_8888);
        } catch (RuntimeException | OutOfMemoryError e) {
            result.complete(null);
            return;
        }
        // PixelCopy is asynchronous; its callback arrives on the main looper, and the bitmap is
        // recycled on any failure.
        if (surface instanceof SurfaceView surfaceView) {
            try {
                PixelCopy.request(surfaceView, copy, status -> {
                    if (status == PixelCopy.SUCCESS) result.complete(copy);
                    else {
                        copy.recycle();
                        result.complete(null);
                    }
                }, new Handler(Looper.getMainLooper()));
            } catch (RuntimeException e) {
                copy.recycle();
                result.complete(null);
            }
            return;
        }
        Bitmap texture;
        try {
            texture = ((TextureView) surface).getBitmap(copy);
        } catch (RuntimeException e) {
            copy.recycle();
            result.complete(null);
            return;
        }
        // If a different bitmap comes back, the unused buffer is recycled.
        if (texture != copy) copy.recycle();
        result.complete(texture);
    }

    interface Capturer {
        void capture(PlayerView view, Result result);
    }

    interface Result {
        void complete(Bitmap bitmap);
    }

    interface Scheduler {
        void postDelayed(Runnable task, long delayMillis);
        void remove(Runnable task);
    }

    private static final class Pending {
        final Runnable tune;
        Runnable timeout;

        Pending(Runnable tune) {
            this.tune = tune;
        }
    }

    private static final class MainScheduler implements Scheduler {
        final Handler handler = new Handler(Looper.getMainLooper());

        public void postDelayed(Runnable task, long delayMillis) {
            handler.postDelayed(task, delayMillis);
        }

        public void remove(Runnable task) {
            handler.removeCallbacks(task);
        }
    }
}
