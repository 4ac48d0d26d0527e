package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * XML object for defining the named parameters of a module.
 * 
 * Specification is:
 *
 *    <parameter-definitions />
 */
@ElementDescriptor(name="parameter-definitions")
public class ModuleParameterDefsIr extends NamedListIr<ModuleParameterDefIr> {
    /**
     * List descriptor whose entries are ModuleParameterDefIr objects, one per parameter element.
     */
    private static final ListDesc<ModuleParameterDefIr> PARAMETERS = ListDesc
            .create(ModuleParameterDefIr.class);

    /**
     * @param location source code location
     */
    public ModuleParameterDefsIr(LocatedItem location) {
        // The list contents are driven entirely by the PARAMETERS descriptor.
        super(PARAMETERS, location);
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor)
            throws E {
        visitor.acceptModuleParameterDefs(this);
    }
    
}
