/*
 * Chooses the player user agent: the trimmed playlist value when it is non-blank, otherwise the
 * general one. A blank value or either of two listed values is replaced by defaultValue().
 */
package tv.firstwave.player;

final class PlayerUserAgent {
  private PlayerUserAgent() { }

  static String defaultValue() { return "SidekickPlayer/0.3.4-mobile-preview"; }

  static String resolve(String playlist, String general) {
    String c = clean(playlist);
    return normalize(c.isEmpty() ? general : c);
  }

  static String normalize(String value) {
    String c = clean(value);
    return c.isEmpty() || c.equals("FirstWaveTV/0.11") || c.equals("FirstWave")
        ? defaultValue() : c;
  }

  private static String clean(String value) {
    return value == null ? "" : value.trim();
  }
}
