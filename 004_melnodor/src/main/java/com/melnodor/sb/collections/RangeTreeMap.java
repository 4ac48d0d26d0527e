/*
 * Keeps each mapping in one Node that is both key and value of a TreeMap, ordered by the caller's
 * comparator through NodeComparator, so a node found by lookup is the stored one and can take a
 * new value or key in place. Lookups, put and remove search with a throwaway Node around the key.
 * Range iteration starts a TreeMap view at a Probe, which sorts just outside the keys equal to its
 * bound, and checks the far bound on each node as it is read. Key set, values and entry set are
 * live views over the same tree, and their iterators remove through it.
 */
package com.melnodor.sb.collections;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A map ordered by a comparator, with range iteration in both directions and entries whose key
 * can be replaced in place by an equivalent key ({@link MutableEntryMap.Entry#setKey}). Keys and
 * values are held in one node per mapping; the tree orders the nodes by their keys.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class RangeTreeMap implements Serializable {

    private static final long serialVersionUID = -5012719313981155520L;

    /** One mapping; also the tree key of the mapping. */
    private static class Node implements MutableEntryMap.Entry, Serializable {
        private static final long serialVersionUID = 1L;
        Object key;
        Object value;

        Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public Object getKey() {
            return key;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public Object setValue(Object v) {
            Object old = value;
            value = v;
            return old;
        }

        @Override
        public void setKey(Object key) {
            // The node's place in the tree depends on its key, so the new key must compare equal
            // to the old one under the map's comparator, or later lookups can miss the node.
            this.key = key;
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    /**
     * A bound of a range: it sorts before (lower bound) or after (upper bound) every key its
     * comparator finds equal to the bound value.
     */
    private static final class Probe extends Node {
        private static final long serialVersionUID = 1L;
        final Comparator comparator;
        /**
         * -1 for a lower bound and 1 for an upper one; it replaces a zero result, so a probe never
         * compares equal to a stored key.
         */
        final int tie;

        Probe(Comparator comparator, Object bound, int tie) {
            super(bound, null);
            this.comparator = comparator;
            this.tie = tie;
        }

        /**
         * Example: stored keys 3, 5, 7 and lower bound 5 with tie -1: comparing 5 with 5 gives 0,
         * which becomes -1, so the probe sorts between 3 and 5.
         */
        int compareTo(Object otherKey) {
            int c = comparator.compare(key, otherKey);
            return c == 0 ? tie : c;
        }
    }

    private final Comparator comparator;
    private final TreeMap<Node, Node> tree;

    public RangeTreeMap(final Comparator<?> comparator) {
        this.comparator = comparator;
        // The tree compares nodes, not raw keys; NodeComparator unwraps them or defers to a probe.
        this.tree = new TreeMap<>(new NodeComparator(comparator));
    }

    private static final class NodeComparator implements Comparator<Node>, Serializable {
        private static final long serialVersionUID = 1L;
        private final Comparator comparator;

        NodeComparator(Comparator comparator) {
            this.comparator = comparator;
        }

        @Override
        public int compare(Node a, Node b) {
            if (a instanceof Probe) {
                return ((Probe) a).compareTo(b.key);
            }
            if (b instanceof Probe) {
                // When the probe is the second argument the result is negated, so the order stays
                // antisymmetric.
                return -((Probe) b).compareTo(a.key);
            }
            return comparator.compare(a.key, b.key);
        }
    }

    public Comparator<?> comparator() {
        return comparator;
    }

    public int size() {
        return tree.size();
    }

    public boolean isEmpty() {
        return tree.isEmpty();
    }

    public Object get(Object key) {
        // Only the key of the lookup node is compared, so its null value does not matter.
        Node n = tree.get(new Node(key, null));
        return n == null ? null : n.value;
    }

    /** The mapping of a key, or null. */
    public MutableEntryMap.Entry getEntry(Object key) {
        return tree.get(new Node(key, null));
    }

    /** Maps a key; an existing mapping keeps its key and gets the new value. */
    public Object put(Object key, Object value) {
        Node probe = new Node(key, value);
        Node n = tree.get(probe);
        if (n != null) {
            return n.setValue(value);
        }
        // A new mapping stores the same node as tree key and value, so getEntry later returns this
        // node.
        tree.put(probe, probe);
        return null;
    }

    public Object remove(Object key) {
        // TreeMap.remove returns the stored node, which carries the removed value.
        Node n = tree.remove(new Node(key, null));
        return n == null ? null : n.value;
    }

    public void clear() {
        tree.clear();
    }

    public ReversibleSet reversibleKeySet() {
        return new KeySet();
    }

    public java.util.Set keySet() {
        return new KeySet();
    }

    public ReversibleCollection reversibleValues() {
        return new Values(tree);
    }

    public java.util.Collection values() {
        return new Values(tree);
    }

    public java.util.Set entrySet() {
        return new AbstractSet() {
            @Override
            public Iterator iterator() {
                // The tree's keys are the nodes, which implement the entry interface, so they
                // serve directly as entries and removing through this iterator removes the
                // mapping.
                return tree.keySet().iterator();
            }

            @Override
            public int size() {
                return tree.size();
            }
        };
    }

    /**
     * Iterates the values whose keys lie between {@code min} and {@code max}, both included, as
     * the bound comparators see it (a comparator of a key prefix bounds by that prefix). A null
     * comparator leaves that end open.
     *
     * @param forward ascending if true, else descending
     */
    public Iterator rangeIterator(boolean forward, Comparator<?> minComparator, Object min,
                                  Comparator<?> maxComparator, Object max) {
        final Comparator lowCmp = minComparator;
        final Comparator highCmp = maxComparator;
        Iterator<Node> nodes;
        if (forward) {
            // The lower probe sorts before every key equal to min, so the tail view starts at the
            // first such key; with keys 1 to 5 and min 2 it yields 2, 3, 4, 5. The inclusive flag
            // has no effect, as the probe equals no key.
            nodes = (lowCmp == null ? tree : tree.tailMap(new Probe(lowCmp, min, -1), true)).keySet().iterator();
        } else {
            // Mirror image: the upper probe sorts after keys equal to max, so descending starts at
            // the last of them.
            nodes = (highCmp == null ? tree : tree.headMap(new Probe(highCmp, max, 1), true)).descendingKeySet().iterator();
        }
        // The far end is checked row by row: a bound's key may have fields unset (null), so two
        // bounds are never compared with each other.
        final Comparator stopCmp = forward ? highCmp : lowCmp;
        final Object stop = forward ? max : min;
        // The sign folds both directions into one test: forward keeps keys with compare(key, max)
        // <= 0, backward keeps those with compare(key, min) >= 0. Continuing the example with max
        // 4, key 5 compares above 4 and iteration ends after 4.
        final int sign = forward ? 1 : -1;
        final Iterator<Node> source = nodes;
        Iterator<Node> bounded = stopCmp == null ? source : new Iterator<Node>() {
            private Iterator<Node> it = source;
            private Node next;
            private Node last;
            // True when hasNext has already pulled a node from it beyond the one last returned, so
            // it.remove() would remove the wrong node.
            private boolean ahead;
            // Set once a node past the bound is read; that node is dropped and the source is not
            // read again.
            private boolean done;

            @Override
            public boolean hasNext() {
                if (next == null && !done && it.hasNext()) {
                    Node n = it.next();
                    ahead = true;
                    if (sign * stopCmp.compare(n.key, stop) <= 0) {
                        next = n;
                    } else {
                        // keys are in order: every later one is past the bound too
                        done = true;
                    }
                }
                return next != null;
            }

            @Override
            public Node next() {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                Node n = next;
                next = null;
                last = n;
                ahead = false;
                return n;
            }

            @Override
            public void remove() {
                // Without lookahead the source iterator's current node is the one last returned,
                // so its own remove applies.
                if (!ahead) {
                    it.remove();
                    return;
                }
                if (last == null) {
                    throw new IllegalStateException();
                }
                // With lookahead the node is removed from the tree directly; TreeMap iterators are
                // fail-fast, so a fresh iterator is opened at the pending node, inclusive, and
                // next is cleared so hasNext reads it again and rechecks the bound. Clearing last
                // makes a second remove throw.
                tree.remove(last);
                last = null;
                if (next != null) {
                    it = sign > 0 ? tree.tailMap(next, true).keySet().iterator()
                            : tree.headMap(next, true).descendingKeySet().iterator();
                    next = null;
                }
            }
        };
        // Removing through the returned iterator goes to the bounded iterator's remove, so it
        // keeps the lookahead handling.
        return valueIterator(bounded);
    }

    private static Iterator valueIterator(final Iterator<Node> nodes) {
        return new Iterator() {
            @Override
            public boolean hasNext() {
                return nodes.hasNext();
            }

            @Override
            public Object next() {
                return nodes.next().value;
            }

            @Override
            public void remove() {
                nodes.remove();
            }
        };
    }

    private static Iterator keyIterator(final Iterator<Node> nodes) {
        return new Iterator() {
            @Override
            public boolean hasNext() {
                return nodes.hasNext();
            }

            @Override
            public Object next() {
                return nodes.next().key;
            }

            @Override
            public void remove() {
                nodes.remove();
            }
        };
    }

    // An inner class reading this map's tree, unlike Values, which is handed the tree.
    private final class KeySet extends AbstractSet implements ReversibleSet {
        @Override
        public Iterator iterator() {
            return keyIterator(tree.keySet().iterator());
        }

        @Override
        public Iterator reverseIterator() {
            return keyIterator(tree.descendingKeySet().iterator());
        }

        @Override
        public int size() {
            return tree.size();
        }

        @Override
        public boolean contains(Object o) {
            // Membership is decided by the map's comparator through a wrapper node, not by equals
            // on keys.
            return tree.containsKey(new Node(o, null));
        }

        @Override
        public boolean remove(Object o) {
            return tree.remove(new Node(o, null)) != null;
        }
    }

    private static final class Values extends AbstractCollection implements ReversibleCollection {
        private final TreeMap<Node, Node> tree;

        Values(TreeMap<Node, Node> tree) {
            this.tree = tree;
        }

        @Override
        public Iterator iterator() {
            return valueIterator(tree.keySet().iterator());
        }

        @Override
        public Iterator reverseIterator() {
            return valueIterator(tree.descendingKeySet().iterator());
        }

        @Override
        public int size() {
            return tree.size();
        }
    }

    @Override
    public String toString() {
        // Nodes print as key=value, so this lists the mappings in key order.
        return "RangeTreeMap" + tree.keySet();
    }
}
