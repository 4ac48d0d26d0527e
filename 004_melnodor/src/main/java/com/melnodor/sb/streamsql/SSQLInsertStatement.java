/*
 * Turns a StreamSQL insert into a table write. By default it is a plain insert; if
 * onDuplicateUpdate supplied a set list, the write becomes an update-or-insert and the set list
 * supplies the update bindings.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;

import java.util.List;

public class SSQLInsertStatement extends SSQLAbstractInsertStatement {

    /**
     * Stays null unless onDuplicateUpdate is called. Both getUpdate and getOperation branch on
     * whether it is null.
     */
    private List<TargetedSimpleExpr> setList;


    public SSQLInsertStatement(AST ast, SSQLTable t, List<String> columns,
            SSQLAbstractSelect input, List<TargetedExpr> insertTarget, ExprContext returningCtxt)
    throws SSQLException, ExprException{
        super(ast, t, columns, input, insertTarget, returningCtxt);
    }

    public void onDuplicateUpdate(List<TargetedSimpleExpr> setList) {
        this.setList = setList;
    }

    @Override
    protected NamedSimpleExprBindings getUpdate() {
        // Builds the update expressions against the target table, then adds the table's constants
        // to them. Without a set list it returns null, meaning there is no update part.
        if (setList != null) {
            return SSQLTableModifyStatement.addConstantsToExprs(
                    table.getTable(), SSQLUpdateSetList.getUpdateExpressions(table.getTable(), setList));
        }
        return null;
    }

    @Override
    protected WriteQueryTypecheckInfo.WriteOperation getOperation() {
        // A null set list means a plain SSQL_INSERT. Any set list, even an empty one, selects
        // UPDATE_INSERT.
        if (setList == null){
            return WriteQueryTypecheckInfo.WriteOperation.SSQL_INSERT;
        }
        return WriteQueryTypecheckInfo.WriteOperation.UPDATE_INSERT;
    }
}
