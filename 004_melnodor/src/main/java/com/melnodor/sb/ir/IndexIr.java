/*
 * Base for index elements, holding an index type, an ordered named list of key fields and a
 * partitioning-key flag. The key can be read as located names, plain strings, an array or one
 * comma-joined string. It can be written from located names, from plain strings with a location,
 * or from a runtime TableIndex, and every path ends in the same replacement of the key-field list.
 * set copies another index into this one, and sameAs and containsSameFields compare indexes by
 * type and field order.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class IndexIr extends BaseIr {
    private static final ListDesc<IndexFieldIr> KEY_FIELDS = ListDesc.create(IndexFieldIr.class);
    /**
     * Defaults to false, and that default is not serialized.
     */
    private static final Desc<Boolean> PARTITIONING_KEY = new Desc<Boolean>("partitioning-key", false).xmlAttr().noSerializeDefault();
    
    private final AttrEnum<IndexType> indexType;
    private final NamedListIr<IndexFieldIr> keyFields;
    private final AttrBool partitioningKey;
    
    public IndexIr(LocatedItem location) {
        this(IndexType.BTREE, location);
    }

    protected IndexIr(IndexType defaultType, LocatedItem location) {
        super(location);

        // Built per instance because the default type comes from the subclass constructor; the
        // attribute also accepts the alternative name index-type.
        EnumDesc<IndexType> desc = EnumDesc.create("type", defaultType).xmlAttr().altNames("index-type");
        indexType = new AttrEnum<IndexType>(desc, null, location);
        keyFields = new NamedListIr<IndexFieldIr>(KEY_FIELDS, location);
        partitioningKey = new AttrBool(PARTITIONING_KEY, location);
    }
    
    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptIndex(this);
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        return children(indexType, keyFields, partitioningKey);
    }

    /**
     * Names come back in key-field order, each carrying its field's location.
     */
    public final List<LocatedString> getKey() {
        List<LocatedString> names = new ArrayList<LocatedString>();
        for (IndexFieldIr keyField: keyFields) {
            names.add(keyField.name().getLocated());
        }
        return names;
    }

    public List<String> getUnwrapKey() {
        return LocUtil.mapUnwrap(getKey());
    }

    public String[] getUnwrapKeyArray() {
        return getUnwrapKey().toArray(new String[0]);
    }

    /**
     * Each entry is trimmed and matched to an existing field by name, which is reused; unmatched
     * names get a new field located at the entry. The whole list is then replaced, so fields [a,
     * b] with key [" b ", "c"] become [b, c], with b reused and a dropped.
     */
    public final void setKey(List<LocatedString> key) {
        List<IndexFieldIr> indexFields = new ArrayList<IndexFieldIr>();
        for (LocatedString indexExpression: key) {
            indexExpression = indexExpression.trim();
            IndexFieldIr field = keyFields().getByName(indexExpression);
            if (field == null) {
                field = new IndexFieldIr(indexExpression);
                field.name().set((Loc)indexExpression);
            }
            indexFields.add(field);
        }
        keyFields().set(indexFields);
    }

    public void setKey(List<String> key, LocatedItem location) {
        // A null key clears the index, which also resets the type to BTREE; an empty list only
        // empties the key.
        if (key != null) {
            setKey(LocUtil.mapWrap(key, location));
        } else {
            clear();
        }
    }

    /**
     * Takes the original field name for each key-schema position from 0 to count - 1 and uses the
     * TableIndex itself as the location.
     */
    public void setKey(TableIndex index) {
        Schema keySchema = index.getKeySchema();
        int keySchemaFieldCount = keySchema.getFieldCount();
        List<String> key = new ArrayList<String>(keySchemaFieldCount);
        for (int i = 0; i < keySchemaFieldCount; i++)
            key.add(index.getOriginalField(i));
        setKey(key, index);
    }

    public final LocatedString getKeyAsString() {
        // Key [a, b] gives "a,b", located over the union of the key fields' locations.
        return LocatedString.wrap(Util.join(",", getKey()), Location.superSet(keyFields));
    }

    public AttrEnum<IndexType> indexType() {
        return indexType;
    }

    /**
     * Key and type are always copied, but the partitioning flag only when the source has a value,
     * so an unset source keeps this index's flag.
     */
    public void set(IndexIr index) {
        setKey(index.getKey());
        this.indexType().set(index.indexType().get());
        if (!index.partitioningKey.isEmpty()) {
            partitioningKey.set(index.partitioningKey);
        }
    }
    
    /**
     * Looks only at the key, so an index with a set type but no fields still counts as empty.
     */
    public boolean isEmpty() {
        return getKey().isEmpty();
    }

    public void clear() {
        setKey(Collections.<LocatedString>emptyList());
        // Resets to BTREE whatever default the subclass passed to the constructor.
        indexType().set(IndexType.BTREE);
    }

    public NamedListIr<IndexFieldIr> keyFields() {
        return keyFields;
    }


    /**
     * Check if this index contains the same <i>fields</i>, in the same order, as <code>index</code>.
     * 
     * @param index
     * @return <code>true</code> if the given <code>IndexIr</code> contains the same fields in its composition as this <code>IndexIr</code>
     */
    public boolean containsSameFields(IndexIr index) {
        if (index.keyFields().size() != keyFields().size())
            return false;

        for (int i=0; i<index.keyFields().size();i++) {
            // Fields are compared position by position, so [a, b] and [b, a] differ.
            if (!Util.equals(index.keyFields().get(i).name(), keyFields.get(i).name()))
                return false;
        }
        return true;
    }

    /**
     * An index is the same as another if it has the same index type and the same
     * sequence of key fields.
     * 
     * @param other
     * @return <code>true</code> if <code>other</code> has the same index type and fields, <code>false</code> otherwise
     */
    public boolean sameAs(IndexIr other) {
        if (other == null)
            return false;
        // Index types are enum constants, compared here by identity.
        if (this.indexType().get() != other.indexType().get())
            return false;

        if (!this.containsSameFields(other))
            return false;

        return true;
    }

    public AttrBool getPartitioningKey() {
        return partitioningKey;
    }
}
