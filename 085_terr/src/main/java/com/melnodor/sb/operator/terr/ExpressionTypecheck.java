/*
 * Evaluates a table of name and expression rows and packs the results into one tuple, ready to
 * seed a TERR operator. Each expression is evaluated in a test typecheck environment: its type
 * becomes a field and its value becomes that field's content. All these fields are nested inside a
 * single tuple-typed field whose name the caller supplies. Any empty entry, warning, thrown
 * result, compile failure or tuple error stops the run with a PropertyTypecheckException on the
 * initVariables property.
 */
package com.melnodor.sb.operator.terr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExpressionTypecheck {

    /**
     * Each row is read as a [name, expression] pair, so every row needs at least two entries. Rows
     * are handled in order, so the first bad row is the one reported.
     */
    public static Tuple typecheck(Operator op, String[][] initVariables,
            String FIELD_TERR_VARS) throws Operator.PropertyTypecheckException {
        Tuple initTuple = null;
        List<Schema.Field> fields = new ArrayList<>();
        Map<String, Object> values = new HashMap<>();
        TypecheckEnv typecheckEnv = TypecheckEnv.createTestTypecheckEnv();
        // evaluate now() against the system clock
        typecheckEnv.setNowImpl(NowImplementation.IMPL_SYSTEM);
        ExprContext exprContext = new ExprContext(typecheckEnv);
        for (int x = 0; x < initVariables.length; x++) {
            String name = initVariables[x][0];
            // The name is checked before the expression, so a row missing both reports the missing
            // name.
            if (Util.isEmpty(name)) {
                throw op.new PropertyTypecheckException("initVariables",
                        "Each initialize variable must have a name");
            }

            String var = initVariables[x][1];
            if (Util.isEmpty(var)) {
                throw op.new PropertyTypecheckException("initVariables",
                        "Each initialize variable must have a data value");
            }

            try {
                // Type check value
                Evaluator.Result[] result = Evaluator.evaluate(
                        new String[] { var }, exprContext);

                // Warnings are checked before a thrown result, and only the first warning's text
                // goes into the message.
                if (result[0].hasWarning()) {
                    throw op.new PropertyTypecheckException("initVariables",
                            String.format("Error with variable [%s]: %s", name,
                                    result[0].getWarnings().get(0)));
                } else if (result[0].isThrowable()) {
                    throw op.new PropertyTypecheckException("initVariables",
                            String.format("Error with variable [%s]: %s", name,
                                    result[0].getThrowable().getMessage()));
                } else {
                    // For example, a row {"count", "1 + 1"} adds a field "count" typed by the
                    // evaluated expression and stores its value under "count" in the map.
                    fields.add(new Schema.Field(name, result[0].getType()
                            .createCompleteDataType()));
                    values.put(name, result[0].getValue());
                }
            } catch (CompilationException e) {
                throw op.new PropertyTypecheckException("initVariables",
                        String.format("Error with variable [%s]: %s", name,
                                e.getMessage()));
            }
        }

        try {
            // The nested schema keeps the fields in row order; with zero rows it has no fields at
            // all.
            Schema initSchema = new Schema("", // name
                    new Schema.Field[] {
                    // initialized data
                            new Schema.Field(FIELD_TERR_VARS, CompleteDataType.forTuple(new Schema("",
                                    fields)))
            });
            initTuple = initSchema.createTuple();
            // The nested tuple is filled field by field, looking up each value by name in the map
            // built above.
            Tuple terrVarsTuple = initTuple.getAllocatedTuple(FIELD_TERR_VARS);
            for (Schema.Field field : terrVarsTuple.getSchema().fields()) {
                terrVarsTuple.setField(field, values.get(field.getName()));
            }
        } catch (TupleException e) {
            // Failures while building or filling the tuple are reported under the same
            // initVariables property.
            throw op.new PropertyTypecheckException("initVariables",
                    String.format("Error with creating initialize tuple: %s",
                            e.getMessage()));
        }

        return initTuple;
    }
}
