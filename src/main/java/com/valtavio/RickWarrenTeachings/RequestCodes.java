/*
 * Hands out request codes from one shared atomic counter, so concurrent callers each get a
 * different value.
 */
package com.valtavio.RickWarrenTeachings;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call.
 */
public final class RequestCodes {

    /**
     * The seed keeps only the low 30 bits of the clock, so it starts non-negative and varies
     * between runs.
     */
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private RequestCodes() {
    }

    static int nextCode() {
        // Masking the sign bit keeps codes non-negative even after the counter passes
        // Integer.MAX_VALUE and wraps.
        return next.getAndIncrement() & 0x7fffffff;
    }
}
