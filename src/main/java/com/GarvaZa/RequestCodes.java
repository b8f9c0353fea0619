/*
 * Issues request codes from one shared counter; getAndIncrement is atomic, so concurrent callers
 * get distinct codes.
 */
package com.GarvaZa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out fresh, increasing PendingIntent request codes, well above the screens' own fixed codes.
 */
public final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
