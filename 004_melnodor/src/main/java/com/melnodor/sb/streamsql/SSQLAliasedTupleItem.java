package com.melnodor.sb.streamsql;

import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.util.LocatedString;

/**
 * Represents an item with an optional alias (the "AS" keyword).
 */
public abstract class SSQLAliasedTupleItem extends SSQLElement implements TupleItem {
    /**
     * Null when no AS clause was given.
     */
    protected final String alias;

    /**
     * Construct a new item with the optional alias.
     *
     * @param alias An optional alias
     */
    protected SSQLAliasedTupleItem(String alias) {
        this.alias=alias;
    }

    /**
     * Return the existing or generated name of this item.
     *
     * @return the existing or auto-generated name of this item.
     */
    public abstract String getName();

    /**
     * Whether this item has an alias.
     *
     * @return true if an alias was given
     */
    public boolean hasAlias() {
        return alias != null;
    }

    /**
     * Return the name of this item together with its location.
     */
    public LocatedString getLocatedName() {
        return LocatedString.wrap(getName(), getLocation());
    }
}
