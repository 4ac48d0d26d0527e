package com.melnodor.sb.runtime.expr;

import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Base of the sorters generated for the list sort functions: the generated subclass holds the
 * list and compares and swaps its elements by index; this class orders them. The sort is stable
 * (equal elements keep their order) and works in place, by swaps only.
 */
public abstract class SorterBase {

    private static final int BLOCK = 20;

    private final boolean ascending;

    /**
     * @param ascending sort ascending if true, descending if false (the generated sorter passes
     *                  the sort function's ascending argument straight through)
     */
    protected SorterBase(boolean ascending) {
        this.ascending = ascending;
    }

    /** Compares elements l and r of the list: negative, zero or positive. */
    public abstract int compareImpl(int l, int r) throws EvalException;

    /** Exchanges elements l and r of the list. */
    public abstract void swapImpl(int l, int r);

    private boolean less(int a, int b) throws EvalException {
        int c = compareImpl(a, b);
        return ascending ? c < 0 : c > 0;
    }

    /** Sorts elements {@code from} (inclusive) to {@code to} (exclusive). */
    public void sort(int from, int to) throws EvalException {
        int n = to - from;
        for (int a = from; a < to; a += BLOCK) {
            insertionSort(a, Math.min(a + BLOCK, to));
        }
        for (int size = BLOCK; size < n; size *= 2) {
            for (int a = from; a + size < to; a += 2 * size) {
                symMerge(a, a + size, Math.min(a + 2 * size, to));
            }
        }
    }

    private void insertionSort(int a, int b) throws EvalException {
        for (int i = a + 1; i < b; i++) {
            for (int j = i; j > a && less(j, j - 1); j--) {
                swapImpl(j, j - 1);
            }
        }
    }

    /** Merges the sorted runs [a, m) and [m, b) in place (SymMerge). */
    private void symMerge(int a, int m, int b) throws EvalException {
        if (m - a == 1) {
            int i = m;
            int j = b;
            while (i < j) {
                int h = (i + j) >>> 1;
                if (less(h, a)) {
                    i = h + 1;
                } else {
                    j = h;
                }
            }
            for (int k = a; k < i - 1; k++) {
                swapImpl(k, k + 1);
            }
            return;
        }
        if (b - m == 1) {
            int i = a;
            int j = m;
            while (i < j) {
                int h = (i + j) >>> 1;
                if (!less(m, h)) {
                    i = h + 1;
                } else {
                    j = h;
                }
            }
            for (int k = m; k > i; k--) {
                swapImpl(k, k - 1);
            }
            return;
        }
        int mid = (a + b) >>> 1;
        int n = mid + m;
        int start;
        int r;
        if (m > mid) {
            start = n - b;
            r = mid;
        } else {
            start = a;
            r = m;
        }
        int p = n - 1;
        while (start < r) {
            int c = (start + r) >>> 1;
            if (!less(p - c, c)) {
                start = c + 1;
            } else {
                r = c;
            }
        }
        int end = n - start;
        if (start < m && m < end) {
            rotate(start, m, end);
        }
        if (a < start && start < mid) {
            symMerge(a, start, mid);
        }
        if (mid < end && end < b) {
            symMerge(mid, end, b);
        }
    }

    /** Turns [a, m) [m, b) into [m, b) [a, m). */
    private void rotate(int a, int m, int b) {
        int i = m - a;
        int j = b - m;
        while (i != j) {
            if (i > j) {
                swapRange(m - i, m, j);
                i -= j;
            } else {
                swapRange(m - i, m + j - i, i);
                j -= i;
            }
        }
        swapRange(m - i, m, i);
    }

    private void swapRange(int a, int b, int n) {
        for (int i = 0; i < n; i++) {
            swapImpl(a + i, b + i);
        }
    }
}
