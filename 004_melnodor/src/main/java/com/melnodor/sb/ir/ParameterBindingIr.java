package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A parameter binding represents the value for a given parameter inside a
 * declaration. This is a name/value pair.
 * 
 * @see ParameterBindingsIr
 */
@ElementDescriptor(name="binding")
public class ParameterBindingIr extends NamedIrObj {

	/** The value associated with this parameter binding. */
    private static final Desc<String> VALUE = new Desc<String>("value").xmlAttr().expr();
    
    /**
     * An expression, written as the "value" XML attribute. The name comes from NamedIrObj.
     */
    private final AttrString value;

    public ParameterBindingIr(LocatedItem location) {
        super(location);
        this.value = new AttrString(VALUE, location);
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        // The value follows the inherited name child.
        return childrenWithSuper(super.getChildren(), value);
    }

    /**
     * @return An AttrString holding the value associated with this parameter binding.
     */
    public AttrString value() { return value; }
    
    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptParameterBinding(this);
    }
}
