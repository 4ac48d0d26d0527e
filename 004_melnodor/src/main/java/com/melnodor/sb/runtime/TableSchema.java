/*
 * Describes a table as a row schema plus an ordered index list whose first entry is the primary
 * key, with optional auto-increment fields. The IR constructor resolves the schema reference and
 * builds every index itself, reporting empty or duplicate secondary keys to the error list instead
 * of throwing. The other constructors take ready-made indexes and read auto-increment positions
 * from a compiler property keyed by table name. defineDynVars declares a seed variable for each
 * such field, and handleAutoIncr or rewrite put an increment over that variable in place of the
 * field's value.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.IndexIr;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.SecondaryIndexIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * TableSchema is a definition of a table.  It is a combination of a schema
 * and a list of indexes, the first of which is the primary key.
 */
public class TableSchema implements LocatedItem {

    /**
     * Position equals index number, and position 0 is the primary key, which getPrimaryKey relies
     * on.
     */
    private final List<TableIndex> indexes;
    private final Loc<Schema> schema;

    // only set if constructed with a table name
    private final String tableName;
    /**
     * Positions of auto-increment fields in the row schema; null switches the feature off, and
     * handleAutoIncr, isAutoIncr and defineDynVars check for that first.
     */
    private final Set<Integer> autoIncr;

    /**
     * Read an IR table schema.
     */
    public TableSchema(TableSchemaIr ts, SchemaUtil.SchemaProvider schemaProvider,
                       ExprContext ctxt,
                       TypecheckErrors errors) {
        // Next index number: the primary gets 0 and each secondary that passes the empty check
        // takes the next one, which the empty-entry message also quotes.
        int n = 0;
        final SchemaReferenceIr schemaRef = ts.schemaRef();
        final Schema rowSchema = schemaRef.resolveSchema(schemaProvider, errors);

        indexes = new ArrayList<TableIndex>();

        // no auto-increment support for tables read from IR
        this.autoIncr = null;
        this.tableName = null;

        TableIndex primary = makeIndex(rowSchema, ts.primaryIndex(), n++, ctxt, errors);
        indexes.add(primary);

        for (SecondaryIndexIr index : ts.secondaryIndexes()) {
            // sanity check for secondary entries with no index def. Skip entry if no index def.
            if (! errors.errorIfTrue(index.isEmpty(), index, Messages.getString("App.QT.EmptySecondaryException"), n, ts.getName())) { //$NON-NLS-1$
                // Skipping here leaves n unchanged, so the next secondary gets the number this
                // entry would have had.
                continue;
            }
            TableIndex secondary = makeIndex(rowSchema, index, n++, ctxt, errors);
            // j ends at the position of the first existing index with the same key fields.
            // Example: a secondary keyed like the primary stops with j = 0 and gets the
            // primary-duplicate message, while one matching position 2 gets the
            // secondary-duplicate message.
            int j = 0;
            boolean dup = false;
            for (TableIndex checkAgainst : indexes) {
                if (secondary.getKeySchema().sameFieldsAs(checkAgainst.getKeySchema())) {
                    dup = true;
                    break;
                }
                ++j;
            }
            if (dup) {
                final String message;
                if (j==0)
                    message = Messages.getString("App.QT.SecondaryDupPrimaryException"); //$NON-NLS-1$
                else            
                    message = Messages.getString("App.QT.SecondaryDupSecondaryException"); //$NON-NLS-1$
                // The duplicate is reported and left out of the list without ending construction,
                // so later secondaries are still checked.
                errors.error(index, Msg.format(message, index.getKeyAsString()));
            } else {
                indexes.add(secondary);
            }
        }
        
        this.schema = Loc.wrap(rowSchema, schemaRef);
    }        

    public TableSchema(Loc<Schema> schema, List<? extends TableIndex> indexes) {
        // A null table name makes findAutoIncr return null, so tables built this way have no
        // auto-increment fields.
        this(null, schema, indexes);
    }
    
    public TableSchema(String targetTable, Loc<Schema> schema, List<? extends TableIndex> indexes) {
        assert schema != null;
        this.schema = schema;
        this.tableName = targetTable;
        // Must come after the schema is assigned, because findAutoIncr reads the field count from
        // it.
        this.autoIncr = findAutoIncr(targetTable);
        this.indexes = new ArrayList<TableIndex>();
        this.indexes.addAll(indexes);
        // With assertions on, each index's number must equal its list position.
        int i = 0;
        for (TableIndex ind : this.indexes) {
            assert ind.getNumber() == i;
            ++i;
        }
    }

    /**
     * The property is a table name, one space, then comma-separated field positions. Example: with
     * "orders 0,3" and three fields, "orders" yields {0} after a warning about 3; with "orders 0,
     * 2", parseInt fails on " 2", so the catch warns and returns null.
     */
    private final Set<Integer> findAutoIncr(String targetTable) {
        String prop = CompilerProperties.getInstance().APPGEN.AUTO_INCR;
        if (prop != null &&  targetTable != null && prop.startsWith(targetTable+" ")) {
            int COUNT = schema.getValue().getFieldCount();
            Set<Integer> ret = new HashSet<Integer>();
            try {
                String[] nums = prop.substring(prop.indexOf(' ')+1).split(",");
                for (String st : nums) {
                    int idx = Integer.parseInt(st);
                    if (idx >= COUNT) {
                        Msg.warn(idx + " is out of bound - ignoring for auto-incr");
                    } else {
                        ret.add(idx);
                    }
                }
                return ret;
            } catch (Exception e) { Msg.warn(e); return null; }
        } else {
            return null;
        }
    }
    
    /**
     * Table "orders" and field "id" give "orders__id__seed"; defineDynVars and makeAutoIncrExpr
     * must get the same table name for their names to match.
     */
    private static final String makeDynVarName(String tableName, String fieldName) {
        return tableName + "__" + fieldName + "__seed";
    }

    private static final String makeAutoIncrExpr(String tableName, String fieldName) {
        return "increment(" + makeDynVarName(tableName, fieldName) + ")";
    }
    
    /**
     * Replaces, in place, the value of every entry whose key names an auto-increment field,
     * keeping the key's location; names not in the schema (index -1) are left alone.
     */
    public final void handleAutoIncr(NamedValueMapIr names)
    {
        if (autoIncr == null)
            return;
        Schema s = getSchema();

        // find out all the auto-incr field names;
        List<LocatedString> nonLocatedNames = new LinkedList<LocatedString>();
        // we need to walk every one, even if we found a hit,
        // because we need the exact LocatedString
        for (LocatedString st: names.keySet()) {
            int idx = s.getFieldIndex(st.getString());
            if (idx != -1 && autoIncr.contains(idx))
                nonLocatedNames.add(st);
        }
        
        // Replacing in a second pass keeps the map unchanged while its key set is iterated.
        for (LocatedString st : nonLocatedNames) {
            names.put(st, LocatedString.wrap(makeAutoIncrExpr(tableName, st.getString()), st.getLocation()));
        }
    }
    
    /**
     * Builds the variable name from the tableName parameter, not the field; other fields keep
     * their expression.
     */
    public final LocatedString rewrite(String tableName, LocatedString fName, LocatedString fExpr)
    {
        return isAutoIncr(fName.getString()) ? LocatedString.wrap(makeAutoIncrExpr(tableName, fName.getString()), fName.getLocation()) : fExpr;
    }
    
    public final boolean isAutoIncr(String fieldName)
    {
        return autoIncr != null && autoIncr.contains(getSchema().getFieldIndex(fieldName));
    }

    public boolean hasAutoIncrs()
    {
        // Tells off (null) apart from an empty set, which findAutoIncr returns when every listed
        // position is out of bounds.
        return (autoIncr != null && ! autoIncr.isEmpty());
    }
    
    public final Set<Integer> getAutoIncr()
    {
        return autoIncr;
    }

    /**
     * Declares one module dynamic variable per auto-increment field, typed like the field and
     * starting at zero. Other field types are reported and skipped, and a failure to add a
     * variable is reported while the loop goes on.
     */
    public final void defineDynVars(App app, String tableName, TypecheckErrors errors) {
        if (! hasAutoIncrs())
            return;
        
        final Schema scm = getSchema();
        for (int i : autoIncr) {
            Schema.Field f = scm.getField(i);
            
            CExpr initVal = null;
            CType type = null;
            switch (f.getDataType()) {
            case INT:
                initVal = CValue.literal(0);
                type = CType.INT;
                break;
                
            case LONG:
                initVal = CValue.literal(0L);
                type = CType.LONG;
                break;
                
            case DOUBLE:
                initVal = CValue.literal(0d);
                type = CType.DOUBLE;
                break;
                
            default:
                errors.errorIfTrue(true, f.getLocation(), "auto-increment is not supported on type "+f.getDataType());
                continue;
            }
            Schema.Field dynvarField = type.createField(makeDynVarName(tableName, f.getName())); 
            TupleFieldRef fieldRef = new TupleFieldRef(getLocation(),app.getModuleDynamicVariableHandle(),dynvarField);
            try {
                app.addModuleDynamicVariable(fieldRef, initVal, true, StorageMethod.HEAP);
            } catch (StreamBaseException e) {
                errors.errorIfTrue(true, e.getLocation(), "error generating auto-increment variable"); 
            }
        }
    }
    
    public Schema getSchema() {
        return Loc.unwrap(schema);
    }

    public List<? extends TableIndex> getIndexes() {
        return indexes;
    }

    public TableIndex getPrimaryKey() {
        // An empty index list makes get(0) throw IndexOutOfBoundsException.
        return indexes.get(0);
    }

    //
    // LocatedItem
    //

    @Override
    public Location getLocation() {
        // XXX This superset of all indexes may not stand up to inclusion checking.
        return Location.superSet(schema, Location.superSet(indexes));
    }

    //
    // Helper methods
    //
    
    public String toXmlString() {
        TableSchemaIr ir = new TableSchemaIr(Location.NOWHERE, "", this);
        return XmlVisitorIr.toXml(ir);
    }

    /**
     * Parses the XML to IR and rebuilds the schema through the IR constructor; parse failures and
     * recorded errors both become RuntimeExceptions, the latter caused by the first error.
     */
    public static TableSchema fromXmlString(String tableSchemaXML) {
        TableSchemaIr ir;
        try {
            Element elt = Xml.parseString(tableSchemaXML).getDocumentElement();
            ir = XmlVisitorIr.In.readFromElement(elt, TableSchemaIr.class);
        } catch (StreamBaseException e) {
            throw new RuntimeException("Unexpected malformed Table Schema XML", e);
        }

        ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        TypecheckErrors errors = new TypecheckErrors();
        final SchemaUtil.SchemaProvider NO_SCHEMAS_AVAILABLE = SchemaUtil.NULL_SCHEMA_PROVIDER;
        TableSchema ret = new TableSchema(ir, NO_SCHEMAS_AVAILABLE, ctxt, errors);
        if (errors.isEmpty())
            return ret;
        else
            throw new RuntimeException("Unexpected malformed Table Schema parameters", errors.getFirst());
    }

    /**
     * For callers without an error list: errors are gathered locally and throwFirstError raises
     * the first one.
     */
    public static TableIndex makeIndex(Schema tableSchema, List<LocatedString> fields, IndexType type, int number, boolean visible, ExprContext ctxt)
    throws TypecheckException {
        TypecheckErrors errors = new TypecheckErrors();
        TableIndex tableIndex = makeIndex(tableSchema, fields, type, number, visible, ctxt, errors);
        errors.throwFirstError();
        return tableIndex;
    }
    
    public static TableIndex makeIndex(Schema tableSchema, 
                                       List<LocatedString> fields, 
                                       IndexType type, 
                                       int         number,
                                       ExprContext ctxt,
                                       TypecheckErrors errors)
    throws TypecheckException {
        return makeIndex(tableSchema, fields, type, number, true, ctxt, errors);
    }
    
    private TableIndex makeIndex(Schema tableSchema, IndexIr index, int number, ExprContext ctxt, TypecheckErrors errors) 
    {
        return makeIndex(tableSchema, index.getKey(), index.indexType().get(), number, true, ctxt, errors);
    }
    
    /**
     * If any key is an expression, the whole index becomes an IndexImplWithExprs. Otherwise each
     * name is looked up in the table schema to build the key schema; an unknown name is reported
     * and left out, and a null table schema gives an empty key.
     */
    private static TableIndex makeIndex(Schema tableSchema, 
                                        List<LocatedString> fields, 
                                        IndexType type, 
                                        int         number,
                                        boolean     visible,
                                        ExprContext ctxt,
                                        TypecheckErrors errors)
    {

        // Unwrap exotic identifiers so the index key schema builds correctly,
        // then check whether any key is more than a simple field.
        List<LocatedString> unexoticFields = new ArrayList<LocatedString>(fields.size());
        for (LocatedString field : fields) {
            unexoticFields.add(LocatedString.wrap(Util.unwrapExoticIdentifier(LocatedString.unwrap(field)), field));
        }
        fields = unexoticFields;

        for (LocatedString field : fields) {
            if (! IndexImplWithExprs.isSimpleField(field)) {
                return new IndexImplWithExprs(tableSchema, fields, type, number, visible, ctxt, errors);
            }
        }
        
        List<Schema.Field> indexFields = new ArrayList<Schema.Field>();
        for (LocatedString f : fields) {
            try{
                if (tableSchema != null) {
                    Schema.Field field = tableSchema.getField(Loc.unwrap(f));
                    indexFields.add(field);
                }
            } catch (TupleException e) {
                errors.error(f, e.getMessage(), e);
            }
        }
        
        Schema indSchema = new Schema(null,indexFields);
        return new IndexImpl(number, indSchema, type, visible, Location.superSet(fields));
    }
    
    /**
     * Indexes must match pairwise in order, so the same indexes in another order compare unequal;
     * table name and auto-increment fields are not compared, and a null argument throws
     * NullPointerException.
     */
    public boolean sameAs(TableSchema other) {
        if(other == this) 
            return true;
        
        if (!other.getSchema().sameFieldsAs(getSchema()))
            return false;

        if (other.getIndexes().size() != getIndexes().size()) 
            return false;
        
        for (int i = 0; i < getIndexes().size(); i++) {
            TableIndex ind1 = getIndexes().get(i);
            TableIndex ind2 = other.getIndexes().get(i);
            if (!ind1.sameAs(ind2)) 
                return false;
        }
        
        return true;
    }
    
}
