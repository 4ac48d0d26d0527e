/*
 * Generates the code for select, update and batch-update operators as inner classes extending
 * VerticaSelect, VerticaUpdate and VerticaBatchUpdate. Instead of binding parameters, the
 * generated callSetStatement builds the final SQL text. Each argument expression is computed,
 * converted to a string by a per-type functor from nonNullRegistry (or replaced by a null
 * literal), and substituted into the preformatted SQL, and the result is stored with setSql. The
 * registry is filled once in the constructor and closed before any generation runs.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.DataType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.jdbc.JDBCUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.util.Pair;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Generate class extensions for {@link VerticaSelect}, etc.
 */
public class VerticaGenerator extends JdbcGenerator {

    /*
     * To convert arbitrary column types to strings to insert into the format string, we need a
     * registry.
     */
    private abstract class NonNullFunctor implements DataType.Registry.Functor {
        /**
         * Get the expression to convert a value that has already been verified to be non null.
         * <code>null</code> is handled by the caller {@link #genCallSetStatement}.
         */
        public abstract CG.Expr getExprForNotNull(CG.Expr colExpr);
    }

    /**
     * Maps each column data type to the functor that renders its non-null value as SQL text;
     * genCallSetStatement looks it up by the value's data type.
     */
    private CType.Registry<NonNullFunctor> nonNullRegistry;

    /**
     * @param context
     */
    public VerticaGenerator(JDBCTypecheckInfo context) {
        super(context);
        // Runs in the constructor so the registry is complete before any generate method can look
        // up a type.
        initRegistry();
    }

    @Override
    protected void generateSelect() {
        // Each generate method declares an inner class of the matching base class plus a field
        // holding it, then defines its methods through the shared JdbcGenerator helpers.
        Pair<CG.InnerClassDecl, CG.FieldDecl> member =
                generateInnerClassMember(VerticaSelect.class, "SQLSelect");
        defineSelectMethods(getExpressions(), member.first, member.second);
    }

    @Override
    protected void generateUpdate() {
        Pair<CG.InnerClassDecl, CG.FieldDecl> member =
                generateInnerClassMember(VerticaUpdate.class, "SQLUpdate");
        defineUpdateMethods(getExpressions(), member.first, member.second);
    }

    @Override
    protected void generateBatchUpdate() {
        Pair<CG.InnerClassDecl, CG.FieldDecl> member =
                generateInnerClassMember(VerticaBatchUpdate.class, "SQLBatch");
        defineBatchUpdateMethods(getExpressions(), member.first, member.second);
    }

    @Override
    protected void genCallSetStatement(CExprList expressions, CG.InnerClassDecl classDecl,
            CG.FieldDecl fieldDecl) {
        GenerationContext genContext =
                defineSubmethod(void.class, "callSetStatement", classDecl);
        // With no expressions, the array stays empty, no try block is generated, and the format
        // call receives no arguments.
        CG.Expr[] exprStrings = new CG.Expr[expressions.size()];
        if (expressions.size() > 0) {
            CG.Try tryStmt = new CG.Try();

            // SQLException and StreamBaseException raised inside the generated try are promoted to
            // EvalException.
            tryStmt.promoteException(SQLException.class, EvalException.class);
            tryStmt.promoteException(StreamBaseException.class, EvalException.class);

            genContext.add(tryStmt);
            // From here on, generated statements, including the final setSql call, go inside the
            // try block.
            genContext = genContext.push(tryStmt.block);

            CG.VarDecl executeVar =
                    new CG.VarDecl(Statement.class, null,
                            new CG.MethodCall(fieldDecl, "getStatement"));
            genContext.add(executeVar);

            for (int i = 0; i < expressions.size(); i++) {
                CExpr expression = expressions.get(i);
                // calculate receives genContext, so the code that evaluates the argument is placed
                // inside the try block before it is used.
                CValue val = expression.calculate(genContext);
                // If the type is unsupported (blob, tuple, list, capture, function), the functor
                // throws an Error while code is being generated, not when the operator runs.
                NonNullFunctor nonNullFunctor =
                        nonNullRegistry.get(val.getType().getDataType());
                CG.Expr notNullExpr =
                        nonNullFunctor.getExprForNotNull(val.toExternalExpression(genContext));
                // For a null value, the generated ternary picks the null literal instead of
                // calling the converter, so converters only ever see non-null values; e.g. an int
                // 5 becomes Integer.toString(5), giving "5".
                exprStrings[i] =
                        new CG.Op.Ternary(val.nullExpr(), CG.literal("null"), notNullExpr);
            }
        }
        // The formatted text is stored through setSql; the Vertica execute and addBatchItem
        // methods later read it back with getSql.
        genContext.add(new CG.MethodCall(fieldDecl, "setSql", new CG.FormatExpr(
                getPreformattedSql(), exprStrings)));
    }

    private void initRegistry() {
        nonNullRegistry = new CType.Registry<NonNullFunctor>("NonNullFunctor");
        nonNullRegistry.register(CType.BOOL, new NonNullFunctor() {
            @Override
            public CG.Expr getExprForNotNull(CG.Expr colExpr) {
                return new CG.StaticMethodCall(Boolean.class, "toString", colExpr);
            }
        });
        nonNullRegistry.register(CType.DOUBLE, new NonNullFunctor() {
            @Override
            public CG.Expr getExprForNotNull(CG.Expr colExpr) {
                return new CG.StaticMethodCall(Double.class, "toString", colExpr);
            }
        });
        nonNullRegistry.register(CType.INT, new NonNullFunctor() {
            @Override
            public CG.Expr getExprForNotNull(CG.Expr colExpr) {
                return new CG.StaticMethodCall(Integer.class, "toString", colExpr);
            }
        });
        nonNullRegistry.register(CType.LONG, new NonNullFunctor() {
            @Override
            public CG.Expr getExprForNotNull(CG.Expr colExpr) {
                return new CG.StaticMethodCall(Long.class, "toString", colExpr);
            }
        });
        nonNullRegistry.register(CType.STRING, new NonNullFunctor() {
            @Override
            public CG.Expr getExprForNotNull(CG.Expr colExpr) {
                // Strings are wrapped by JDBCUtil.quotedString only when getQuoteStrings() is
                // true; otherwise the raw value is inserted into the SQL text unchanged.
                if (getQuoteStrings()) {
                    return new CG.StaticMethodCall(JDBCUtil.class, "quotedString", colExpr);
                }
                return colExpr;
            }
        });
        nonNullRegistry.register(CType.TIMESTAMP, new NonNullFunctor() {
            @Override
            public CG.Expr getExprForNotNull(CG.Expr colExpr) {
                // Timestamps always go through JDBCUtil.quotedTimestamp, regardless of the
                // string-quoting setting.
                return new CG.StaticMethodCall(JDBCUtil.class, "quotedTimestamp", colExpr);
            }
        });
        nonNullRegistry.register(CType.BLOB, new NonNullFunctor() {
            @Override
            public CG.Expr getExprForNotNull(CG.Expr colExpr) {
                // These types cannot be written into SQL text, so code generation fails as soon as
                // an argument of one of them is converted.
                throw new Error("Unsupported type: blob");
            }
        });
        nonNullRegistry.register(CType.TUPLE, new NonNullFunctor() {
            @Override
            public CG.Expr getExprForNotNull(CG.Expr colExpr) {
                throw new Error("Unsupported type: nested tuple");
            }
        });
        nonNullRegistry.register(CType.LIST, new NonNullFunctor() {
            @Override
            public CG.Expr getExprForNotNull(CG.Expr colExpr) {
                throw new Error("Unsupported type: list");
            }
        });
        nonNullRegistry.register(CType.CAPTURE, new NonNullFunctor() {
            @Override
            public CG.Expr getExprForNotNull(CG.Expr colExpr) {
                throw new Error("Unsupported type: capture field");
            }
        });
        nonNullRegistry.register(DataType.FUNCTION, new NonNullFunctor() {
            @Override
            public CG.Expr getExprForNotNull(CG.Expr colExpr) {
                throw new Error("Unsupported type: function");
            }
        });
        // Closes registration; all lookups in genCallSetStatement happen after this point.
        nonNullRegistry.finishedRegistering();
    }
}
