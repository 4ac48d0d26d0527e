/*
 * Builds on the operator-or-reference node with a required file attribute, a multiplicity, lists
 * of input data refs and table exports, and parameter bindings. These are added to children after
 * the port children, so BaseIr's set, compare and equality code covers them in that order.
 * Visitors are sent to acceptBaseReference instead of the operator-or-reference callback, and such
 * nodes sort in the operator group.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

abstract public class BaseReferenceIr extends BaseOperatorOrRefIr {
    
	/**
	 * The descriptor is marked required; the other members here use plain list descriptors.
	 */
	private static final Desc<String> FILE = new Desc<String>("file").required();
	private static final ListDesc<InputDataRefIr> INPUT_DATAREF = ListDesc.create(InputDataRefIr.class);
	private static final ListDesc<TableExportIr> TABLE_EXPORT = ListDesc.create(TableExportIr.class);
	
	private final MultiplicityIr multiplicity;
	
    private final ListIrObjs<InputDataRefIr> inputDataRefs;
    private final ListIrObjs<TableExportIr> tableExports;
    private final AttrString file;
    private final ParameterBindingsIr parameterBindings;
    
    /**
     * Protected, so BaseIr.clone, which uses getConstructor and therefore finds only public
     * constructors, works only on subclasses that declare their own public constructor taking a
     * LocatedItem. All members share the node's location.
     */
    protected BaseReferenceIr(LocatedItem location) {
        super(location);
        multiplicity = new MultiplicityIr(location);
        inputDataRefs = new ListIrObjs<InputDataRefIr>(INPUT_DATAREF, location);
        tableExports = new ListIrObjs<TableExportIr>(TABLE_EXPORT, location);
        file = new AttrString(FILE, location);
        parameterBindings = new ParameterBindingsIr(location);
    }

    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        // Overrides the operator-or-reference dispatch, so visitors see these nodes through
        // acceptBaseReference.
        visitor.acceptBaseReference(this);
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(), 
        		multiplicity, 
        		file,
        		inputDataRefs, 
        		tableExports,
        		parameterBindings);
    }
    
    @Override
    public SortPriority getSortPriority() {
        // Puts references in the same sort group as operators.
        return SortPriority.OPERATOR;
    }
    
    public MultiplicityIr multiplicity() {
        return multiplicity;
    }
    
    public ListIrObjs<InputDataRefIr> inputDataRefs() {
        return inputDataRefs;
    }
    
    public ListIrObjs<TableExportIr> tableExports() {
        return tableExports;
    }
    
    public AttrString file() {
        return file;
    }
    
    public ParameterBindingsIr parameterBindings() {
        return parameterBindings;
    }
    
    @Override
    public String toString() {
        // The file and the two lists are printed only when non-empty, parallel only when the flag
        // is true, and parameter bindings are left out.
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(' ');
        
        toStringAppend(sb, "file:", file);
        
        if (multiplicity.parallel().get()) {
            sb.append(" parallel=").append(true);
        }
        
        toStringAppend(sb, "inputDataRefs:", inputDataRefs);
        toStringAppend(sb, "tableExports:", tableExports);
        return sb.toString();
    }
}
