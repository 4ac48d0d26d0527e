/*
 * Holds GUI metadata as a map of name/value properties, each written as a property element, and
 * exposes that map as its only child. Plain string lookups return an empty string for a missing
 * name, while located lookups return whatever the map returns. The set, clear, isEmpty and sort
 * methods all delegate to the property map.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * Name/value pairs of GUI metadata.
 */
@ElementDescriptor(name="gui.metadata")
public class ModuleMetadataIr extends BaseIr {

    /**
     * This subclass sends visitors to a separate visit method for module metadata properties.
     */
    public static class MetaProperties extends NamedValueMapIr {

        public MetaProperties(LocatedItem location) {
            super(location, "property");
        }

        @Override
        public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
            visitor.acceptModuleMetadataProperties(this);
        }

    }

    private final MetaProperties properties;

    public ModuleMetadataIr(LocatedItem location) {
        super(location);
        properties = new MetaProperties(location);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return children(properties);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptModuleMetadata(this);
    }

    public void set(ModuleMetadataIr metadataIr) {
        // This object keeps its own map instance and passes the other object's map to that map's
        // set.
        properties().set(metadataIr.properties());
    }

    public String getProperty(String name) {
        // A missing key yields "", so callers cannot tell an absent property from one that was set
        // to an empty string.
        return properties.containsKey(name) ? properties.get(name) : "";
    }

    public LocatedString getProperty(LocatedString name) {
        return properties.get(name);
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public void setProperty(LocatedString name, LocatedString value) {
        properties.put(name, value);
    }

    public MetaProperties properties() { return properties; }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    public void clear() {
        properties.clear();
    }

    public void sort() {
        properties().sort();
    }
}
