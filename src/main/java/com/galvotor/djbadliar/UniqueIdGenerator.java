/*
 * Issues process-wide ids from a shared atomic counter. The first id is 1.
 */
package com.galvotor.djbadliar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are distinct within the process, such as PendingIntent request codes.
 */
public final class UniqueIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private UniqueIdGenerator() {
    }

    public static int next() {
        // The atomic increment means two threads calling at once never receive the same id.
        return lastId.incrementAndGet();
    }
}
