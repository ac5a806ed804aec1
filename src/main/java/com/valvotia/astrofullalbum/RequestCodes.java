/*
 * Issues process-wide request codes, counting up from 1000 atomically so concurrent callers never
 * share one.
 */
package com.valvotia.astrofullalbum;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new request code on every call. */
public class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1000);

    public static int nextCode() {
        return next.getAndIncrement();
    }
}
