/*
 * Marks a stream declared as input, adding to the shared stream base only visitor dispatch to
 * acceptInputStream and the INPUT sort priority.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

@ElementDescriptor(name="stream")
public class InputStreamIr extends BaseInputOutputStreamIr {
    
    public InputStreamIr(LocatedItem location) {
        super(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptInputStream(this);
    }
    
    @Override
    public SortPriority getSortPriority() {
        return SortPriority.INPUT;
    }
}
