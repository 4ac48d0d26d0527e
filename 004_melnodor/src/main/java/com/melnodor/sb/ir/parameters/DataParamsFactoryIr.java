package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * A class to make data set parameter IR objects from their XML.
 *
 * This class holds a map of data set type IDs to IR objects that implement the
 * data set type.  Since it expects data set type elements to follow a certain
 * form (a constructor that takes a single located item), it uses reflection
 * to create them.
 */
public class DataParamsFactoryIr {

    /**
     * Keys are the values of the XML "type" attribute; each class must have a public constructor
     * taking a LocatedItem.
     */
    private static Map<String, Class<? extends IrObj>> typeMap = new HashMap<String, Class<? extends IrObj>>();
    static {
        typeMap.put("querytable", QueryDataParamsIr.class);
        typeMap.put("jdbctable", JdbcDataParamsIr.class);
        typeMap.put("lockset", LockSetDataParamsIr.class);
        typeMap.put("materializedwindow", WindowsParamsIr.class);
    }

    /**
     * Create a new data set parameters IR instance and its children from an XML element.
     *
     * @param element   The element to parse that contains the new IR tree.
     * @return The new IR tree.
     * @throws StreamBaseException  If the element will not parse into a valid IR.
     */
    public static BaseIr createParamsFromElement(final Element element) throws StreamBaseException {
        // Builds the empty IR for the type first, then fills it in from the element's content.
        final BaseIr ir = createParams(Xml.attributeLoc(element, "type"));
        XmlVisitorIr.In.visit(element, ir);
        return ir;
    }

    /**
     * Create a new data set parameters IR instance from a type.
     *
     * @param type  The type of data set data to create.
     * @return The new IR tree.
     * @throws StreamBaseException  If the type does not exist.
     */
    public static BaseIr createParams(final LocatedString type) throws StreamBaseException {
        BaseIr ir = null;
        // An unknown type leaves ir null and ends in the "Unrecognized operator type" exception
        // below.
        final Class<? extends IrObj> paramsClass = typeMap.get(type.getString());
        if (paramsClass != null) {
            try {
                // getConstructor only finds a public constructor whose single parameter is exactly
                // LocatedItem.
                final Constructor<? extends IrObj> ctor = paramsClass.getConstructor(LocatedItem.class);
                // The type string itself becomes the new object's location.
                ir = (BaseIr)ctor.newInstance(type);
            }
            catch (final NoSuchMethodException e) {
                throw new StreamBaseException(type,
                                              "The type " + type +
                                              " does not contain public ctor method " +
                                              "that takes a LocatedItem");
            }
            catch (final Exception e) {
                // Any other failure is wrapped at the type's location, including a throwing
                // constructor or a class that is not a BaseIr.
                throw new StreamBaseException(type, e);
            }
        }
        if (ir == null) {
            throw new StreamBaseException(type, "Unrecognized operator type " + Util.quote(type));
        }
        return ir;
    }

    /**
     * @return The set of known data set types.
     */
    public static Set<String> getTypes() {
        // This is the map's live key set, not a copy.
        return typeMap.keySet();
    }
}
