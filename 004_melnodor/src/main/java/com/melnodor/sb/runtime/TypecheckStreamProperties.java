/*
 * Holds the path, schema and input/output flags of one stream being type-checked, all fixed at
 * construction because no setters exist; the short name is derived from the path on each request.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Path;

/**
 * Encapsulates parameters specific to the class of streams (input or output)
 * being type-checked.
 */

public class TypecheckStreamProperties
{
    private String path;
    private Schema schema;
    private boolean isInput;
    private boolean isOutput;

    public TypecheckStreamProperties(String path, Schema schema,
            boolean isInputStream, boolean isOutputStream)
    {
        this.path = path;
        this.schema = schema;
        this.isInput = isInputStream;
        this.isOutput = isOutputStream;
    }

    public Schema getSchema()
    {
        return schema;
    }

    public String getName()
    {
        // A new Path is parsed on every call and only its last component is returned, while
        // getQualifiedName returns the stored path unchanged.
        return new Path(path).getLastComponent();
    }

    public String getQualifiedName()
    {
        return path;
    }

    public boolean isInput()
    {
        return isInput;
    }

    public boolean isOutput()
    {
        return isOutput;
    }
}
