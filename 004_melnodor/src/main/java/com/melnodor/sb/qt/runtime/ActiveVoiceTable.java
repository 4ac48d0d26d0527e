/*
 * Keeps rows in memory and builds one in-memory index for each index definition in the table
 * schema while it is constructed. BTREE and NONE definitions become ordered range-tree indexes
 * that use generated comparators. HASH definitions become hash indexes that use a generated
 * hasher. A primary definition gets the set variant of its index and any other gets the multiset
 * variant. fillHiddenFields leaves tuples untouched.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.memory.mutable.runtime.HasherMultiSetIndex;
import com.melnodor.sb.qt.memory.mutable.runtime.HasherSetIndex;
import com.melnodor.sb.qt.memory.mutable.runtime.MutableIndex;
import com.melnodor.sb.qt.memory.mutable.runtime.MutableRuntimeTable;
import com.melnodor.sb.qt.memory.mutable.runtime.RangeTreeMultiSetIndex;
import com.melnodor.sb.qt.memory.mutable.runtime.RangeTreeSetIndex;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ActiveVoiceTable extends MutableRuntimeTable {

  public ActiveVoiceTable(Module containingModule, Path tablePath,
                          TableSchema schema, Schema hiddenSchema,
                          boolean truncateOnStartup, String description,
                          boolean isShared, String dataLocation, boolean readOnly) {
    super(containingModule, tablePath, hiddenSchema, schema.getSchema(),
          truncateOnStartup, description, isShared, dataLocation, readOnly);
    // The warning is logged each time a table of this kind is constructed.
    Msg.warn("Using new active tables for " + tablePath);

    // Indexes are appended in the order that schema.getIndexes() returns them.
    for (final TableIndex index : schema.getIndexes()) {
      MutableIndex mi = createIndex(index);
      indexes.add(mi);
    }
  }

  private MutableIndex createIndex(TableIndex index) {
    Schema keySchema = index.getGenKeySchema();
    final int indexNum = index.getNumber();
    List<String> indexFields = getFieldStrings(index);

    switch (index.getType()) {
      // NONE falls through to BTREE, so an index with no stated type is still ordered.
      case NONE:
      case BTREE:
        // The comparators work on tuples of the hidden schema, not on key-schema tuples.
        Comparator<DataClassBase>[] comparators = createComparators(index.getOrder());
        if (index.isPrimary()) {
          return new RangeTreeSetIndex(this, keySchema, indexNum, comparators, indexFields);
        }

        return new RangeTreeMultiSetIndex(this, keySchema, indexNum, comparators, indexFields);
      case HASH:
        // The hasher hashes the key-schema fields of tuples laid out in the hidden schema.
        Hasher<DataClassBase> hasher = ComparatorFactory.createHasher(getHiddenSchema(), keySchema);
        if (index.isPrimary()) {
          return new HasherSetIndex(this, keySchema, indexNum, hasher, indexFields);
        }

        return new HasherMultiSetIndex(this, keySchema, indexNum, hasher, indexFields); 
      default:
        // Any other index type is an unchecked failure, so construction of the table aborts.
        throw new RuntimeException("Unknown index type " + index.getType());
    }
  }

  private Comparator<DataClassBase>[] createComparators(OrderDefinition orderDefinition) {
    final int length = orderDefinition.getElements().length;
    // There is one more slot than there are order elements: slot i compares only the first i
    // elements, and slot 0 uses the empty prefix. For example, two order elements give three
    // comparators, for prefixes 0, 1 and 2.
    Comparator<DataClassBase> ret[] = new Comparator[length + 1];
    for (int i = 0; i < length + 1; i++) {
      ret[i] = ComparatorFactory.createComparator(getHiddenSchema(), orderDefinition.prefix(i));
    }
    return ret;
  }

  private static List<String> getFieldStrings(TableIndex index) {
    // One name is collected for each key-schema position, giving the source field names the index
    // is declared over.
    int count = index.getKeySchema().getFieldCount();
    List<String> ret = new ArrayList<String>(count);
    for (int i = 0; i < count; i++) {
      ret.add(index.getOriginalField(i));
    }
    return ret;
  }

  /**
   * No hidden fields are computed, so tuples are stored as given.
   */
  @Override
  public void fillHiddenFields(DataClassBase tuple) throws EvalException {
    // Nothing yet
  }

}
