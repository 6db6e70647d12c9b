package net.calsazo.idreesabkar;

/**
 * Receives the tags of a file on the main thread.
 */
public interface InfoCallback {
    /** details is null when no tags could be read. */
    void onTrackInfo(TrackDetails details);
}
