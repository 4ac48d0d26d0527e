package com.melnodor.sb.ir.util;

import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.NamedListIr;
import com.melnodor.sb.ir.ParentSchemaFieldIr;
import com.melnodor.sb.ir.ParentSchemaIr;
import com.melnodor.sb.ir.ReferenceIr;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.BaseVisitorIr;
import com.melnodor.sb.util.Msg;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Static helpers over schema IR: the fields a schema gets from its parents, the named schemas a
 * tree refers to, and binding named references to the schemas of a scope.
 */
public class SchemaIrUtil {
    private static final ListDesc<SchemaFieldIr> FIELDS = ListDesc.create(SchemaFieldIr.class);

    /**
     * The fields of the schema: those of its parents (first parent first), then its own. A field
     * defined twice with different types is reported in errors; the first definition is kept.
     */
    public static NamedListIr<SchemaFieldIr> getCombinedSchemaFields(SchemaIrProvider provider, SchemaIr schema, TypecheckErrors errors) {
        return combine(provider, schema, errors, new HashSet<SchemaIr>(), true);
    }

    /**
     * The fields the schema inherits from its parents, each wrapped as a {@link ParentSchemaFieldIr}.
     */
    public static NamedListIr<SchemaFieldIr> getCombinedParentSchemaFields(SchemaIrProvider provider, SchemaIr schema, TypecheckErrors errors) {
        return combine(provider, schema, errors, new HashSet<SchemaIr>(), false);
    }

    private static NamedListIr<SchemaFieldIr> combine(SchemaIrProvider provider, SchemaIr schema, TypecheckErrors errors,
            Set<SchemaIr> inProgress, boolean withLocalFields) {
        NamedListIr<SchemaFieldIr> ret = new NamedListIr<SchemaFieldIr>(FIELDS, schema);
        if (!inProgress.add(schema)) {
            errors.error(schema, Msg.format("Schema {0} inherits from itself", schema.getName()));
            return ret;
        }
        for (ParentSchemaIr parent : schema.parentSchemas()) {
            SchemaIr parentSchema = parent.getSchemaIr(provider);
            if (parentSchema == null) {
                errors.error(parent, Msg.format("Could not find parent schema {0}", parent.getSchemaName()));
                continue;
            }
            for (SchemaFieldIr field : combine(provider, parentSchema, errors, inProgress, true)) {
                SchemaFieldIr inParent = field instanceof ParentSchemaFieldIr ? ((ParentSchemaFieldIr) field).getFieldInParent() : field;
                addField(ret, new ParentSchemaFieldIr(inParent, parentSchema, schema), provider, errors);
            }
        }
        if (withLocalFields) {
            for (SchemaFieldIr field : schema.fields())
                addField(ret, field, provider, errors);
        }
        inProgress.remove(schema);
        return ret;
    }

    private static void addField(NamedListIr<SchemaFieldIr> fields, SchemaFieldIr field, SchemaIrProvider provider, TypecheckErrors errors) {
        SchemaFieldIr existing = fields.getByName(field.getName());
        if (existing == null) {
            fields.add(field);
        } else if (!existing.fieldType().isEquivalentWith(field.fieldType(), provider)) {
            errors.error(field, Msg.format("Field {0} is defined with conflicting types {1} and {2}",
                    field.getName(), existing.fieldType().toHumanString(provider), field.fieldType().toHumanString(provider)));
        }
    }

    /**
     * The named schemas the tree refers to, resolved through the provider (or their bound copy);
     * with recursive set, the schemas those refer to as well.
     */
    public static Set<SchemaIr> findSchemasReferencedBy(IrObj root, final SchemaIrProvider provider, final boolean recursive) {
        final Set<SchemaIr> found = new LinkedHashSet<SchemaIr>();
        root.visit(new BaseVisitorIr<RuntimeException>() {
            @Override
            public <R extends NamedIrObj, P> void acceptReference(ReferenceIr<R, P> ref) {
                if (ref instanceof SchemaReferenceIr && ref.isNamed()) {
                    SchemaReferenceIr schemaRef = (SchemaReferenceIr) ref;
                    SchemaIr schema = schemaRef.isBound() ? schemaRef.getBound() : provider.getSchemaIr(schemaRef.getSchemaName());
                    if (schema != null && found.add(schema) && recursive)
                        schema.visit(this);
                } else {
                    acceptBase(ref);
                }
            }
        });
        return found;
    }

    /**
     * Binds every named schema reference in the schema to the schema of that name in scope, so
     * the schema resolves without the scope.
     */
    public static void bind(SchemaIr schema, final SchemaIrProvider scope) {
        schema.visit(new BaseVisitorIr<RuntimeException>() {
            @Override
            public <R extends NamedIrObj, P> void acceptReference(ReferenceIr<R, P> ref) {
                if (ref instanceof SchemaReferenceIr && ref.isNamed() && !ref.isBound()) {
                    SchemaIr target = scope.getSchemaIr(ref.getRefName());
                    if (target != null)
                        ((SchemaReferenceIr) ref).setBound(target);
                } else {
                    acceptBase(ref);
                }
            }
        });
    }
}
