/*
 * Generates, at code-generation time, a utility class that converts a generated data class to and
 * from two forms: a schema-laid-out byte array and a Tuple. The constructor creates the class and
 * registers it with the data class; populate() then emits the four conversion overrides. Each
 * emitted method first casts its IDataClassBase argument to the concrete data class type.
 * Per-field code is delegated to the type and value generators of SanitizedDataClassGen, matched
 * by field position. SPLIT_UTILITY_METHODS moves per-field code into helper methods, and
 * ALLOW_REFACTORING selects the "Flat" generator variants, which write their declarations into a
 * separate StmtSequence.
 */
package com.melnodor.sb.dataclass;

import static com.melnodor.sb.appgen.AppGenUtil.mangleUnique;
import static com.melnodor.sb.codegen.CG.literal;
import static com.melnodor.sb.codegen.CG.unique;
import static com.melnodor.sb.codegen.CG.Op.ADD;
import static com.melnodor.sb.codegen.CG.Op.SUBSTRACT;
import static com.melnodor.sb.codegen.CGUtil.pretendToThrow;
import static com.melnodor.sb.dataclass.SanitizedDataClassGen.SPLIT_UTILITY_METHODS;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.CG.MainClassDecl;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.Op.InstanceOf;
import com.melnodor.sb.codegen.CG.Return;
import com.melnodor.sb.codegen.CG.StmtSequence;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.ByteTupleTranslation;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.dataclass.activevoice.PopulateFromBytes;
import com.melnodor.sb.dataclass.activevoice.PopulateFromTuple;
import com.melnodor.sb.dataclass.activevoice.SerializeToBytes;
import com.melnodor.sb.dataclass.activevoice.SerializeToTuple;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.ByteArrayOpGenerator;
import com.melnodor.sb.expr.type.ByteOpGenerator;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

class TranslationGen extends UtilGen {
    /**
     * Field count limit for one readFields helper. The check is methodSize > MAX_METHOD_SIZE and
     * methodSize starts at 0, so a helper takes fields 0..80 (81 fields) before the 82nd forces a
     * new helper.
     */
    private static final int MAX_METHOD_SIZE = 80;

    private final SanitizedDataClassGen m_dataClassGen;
    private final MainClassDecl m_dataClass;
    private final Schema m_schema;

    /**
     * The name becomes the simple name of the utility class under the package fixed by UtilGen;
     * the data class and schema are read once here and shared by all four generators.
     */
    TranslationGen(SanitizedDataClassGen dataClassGen, String name) {
        super(name);
        m_dataClassGen = dataClassGen;
        m_dataClass = m_dataClassGen.getDataClass();
        m_schema = m_dataClassGen.getSchema();

        // The four overrides below all use the method name UTIL_METHOD, and each comes from one of
        // the interfaces PopulateFromBytes, PopulateFromTuple, SerializeToBytes and
        // SerializeToTuple.
        getUtilityClass().addImplements(ByteTupleTranslation.class);
        getUtilityClass().addComment("Data class is " + m_dataClass.getName());
        m_dataClass.addAssociatedCompilable(getUtilityClass());
    }

    @Override
    void populate() {
        // Each call adds its own methods to the utility class. Helper names (readFieldsN,
        // fieldMethodI) and locals do not overlap, so the order only sets the order of the
        // declarations.
        fromBytes();
        fromTuple();
        toBytes();
        toTuple();

    }

    /**
     * Emits transform(dc, array, byteArrayUtils, position, runtimeEnv). It clears the data class,
     * reads every field from the array, calls changed, and returns the number of bytes consumed
     * from position.
     */
    void fromBytes() {

        MethodDecl populateMethod = MethodDecl.override(PopulateFromBytes.class, UTIL_METHOD,
                                                        IDataClassBase.class,
                                                        byte[].class, ByteArrayUtils.class, int.class,
                                                        RuntimeEnv.class);

        VarDecl dcDecl = populateMethod.getArg(0);
        VarDecl array = populateMethod.getArg(1);
        VarDecl byteArrayUtils = populateMethod.getArg(2);
        VarDecl position = populateMethod.getArg(3);
        VarDecl runtimeEnv = populateMethod.getArg(4);

        populateMethod.addThrows(StreamBaseException.class);
        getUtilityClass().add(populateMethod);

        VarDecl dcCastedDecl = new VarDecl(m_dataClass.type, "dcCasted", dcDecl.cast(m_dataClass.type));
        dcCastedDecl.setFinal();

        populateMethod.add(dcCastedDecl);
        // Resets the target before any field is read into it.
        populateMethod.add(dcCastedDecl.call("clear"));

        VarDecl fieldOffset = new VarDecl(Type.INT, "fieldOffset").addTo(populateMethod);

        ByteOpGenerator byteOpGenerator = new ByteArrayOpGenerator(byteArrayUtils, array);
        // Header and null-mask sizes are folded into a literal at generation time. For example,
        // with position 10, header size 4 and null-mask size 2, fieldOffset starts at 16, and
        // field readers advance it from there.
        populateMethod.add(fieldOffset.assign(ADD(position, literal(m_schema.getHeaderSize() + m_schema.getNullMaskSize()))));

        Field[] fields = m_schema.getFields();

        // The RUNTIME_ENV property lets the type generators refer to the runtimeEnv parameter of
        // the method being generated.
        GenerationContext ctxt = new GenerationContext(populateMethod, getUtilityClass());
        ctxt.setProperty("RUNTIME_ENV", runtimeEnv);
        if (SPLIT_UTILITY_METHODS) {
            // methodCount numbers the helpers readFields1, readFields2 and so on; methodSize
            // counts the fields already placed in the current helper.
            int methodCount = 1, methodSize = 0;
            // Each helper takes copies of the outer declarations in a fixed order (data class,
            // array, utils, position, fieldOffset, runtimeEnv) and returns its advanced offset.
            // The outer method threads fieldOffset through the calls in sequence.
            MethodDecl fieldMethod = new MethodDecl("readFields" + methodCount, 2, Type.INT, new VarDecl[] {dcCastedDecl.copyDeclaration(),
                                                                                                         array.copyDeclaration(),
                                                                                                         byteArrayUtils.copyDeclaration(),
                                                                                                         position.copyDeclaration(),
                                                                                                         fieldOffset.copyDeclaration(),
                                                                                                         runtimeEnv.copyDeclaration()});
            fieldMethod.addThrows(EvalException.class);
            getUtilityClass().add(fieldMethod);

            // The incoming offset (argument 4) is copied into a local that the field readers
            // advance; it is the value the helper returns.
            VarDecl localFieldOffset = new VarDecl(fieldOffset.type, unique("localOffset"),
                                                   fieldMethod.getArg(4));
            fieldMethod.add(localFieldOffset);
            
            // Start a new helper method when the current one is full or before a nested tuple field
            for (int j = 0; j < fields.length; j++, methodSize++) {
                // A tuple-typed field always opens a fresh helper. For example, with three fields
                // where field 1 is a tuple, readFields1 holds field 0 and readFields2 holds fields
                // 1 and 2. If field 0 is a tuple, readFields1 is closed with no fields and just
                // returns its offset unchanged.
                if (methodSize > MAX_METHOD_SIZE || m_dataClassGen.getTypes()[j] instanceof CTupleType) {
                    // Closes the current helper, then emits the call to it in the outer method.
                    // The call is emitted before the next helper exists, so calls follow field
                    // order and each one receives the previous helper's result.
                    fieldMethod.add(new Return(localFieldOffset));
                    
                    ctxt.add(fieldOffset.assign(fieldMethod.call(new This(),
                                                                 dcCastedDecl,
                                                                 array,
                                                                 byteArrayUtils,
                                                                 position,
                                                                 fieldOffset,
                                                                 runtimeEnv)));
                    methodCount++;
                    methodSize = 0;
                    fieldMethod = new MethodDecl("readFields" + methodCount, 2, Type.INT, new VarDecl[] {dcCastedDecl.copyDeclaration(),
                                                                                                                array.copyDeclaration(),
                                                                                                                byteArrayUtils.copyDeclaration(), 
                                                                                                                position.copyDeclaration(),
                                                                                                                fieldOffset.copyDeclaration(),
                                                                                                                runtimeEnv.copyDeclaration()});
                    fieldMethod.addThrows(EvalException.class);
                    getUtilityClass().add(fieldMethod);
                    
                    // unique() keeps this local's name distinct from the locals of other helpers.
                    localFieldOffset = new VarDecl(fieldOffset.type, unique("innerlocalOffset"),
                                                                 fieldMethod.getArg(4));

                    fieldMethod.add(localFieldOffset);
                }
                // Field code runs inside the helper, so it uses the helper's own parameters
                // (position is argument 3, the data class is argument 0) and not the outer
                // method's variables.
                if (!CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
                    m_dataClassGen.getTypes()[j].getDataFromBuffer(ctxt.push(fieldMethod),
                                                                   m_schema, fields[j],
                                                                   byteOpGenerator,
                                                                   fieldMethod.getArg(3),
                                                                   localFieldOffset,
                                                                   m_dataClassGen.getValue(fieldMethod.getArg(0), j));
                } else {
                    // In the Flat variant, declarations go into decls, which is added to the
                    // helper ahead of the field's statements.
                    GenerationContext block = ctxt.push(fieldMethod);
                    StmtSequence decls = new StmtSequence();
                    block.add(decls);
                    m_dataClassGen.getTypes()[j].getDataFromBufferFlat(decls, block, m_schema, fields[j],
                                                                       byteOpGenerator, fieldMethod.getArg(3),
                                                                       localFieldOffset,
                                                                       m_dataClassGen.getValue(fieldMethod.getArg(0), j),
                                                                       literal(true));
                }
            }
            // The last helper is always closed and called, even with no fields; in that case
            // readFields1 only returns the offset it was given.
            fieldMethod.add(new Return(localFieldOffset));

            ctxt.add(fieldOffset.assign(fieldMethod.call(new This(), dcCastedDecl, 
                                                                array, byteArrayUtils, 
                                                                position, fieldOffset,
                                                                runtimeEnv)));
        } else {
            // Without splitting, all field code is inlined into populateMethod and uses position
            // and fieldOffset directly. Each field gets its own declaration sequence, placed just
            // before its code.
            for (int j = 0; j < fields.length; j++) {
                StmtSequence decls = new StmtSequence();
                ctxt.add(decls);
                m_dataClassGen.getTypes()[j].getDataFromBufferFlat(decls, ctxt, m_schema, fields[j],
                                                                   byteOpGenerator, position, fieldOffset,
                                                                   m_dataClassGen.getValue(dcCastedDecl, j),
                                                                   literal(true));
            }
        }
        populateMethod.add(dcCastedDecl.call("changed"));
        // The offset started at position plus header and null mask, so the result includes them.
        // For example, position 10 and a final fieldOffset of 40 return 30.
        populateMethod.add(new Return(SUBSTRACT(fieldOffset, position)));
    }

    /**
     * Emits transform(dc, captureManager, tuple, runtimeEnv), which fills the data class from the
     * values of the tuple.
     */
    void fromTuple() {

        MethodDecl populateFromTupleMethod = MethodDecl.override(PopulateFromTuple.class, UTIL_METHOD,
                                                                 IDataClassBase.class, CaptureManager.class, Tuple.class,
                                                                 RuntimeEnv.class);

        VarDecl dcDecl = populateFromTupleMethod.getArg(0);
        VarDecl captureManager = populateFromTupleMethod.getArg(1);
        VarDecl tupleDecl = populateFromTupleMethod.getArg(2);
        VarDecl runtimeEnvDecl = populateFromTupleMethod.getArg(3);
        // Added before everything else, so that non-split Flat declarations land at the top of the
        // method, outside the try block below.
        StmtSequence decls = new StmtSequence();
        populateFromTupleMethod.add(decls);
        populateFromTupleMethod.addThrows(TupleException.class);

        getUtilityClass().add(populateFromTupleMethod);

        VarDecl dcCastedDecl = new VarDecl(m_dataClass.type, "dcCasted", 
                                           dcDecl.cast(m_dataClass.type));
        dcCastedDecl.setFinal();

        populateFromTupleMethod.add(dcCastedDecl);

        // Unlike fromBytes, the context's class is the data class, not the utility class. The
        // capture manager parameter is pushed so that value generators can use it.
        GenerationContext genCtxt = new GenerationContext(populateFromTupleMethod, m_dataClass)
            .pushCaptureManager(captureManager.ref());
        
        genCtxt.setProperty("RUNTIME_ENV", runtimeEnvDecl);
        
        // With no field types, only a pretended TupleException throw is emitted. No fast path,
        // field reads or changed call are generated.
        if (Util.isEmpty(m_dataClassGen.getTypes())) {
            pretendToThrow(TupleException.class, genCtxt);
        }
        else {
            // Fast path: when the tuple wraps a data class of this same generated type, assignThis
            // copies from it. Control then continues to the per-field reads below.
            genCtxt = genCtxt.startIf(new InstanceOf(tupleDecl, DataClassTupleBase.class));
            VarDecl otherDC = new VarDecl(IDataClassBase.class, null,
                                          tupleDecl.cast(DataClassTupleBase.class).call("getDataClass"));
            genCtxt.add(otherDC);
            genCtxt = genCtxt.startIf(new InstanceOf(otherDC, m_dataClass.type));
            genCtxt.add(dcDecl.call("assignThis", otherDC));
            genCtxt = genCtxt.endIf();
            genCtxt = genCtxt.endIf();
            
            // Any EvalException raised by the field code inside this try is promoted to
            // TupleException, the exception the method declares.
            genCtxt = genCtxt.startTry();
            pretendToThrow(EvalException.class, genCtxt);
            genCtxt.promoteException(EvalException.class, TupleException.class);
        
            // Values are matched by position: managed field i reads fields[i] of the incoming
            // tuple's own schema. The tuple's schema therefore needs at least as many fields as
            // there are managed fields.
            VarDecl fieldsVar = new VarDecl(Field[].class,"fields", tupleDecl.call("getSchema").call("getFields")).setFinal();
            genCtxt.add(fieldsVar);
            
            if (SPLIT_UTILITY_METHODS) {
                // One helper, fieldMethod<i>, per managed field. Its parameters are (tuple,
                // captureManager, runtimeEnv, fields, dcCasted), and it is called in index order
                // from inside the try.
                for (int i = 0; i < m_dataClassGen.getManagedFields().length; i++) {
                    MethodDecl fieldMethod = new MethodDecl("fieldMethod" + i, 2, void.class, new VarDecl[] {tupleDecl.copyDeclaration(),
                                                                                                     captureManager.copyDeclaration(),                
                                                                                                     runtimeEnvDecl.copyDeclaration(), 
                                                                                                     fieldsVar.copyDeclaration(),
                                                                                                     dcCastedDecl.copyDeclaration()});
                    fieldMethod.addThrows(TupleException.class);
                    fieldMethod.addThrows(EvalException.class);

                    getUtilityClass().add(fieldMethod);
                    
                    if (!CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
                        m_dataClassGen.getValue(fieldMethod.getArg(4), i)
                            .getDataFromTuple(genCtxt.push(fieldMethod),
                                              fieldMethod.getArg(0),
                                              fieldMethod.getArg(3).arrayElement(literal(i)),
                                              RuntimeException.class); 
                    } else {
                        // In split mode, each helper gets its own declaration sequence at its
                        // start.
                        StmtSequence decls2 = new StmtSequence();
                        fieldMethod.add(decls2);
                        m_dataClassGen.getValue(fieldMethod.getArg(4), i)
                            .getDataFromTupleFlat(genCtxt.push(fieldMethod),
                                                  decls2,
                                                  fieldMethod.getArg(0),
                                                  fieldMethod.getArg(3).arrayElement(literal(i)),
                                                  RuntimeException.class, literal(true)); 
                    }
                    // The call is added to genCtxt, which is still inside the try, so exceptions
                    // from the helper are promoted like inline code.
                    genCtxt.add(fieldMethod.call(new This(), tupleDecl, 
                                                 captureManager, runtimeEnvDecl, 
                                                 fieldsVar, dcCastedDecl));
                    
                }
            } else {
                for (int i = 0; i < m_dataClassGen.getManagedFields().length; i++) {
                    if (!CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
                        m_dataClassGen.getValue(dcCastedDecl, i)
                            .getDataFromTuple(genCtxt, tupleDecl,
                                              fieldsVar.arrayElement(literal(i)),
                                              RuntimeException.class); 
                    } else {
                        // Non-split Flat declarations share the method-level decls sequence
                        // created at the start.
                        m_dataClassGen.getValue(dcCastedDecl, i)
                            .getDataFromTupleFlat(genCtxt,
                                                  decls,
                                                  tupleDecl,
                                                  fieldsVar.arrayElement(literal(i)),
                                                  RuntimeException.class, literal(true)); 
                    }
                }
            }
            // changed is called in finally, so it runs whether the field reads complete or throw.
            genCtxt = genCtxt.addFinally();
            genCtxt.add(dcCastedDecl.call("changed"));
            genCtxt = genCtxt.endTry();
        }
    }

    /**
     * Emits transform(dc, buffer, tupleId). It writes the data class values in the schema's byte
     * layout and returns the number of bytes written.
     */
    void toBytes() {

        MethodDecl serializeMethod = MethodDecl.override(SerializeToBytes.class, UTIL_METHOD,
                                                         IDataClassBase.class, ByteOrderedDataOutput.class, int.class);

        VarDecl dcDecl = serializeMethod.getArg(0);
        VarDecl buffer = serializeMethod.getArg(1);
        VarDecl tupleIdVar = serializeMethod.getArg(2);

        serializeMethod.addThrows(EvalException.class);
        getUtilityClass().add(serializeMethod);

        VarDecl dcCastedDecl = new VarDecl(m_dataClass.type, "dcCasted",
                                           dcDecl.cast(m_dataClass.type));
        dcCastedDecl.setFinal();
        serializeMethod.add(dcCastedDecl);

        // The start position is recorded before writing. For example, a start at 100 and an end at
        // 148 return 48.
        VarDecl startPosDecl = new VarDecl(int.class,
                                           mangleUnique("startPos"),
                                           buffer.call("getPosition"));
        startPosDecl.setFinal();
        serializeMethod.add(startPosDecl);

        DataOutputGen dataGen = new DataOutputGen(buffer);
        // Both branches serialize the values from getValues in schema order and pass tupleIdVar
        // along. The Flat branch first adds varDecls so that its declarations come before the
        // write code.
        if (CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
            StmtSequence varDecls = new StmtSequence();
            serializeMethod.add(varDecls);
            dataGen.generateSerializeTupleFlat(serializeMethod, varDecls, m_schema, tupleIdVar,
                                               m_dataClassGen.getValues(dcCastedDecl), serializeMethod, literal(true));
        } else {
            dataGen.generateSerializeTuple(serializeMethod, m_schema, tupleIdVar,
                                           m_dataClassGen.getValues(dcCastedDecl));
        } 
        serializeMethod.add(new Return(SUBSTRACT(buffer.call("getPosition"), startPosDecl)));
    }

    /**
     * Emits transform(dc, captureManager), which returns a Tuple built from the current data class
     * values.
     */
    void toTuple() {

        MethodDecl serializeToTupleMethod = MethodDecl.override(SerializeToTuple.class, UTIL_METHOD,
                                                                new Class[] {IDataClassBase.class, CaptureManager.class});

        VarDecl dcDecl = serializeToTupleMethod.getArg(0);
        VarDecl captureManager = serializeToTupleMethod.getArg(1);

        serializeToTupleMethod.addThrows(TupleException.class);
        getUtilityClass().add(serializeToTupleMethod);

        VarDecl dcCastedDecl = new VarDecl(m_dataClass.type, "dcCasted",
                                           dcDecl.cast(m_dataClass.type));
        dcCastedDecl.setFinal();
        serializeToTupleMethod.add(dcCastedDecl);

        // The tuple type is built from the data class field types in the same order as the values
        // passed to CTupleValue, so types and values line up by position.
        CTupleType tupleType = CTupleType.forTypes(m_dataClassGen.getTypes(), true);
        CTupleValue ret = new CTupleValue(Location.NOWHERE, tupleType, m_dataClassGen.getValues(dcCastedDecl));
        
        GenerationContext serializeCtxt = new GenerationContext(serializeToTupleMethod, m_dataClass).pushCaptureManager(captureManager);

        // The non-Flat branch returns the external expression directly. The Flat branch first
        // emits a pretended TupleException throw, then hoists its declarations into decls ahead of
        // the return.
        if (!CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING) {
            serializeCtxt.add(new Return(ret.toExternalExpression(serializeCtxt)));
        } else {
            pretendToThrow(TupleException.class, serializeCtxt);
            StmtSequence decls = new StmtSequence();
            serializeCtxt.add(decls);
            serializeCtxt.add(new Return(ret.toExternalExpressionFlat(decls, serializeCtxt, literal(true))));
        }
    }

}
