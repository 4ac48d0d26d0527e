/*
 * Sets the value of one dynamic variable in a module, through two entry points: an XML-RPC request
 * that carries a container-relative path and a Base64-encoded value, and a JMX call that carries a
 * path string and a textual value. Both find the module that owns the variable and take the lock
 * of that module's parallel root. While holding it, they look up the variable's field in the
 * schema of the module's dynamic-variable tuple, convert the incoming value to that field's type,
 * and pass it to the module. The lock is released in a finally block, so a failed lookup or
 * conversion still unlocks it.
 */
package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.TypeRegistries;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.text.MessageFormat;
import java.util.concurrent.locks.Lock;

public class SET_DYNAMIC_VARIABLEHandler extends BaseXmlRpcHandler implements
XmlRpcManager.JMXHandler<Object, String[]> {

    public SET_DYNAMIC_VARIABLEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.SET_DYNAMIC_VARIABLE;
    }

    /**
     * Will set a dyn. variable's value.
     *
     * @throws StreamBaseException
     */
    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {

        // Exactly two parameters are expected: the container name at index 0 and the encoded value
        // at index 1.
        expectParameters(request, 2, 2);
        String containerName = (String) request.getParameter(0);

        // The last component of the resolved path is the variable's name, and the path as a whole
        // is used to find the module that contains it.
        Path fullPath = parseContainer(path, containerName);

        String encodedString = (String) request.getParameter(1);
        Module mod = server.getNode().getContainerManager()
        .getContainingModule(fullPath);
        // The field lookup and the assignment both happen under this one lock, so the schema used
        // for decoding is the one in force when the value is set.
        Lock l = mod.getParallelRoot().getLock();
        l.lock();
        try {
            Schema.Field f = getField(mod, fullPath.getLastComponent());
            // A schema with only the variable's field lets the encoded bytes be read as a
            // one-field tuple. The field is then fetched again from the new schema so that
            // t.getField is given a field belonging to the tuple's own schema.
            Schema smallSchema = new Schema(null, f);
            f = smallSchema.getField(0);
            Tuple t = smallSchema
            .createReadOnlyTuple(Base64.decode(encodedString), 0);
            // The decoded field value is stored under the variable's name, taken from the last
            // path component.
            mod.setDynamicVariable(fullPath.getLastComponent(), t.getField(f));
        } finally {
            l.unlock();
        }
        // An empty response means success; any failure above has already been thrown as a
        // StreamBaseException.
        return new XmlRpcManager.XmlRpcResponseImpl();

    }

    @Override
    public Object processJMX(String[] arg) throws StreamBaseException {

        if (arg.length != 2) {
            throw new StreamBaseException(Msg.format(
                    "{0} requires 2 parameters - dynName value.",
                    XmlRpcCommands.SET_DYNAMIC_VARIABLE));
        }
        Path dynvarPath = new Path(arg[0]);

        // For example, a path made only of a variable name has an empty module part, and the
        // module path "default" is used in its place.
        Path modulePath = dynvarPath.getAllButLastComponent();
        String name = dynvarPath.getLastComponent();
        if (Util.isEmpty(modulePath)) {
            modulePath = new Path("default");
        }
        Module mod = server.getNode().getContainerManager()
        .getModule(modulePath);
        Lock l = mod.getParallelRoot().getLock();
        l.lock();
        try {
            Schema.Field f = getField(mod, name);
            // swizzleToType turns the text in arg[1] into a value of the variable's complete data
            // type before the module stores it.
            mod.setDynamicVariable(name, TypeRegistries.swizzleToType(name, f
                    .getCompleteDataType(), arg[1]));
        } finally {
            l.unlock();
        }
        return null; // OK on a null response
    }

    /**
     * Resolves a variable name against the schema of the module's current dynamic-variable tuple.
     * A TupleException from the lookup is rethrown as a StreamBaseException that names the missing
     * variable, and the original exception is not attached as its cause.
     */
    private Schema.Field getField(Module mod, String name) throws StreamBaseException {
        Tuple dynvars = mod.getDynamicVariables();
        Schema.Field f = null;
        try {
            f = dynvars.getSchema().getField(name);
        } catch (TupleException ex) {
            throw new StreamBaseException(MessageFormat.format(
                    "Dynamic variable {0} not found", name));
        }
        return f;
    }
}
