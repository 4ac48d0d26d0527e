package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;

/**
 * An alias for a tuple attribute, table column, etc. which is implicitly
 * generated rather than explicitly named.
 * @see NamedAsTarget
 */
public class ImplicitlyNamedAsTarget extends NamedAsTarget {

    /**
     * Creates an implicitly named AS target.
     * @param name The target name.
     */
    public ImplicitlyNamedAsTarget(final LocatedString name) {
        super(name);
    }
    
    /**
     * Always false; this is the only behavior it changes from NamedAsTarget.
     */
    @Override	// NamedAsTarget
    public boolean isExplicitlyNamed() {
        return false;
    }
}
