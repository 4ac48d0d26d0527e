// Stand-in for the RFA Java client: one table of the enumeration dictionary (the fields it serves, values, texts).
package com.reuters.rfa.dictionary;

import java.util.ArrayList;
import java.util.List;

public class EnumTable {
    final List<Short> fieldIds = new ArrayList<>();
    final List<Integer> values = new ArrayList<>();
    final List<String> expandedValues = new ArrayList<>();

    public short[] getFieldIds() {
        short[] a = new short[fieldIds.size()];
        for (int i = 0; i < a.length; ++i) {
            a[i] = fieldIds.get(i);
        }
        return a;
    }

    public int[] getEnumValues() {
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    public String[] getExpandedValues() {
        return expandedValues.toArray(new String[0]);
    }

    String expandedValueFor(int value) {
        int i = values.indexOf(value);
        return i < 0 ? null : expandedValues.get(i);
    }
}
