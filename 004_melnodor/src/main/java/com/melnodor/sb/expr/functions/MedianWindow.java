/*
 * Keeps the values added since the last init in a growable array and returns their median, found
 * by quickselect. Quickselect reorders the array in place. For an even count, the median is the
 * average of the two middle values.
 */
package com.melnodor.sb.expr.functions;

public class MedianWindow extends SimpleWindow {
    private double[] values = new double[10];
    private int count;

    private void swap (int i1, int i2) {
        assert i1 < count;
        assert i2 < count;
        if (i1 == i2) return;
        double temp = values[i1];
        values[i1] = values[i2];
        values[i2] = temp;
    }

    /**
     * Lomuto partition over [left, right]. The pivot is parked at right, smaller values are
     * gathered on the left, and the pivot's final index is returned.
     */
    private int partition (int left, int right, int pivotIndex) {
        double pivotValue = values[pivotIndex];
        swap (pivotIndex, right);
        int storeIndex = left;
        for (int i=left; i<right; i++) {
            if (values[i] < pivotValue) {
                swap (storeIndex, i);
                storeIndex++;
            }
        }
        swap (right, storeIndex);
        return storeIndex;
    }

    private double select (int k, int left, int right) {
        while (true) {
            int pivotNewIndex = partition (left, right, k);
            if (k == pivotNewIndex) return values[k];
            else if (k < pivotNewIndex) right = pivotNewIndex - 1;
            else {
                assert (k > pivotNewIndex);
                left = pivotNewIndex + 1;
            }
        }
    }

    public double calculate () {
        if (count == 0) return Double.NaN;
        if (count % 2 == 0) {
            int k = count / 2;
            double v1 = select (k - 1, 0, count - 1);
            // After the first select, indices k and up hold only values not less than v1, so the
            // next smallest value is the minimum of [k, count-1]. For example, {4,1,3,2} gives v1
            // 2, v2 3 and a median of 2.5.
            double v2 = select (k, k, count - 1);
            return (v1 + v2) / 2.0;
        } else {
            return select (count / 2, 0, count - 1);
        }
    }

    public void incr (double value) {
        if (count == values.length) {
            double[] nv = new double[values.length * 2];
            System.arraycopy (values, 0, nv, 0, count);
            values = nv;
        }
        values[count ++] = value;
    }

    /**
     * Only resets the count; the enlarged array is kept for reuse.
     */
    public void init () {
        count = 0;
    }
}
