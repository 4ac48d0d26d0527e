/*
 * Describes one named list attribute of an IR node: its name, a display name, the element class,
 * an optional provider of the required-field message and a bit set of flags. The static factories
 * build an instance, callers chain the flag setters, each of which returns this, and the query
 * methods later report the settings. No method clears a flag, so settings only accumulate.
 */
package com.melnodor.sb.ir.metadata;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.operators.Messages;

import java.util.Deque;

/**
 * Metadata for lists of IrObjs
 */
public class ListDesc<ListElement> {
	private final String name;
	private String friendlyName;
	private Class<ListElement> elementClass;
	private int metadata = 0;
	private RequiredAttr requiredAttr;

	/**
	 * Each flag is its own bit in metadata: REQUIRED is 1, INDEXED_NAMES is 2 and EXPRESSION is 4.
	 * For example, required() then expr() leaves metadata at 5, so isRequired and isExpr are true
	 * while isIndexedNames tests 5 & 2 = 0 and returns false.
	 */
	private static final int REQUIRED=1;
	private static final int INDEXED_NAMES=1<<1;
	private static final int EXPRESSION=1<<2;
 
    /*
     * Factory contructors.  
     */

	public static <ElementType> ListDesc<ElementType> create(Class<ElementType> elementClass) {
		// The list name comes from the element class's ElementDescriptor annotation; a class
		// without that annotation fails here with a RuntimeException rather than yielding a
		// nameless list.
		ElementDescriptor descAnnot = elementClass.getAnnotation(ElementDescriptor.class);
		if (descAnnot == null) {
			throw new RuntimeException(elementClass.getName() + " must be an element descriptor, or use of(name, class)");
		}
		return new ListDesc<ElementType>(descAnnot.name(), elementClass);
	}

    public static <ElementType> ListDesc<ElementType> create(String name, Class<ElementType> elementClass) {
		return new ListDesc<ElementType>(name, elementClass);
	}
 
    public static <ElementType> ListDesc<ElementType> createParam(String name, Class<ElementType> elementClass) {
		return new ListDesc<ElementType>(name, elementClass).indexedNames();
	}

    public static <ElementType> ListDesc<ElementType> createParam(String name, String friendlyName, Class<ElementType> elementClass) {
        return new ListDesc<ElementType>(name, friendlyName, elementClass).indexedNames();
	}

/*
     * Constrcutors, should be private. 
     */

    private ListDesc(String name, Class<ListElement> elementClass) {
        // With no separate friendly name given, the name fills both the name and friendlyName
        // fields.
        this(name, name, elementClass);
    }
	
   private ListDesc(String name, String friendlyName, Class<ListElement> elementClass) {
        this.name = name;
		this.elementClass = elementClass;
		this.friendlyName = friendlyName;
    }

    /*
     * Metadata setting methods.
     */
        
	public ListDesc<ListElement> required() {
		return required("Attr.Required.Error");
	}

	public ListDesc<ListElement> required(final String requiredResourceKey) {
		return required(new RequiredAttr() {
            // The message ignores the visit stack and depends only on the captured resource key
            // and the list name passed to Messages.getString.
            public String getRequiredMessage(String name, Deque<IrObj> visitStack) {
				return Messages.getString(requiredResourceKey, name);
			} 					
        });
	}

	public ListDesc<ListElement> required(RequiredAttr req) {
		// A later call replaces any earlier provider, and the REQUIRED bit stays set.
		requiredAttr = req;
		return metadata(REQUIRED);
	}

	private ListDesc<ListElement> indexedNames() { return metadata(INDEXED_NAMES); }
	private ListDesc<ListElement> metadata(int x) { metadata|=x; return this; }
	public ListDesc<ListElement> expr() { return metadata(EXPRESSION); }
	
	/*
     * Register queries.
     */
    public String getName() { return name; }
    public String getFriendlyName() { return friendlyName; }
	public Class<ListElement> getItemClass() { return elementClass; }
	public boolean isRequired() { return testMask(REQUIRED); }
	public boolean isIndexedNames() { return testMask(INDEXED_NAMES); }
	public boolean isExpr() { return testMask(EXPRESSION); }
	private boolean testMask(int m) { return (metadata & m) != 0; }
	public RequiredAttr getRequiredAttr() { return requiredAttr; }
	
	@Override
    public String toString() {
	    StringBuilder sb = new StringBuilder();
	    sb.append("name=");
	    sb.append(getName());
	    // Prints, for example, "name=x friendlyName=x REQ". The friendly name is null only when
	    // createParam was given null, and the indexed-names and expression flags are never
	    // printed.
	    if (getFriendlyName() != null) {
	        sb.append(" friendlyName=");
	        sb.append(getFriendlyName());
	    }
	    if (isRequired()) sb.append(" REQ");
	    return sb.toString();
	}
}
