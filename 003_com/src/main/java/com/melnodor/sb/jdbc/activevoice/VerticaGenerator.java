/*
 * Generates code for Vertica queries. It plugs Vertica base classes in as the generated select,
 * update and batch inner classes, and it builds each statement's SQL text by formatting the values
 * into it rather than by binding parameters. At generation time a registry keyed by data type
 * picks, for each expression, the code that renders a non-null value as SQL text. The constructor
 * fills the registry after the superclass is built, and genCallSetStatement reads it when it emits
 * code.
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
 * Code Generator for use with Vertica queries
 * it override generateSelect, generateUpdate, generateBatchUpdate and genCallSetStatement
 */
public class VerticaGenerator extends JdbcGenerator {

    
    public VerticaGenerator(JDBCTypecheckInfo typecheckInfo) {
        super(typecheckInfo);
        // The registry must be filled before genCallSetStatement runs, because that method looks
        // up a functor for each expression's type.
        initRegistry();
    }
    
    @Override protected void generateSelect() {
        // Pairs the generated inner class, derived from VerticaSelect, with the field that holds
        // its instance; both are passed on so that the select methods are defined against them.
        Pair<CG.InnerClassDecl, CG.FieldDecl> member = generateInnerClassMember(VerticaSelect.class, "SQLSelect");
        defineSelectMethods(getExpressions(), member.first, member.second);
    }
    
    @Override protected void generateUpdate() {
        Pair<CG.InnerClassDecl, CG.FieldDecl> member = generateInnerClassMember(VerticaUpdate.class, "SQLUpdate");
        defineUpdateMethods(getExpressions(), member.first, member.second);
    }

    @Override protected void generateBatchUpdate() {
        Pair<CG.InnerClassDecl, CG.FieldDecl> member = generateInnerClassMember(VerticaBatchUpdate.class, "SQLBatch");
        defineBatchUpdateMethods(getExpressions(), member.first, member.second);
    }

    /**
     * Emits a callSetStatement method that renders every expression as text and hands the finished
     * SQL to the query object through setSql.
     */
    @Override protected void genCallSetStatement(CExprList expressions, CG.InnerClassDecl classDecl, CG.FieldDecl fieldDecl) {
        GenerationContext method = defineSubmethod(void.class, "callSetStatement", classDecl);

        
        // Generate expression formatting
        CG.Expr[] exprStrings = new CG.Expr[expressions.size()];
        // Make sure we have something to format.
        if(expressions.size() > 0 ) {
            
            // This also sets up the error handling for all future calls.
            CG.Try tryStmt = new CG.Try();
            tryStmt.promoteException(SQLException.class, EvalException.class);
            tryStmt.promoteException(StreamBaseException.class, EvalException.class);
            // After the push, later statements, including the closing setSql call, land inside the
            // try block, so SQLException and StreamBaseException reach callers as EvalException.
            method.add(tryStmt);
            method = method.push(tryStmt.block);
            
            // Fetching the statement inside the try means that a failure to get it is also
            // promoted to EvalException.
            CG.VarDecl statement = new CG.VarDecl(Statement.class, null,
                                               new CG.MethodCall(fieldDecl, "getStatement"));
            method.add(statement);
    
            for (int i = 0 ; i < expressions.size() ; i++) {
                CExpr expression = expressions.get(i);
                CValue val = expression.calculate(method);
                // The functor is chosen by the value's data type when the code is generated, so
                // unsupported types fail here, during generation, rather than when the query runs.
                NonNullFunctor nonNullFunctor = nonNullRegistry.get(val.getType().getDataType());
                CG.Expr notNullExpr = nonNullFunctor.getExprForNotNull(val.toExternalExpression(method));
                // Example: an INT value 5 becomes the text 5, and a null value becomes the text
                // null, so the SQL receives an unquoted null in that position.
                exprStrings[i] = new CG.Op.Ternary(val.nullExpr(), CG.literal("null"),
                                                   notNullExpr);
            }
        }
        // With no expressions, the array is empty and this call is emitted outside any try, so the
        // preformatted SQL is used without substitution.
        method.add(new CG.MethodCall(fieldDecl, "setSql", new CG.FormatExpr(getPreformattedSql(), exprStrings)));
    }
    
    /**
     * A functor to get a non-Null expression from the input value
     */
    private abstract class NonNullFunctor implements DataType.Registry.Functor {
        /**
         * Returns generated code that turns the non-null value input into its SQL text.
         */
        public abstract CG.Expr getExprForNotNull(CG.Expr input);
    }
    
    /**
     * Registry of the non-null functors, keyed by type
     */
    private CType.Registry<NonNullFunctor> nonNullRegistry;
    
    /**
     * Builds one functor for each supported type; the types that cannot be rendered register
     * functors that throw an Error when they are asked for code.
     */
    private void initRegistry() {
        nonNullRegistry = new CType.Registry<NonNullFunctor>("NonNullFunctor");
   
        // BOOLEAN ------------------------------------------------------------
        nonNullRegistry.register(CType.BOOL, new NonNullFunctor() {
            public CG.Expr getExprForNotNull(CG.Expr input) {
                return new CG.StaticMethodCall(Boolean.class, "toString", input);
            }
        });

        // DOUBLE -------------------------------------------------------------
        nonNullRegistry.register(CType.DOUBLE, new NonNullFunctor() {
            public CG.Expr getExprForNotNull(CG.Expr input) {
                return new CG.StaticMethodCall(Double.class, "toString", input);
            }
        });

        // INT ----------------------------------------------------------------
        nonNullRegistry.register(CType.INT, new NonNullFunctor() {
            public CG.Expr getExprForNotNull(CG.Expr input) {
                return new CG.StaticMethodCall(Integer.class, "toString", input);
            }
        });

        // LONG ---------------------------------------------------------------
        nonNullRegistry.register(CType.LONG, new NonNullFunctor() {
            public CG.Expr getExprForNotNull(CG.Expr input) {
                return new CG.StaticMethodCall(Long.class, "toString", input);
            }
        });

        // STRING -------------------------------------------------------------
        nonNullRegistry.register(CType.STRING, new NonNullFunctor() {
            public CG.Expr getExprForNotNull(CG.Expr input) {
                // The quoting choice is read when code is generated, so the emitted code either
                // always quotes strings or passes them through as they are.
                if (getQuoteStrings()) {
                    return new CG.StaticMethodCall(JDBCUtil.class, "quotedString", input);
                } else {
                    return input;
                }
            }
        });

        // TIMESTAMP ----------------------------------------------------------
        nonNullRegistry.register(CType.TIMESTAMP, new NonNullFunctor() {
            // Timestamps are always quoted, unlike strings, which depend on getQuoteStrings.
            public CG.Expr getExprForNotNull(CG.Expr input) {
                return new CG.StaticMethodCall(JDBCUtil.class, "quotedTimestamp", input);
            }
        });
        
        // BLOB -------------------------------------------------------------
        // ERROR - not yet supported
        nonNullRegistry.register(CType.BLOB, new NonNullFunctor() {
            // Throwing at generation time stops the generation of any query that uses a blob
            // field.
            public CG.Expr getExprForNotNull(CG.Expr input) {
                throw new Error("Unsupported type: blob");
            }
        });

        // TUPLE -------------------------------------------------------------
        // ERROR - not yet supported
        nonNullRegistry.register(CType.TUPLE, new NonNullFunctor() {
            public CG.Expr getExprForNotNull(CG.Expr input) {
                throw new Error("Unsupported type: nested tuple");
            }
        });

        // LIST -------------------------------------------------------------
        // ERROR - not yet supported
        nonNullRegistry.register(CType.LIST, new NonNullFunctor() {
            public CG.Expr getExprForNotNull(CG.Expr input) {
                throw new Error("Unsupported type: list");
            }
        });

        // CAPTURE -------------------------------------------------------------
        // ERROR - not yet supported
        nonNullRegistry.register(CType.CAPTURE, new NonNullFunctor() {
            public CG.Expr getExprForNotNull(CG.Expr input) {
                throw new Error("Unsupported type: capture field");
            }
        });

        //  FUNCTION -------------------------------------------------------
        // ERROR - not yet supported
        nonNullRegistry.register(DataType.FUNCTION, new NonNullFunctor() {
            public CG.Expr getExprForNotNull(CG.Expr input) {
                throw new Error("Unsupported type: function");
            }
        });

        // Closes registration; every register call must come before this line.
        nonNullRegistry.finishedRegistering();
    }
}
