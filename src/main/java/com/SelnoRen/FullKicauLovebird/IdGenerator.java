/*
 * Seeds a shared counter from the clock's low 24 bits and increments it atomically, so concurrent
 * callers get distinct codes. For example, a seed of 1000 gives 1001 first.
 */
package com.SelnoRen.FullKicauLovebird;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFFF));

    private IdGenerator() {
    }

    public static int nextId() {
        return NEXT.incrementAndGet();
    }
}
