package tv.firstwave.player;

/** One programme of the guide; start and stop are epoch milliseconds. */
final class GuideProgram {
    final long start, stop;
    final String title, description;

    GuideProgram(long start, long stop, String title, String description) {
        this.start = start;
        this.stop = stop;
        this.title = title;
        this.description = description;
    }
}
