/*
 * Compiles a StreamSQL statement that assigns the result of an expression to a module dynamic
 * variable. The constructor requires the expression's output schema to have exactly one field.
 * modifyApp then looks up the variable and checks that this field's type can be coerced to the
 * variable's type. It creates an anonymous stream named after the variable, has the expression
 * emit into it, and registers that stream as a setter of the variable. setErrorStream hands the
 * error stream both to the base statement and to the expression.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.ModuleDynamicVariable;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

public class SSQLUpdateVariable extends SSQLStatement {
    private final String dynVar;
    private final SSQLExpression updateExpression;
    
    public SSQLUpdateVariable(String dynVar, SSQLExpression updateExpression) throws SSQLException {
        this.dynVar = dynVar;
        this.updateExpression = updateExpression;
        // An expression producing two columns fails here, at construction, before any application
        // is modified.
        if (updateExpression.getOutputSchema().getFieldCount() != 1) {
            throw new SSQLException(Msg.format("update expression must result in a single"
                                                    + " value: found {0}", 
                                                    updateExpression.getOutputSchema().getFieldCount()),
                                                    updateExpression.getLocation());
        }
    }
    
    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        ModuleDynamicVariable var = app.getModuleDynamicVariable(dynVar);
        
        // check to see if we can coerce this expression to the variable's type
        CType dynVarType = var.getTupleFieldRef().getType();
        Schema.Field updateExpressionField = updateExpression.getOutputSchema().getField(0);
        CType updateExpressionType = CUtil.toCType(updateExpressionField);
        // A rating of Long.MAX_VALUE is treated as no possible coercion; any lower rating is
        // accepted.
        if (Coercer.rateCoercion(updateExpressionType, dynVarType) == Long.MAX_VALUE) {
            throw new SSQLException(Msg.format("Unable to assign update expression of type: {0} to variable: {1} of type: {2}", 
                                               updateExpressionField.getDataType(), dynVar, dynVarType), 
                                               updateExpression.getLocation());
        }
        // Created only after the type check passes, so a rejected assignment adds no stream; a
        // variable named x gets a stream named x_anonStream.
        Stream outputStream = app.createAnonymousStream(dynVar + "_anonStream", getLocation());
        updateExpression.modifyApp(app, outputStream);
        var.addSetter(outputStream);
    }
    
    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        updateExpression.setErrorStream(s, l);
    }
}
