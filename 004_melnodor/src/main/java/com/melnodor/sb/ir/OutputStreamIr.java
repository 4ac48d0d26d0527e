/*
 * Models a stream leaving an operator, adding an optional predicate expression and a
 * strict-input-schemas flag to the inherited stream data and sorting with OUTPUT priority.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A stream leaving an operator.
 */
@ElementDescriptor(name="output-stream")
public class OutputStreamIr extends BaseInputOutputStreamIr {

    /**
     * Unlike STRICT this is not an XML attribute, and it is marked as holding an expression.
     */
    private static final Desc<String>  PREDICATE = new Desc<String>("predicate").expr();
    /**
     * Passes true as the default value; noSerializeDefault flags that default for omission when
     * the attribute is written.
     */
    private static final Desc<Boolean> STRICT    = new Desc<Boolean>("strict-input-schemas",true).xmlAttr().noSerializeDefault();
    
    private final AttrString predicate;
    private final AttrBool   strict;

    @Override
    public List<? extends IrObj> getChildren() {
        // Both new attributes come after the inherited children.
        return childrenWithSuper(super.getChildren(), predicate, strict);
    }

	@Override
	public SortPriority getSortPriority() {
		return SortPriority.OUTPUT;
	}
    
	public OutputStreamIr(LocatedItem location) {
		super(location);
		this.predicate = new AttrString(PREDICATE, location);
		this.strict    = new AttrBool(STRICT, location);
	}
	
    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptOutputStream(this);
    }

	public AttrString      predicate() { return predicate; }
	public AttrBool        strict()    { return strict;    }
}
