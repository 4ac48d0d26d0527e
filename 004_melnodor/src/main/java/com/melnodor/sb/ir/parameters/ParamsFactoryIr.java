package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Creates an instance of OpParams based on the type name.
 */
public class ParamsFactoryIr
{
    /**
     * When an OpParams object is created using this factory method, it will
     * create the object using the createEmpty static method.
     */
    private static final String CREATE_FOR_DESERIALIZE = "createEmpty";
    /**
     * When an OpParams object is created using this factory method, it will
     * create the object using the createNew static method.
     */
    private static final String CREATE_NEW = "createNew";

    /**
     * This map is used to share one operator's parameters amongst different
     * operator types.
     */
    private static Map<String, String> typeParamSharing;
    static {
        // Types listed here are looked up under another type's params. Both adapter kinds resolve
        // to the "java" entry.
        typeParamSharing = new HashMap<String, String>();
        typeParamSharing.put("inputadapter", "java");
        typeParamSharing.put("outputadapter", "java");
    }

    /**
     * This map maps operator type names with their child parameter element.
     */
    private static Map<String, Class<? extends OpParamsIr>> typeMap =
        new HashMap <String, Class<? extends OpParamsIr>>();
    static {
        // Keys are operator type names after normalization. Several types share one params class;
        // for example, "metronome" uses HeartbeatParamsIr and "unlock" uses LockParamsIr.
        typeMap.put("aggregate", AggregateParamsIr.class);
        typeMap.put("materializedwindow", WindowsParamsIr.class);
        typeMap.put("bsort", BSortParamsIr.class);
        typeMap.put("erroroutput", EmptyParamsIr.class);
        typeMap.put("filter", FilterParamsIr.class);
        typeMap.put("gather", GatherParamsIr.class);
        typeMap.put("heartbeat", HeartbeatParamsIr.class);
        typeMap.put("iterate", IterateParamsIr.class);
        typeMap.put("java", JavaParamsIr.class);
        typeMap.put("jdbc", JdbcParamsIr.class);
        typeMap.put("join", JoinParamsIr.class);
        typeMap.put("lock", LockParamsIr.class);
        typeMap.put("delay", DelayParamsIr.class);
        typeMap.put("materializedwindow", WindowsParamsIr.class);
        typeMap.put("map", MapParamsIr.class);
        typeMap.put("metronome", HeartbeatParamsIr.class);
        typeMap.put("merge", MergeParamsIr.class);
        typeMap.put("pattern", PatternParamsIr.class);
        typeMap.put("query", QueryOperatorParamsIr.class);
        typeMap.put("seqnum", SeqNumParamsIr.class);
        typeMap.put("sequence", SequenceParamsIr.class);
        typeMap.put("split", SplitParamsIr.class);
        typeMap.put("union", UnionParamsIr.class);
        typeMap.put("unlock", LockParamsIr.class);
        typeMap.put("decision-table", DecisionTableParamsIr.class);
        typeMap.put("tibco-ams", TibcoAMSParamsIr.class);
    }

    /**
     * Creates an empty OpParams object for the type specified.
     * This will be used to deserialize an operator's definition.
     */
    public static OpParamsIr createEmptyParams(String type)
        throws StreamBaseException
    {
        return createParamsImpl(LocatedString.wrap(type), null, CREATE_FOR_DESERIALIZE);
    }

    /**
     * Creates a new OpParams object of the type specified.
     */
    public static OpParamsIr createNewParams(String type)
        throws StreamBaseException
    {
        return createParamsImpl(LocatedString.wrap(type), null, CREATE_NEW);
    }

    /**
     * Use this method when deserializing an operator from XML, since the XML
     * element may allow the correct type of the operator to be distinguished,
     * e.g. jdbc versus query
     */
    public static OpParamsIr createParamsForDeserialize(LocatedString type, Element xml)
        throws StreamBaseException
    {
        return createParamsImpl(type, xml, CREATE_FOR_DESERIALIZE);
    }

    private static OpParamsIr createParamsImpl(LocatedString type, Element xml,
                                               String factoryMethod)
        throws StreamBaseException
    {
        // The type is normalized, and may be refined from the XML, before the class lookup. A null
        // result means the type is unknown and is reported using the type as given.
        OpParamsIr params = createParams(getType(xml, type), factoryMethod);
        if (params != null)
        {
            return params;
        }
        else
        {
            throw new StreamBaseException(type,
                "Unrecognized operator type " + Util.quote(type));
        }
    }

    /**
     * Augments the given operator type with additional type information based
     * on the contents of the XML element, if necessary to determine the actual
     * type (e.g. in the case of the query operator).
     * 
     * @param xml may be null.
     * @param type The base operator type.
     * @return The operator type, possibly extended with more information based
     *         on the XML element.
     * 
     * @throws XmlParsingException If the XML can't be parsed.
     */
    private static LocatedString getType(Element xml, LocatedString type)
        throws XmlParsingException
    {
        type = getNormalizedType(type);
        // If this is a query operator, figure out whether it's a jdbc
        // operator instead.
        if ("query".equals(type.getString()) && xml != null)
        {
            // Only whether an "sql" parameter is present matters; nothing else read from the XML
            // is used here.
            Map<String, LocatedString> params = XmlVisitorIr.In.readParamElements(xml);
            if (params.containsKey("sql"))
            {
                // The replacement type keeps the original's location, so later errors still point
                // at the source.
                type = LocatedString.wrap("jdbc", type);
            }
        }
        return type;
    }

    public static LocatedString getNormalizedType(LocatedString type)
    {
    	// Types not in the sharing table are returned unchanged.
    	if (typeParamSharing.containsKey(type.getString())) {
    		type = LocatedString.wrap(typeParamSharing.get(type.getString()), type);
    	}
    	return type;
    }

    /**
     * @param factoryMethod Either CREATE_FOR_DESERIALIZE or CREATE_NEW.
     */
    private static OpParamsIr createParams(LocatedString type, String factoryMethod)
        throws StreamBaseException
    {
        OpParamsIr params = null;
        Class<? extends OpParamsIr> paramsClass = typeMap.get(type.getString());
        if (paramsClass != null)
        {
            try
            {
                // Each params class must declare a public static method with this name taking a
                // single LocatedItem, because getMethod finds only public methods. The type itself
                // is passed as the location.
                Method method = paramsClass.getMethod(factoryMethod, LocatedItem.class);
                params = (OpParamsIr) method.invoke(null, type);
            } catch (NoSuchMethodException e) {
                throw new StreamBaseException(type,
                    "The type " + type + " does not contain a " +
                    factoryMethod + " method");
            } catch (InvocationTargetException e) {
                // An exception thrown inside the factory method arrives wrapped and is rewrapped
                // with the type's location.
                throw new StreamBaseException(type, e);
            } catch (IllegalAccessException e) {
            	throw new StreamBaseException(type, e);
            }
        }
        // Null here means the type has no entry in typeMap.
        return params;
    }

    /**
     * Gets the set of defined operator types.
     */
    public static Set<String> getTypes()
    {
    	// This is the backing key set of the static map. It lists "java" but not the adapter types
    	// that share it, and removing from it removes the type.
    	return typeMap.keySet();
    }
}
