/*
 * Hands out PendingIntent request codes counting up from 1000; the atomic getAndIncrement gives
 * each call a distinct code across threads.
 */
package com.bradator.garrysandhunewsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique request codes for PendingIntents; they start above the screens' own request codes (1-3, 50).
 */
final class RequestIdGenerator {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);

    private RequestIdGenerator() {
    }

    static int nextId() {
        return NEXT_ID.getAndIncrement();
    }
}
