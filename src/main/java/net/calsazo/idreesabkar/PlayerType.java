package net.calsazo.idreesabkar;

/**
 * How an episode that is not cached yet is played. The names are stored in the preferences
 * ("DEFAULT_PLAY_MODE"), so they must not change.
 */
public enum PlayerType {
    /** Stream the remote episode. */
    STREAM,
    /** Download it first, then play it from the cache. */
    DOWNLOAD
}
