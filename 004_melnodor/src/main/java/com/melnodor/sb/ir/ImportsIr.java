/*
 * Keeps the imports section as a list of ImportIr, with lookup by source file, in-place sorting by
 * ImportIr's ordering and an order-independent equality check.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.util.LocatedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class to represent the imports section of the IR
 */
public class ImportsIr extends ListIrObjs<ImportIr> {

    private static final ListDesc<ImportIr> IMPORTS = ListDesc.create(ImportIr.class);

    public ImportsIr(LocatedItem location) {
        super(IMPORTS, location);
    }

    /**
     * Returns a new list of imports whose from value equals fileName exactly; fileName must not be
     * null, since equals is called on it.
     */
    public List<ImportIr> getImportForFile(String fileName) {
        ArrayList<ImportIr> ret = new ArrayList<ImportIr>();
        for (ImportIr importIr: this) {
            if (fileName.equals(importIr.getFrom()))
                ret.add(importIr);
        }
        return ret;
    }
    
    public void sort() {
        // Sorts in place with ImportIr.compareTo: by source, then by visible name.
        Collections.sort(this);
    }

    public boolean equals(Object rhs) {
        if (rhs instanceof ImportsIr) {
            ImportsIr other = (ImportsIr)rhs;

            if (other.size() != size()) {
                return false;
            }
            // Each import here must have an equal one in other; matching is by presence, so with
            // equal sizes [a, a, b] and [a, b, b] compare equal.
            for (ImportIr thisImport : this) {
                boolean found = false;
                for (ImportIr otherImport : other) {
                    if (otherImport.equals(thisImport)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
