package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

/**
 * One import statement of a module: the module imported from, and either one item (with an
 * optional alias) or every item (with an optional prefix and postfix added to the names).
 */
public class Import {
    private final LocatedString fileFrom;
    private final LocatedString originalName;
    private final LocatedString alias;
    private final LocatedString prefix;
    private final LocatedString postfix;

    /**
     * @param originalName the item imported, or null to import every item
     */
    public Import(LocatedString fileFrom, LocatedString originalName, LocatedString alias,
                  LocatedString prefix, LocatedString postfix) {
        this.fileFrom = fileFrom;
        this.originalName = originalName;
        this.alias = alias;
        this.prefix = prefix;
        this.postfix = postfix;
    }

    public LocatedString getFileFrom() { return fileFrom; }

    /** The imported item's name in its module, or null for an import of every item. */
    public LocatedString getOriginalName() { return originalName; }

    public LocatedString getAlias() { return alias; }

    public LocatedString getPrefix() { return prefix; }

    public LocatedString getPostfix() { return postfix; }

    @Override
    public String toString() {
        return "import " + (originalName == null ? "*" : originalName) + " from " + fileFrom;
    }
}
