/*
 * Caches artwork bytes as files in one cache subfolder, each named by a digest of account, URL and
 * size. read returns null on a miss or any error, and write ignores failures, so callers can treat
 * a null as a reason to fetch again.
 */
package tv.firstwave.player;

import java.io.File;
import java.nio.file.Files;

/** Artwork fetched through prepared browsing, kept on disk per account, URL and size bucket. */
final class PreparedArtworkStore {
    final File dir;

    PreparedArtworkStore(File cacheDir) { dir = new File(cacheDir, "prepared-artwork"); }

    File file(String account, String url, String size) throws Exception {
        return new File(dir, PreparedBrowse.digest(account + "|" + url + "|" + size));
    }

    byte[] read(String account, String url, String size) {
        try {
            File file = file(account, url, size);
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (Exception e) { return null; }
    }

    void write(String account, String url, String size, byte[] bytes) {
        try {
            dir.mkdirs();
            Files.write(file(account, url, size).toPath(), bytes);
        } catch (Exception ignored) { }
    }
}
