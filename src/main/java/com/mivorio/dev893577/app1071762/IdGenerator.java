/*
 * Counts up from 1 with an AtomicInteger, so callers on any thread get distinct ids until the int
 * overflows to negative after 2^31 - 1 calls.
 */
package com.mivorio.dev893577.app1071762;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that are unique while the process lives, e.g. request codes of PendingIntents. */
public final class IdGenerator {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT_ID.getAndIncrement();
    }
}
