/*
 * Implements an IN lookup as a union of equality cursors, one for each distinct key.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.kabira.platform.QueryScope;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;

import java.util.LinkedHashSet;

public class DTMInRuntimeCursor extends DTMUnionRuntimeCursor {

	public DTMInRuntimeCursor(DTMIndex idx, QueryScope queryScope) {
		super(idx.getTable(), idx, queryScope);
	}

	@Override
	public void setup(DataClassBase[] keys) {

		// Eliminate the duplicate keys
		LinkedHashSet<DataClassBase> suppressDups = new LinkedHashSet<DataClassBase>();
		// LinkedHashSet keeps first-seen order while dropping equal keys; for example, keys (k1,
		// k2, k1) give two cursors, for k1 and then k2.
		for (DataClassBase key : keys) {
			suppressDups.add(key);
		}

		// Allocate equality cursors
		cursors = new DTMCursor[suppressDups.size()];

		// Set them up
		int i = 0;
		for (DataClassBase key : suppressDups) {
			DTMCursor cursor = getIndex().createEqualityCursor();
			cursor.setup(key);
			cursors[i] = cursor;
			// The first cursor sets the union's transient flag and the rest must match it. With no
			// keys, the array is empty and hasTransientResults keeps its previous value.
			if (i == 0) {
				hasTransientResults = cursor.hasTransientResults();
			}
			else {
				assert hasTransientResults == cursor.hasTransientResults();
			}
			i++;
		}
	}

}
