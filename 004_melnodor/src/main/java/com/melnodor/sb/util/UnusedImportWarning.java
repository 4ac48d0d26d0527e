package com.melnodor.sb.util;

import com.melnodor.sb.runtime.Import;

import java.text.MessageFormat;

/**
 * Warning issued when an app contains an unused import.
 */
public class UnusedImportWarning extends Warning {
  
    private Import imp;

    /**
     * Constructor.
     */
    public UnusedImportWarning(Import imp) {
        // The location is the file the import comes from. The doubled quotes are MessageFormat's
        // escape for a literal single quote.
        super(WarningKind.UNUSED_IMPORT, imp.getFileFrom(), MessageFormat.format("Unused import ''{0}''", getImportMessage(imp)) );
        this.imp = imp;
    }
    
    /**
     * @return the unused import
     */
    public Import getImport() {
        return (imp);
    }

    private static CharSequence getImportMessage(Import imp) {
        // A null original name marks a wildcard import: it is shown as "*", with an "as" clause only when it carries a prefix or postfix.
        // Example: name X, file f, alias Y gives: X from "f" as Y.
        return (imp.getOriginalName() == null ? "*" : imp.getOriginalName()) + " from \"" + imp.getFileFrom() + "\"" +
                (imp.getOriginalName() != null || imp.getPrefix() != null || imp.getPostfix() != null ? " as " + getImportAs(imp) : "");
    }

    private static CharSequence getImportAs(Import imp) {
        if (imp.getOriginalName() == null) { 
            // this was an import * from, so add the prefix or postfix
            return ((imp.getPrefix() == null ? "" : imp.getPrefix()) + "*" + (imp.getPostfix() == null ? "" : imp.getPostfix()));
        } else {
            // An alias takes precedence over the original name.
            if (imp.getAlias() != null) {
                return(imp.getAlias());
            } else { 
                return (imp.getOriginalName());
            }
        }
    }
}
