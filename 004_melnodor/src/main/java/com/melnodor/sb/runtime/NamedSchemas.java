/*
 * Keeps the named schemas of an application: a local list (the NamedSchemasIr) plus schemas
 * brought in by imports, merged into one name-keyed map that answers lookups. A local schema hides
 * an imported one of the same name, and removing that local lets the import show through again.
 * Mutating methods update the map and local list and then fire NamedSchemaListEvents to registered
 * listeners, while edits made inside a local schema arrive through an IR listener as CHANGED
 * events. validate() must run before the local-and-imported queries give current answers, because
 * it alone fills that set.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appwrapper.IAppItemWrapper;
import com.melnodor.sb.appwrapper.SchemaWrapper;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.NamedSchemasIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.event.IrListener;
import com.melnodor.sb.ir.event.NameMapUpdatingListListener;
import com.melnodor.sb.ir.util.SchemaIrUtil;
import com.melnodor.sb.ir.visitor.LookupVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Predicate;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

public class NamedSchemas extends SchemaResolver implements
        SchemaUtil.SchemaProvider, SchemaIrProvider
{
    private final NamedSchemasIr namedSchemas;
    /**
     * Lookup map over local and imported schemas by name; a local entry takes the slot over any
     * import of that name, and among imports the one added last holds it.
     */
    private Map<String, SchemaIr> allSchemas = Util.newSortedMap();
    /**
     * Every import in the order added, kept even while hidden by a local schema so it can be
     * restored when that local goes away.
     */
    private List<ImportedSchema> importedSchemas = new ArrayList<ImportedSchema>();
    /**
     * Copy-on-write list; dispatch works on a snapshot, so a listener that registers or
     * unregisters during an event does not change who receives that event.
     */
    private List<NamedSchemaListListener> listeners = new CopyOnWriteArrayList<NamedSchemaListListener>();
    /**
     * Imports the caller flagged as duplicates; cleared only by removeAllImportedSchemas.
     */
    private Set<ImportedSchema> duplicateImports = new HashSet<ImportedSchema>();
    /**
     * Imports whose name matches a local schema; rebuilt on each validate() call and not touched
     * elsewhere.
     */
    private Set<ImportedSchema> localAndImported = new HashSet<ImportedSchema>();

    /**
     * Seeds the map from the existing local schemas, skipping and logging any with an empty name,
     * then attaches schemaListener; that field is declared last but, as an instance initializer,
     * is already set when this body runs.
     */
    public NamedSchemas(NamedSchemasIr namedSchemas)
    {
        this.namedSchemas = namedSchemas;
        // Registers this instance in both provider roles of the resolver base.
        setProviders(this, this);

        for (SchemaIr schema : namedSchemas)
        {
            String name = schema.getName();
            if (!Util.isEmpty(name))
            {
                allSchemas.put(name, schema);
            }
            else
            {
                Msg.warn("attempted to load a schema with no name:\n{0}",
                		 XmlVisitorIr.toXml(schema));
            }
        }

        namedSchemas.addListener(schemaListener);
    }

    /**
     * Detaches the IR listener; after this, edits inside local schemas no longer produce CHANGED
     * events.
     */
    public void dispose()
    {
        namedSchemas.removeListener(schemaListener);
    }

    public void appendElement(Element parent) {
        namedSchemas.sort(); // cheap if already sorted
        namedSchemas.appendXmlTo(parent);
    }
    
    /**
     * Counts imports too, unlike size(), which counts only local schemas.
     */
    public boolean isEmpty()
    {
        return allSchemas.isEmpty();
    }

    /**
     * Adds or replaces a local schema: when one of that name exists, listeners first see REMOVED
     * for the old entry and then ADDED for the new one, and the map entry is overwritten, hiding
     * any import of that name.
     */
    public void add(SchemaIr schemaIr)
    {
        SchemaIr oldEntry = namedSchemas.getByName(schemaIr.getName());
        allSchemas.put(schemaIr.getName(), schemaIr);

        if (oldEntry != null)
            notifyListeners(removedEvent(oldEntry));

        namedSchemas.add(schemaIr);

        notifyListeners(addedEvent(schemaIr));
    }

    /**
     * Fires ADDED for whatever schema now answers to the import's name, which is the local schema
     * if one of that name exists.
     */
    public void addImportedSchema(SchemaWrapper wrapper,
    								boolean isNotDuplicateImport,
    								SchemaIrProvider scope)
    {
        SchemaIr imported = addImportedSchemaNoNotify(wrapper, isNotDuplicateImport, scope);
        notifyListeners(addedEvent(imported));
    }

    /**
     * @return the SchemaIr
     */
    public SchemaIr addImportedSchemaNoNotify(SchemaWrapper wrapper,
    											boolean isNotDuplicateImport,
    											SchemaIrProvider scope)
    {
        // Builds a fresh SchemaIr from the wrapper and binds it to the given scope.
        ImportedSchema importedSchema = new ImportedSchema(wrapper, scope);
        importedSchemas.add(importedSchema);
        SchemaIr model = namedSchemas.getByName(importedSchema.getName());
        // A local schema of the same name keeps the map slot; the import is still recorded so it
        // can take over later.
        if (model == null)
        {
        	allSchemas.put(importedSchema.getName(), importedSchema.schema);
        	model = importedSchema.schema;
        }
        if (!isNotDuplicateImport)
            duplicateImports.add(importedSchema);

        return model;
    }

    public void removeAllLocalSchemas()
    {
        // Copied before the clear so a REMOVED event can still be sent for each schema.
        List<SchemaIr> removed = new ArrayList<SchemaIr>(namedSchemas);
        for (SchemaIr schema : namedSchemas)
            allSchemas.remove(schema.getName());
        namedSchemas.clear();

        // Imported schemas hidden by local ones become visible again, last import winning.
        for (ImportedSchema importedSchema : importedSchemas)
            allSchemas.put(importedSchema.getName(), importedSchema.schema);

        // Cache clearing and events happen only when something was actually removed.
        if (!removed.isEmpty())
        {
            clearCache();
            for (SchemaIr s : removed)
                notifyListeners(removedEvent(s));
        }
    }

    /**
     * Drops imports from the map unless a local schema holds that name; no events are fired and
     * the resolver cache is not cleared.
     */
    public void removeAllImportedSchemas()
    {
        for (ImportedSchema schemaWrapper : importedSchemas)
        {
            String schemaName = schemaWrapper.getName();
            if (!namedSchemas.contains(schemaName))
                allSchemas.remove(schemaName);
        }
        importedSchemas.clear();
        duplicateImports.clear();
    }

    /**
     * The schema is found through the wrapper's Schema, first by resolved match and then by name;
     * it is null if neither finds it.
     */
    public void notifyImportAdd(SchemaWrapper schemaWrapper)
    {
        notifyListeners(new NamedSchemaListEvent(NamedSchemaListEvent.ADDED,
                getSchemaIr(schemaWrapper.getSchema()), true));
    }

    public void notifyRemove(SchemaWrapper schemaWrapper)
    {
        SchemaIr schemaIr = getSchemaIr(schemaWrapper.getSchema());
        if (schemaIr != null) // If its null, it might have gone out of scope.
            notifyListeners(new NamedSchemaListEvent(
            		NamedSchemaListEvent.REMOVED, schemaIr, true));
    }

    /** Returns true if the schema is either a duplicate import or
     * is imported and has the same name as a local schema */
    public boolean isBadlyImportedSchema(SchemaWrapper wrapper)
    {
        return containsWrapper(duplicateImports, wrapper)
            || containsWrapper(localAndImported, wrapper);
    }

    /** Returns true if the given schema is a duplicate import */
    public boolean isDuplicateImport(SchemaWrapper wrapper)
    {
        return containsWrapper(duplicateImports, wrapper);
    }

    /** Returns true if the given schema has the same name as a local schema */
    public boolean isLocalAndImported(SchemaWrapper wrapper)
    {
        return containsWrapper(localAndImported, wrapper);
    }

    /** The sets hold ImportedSchema entries, so match them by their wrapper */
    private static boolean containsWrapper(Set<ImportedSchema> set, SchemaWrapper wrapper)
    {
        for (ImportedSchema importedSchema : set)
        {
            if (importedSchema.schemaWrapper.equals(wrapper))
                return true;
        }
        return false;
    }

    /**
     * Wrappers in import order, including hidden and duplicate imports.
     */
    public SchemaWrapper[] getImportedSchemas()
    {
        SchemaWrapper[] array = new SchemaWrapper[importedSchemas.size()];
        for (int i = 0; i < importedSchemas.size(); i++)
        {
        	array[i] = importedSchemas.get(i).schemaWrapper;
        }
        return array;
    }

    /**
     * Matches by name only, so a local schema that shares a name with an import also counts.
     */
    public boolean isImportedSchema(SchemaIr s)
    {
        return s != null && isImportedSchema(s.getName());
    }

    public boolean contains(String name)
    {
        return name != null && namedSchemas.contains(name);
    }

    public boolean allSchemasContains(String name)
    {
        return name != null && allSchemas.containsKey(name);
    }

    /**
     * Requires a non-null schema; an empty name is never treated as local.
     */
    public boolean isLocalSchema(SchemaIr schema)
    {
    	return !schema.name().isEmpty() && contains(schema.getName());
    }

    /**
     * Returns the live local list, not a copy.
     */
    public List<SchemaIr> getSchemaIrs()
    {
        return namedSchemas;
    }

    /**
     * Includes imported names, in the map's iteration order.
     */
    public String[] getSchemaNames()
    {
        return allSchemas.keySet().toArray(new String[0]);
    }

    public int size()
    {
        return namedSchemas.size();
    }

    /**
     * Removing a name that is only imported leaves the map as it was, because the loop below puts
     * the import straight back; if several imports share the name, the last in the list ends up in
     * the map.
     */
    public void remove(String name)
    {
        SchemaIr s = namedSchemas.remove(name);
        allSchemas.remove(name);

        for (ImportedSchema importedSchema : importedSchemas)
        {
            if (importedSchema.getName().equals(name))
                allSchemas.put(name, importedSchema.schema);
        }

        // Cache and listeners are touched only when a local schema was actually removed.
        if (s != null)
        {
        	clearCache();
            notifyListeners(removedEvent(s));
        }
    }

    private com.melnodor.sb.runtime.NamedSchemas.NamedSchemaListEvent addedEvent(SchemaIr s)
    {
        return new NamedSchemaListEvent(NamedSchemaListEvent.ADDED, s);
    }

    private com.melnodor.sb.runtime.NamedSchemas.NamedSchemaListEvent changedEvent(
    																LocatedString oldSchemaName,
    																SchemaIr		schemaIr)
    {
        return new NamedSchemaListEvent(NamedSchemaListEvent.CHANGED,
                oldSchemaName, schemaIr);
    }

    private com.melnodor.sb.runtime.NamedSchemas.NamedSchemaListEvent removedEvent(SchemaIr s)
    {
        return new NamedSchemaListEvent(NamedSchemaListEvent.REMOVED, s);
    }

    public void addListener(NamedSchemaListListener l)
    {
        listeners.add(l);
    }

    public void removeListener(NamedSchemaListListener l)
    {
        listeners.remove(l);
    }

    /**
     * Dispatches synchronously on a snapshot of the listeners; an exception from one listener
     * stops delivery to the rest.
     */
    public void notifyListeners(NamedSchemaListEvent event)
    {
    	Object[] list = listeners.toArray();
        for (Object aList : list)
        {
            ((NamedSchemaListListener) aList).handleSchemaEvent(event);
        }
    }

    /**
     * Describes one change to the schema list: its kind, the schema involved, a located name for
     * CHANGED, and whether it came from an import.
     */
    public static class NamedSchemaListEvent
	{
	    public static final byte ADDED = 1;
	    public static final byte REMOVED = 2;
	    public static final byte CHANGED = 3;
	
	    final byte type;
	    final SchemaIr				schema;
	    /**
	     * Set only by the constructor that takes a LocatedString; null otherwise.
	     */
	    final LocatedString oldSchemaName;
	    /**
	     * True only when built through the constructor taking the flag, as notifyImportAdd and
	     * notifyRemove do.
	     */
	    private final boolean isImported;
	
	    public NamedSchemaListEvent(byte type, SchemaIr schema)
	    {
	        this.type = type;
	        this.schema = schema;
	        this.oldSchemaName = null;
	        this.isImported = false;
	    }
	
	    public NamedSchemaListEvent(byte type, LocatedString oldSchema, SchemaIr schema)
	    {
	        this.type = type;
	        this.schema = schema;
	        this.oldSchemaName = oldSchema;
	        this.isImported = false;
	    }
	
	    public NamedSchemaListEvent(byte type, SchemaIr schemaIr,
	            boolean isImported)
	    {
	        this.type = type;
	        this.schema = schemaIr;
	        this.oldSchemaName = null;
	        this.isImported = isImported;
	    }

	    
	    //----------------------------------------
	    //           Gets
	    //----------------------------------------

	    public byte getType() { return type; }
	    public SchemaIr getSchema() { return schema; }
	
	    public boolean isImported()
	    {
	        return isImported;
	    }
	}

    /**
     * Called synchronously by notifyListeners for every event.
     */
    public static interface NamedSchemaListListener
    {
        public void handleSchemaEvent(NamedSchemaListEvent event);
    }

    /** Validate schemas.  If there is an error, throw
     *  a StreamBaseException with the first error. */
    public void validate() throws StreamBaseException
    {
    	// Only the first error found is kept; later ones are skipped but the scan goes on.
    	StreamBaseException ex = null;
    	
    	for (SchemaIr schemaIr : namedSchemas)
    	{
        	TypecheckErrors errorsOnCreation = getErrorsOnCreation(schemaIr);
        	if (!errorsOnCreation.isEmpty() && ex == null)
        	{
        		ex = new StreamBaseException(
        				"Named schema " + schemaIr.getName() + ": " +
        				errorsOnCreation.getFirst().getMessage());
        	}
        }
        
        // Rebuilt on every call, even when a local schema already failed, so isLocalAndImported
        // and isBadlyImportedSchema follow the most recent validation; creation errors win over
        // the clash message.
        localAndImported.clear();
        for (ImportedSchema importedSchema : importedSchemas)
        {
            if (namedSchemas.contains(importedSchema.getName()))
            {
                if (ex == null)
                {
                	ex = new StreamBaseException(
                			importedSchema.getName() +
                			" is defined as a local schema and an imported schema");
                }
                localAndImported.add(importedSchema);
            }
        }
        
        if (ex != null)
        	throw ex;
    }
    
    /**
     * Checks one schema only and leaves localAndImported untouched.
     */
    public void validateSchema(SchemaIr schema) throws StreamBaseException
    {
    	getErrorsOnCreation(schema).throwFirstError();    	
    }

    /**
     * Tries origName plus Copy, then falls back to origName followed by 1, 2 and so on without the
     * Copy suffix; only local names are checked, so with FooCopy and Foo1 taken the result is
     * Foo2.
     */
    public String getNameForCopy(String origName)
    {
        String name = origName + "Copy";
        if (namedSchemas.contains(name))
        {
            int i = 1;
            while (true)
            {
                name = origName + i;
                if (!namedSchemas.contains(name))
                    break;
                i++;
            }
        }
        return name;
    }

    /**
     * Resolves references only against local schemas, since namedSchemas is passed as the
     * provider.
     */
    public Set<SchemaIr> getLocalSchemasReferencedBy(
    		SchemaReferenceIr schemaRef)
    {
        return SchemaIrUtil.findSchemasReferencedBy(schemaRef, namedSchemas,
                true);
    }

    public Set<SchemaIr> getLocalSchemasReferencedBy(SchemaIr schemaIr)
    {
        return SchemaIrUtil.findSchemasReferencedBy(schemaIr, namedSchemas, true);
    }

    /**
     * Walks schemaIr and stops at the first named reference whose schema name equals name exactly;
     * any hit means the name is referenced.
     */
    public boolean isNamedSchemaReferenced(SchemaIr schemaIr, final String name)
    {
    	SchemaReferenceIr schemaReferenceIr = 
    				LookupVisitorIr.lookup(schemaIr, null, this,  
    						new Predicate<IrObj>()
	    				{
	                        @Override
							public boolean evaluate(IrObj object)
	                        {
	                            if (object instanceof SchemaReferenceIr) 
	                            {
	                            	SchemaReferenceIr ref = (SchemaReferenceIr)object;
	                                return ref.isNamed() && ref.getSchemaName().equals(name);
	                            }
	                            return false;
	                        }
	    				});
        return schemaReferenceIr != null;
    }

    @Override
    public Schema getNamedSchema(String name)
    {
        SchemaIr s = getSchemaIr(name);
        // Unknown names yield an empty schema carrying that name instead of null.
        if (s == null) 
        	return new Schema(name, new ArrayList());
        return resolveSchema(s);
    }

    @Override
    public Schema getSchemaByHash(byte[] hash)
    {
        // Lookup by hash is not supported here and always yields null.
        return null;
    }

    ////// SchemaIrProvider methods
    
    @Override
    public SchemaIr getSchemaIr(CharSequence schemaName)
    {
    	if (schemaName == null)
    		return null;
	    // The key is converted because String.equals never matches a CharSequence that is not a
	    // String.
	    return allSchemas.get(schemaName.toString());
    }

    /**
     * Resolves references through this object, so imported schemas are found, then keeps those
     * whose name matches an import and maps each to its wrapper.
     */
    public List<SchemaWrapper> getReferencedImportedNamedSchemas(SchemaIr schema)
    {
        List<SchemaWrapper> list = new ArrayList<SchemaWrapper>();
        Set<SchemaIr> allReferencedSchemas = SchemaIrUtil.findSchemasReferencedBy(schema, this, true);
        for (SchemaIr referencedSchema : allReferencedSchemas)
        {
            if (isImportedSchema(referencedSchema))
                list.add(getImportedSchema(referencedSchema));
        }
        return list;
    }
    
    /**
     * Returns the first import with that name in import order, or null.
     */
    public SchemaWrapper getImportedSchema(SchemaIr s)
    {
        for (ImportedSchema schemaWrapper : importedSchemas)
        {
        	if (schemaWrapper.getName().equals(s.getName()))
                return schemaWrapper.schemaWrapper;
        }
        return null;
    }
    
    public boolean isLocalSchema(String name) {
		return name != null && contains(name);
	}

	public boolean isImportedSchema(String name) {
		if (name != null) {
			for (ImportedSchema schemaWrapper : importedSchemas) {
				if (schemaWrapper.getName().equals(name))
					return true;
			}
		}
		return false;
	}

	public NamedSchemasIr getLocalSchemas() {
		return namedSchemas;
	}
	
	/**
	 * Live view of the map's values, imports included.
	 */
	public Collection<SchemaIr> getAllSchemas() {
		return allSchemas.values();
	}
	
	/**
	 * A detached copy in a HashMap, so it does not keep the map's order.
	 */
	public Map<String, SchemaIr> getAllSchemasAsMap() {
		return new HashMap<String, SchemaIr>(allSchemas);
	}
	
	/**
	 * Transitive closure of parent names that includes the given ones; names missing from the map
	 * are kept but not expanded. For example, input {A} where A's parents are {B} and B's are {C}
	 * returns {A, B, C}.
	 */
	public Set<String> getAllParentSchemaNames(Collection<String> parentSchemaNames) {
		Set<String> allNames = new HashSet<String>(parentSchemaNames); 
		for (String parentName : parentSchemaNames) {
			SchemaIr parentSchemaIr = allSchemas.get(parentName);
			if(parentSchemaIr != null) {
				allNames.addAll(getAllParentSchemaNames(parentSchemaIr.getParentSchemaNames()));
			}
		}
		return allNames;
	}
	
	/**
	 * Sorts in place and returns the same live list.
	 */
	public List<SchemaIr> sortLocalSchemas()
	{
		namedSchemas.sort();
		return namedSchemas;
	}

	/**
	 * Base for messages about an unavailable schema name; subclasses supply the text.
	 */
	public abstract static class BadName
    {
    	private String schemaName;
    
	    public BadName(String schemaName)
	    {
	        this.schemaName = schemaName;
	    }
	
		public String getSchemaName()
		{
			return schemaName;
		}
		
	    public abstract String getMessage();
	}

    public static class BadNamedSchema extends BadName
    {
        public BadNamedSchema(String schemaName)
        {
            super(schemaName);
        }

        @Override
		public String getMessage()
        {
            return "The named schema ( " + getSchemaName()
                    + " ) is not available.";
        }
    }

    /**
     * True when an import from the same source as wrapper carries an equal Schema.
     */
    public boolean isSchemaDefinedInSameImport(IAppItemWrapper wrapper, Schema schema)
    {
        for (ImportedSchema importedSchema : importedSchemas)
        {
            if (importedSchema.schemaWrapper.getImportedFrom().equals(wrapper.getImportedFrom()) &&
                importedSchema.schemaWrapper.getSchema().equals(schema))
            {
                return true;
            }
        }
        return false;
	}

	public Schema get(String name) {
		if(name == null)
			return null;
		return resolveSchema(allSchemas.get(name));
	}

	/**
	 * Prefers the resolver base's match for this exact Schema and falls back to a name lookup.
	 */
	public SchemaIr getSchemaIr(Schema schema) {
		if(schema == null)
			return null;
		SchemaIr resolved = findResolvedSchema(schema);
		if(resolved == null)
			resolved = getSchemaIr(schema.getName());
		return resolved;
	}

	/**
	 * When the schema is known here, parents are resolved by name through this registry and
	 * unknown names are dropped; otherwise the schema's own parent list is used.
	 */
	public List<Schema> getParentSchemas(Schema schema) {
		SchemaIr schemaModel = getSchemaIr(schema);
		if (schemaModel != null) {
			List<Schema> parentSchemas = new ArrayList<Schema>();
			for(String parentSchemaName : schemaModel.getParentSchemaNames()) {
				Schema parentSchema = get(parentSchemaName);
				if (parentSchema != null)
					parentSchemas.add(parentSchema);
			}
			return parentSchemas;
		}
		return schema.getParentSchemas();
	}

	/**
	 * Pairs an import's wrapper with the SchemaIr built for it; the name comes from that IR.
	 */
	private class ImportedSchema
	{
	    private SchemaWrapper schemaWrapper;
	    private SchemaIr schema;

		public ImportedSchema(SchemaWrapper wrapper, SchemaIrProvider scope)
	    {
			this.schema = new SchemaIr(wrapper.getItem(), wrapper.getSchema());
	        schemaWrapper = wrapper;
	        SchemaIrUtil.bind(schema, scope);
	    }

	    public String getName()
	    {
	        return schema.getName();
	    }
	}

	/**
	 * Given allSchemas as its name map; on each change inside a local schema it also emits a
	 * CHANGED event carrying the schema's located name.
	 */
	private final IrListener schemaListener = new NameMapUpdatingListListener(allSchemas)
	{
        @Override
		public void listMemberChanged(ListIrObjs<?> list, IrObj member,
                							IrObj offspringOfMember,
                							LocatedItem offspringNewValue,
                							LocatedItem offspringOldValue)
        {
            SchemaIr schemaIr = (SchemaIr) member;
            NamedSchemas.this.notifyListeners(NamedSchemas.this.changedEvent(schemaIr.name().getLocated(), schemaIr));
        }
    };
}
