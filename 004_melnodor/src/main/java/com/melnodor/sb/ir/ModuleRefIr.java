package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.DataRefIdentified;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Reference to a module.
 */
@ElementDescriptor(name="module-reference")
public class ModuleRefIr extends BaseReferenceIr implements DataRefIdentified {

    /** XML attr for specifying whether the input of a module, container, or fragment has strict
     * checking on schemas. */
    private static final Desc<Boolean> STRICT_INPUT_SCHEMA = 
            new Desc<Boolean>("strict-input-schemas", false).noSerializeDefault();
    /**
     * Descriptor for the list of constants overridden by this reference.
     */
    private static final ListDesc<ConstantIr> CONSTANT_OVERRIDES = ListDesc.create(ConstantIr.class);
    
    private final AttrBool strictInputSchemas;
    private final ListIrObjs<ConstantIr> constantOverrides;

    public ModuleRefIr(LocatedItem location) {
        super(location);
        strictInputSchemas = new AttrBool(STRICT_INPUT_SCHEMA, location);
        constantOverrides = new ListIrObjs<ConstantIr>(CONSTANT_OVERRIDES, location);
    }
    
    /**
     * Convenience constructor.
     */
    public ModuleRefIr(LocatedItem location, String name, String fileName) {
        // Delegates first so that the attributes exist before the name and file are set.
        this(location);
        name().set(name);
        file().set(fileName);
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        // Adds the strict-schema flag and the constant overrides after the inherited children.
        return childrenWithSuper(super.getChildren(),
                strictInputSchemas, constantOverrides);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptModuleRef(this);
    }

    /**
     * If TRUE, the ports within this fragment have strict checking on schema validation.
     * @return TRUE if strict schema checking is active. 
     */
    public AttrBool strictInputSchemas() {
        return strictInputSchemas;
    }
    
    public ListIrObjs<ConstantIr> constantOverrides() {
        return constantOverrides;
    }
    
    @Override
    public String getDataRefId() {  return "module-reference"; }
}
