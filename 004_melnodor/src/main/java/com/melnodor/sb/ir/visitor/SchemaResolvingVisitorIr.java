package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.util.Msg;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Visitor that follows named schema references into the provider's schemas and tracks the current
 * path, so subclasses can see referenced fields as if inline.
 */
public class SchemaResolvingVisitorIr<ExceptionType extends Exception> extends BaseVisitorIr<ExceptionType> {
    private final Deque<IrObj> stack = new ArrayDeque<IrObj>();
    private final SchemaIrProvider provider;
    
    public SchemaResolvingVisitorIr(SchemaIrProvider provider) {
        this.provider = provider;
    }
    
    @Override
    public void acceptBase(BaseIr baseIr) throws ExceptionType {
        // The pop is not in a finally block, so if ExceptionType propagates, the stack still holds
        // the path to the failing node.
        stack.push(baseIr);
        
        super.acceptBase(baseIr);
        
        stack.pop();
    }
    
    @Override
    public void acceptSchemaRef(SchemaReferenceIr ref) throws ExceptionType {
        super.acceptSchemaRef(ref);
        // With a null provider, this behaves as the base visitor plus path tracking.
        if ( provider != null && ref.isNamed() )  {
            SchemaIr referencedSchema = provider.getSchemaIr(ref.getSchemaName());
            // delay resolve has failed
            if (referencedSchema != null) {
                // Prevents endless recursion when a schema refers back to one on the current path.
                if (!stack.contains(referencedSchema)) {
                    handleReferencedSchema(referencedSchema);
                    
                    referencedSchema.visit(this);
                }
                else {
                    handleCircularSchemaReference(referencedSchema);
                }
            }
        }
    }
    
    /**
     * Called when a schema is referenced from a standard schema ref.  This occurs before any fields or components of the referenced
     * schema are visited.
     * 
     * @param referencedSchema the referenced schema
     * @throws ExceptionType 
     */
    protected void handleReferencedSchema(SchemaIr referencedSchema) throws ExceptionType {};

    /**
     * Called when a circular reference for a schema is detected.
     * By default, it just warns but it can be overridden.
     * 
     * @param referencedSchema the referenced schema
     * @throws ExceptionType 
     */
    protected void handleCircularSchemaReference(SchemaIr referencedSchema) throws ExceptionType {
        // Circular schema reference.  We can't be accurate anyway
        // so just warn here and move on.
        Msg.warn("Circular reference detected for {0}", referencedSchema);
    }
    
    /**
     * Returns the live deque. Changes made by subclasses alter the cycle check in acceptSchemaRef.
     */
    protected Deque<IrObj> getStack() {
        return stack;
    }
}
