package com.melnodor.sb.sbd.net;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

/**
 * A pool of NIO selectors. A connection thread takes one to wait for more data on its own channel
 * and gives it back when it is done; at most {@code size} idle selectors are kept open.
 */
public class SelectorCache {

    /**
     * A selector and the channel keys registered with it. {@link #register(SelectableChannel, int,
     * Object)} may be called from any thread; the registration is applied by the thread that
     * selects.
     */
    public class Selector {
        private final java.nio.channels.Selector selector;
        private final Object guard = new Object();

        Selector() throws IOException {
            selector = java.nio.channels.Selector.open();
        }

        public SelectionKey register(SelectableChannel channel, int ops) throws IOException {
            return register(channel, ops, null);
        }

        public SelectionKey register(SelectableChannel channel, int ops, Object attachment) throws IOException {
            synchronized (guard) {
                selector.wakeup();
                return channel.register(selector, ops, attachment);
            }
        }

        public int select(long timeout) throws IOException {
            synchronized (guard) {
                // waits while another thread is registering a channel
            }
            return selector.select(timeout);
        }

        public Set<SelectionKey> selectedKeys() {
            return selector.selectedKeys();
        }

        public int totalKeys() {
            return selector.keys().size();
        }

        public void wakeup() {
            selector.wakeup();
        }

        /**
         * Cancels every key and returns the selector to the cache, or closes it if the cache is
         * full or the selector can no longer be used.
         */
        public void release() {
            try {
                for (SelectionKey key : selector.keys()) {
                    key.cancel();
                }
                // flushes the cancelled keys, so a channel can be registered again later
                selector.selectNow();
                synchronized (idle) {
                    if (idle.size() < size) {
                        idle.push(this);
                        return;
                    }
                }
            } catch (IOException e) {
                // not reusable; closed below
            }
            close();
        }

        public void close() {
            try {
                selector.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    private final Deque<Selector> idle = new ArrayDeque<Selector>();
    private final int size;

    public SelectorCache(int size) {
        this.size = size;
    }

    /** @return an idle selector, or a new one if none is idle */
    public Selector get() throws IOException {
        synchronized (idle) {
            if (!idle.isEmpty()) {
                return idle.pop();
            }
        }
        return new Selector();
    }

    /** A selector that is not taken from or returned to the cache. */
    public Selector newSelector() throws IOException {
        return new Selector();
    }

    /** Closes every idle selector. */
    public void clear() {
        synchronized (idle) {
            for (Selector s : idle) {
                s.close();
            }
            idle.clear();
        }
    }
}
