/*
 * Represents an operator box that adds a required type attribute, a pointer to the operator's
 * parameter object, data references and a list of dynamic variables to the inherited naming.
 * createNew fills the name and type and builds matching parameters from the type string. The plain
 * constructors leave the parameter pointer empty until something sets it. multiplicity reads
 * through that pointer, so its result depends on parameters being present.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.OpParamsIr;
import com.melnodor.sb.ir.parameters.ParamsFactoryIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * An operator node on the canvas.
 */
@ElementDescriptor(name="box")
public class OperatorIr extends BaseOperatorOrRefIr {

	private static final Desc<String> TYPE               = new Desc<String>("type").required().xmlAttr();
	
	private static final ListDesc<ModuleDynamicVariableIr> OP_VARIABLES = ListDesc.create(ModuleDynamicVariableIr.class);

    private final AttrString                 type;
    private final ObjPtrIr<OpParamsIr>       opParams;
    private final DataRefsIr                 dataRefs;
    private final ListIrObjs<ModuleDynamicVariableIr> opDynamicVariables;
    
	/**
	 * Create a new operator.
	 * @param location
     * @param name - the loc of the name of the Box
     * @param type - loc of the type of the Box
	 * @return the new operator
	 */
	public static OperatorIr createNew(LocatedItem location, LocatedString name, LocatedString type) {
        try {
            OperatorIr op = new OperatorIr(location);
            op.name().set((Loc) name);
        	op.type().set((Loc) type);
        	// Parameters are created from the type's text, so the type must be one ParamsFactoryIr
        	// accepts; its StreamBaseException is caught below.
        	op.opParams().setReference(ParamsFactoryIr.createNewParams(type.getString()));
            return op;
        } catch (StreamBaseException e) {
            // The checked exception becomes an unchecked IllegalArgumentException carrying only
            // the type text, not the original cause.
            throw new IllegalArgumentException("Illegal type " + type.getString());
        }
	}
	
	public OperatorIr(LocatedItem location) {
		super(location);
        this.type               = new AttrString(TYPE, location);
        // OpParamsIr's ElementDescriptor name, when the class carries one, becomes this pointer's
        // GUID segment.
        this.opParams           = ObjPtrIr.create(location, OpParamsIr.class);
        this.dataRefs           = new DataRefsIr(location);
        this.opDynamicVariables = new ListIrObjs<ModuleDynamicVariableIr>(OP_VARIABLES, location);
    }
	
	public OperatorIr(LocatedString name) {
		// The name doubles as the location, since the LocatedString is passed as the LocatedItem.
		this((LocatedItem) name);
		this.name().set((Loc) name);
	}

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptOperator(this);
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        // Children follow the inherited ones in this order, which differs from the field
        // declaration order.
        return childrenWithSuper(super.getChildren(),
            type, dataRefs, opParams, opDynamicVariables);
    }

	@Override
	public SortPriority getSortPriority() {
		return SortPriority.OPERATOR;
	}

    public AttrString                          type()                { return type;               }
    public ObjPtrIr<OpParamsIr>                opParams()            { return opParams;           }
    public OpParamsIr                          getOpParams()         { return opParams.get();     }
    public DataRefsIr                          dataRefs()            { return dataRefs;           }
    public ListIrObjs<ModuleDynamicVariableIr> opDynamicVariables()  { return opDynamicVariables; }

    @Override
	public MultiplicityIr multiplicity() {
		// An empty parameter pointer yields null, which the Parallelizeable contract treats as no
		// stored multiplicity.
		if (!opParams().isEmpty()) {
			return getOpParams().multiplicity();
		} else {
			return null;
		}
	}

	@Override
	public String toString() {
		return "OperatorIr [type=" + type + ", opParams=" + opParams
				+ ", dataRefs=" + dataRefs + ", opDynamicVariables="
				+ opDynamicVariables + "] ->" + super.toString();
	}
}
