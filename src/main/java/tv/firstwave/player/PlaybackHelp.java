/*
 * Converts a media3 playback error into a Problem, choosing by the first HTTP status found in the
 * error's cause chain and otherwise by the playback error code. show presents that Problem as a
 * dialog with back, optional retry and report buttons. confirmReport builds the report payload,
 * asks for consent, sends it on a.io through send, and shows the outcome back on the UI thread.
 * All paths except Try again end by running the close callback.
 */
package tv.firstwave.player;

import android.app.AlertDialog;
import android.os.Build;
import android.widget.Toast;

import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Turns playback errors into user advice and optional diagnostic reports. */
final class PlaybackHelp {
  /**
   * category is the label sent in reports, title and advice are shown to the user, and retry
   * decides whether a Try again button appears.
   */
  static final class Problem {
    final String category;
    final String title;
    final String advice;
    final int errorCode;
    final int httpStatus;
    final boolean retry;

    Problem(String category, String title, String advice, int errorCode,
        int httpStatus, boolean retry) {
      this.category = category;
      this.title = title;
      this.advice = advice;
      this.errorCode = errorCode;
      this.httpStatus = httpStatus;
      this.retry = retry;
    }
  }

  private PlaybackHelp() { }

  static Problem describe(PlaybackException error) {
    int status = 0;
    Throwable cause = error;
    // An identity-based set makes cycle detection compare exception objects, not their equals().
    Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    // Follow the cause chain, stopping at cycles, to find an HTTP status.
    while (cause != null && seen.add(cause)) {
      if (cause instanceof HttpDataSource.InvalidResponseCodeException invalid) {
        // The outermost exception carrying a response code wins.
        status = invalid.responseCode;
        break;
      }
      cause = cause.getCause();
    }
    int code = error.errorCode;
    // Status branches are checked before error-code branches. A status of 0 means none was found
    // and matches none of them.
    if (status == 401 || status == 403) {
      return new Problem("provider_rejected", "Provider declined playback",
          "Check your provider subscription and connection allowance. If another channel works, "
              + "this title may be restricted. Your saved login has not been changed.",
          code, status, false);
    }
    if (status == 404 || status == 410) {
      return new Problem("missing_stream", "This stream is unavailable",
          "The provider could not find this stream. Try another title or refresh the playlist "
              + "in Settings.", code, status, false);
    }
    if (status == 429) {
      return new Problem("provider_busy", "Provider is busy",
          "Wait a moment and close any other streams using this provider account, then try again.",
          code, status, true);
    }
    if (status >= 500 && status <= 599) {
      return new Problem("provider_unavailable", "Provider is not responding normally",
          "Try another channel or wait a moment before retrying. This can be a temporary provider "
              + "problem.", code, status, true);
    }
    if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
      return new Problem("connection", "Could not reach the stream",
          "Check this device\u2019s Wi-Fi or Ethernet connection. If other apps work, the provider "
              + "may be unreachable.", code, status, true);
    }
    if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
        || code == PlaybackException.ERROR_CODE_TIMEOUT) {
      return new Problem("timeout", "The connection took too long",
          "Check your connection, then try again. A slow or unavailable provider can also cause this.",
          code, status, true);
    }
    // In media3, codes 3000 to 4999 are the parsing (3xxx) and decoding (4xxx) groups, and none of
    // them is offered a retry.
    if (code >= 3000 && code < 5000) {
      return new Problem("format", "This format could not be played",
          "Try another version of this title or channel. Its video, audio or stream format may "
              + "not be supported by this device.", code, status, false);
    }
    // Any other error is treated as retryable.
    return new Problem("playback", "Playback stopped",
        "Try again or choose another title. If the problem continues, you can send a short "
            + "diagnostic report.", code, status, true);
  }

  /** Builds the diagnostic report payload. */
  static JSONObject report(MainActivity a, Problem problem) throws JSONException {
    // The dnsRevision value is clamped to zero or more, and the model string passes through
    // safeModel.
    return new JSONObject()
        .put("category", problem.category)
        .put("errorCode", problem.errorCode)
        .put("httpStatus", problem.httpStatus)
        .put("appVersion", "0.3.4-mobile-preview")
        .put("deviceModel", safeModel(Build.MODEL))
        .put("androidApi", Build.VERSION.SDK_INT)
        .put("dnsRevision", Math.max(0L, a.config.optLong("dnsRevision", 0)))
        .put("playback", a.lastPlaybackKind);
  }

  /**
   * Strips every character except letters, digits, space, dot, underscore, parentheses and hyphen,
   * then truncates to 80. Null or an all-stripped value becomes "Unknown", e.g. "Pixel 7™" gives
   * "Pixel 7".
   */
  static String safeModel(String value) {
    String cleaned = value == null ? "Unknown" : value.replaceAll("[^A-Za-z0-9 ._()-]", "");
    return cleaned.isEmpty() ? "Unknown" : cleaned.substring(0, Math.min(80, cleaned.length()));
  }

  static void show(MainActivity a, Problem problem, Runnable retry, Runnable close) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(a)
        .setTitle(problem.title)
        .setMessage(problem.advice)
        .setNegativeButton("Back", (d, w) -> close.run())
        .setOnCancelListener(d -> close.run());
    // Try again runs retry without running close.
    if (problem.retry) dialog.setPositiveButton("Try again", (d, w) -> retry.run());
    if (!"https://support.example/player".isEmpty()) {
      dialog.setNeutralButton("Send report", (d, w) -> confirmReport(a, problem, close));
    }
    dialog.show();
  }

  static void confirmReport(MainActivity a, Problem problem, Runnable close) {
    final JSONObject report;
    // If the payload cannot be built, close runs and no confirmation dialog appears.
    try { report = report(a, problem); }
    catch (JSONException ignored) { close.run(); return; }
    new AlertDialog.Builder(a)
        .setTitle("Send a playback report?")
        .setMessage("Send the issue type, app version, device model, Android version and DNS "
            + "version to Sidekick support. Channel and movie names, provider addresses, "
            + "usernames and passwords are excluded.\n\n"
            + problem.title + "\n0.3.4-mobile-preview \u00b7 " + safeModel(Build.MODEL))
        .setNegativeButton("Cancel", (d, w) -> close.run())
        .setOnCancelListener(d -> close.run())
        .setPositiveButton("Send report", (d, w) -> {
          Toast.makeText(a, "Sending report\u2026", Toast.LENGTH_SHORT).show();
          // The network call runs on a.io. Any failure leaves the reference empty, which selects
          // the "not sent" dialog.
          a.io.execute(() -> {
            String reference = "";
            try { reference = send("https://support.example/player/api/support/report", report); }
            catch (Exception ignored) { }
            // An effectively final copy so the UI lambda can capture it.
            String sent = reference;
            a.ui(() -> new AlertDialog.Builder(a)
                .setTitle(sent.isEmpty() ? "Report was not sent" : "Report sent")
                .setMessage(sent.isEmpty()
                    ? "Check your connection and try again later. No saved login or settings were changed."
                    : "Your support reference is " + sent + ". Share it with your administrator when asking for help.")
                .setPositiveButton("Done", (dd, ww) -> close.run())
                .setOnCancelListener(dd -> close.run())
                .show());
          });
        }).show();
  }

  static String send(String endpoint, JSONObject report) throws Exception {
    URL url = new URL(endpoint);
    // Rejects non-HTTPS endpoints and URLs carrying user info before any connection opens.
    // Redirects are not followed, so only this exact host answers.
    if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) throw new IOException();
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(false);
    c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "application/json");
    c.setDoOutput(true);
    byte[] body = report.toString().getBytes(StandardCharsets.UTF_8);
    // Fixed-length streaming sends the exact body size instead of buffering it for a length
    // header.
    c.setFixedLengthStreamingMode(body.length);
    try {
      try (OutputStream out = c.getOutputStream()) { out.write(body); }
      // Any status other than 200 is treated as failure.
      if (c.getResponseCode() != 200) throw new IOException();
      try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1;) {
          out.write(buffer, 0, n);
          // Checked after each chunk, so at most 1024 bytes beyond the 8 KiB cap are read before
          // giving up.
          if (out.size() > 8 * 1024) throw new IOException();
        }
        String reference = new JSONObject(out.toString("UTF-8")).optString("reference");
        // Only a reference of exactly twelve uppercase hexadecimal characters is accepted and
        // shown to the user.
        if (!reference.matches("[A-F0-9]{12}")) throw new IOException();
        return reference;
      }
    } finally { c.disconnect(); }
  }
}
