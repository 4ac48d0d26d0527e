/*
 * Base implementation shared by app items: it holds an item's name, location, XML element, owner
 * app, a lazily created property map and the link to the item it was cloned from. Location starts
 * as the name's location and is replaced whenever an element is attached. Clone chains are
 * followed through the original-item link to find the item a user sees. Subclasses override
 * expand, postProcess and the export/import flags, which default to no replacement and false.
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

public abstract class ItemImpl implements Item {

    public ItemImpl(App app, LocatedString ref) throws TypecheckException {
        this(app, ref, null);
    }
    
    /**
     * The description may be null and is returned as is by describe().
     */
    public ItemImpl(App app, LocatedString ref, String description) {
        this.name = ref;
        this.description = description;
        this.location = ref.getLocation();
        this.ownerApp = app;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location loc) {
        this.location = loc;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
        // Attaching an XML element overrides any earlier location, including the one taken from
        // the name in the constructor.
        this.location = XmlLocation.forNode(element);
    }

    public String describe() {
        return description;
    }
    
    public String getName() {
        return Loc.unwrap(name);
    }

    public LocatedString getLocatedName() {
        // A name with no location of its own is rewrapped with the item's location, so callers
        // still get a usable position for errors.
        if(name.getLocation().equals(Location.NOWHERE)) {
            return LocatedString.wrap(getName(), getLocation());
        } else {
            return name;
        }
    }
    
    /**
     * Properties are stored only once the first one is set; before that every lookup returns null.
     */
    public Object getProperty(Key key) {
        return (data == null) ? null : data.get(key);
    }

    public Set<?> getPropertyKeys() {
        // Returns null rather than an empty set when no property was ever set.
        return (data == null) ? null : data.keySet();
    }

    public Object setProperty(Key key, Object obj) {
        if (data == null)
            data = new TreeMap<Key, Object>();
        return data.put(key, obj);
    }


    public String toString() {
        return getClass().getName() + "[name=" + name + ']';
    }


    /**
     * Only the two generator properties are cleared; any other property set on the item survives a
     * reset.
     */
    public void reset() {
        deleteProperty(AppGenerator.GEN_KEY);
        deleteProperty(AppGenerator.GEN_CREATOR_KEY);

    }

    private void deleteProperty(Key key) {
        if (data != null)
            data.remove(key);
    }


    protected void internalRename(String newName) {
        this.name = LocatedString.wrap(newName);
    }

    private TreeMap<Key, Object> data;

    private final String description;
    private LocatedString name;
    private Path fullPath;
    private Element element;
    private Location location;
    private App ownerApp;

    public List<Item> expand(App instance)throws TypecheckException  {
        return null;
    }

    public void setOriginalItem(Item original) {
        // Refusing to point an item at itself keeps getUserVisibleItem from recursing forever.
        if (original != this)
            this.originalItem = original;
    }

    public Item getOriginalItem() {
        return originalItem;
    }

    public boolean isOriginalItem() {
        return originalItem == null;
    }

    public Item getUserVisibleItem() {
        // Walks the clone chain to its root: if C was cloned from B and B from A, C returns A.
        return originalItem != null ? originalItem.getUserVisibleItem() : this;
    }

    public boolean isExported() {
        return false;
    }

    public boolean isImported() {
        return false;
    }

    public List<Item> postProcess() throws TypecheckException {
        return null;
    }

    public App getOwnerApp() {
        assert ownerApp != null : this;
        return ownerApp;
    }
    
    /**
     * An {@link Item}'s owning {@link App} must be set when it is created.  The ItemImpl constructor already does this, but there
     * are times this needs to be set again or adjusted.
     *
     * @param app After renaming or the like, use this to set the new owner.
     */
    protected void setOwnerApp(App app) {
        assert app != null;
        ownerApp = app;
    }

    /**
     * Path of this item beneath its owner app's path, computed on first use.
     *
     * @deprecated Do not use.
     */
    @Deprecated
    public Path getFullyQualifiedPath() {
        if (fullPath == null) {
            // Computed once from the owner's path plus the current name and then cached, so later
            // renames or owner changes don't alter it.
            fullPath = getOwnerApp().getFullyQualifiedPath().child(getName());
        }
        return fullPath;
    }

    private Item originalItem = null;
}
