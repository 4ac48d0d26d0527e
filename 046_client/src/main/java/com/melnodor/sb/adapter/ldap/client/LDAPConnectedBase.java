/*
 * Adds a default connection adapter name and resolves names to a live connection held in the
 * shared object. A tuple can override the default through its ConnectionAdapter field; a missing,
 * null or empty field falls back to the default. A name without a dot is expanded to a path under
 * this operator's parent before lookup. An unknown name raises StreamBaseException. On resume the
 * default is looked up at once, so a bad name fails then rather than on the first tuple.
 */
package com.melnodor.sb.adapter.ldap.client;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.util.Util;

public abstract class LDAPConnectedBase extends LDAPBase implements Parameterizable {
    protected static final String FIELD_CONNECTION_ADAPTER = "ConnectionAdapter";
    protected static final String STATUS_INVALID_OPERATION = "Invalid Operation";

    private String connectionAdapter;

    public LDAPConnectedBase() {
        super();
        // An empty default means no default, and resumed then skips the lookup.
        this.connectionAdapter = "";
    }

    public void resumed() {
        if (!Util.isEmpty(this.getConnectionAdapter())) {
            try {
                this.getLDAPConnection(getConnectionAdapter());
            } catch (StreamBaseException e) {
                // The checked exception is wrapped because resumed declares none.
                throw new RuntimeException(e);
            }
        }
    }

    protected String getConnectionAdapterFromTuple(Tuple tuple) throws NullValueException, TupleException {
        // With a field value of "conn1" the result is "conn1". With the field absent or null, the
        // result is the default.
        String name = tuple.getSchema().hasField(FIELD_CONNECTION_ADAPTER)
                && !tuple.isNull(FIELD_CONNECTION_ADAPTER) ?
                tuple.getString(FIELD_CONNECTION_ADAPTER) :
                this.getConnectionAdapter();

        // An empty field value also falls back to the default, and the result may still be empty
        // if no default is set.
        if (Util.isEmpty(name)) {
            name = this.getConnectionAdapter();
        }

        return name;
    }

    protected LDAPConnection getLDAPConnection(String connectionAdapter) throws StreamBaseException {
        LDAPConnection conn = getSharedObject()
                .getLDAPConnection(this.getConnectionAdapterFullPath(connectionAdapter));
        if (conn == null) {
            throw
                    new StreamBaseException("Invalid LDAP Connection adapter specified: " + connectionAdapter);
        }
        return conn;
    }

    protected String getConnectionAdapterFullPath(String connectionAdapter) {

        // Any dot marks a qualified name: "app.conn" is used as is, while "conn" becomes a child
        // path of this operator's parent.
        if (connectionAdapter.contains(".")) {
            return connectionAdapter;
        }

        // this is just a node name, so assume it is in this sbapp
        return this.getPath().getParent().childPath(connectionAdapter).toString();
    }

    public String getConnectionAdapter() {
        return connectionAdapter;
    }

    public void setConnectionAdapter(String connectionAdapter) {
        this.connectionAdapter = connectionAdapter;
    }
}
