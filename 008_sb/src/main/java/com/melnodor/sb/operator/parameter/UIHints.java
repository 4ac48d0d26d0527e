package com.melnodor.sb.operator.parameter;

/**
 * A mutable set of display hints with public fields. Every setter returns this, for chaining.
 */
public class UIHints {
	
    /**
     * Widths are SHORT 40, MEDIUM 80, LONG 180 and VERY_LONG 320. MEDIUM is the default.
     */
    public enum TextWidthHint {
        SHORT {
            public int getWidth() {
                return 40;
            }
        },
        MEDIUM {
            public int getWidth() {
                return 80;
            }
        },
        LONG {
            public int getWidth() {
                return 180;
            }
        },
        VERY_LONG {
            public int getWidth() {
                return 320;
            }
        };
        
        public abstract int getWidth();
        
        public static final TextWidthHint getDefault() {
            return MEDIUM;
        }
    }
    
    
    public static UIHints create() {
        return new UIHints();
    }
    
    /**
     * Instances come only from create(), each a fresh object holding the defaults below.
     */
    private UIHints() {}
        
    /** The optional tab name to put the property field.  If null, the default tab name is used */
    public String tab = null;
    
    /** In case this field is a String, this indicates whether the value should be masked, e.g. for passwords */
    public boolean maskStringDisplay = false;

    /** Special for strings, define the number of lines this property should have on the UI */
    public int numLines = 1;

    /**
     * This and proposals default to empty arrays, never null.
     */
    public String[] tableColumnNames = new String[0];

    public String[] proposals = new String[0];
    
    /**
     * Define the expected input text length here.
     */
    public TextWidthHint textWidthHint = TextWidthHint.getDefault();
    
    /**
     * Whether the operator's field picker should be associated with this parameter in Studio. 
     */
    public boolean associateFieldPicker = false;
    
    /**
     * The font in which the input text field displays its input, for example a fixed width font. 
     */
    public TextFontHint textFontHint = TextFontHint.DEFAULT;

	public enum TextFontHint {
    	DEFAULT,
    	FIXED_WIDTH,
    }

    public UIHints setTab(final String tab) {
        this.tab = tab;
        return this;
    }

    public UIHints setMaskStringDisplay(final boolean maskStringDisplay) {
        this.maskStringDisplay = maskStringDisplay;
        return this;
    }
    
    public UIHints setNumLines(final int numLines) {
        this.numLines = numLines;
        return this;
    }
    
    public UIHints setTableColumnNames(final String... tableColumnNames) {
        // The varargs array is stored, not copied, so a caller passing an existing array shares
        // it.
        this.tableColumnNames = tableColumnNames;
        return this;
    }
    
    public UIHints setProposals(final String... proposals) {
        // As with tableColumnNames, a passed array is shared, not copied.
        this.proposals = proposals;
        return this;
    }
    
    public UIHints setTextWidth(final TextWidthHint width) {
        this.textWidthHint = width;
        return this;
    }
    
    public UIHints setAssociateFieldPicker(final boolean associate) {
    	this.associateFieldPicker = associate;
    	return this;
    }
    
    public UIHints setTextFont(final TextFontHint hint) {
    	this.textFontHint = hint;
    	return this;
    }
}
