/*
 * Models an input port: the base port attributes plus a dispatch type and a key string, both
 * optional XML attributes. The dispatch descriptor is built from the DispatchType enum class with
 * no default given. getChildren lists both new attributes after the base port's children, so
 * traversal covers them. Visitors reach the port through acceptInputPort.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

@ElementDescriptor(name="input")
public class InputPortIr extends BasePortIr {

    /**
     * Created from the enum class alone, so no default dispatch type is supplied.
     */
    private static final EnumDesc<ModuleDispatchDescriptor.DispatchType> DISPATCH = EnumDesc.create("dispatch", ModuleDispatchDescriptor.DispatchType.class).xmlAttr();
    private static final Desc<String> KEY = new Desc<String>("key").xmlAttr();

    private final AttrEnum<ModuleDispatchDescriptor.DispatchType> dispatch;
    private final AttrString key;
    
    public InputPortIr(LocatedItem location) {
        super(location);
        dispatch = new AttrEnum<ModuleDispatchDescriptor.DispatchType>(DISPATCH, location);
        key = new AttrString(KEY, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptInputPort(this);
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(),
                dispatch, key);
    }
    
    public AttrEnum<ModuleDispatchDescriptor.DispatchType> dispatch() {
        return dispatch;
    }
    
    public AttrString key() {
        return key;
    }

}
