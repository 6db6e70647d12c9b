/*
 * Holds the counts and song title parsed from a stream's status page. The fields are
 * package-private so the parser fills them directly, and counts it never sets stay 0.
 */
package net.calsazo.idreesabkar;

/**
 * A live stream's status as its server reports it.
 */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    /** 0 when the stream is offline. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /** The current song title. */
    String description = "";

    /** The shared "no info" instance, recognised by identity. */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getDescription() {
        return description;
    }
}
