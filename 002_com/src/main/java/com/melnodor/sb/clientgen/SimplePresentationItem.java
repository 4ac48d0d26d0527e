/*
 * Presentation item that pairs a stream with one field name.
 */
package com.melnodor.sb.clientgen;

class SimplePresentationItem extends PresentationItem {
    SimplePresentationItem(String stream, String field) {
        super(stream);
        this.field = field;
    }
    
    public String getField() {
        return field;
    }
    
    private final String field;
}
