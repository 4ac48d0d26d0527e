/*
 * Adapts the runtime items of an App into wrapper objects that report a name, an original name and
 * the application they were imported from. Static helpers pull one kind of item from an App
 * (exported, imported, streams, tables, implements clauses) and pass the items to wrapList.
 * wrapList sends each item through a local visitor in wrap, which picks the wrapper subclass by
 * item kind. Subclasses hold their own reference to the wrapped item, and the helpers keep no
 * state between calls.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ConstantItem;
import com.melnodor.sb.runtime.ImplementsItem;
import com.melnodor.sb.runtime.Import;
import com.melnodor.sb.runtime.InterfaceRequirements;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.NamedSchemaItem;
import com.melnodor.sb.runtime.NoopAppItemVisitor;
import com.melnodor.sb.runtime.PortableItem;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.TableSchemaItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class of application item wrappers.
 */
public abstract class AppItemWrapper implements IAppItemWrapper {

    @Override
    public abstract String getName();

    @Override
    public abstract String getOriginalName();

    @Override
    public abstract String getImportedFrom();

    /**
     * Get the list of exported items (wrapped).
     */
    public static List<IAppItemWrapper> getExportedItems(App fromApp) {
        Collection<PortableItem> items = fromApp.getExportedItems(false);
        return wrapList( items);
    }

    /**
     * Get the list of Imported Items
     */
    public static List<IAppItemWrapper> getImportedItems(App fromApp) {
        Collection<PortableItem> items = fromApp.getImportedItems();
        return wrapList( items);
    }
    
    /**
     * Get the list of input streams.
     */
    public static List<IAppItemWrapper> getInputStreams(App app) {
        List<Stream> allStreams =app.streams();
        List<Stream> inputStreams = new ArrayList<Stream>();
        
        // Only streams flagged as explicit input and not explicit output are kept. A stream
        // flagged both ways, or neither way, appears neither here nor in getOutputStreams.
        for (Stream s: allStreams) { 
            //if it's explicit in and not explicit out, could be implicit out?
            if (s.isExplicitInputStream() && !s.isExplicitOutputStream()) {
                inputStreams.add(s);
            }
        }
        
        return wrapList(inputStreams);
    }

    /**
     * Mirrors getInputStreams: keeps streams that are explicit output but not explicit input, in
     * the order app.streams() returns them.
     */
    public static List<IAppItemWrapper> getOutputStreams(App app) {
        List<Stream> allStreams =app.streams();
        List<Stream> outputStreams = new ArrayList<Stream>();
        
        for (Stream s: allStreams) { 
            //If it's not explicit in and it is explicit out, could be implicit in?
            if (!s.isExplicitInputStream() && s.isExplicitOutputStream()) {
                outputStreams.add(s);
            }
        }
        
        return wrapList(outputStreams);
    }

    /**
     * Get the list of tables.
     */
    public static List<IAppItemWrapper> getTables(App app) {
        // Narrows app.datas() to a List of Relation entries, which go through the same visitor as
        // every other item.
        List<Relation> inputTables = Util.filteredList(app.datas(), Relation.class);
        
        return wrapList(inputTables);
    }
    
    /**
     * Implements clauses bypass the visitor and are wrapped directly, one ImplementsWrapper per
     * item in list order, typed so callers can reach whatInterface.
     */
    public static List<IImplementsWrapper> getImplements(App fromApp) {
        List<ImplementsItem> lst = fromApp.getImplements();
        List<IImplementsWrapper> ret = new ArrayList<IImplementsWrapper>();
        
        for (ImplementsItem it: lst) {
            ret.add( new ImplementsWrapper(it));
        }
        
        return ret;
    }
    
    
    /**
     * Produces one wrapper per item in the collection's iteration order. An empty collection
     * yields an empty list, and an exception from the visitor aborts the whole call.
     */
    private static List<IAppItemWrapper> wrapList( Collection< ? extends Item> items) {
        List<IAppItemWrapper> wrappers = new ArrayList<IAppItemWrapper>();
        for (Item it : items) {
            IAppItemWrapper wrapper = wrap(it);
            wrappers.add(wrapper);
        }

        return wrappers;
    }

    private static AppItemWrapper wrap(Item it) {
        class AppItemWrapperVisitor extends NoopAppItemVisitor<RuntimeException,Object> {
            /**
             * Assigned only by the overridden visit methods below; wrap returns whatever is here
             * once the visit finishes.
             */
            public AppItemWrapper result;

            @Override
            public void visitConstant(ConstantItem item, Object visitContext) {
                result = new ConstantWrapper(item);
            }

            @Override
            public void visitNamedSchema(NamedSchemaItem item, Object visitContext) {
                result = new SchemaWrapper(item);
            }

            @Override
            public void visitTableSchema(TableSchemaItem item, Object visitContext) {
                result = new TableSchemaWrapper(item);
            }

            @Override
            public void visitStream(Stream item, Object visitContext) {
                result = new StreamWrapper(item);
            }

            @Override
            public void visitRelation(Relation item, Object visitContext) {
                result = new QueryTableWrapper(item);
            }
            
            @Override
            public void visitDefault(Item item, Object visitContext) {
                // An item dispatched here fails with a RuntimeException giving its name and
                // concrete class instead of being wrapped.
                throw new RuntimeException(Msg.format("{0} Unimplemented wrapper type {1}", item.getName(), item.getClass().getName()));
            }
        }

        AppItemWrapperVisitor vis = new AppItemWrapperVisitor();
        // The visitor ignores its context, so null is passed; the item's own visit method decides
        // which override runs.
        it.visit(vis, null);
        return vis.result;
    }

    public static Map<LocatedString, ? extends List<InterfaceRequirements.Requirement>> getRequirementsBySource(App app) {
        return app.getInterfaceRequirements().getRequirementsBySource();
    }
    /**
     * Gathers the source file of each import into a set, so several imports from one file give a
     * single entry and order is not kept.
     */
    public static Set<LocatedString> getImports(App app) {
        Set<LocatedString> dependencies = new HashSet<LocatedString>();
        for (Import imp : app.getImports()) {
            dependencies.add(imp.getFileFrom());
        }
        return dependencies;
    }
    
}
