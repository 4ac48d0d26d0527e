/*
 * Represents one module parameter definition as an IR node: a name inherited from NamedIrObj plus
 * a default-value string attribute. Visitors are dispatched to acceptModuleParameterDef, and
 * getChildren reports the inherited name child followed by the default-value attribute.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Holds a definition of a parameter and default value for a module.
 * 
 */
@ElementDescriptor(name="parameter")
public class ModuleParameterDefIr extends NamedIrObj {
    private static final Desc<String> DEFAULT_VAL = new Desc<String>("default", "").xmlAttr().expr();
    
    private final AttrString defaultVal;

    public ModuleParameterDefIr(LocatedItem location) {
        super(location);
        defaultVal = new AttrString(DEFAULT_VAL, location);
    }

    public ModuleParameterDefIr(LocatedString name, LocatedString value) {
        // The location is built from both located strings first, because this(...) must be the
        // first statement and it is that call which creates defaultVal; name and default are set
        // only afterwards.
        this(Location.superSet(name, value));
        name().set(name);
        defaultVal.set(value);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor)
            throws T {
        visitor.acceptModuleParameterDef(this);
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(),
                defaultVal);
    }

    public String getDefaultValue() {
        return defaultVal.get();
    }
    
    public AttrString defaultVal() {
        return defaultVal;
    }
}
