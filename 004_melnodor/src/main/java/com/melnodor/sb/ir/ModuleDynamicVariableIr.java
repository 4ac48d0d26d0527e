/*
 * Describes one named dynamic variable: a required initial expression, an optional setter
 * expression and setter stream, and a storage method, each held as an attribute beside the name
 * from the named base. The children list appends these four attributes after the base children.
 * The name also serves as the GUID segment. Equality compares the four attributes but not the
 * name.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.GuidSegmentProvider;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Describes an entry in the [dynamic-variables] list.
 */
@ElementDescriptor(name = "dynamic-variable")
public class ModuleDynamicVariableIr extends NamedIrObj implements GuidSegmentProvider {
    
    /**
     * Both expressions default to empty and are flagged as expressions, and only the initial one
     * is required; all four descriptors map to XML attributes.
     */
    private static final Desc<String> INITIAL_EXPR =
        new Desc<String>("initial-expression", "").required().xmlAttr().expr();
    private static final Desc<String> SETTER_EXPR =
        new Desc<String>("setter-expression",  "").xmlAttr().expr();
    private static final Desc<String> SETTER_STREAM =
        new Desc<String>("setter-stream",  "").xmlAttr();
    private static final EnumDesc<StorageMethod> STORAGE_METHOD =
        EnumDesc.create("storage-method", StorageMethod.NONE).noSerializeDefault().xmlAttr();
    
    /**
     * Field initializers run after the super constructor has stored the location, so getLocation()
     * here returns the location given to the constructor.
     */
    private final AttrString initialExpr =
        new AttrString(INITIAL_EXPR,    getLocation());
    private final AttrString setterExpr =
        new AttrString(SETTER_EXPR,     getLocation());
    private final AttrString setterStream =
        new AttrString(SETTER_STREAM,   getLocation());
    private final AttrEnum<StorageMethod> storageMethod =
        new AttrEnum<StorageMethod>(STORAGE_METHOD, getLocation());

    
    public ModuleDynamicVariableIr(LocatedItem location) {
        super(location);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(),
                                 setterStream,
                                 setterExpr,
                                 initialExpr,
                                 storageMethod);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptModuleDynamicVariable(this);
    }

    @Override
    public String getGuidSegment() {
        // The GUID segment is the name's value, so two variables with the same name yield the same
        // segment.
        return name().get();
    }

    @Override
    public boolean equals(Object other) {
        // Two variables with different names but identical attributes compare equal, and the
        // instanceof check lets a subclass instance match as well.
        boolean ret = false;
        if (other instanceof ModuleDynamicVariableIr) {
            ModuleDynamicVariableIr rhs = (ModuleDynamicVariableIr)other;
            ret = setterExpr().equals(rhs.setterExpr()) &&
                  setterStream().equals(rhs.setterStream()) &&
                  initialExpr().equals(rhs.initialExpr()) &&
                  storageMethod().equals(rhs.storageMethod());
        }
        return ret;
    }
    
    @Override
    public String toString() {
        return "DynamicVariable{" +
               "name=" + getName() +
               "; stream=" + setterStream() +
               "; expr=" + setterExpr() +
               "; init=" + initialExpr() +
               "; storagemethod=" + storageMethod() +
               "}";
    }

    /** The initial expression */
    public AttrString initialExpr() { return initialExpr; }

    /** The setter expression */
    public AttrString setterExpr() { return setterExpr; }

    /** Setter stream */
    public AttrString setterStream() { return setterStream; }

    /** Storage method type */
    public AttrEnum<StorageMethod> storageMethod() { return storageMethod; }

}
