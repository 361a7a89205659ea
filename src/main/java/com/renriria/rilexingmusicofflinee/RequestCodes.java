/*
 * Returns increasing codes from 1 via one atomic counter, distinct across threads.
 */
package com.renriria.rilexingmusicofflinee;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
