/*
 * Table presentation item whose rows are keyed by one named field of the stream.
 */
package com.melnodor.sb.clientgen;

class PinnedTablePresentationItem extends JavaClientGenerator.TablePresentationItem {
	private final String field;
	
	PinnedTablePresentationItem(final String stream, final String field) {
		super(stream);
		this.field = field;
	}
	
	public String getField() {
		return field;
	}
}
