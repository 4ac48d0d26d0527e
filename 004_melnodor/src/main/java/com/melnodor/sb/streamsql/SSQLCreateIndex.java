/*
 * Adds an index over the named fields of a table, using the given method, and registers the index
 * under its name as an application item.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.NamedIndexItem;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.List;

public class SSQLCreateIndex extends SSQLStatement
{
    private final SSQLTable table;
    private final String method;
    private final LocatedString[] fields;
    private final LocatedString name;

    public SSQLCreateIndex(LocatedString name, SSQLTable table, String method, ArrayList<LocatedString> fields)
    {
        super();
        this.name = name;
        this.table = table;
        this.method = method;
        // The field list is copied into an array at construction, so changes made to the list
        // afterwards do not affect this statement.
        this.fields = fields.toArray(new LocatedString[0]);
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException
    {
        // The superclass step runs before the index is added.
        super.modifyApp(app);

        TableIndex ind = table.getTable().addIndex(method,
                app.newExprContext(), fields);

        // Wrapping the index in a NamedIndexItem registers it under the statement's name.
        List<Item> its = new ArrayList<Item>();
        its.add(new NamedIndexItem(app, ind, name));
        app.addItems(its);
    }

}
