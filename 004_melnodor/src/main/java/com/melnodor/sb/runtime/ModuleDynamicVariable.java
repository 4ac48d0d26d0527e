package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.util.LocatedString;

public class ModuleDynamicVariable extends DynamicVariable
{
    private final TupleFieldRef fieldRef;
    private final boolean createdByOp;
    
    /**
     * @param app
     *          the application that owns this variable
     * @param fieldRef
     *          the field reference for this variable
     * @param initialValueExpression
     *          the initial value, coerced to the field's type
     * @param createdByOp
     *          whether this variable was created by an operator
     * @param storageMethod
     *          the storage method for this variable
     * @throws StreamBaseException 
     */
    public ModuleDynamicVariable(App app, TupleFieldRef fieldRef, CExpr initialValueExpression, boolean createdByOp, StorageMethod storageMethod) throws StreamBaseException
    {
        // The variable takes its name and location from the field reference. The initial value is
        // coerced to the field's type before the superclass receives it.
        super(app, LocatedString.wrap(fieldRef.getFieldName(), fieldRef), Coercer.coerce(initialValueExpression, fieldRef.getType()), storageMethod);
        this.fieldRef = fieldRef;
        // This flag is only stored for isCreatedByOperator. It does not change how the variable is
        // built.
        this.createdByOp = createdByOp;
    }

    @Override
    public TupleFieldRef getTupleFieldRef()
    {
        return fieldRef;
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor,
                                               O visitContext)
            throws E
    {
        // Dispatching to the type-specific visitor method lets visitors tell this apart from other
        // dynamic variables.
        visitor.visitModuleDynamicVariable(this, visitContext);
    }

    @Override
    public String describeType()
    {
        return "dynamic variable";
    }
    
    /**
     * Indicates if this dynamic variable was created by an operator
     */
    public boolean isCreatedByOperator()
    {
        return createdByOp;
    }
}
