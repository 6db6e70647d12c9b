/*
 * Kinds of AudioItem source, parsed from the lower-case codes of the track type arrays.
 */
package net.calsazo.idreesabkar;

import java.util.Locale;

/**
 * Kind of an AudioItem. The track type arrays hold the lower-case codes ("asset", "local",
 * "remote", "live", "feed").
 */
public enum TrackType {
    /** Bundled, opened as Playlist.folder + "/" + uri from the assets. */
    ASSET,
    /** A file on the device. */
    LOCAL,
    /** A remote episode: downloadable and cachable. */
    REMOTE,
    /** A live stream. */
    LIVE,
    /** An RSS feed, expanded into its episodes by PlaylistExpander.addTracks. */
    FEED;

    public boolean isLive() {
        return this == LIVE;
    }

    /** Parses a code of a track types array. */
    static TrackType fromCode(String code) {
        // Surrounding spaces and case are ignored, e.g. " Remote" gives REMOTE. Locale.US keeps
        // the mapping independent of the device language. An unknown code makes valueOf throw
        // IllegalArgumentException.
        return valueOf(code.trim().toUpperCase(Locale.US));
    }
}
