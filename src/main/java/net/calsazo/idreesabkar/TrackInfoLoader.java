/*
 * Lets screens stop a running track-info lookup; cancel takes Future.cancel's parameter.
 */
package net.calsazo.idreesabkar;

/**
 * A running track-info lookup, kept by the screens so that they can cancel it.
 */
public interface TrackInfoLoader {
    boolean cancel(boolean mayInterruptIfRunning);
}
