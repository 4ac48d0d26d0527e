package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.ReferenceIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.TableSchemaIrProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records, for each outermost named schema or table schema visited, the named schemas and table
 * schemas it refers to (through parents, tuple, list and function fields, or its schema
 * reference), so that a list of them can be ordered with every item after the items it uses.
 */
public class DependencyVisitorIr extends BaseVisitorIr<RuntimeException> {
    private final SchemaIrProvider schemaProvider;
    private final TableSchemaIrProvider tableSchemaProvider;
    private final Map<NamedIrObj, Set<NamedIrObj>> dependencies = new HashMap<NamedIrObj, Set<NamedIrObj>>();
    private NamedIrObj current;

    /**
     * @param schemaProvider resolves schema names; may be null
     * @param tableSchemaProvider resolves table schema names; may be null
     */
    public DependencyVisitorIr(SchemaIrProvider schemaProvider, TableSchemaIrProvider tableSchemaProvider) {
        this.schemaProvider = schemaProvider;
        this.tableSchemaProvider = tableSchemaProvider;
    }

    @Override
    public void acceptSchema(SchemaIr ir) {
        visitItem(ir);
    }

    @Override
    public void acceptTableSchema(TableSchemaIr ir) {
        visitItem(ir);
    }

    private void visitItem(NamedIrObj item) {
        if (current != null) {
            acceptBase(item);
            return;
        }
        current = item;
        try {
            acceptBase(item);
        } finally {
            current = null;
        }
    }

    /**
     * A named reference records a dependency and is not followed; a private one is walked.
     */
    @Override
    public <R extends NamedIrObj, P> void acceptReference(ReferenceIr<R, P> ref) {
        if (current != null && ref.isNamed()) {
            NamedIrObj target = null;
            String name = ref.getRefName();
            if (SchemaIr.class.equals(ref.getRefClass()) && schemaProvider != null)
                target = schemaProvider.getSchemaIr(name);
            else if (TableSchemaIr.class.equals(ref.getRefClass()) && tableSchemaProvider != null)
                target = tableSchemaProvider.getTableSchema(name);
            if (target != null) {
                Set<NamedIrObj> set = dependencies.get(current);
                if (set == null)
                    dependencies.put(current, set = new HashSet<NamedIrObj>());
                set.add(target);
            }
        } else {
            acceptBase(ref);
        }
    }

    /**
     * True when dependent refers to dependency, directly or through other recorded items.
     */
    public boolean doesItemDependOn(NamedIrObj dependent, NamedIrObj dependency) {
        return dependsOn(dependent, dependency, new HashSet<NamedIrObj>());
    }

    private boolean dependsOn(NamedIrObj dependent, NamedIrObj dependency, Set<NamedIrObj> seen) {
        Set<NamedIrObj> direct = dependencies.get(dependent);
        if (direct == null || !seen.add(dependent))
            return false;
        if (direct.contains(dependency))
            return true;
        for (NamedIrObj item : direct) {
            if (dependsOn(item, dependency, seen))
                return true;
        }
        return false;
    }
}
