/*
 * Generates an inner AggregateAccumulator subclass for one aggregate query. It holds a state data
 * class for the per-bucket aggregate state, plus bucket storage: a HashMap keyed by a group-by key
 * object, or one state instance when there is no GROUP BY. It also overrides getBuckets, clear,
 * incr and calculate. generate() must run its steps in order. generateDataClass sets stateClass,
 * groupByOffset and resultClass. generateStateManagement sets bucket and keyClass, which
 * setupWindow needs. incr routes each row to its bucket and updates the aggregates there;
 * calculate turns one bucket into a result row.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.qt.runtime.AggregateAccumulator;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.collections.iterators.SingletonIterator;

public class AggregateAccumulatorGen {
    
    private final CG.InnerClassDecl clazz;
    private final TableConsumerGen tc;
    private final AggregateExpr[] exprs;
    private final CExpr[] groupBy;
    private final Schema resultSchema;
    private DataClassWrapperGen stateClass;
    private int[] groupByOffset;
    private DataClassGen resultClass;
    private CG.FieldDecl bucket;
    private DataClassGen keyClass;
    private final CMethodArguments args;
    private final TupleItem argsTupleItem;
    private final boolean isDtm;
    private final String queryRepMD5;
    
    public AggregateAccumulatorGen(CG.ClassDecl outer, TableConsumerGen tc, AggregateExpr[] exprs, CExpr[] groupBy,
        Schema resultSchema, CMethodArguments args, TupleItem argsTupleItem, boolean isDtm) 
    {
    	// Builds a text form of the query. With aggregates sum(x) and count() grouped by k over
    	// relation t, it reads "sum(x), count(),  GROUP BY k,  FROM t" followed by the schema
    	// text.
    	StringBuilder sb = new StringBuilder();
    	for (AggregateExpr expr : exprs) {
    		sb.append(expr.getStringRep()).append(", ");
    	}
    	
    	if (groupBy != null) {
        	sb.append(" GROUP BY ");
        	for (CExpr g : groupBy) {
        		sb.append(g.getStringRep()).append(", ");
        	}
    	}

    	sb.append(" FROM ");
    	sb.append(tc.getRelation().getName());
    	sb.append(tc.getRelation().getSchema().toHumanString());


    	String queryRep = sb.toString();
      
      // Facilitate finding the source of the DCB
      this.queryRepMD5 = "InnerAccumulator_" + CGUtil.getMD5(queryRep);
      this.clazz = new CG.InnerClassDecl(outer, queryRepMD5, Modifier.PUBLIC, AggregateAccumulator.class);
      this.clazz.addComment(queryRep);
        this.tc = tc;
        this.exprs = exprs;
        this.groupBy = groupBy;
        this.args = args;
        this.argsTupleItem = argsTupleItem;
        this.resultSchema = resultSchema;
        this.isDtm = isDtm;
    }
    
    public void generate() {
        // The inner class is attached to the outer class before any members are added to it.
        clazz.outer.add(clazz);
        generateDataClass();
        generateStateManagement();
        generateIncr();
        generateCalculate();
    }

    private void generateDataClass() {
        stateClass = DataClassWrapperGen.createDataClassWrapper(clazz.outer, null);
        AggregateFunctionBase.setupInnerDataClass(Arrays.asList(exprs), stateClass);
        
        if (hasGroupBy()) {
            groupByOffset = new int[groupBy.length];
            
            for (int i = 0; i < groupBy.length; i++) {
                // if the AggregateExpr is just a field reference into the tuple
                // we use the original field to avoid unnecessary field creation
                // and memory copying
                AggregateExpr unwrapped = groupBy[i].getUnwrappedVersion();
                // A plain field reference gets a managed slot that keeps the key value in the
                // state object. Other expressions get -1, meaning no slot: setupWindow skips them
                // and defineGroupBy does not expose them.
                if (unwrapped instanceof TupleFieldRef) {
                    // if it's a simple grouping by a simple field
                    groupByOffset[i] = stateClass.addManagedField(groupBy[i].getType());
                } else {
                    // this is a more complex expr and we need to assign to the groupBy
                    // field after we calculate that expression
                    groupByOffset[i] = -1;
                }
            }
        }
        
        // Populated only after every managed field has been added.
        stateClass.populate();
        // calculate assigns aggregate i to result field i, so the result schema's field order must
        // follow exprs.
        resultClass = DataClassCache.createSharedDataClass(resultSchema);
    }

    private boolean hasGroupBy() {
        return Util.isEmpty(groupBy) == false;
    }

    private void generateStateManagement() {
    		// The accumulator maintains an map of results (Hashmap) for the "window" contents. There is one entry for each distinct
    		// group by key. bucket is the HashMap.
        if (hasGroupBy()) {
        	// The key class has one field per group-by expression, in groupBy order, and serves as
        	// the HashMap key.
        	keyClass = DataClassCache.createSharedDataClass(CUtil.toCTypes(groupBy));  
            bucket = new CG.FieldDecl(HashMap.class, null, Modifier.PUBLIC, new CG.New(HashMap.class));
            clazz.add(bucket);
            
            CG.MethodDecl getBucket = CG.MethodDecl.override(AggregateAccumulator.class, "getBuckets");
            clazz.add(getBucket);
            // Iterates the map's state objects, each of which is later passed to calculate.
            getBucket.add(new CG.Return(bucket.call("values").call("iterator")));
            
            CG.MethodDecl clear = CG.MethodDecl.override(AggregateAccumulator.class, "clear");
            clazz.add(clear);
            clear.add(bucket.call("clear"));
            
        } else {
            // Without GROUP BY, a single state instance is created when the field is initialised,
            // and getBuckets yields only that instance.
            bucket = new CG.FieldDecl(stateClass.getType(), null, Modifier.PUBLIC, stateClass.New());
            keyClass = null;
            
            clazz.add(bucket);
            
            CG.MethodDecl getBucket = CG.MethodDecl.override(AggregateAccumulator.class, "getBuckets");
            clazz.add(getBucket);
            getBucket.add(new CG.Return(new CG.New(SingletonIterator.class, bucket)));
            
            CG.MethodDecl clear = CG.MethodDecl.override(AggregateAccumulator.class, "clear");
            clazz.add(clear);
            // Here clear keeps the single state object and resets it by running each aggregate's
            // init against it. With GROUP BY, clear empties the map and new buckets are
            // initialised when first used.
            GenerationContext genCtxt = new GenerationContext(clear, clazz);
            genCtxt = genCtxt.pushWindow(bucket);
            
            for (AggregateExpr expr : exprs) {
                expr.init(genCtxt);
            }
        }
    }
  
    private GenerationContext setupWindow(GenerationContext genCtxt) {
        if (hasGroupBy() == false) {
            return genCtxt.pushWindow(bucket); /* this groups by nothing, so every row is in the same bucket */
        }
        
        // window changes for the execution of a single expression
        CG.FieldDecl bucketKey = new CG.FieldDecl(keyClass.getType(), null, Modifier.PUBLIC, keyClass.New());    
        clazz.add(bucketKey);
        
        CValue[] groupByVals = new CValue[groupBy.length];
        
        for (int i = 0; i < groupBy.length; i++) {
            CValue val = groupBy[i].calculate(genCtxt);
            keyClass.assignValue(genCtxt, i, bucketKey, val);
            groupByVals[i] = val;
        }
        
        genCtxt.add(bucketKey.call("changed"));
        
        CG.VarDecl gbb = stateClass.VarDecl(null, bucket.call("get", bucketKey).cast(stateClass.getType())).addTo(genCtxt);
        
        genCtxt = genCtxt.pushWindow(gbb);
        // On a miss, the code creates a new state, initialises the aggregates, copies the slotted
        // key values and stores it under the key.
        genCtxt = genCtxt.startIf(gbb.isNull());
        genCtxt.add(gbb.assign(stateClass.New()));
        
        for (AggregateExpr expr : exprs) {
            expr.init(genCtxt);
        }
        
        for (int i = 0; i < groupBy.length; i++) {
            if (groupByOffset[i] != -1) {
                stateClass.assignValue(genCtxt, groupByOffset[i], gbb, groupByVals[i]);
            }
        }
        
        genCtxt.add(bucket.call("put", bucketKey, gbb));
        // The key object just stored stays in the map, so a fresh instance is created for the next
        // row instead of overwriting the stored key.
        genCtxt.add(bucketKey.assign(keyClass.New()));
        genCtxt = genCtxt.endIf();
        // The returned context's window is the row's bucket, so the aggregates' incr code updates
        // that bucket's state.
        return genCtxt;
    }
        
    private void generateIncr() {
        CG.MethodDecl incr = CG.MethodDecl.override(AggregateAccumulator.class, "incr");
        clazz.add(incr);
        CG.VarDecl row = tc.getRowType().VarDecl(null, incr.getArg(0).cast(tc.getRowType())).addTo(incr);
        GenerationContext genCtxt = new GenerationContext(incr, clazz);
        defineArgs(genCtxt);
        // Row fields and arguments are defined before setupWindow, because the group-by
        // expressions there read them.
        tc.defineFieldValues(tc.getPlannableTable(), row, genCtxt);
        genCtxt = setupWindow(genCtxt);
        
        // expressions for incr go into the parking spot
        boolean oldVal = genCtxt.isParkingSpot();
        
        genCtxt.setIsParkingSpot(true);
        
        for (AggregateExpr expr : exprs) {
            expr.incr(genCtxt);
        }
        
        // The previous parking-spot setting is restored once the incr expressions have been
        // generated.
        genCtxt.setIsParkingSpot(oldVal);
        // For DTM tables, getFields returns the field declaration built by DtmUtils from the
        // argument schema, the row and the aggregates.
        if (isDtm) {
            CG.FieldDecl requiredFields = 
                DtmUtils.defineInvolvedFields(argsTupleItem.getSchema(), row, genCtxt, clazz, exprs);
            CG.MethodDecl getFields = CG.MethodDecl.override(AggregateAccumulator.class, "getFields");
            clazz.add(getFields);
            getFields.add(new CG.Return(requiredFields));
        }
    }
    
    
    private void generateCalculate() {
        CG.MethodDecl calculate = CG.MethodDecl.override(AggregateAccumulator.class, "calculate");
        clazz.add(calculate);
        CG.VarDecl bucket = stateClass.VarDecl("bucket", calculate.getArg(0).cast(stateClass.getType())).addTo(calculate);
        GenerationContext genCtxt = new GenerationContext(calculate, clazz);
        defineArgs(genCtxt);
        // Group-by fields are defined from the bucket's stored slots before the window is pushed,
        // so references to them resolve to that bucket's key values.
        defineGroupBy(genCtxt, bucket);
        genCtxt = genCtxt.pushWindow(bucket);
        CG.VarDecl ret = resultClass.varDecl("ret", resultClass.New()).addTo(genCtxt);
        int index = 0;
        
        for (AggregateExpr expr : exprs) {
            CValue result = expr.calculate(genCtxt);
            resultClass.assignValue(genCtxt, index, ret, result);
            ++index;
        }
        
        genCtxt.add(new CG.Return(ret));
    }

    private void defineArgs(GenerationContext genCtxt) {
        CG.Expr containing = new CG.This(clazz.outer.type);
        // The arguments are unstashed through the enclosing outer instance. The i-th field of the
        // argument schema is bound to the i-th value, so the two must match in order and count.
        CMethodArguments realArgs = args.unstashArguments(containing, genCtxt);
        CValue[] v = realArgs.getCValues();
        int i = 0;
        for (Schema.Field f : argsTupleItem.getSchema()) {
            genCtxt.defineField(argsTupleItem.getTupleHandle(), f.getName(), v[i]);
            ++i;
        }
    }

    private void defineGroupBy(GenerationContext genCtxt, CG.Expr bucket) {
        if (hasGroupBy()) {
            for (int i = 0; i < groupBy.length; i++) {
                AggregateExpr unwrapped = groupBy[i].getUnwrappedVersion();
                if (unwrapped instanceof TupleFieldRef) {
                    TupleFieldRef tfr = (TupleFieldRef) unwrapped;
                    // Reads the key value that setupWindow saved into this bucket's managed slot.
                    CValue val = stateClass.getValue(bucket, groupByOffset[i]);
                    genCtxt.defineField(tfr.getTupleHandle(), tfr.getName(), val);
                }
            }
        }
    }

    public CG.Type getType() {
        return clazz.type;
    }
    
}
