package com.melnodor.sb.expr.visitor;

import com.melnodor.sb.Schema;

import java.util.HashSet;
import java.util.Set;

/**
 * Returns indices of fields needed in an expression.
 */
public class IndicesReturningNeededFieldsSearch extends NeededFieldsSearch {
    private final Set<Integer> indices;

    public IndicesReturningNeededFieldsSearch(Schema scm) {
        super(scm);
        // Sized for the schema's field count.
        indices = new HashSet<Integer>(scm.getFieldCount());
    }

    @Override
    public void notifyFound(String fieldName) {
        // names that are not fields of the schema are skipped
        int idx = schema.getFieldIndex(fieldName);
        // Names that are not fields of the schema are skipped. The set drops duplicates.
        if (idx >= 0) {
            indices.add(idx);
        }
    }

    public Set<Integer> getIndices() {
        return indices;
    }

    /**
     * getIndices returns this same set, so clearing it also empties any set a caller already
     * holds.
     */
    public void reset() {
        indices.clear();
    }
}
