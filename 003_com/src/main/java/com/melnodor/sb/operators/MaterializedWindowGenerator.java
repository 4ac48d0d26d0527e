/*
 * Generates the code for a materialized window operator that stores each input tuple as a row in a
 * backing table and deletes rows that fall outside a window measured in tuple count, elapsed time
 * or a field value. generateForwards drives the steps: it declares the window size constant and a
 * row number, builds the sequence id counter, maintains a relative position field for TIME and
 * VALUE windows, then emits the insert, the delete cursor and the counter increment, in that
 * order, into the generation context. The sequenceIdCounter field is shared by key building,
 * cursor metadata and deletion, so it must be created before any of them run.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.AppGenerator;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.qt.gen.CounterGen;
import com.melnodor.sb.qt.gen.CursorContext;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.qt.gen.PrimaryKeyUpdater;
import com.melnodor.sb.qt.gen.QueryCursor;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.gen.RowPopulator;
import com.melnodor.sb.qt.gen.TableConsumerGen;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.RuntimeBucketedCounter;
import com.melnodor.sb.runtime.AppMaterializedWindow;
import com.melnodor.sb.runtime.MaterializedWindowTypes;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.exceptions.OutOfOrderException;
import com.melnodor.sb.typecheck.MaterializedWindowTypecheckInfo;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

public class MaterializedWindowGenerator extends OpGenerator {
    /**
     * Assigned by createSequenceIdCounter and null until then; read by getKeyExpressions,
     * makeCursorContext and generateDeletion, and incremented last in generateForwards.
     */
    private CounterGen sequenceIdCounter;

    @Override
    protected void generateForwards()
    {
        MaterializedWindowTypecheckInfo myinfo = (MaterializedWindowTypecheckInfo) getTypecheckInfo();
        GenerationContext genCtxt = newGenerationContext(INPUT(0));
        TableConsumerGen tc = (TableConsumerGen) myinfo.getQueryTable().getProperty(AppGenerator.GEN_KEY);
        // The window size is boxed as a Double only to fill the message placeholder.
        AppGenUtil.debugMessage(genCtxt, "MatWin Op type {0}, window-size {1} received input", myinfo.getType().name(), new Double(myinfo.getWindowSize()));
        // A first-time field from the typecheck info is declared on the containing module;
        // generateTimeSinceFirst asserts it exists for TIME and VALUE windows.
        if(myinfo.getFirstTimeField()!=null) {
        	myinfo.getFirstTimeField().add(getItemGenerationContext().getContainingModule());
        }

        // The window size is expressed in different terms for different styles
        // For a TUPLES window, the windowSize variable represents the count of tuples
        // For a TIME window, the windowSize variable represents the interval in seconds
        // For a VALUE window, the windowSize variable is generic - real value
        // Access flags: private static final
        CG.FieldDecl windowSizeCGField = new CG.FieldDecl(CG.Type.DOUBLE, createName("windowSize"), 26, CG.literal(myinfo.getWindowSize()));
        // The field must be on the class before generateDeletion binds its ref() as the "right"
        // variable of the delete predicate.
        getClassDecl().add(windowSizeCGField);

        myinfo.setRowNumber(QueryMetaData.newRowNumber(getClassDecl()));
        
        CExpr partitionByExpr = myinfo.getPartitionByExpr();

        // Runs before insertion and deletion because both read sequenceIdCounter.
        createSequenceIdCounter(genCtxt, partitionByExpr);
        
        // The first field of the underlying table is the key for this table
        Schema.Field timeSequenceKeyField = tc.getKeySchema().getField(0);
        
        // Null for TUPLES windows; getKeyExpressions and generateDeletion use it only for TIME and
        // VALUE.
        CFieldDecl timeSinceFirstCField = generateTimeSinceFirst(myinfo, genCtxt,
				timeSequenceKeyField);
        		
        // Insertion is emitted before deletion, so the delete query runs with the newest row
        // already stored and can compare old rows against the current position.
        generateInsertion(myinfo, tc, genCtxt, partitionByExpr, timeSinceFirstCField);

        generateDeletion(myinfo, tc, genCtxt, windowSizeCGField, partitionByExpr, timeSequenceKeyField,
				timeSinceFirstCField);
        
        // Incremented after insert and delete, so the row just stored and the delete bound share
        // one id. The counter starts at 0, so the first tuple gets id 0 and the next gets 1.
        sequenceIdCounter.increment(genCtxt);
    }

	/**
	 * Builds a delete query whose predicate selects rows older than the window (and, when
	 * partitioned, from the same partition), plans it against the backing table and adds the
	 * resulting delete cursor to the generated code.
	 */
	private void generateDeletion(MaterializedWindowTypecheckInfo myinfo, TableConsumerGen tc,
			GenerationContext genCtxt, CG.FieldDecl windowSizeCGField, CExpr partitionByExpr,
			Schema.Field timeSequenceKeyField, CFieldDecl timeSinceFirstCField) {
        QueryCursor deleteCursor = null;
        try 
        {
            // Used both in the Plan and in the Expression
            TupleFieldRef discriminator = null;
            PlannableTable appTable = tc.getPlannableTable();
            // TUPLES windows compare the stored sequence id; TIME and VALUE windows compare the
            // first key field, which holds the relative position written by getKeyExpressions.
            if(myinfo.getType()==MaterializedWindowTypes.TUPLES)
            {
                discriminator = MetaDataEntry.SEQ_ID.fieldReference(appTable);
            }
            else if(myinfo.getType()==MaterializedWindowTypes.TIME
                 || myinfo.getType()==MaterializedWindowTypes.VALUE)
            {
                discriminator = new TupleFieldRef(appTable.getMetaDataTupleItem(7).getTupleHandle(), timeSequenceKeyField);
            }

            // Other window types leave the discriminator null, which the assertion rejects when
            // assertions are enabled.
            assert(discriminator != null);

            // This Expr is used when finding candidates for deletion
            ExprContext ct = newExprContext();
            ct.addVariable("key", discriminator);
            // The current position: the counter value for TUPLES, or this operator's
            // timeSinceFirst field for TIME and VALUE.
            CExpr top = (myinfo.getType()==MaterializedWindowTypes.TUPLES) ? sequenceIdCounter.cExpr() : timeSinceFirstCField.select(new CG.This(getClassDecl().type));
            ct.addVariable("left", top);
            ct.addVariable("right", CValue.simple(CType.DOUBLE, windowSizeCGField.ref()));
            // The basic where clause makes sure a row is older than the allowed window
            String exprStr;
            // TIME windows and timestamp-keyed VALUE windows turn the double window size into an
            // interval with seconds(), because the key and left side are timestamps. Example:
            // timeSinceFirst 25 and window 10 delete keys up to 15.
            if(myinfo.getType()==MaterializedWindowTypes.TIME
            		|| (myinfo.getType()==MaterializedWindowTypes.VALUE
            					&& timeSequenceKeyField.getDataType()==DataType.TIMESTAMP)) {
            	exprStr = "key <= left - seconds(right)";
            } else {
            	// Plain numeric subtraction. Example for TUPLES: window 3 and current id 5 delete
            	// ids 0 through 2, leaving 3, 4 and 5, which is three rows.
            	exprStr = "key <= (left - right)";
            }
            // If the pattern is partitioned, it must only consider rows from its own partition
            if (partitionByExpr != null)
            {
                // The stored partition is read from the second key field and compared with the
                // partition value of the current input.
                ct.addVariable("rowPartition", new TupleFieldRef(appTable.getMetaDataTupleItem(7).getTupleHandle(), tc.getKeySchema().getField(1)));
                ct.addVariable("thisPartition", partitionByExpr);
                exprStr = Msg.format("{0} && rowPartition == thisPartition", exprStr);
            }
            CExpr expr = null;
            try
            {
                // Parse failures are rethrown unchecked, aborting generation.
                expr = ct.parse(exprStr, "delPolicy");
            } catch(ExprException e) {
                throw new RuntimeException(e);
            }
            
            // No ordering is requested for deletion, and the query is planned for the local node
            // only.
            QueryPlan plan = QueryPlanner.plan(appTable, expr, OrderDefinition.NONE, QueryPlanner.Flag.NONE, QueryTypecheckInfo.QueryScope.LOCAL_NODE); 
            final CursorContext ctxt = makeCursorContext(myinfo, tc, genCtxt);
            deleteCursor = plan.execute(tc, ctxt);
            // The cursor is marked as deleting and finished with the same context before it is
            // added, so the emitted code removes every matching row.
            deleteCursor.setDeleteCursor();
            deleteCursor.finishSetup(ctxt);
            genCtxt.add(deleteCursor);
        }
        catch(QueryPlanner.NoQueryPlanException e)
        {
            // This shouldn't happen.
            throw new RuntimeException("Internal error retrieving delete query plan during materialized window maintenance", e);
        }
	}

	/**
	 * Builds a cursor context whose metadata lists each applicable entry of the window with its
	 * value source: the sequence id counter for SEQ_ID, the partition expression for "partition",
	 * the input's value field for "valueId", and nothing otherwise. A fresh context is built per
	 * call, one for insertion and one for deletion.
	 */
	private CursorContext makeCursorContext(MaterializedWindowTypecheckInfo myinfo, TableConsumerGen tc,
			GenerationContext genCtxt) {
        List<QueryMetaData.Entry> metaData = new ArrayList<QueryMetaData.Entry>();
        AppMaterializedWindow win = (AppMaterializedWindow)tc.getPlannableTable().getOriginalItem();
        List<MetaDataEntry> entries = win.getApplicableMetaData(7);
        for (MetaDataEntry entry : entries)
        {
            if (entry.equals(MetaDataEntry.SEQ_ID)) {
                metaData.add( new QueryMetaData.Entry(entry, sequenceIdCounter, null));
            } else if (entry.getAlias().equals("partition")) {
                metaData.add( new QueryMetaData.Entry(entry, null, myinfo.getPartitionByExpr()));
            } else if (entry.getAlias().equals("valueId")) {
            	TupleFieldRef valueField = new TupleFieldRef(getInputTupleItem(INPUT(0)).getTupleHandle(), myinfo.getValueField());
                metaData.add( new QueryMetaData.Entry(entry, null, valueField));
            } else {
                metaData.add(new QueryMetaData.Entry(entry, null, null));
            }
        }
        // genCtxt.push(null) gives the cursor a child context, so statements it emits are kept
        // apart from those added directly to genCtxt.
        return new CursorContext(getItemGenerationContext(), genCtxt.push(null), metaData, getOperator(), getInputMethod(0));
	}

	/**
	 * For TIME and VALUE windows, declares a private timeSinceFirst field initialised to the key
	 * type's zero and emits code that records the first seen value and then stores each row's
	 * value minus that first value. Returns null for TUPLES. Example for VALUE: first value 100
	 * and a later value 130 give 30.
	 */
	private CFieldDecl generateTimeSinceFirst(MaterializedWindowTypecheckInfo myinfo,
			GenerationContext genCtxt, Schema.Field timeSequenceKeyField) {
        // For a TIME based window, maintain the time that has passed since timeSinceFirst was first set 
        CFieldDecl timeSinceFirstCField = null;
        if(myinfo.getType()==MaterializedWindowTypes.TIME || myinfo.getType()==MaterializedWindowTypes.VALUE)
        {
        	CFieldDecl.CSelectedField firstTimeCField = null;
            // Access flags: private
            timeSinceFirstCField = new CFieldDecl(timeSequenceKeyField, createName("timeSinceFirst"), 2, CUtil.toCType(timeSequenceKeyField).zero());
            timeSinceFirstCField.add(getClassDecl());
        	CFieldDecl firstTimeCFieldDecl = myinfo.getFirstTimeField();
			assert(firstTimeCFieldDecl != null);
            firstTimeCField = firstTimeCFieldDecl.select(new CG.This(getClassDecl().type));
    		
            // Get the value for the current row
    		CExpr thisRowVal;
    		switch(myinfo.getType()) {
    		case TIME :
    			try 
    			{
    				ExprContext ct = newExprContext();
    				// now() is parsed once here; the resulting expression is evaluated in the
    				// generated code wherever thisRowVal is calculated.
    				thisRowVal = ct.parse("now()", "now").calculate(genCtxt);
    			} catch(ExprException e) {
    				throw new RuntimeException(e);
    			}
    			break;
    		case VALUE :
    			thisRowVal = new TupleFieldRef(getInputTupleItem(INPUT(0)).getTupleHandle(), myinfo.getValueField());
    			break;
    		default :
    			throw new RuntimeException("Should only be in here for TIME and VALUE");
    		}
    		
            CG.If ifStmt = new CG.If();
            genCtxt.add(ifStmt);
            // The block runs only while the first-time field is still null, so it captures the
            // value of the first row seen.
            CG.Block initFirstTime = ifStmt.addCondition(firstTimeCField.nullExpr());
            firstTimeCField.assignFrom(initFirstTime, thisRowVal.calculate(genCtxt.push(initFirstTime)));
            // For TIME windows genOutOfOrderCheck emits nothing; for VALUE it rejects the row
            // before timeSinceFirst is updated.
            genOutOfOrderCheck(myinfo, genCtxt, timeSequenceKeyField, thisRowVal, firstTimeCField.nullExpr());
            CExpr ex = null;
            try 
            {
                ExprContext ct = newExprContext();
                ct.addVariable( "val", thisRowVal );
                ct.addVariable( "first", firstTimeCField );
                // Subtraction in the expression language keeps the key field's type, matching the
                // field that receives the result.
                ex = ct.parse("val - first", "rel");
            } catch(ExprException e) {
                throw new RuntimeException(e);
            }
            timeSinceFirstCField.select(new CG.This(getClassDecl().type)).assignFrom(genCtxt, ex.calculate(genCtxt));
        }
		return timeSinceFirstCField;
	}

	/**
	 * Emits a primary key insert for the current tuple: key columns come from getKeyExpressions
	 * and value columns from every input field by name, written through a primary key updater with
	 * its own cursor context.
	 */
	private void generateInsertion(MaterializedWindowTypecheckInfo myinfo, TableConsumerGen tc,
			GenerationContext genCtxt, CExpr partitionByExpr, CFieldDecl timeSinceFirstCField) throws Error {
        // Insert the new tuple into the table
        Schema inputSchema = getInputSchema(INPUT(0));
        CValue[] inputArgs = getInputArgs(INPUT(0)).getCValues();
        RowPopulator keyPopulator = null;
        
        List<TargetedSimpleExpr> namedKeyCExprs = getKeyExpressions(myinfo, tc, partitionByExpr, timeSinceFirstCField);

        Relation appTable = tc.getPlannableTable();
        // This populator binds key fields only and locates the row; the bindings built below add
        // the value fields for the row written on insert.
        keyPopulator = tc.createRowPopulator(new NamedSimpleExprBindings(appTable.getMetaDataTupleItem(7), namedKeyCExprs.toArray(new TargetedSimpleExpr[namedKeyCExprs.size()])));
        assert(keyPopulator != null && namedKeyCExprs.size()>0);
        
        final CursorContext cursorCtxt = makeCursorContext(myinfo, tc, genCtxt);

        final PrimaryKeyUpdater pkeyUpdater = tc.getPrimaryKeyUpdater(cursorCtxt, keyPopulator, null);
        pkeyUpdater.setWriteCursor();
        NamedSimpleExprBindings bindings = new NamedSimpleExprBindings(appTable.getMetaDataTupleItem(7), namedKeyCExprs.toArray(new TargetedSimpleExpr[0]));
        List<TargetedSimpleExpr> valueExprs = new ArrayList<TargetedSimpleExpr>();
               
        for(Schema.Field f : inputSchema.getFields())
        {
            // Input arguments are indexed by each field's schema index, so value expressions
            // follow the input schema's field order.
            CValue inputFieldCValue = inputArgs[f.getIndex()];
            valueExprs.add(inputFieldCValue.createNamedSimpleExpr(f.getName()));
        }
        
        bindings.add(appTable, valueExprs.toArray(new TargetedSimpleExpr[0]));

        // The updater is added to the context before genUpdate so its generated lookup precedes
        // the NOT_FOUND branch that writes the row.
        genCtxt.add(pkeyUpdater);

        final RowPopulator valuePopulator = tc.createRowPopulator(bindings);
        pkeyUpdater.genUpdate(genCtxt, PrimaryKeyUpdater.Case.NOT_FOUND, valuePopulator);

        // Setup is finished only after the update branch is generated.
        pkeyUpdater.finishSetup(cursorCtxt);
	}

	/**
	 * Maps the window's key values onto key schema field names: TIME and VALUE use
	 * (timeSinceFirst, sequence id), while TUPLES use the sequence id plus the partition value
	 * when partitioned. Any other type raises an Error.
	 */
	private List<TargetedSimpleExpr> getKeyExpressions(MaterializedWindowTypecheckInfo myinfo, TableConsumerGen tc,
			CExpr partitionByExpr, CFieldDecl timeSinceFirstCField) throws Error {
		List<TargetedSimpleExpr> namedKeyCExprs = new ArrayList<TargetedSimpleExpr>();

        // Get the key fields from our table
        Schema keySchema = tc.getKeySchema();
        switch (myinfo.getType())
        {
        case TIME:
        case VALUE: 
        {
        	namedKeyCExprs.add(timeSinceFirstCField.select(new CG.This(getClassDecl().type)).createNamedSimpleExpr(keySchema.getField(0).getName()));
        	namedKeyCExprs.add(sequenceIdCounter.cExpr().createNamedSimpleExpr(keySchema.getField(1).getName()));
            break;
        }
        case TUPLES: {
            namedKeyCExprs.add(sequenceIdCounter.cExpr().createNamedSimpleExpr(keySchema.getField(0).getName()));
            if (partitionByExpr != null) {
                namedKeyCExprs.add(partitionByExpr.createNamedSimpleExpr(keySchema.getField(1).getName()));
            }
            break;
        }
        default:
            throw new Error(Msg.format("Unhandled pattern type: {0}", myinfo.getType()));
        }
        return namedKeyCExprs;
	}

	/**
	 * For VALUE windows only, declares a lastVal field that starts null and emits a check that
	 * throws OutOfOrderException when the current value is null or lower than lastVal, then
	 * records the current value. Equal values pass; example: lastVal 50 rejects 40 but accepts 50.
	 * For other types the ooCheckExpr argument is never used.
	 */
	private void genOutOfOrderCheck(MaterializedWindowTypecheckInfo myinfo, GenerationContext genCtxt,
			Schema.Field timeSequenceKeyField, CExpr valueFieldExpr, CG.Expr ooCheckExpr) {
		if(myinfo.getType()==MaterializedWindowTypes.VALUE)
		{
            // Access flags: private
            CFieldDecl lastValCField = new CFieldDecl(timeSequenceKeyField, createName("lastVal"), 2, CUtil.toCType(timeSequenceKeyField).createNullValue());
            lastValCField.add(getClassDecl());
			try 
			{
				ExprContext ct = newExprContext();
				ct.addVariable("val", valueFieldExpr);
				ct.addVariable("last", lastValCField.selectThis());
				// lastVal is still null on the first row, so that row fails only if its own value
				// is null.
				ooCheckExpr = ct.parse("if (isnull(val) || (not(isnull(last)) && (val < last))) then true else false", (String)null)
						        .calculate(genCtxt).asPrimitiveBool();
			} catch (ExprException e) {
				throw new RuntimeException(e);
			}			
            CG.If ooCheck = new CG.If();
            genCtxt.add(ooCheck);
            CG.Block ooCheckFailed = ooCheck.addCondition(ooCheckExpr);
            ooCheckFailed.add(new CG.Throw(OutOfOrderException.class, CG.literal("The value of the field used for the window is out of order")));
            // Updated after the check, so each row is compared with the previous accepted value.
            lastValCField.selectThis().assignFrom(genCtxt, valueFieldExpr.calculate(genCtxt));
		}
	}

	/**
	 * With a partition expression, declares a RuntimeBucketedCounter and a shared data-class key
	 * object, emits code copying the partition fields into that key per tuple, and builds a
	 * counter bucketed on it so each partition counts from 0. Without one, a single counter
	 * starting at 0 is used.
	 */
	private void createSequenceIdCounter(GenerationContext genCtxt, CExpr partitionByExpr) {
        // The counters are member variables of the operator.
        if (partitionByExpr != null)
        {
            CTupleType partitionByType = (CTupleType)partitionByExpr.getType();
            final DataClassGen partitionByKeyClass = DataClassCache.createSharedDataClass(partitionByType.getSchema());
            // Access flags: final
            CG.FieldDecl partitionBy = new CG.FieldDecl(RuntimeBucketedCounter.class, createName("partitionBy"), 16, new CG.New(RuntimeBucketedCounter.class));
            getClassDecl().add(partitionBy);
            CG.FieldDecl partitionByKey = new CG.FieldDecl(partitionByKeyClass.getType(), createName("partitionByKey"), 16, partitionByKeyClass.New());
            getClassDecl().add(partitionByKey);
            CExprList partitionExprList = new CExprList(partitionByType.createSubExprs(partitionByExpr));
            // The key object is refilled on every tuple before the counter is read, so the bucket
            // always matches the current partition.
            partitionByKeyClass.callSetFields(genCtxt, partitionByKey.ref(), partitionExprList);
            this.sequenceIdCounter = new CounterGen.BucketedCounterGen(getClassDecl() , createName("bucketedCounter"), 0L, partitionBy.ref(), partitionByKey.ref());
        }
        else
        {
            this.sequenceIdCounter = new CounterGen(getClassDecl(), createName("sequenceId"), 0L)
            {
                @Override
                protected CG.Expr thisExpr()
                {
                    // The unpartitioned counter is referenced through the class enclosing genCtxt
                    // at generation time.
                    return new CG.This(genCtxt.getEnclosingClass().type);
                }
            };
        }
	}
}
