package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;

import java.util.LinkedHashSet;

/**
 * Given a runtime index and a list of keys, returns tuples that match any key,
 * once and only once each.
 *
 */
public class InRuntimeCursor extends UnionRuntimeCursor implements DoubleBufferingCursor {
  private final RuntimeIndex index;

  /**
   * The constructor requires the RuntimeIndex it will reference.
   * @param index the RuntimeIndex to use.
   */
  public InRuntimeCursor(RuntimeIndex index) {
    this.index = index;
  }

  /**
   * Sets up the cursor.
   * @param keys An array of keys to use to retrieve from the index.
   */
  @Override
  public void setup(DataClassBase[] keys) {
    // The LinkedHashSet drops duplicate keys by equals and hashCode and keeps first-seen order, so
    // a key given twice yields its rows once.
    LinkedHashSet<DataClassBase> suppressDups = new LinkedHashSet<DataClassBase>();
    for (DataClassBase key : keys) {
      suppressDups.add(key);
    }
    cursors = new RuntimeCursor[suppressDups.size()];
    int i = 0;
    for (DataClassBase key : suppressDups) {
      RuntimeCursor cursor = index.createEqualityCursor();
      cursor.setup(key);
      cursors[i] = cursor;
      // The first cursor sets the transient flag and the rest must agree with it. With no keys,
      // cursors is empty and the flag is left as it was.
      if (i == 0) {
        hasTransientResults = cursor.hasTransientResults();
      } else {
        assert(hasTransientResults == cursor.hasTransientResults());
      }
      i++;
    }
  }
}
