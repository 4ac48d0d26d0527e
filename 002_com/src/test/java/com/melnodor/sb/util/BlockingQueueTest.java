/*
 * Exercises BlockingQueue ordering, its push and pop callbacks, closing and capacity. SizedQueue
 * keeps a running character count through the callbacks, which shows that push, pushFirst and both
 * forms of pop pass every value through them. The second test blocks a pusher on a full queue of
 * capacity 1 and frees it with a pop.
 */
package com.melnodor.sb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BlockingQueueTest {

    /** Counts the characters queued, as the server's tuple queue counts bytes. */
    static class SizedQueue extends BlockingQueue<String> {
        /**
         * Running total: pushCallback adds each value's length and popCallback subtracts it; both
         * return the value unchanged, so what is queued is not altered.
         */
        int chars;

        @Override
        protected String pushCallback(String value) {
            chars += value.length();
            return value;
        }

        @Override
        protected String popCallback(String value) {
            chars -= value.length();
            return value;
        }
    }

    @Test
    public void pushFirstJumpsTheQueueAndTheCallbacksSeeEveryObject() throws Exception {
        SizedQueue q = new SizedQueue();
        q.push("aa");
        q.push("bbb");
        q.pushFirst("c");
        // 2 + 3 + 1 = 6, so pushFirst also went through pushCallback.
        assertEquals(6, q.chars);
        assertEquals("c", q.pop());
        assertEquals("aa", q.pop(10L));
        // After popping "c" and "aa": 6 - 1 - 2 = 3.
        assertEquals(3, q.chars);
        assertEquals("bbb", q.pop());
        // A timed pop on an empty queue returns null after the wait instead of blocking.
        assertNull(q.pop(5L));
        assertEquals(0, q.chars);

        q.close();
        // A closed queue refuses the value with false, and the count stays 0, so the callback did
        // not run.
        assertFalse(q.pushFirst("d"));
        assertEquals(0, q.chars);
    }

    @Test(timeout = 10000)
    public void aFullBoundedQueueMakesPushWait() throws Exception {
        // Capacity 1, so a second push must wait.
        final BlockingQueue<String> q = new BlockingQueue<String>(1);
        q.push("a");
        Thread pusher = new Thread() {
            @Override
            public void run() {
                try {
                    q.push("b");
                } catch (InterruptedException e) {
                }
            }
        };
        pusher.start();
        // Gives the pusher 200 ms to block; a size of 1 afterwards shows that "b" was not added.
        pusher.join(200);
        assertEquals(1, q.size());
        assertEquals("a", q.pop());
        // Popping "a" frees the slot, so the pusher's push completes and its thread ends.
        pusher.join();
        assertEquals("b", q.pop());
    }
}
