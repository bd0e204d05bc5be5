/*
 * Hands each caller the next value of one atomic counter, starting at 1, so concurrent calls get
 * different codes until the counter overflows.
 */
package com.Talvirex.duetrhomairamaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, unique in the process, for PendingIntents.
 */
final class RequestIds {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestIds() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
