package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.PrimaryIndexIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.util.LocatedItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The main IR for Table schemas
 * 
 * This is used to implement tables, both as part of DataConstructs
 * (ie operators) and as top level definitions. 
 * 
 * The name field is required if this IR
 * is being used as the definition for a table schema 
 * 
 * The referenced schema should contain all of the field definitions which
 * need to go into 
 * the TableSchema object which this IR represents
 */
@ElementDescriptor(name = "table-schema")
public class TableSchemaIr extends NamedIrObj {

    /**
     * The name is passed to the superclass. Leaving it empty makes the schema private, as
     * isPrivate() shows.
     */
    private static final Desc<String> NAME = new Desc<String>("name").xmlAttr().identifier();
    /**
     * The schema reference and description both default to the empty string.
     */
    private static final Desc<String> SCHEMA = new Desc<String>("schema", "").xmlAttr();
    private static final Desc<String> DESC = new Desc<String>("description", "").xmlAttr();
    private static final ListDesc<SecondaryIndexIr> SECONDARY_INDEX = ListDesc.create("index",SecondaryIndexIr.class);

    private final SchemaReferenceIr schemaRef;
    private final IndexIr primaryIndex;
    private final AttrString description;

    private final ListIrObjs<SecondaryIndexIr> secondaryIndexFields;

    public TableSchemaIr(LocatedItem parent) {
        super(parent, NAME);
        schemaRef = new SchemaReferenceIr(SCHEMA, parent);
        primaryIndex = new PrimaryIndexIr("type", parent);
        description = new AttrString(DESC, parent);
        secondaryIndexFields = new ListIrObjs<SecondaryIndexIr>(SECONDARY_INDEX, parent);
    }
    /**
     * Initialize with the supplied name and TableSchema 
     */
    public TableSchemaIr(LocatedItem parent, String name, TableSchema tableSchema) {
        this(parent, name, tableSchema, SchemaIrProvider.EMPTY_SCHEMA_IR_PROVIDER);

    }

    /**
     * Builds the IR from a runtime TableSchema. The primary key goes to primaryIndex and every
     * other index becomes a secondary index.
     */
    public TableSchemaIr(LocatedItem parent, String name, TableSchema tableSchema, SchemaIrProvider resolver) {
        this(parent);
        
        List<TableIndex> tableIndices = new ArrayList<TableIndex>();
        tableIndices.addAll(tableSchema.getIndexes());
        // List.remove(Object) drops only the first element equal to the primary key. If the key is
        // absent from getIndexes(), nothing is removed and it also becomes a secondary index.
        tableIndices.remove(tableSchema.getPrimaryKey());

        name().set(name);
        primaryIndex().setKey(tableSchema.getPrimaryKey());
        primaryIndex().indexType().set(tableSchema.getPrimaryKey().getType());
        // The list is cleared first so that it holds only the indexes derived from tableSchema.
        secondaryIndexes().clear();
        for (TableIndex index : tableIndices) {
            secondaryIndexes().add(new SecondaryIndexIr(index));
        }
        // The resolver is passed through here. The three-argument constructor supplies
        // EMPTY_SCHEMA_IR_PROVIDER.
        schemaRef().setSchema(tableSchema.getSchema(), resolver);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptTableSchema(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(),
                schemaRef, primaryIndex, description, secondaryIndexFields);
    }

    /**
     * A table schema without a name is a private one, ie one which
     * is used as part of an operator. The table schema is "private" 
     * to the operator since it
     * has no name and can't be referred to outside of that context.
     */
    public boolean isPrivate() {
        return name().isEmpty();
    }

    public SchemaReferenceIr schemaRef() {
        return schemaRef;
    }

    public IndexIr primaryIndex() {
        return primaryIndex;
    }

    public AttrString description() {
        return description;
    }

    public ListIrObjs<SecondaryIndexIr> secondaryIndexes() {
        return secondaryIndexFields;
    }
    
    /**
     * Compare the semantic values of two table schemas.
     */
    public boolean sameAs(TableSchemaIr other, SchemaIrProvider schemaProvider) {
        // Name and description are not compared; only the indexes and the resolved fields count.
        if (other == null) {
            return false;
        }
        IndexIr myIndex = primaryIndex();
        IndexIr otherIndex = other.primaryIndex();
        if (!myIndex.sameAs(otherIndex)) {
            return false;
        }
        // Matching works on a copy so that matched entries can be removed without changing this
        // IR. Each of my indexes can pair with only one of the other's. For example, mine {A, A}
        // against other {A, B}: B finds no match, so the result is false.
        List<SecondaryIndexIr> mySecondaries = new LinkedList<>(secondaryIndexes());
        // With equal sizes and every one of the other's indexes matched once, the pairing covers
        // both lists exactly.
        if (mySecondaries.size() != other.secondaryIndexes().size()) {
            return false;
        }
        // For each otherIndex, did I pick up a match?
        for (SecondaryIndexIr otherSecondaryIndexIr : other.secondaryIndexes()) {
            SecondaryIndexIr found = null;
            // Pick up a match?
            for (SecondaryIndexIr mySecondaryIndexIr : mySecondaries) {
                if (mySecondaryIndexIr.sameAs(otherSecondaryIndexIr)) {
                    found = mySecondaryIndexIr;
                    break;
                }
            }
            if (found == null) {
                return false;
            }
            mySecondaries.remove(found);            
        }
        // Both sides are resolved through the same provider. If exactly one resolves, the result
        // is false. If neither does, the schemas count as equal.
        SchemaIr otherSchema = other.schemaRef().getSchemaIr(schemaProvider);
        SchemaIr mySchema = schemaRef().getSchemaIr(schemaProvider);
        if ((otherSchema == null) != (mySchema == null)) {
            return false;
        }
        // Field order is ignored, so the same fields in a different order still match.
        if (mySchema != null && !mySchema.sameFieldsAs(otherSchema, schemaProvider, SchemaIr.OrderAware.IGNORE_ORDER)) {
            return false;
        }
        return true;
    }

}
