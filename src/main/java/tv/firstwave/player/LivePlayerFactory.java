/*
 * Builds the ExoPlayer for live playback from the application context. It uses renderers that
 * prefer hardware decoders and may fall back to others, a track selector with tunneling off and no
 * audio channel cap, an HTTP source carrying the activity's user agent, and ExoPlayer's default
 * buffer sizes.
 */
package tv.firstwave.player;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class LivePlayerFactory {
    static ExoPlayer create(MainActivity activity) {
        Context application = activity.getApplicationContext();
        // Decoder fallback lets a decoder that fails be replaced by the next in the list, so the
        // order from hardwareFirst decides which is tried first.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(application)
                .setEnableDecoderFallback(true)
                .setMediaCodecSelector((mimeType, requiresSecureDecoder, requiresTunnelingDecoder) ->
                        hardwareFirst(MediaCodecSelector.DEFAULT.getDecoderInfos(
                                mimeType, requiresSecureDecoder, requiresTunnelingDecoder)));
        DefaultTrackSelector tracks = new DefaultTrackSelector(application);
        tracks.setParameters(tracks.buildUponParameters().setTunnelingEnabled(false)
                .setMaxAudioChannelCount(Integer.MAX_VALUE));
        // Redirects may switch between http and https; a connection may take 15 s and each read 20
        // s before it fails.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent(activity.userAgent())
                .setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
        ExoPlayer player = new ExoPlayer.Builder(application, renderers)
                .setTrackSelector(tracks)
                .setLoadControl(loadControl())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        new DefaultDataSource.Factory(application, http)))
                .build();
        // The true argument has the player manage audio focus; noisy handling pauses playback when
        // output becomes noisy, such as when headphones are unplugged.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        player.setHandleAudioBecomingNoisy(true);
        return player;
    }

    /**
     * Spells out ExoPlayer's default buffer durations.
     */
    static DefaultLoadControl loadControl() {
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS,
                        DefaultLoadControl.DEFAULT_MAX_BUFFER_MS,
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                        DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .build();
    }

    /**
     * Copies the list and sorts hardware-accelerated decoders first; the sort is stable, so
     * [software A, hardware B, software C] becomes [B, A, C], and the input list is left
     * untouched.
     */
    static List<MediaCodecInfo> hardwareFirst(List<MediaCodecInfo> decoders) {
        List<MediaCodecInfo> ordered = new ArrayList<>(decoders);
        ordered.sort(Comparator.comparingInt(decoder -> decoder.hardwareAccelerated ? 0 : 1));
        return ordered;
    }

    private LivePlayerFactory() {
    }
}
