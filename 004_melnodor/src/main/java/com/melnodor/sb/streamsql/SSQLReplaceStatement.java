/*
 * Represents a replace statement as an insert statement whose write operation is INSERT_FORCE; the
 * table, field names, input select, insert targets and expression context all go unchanged to the
 * insert superclass constructor.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;

import java.util.List;

public class SSQLReplaceStatement extends SSQLAbstractInsertStatement {
    public SSQLReplaceStatement(AST line, SSQLTable table,
                                        List<String> fieldNames, SSQLAbstractSelect input,
                                        List<TargetedExpr> insertTarget,
                                        ExprContext ctxt) throws SSQLException, ExprException {
        super(line, table, fieldNames, input, insertTarget, ctxt);
    }
    
    @Override
    protected WriteQueryTypecheckInfo.WriteOperation getOperation() {
        // Returning INSERT_FORCE from this override is the only behaviour this class adds to its
        // superclass.
        return WriteQueryTypecheckInfo.WriteOperation.INSERT_FORCE;
    }
}
