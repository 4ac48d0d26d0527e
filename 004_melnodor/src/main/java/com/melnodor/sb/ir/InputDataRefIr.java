/*
 * Represents an input data reference: a named element with a table attribute, both required,
 * dispatched through acceptInputDataRef.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.RequiredAttr;
import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.operators.Messages;
import com.melnodor.sb.util.LocatedItem;

import java.util.Deque;
import java.util.List;

@ElementDescriptor(name="input-dataref")
public class InputDataRefIr extends NamedIrObj {

    private static final Desc<String> NAME = new Desc<String>("name").xmlAttr().required("Name.Required.Error");
    /**
     * The table defaults to an empty string; its missing-value message is built when reported,
     * taking the topmost InputDataRefIr on the visit stack and inserting that reference's name
     * into the InputDataRef.Required.Table.Error text.
     */
    private static final Desc<String> TABLE = new Desc<String>("table", "").xmlAttr().required(new RequiredAttr() {
        @Override
        public String getRequiredMessage(String name, Deque<IrObj> visitStack) {
            InputDataRefIr ref = IrUtil.topItemOfType(InputDataRefIr.class, visitStack);
            return Messages.getString("InputDataRef.Required.Table.Error", ref.name().get());
        }
    });

    private final AttrString table;

    public InputDataRefIr(LocatedItem location) {
        super(location, NAME);
        table = new AttrString(TABLE, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptInputDataRef(this);
    }

    public List<? extends IrObj> getChildren() {
        // Adds the table after the named object's own children, so traversal and validation reach
        // it.
        return childrenWithSuper(super.getChildren(), table);
    }

    public AttrString table() {
        return table;
    }
}
