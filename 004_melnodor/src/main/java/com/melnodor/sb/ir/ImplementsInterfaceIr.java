/*
 * Represents an implements element whose required module-reference attribute also serves as its
 * name, so lookups by name use the module reference.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

@ElementDescriptor(name="implements")
public class ImplementsInterfaceIr extends NamedIrObj {
    private static final Desc<String> MODULE_REF = new Desc<String>("module-reference").required().xmlAttr();
    private final AttrString moduleRef;

    public ImplementsInterfaceIr(LocatedItem location) {
        super(location);
        moduleRef = new AttrString(MODULE_REF, location);
    }

    /**
     * Fills the required reference right after the location-only constructor has built the
     * attribute.
     */
    public ImplementsInterfaceIr(String moduleRefName, LocatedItem location) {
        this(location);
        moduleRef.set(moduleRefName);
    }

    /**
     * Returns the module reference instead of a separate name attribute, so the name and the
     * reference can never differ.
     */
    @Override
    public AttrString name() {
        return moduleRef;
    }
    
    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptImplementsInterface(this);
    }
    
    public AttrString moduleRef() {
        return moduleRef;
    }
}
