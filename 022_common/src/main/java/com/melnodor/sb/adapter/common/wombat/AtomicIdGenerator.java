/*
 * Hands out increasing long ids from one shared counter; the first call returns 1.
 */
package com.melnodor.sb.adapter.common.wombat;

import java.util.concurrent.atomic.AtomicLong;

public class AtomicIdGenerator {
    private static AtomicLong id = new AtomicLong(0);

    public static long nextId() {
        return id.incrementAndGet();
    }
}
