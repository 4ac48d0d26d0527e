/*
 * Generates a class implementing FieldTransformer that turns a data class of one schema into a
 * data class of another. Builder derives a digest key from both schemas, their types, the coercion
 * options, the captured schemas and the required fields, and builds two generators with that key.
 * The public generator is handed out as the header and carries the build future; only the private
 * one is populated to produce the class body. populate first emits isNoop, toString, toJSON, the
 * two factory methods and the two-argument transform, then a one-argument transform that delegates
 * to it. A failed field mapping does not stop generation; it becomes a generated throw.
 */
package com.melnodor.sb.dataclass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.internal.SchemaJSONUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

public class FieldTransformerGen extends UtilGen
{
    /**
     * Supplies the artifact manager with a hash, a header and the built class. The two generators
     * get identical arguments, so they have equal type names but are separate objects.
     */
    static class Builder implements BinDirManager.ArtifactBuilder<FieldTransformerGen>
    {
        private final FieldTransformerGen publicGen;
        private final FieldTransformerGen privateGen;


        public Builder(DataClassGen outputDataClass, DataClassGen inputDataClass,
                Set<SchemaUtil.CoercionOptions> options, CapturedSchemas capturedSchemas)
        {
            this(outputDataClass, inputDataClass, options, capturedSchemas, null);
        }

        public Builder(DataClassGen outputDataClass, DataClassGen inputDataClass,
                Set<SchemaUtil.CoercionOptions> options, CapturedSchemas capturedSchemas,
                Set<String> requiredFields)
        {
           // The key is "fieldMapper_" followed by the hex digest, so identical inputs always
           // yield the same generated class name.
           String key = "fieldMapper_" + enumSetKeyFor(inputDataClass.getSchema(),
                   inputDataClass.getTypes(), outputDataClass.getSchema(),
                   outputDataClass.getTypes(),
                   options, capturedSchemas, requiredFields);
           // When raw captures are flattened and the runtime property does not ignore unbound
           // captures, every capture type found in the input schema must have an entry in
           // capturedSchemas. Otherwise construction fails before either generator exists.
           if (options.contains(SchemaUtil.CoercionOptions.CAPTURE_RAW_TO_FLAT) &&
               !CompilerProperties.getInstance().CODEGEN.IGNORE_UNBOUND_CAPTURE_IN_RUNTIME)
           {
              for (String typeName : SchemaUtil.findCaptures(inputDataClass.getSchema()))
              {
                 if (!capturedSchemas.containsKey(typeName))
                 {
                    throw new RuntimeException("missing required capture field " +
                                typeName);
                 }
              }
           }
            publicGen = new FieldTransformerGen(key, outputDataClass, inputDataClass, options,
                    capturedSchemas, requiredFields);
            privateGen = new FieldTransformerGen(key, outputDataClass, inputDataClass, options,
                    capturedSchemas, requiredFields);
            // Equal but not identical types are needed: only the public type receives the build
            // promise, while the private type is the one that gets populated.
            assert publicGen.getUtilityClass().type.equals(privateGen.getUtilityClass().type);
            assert publicGen.getUtilityClass().type != privateGen.getUtilityClass().type;
        }

        @Override
        public String getHash()
        {
            // The hash is the last component of the generated type name, which comes from the
            // digest key, so it changes whenever any keyed input changes.
            return publicGen.getUtilityClass().type.getLastComponent();
        }

        @Override
        public CG.TopClassDecl buildArtifact()
        {
            // Only the private generator is populated. The public one stays a bare header with the
            // same name.
            privateGen.populate();
            return privateGen.getUtilityClass();
        }

        @Override
        public FieldTransformerGen getHeader(Future<?> buildPromise)
        {
            // Attaches the build future to the public type before returning it as the header.
            publicGen.getUtilityClass().type.setTypePromise(buildPromise);
            return publicGen;
        }
    }

    private final DataClassGen outputDataClass;
    private final DataClassGen inputDataClass;
    private final Set<SchemaUtil.CoercionOptions> options;
    private final CapturedSchemas capturedSchemas;
    private final String desc;
    private final Set<String> requiredFields;

    /**
     * Serializes the captured schemas, the input and output schemas and the option names to a JSON
     * string. Null captured schemas give an empty object. Types and required fields, which the key
     * includes, are not part of this text.
     */
    private String getJSONString(DataClassGen input, DataClassGen output,
            Set<SchemaUtil.CoercionOptions> options, CapturedSchemas capturedSchemas)
    {
        JSONObject ret = new JSONObject();
        JSONObject capturedSchemasJ = new JSONObject();
        if (capturedSchemas != null)
        {
            for (String key : capturedSchemas.keySet())
            {
                capturedSchemasJ.put(key, SchemaJSONUtil.toJSON(capturedSchemas.get(key)));
            }
        }
        ret.put("capturedSchemas", capturedSchemasJ);
        ret.put("input",  SchemaJSONUtil.toJSON(input.getSchema()));
        ret.put("output", SchemaJSONUtil.toJSON(output.getSchema()));
        List<String> optionsList = new ArrayList<String>();
        for (SchemaUtil.CoercionOptions opt : options)
        {
            optionsList.add(opt.toString());
        }
        ret.put("options", optionsList);
        return JSON.toJSONString(ret);
    }

    /**
     * Null capturedSchemas is replaced with an empty instance, so populateVoid and the field
     * mapping never receive null.
     */
    public FieldTransformerGen(String name, DataClassGen outputDataClass,
            DataClassGen inputDataClass, Set<SchemaUtil.CoercionOptions> options,
            CapturedSchemas capturedSchemas, Set<String> requiredFields)
    {
        super(name);
        if (capturedSchemas == null)
        {
           capturedSchemas = new CapturedSchemas();
        }
        StringBuilder comment = new StringBuilder();
        getUtilityClass().addImplements(FieldTransformer.class);
        String inStr = "  In:  " + inputDataClass.getSchema().toHumanString();
        String outStr = "  Out: " + outputDataClass.getSchema().toHumanString();
        comment.append("Transforms - " + options)
               .append('\n')
               .append(inStr)
               .append('\n')
               .append(outStr)
               .append("\nCaptured Schemas:\n");
        for (String key : capturedSchemas.keySet())
        {
            Schema scm = capturedSchemas.get(key);
            comment.append(Msg.format("\n  {0}\t->\t{1}", key, scm.toHumanString()));
        }

        // Null required fields omit this section entirely, but an empty set still prints the
        // heading. Each name is followed by ", ", so {a, b} prints "  a, b, ".
        if (requiredFields != null) {
            comment.append("\nRequired Fields:\n");
            comment.append("  ");
            for (String st: requiredFields) {
                comment.append(st).append(", ");
            }
            comment.append("\n");
        }
        desc = comment.toString();
        // The short description holds only the In/Out pair. The full text becomes the class
        // comment and, in populateVoid, the return value of toString.
        getUtilityClass().setDescription(inStr + " | " + outStr);
        getUtilityClass().addComment(desc);
        this.outputDataClass = outputDataClass;
        this.inputDataClass = inputDataClass;
        this.options = options;
        this.capturedSchemas = capturedSchemas;
        this.requiredFields = requiredFields;
    }


    @Override
    protected void populate()
    {
        // The order is fixed: the two-argument transform must be declared first, because the
        // one-argument form calls it.
        CG.MethodDecl voidMethod = populateVoid();
        populateReturnDC(voidMethod);
    }


    private void populateReturnDC(CG.MethodDecl voidMethod)
    {
        CG.MethodDecl mapFieldsMethod = CG.MethodDecl.override(FieldTransformer.class,
                "transform", new Class[] {DataClassBase.class});
        getUtilityClass().add(mapFieldsMethod);
        // Passing null as the output argument makes the two-argument transform allocate a fresh
        // output, or return the input as-is when the schemas already match.
        mapFieldsMethod.add(new CG.Return(voidMethod.call(new CG.This(),
                mapFieldsMethod.getArg(0), CG.Null)));
    }


    private CG.MethodDecl populateVoid()
    {
        CG.MethodDecl isNoopMethod = CG.MethodDecl.override(FieldTransformer.class, "isNoop");
        getUtilityClass().add(isNoopMethod);
        // Generated transformers always report that they change something, even when the mapping
        // turns out to be a passthrough.
        isNoopMethod.add(new CG.Return(CG.BOOL_FALSE));

        // access flags 1: public
        CG.MethodDecl toStringMeth = new CG.MethodDecl("toString", 1, CG.Type.STRING);
        getUtilityClass().add(toStringMeth);
        // The description is embedded as a constant, so toString reflects the schemas as they were
        // at generation time.
        toStringMeth.add(new CG.Return(CG.literal(desc)));

        CG.MethodDecl toJSONMethod = CG.MethodDecl.override(FieldTransformer.class, "toJSON");
        getUtilityClass().add(toJSONMethod);
        // The JSON text is embedded as a literal and parsed again on every toJSON call.
        toJSONMethod.add(new CG.Return(new CG.StaticMethodCall(JSON.class, "parse",
                CG.literal(getJSONString(inputDataClass, outputDataClass, options, capturedSchemas)))));

        addNewDCMethod("newOutputDataClass", outputDataClass);
        addNewDCMethod("newInputDataClass", inputDataClass);

        CG.MethodDecl mapFieldsMethod = CG.MethodDecl.override(FieldTransformer.class,
                "transform", new Class[] {DataClassBase.class, DataClassBase.class});
        getUtilityClass().add(mapFieldsMethod);
        // A null input returns null before any cast or mapping code runs.
        GenerationContext mapFieldsCtxt = new GenerationContext(mapFieldsMethod, getUtilityClass());
        mapFieldsCtxt = mapFieldsCtxt.startIf(mapFieldsMethod.getArg(0).isNull());
        mapFieldsCtxt.add(new CG.Return(CG.Null));
        mapFieldsCtxt = mapFieldsCtxt.endIf();

        // mapper stays null if mapping throws; the message is kept, and the generated transform
        // then throws a RuntimeException with it for every non-null input.
        FieldMapStrategy mapper = null;
        String errorMessage = null;
        try
        {
            // Null required fields select the full mapping; otherwise the overload restricted to
            // the named fields is used.
            if (requiredFields == null)
            {
                mapper = FieldMapUtil.map(Location.NOWHERE, inputDataClass.getSchema(),
                                          "input schema", outputDataClass.getSchema(), "output schema",
                                          options, capturedSchemas);
            }
            else {
                mapper = FieldMapUtil.map(Location.NOWHERE, inputDataClass.getSchema(),
                        "input schema", outputDataClass.getSchema(), "output schema",
                        options, capturedSchemas, requiredFields);
            }
        }
        catch (TypecheckException|TupleException e)
        {
            Msg.debug(e);
            errorMessage = e.getMessage();
        }

        // The cast input variable is what the mapper reads field values from, and it is returned
        // unchanged in the passthrough case.
        CG.VarDecl inputDCExpr = inputDataClass.cast(mapFieldsMethod, mapFieldsMethod.getArg(0));
        if (mapper == null)
        {
            mapFieldsCtxt.add(new CG.Throw(new CG.New(RuntimeException.class,
                    new CG.Expr[] {CG.literal(errorMessage)})));
        }
        else if (mapper.sameAsOutputSchema())
        {
            // When the mapping yields exactly the output schema, the input is returned and any
            // supplied output object is ignored.
            mapFieldsCtxt.add(new CG.Return(inputDCExpr));
        }
        else
        {
            // The output object is reused from the second argument when non-null, cast to the
            // output type; otherwise a new one is created. For example, transform(in) passes null,
            // so a new instance is made.
            CG.VarDecl outputField = outputDataClass.varDecl("outputDC", null);
            mapFieldsCtxt.add(outputField);
            mapFieldsCtxt = mapFieldsCtxt.startIf(mapFieldsMethod.getArg(1).isNotNull());
            mapFieldsCtxt.add(outputField.assign(mapFieldsMethod.getArg(1)
                                                        .cast(outputDataClass.getType())));
            mapFieldsCtxt = mapFieldsCtxt.addElse();
            mapFieldsCtxt.add(outputField.assign(outputDataClass.New()));
            mapFieldsCtxt = mapFieldsCtxt.endIf();

            // The full path computes a value for every output field. The required-only path
            // produces values just for the required fields and sets only those.
            if (requiredFields == null)
            {
                CValue[] outputValues = mapper.generateCValuesFromInput(
                        inputDataClass.getValues(inputDCExpr), mapFieldsCtxt);
                outputDataClass.callSetFields(mapFieldsCtxt, outputField,
                                                        new CExprList(outputValues));
            }
            else
            {
                CExprList outputValues = mapper.generateCValuesFromInputRequiredOnly(
                        inputDataClass.getValues(inputDCExpr), mapFieldsCtxt);
                outputDataClass.callSetRequiredFieldsOnly(mapFieldsCtxt, outputField, outputValues);
            }
            mapFieldsCtxt.add(new CG.Return(outputField));
        }
        return mapFieldsMethod;
    }

    private void addNewDCMethod(String name, DataClassGen dcg)
    {
        CG.MethodDecl newDCMethod = CG.MethodDecl.override(FieldTransformer.class, name);
        getUtilityClass().add(newDCMethod);
        newDCMethod.add(new CG.Return(dcg.New()));
    }

    /**
     * Feeds a digest with the schema hashes, the type hashes when present, the option names, each
     * captured schema's name and hash, and then the required field names.
     */
    private static String enumSetKeyFor(Schema schemaA, CType[] typesA,
            Schema schemaB, CType[] typesB, Set<SchemaUtil.CoercionOptions> options,
            CapturedSchemas capturedSchemas, Set<String> requiredFields)
    {
        MessageDigest md = Util.newMD5Digest();
        md.update(SchemaUtil.buildHash(schemaA, true));
        md.update(SchemaUtil.buildHash(schemaB, true));
        if (typesA != null)
        {
            md.update(CUtil.buildTypeHash(typesA, true));
        }
        if (typesB != null)
        {
            md.update(CUtil.buildTypeHash(typesB, true));
        }
        for (SchemaUtil.CoercionOptions option : options)
        {
            md.update(option.toString().getBytes());
        }

        if (capturedSchemas != null)
        {
            for (Map.Entry<String, Schema> entry : capturedSchemas.entrySet())
            {
                md.update(entry.getKey().getBytes());
                md.update(SchemaUtil.buildHash(entry.getValue(), true));
            }
        }

        if (requiredFields != null) {
            // This marker byte makes an empty required-field set produce a different key from null
            // required fields.
            md.update((byte) 0);
            for (String st: requiredFields) {
                md.update(st.getBytes());
            }
        }

        return Util.toHexString(md.digest());
    }
}
