/*
 * Declares a module dynamic variable with an initial value and an optional update expression. The
 * constructor rejects an initial value whose type cannot be coerced to the variable's type, and
 * wraps any update expression in an SSQLUpdateVariable. modifyApp registers the variable with its
 * coerced initial value in heap storage, then lets the update statement modify the application.
 * setErrorStream passes the error stream on to the update statement as well.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

public class SSQLDeclareVariable extends SSQLStatement {
    private final Schema.Field dynVarField;
    private final CExpr initialValueExpression;
    private final SSQLUpdateVariable updateStatement;

    
    public SSQLDeclareVariable(Schema.Field dynVarField, CExpr initialValueExpression,
                               SSQLExpression updateExpression, Location location) throws SSQLException {
        super();
        this.dynVarField = dynVarField;
        this.initialValueExpression = initialValueExpression;
        setLocation(location);

        CType dynVarType = CUtil.toCType(dynVarField);
        // a rating of Long.MAX_VALUE means no coercion is possible
        if (Coercer.rateCoercion(initialValueExpression.getType(), dynVarType) == Long.MAX_VALUE) {
            throw new SSQLException(
                    Msg.format("Unable to assign default value to variable: {0} of type: {1}", 
                            dynVarField.getName(), dynVarField.getDataType()), 
                            initialValueExpression.getLocation());
        }
        // The update statement takes the update expression's location, so its errors point there
        // and not at the whole declaration.
        if (updateExpression != null) {
            updateStatement = new SSQLUpdateVariable(dynVarField.getName(), updateExpression);
            updateStatement.setLocation(updateExpression.getLocation());
        } else {
            updateStatement = null;
        }
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        // The field reference is built on the module's dynamic-variable handle. The initial value
        // is coerced to the field's type, a coercion the constructor already checked is possible.
        app.addModuleDynamicVariable(new TupleFieldRef(getLocation(), app.getModuleDynamicVariableHandle(), dynVarField),
                Coercer.coerce(initialValueExpression, CUtil.toCType(dynVarField)), StorageMethod.HEAP);
        // The update statement modifies the application only after the variable has been added.
        if (updateStatement != null) {
            updateStatement.modifyApp(app);
        }
    }
    
    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        if (updateStatement != null) {
            updateStatement.setErrorStream(s, l);
        }
    }
}
