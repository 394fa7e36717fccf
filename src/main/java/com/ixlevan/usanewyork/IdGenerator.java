/*
 * Keeps a process-wide counter that returns 1, 2, 3 and so on. The atomic increment ensures
 * concurrent callers never share an id.
 */
package com.ixlevan.usanewyork;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that PendingIntents differing only in their extras stay apart.
 */
final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator()
    {
    }

    /**
     * Returns a new id on every call.
     */
    static int next()
    {
        return lastId.incrementAndGet();
    }
}
