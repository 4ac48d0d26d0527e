package com.melnodor.sb.runtime;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;

/**
 * A named Item which belongs to a MainModule and thus is part of the
 * Application and runtime.
 *
 * The item also has an optional description field.
 *
 */
public abstract class PortableItem extends ItemImpl {
    public PortableItem(App ownerApp, LocatedString name, String description)
    throws TypecheckException {
        super(ownerApp, name, description);
    }

    /**
     * Exported and imported are exact opposites, so every item is exactly one of the two.
     */
    @Override
    public boolean isExported() {
        return !isImported();
    }

    @Override
    public boolean isImported() {
        // An item counts as imported once setImportInformation has been given a non-null Import.
        return importedFrom != null;
    }

    public void setImportInformation(Import importedFrom, String originalName) {
        this.importedFrom = importedFrom;
        this.originalName = originalName;
    }

    public String getImportedFrom() {
        // Null for items that were not imported.
        return importedFrom == null ? null : importedFrom.getFileFrom().toString();
    }

    public Import getImport() {
        return importedFrom;
    }

    /**
     * Falls back to the current name when no original name was recorded at import.
     */
    public String getOriginalName() {
        if (originalName == null) {
            return getName();
        }
        return originalName;
    }

    /**
     * Used to detect Imports that are not used.
     * If item is marked used, it has no effect, only the first
     * call to markUsed() has an effect.
     */
    public boolean isUsed() {
        return isUsed;
    }

    /**
     * There is no way to clear the flag, so repeated calls change nothing.
     */
    public void markUsed() {
        isUsed = true;
    }

    private Import importedFrom = null;
    private String originalName = null;
    private boolean isUsed = false;
}
