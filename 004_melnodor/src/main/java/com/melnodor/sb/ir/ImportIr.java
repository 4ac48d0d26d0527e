/*
 * Holds one import: the source it comes from, optional item, alias, prefix and postfix attributes,
 * and a flag recording whether the import succeeded. Instances are built empty at a location, from
 * plain strings at no location, or from a runtime Import whose file-from value also supplies the
 * location. getImportAs derives the visible name, which toString and compareTo both use, and
 * compareTo gives the order ImportsIr sorts by.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.google.common.base.Joiner;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.Import;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.List;

@ElementDescriptor(name="import")
public class ImportIr extends BaseIr {
    private static final Desc<String> FROM = new Desc<String>("from").required().xmlAttr();
    private static final Desc<String> ITEM = new Desc<String>("item").xmlAttr();
    private static final Desc<String> ALIAS = new Desc<String>("alias").xmlAttr();
    private static final Desc<String> PREFIX = new Desc<String>("prefix").xmlAttr();
    private static final Desc<String> POSTFIX = new Desc<String>("postfix").xmlAttr();
    
    private final AttrString from;
    private final AttrString item;
    private final AttrString alias;
    private final AttrString prefix;
    private final AttrString postfix;

    /**
     * Starts true until a caller sets it otherwise.
     */
    private boolean wasSuccessfullyImported = true;
    
    public ImportIr(LocatedItem location) {
        super(location);
        
        from = new AttrString(FROM, location);
        item = new AttrString(ITEM, location);
        alias = new AttrString(ALIAS, location);
        prefix =  new AttrString(PREFIX, location);
        postfix = new AttrString(POSTFIX, location);
    }
    
    /**
     * Uses no location; the last argument fills the postfix attribute, which the setters and
     * getters call the suffix.
     */
    public ImportIr(String from, String item, String alias, String prefix, String suffix) {
        this(Location.NOWHERE);
        from().set(from);
        item().set(item);
        alias().set(alias);
        prefix().set(prefix);
        postfix().set(suffix);
    }
    
    /**
     * Each runtime value is cast to Loc so the Loc form of set is used, and the import's file-from
     * value also becomes this object's location.
     */
    public ImportIr(Import imp) {
        this(imp.getFileFrom());
        from().set((Loc) imp.getFileFrom());
        item().set((Loc) imp.getOriginalName());
        alias().set((Loc) imp.getAlias());
        prefix().set((Loc) imp.getPrefix());
        postfix().set((Loc) imp.getPostfix());
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        return children(from, item, alias, prefix, postfix);
    }
    
    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptImport(this);
    }
    
    public AttrString from() {
        return from;
    }
    
    public AttrString item() {
        return item;
    }

    public AttrString alias() {
        return alias;
    }
    
    public AttrString prefix() {
        return prefix;
    }

    public AttrString postfix() {
        return postfix;
    }

    public void setFrom(String from) {
        from().set(from);
    }

    public void setWhat(String what) {
        item().set(what);
    }

    public void setAlias(String alias) {
        alias().set(alias);
    }

    public void setPrefix(String prefix) {
        prefix().set(prefix);
    }

    public void setSuffix(String suffix) {
        postfix().set(suffix);
    }

    public String getFrom() {
        return from().get();
    }

    public String getWhat() {
        return item().get();
    }

    public String getAlias() {
        return alias().get();
    }

    public String getPrefix() {
        return prefix().get();
    }

    public String getSuffix() {
        return postfix().get();
    }

    /**
     * With no item the name is a wildcard pattern: prefix "p_" and no suffix give "p_*", and
     * neither gives "*". With an item the alias wins, so item "x" with alias "y" gives "y", and
     * with no alias gives "x".
     */
    public String getImportAs() {
        if (getWhat() == null) {
            return Joiner.on("").skipNulls().join(getPrefix(), "*", getSuffix());
        } else if (getAlias() != null) {
            return getAlias();
        } else {
            return item().get();
        }
    }

    public void setWasSuccessfullyImported(boolean success) {
        wasSuccessfullyImported = success;
    }

    public boolean wasSuccessfullyImported() {
        return wasSuccessfullyImported;
    }

    @Override
    public String toString() {
        // Appends the from attribute object itself rather than getFrom(), so the text after FROM
        // is whatever AttrString's toString produces.
        return getImportAs() + " FROM " + from;
    }

    /**
     * Orders by source first, then visible name, then item, alias, prefix and suffix, so two
     * imports compare as 0 only when all six match; rhs must be an ImportIr or the cast throws
     * ClassCastException.
     */
    public int compareTo(IrObj rhs) {
        ImportIr importIr = (ImportIr)rhs;
        int ret = Util.compare(getFrom(), importIr.getFrom());
        if (ret == 0)
            ret = Util.compare(getImportAs(), importIr.getImportAs());
        if (ret == 0)
            ret = Util.compare(getWhat(), importIr.getWhat());
        if (ret == 0)
            ret = Util.compare(getAlias(), importIr.getAlias());
        if (ret == 0)
            ret = Util.compare(getPrefix(), importIr.getPrefix());
        if (ret == 0)
            ret = Util.compare(getSuffix(), importIr.getSuffix());
        return ret;
    }
}
