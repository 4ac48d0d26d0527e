/*
 * Groups the imports that name one source, under that source's name, with a flag for whether the
 * source had errors; the import list is handed out live, so callers change it directly.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ir.ImportIr;

import java.util.ArrayList;
import java.util.List;

public class ImportedFile {

    private final List<ImportIr> imports;

    private String name;

    private boolean containsErrors;

    public ImportedFile(String name) {
        imports = new ArrayList<ImportIr>();
        this.name = name;
    }

    public boolean containsErrors() {
        return containsErrors;
    }

    public void setContainsErrors(boolean containsErrors) {
        this.containsErrors = containsErrors;
    }

    public List<ImportIr> getImports() {
        return imports;
    }

    public String getName() {
        return name;
    }

}
