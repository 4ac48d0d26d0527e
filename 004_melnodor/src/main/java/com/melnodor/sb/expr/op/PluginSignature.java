/*
 * Builds one plugin function signature (an optional name, argument types, return type and a
 * varargs flag) from an XML element that holds an "args" element of "arg" children and a "return"
 * element, each with a "type" attribute. Each type name is resolved through DataType.forName and
 * then sent through a static registry of GetDataType functors. The seven simple types map straight
 * to a plain type, tuple and function types read a nested "schema" element, list reads
 * "element-type", and capture throws. The static initializer fills the registry and calls
 * finishedRegistering before any static method can run. Equality and hashing use the name,
 * argument types and return type, but not the varargs flag.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.org.apache.commons.lang3.BooleanUtils;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlInterpretationException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>{@code PluginSignature} represents the signature of a single plugin
 * function.</p>
 */
public class PluginSignature {

	private final String name;
	private final CompleteDataType[] args;
	private final CompleteDataType retType;
	private final boolean isVarargs;

	/**
	 * getElementsByTagName matches every descendant "arg" in document order, not only direct
	 * children; with no matches the result is an empty array.
	 */
	private static CompleteDataType[] parseArgsXML(Element argsElement) throws StreamBaseException {
		NodeList argElements = argsElement.getElementsByTagName("arg");
		List<CompleteDataType> args = new ArrayList<CompleteDataType>(argElements.getLength());
		for (int i = 0; i < argElements.getLength(); ++i) {
			Element argElement = (Element) argElements.item(i);
			args.add(getCompleteDataType(argElement));
		}
		return args.toArray(new CompleteDataType[args.size()]);
	}

	public PluginSignature(Element everythingElement) throws StreamBaseException {
		this(everythingElement, false);
	}

	/**
	 * When requiresName is false the "name" attribute may be absent.
	 */
	public PluginSignature(Element everythingElement, boolean requiresName) throws StreamBaseException {

		Element argsElement = Xml.onlyTag(everythingElement, "args");
		Element retElement = Xml.onlyTag(everythingElement, "return");
		name = Xml.attribute(everythingElement, "name", requiresName ? Xml.REQUIRED : Xml.NOT_REQUIRED);
		args = parseArgsXML(argsElement);
		// The varargs flag is read from the outer element itself, not from the "args" element.
		isVarargs = parseIsVarargs(everythingElement);
		retType = getCompleteDataType(retElement);
	}

	@Override
	public int hashCode() {
		// XOR of the three hashes matches equals, which also ignores isVarargs, so two signatures
		// that differ only in that flag are equal.
		return name.hashCode() ^ Arrays.hashCode(args) ^ retType.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof PluginSignature)) {
			return false;
		} else {
			PluginSignature other = (PluginSignature) obj;
			return name.equals(other.name) && Arrays.equals(args, other.args) && retType.equals(other.retType);
		}
	}

	@Override
	public String toString() {
		// Only the name and argument types are printed; the return type is left out.
		return name + Arrays.toString(args);
	}

	public boolean isVarargs() {
		return isVarargs;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the internal array itself, so a caller that writes to it changes this signature.
	 */
	public CompleteDataType[] getArgList() {
		return args;
	}

	/**
	 * Get the array of arguments.  Same as <code>getArgList()</code>.
	 */
	public CompleteDataType[] getArgArray() {
		return args;
	}

	public CompleteDataType getRetType() {
		return retType;
	}

	/**
	 * Get the list of argument types, as CType objects rather than {@link CompleteDataType} objects.
	 */
	public CType[] getCTypes() { return CUtil.toCTypes(args); }

	/**
	 * Get a {@code CompleteDataType} object that corresponds to an element in the config file we're
	 * parsing. Created as a subroutine of the constructor.
	 *
	 * @param elt the element to parse into a {@code CompleteDataType}
	 * @return the newly-created {@code CompleteDataType}
	 * @throws StreamBaseException if there was an error parsing the attributes of the element into a {@code CompleteDataType}
	 */
	public static CompleteDataType getCompleteDataType(Element elt) throws StreamBaseException {
		// A name that DataType.forName cannot resolve gives null and is reported as an invalid
		// data type.
		String typeString = Xml.attribute(elt, "type", Xml.REQUIRED);
		DataType type = DataType.forName(typeString);
		if (type == null) {
			throw new StreamBaseException(Msg.format("Invalid data type \"{0}\"", typeString));
		}
		// The registry picks the functor registered for this DataType, which then reads any nested
		// elements that the type needs.
		return getDataType.get(type).getDataType(type, elt);
	}

	public static boolean parseIsVarargs(final Element elt) throws XmlParsingException {
		final String isVarargs = Xml.attribute(elt, "isVarargs", Xml.NOT_REQUIRED);
		// A missing attribute means false; otherwise commons-lang BooleanUtils treats values such
		// as "true", "yes" or "on" as true and anything unrecognised as false.
		return isVarargs == null ? false : BooleanUtils.toBoolean(isVarargs);
	}

	private static class GetDataType implements DataType.Registry.Functor {
		/**
		 * Default behaviour, used for every type without its own registration: a simple type with
		 * no nested elements.
		 */
		CompleteDataType getDataType(DataType type, Element elt) throws StreamBaseException {
			return CompleteDataType.forSimpleType(type);
		}
	}

	/**
	 * The default functor instance is shared by the seven simple types listed here.
	 */
	@SuppressWarnings("synthetic-access")
	private static DataType.Registry<GetDataType> getDataType =
		new DataType.Registry<GetDataType>(new GetDataType(), new DataType[] {
			 DataType.BOOL,
			 DataType.BLOB,
			 DataType.DOUBLE,
			 DataType.INT,
			 DataType.LONG,
			 DataType.STRING,
			 DataType.TIMESTAMP
		 });

	static {
		getDataType.register(DataType.TUPLE, new GetDataType() {
			@Override
			CompleteDataType getDataType(DataType type, Element elt) throws StreamBaseException {
				Element schemaElt = Xml.onlyTag(elt, "schema");
				// The tuple schema is built with the platform's native byte order.
				Schema schema = SchemaUtil.createSchema(schemaElt, ByteOrder.nativeOrder(), null);
				return CompleteDataType.forTuple(schema);  // TupleType
			}
		});
		getDataType.register(DataType.LIST, new GetDataType() {
			@Override
			CompleteDataType getDataType(DataType type, Element elt) throws XmlInterpretationException {
				Element elementTypeElt = Xml.onlyTag(elt, "element-type");
				return CompleteDataType.forList(SchemaUtil.createType(elementTypeElt));
			}
		});
		getDataType.register(DataType.FUNCTION, new GetDataType() {
			@Override
			CompleteDataType getDataType(DataType type, Element elt) throws StreamBaseException {
				Element schemaElt = Xml.onlyTag(elt, "schema");
				// A function type needs both a "schema" child and a "return" child of the same
				// type element.
				Schema schema = SchemaUtil.createSchema(schemaElt, ByteOrder.nativeOrder(), null);
				Element returnTypeElt = Xml.onlyTag(elt, "return");
				CompleteDataType returnType = SchemaUtil.createType(returnTypeElt);
				return CompleteDataType.forFunction(schema, returnType);  // FunctionType
			}
		});
		getDataType.register(DataType.CAPTURE, new GetDataType() {
			@Override
			CompleteDataType getDataType(DataType type, Element elt) throws XmlInterpretationException {
				// This throws an unchecked RuntimeException, not a StreamBaseException, so callers
				// that only catch StreamBaseException will not handle it.
				throw new RuntimeException("Capture fields for plugins are not supported at this time");
			}
		});
		// Called after the last register call so that registration is complete before the registry
		// is used.
		getDataType.finishedRegistering();
	}
}
