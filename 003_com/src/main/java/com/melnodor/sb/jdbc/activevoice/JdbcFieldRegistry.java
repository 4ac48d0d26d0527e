/*
 * Maps each engine data type to a JdbcFieldFunctor, which tells the JDBC code generator which
 * java.sql.Types code to use and how values of that type are converted when bound to a prepared
 * statement or read from a result set. The constructor registers plain functors for BOOL, DOUBLE,
 * INT and LONG. It registers anonymous subclasses for STRING, TIMESTAMP and BLOB that override the
 * conversions, and an UnsupportedFieldType for TUPLE, CAPTURE, LIST and FUNCTION. The quoteStrings
 * flag is captured by the STRING functor and decides at generation time whether string parameters
 * are quoted. finishedRegistering is called after the last register call.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.DataType;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.jdbc.JDBCUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.sql.Time;
import java.sql.Types;

/**
 * Registry of JdbcFieldFunctor instances. The JdbcGenerator will use for
 * the queries / updates that are run.
 *
 * It is a subclass of DataType.Registry with JDBC specific functionality.
 *
 */
class JdbcFieldRegistry
        extends DataType.Registry<JdbcFieldFunctor>
{
    /**
     * quoteStrings is read only by the STRING functor's getExpr; being final lets the anonymous
     * class capture it.
     */
    public JdbcFieldRegistry(final boolean quoteStrings)
    {
        register(DataType.BOOL, new JdbcFieldFunctor(DataType.BOOL,
                Types.BOOLEAN, "false"));
        register(DataType.DOUBLE, new JdbcFieldFunctor(DataType.DOUBLE,
                Types.DOUBLE, "0.0"));
        register(DataType.INT, new JdbcFieldFunctor(DataType.INT,
                Types.INTEGER, "0"));
        register(DataType.LONG, new JdbcFieldFunctor(DataType.LONG,
                Types.BIGINT, "0"));
        register(DataType.STRING, new JdbcFieldFunctor(DataType.STRING,
                Types.VARCHAR, "''''")
        {
            @Override
            public CG.Expr getExpr(final CG.Expr expr)
            {
                // When quoting is on, the generated code passes the bound value through
                // JDBCUtil.quotedString; otherwise the expression is bound unchanged.
                if (quoteStrings) {
                    return new CG.StaticMethodCall(JDBCUtil.class,
                            "quotedString", expr);
                }
                return expr;
            }

            @Override
            protected CValue generateAssignmentFromResultSet(
                    final GenerationContext genCtxt, final int columnType,
                    final CType ctype, final CG.Expr expr, final CG.Expr columnIndex,
                    final CG.Expr resultSetVar)
            {
                // Declares a fresh local of the column's CType in the generated code and fills it
                // from the getter expression after conversion. The value returned is that local,
                // not the raw getter call, so callers always see a declared variable.
                final CVarDecl colVal = new CVarDecl(ctype);
                colVal.add(genCtxt);
                // Convert the JDBC string through CType.STRING
                colVal.assignFrom(genCtxt,
                        CType.STRING.fromStringExpression(genCtxt, expr));
                return colVal;
            }
        });

        register(DataType.TIMESTAMP, new JdbcFieldFunctor(DataType.TIMESTAMP,
                Types.TIMESTAMP, "'1960-07-15'")
        {
            @Override
            public CG.Expr getExpr(final CG.Expr expr)
            {
                // Bound timestamp values are converted by a generated toSQLTimestamp call on the
                // value itself.
                return expr.call("toSQLTimestamp");
            }

            @Override
            protected CValue generateAssignmentFromResultSet(
                    final GenerationContext genCtxt, final int columnType,
                    final CType ctype, final CG.Expr expr, final CG.Expr columnIndex,
                    final CG.Expr resultSetVar)
            {
                CG.Expr newExpr;
                // A column reported as Types.TIME is read with getTime and turned into an
                // interval. Any other column type, including the -1 passed when no column types
                // are known, goes through TimestampOps.Timestamp instead.
                if (columnType == Types.TIME)
                {
                    final CVarDecl colVal = new CVarDecl(ctype);
                    final CG.VarDecl timeVar = new CG.VarDecl(Time.class, null,
                            new CG.MethodCall(resultSetVar,  "getTime", columnIndex));
                    // Both the local and the Time variable are emitted before the null check so
                    // they share the enclosing scope. genHandleNullCase receives the Time
                    // variable's null test and colVal and returns the context for the non-null
                    // branch, where the intervalFromTime assignment is emitted.
                    colVal.add(genCtxt);
                    genCtxt.add(timeVar);
                    final GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(genCtxt, timeVar.isNull(), colVal);
                    newExpr = new CG.StaticMethodCall(JDBCUtil.class, "intervalFromTime", timeVar);
                    colVal.assignFrom(nonNullCtxt, CValue.simple(ctype, newExpr));
                    return colVal;
                }
                else
                {
                    newExpr = new CG.StaticMethodCall(TimestampOps.class,
                            "Timestamp", expr);
                    // A null getter result yields CType.TIMESTAMP's null representation instead of
                    // calling TimestampOps.Timestamp on it.
                    newExpr = new CG.Op.Ternary(expr.isNull(), CType.TIMESTAMP
                            .nullRepresentation(), newExpr);
                }
                return CValue.simple(ctype, newExpr);
            }
        });

        register(DataType.BLOB,
                new JdbcFieldFunctor(DataType.BLOB, Types.BLOB, "''")
        {
            @Override
            public CG.Expr getExpr(final CG.Expr expr)
            {
                // Bound blob values are converted with a generated array() call, which pairs with
                // the setBytes setter declared below.
                return expr.call("array");
            }


            @Override
            public CValue generateAssignmentFromResultSet(
                    final GenerationContext genCtxt, final int columnType,
                    final CType ctype, final CG.Expr expr, final CG.Expr columnIndex,
                    final CG.Expr resultSetVar)
            {
                // No local is declared. The result is an internal value whose only component,
                // index 0 as the assert requires, is the generated JDBCUtil.blobToBytes call on
                // the getter.
                final CG.Expr blob = new CG.StaticMethodCall(JDBCUtil.class,
                        "blobToBytes", expr);
                return new AbstractCValues.CInternalValue(Location.NOWHERE,
                        ctype)
                {
                    @Override
                    public CG.Expr componentRef(final int i)
                    {
                        assert i == 0;
                        return blob;
                    }
                };
            }

            @Override
            protected String getSetter()
            {
                return "setBytes";
            }
        });

        // Non-scalar types get functors whose conversion methods throw instead of producing code.
        register(DataType.TUPLE, new UnsupportedFieldType(DataType.TUPLE));
        register(DataType.CAPTURE, new UnsupportedFieldType(DataType.CAPTURE));
        register(DataType.LIST, new UnsupportedFieldType(DataType.LIST));
        register(DataType.FUNCTION, new UnsupportedFieldType(DataType.FUNCTION));

        super.finishedRegistering();
    }

    /**
     * Functor for data types that JDBC cannot handle; every use throws.
     */
    private class UnsupportedFieldType
            extends JdbcFieldFunctor
    {
        protected UnsupportedFieldType(final DataType type)
        {
            super(type, Types.OTHER, null);
        }

        /*
         * @overrides com.melnodor.sb.jdbc.activevoice.JdbcFieldFunctor
         */
        @Override
        public CG.Expr getExpr(final CG.Expr expr)
        {
            // Unchecked, so it leaves the generator without needing a throws clause.
            throw new RuntimeException("Cannot set a value to a "
                    + getType().name() + " in preparedStatement");
        }

        @Override
        public CValue generateAssignmentFromResultSet(
                final GenerationContext genCtxt, final int columnType,
                final CType ctype, final CG.Expr expr,
                final CG.Expr columnIndex, final CG.Expr resultSetVar)
        {
            throw new RuntimeException(
                    Msg
                            .format(
                                    "Internal error: Unsupported/unexpected data type ({0}) used in JDBC evaluator",
                                    getType()));
        }

        @Override
        public String getEmptyStringVal() throws TypecheckException
        {
            // Unlike the two methods above, this throws the checked TypecheckException and reports
            // that only scalar expressions may be substituted.
            throw new TypecheckException(
                    Msg
                            .format(
                                    "JDBC substitution expressions can not evaluate to {0} expressions. Only scalar expressions are allowed.",
                                    getType()));
        }
    };
}
