// Stand-in for the RFA Java client: the library context, counted initialize/uninitialize.
package com.reuters.rfa.common;

import java.util.concurrent.atomic.AtomicInteger;

public final class Context {
    private static final AtomicInteger COUNT = new AtomicInteger();

    private Context() {
    }

    public static void initialize() {
        COUNT.incrementAndGet();
    }

    public static void uninitialize() {
        COUNT.updateAndGet(n -> Math.max(0, n - 1));
    }
}
