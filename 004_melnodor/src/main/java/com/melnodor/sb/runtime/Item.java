package com.melnodor.sb.runtime;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;

import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * For the main {@link App} object that contains runtime data related to a whole app, there can be
 * multiple items.  Streams, relations/tables, operators, and the like are some of the currently
 * implemented type.  This interface is the contract for identifying them and working with them.
 */
public interface Item extends LocatedItem {
    /**
     * Where the item was defined, used to place error messages.
     */
    public Location getLocation();
    public void setLocation(Location loc);
    /**
     * XML element the item was read from, if any.
     */
    public Element getElement();
    public void setElement(Element element);
    public String describe();

    /**
     * Short kind name used in messages, for example "lock set".
     */
    public String describeType();

    public String getName();

    /**
     * Free-form per-item data keyed by Key.
     */
    public Object getProperty(Key key);
    public Set getPropertyKeys();
    public Object setProperty(Key key, Object obj);

    public String toString();

    /**
     * Resets the item to the state it had when it was initially specified by the user.
     */
    public void reset();

    /**
     * If this item needs to expand to be multiple pieces, return the pieces.  Returning
     * null means that nothing will replace this item.  Note that if the replaced item
     * (i.e. this) was a "named item", it is the responsibility of the replacement(s) to
     * generate names ("named items" have a "name" tag field).
     *
     * TODO - Make a assertion or test to ensure that all elements in the list of replacement
     * items returned must have names if they were previously named in this item.
     *
     * @param app
     *
     * @return The list of items that replace this one, or null (if this item is not being replaced)
     */
    public List<Item> expand(App app) throws TypecheckException;

    /**
     * If a clone, then sets the original item that corresponds with this item.  Usually
     * called only by an expander who spawns clones.
     * @param original
     */
    public void setOriginalItem(Item original);

    /**
     * If a clone, then returns the original item corresponds with this item.
     * @return Original item item corresponds with this one
     */
    public Item getOriginalItem();

    /**
     * Returns whether the object is the originally create one, or is just a clone made
     * by an expander.
     *
     * @return true if the object is the one created by the designer, false if it was
     *         cloned by the system.
     */
    public boolean isOriginalItem();

    /**
     * If called on a clone, then the item that's visible to a user (e.g. in the web
     * UI) should be returned.  This may be different from getOriginalItem(), since
     * an original may be a clone of another item.
     *
     * For example, say App contains an OperatorItem A which is cloned into B which
     * is cloned into C, then user visible item of C is A, while getOriginalItem()
     * for C returns B.
     *
     * @return The item visible to a user who created the app in the UI, or themselves.
     */
    public Item getUserVisibleItem();

    /**
     * Whether the item is visible to other modules.
     */
    public boolean isExported();

    public boolean isImported();

    /**
     * Name carrying a location, for error reporting.
     */
    public LocatedString getLocatedName();

    /**
     * Pass the visitor into this Item so that visitor-specific action can be taken on it.
     *
     * @param visitor
     * @param visitContext Context within which to pass along to visit() to the visitor.
     * @throws E
     */
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E;

    /**
     * Allows for deferred processing of an Item after all Items have been added to an App,
     * before final validation occurs.
     *
     * @return Items that should be added as replacements.  It is customary to return null for most items,
     *   but return other items when this one needs to replaced.
     *  @throws TypecheckException If there is an error during the post-process step
     */
    public List<Item> postProcess() throws TypecheckException;

    /**
     * Every item belongs to an owning {@link App}, so it can go up the tree and find schemas and
     * the like.
     *
     * @return Owning {@code App}
     */
    public App getOwnerApp();

    /**
     * The path in the module file this item can be located at.
     *
     * @return Path to this object
     */
    @Deprecated
    public Path getFullyQualifiedPath();
}
