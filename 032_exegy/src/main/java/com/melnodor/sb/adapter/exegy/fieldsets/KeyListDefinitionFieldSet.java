package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCReadwriteKeylistDefinition;

/**
 * Helper class to Extract fields from Exegy containers
 */
public class KeyListDefinitionFieldSet extends XCFieldSet {
	//@formatter:off
	public int constituent_count;
	public byte[][] constituent_key_string;
	//@formatter:on

	public KeyListDefinitionFieldSet(XCReadwriteKeylistDefinition container) {
		super(container);
		//@formatter:off
		map("constituent_count",      298926442446585856L);
		// The third argument appears only on array mappings; here it is fixed at 10 instead of
		// passed in like the price book depth.
		map("constituent_key_string", 298926455331487744L, 10);
		//@formatter:on
	}
}
