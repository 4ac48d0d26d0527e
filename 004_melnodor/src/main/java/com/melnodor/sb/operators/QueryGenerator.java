/*
 * Abstract base for generators of operators that query a table. preGenerateSetup must run first:
 * it assigns the row number, takes the table consumer generator tc from the query table's GEN_KEY
 * property, sets up metadata bindings and records whether the table uses transactional memory.
 * generateForwards then runs the query plan into a cursor, or uses null when there is no plan. It
 * passes the cursor to the subclass's setupGenQuery and lets genQuery write code into the input
 * context with the query limit. After that it appends tc's log flush. Input generation contexts
 * are cached, so all code for input 0 starts from one shared base context.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.gen.CursorContext;
import com.melnodor.sb.qt.gen.QueryCursor;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.gen.TableConsumerGen;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.List;

public abstract class QueryGenerator extends OpGenerator {
    protected TableConsumerGen tc;
    protected List<QueryMetaData.Entry> metaData;
    /**
     * Created on the first newGenerationContext call and reused afterwards.
     */
    private GenerationContext cachedContext;
    private boolean isDTM;

    /**
     * Pushes a null argument onto a fresh input-0 context, so this goes through the caching
     * override below.
     */
    protected GenerationContext getInputEnv() {
        return newGenerationContext(INPUT(0)).push(null);
    }

    /**
     * Relies on preGenerateSetup having set metaData, isDTM and tc; calling it earlier would fail
     * at tc.getRuntimeTable().
     */
    final protected CursorContext getCursorContext() {
        assert getOperator() != null : this;
        final QueryTypecheckInfo qti = (QueryTypecheckInfo) getOperator().getTypecheckInfo();
        assert qti != null : this;
        return new CursorContext(getItemGenerationContext(), getInputEnv(), metaData, getOperator(),
                getInputMethod(0), isDTM, tc.getRuntimeTable(), qti.getQueryScope());
    }

    /**
     * May receive null when the typecheck info has no plan.
     */
    protected abstract void setupGenQuery(QueryCursor cursor);

    protected abstract void genQuery(GenerationContext genCtxt, CExpr limit);

    @Override
    protected void preGenerateSetup(ItemGenerationContext itemGenCtxt, Operator operator, CMethodDecl[] methods) {
        super.preGenerateSetup(itemGenCtxt, operator, methods);
        final QueryTypecheckInfo qti = (QueryTypecheckInfo) operator.getTypecheckInfo();
        qti.setRowNumber(QueryMetaData.newRowNumber(itemGenCtxt.getContainingModule()));
        this.tc = (TableConsumerGen) qti.getQueryTable().getProperty(AppGenerator.GEN_KEY);
        this.metaData = QueryMetaData.setupMetaDataBindings(this.tc, itemGenCtxt.getContainingModule(), qti);
        this.isDTM = qti.getQueryTable().getStorageMethod().isTransactionalMemory();
    }

    /**
     * Does nothing when the operator has no outputs or the list is null, so subclasses can pass
     * null for "no row to emit".
     */
    protected void callOutputs(GenerationContext genCtxt, CExprList output) {

        if ((getOutputCount() > 0) && (output != null)) {
            callOutputs(genCtxt, OUTPUT(0), output);
        }

    }

    /**
     * Accepts only input 0; any other number throws. The first call creates and caches the parent
     * context, and each call returns a new context pushed onto that cached one.
     */
    @Override
    protected GenerationContext newGenerationContext(int number) {

        if (number != 0) {
            throw new RuntimeException("Query tables only have one input");
        }

        if (this.cachedContext == null) {
            this.cachedContext = super.newGenerationContext(number);
        }

        return this.cachedContext.push(this.cachedContext);
    }

    @Override
    final protected void generateForwards() {

        final QueryTypecheckInfo qti = (QueryTypecheckInfo) getTypecheckInfo();
        final GenerationContext inputGenCtxt = newGenerationContext(INPUT(0));

        setExplanation(qti.getExplanation());
        final QueryCursor cursor;

        // Subclasses must handle a null cursor, because setupGenQuery is called either way.
        if (qti.getPlan() != null) {
            final CursorContext ctxt = getCursorContext();
            cursor = qti.getPlan().execute(this.tc, ctxt);
        } else {
            cursor = null;
        }

        setupGenQuery(cursor);

        genQuery(inputGenCtxt, qti.getLimit());

        // Added after genQuery, so in the generated input handler the table logs are flushed after
        // the query code.
        inputGenCtxt.add(this.tc.flushLogs());

    }

    @Override
    protected CG.Expr setupSizeExpr() {
        return this.tc.getSize();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("QueryGenerator [tc=");
        builder.append(this.tc);
        builder.append(", metaData=");
        builder.append(this.metaData);
        builder.append(", cachedContext=");
        builder.append(this.cachedContext);
        builder.append(", isDTM=");
        builder.append(this.isDTM);
        builder.append("]->");
        builder.append(super.toString());
        return builder.toString();
    }

}
