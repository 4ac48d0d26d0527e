/*
 * Returns a module's dynamic variables, which the module holds as a single tuple whose fields are
 * the variables. The XML-RPC path resolves the module from the request path plus a container
 * argument. It replies with the whole tuple, serialized in native byte order and Base64-encoded,
 * together with its schema as XML. The JMX path takes a module path ending in one variable name
 * and returns just that field formatted as a string. Both paths read the tuple under the lock of
 * the module's parallel root.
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
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.nio.ByteOrder;
import java.util.concurrent.locks.Lock;

public class GET_DYNAMIC_VARIABLESHandler extends BaseXmlRpcHandler implements XmlRpcManager.JMXHandler<String, String> {

    /**
     * Starting capacity in bytes for the serialization buffer; only the bytes actually written are
     * encoded.
     */
    private static final int INITIAL_DYNVAR_TUPLE_SIZE = 512;

    public GET_DYNAMIC_VARIABLESHandler(StreamBaseServer server) {
        super(server);
    }

    @Override
    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.GET_DYNAMIC_VARIABLES;
    }

    @Override
    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId, XmlRpcRequestProcessor.XmlRpcRequest request,
                                  String[] basicAuth) throws StreamBaseException {
        expectParameters(request, 1, 1);
        // The request path and the single argument are combined into one module path.
        Path fullPath = parseContainer(path, (String) request.getParameter(0));
        Module mod = null;
        // An empty resolved path falls back to the module at "default".
        if (fullPath.getNumComponents() < 1) {
            mod = server.getNode().getContainerManager().getModule(new Path("default"));
        } else {
            mod = server.getNode().getContainerManager().getModule(fullPath);
        }
        Lock l = mod.getParallelRoot().getLock();
        // The lock is taken outside the try so the finally only unlocks a lock that was actually
        // acquired; it is held just for the read, not for the encoding below.
        l.lock();
        Tuple allDynvars = null;
        try {
            allDynvars = mod.getDynamicVariables();
        } finally {
            l.unlock();
        }

        // With no dynamic variables both reply strings stay "", so the client always receives a
        // two-element array.
        String stringSchema = "";
        String encodedTuple = "";
        if (allDynvars != null) {
            ByteOrderedDataOutput output = new ByteOrderedDataOutput(INITIAL_DYNVAR_TUPLE_SIZE,
                                                                     ByteOrder.nativeOrder());
            allDynvars.serialize(output);
            // Encoding from 0 to getPosition() leaves out the unused tail of the buffer, e.g. a
            // 120-byte tuple in a 512-byte buffer encodes 120 bytes.
            encodedTuple = Base64.encodeBytes(output.getBuffer(), 0, output.getPosition());
            Schema dynvarSchema = allDynvars.getSchema();
            stringSchema = Xml.serialize(dynvarSchema.as_xml());
        }
        // Element 0 is the encoded tuple and element 1 the schema XML; the client needs both to
        // decode the tuple.
        return new XmlRpcManager.XmlRpcResponseImpl(new Object[] {encodedTuple, stringSchema});
    }

    @Override
    public String processJMX(String fullPath) {
        if (Util.isEmpty(fullPath)) {
            return null;
        }
        Path dynvarPath = new Path(fullPath);
        // All path components except the last name the module, and the last one names the
        // variable. A one-component path therefore leaves the module part empty.
        Path modulePath = dynvarPath.getAllButLastComponent();
        String name = dynvarPath.getLastComponent();
        if (Util.isEmpty(modulePath)) {
            modulePath = new Path("default");
        }
        Module mod = null;
        try {
            // A lookup failure is turned into a null result rather than propagated, matching the
            // method's declared lack of checked exceptions.
            mod = server.getNode().getContainerManager().getModule(modulePath);
        } catch (StreamBaseException e) {
            return null;
        }
        Lock l = mod.getParallelRoot().getLock();
        // Here the lock covers both the read and the field formatting, and the finally releases it
        // on every return path, including the early null return.
        l.lock();
        try {
            Tuple allDynvars = null;
            try {
                allDynvars = mod.getDynamicVariables();
            } catch (TupleException e) {
                return null;
            }
            String ret = "";
            if (allDynvars != null) {
                Schema schema = allDynvars.getSchema();
                String[] fieldNames = schema.getFieldNames();
                Schema.Field[] fields = schema.getFields();
                int fieldCount = schema.getFieldCount();
                // Linear scan by field name; the first match is formatted and the loop stops, so a
                // missing name leaves ret as "".
                for (int i = 0; i < fieldCount; i++) {
                    if (fieldNames[i].equals(name)) {
                        ret = allDynvars.getFieldAsString(fields[i], Tuple.getTupleFormatter());
                        break;
                    }
                }
            }
            return ret;
        } finally {
            l.unlock();
        }
    }

}
