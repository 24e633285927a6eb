/*
 * Hands out rising ints from one shared atomic counter, so calls from different threads get
 * distinct values.
 */
package com.mivorio.dev897117.app1034306;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so the PendingIntents of one
 * download, or of an earlier one, never replace each other.
 */
final class IdGenerator {

    /** Seeded from the clock, so codes do not repeat those of PendingIntents from an earlier process. */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    private IdGenerator() {
    }

    static int next() {
        // Codes may be negative: the seed keeps only the low 32 bits of the clock, and the counter
        // wraps past Integer.MAX_VALUE.
        return lastId.incrementAndGet();
    }
}
