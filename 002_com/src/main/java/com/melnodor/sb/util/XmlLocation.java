package com.melnodor.sb.util;

/**
 * A place in an XML file: file, UI element id, containing element, parameter name and text
 * position. Any field may be null, meaning unknown.
 */
public final class XmlLocation extends Location {

    private final String file;
    private final String uiId;
    private final String containingName;
    private final String paramName;
    private final TextLocation textLoc;

    public XmlLocation(String file, String uiId, String containingName, String paramName, TextLocation textLoc) {
        this.file = file;
        this.uiId = uiId;
        this.containingName = containingName;
        this.paramName = paramName;
        this.textLoc = textLoc;
    }
    
    public XmlLocation(String file, String uiId, String containingName, String paramName) {
        this(file, uiId, containingName, paramName, null);
    }

    @Override
    protected Location expandToInclude(Location other) {
        if (!(other instanceof XmlLocation)) {
            throw new RuntimeException("Can only combine locations of the same type");
        }
        XmlLocation o = (XmlLocation) other;
        if (file != null && o.getFile() != null && !file.equals(o.getFile())) {
            throw new RuntimeException("Can only combine locations in the same file");
        }
        String newFile = file == null ? o.getFile() : file;

        String newUiId = sameStringOrNull(uiId, o.getUiId());
        String newContainingName = sameStringOrNull(containingName, o.getContainingName());
        String newParamName = sameStringOrNull(paramName, o.getParamName());
        // A parameter name means nothing without its containing element, so it is dropped with it.
        if (newContainingName == null) {
            newParamName = null;
        }
        TextLocation newTextLoc = null;
        // The text span is merged only when the parameter survives; otherwise the result has no
        // text position.
        if (newParamName != null) {
            newTextLoc = textLoc.expandToInclude(o.textLoc);
        }

        return new XmlLocation(newFile, newUiId, newContainingName, newParamName, newTextLoc);
    }

    private String sameStringOrNull(String a, String b) {
        if (a != null && b != null && a.equals(b)) {
            return a;
        }
        return null;
    }
    
    public String getFile() {
        return file;
    }
    
    public String getUiId() {
        return uiId;
    }

    public String getParamName() {
        return paramName;
    }

    public String getContainingName() {
        return containingName;
    }

    /**
     * @see com.melnodor.sb.util.Location#toHumanReadableString()
     */
    @Override
    public String toHumanReadableString () {
        StringBuffer buf = new StringBuffer();
        if (file != null) {
            buf.append("file ").append(file);
        }
        if (containingName != null) {
            buf.append(" element ").append(containingName);
        }
        if (paramName != null) {
            buf.append(" parameter ").append(paramName);
        }
        if (uiId != null) {
            buf.append(" from UI element ").append(uiId);
        }
        if (textLoc != null) {
            buf.append(" at location ").append(textLoc);
        }
        // trim drops the leading space left when file is null.
        return buf.toString().trim();
    }

    public TextLocation getTextLoc() {
        return textLoc;
    }

    @Override
    public XmlLocation subLocation(int start, int end) {
        TextLocation newTextLoc = null;
        if (getTextLoc() != null) {
            TextLocation textLoc = getTextLoc();
            int col = textLoc.getColumn();
            newTextLoc = new TextLocation(getFile(),
                                          textLoc.getLine(), col + start, 
                                          textLoc.getEndLine(), col + end);
        } else {
            newTextLoc = new TextLocation(getFile(), 0, start, 0, end);
        }
        return new XmlLocation(getFile(), getUiId(), getContainingName(), getParamName(), newTextLoc);
    }

}
