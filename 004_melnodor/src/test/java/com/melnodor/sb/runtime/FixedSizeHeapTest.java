/*
 * Unit tests for runtime helpers: a bounded heap, a growable heap, SorterBase stability through a
 * sorter over int pairs compared against Arrays.sort, and great-circle distance.
 */
package com.melnodor.sb.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.expr.SorterBase;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class FixedSizeHeapTest {

    @Test
    public void fullHeapKeepsTheLargest() {
        // Capacity 3: push returns null while there is room and otherwise returns the value
        // dropped. After 5, 1, 9, pushing 7 drops the smallest, 1; pushing 0 returns 0 itself.
        // Pops then come out smallest first (5, 7, 9), then null once the heap is empty.
        FixedSizeHeap h = new FixedSizeHeap(3);
        assertNull(h.push(5));
        assertNull(h.push(1));
        assertNull(h.push(9));
        assertEquals(1, h.push(7));
        assertEquals(0, h.push(0));
        assertEquals(5, h.getTop());
        assertEquals(5, h.pop());
        assertEquals(7, h.pop());
        assertEquals(9, h.pop());
        assertNull(h.pop());
    }

    @Test
    public void variableSizedHeapGrows() {
        // Starts with capacity 1 and must grow to hold 10 values; top is the smallest (1) and
        // bottom the largest (10).
        VariableSizedHeap h = new VariableSizedHeap(1);
        for (int i = 10; i > 0; i--) {
            h.push(i);
        }
        assertEquals(10, h.size());
        assertEquals(1, h.getTop());
        assertEquals(10, h.getBottom());
    }

    /** Sorts an int array by swaps; pairs sort by their first value only, to check stability. */
    private static final class PairSorter extends SorterBase {
        /**
         * Each row is {key, original index}; only the key is compared, and the index shows whether
         * equal keys kept their order.
         */
        final int[][] a;

        PairSorter(int[][] a, boolean ascending) {
            super(ascending);
            this.a = a;
        }

        /**
         * Compares only the first element of rows l and r.
         */
        @Override
        public int compareImpl(int l, int r) throws EvalException {
            return Integer.compare(a[l][0], a[r][0]);
        }

        /**
         * Swaps whole rows, so each key keeps its index.
         */
        @Override
        public void swapImpl(int l, int r) {
            int[] t = a[l];
            a[l] = a[r];
            a[r] = t;
        }
    }

    @Test
    public void sorterIsStableInBothDirections() throws Exception {
        // A fixed seed makes runs repeatable; 500 rows with keys 0 to 19 give many ties.
        Random rnd = new Random(42);
        for (boolean ascending : new boolean[] { true, false }) {
            int[][] a = new int[500][];
            for (int i = 0; i < a.length; i++) {
                a[i] = new int[] { rnd.nextInt(20), i };
            }
            // Arrays.sort on objects is stable, and the descending comparator only swaps its
            // arguments. The expected order therefore keeps equal keys in input order in both
            // directions.
            int[][] expected = a.clone();
            Arrays.sort(expected, (x, y) -> ascending ? Integer.compare(x[0], y[0]) : Integer.compare(y[0], x[0]));
            new PairSorter(a, ascending).sort(0, a.length);
            for (int i = 0; i < a.length; i++) {
                assertEquals(expected[i][0], a[i][0]);
                assertEquals(expected[i][1], a[i][1]);
            }
        }
    }

    @Test
    public void greatCircleDistanceIsInKilometers() {
        // one degree of latitude is about 111.2 km
        assertEquals(111.19, GeometricFunctions.greatCircleDistance(0, 0, 1, 0), 0.01);
    }
}
