/*
 * Hands out request codes from one process-wide atomic counter, so concurrent callers get distinct
 * values.
 */
package net.calsazo.idreesabkar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, new on every call so that intents differing only in their
 * extras do not replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // The first call returns 1. After Integer.MAX_VALUE the count wraps to negative values.
        return LAST.incrementAndGet();
    }
}
