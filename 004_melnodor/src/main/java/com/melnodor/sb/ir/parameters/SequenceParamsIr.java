/*
 * Holds the parameters of a sequence operator: one required field name, stored as the output
 * field, plus a storage-method attribute. Both are final attributes made in the constructor, and
 * getOperatorParams returns them in that order. createEmpty and createNew build the same bare
 * instance.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

public class SequenceParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner
{
	public final static String TYPE = "sequence";

    /**
     * Marked required with an empty-string default; the accessors call it the output field.
     */
    private static final Desc<String> FIELD_NAME = new Desc<String>(
            "field-name", "").required();
    
	public static SequenceParamsIr createEmpty(LocatedItem location) {
		return new SequenceParamsIr(location);
	}

	public static SequenceParamsIr createNew(LocatedItem location) {
		return new SequenceParamsIr(location);
	}

    private final AttrString outputField;
    private final AttrStorageMethod storageMethod;

    public SequenceParamsIr(LocatedItem location) {
    	super(location);
    	this.outputField = new AttrString(FIELD_NAME, location);
    	storageMethod = new AttrStorageMethod(location);
    }

	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptSequenceParams(this);
	}

	public List<? extends IrObj> getOperatorParams() {
		return children(outputField, storageMethod);
	}

	public LocatedString getOutputField() {
		return outputField.getLocated();
	}

	public void setOutputField(LocatedString outputField) {
		// The cast to raw Loc sets the located value, keeping its source location, while the
		// String overload sets a plain value.
		this.outputField.set((Loc) outputField);
	}

	public void setOutputField(String fieldName) {
		outputField.set(fieldName);
	}

	public AttrStorageMethod getAttrStorageMethod() {
		return storageMethod;
	}
}
