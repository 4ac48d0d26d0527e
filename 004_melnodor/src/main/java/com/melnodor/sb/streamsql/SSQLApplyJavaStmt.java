/*
 * Turns a StreamSQL apply statement for a Java class into a Java operator. The constructor only
 * stores its inputs, and all lookups happen in modifyApp, so every FROM and INTO stream must
 * already be in the application by then. modifyApp resolves the FROM names to streams that have
 * schemas and the INTO names to existing streams. It then typechecks the class against those
 * inputs and the statement's parameters, copies the resulting output schemas onto the INTO streams
 * and creates the operator. Port and property exceptions have their location narrowed to the
 * statement's stream lists or to the offending parameter before they are rethrown.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.operator.PortMismatchException;
import com.melnodor.sb.operator.internal.PropertyAssignmentException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.JavaTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.List;

public class SSQLApplyJavaStmt extends SSQLStatement
{
    private final ModuleDispatchDescriptor mdd;
    private final String javaClass;
    private final SSQLParameterList params;
    private final List<LocatedString> from;
    private final List<LocatedString> into;
    private final LocatedString alias;

    public SSQLApplyJavaStmt(App app,
                             AST root, LocatedString javaClass,
                             SSQLParameterList params,
                             ModuleDispatchDescriptor mdd,
                             LocatedString alias,
                             List<LocatedString> from, List<LocatedString> into)
    {
        super();
        setLocation(root);
        // Only the plain class name is kept; at typecheck it is rewrapped with the statement's own
        // location, so class errors point at the whole statement.
        this.javaClass = Loc.unwrap(javaClass);
        this.params = params;
        this.mdd = mdd;
        this.from = from;
        this.into = into;

        // A null alias defers naming to modifyApp, where a "java" name is generated instead.
        if (alias == null)
        {
            this.alias = null;
        }
        else
        {
            // sanitize name to make it a valid identifier
            this.alias = LocatedString.wrap(Util.forceValidIdentifier(alias.toString()),
                    alias.getLocation());
        }
    }

    @Override
    public void
    modifyApp(SSQLApplication app)
        throws StreamBaseException
    {
        // The arrays follow the FROM list order, so from.get(i) becomes inputs[i] in the array
        // handed to typecheck and operator creation.
        Stream[] inputs = new Stream[from.size()];
        Schema[] inputSchemas = new Schema[from.size()];
        for (int i = 0; i < from.size(); i++)
        {
            inputs[i] = app.getStream(from.get(i));
            if (inputs[i] == null)
            {
                throw new SSQLException(Msg.format(
                        "Unknown stream \"{0}\" used as input to Java operator",
                        from.get(i)),
                        from.get(i));
            }
            // A stream can exist without a schema, for example when it is declared but nothing has
            // been written into it yet; typechecking needs every input schema, so such an input is
            // rejected here.
            if (inputs[i].getSchema() == null)
            {
                throw new SSQLException(Msg.format(
                        "Schema for stream \"{0}\" is undefined",
                        from.get(i)),
                        from.get(i));
            }
            inputSchemas[i] = inputs[i].getSchema();
        }

        // Output streams are only looked up here; their schemas are overwritten below from the
        // typecheck result.
        Stream[] outputs = new Stream[into.size()];
        for (int i = 0; i < into.size(); i++)
        {
            outputs[i] = app.getStream(into.get(i));
            if (outputs[i] == null)
            {
                throw new SSQLException(Msg.format(
                        "Unknown stream \"{0}\" used as output of Java operator",
                        into.get(i)),
                        into.get(i));
            }
        }

        try
        {
            LocatedString name = alias == null ? app.genName("java", this) : alias;

            TypecheckErrors errors = new TypecheckErrors();
            TypecheckInfo info = JavaTypecheckInfo.createTypecheckInfo(
                    name,
                    app.newExprContext(), app,
                    inputs, LocatedString.wrap(javaClass, getLocation()),
                    Loc.wrap(true, getLocation()),
                    ClusterAwareIr.ClusterAwareType.START_WITH_MODULE,
                    false, null, 1L, null,
                    StorageMethod.HEAP, StorageMethod.HEAP,
                    params.getParametersAsMap(), getLocation(), errors);

            // Raises the first collected typecheck error, so the count check and schema assignment
            // below only run on a successful typecheck.
            errors.throwFirstError();

            // If the class reports 2 output schemas but INTO lists 3 streams, the error reads
            // "expected 2, got 3" and spans all INTO names.
            if (info.getOutputSchemaCount() != outputs.length)
            {
                throw new SSQLException(Msg.format(
                        "Wrong number of outputs bound to Java "
                            + "operator (expected {0}, got {1})",
                        Integer.toString(info.getOutputSchemaCount()), 
                        Integer.toString(outputs.length)),
                        Location.superSet(into));
            }
            // Output schema i is assigned to the INTO stream at position i, so the INTO order must
            // match the operator's output order.
            for (int i = 0; i < info.getOutputSchemaCount(); i++)
            {
                outputs[i].setSchema(info.getOutputSchema(i));
            }

            createOperator(app, name, "java", info, inputs, outputs, mdd);
        }
        catch (PortMismatchException ex)
        {
            // 1: input port mismatch, 2: output port mismatch
            if (ex.getPortMismatchType() == 1)
            {
                // The error is relocated to the span covering every FROM name; exceptions of any
                // other type are rethrown with their location unchanged.
                ex.setLocation(Location.superSet(from));
            }
            else if (ex.getPortMismatchType() == 2)
            {
                ex.setLocation(Location.superSet(into));
            }
            throw ex;
        }
        catch (PropertyAssignmentException ex)
        {
            // Types 1, 2 and 3 point the error at the offending parameter's name, its value or the
            // whole pair; any other type is rethrown unchanged.
            switch (ex.getPropertyAssignmentFailureType())
            {
                case 1:
                    ex.setLocation(params.get(ex.getProperty()).getNameLocation());
                    break;
                case 2:
                    ex.setLocation(params.get(ex.getProperty()).getValueLocation());
                    break;
                case 3:
                    ex.setLocation(params.get(ex.getProperty()).getLocation());
                    break;
                default:
                    break;
            }
            throw ex;
        }
    }
}
