/*
 * Represents a module parameter binding as an IR node: the inherited name plus a value string
 * attribute whose descriptor is built with required(). Visitors go to acceptModuleParameter, and
 * getChildren lists the name child first and the value attribute after it.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * XML object for defining a named parameter for a module.
 * 
 * Specification is:
 *
 *    <parameter name="paramName" value="paramValue"/>
 */
@ElementDescriptor(name="parameter")
public class ModuleParameterIr extends NamedIrObj {
    private static final Desc<String> VALUE = new Desc<String>("value").xmlAttr().required().expr();
    
    private final AttrString value;

    public ModuleParameterIr(LocatedItem location) {
        super(location);
        value = new AttrString(VALUE, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor)
            throws T {
        visitor.acceptModuleParameter(this);
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(),
                value);
    }

    /**
     * Returns the field itself, not a copy, so callers read and change the value through it.
     */
    public AttrString value() {
        return value;
    }
}
