package com.torvevio.cheb.khaled.app.zrikaphone;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, distinct within the process.
 */
final class RequestCodeGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    /** A fresh request code on each call. */
    static int next() {
        return last.incrementAndGet();
    }
}
