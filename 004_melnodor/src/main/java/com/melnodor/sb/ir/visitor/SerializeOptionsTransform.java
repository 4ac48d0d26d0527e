/*
 * Narrows what an XmlVisitorIr.Transform lets into serialized output, based on a set of
 * SerializeOptions. Each check starts from the superclass decision and can only change a yes into
 * a no. Without INCLUDE_CONNECTIONS, input and error ports lose their stream attribute, and input
 * ports also lose gui:bends attributes. Without INCLUDE_BOUNDS, box and app layout objects are
 * dropped, and without INCLUDE_GROUPS, groups are dropped.
 */
package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.ir.ErrorPortIr;
import com.melnodor.sb.ir.GroupIr;
import com.melnodor.sb.ir.InputPortIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.layout.AppLayoutIr;
import com.melnodor.sb.ir.parameters.BoxLayoutIr;

import java.util.EnumSet;

public class SerializeOptionsTransform extends XmlVisitorIr.Transform {

    public static enum SerializeOptions {
        INCLUDE_CONNECTIONS,
        INCLUDE_BOUNDS,
        INCLUDE_GUIDS,
        INCLUDE_DATA_REF_CONNECTIONS,
        INCLUDE_GROUPS,
    }

    /**
     * Kept as the caller passed it, so later changes to that set change what is output.
     */
    private final EnumSet<SerializeOptions> options;

    public SerializeOptionsTransform(EnumSet<SerializeOptions> options) {
        super();
        this.options = options;
    }

    @Override
    public boolean shouldOutputAttribute(String attrName, IrObj irObj) {
        boolean ret = super.shouldOutputAttribute(attrName, irObj);
        // The &= keeps a false from super as false. startsWith drops every attribute whose name
        // begins with gui:bends, not only the exact name.
        if (irObj instanceof InputPortIr && !options.contains(SerializeOptions.INCLUDE_CONNECTIONS)) {
            ret &= !attrName.equals("stream");
            ret &= !attrName.startsWith("gui:bends");
        }
        if (irObj instanceof ErrorPortIr && !options.contains(SerializeOptions.INCLUDE_CONNECTIONS)) {
            ret = ret && !attrName.equals("stream");
        }
        return ret;
    }

    @Override
    public boolean shouldOutputObject(IrObj irObj) {
        boolean ret = super.shouldOutputObject(irObj);
        if (!options.contains(SerializeOptions.INCLUDE_BOUNDS)) {
            // Dropping the whole object also drops everything the serializer would write beneath
            // it.
            ret = ret && !(irObj instanceof BoxLayoutIr);
            ret = ret && !(irObj instanceof AppLayoutIr);
        }
        if (!options.contains(SerializeOptions.INCLUDE_GROUPS)) {
            ret = ret && !(irObj instanceof GroupIr);
        }
        return ret;
    }

}
