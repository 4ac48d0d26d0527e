/*
 * Keeps the named schemas as a list and serves schema lookups by name through the inherited
 * getByName. Sorting replaces the name-only order of the parent class with a dependency order. A
 * DependencyVisitorIr first walks this list, then Util.sortTopologically asks it whether one
 * schema depends on another, with names compared as the comparator.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.DependencyVisitorIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Util;

import java.util.Collection;
import java.util.Comparator;

/**
 * The set of all named schemas.
 */
@ElementDescriptor(name="named-schemas")
public class NamedSchemasIr extends NamedListIr<SchemaIr> implements SchemaIrProvider {

	private static final ListDesc<SchemaIr> SCHEMAS = ListDesc.create(SchemaIr.class);
	public NamedSchemasIr(LocatedItem location) {
		super(SCHEMAS, location);
	}
	
	public NamedSchemasIr(LocatedItem location, Collection<SchemaIr> initialList) {
		this(location);
		// Only the list is filled here and the name map is left unbuilt, so lookups scan the
		// members until createNameMap is called.
		addAll(initialList);
		
	}

	@Override
	public <E extends Exception> void visit(IrVisitor<E> visitor) throws E {
		visitor.acceptNamedSchemas(this);
	}

	
    /**
     * Returns the schema with the given name.
     *
     * @param schemaName the name of the schema to find
     * @return the SchemaIr; null if it does not exist
     */
    @Override	
    public SchemaIr getSchemaIr(CharSequence schemaName) {
        return getByName(schemaName);
    }

	@Override
	public void sort() {
		final DependencyVisitorIr visitor = new DependencyVisitorIr(this, null);
		// The visitor must walk the list before the sort, since dependsOn below answers from what
		// it gathered.
		visit(visitor);
		Util.sortTopologically(this, new Util.IDependencyAnalyzer<SchemaIr>() {

			@Override
			public boolean dependsOn(SchemaIr dependent, SchemaIr dependency) {
				return visitor.doesItemDependOn(dependent, dependency);
			}
		}, new Comparator<SchemaIr>() {
			@Override
			public int compare(SchemaIr schemaIr, SchemaIr schemaIr2) {
				return Util.compare(schemaIr.getName(), schemaIr2.getName());
			}
		});
		
	}

}
