/*
 * Holds the state common to application items: a name with location, an owning App, an optional
 * XML element, a lazily created property map and a link to an original item. The location starts
 * as the name's location and is replaced by setLocation or by setElement, which derives it from
 * the XML node. An item linked to an original through setOriginalItem defers to it in
 * getUserVisibleItem, and the chain is followed to the first item that has no original.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.XmlLocation;

import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * The base class for {@link Item} implementations.
 */
public abstract class ItemImpl implements Item {

    /**
     * Created on the first setProperty; until then getProperty and getPropertyKeys return null. A
     * TreeMap without a comparator keeps keys sorted, so Key values must be mutually comparable.
     */
    private TreeMap<Key,Object>data;
    private final String description;
    private LocatedString name;
    private Path fullPath;
    private Element element;
    private Location location;
    private App ownerApp;
    private Item originalItem = null;
    
    public ItemImpl(App app, LocatedString name) throws TypecheckException {
        this(app,name,null);
    }
    
    public ItemImpl(App app, LocatedString name, String description) {
        this.name = name;
        this.description = description;
        location = name.getLocation();
        this.ownerApp = app;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void setLocation(Location location) {
        this.location = location;
    }
    
    @Override
    public Element getElement() {
        return element;
    }
    
    @Override
    public void setElement(Element element) {
        this.element = element;
        // Setting an element overrides any location set earlier or taken from the name.
        location = XmlLocation.forNode(element);
    }

    @Override
    public String describe() {
        return description;
    }

    @Override
    public String getName() {
        return Loc.unwrap(name);
    }

    @Override
    public LocatedString getLocatedName() {
        // A name with no real location is re-wrapped with the item's current location, which may
        // come from its element.
        if (name.getLocation().equals(Location.NOWHERE)) {
            // we do not have a good location, use this location instead
            return LocatedString.wrap(getName(),getLocation());
        } else {
            return name;
        }
    }
    
    @Override
    public Object getProperty(Key key) {
        return (data == null) ? null : data.get(key);
    }

    @Override
    public Set<?> getPropertyKeys() {
        return (data == null) ? null : data.keySet();
    }
    
    @Override
    public Object setProperty(Key key, Object value) {
        if (data == null) {
            // put returns the key's previous value, or null if it had none.
            data = new TreeMap<Key,Object>();
        }
        return data.put(key,value);
    }

    @Override
    public String toString() {
        return getClass().getName() +'['+"name=" + name +']';
    }

    public void reset() {
        // Removes only the two generator entries; all other properties stay.
        deleteProperty(AppGenerator.GEN_KEY);
        deleteProperty(AppGenerator.GEN_CREATOR_KEY);
    }
    
    private void deleteProperty(Key key) {
        if (data != null) { 
            data.remove(key);
        }
    }

    /** Rename this {@link Item}.
     * @param name the new item name
     */
    protected void internalRename(String name) {
        // Only the name changes; the location, element and any path already computed are left as
        // they are.
        this.name = LocatedString.wrap(name);
    }
    
    @Override
    public List<Item> expand(App app) throws TypecheckException {
        //null implies no expansion
        return null;
    }
    

    @Override
    public void setOriginalItem(Item original) {
        // Self-links are ignored, so an item never becomes its own original and getUserVisibleItem
        // cannot recurse on itself.
        if (original != this) {
            this.originalItem = original;
        }
    }
    @Override
    public Item getOriginalItem() {
        return originalItem;
    }
    @Override
    public boolean isOriginalItem() {
        return originalItem == null;
    }

    @Override
    public Item getUserVisibleItem () {
        // Follows original links recursively and returns the first item in the chain without an
        // original.
        return originalItem != null ? originalItem.getUserVisibleItem() : this;
    }

    @Override
    public boolean isExported() { return false; }

    @Override
    public boolean isImported() { return false; }

    @Override
    public List<Item> postProcess() throws TypecheckException {
        return null;
    }
    
    @Override
    public App getOwnerApp () {
        // The null check only runs when assertions are enabled.
        assert ownerApp != null : this;
        return ownerApp;
    }
    
    protected void setOwnerApp(App ownerApp) {
        assert(ownerApp != null);
        this.ownerApp = ownerApp;
    }
    
    /**
     * Return the full path to this component including the item name. 
     * Based on the containing application's name.
     */
    @Deprecated
    @Override
    public Path getFullyQualifiedPath() {
        // Computed once from the owner app's path plus this item's name, then cached.
        if (fullPath == null) {
            fullPath = getOwnerApp().getFullyQualifiedPath().child(getName());
        }
        return fullPath;
    }
}
