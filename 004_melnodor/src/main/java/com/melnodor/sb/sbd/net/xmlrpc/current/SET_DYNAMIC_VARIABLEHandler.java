/*
 * Sets a module's dynamic variable from XML-RPC or JMX. Both paths find the owning Module and take
 * the lock of its parallel root. Each then looks up the variable's schema field, converts the
 * incoming value to that field's type and calls setDynamicVariable, unlocking in a finally block.
 * XML-RPC carries the value as base64 bytes of a one-field tuple, while JMX carries text that is
 * converted by type.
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

public class SET_DYNAMIC_VARIABLEHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<Object, String[]> {

    public SET_DYNAMIC_VARIABLEHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() { return XmlRpcCommands.SET_DYNAMIC_VARIABLE; }

    // The value arrives as a base64-encoded single-field tuple
    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth)
    throws StreamBaseException {
        expectParameters(request, 2, 2);
        // The variable path is resolved against the request path, the module is the one containing
        // it, and the last path component is the variable name.
        Path fullPath = parseContainer(path, (String) request.getParameter(0));
        String encodedString = (String) request.getParameter(1);
        Module mod = server.getNode().getContainerManager().getContainingModule(fullPath);

        //lock the parallel root while updating.
        Lock lock = mod.getParallelRoot().getLock();
        // The field lookup, decoding and the set all happen under the lock, which is released even
        // when any of them throws.
        lock.lock();
        try {
            Schema.Field field = getField(mod, fullPath.getLastComponent());
            // A schema holding only this variable's field lets the decoded bytes be read as a
            // tuple carrying that single value.
            Schema smallSchema = new Schema(null, new Schema.Field[] {field});
            // The field is fetched back from the new schema, so the tuple below is read with the
            // field object of the schema that built it.
            field = smallSchema.getField(0);

            // The tuple is read starting at offset 0 of the base64-decoded byte array.
            Tuple tuple = smallSchema.createReadOnlyTuple(Base64.decode(encodedString) , 0);
            mod.setDynamicVariable(fullPath.getLastComponent(), tuple.getField(field));
        } finally {
            lock.unlock();
        }
        return new XmlRpcManager.XmlRpcResponseImpl();
    }

    @Override
    public Object processJMX(String[] arg) throws StreamBaseException {
        if (arg.length != 2) {
            throw new StreamBaseException(Msg.format("{0} requires 2 parameters - dynName value.", XmlRpcCommands.SET_DYNAMIC_VARIABLE));
        }

        // The last path component is the variable name and the rest names the module. A path with
        // no module part falls back to the module "default".
        Path dynvarPath = new Path(arg[0]);
        Path modulePath = dynvarPath.getAllButLastComponent();
        String name = dynvarPath.getLastComponent();

        if (Util.isEmpty(modulePath)) {
            modulePath = new Path("default");
        }

        Module mod = server.getNode().getContainerManager().getModule(modulePath);

        //lock the parallel root while updating.
        Lock lock = mod.getParallelRoot().getLock();
        lock.lock();
        try {
            Schema.Field field = getField(mod, name);
            // The text value is converted to the field's complete data type by
            // TypeRegistries.swizzleToType before it is set.
            mod.setDynamicVariable(name, TypeRegistries.swizzleToType(name, field.getCompleteDataType(),arg[1]));
        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * Looks the name up in the schema of the module's current dynamic-variables tuple and turns a
     * TupleException into a StreamBaseException saying the variable was not found.
     */
    private Schema.Field getField(Module mod, String name) throws StreamBaseException {
        Tuple dynvars = mod.getDynamicVariables();
        Schema.Field field = null;
        try {
            field = dynvars.getSchema().getField(name);
        } catch (TupleException ex) {
            throw new StreamBaseException(MessageFormat.format("Dynamic variable {0} not found", name));
        }
        return field;
    }
}
