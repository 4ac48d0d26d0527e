/*
 * Represents one key field of an index: a named element whose name is required, reported missing
 * under the Name.Required.Error message key, and dispatched through acceptIndexField.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

@ElementDescriptor(name="field")
public class IndexFieldIr extends NamedIrObj {

    private static final Desc<String> NAME = new Desc<String>("name").xmlAttr().required("Name.Required.Error");
    
    public IndexFieldIr(LocatedItem location) {
        super(location, NAME);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptIndexField(this);
    }
}
