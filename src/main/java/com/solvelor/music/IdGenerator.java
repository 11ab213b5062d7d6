package com.solvelor.music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, for PendingIntents.
 */
public final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
