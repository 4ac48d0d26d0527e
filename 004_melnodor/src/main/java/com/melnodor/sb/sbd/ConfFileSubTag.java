package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlInterpretationException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.Xml.Flag;
import com.melnodor.sb.util.XmlLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wraps one element of a configuration DOM. Every method that walks the tree holds the owning
 * Document's monitor, so all wrappers over one document serialize their reads on the same lock.
 */
class ConfFileSubTag
  implements ConfTag
{
  private Element tag;


  /**
   * Leaves tag null; setTag must be called before getTagName, attribute, serialize or the cloning
   * methods. Only hasModule, getAllModuleTags, getAllParameters(String...) and the parameter
   * readers tolerate a null tag.
   */
  ConfFileSubTag()
  {

  }

  ConfFileSubTag(Element tag)
  {
    this.tag = tag;
  }

  void setTag(Element tag)
  {
    this.tag = tag;
  }

  @Override
  public Element getTag()
  {
    return tag;
  }

  @Override
  public String getTagName()
  {
    return tag.getNodeName();
  }

  @Override
  public Element getClonedElement()
  {
    synchronized(tag.getOwnerDocument())
    {
      return (Element)Xml.copyNode(tag);
    }
  }

  @Override
  public Element getWholeClonedElement() throws StreamBaseException
  {
    // Copies the whole document from its root, then finds the counterpart of this element in the
    // copy, so the result keeps its ancestors and siblings.
    synchronized(tag.getOwnerDocument()) {
      Node clonedElement = Xml.copyNode(tag.getOwnerDocument().getDocumentElement());
      Document cloned = clonedElement.getOwnerDocument();
      // The copied root is owned by the copy's document but not yet attached to it; appending it
      // lets the XPath below, evaluated from the document, reach it.
      cloned.appendChild(clonedElement);
      String xpath = XmlLocation.forNode(tag).getXmlPath();
      try {
        // Yields null if the path of this element matches nothing in the copy.
        Node equivalentNode = (Node) Xml.getXPath().compile(xpath).evaluate(cloned, XPathConstants.NODE);
        return (Element) equivalentNode;
      } catch (XPathExpressionException e) {
        throw new StreamBaseException(e);
      }
    }
  }

  @Override
  public boolean hasModule(String... modulePath)
  {
    // Walks one child level per name; an empty modulePath returns true whenever tag is set.
    Element element = tag;
    if (element == null) {
      return false;
    }
    synchronized(element.getOwnerDocument()) {
      try {
        for (String module : modulePath) {
          element = Xml.onlyTag(element, module, Xml.NOT_REQUIRED);
          if (element == null) {
            return false;
          }
        }
      } catch (XmlInterpretationException e) {
        // An interpretation error from onlyTag is logged at debug level only and reported as an
        // absent module.
        Msg.debug(e);
        return false;
      }
      return element != null;
    }
  }

  @Override
  public String attribute(String name, Flag req) throws XmlParsingException
  {
    return Xml.attribute(tag, name, req);
  }

  @Override
  public ConfTag getModuleTag(Flag flag, String... modulePath) throws StreamBaseException
  {
    // An empty modulePath returns a new wrapper around this same element.
    return getModuleTag(flag, tag, modulePath);

  }

  @Override
  public List<ConfTag> getModuleTags(Flag flag, String... modulePath) throws StreamBaseException
  {
    return getModuleTags(flag, tag, modulePath);
  }


  @Override
  public String getParameter(Flag flag, String... path) throws StreamBaseException
  {
    return getParameter(flag, tag, path);
  }

   /**
   * Returns the named module parameter's value, or the default specified if not set.
   *
   * @param default_value Value to use if the named parameter is not set.
   * @param path Path to the named module parameter.
   * @return The specified parameter's value; the default specified if path doesn't exist.
   */
  @Override
  public String getParameter(String default_value, String... path) throws StreamBaseException
  {
    String value = getParameter(Xml.NOT_REQUIRED, tag, path);
    // A missing value and an empty string both yield default_value.
    return Util.isEmpty(value) ? default_value : value;
  }

  /**
   * Returns the named module parameter's value, or the default specified if not set, but throwing no exceptions.
   *
   * @param default_value Value to use if the named parameter is not set.
   * @param path Path to the named module parameter.
   * @return The specified parameter's value; the default specified if path doesn't exist.
   */
  @Override
  public String getParameterNoThrow(String default_value, String... path)
  {
    try {
      String value = getParameter(Xml.NOT_REQUIRED, tag, path);
      return Util.isEmpty(value) ? default_value : value;
    }
    catch (StreamBaseException e) {
      // Only the path and default are logged; the exception itself is dropped.
      Msg.error("Error reading " + Util.join(".", path) + ", using default \"" + default_value + "\"");
      return default_value;
    }
  }

  /**
   * @param path Path to the module whose parameters should be returned.
   * @return A list of (parameter name, parameter value) pairs for the given module.
   */
  @Override
  public List<Pair<String, String>> getAllParameters(Flag flag, String... path) throws StreamBaseException
  {
    // Here the whole path names the module, unlike getAllParameters(String...), where the last
    // name is the parameter.
    ConfTag confTags = getModuleTag(flag, path);
    if (confTags == null) {
      return Collections.emptyList();
    }
    ConfFileSubTag mod = (ConfFileSubTag) confTags;
    synchronized(mod.getTag().getOwnerDocument())
    {
      List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
      NodeList nodes = mod.getTag().getChildNodes();

      for (int i = 0; i < nodes.getLength(); ++i) {
        Node n = nodes.item(i);
        if (n.getNodeName().equals("param")) {
          // Every param child must have a non-empty name and a value attribute, or the whole call
          // throws; duplicate names are all kept, in document order.
          String key = Xml.attribute((Element)n, "name", Xml.NON_EMPTY);
          String value = Xml.attribute((Element)n, "value", Xml.REQUIRED);
          result.add(new Pair<String, String>(key, value));
        }
      }
      return result;
    }
  }

  /**
   * @param path Path to the module whose parameters should be returned.
   * @return A list of values for the given parameter.
   */
  @Override
  public List<String> getAllParameters(String... path) throws StreamBaseException
  {
    if (tag == null) {
      return Collections.emptyList();
    }

    synchronized(tag.getOwnerDocument())
    {
      // The leading names select the module and the last is the parameter name. For ("a", "b",
      // "p"), all values of params named p under a/b are returned in document order. A missing
      // module gives an empty list.
      ConfFileSubTag mod = (ConfFileSubTag) getModuleTag(Xml.NOT_REQUIRED, tag, Util.trimArrayEnd(1, path));
      List<String> results = new ArrayList<String>();
      if (mod != null) {
        String name = Util.last(path);
        NodeList nodes = mod.getTag().getChildNodes();

        for (int i = 0; i < nodes.getLength(); ++i) {
          Node n = nodes.item(i);
          if (n.getNodeName().equals("param")) {
            String pname = Xml.attribute((Element) n, "name", Xml.NON_EMPTY);
            if (pname.equals(name)) {
              results.add(Xml.attribute((Element) n, "value", Xml.REQUIRED));
            }
          }
        }
      }
      return results;
    }
  }

  @Override
  public boolean getBooleanParameter(Flag flag, String... path) throws StreamBaseException
  {
    String value = getParameter(flag, tag, path);
    // Empty or missing values read as false whatever the flag, while any other unrecognised text
    // throws.
    if (Util.isEmpty(value)) {
      return false;
    }
    else if (Util.isTrueString(value)) {
      return true;
    }
    else if (Util.isFalseString(value)) {
      return false;
    }
    else {
      throw new StreamBaseException(Msg.format(
        "Invalid boolean value for parameter {0}.{1}: {2}", tag.getTagName(), Util.join(".", path), value));
    }
  }

   /**
   * Returns the given boolean parameter's value, or the default value specified if not set.
   *
   * @param defaultValue Value to use if the given path is not set.
   * @param path Path to a module parameter.
   * @return The specified parameter's value; the default specified if path doesn't exist.
   */
  @Override
  public boolean getBooleanParameter(boolean defaultValue, String... path) throws StreamBaseException
  {
    String value = getParameter(Xml.NOT_REQUIRED, tag, path);
    if (Util.isEmpty(value)) {
      return defaultValue;
    }
    else if (Util.isTrueString(value)) {
      return true;
    }
    else if (Util.isFalseString(value)) {
      return false;
    }
    else {
      throw new StreamBaseException(Msg.format(
        "Invalid boolean value for parameter {0}.{1}: {2}", tag.getTagName(), Util.join(".", path), value));
    }
  }

  /**
   * Returns the given boolean parameter's value, or the default value specified if not set or value is invalid.
   *
   * @param default_value Value to use if the given path is not set or the value is invalid.
   * @param path Path to a module parameter.
   * @return The specified parameter's value; the default specified if path doesn't exist or is invalid.
   */
  @Override
  public boolean getBooleanParameterNoThrow(boolean default_value, String... path)
  {
    try {
      return getBooleanParameter(default_value, path);
    }
    catch (StreamBaseException e) {
      Msg.error("Error reading " + Util.join(".", path) + ", using default \"" + default_value + "\"");
      return default_value;
    }
  }

  @Override
  public int getIntParameter(Flag flag, String... path) throws StreamBaseException
  {
    String value = getParameter(flag, tag, path);
    // Only null maps to 0; an empty string reaches parseInt and is reported as an invalid value.
    if (value == null) {
      return 0;
    }
    try {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      Msg.debug(e);
      throw new StreamBaseException(Msg.format(
        "Invalid value for parameter {0}.{1}: {2}", tag.getTagName(), Util.join(".", path), e));
    }
  }

  /**
   * Returns the given integer parameter's value, or the default value specified if not set.
   *
   * @param default_value Value to use if the given path is not set.
   * @param path Path to a module parameter.
   * @return The specified parameter's value; the default specified if path doesn't exist.
   */
  @Override
  public int getIntParameter(int default_value, String... path) throws StreamBaseException
  {
    String value = getParameter(Xml.NOT_REQUIRED, tag, path);
    // Unlike the flag overload, an empty string here returns the default instead of failing to
    // parse.
    if (Util.isEmpty(value)) {
      return default_value;
    }
    try {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      Msg.debug(e);
      throw new StreamBaseException(Msg.format(
        "Invalid value for parameter {0}.{1}: {2}", tag.getTagName(), Util.join(".", path), e));
    }
  }

  /**
   * Returns the given integer parameter's value, or the default value specified if not set or invalid.
   *
   * @param default_value Value to use if the given path is not set or the value is invalid.
   * @param path Path to a module parameter.
   * @return The specified parameter's value; the default specified if path doesn't exist or is invalid.
   */
  @Override
  public int getIntParameterNoThrow(int default_value, String... path)
  {
    try {
      return getIntParameter(default_value, path);
    }
    catch (StreamBaseException e) {
      Msg.error("Error reading " + Util.join(".", path) + ", using default \"" + default_value + "\"");
      return default_value;
    }
  }

  @Override
  public long getLongParameter(Flag flag, String... path) throws StreamBaseException
  {
    String value = getParameter(flag, tag, path);
    // As in getIntParameter(Flag, ...), only null maps to 0 and an empty string fails parsing.
    if (value == null) {
      return 0;
    }
    try {
      return Long.parseLong(value);
    }
    catch (NumberFormatException e) {
      Msg.debug(e);
      throw new StreamBaseException(Msg.format(
        "Invalid value for parameter {0}.{1}: {2}", tag.getTagName(), Util.join(".", path), e));
    }
  }

  /**
   * Returns the given long parameter's value, or the default value specified if not set.
   *
   * @param default_value Value to use if the given path is not set.
   * @param path Path to a module parameter.
   * @return The specified parameter's value; the default specified if path doesn't exist.
   */
  @Override
  public long getLongParameter(long default_value, String... path) throws StreamBaseException
  {
    String value = getParameter(Xml.NOT_REQUIRED, tag, path);
    if (Util.isEmpty(value)) {
      return default_value;
    }
    try {
      return Long.parseLong(value);
    }
    catch (NumberFormatException e) {
      Msg.debug(e);
      throw new StreamBaseException(Msg.format(
        "Invalid value for parameter {0}.{1}: {2}", tag.getTagName(), Util.join(".", path), e));
    }
  }

  /**
   * Returns the given long parameter's value, or the default value specified if not set or invalid.
   *
   * @param default_value Value to use if the given path is not set or the value is invalid.
   * @param path Path to a module parameter.
   * @return The specified parameter's value; the default specified if path doesn't exist or is invalid.
   */
  @Override
  public long getLongParameterNoThrow(long default_value, String... path)
  {
    try {
      return getLongParameter(default_value, path);
    }
    catch (StreamBaseException e) {
      Msg.error("Error reading " + Util.join(".", path) + ", using default \"" + default_value + "\"");
      return default_value;
    }
  }

  @Override
  public double getDoubleParameter(Flag flag, String... path) throws StreamBaseException
  {
    String value = getParameter(flag, tag, path);
    // Only null maps to 0.0; an empty string fails parsing.
    if (value == null) {
      return 0;
    }
    try {
      return Double.parseDouble(value);
    }
    catch (NumberFormatException e) {
      Msg.debug(e);
      throw new StreamBaseException(Msg.format(
        "Invalid value for parameter {0}.{1}: {2}", tag.getTagName(), Util.join(".", path), e));
    }
  }

  /**
   * Returns the given double parameter's value, or the default value specified if not set.
   *
   * @param default_value Value to use if the given path is not set.
   * @param path Path to a module parameter.
   * @return The specified parameter's value; the default specified if path doesn't exist.
   */
  @Override
  public double getDoubleParameter(double default_value, String... path) throws StreamBaseException
  {
    String value = getParameter(Xml.NOT_REQUIRED, tag, path);
    if (Util.isEmpty(value)) {
      return default_value;
    }
    try {
      return Double.parseDouble(value);
    }
    catch (NumberFormatException e) {
      Msg.debug(e);
      throw new StreamBaseException(Msg.format("Invalid value for parameter {0}: {1}",
                                               Util.join(".", path), e));
    }
  }

  @Override
  public double getDoubleParameterNoThrow(double default_value, String... path)
  {
    try {
      return getDoubleParameter(default_value, path);
    }
    catch (StreamBaseException e) {
      Msg.error("Error reading " + Util.join(".", path) + ", using default \"" + default_value + "\"");
      return default_value;
    }
  }

  @Override
  public List<ConfTag> getAllModuleTags(String name, Flag flag) throws StreamBaseException
  {
    if (tag ==  null) {
      return Collections.emptyList();
    }
    synchronized(tag.getOwnerDocument())
    {
      List<ConfTag> tags = new ArrayList<ConfTag>();
      // One new wrapper per element that Xml.manyTags returns for name, in that order.
      for (Element e : Xml.manyTags(tag, name, flag)) {
        tags.add(new ConfFileSubTag(e));
      }
      return tags;
    }
  }

  @Override
  public String serialize() {
    return Xml.serialize(tag);
  }

  /**
   * The first param child whose name matches wins, and later duplicates are ignored. Every param
   * child scanned must have a non-empty name, and flag applies only to the value attribute.
   */
  private static String getParameter(Flag flag, Element parent, String param_name) throws StreamBaseException
  {
    if (parent == null) {
      return null;
    }
    synchronized(parent.getOwnerDocument())
    {
      NodeList nodes = parent.getChildNodes();
      for (int i = 0; i < nodes.getLength(); ++i) {
        Node node = nodes.item(i);
        if (node.getNodeName().equals("param") &&
                param_name.equals(Xml.attribute((Element)node, "name", Xml.NON_EMPTY)))
        {
          return Xml.attribute((Element)node, "value", flag);
        }
      }
      return null;
    }
  }

  /**
   * The last path element is the parameter name and the rest is the module path. For ("net",
   * "port"), param port of child net is read, and a one-element path reads from parent itself.
   * flag governs both the module lookup and the value; a missing param throws unless flag is
   * NOT_REQUIRED.
   */
  private static String getParameter(Flag flag, Element parent, String... path) throws StreamBaseException
  {
    if (parent == null) {
      return null;
    }
    synchronized(parent.getOwnerDocument())
    {
      ConfFileSubTag m = (ConfFileSubTag) getModuleTag(flag, parent, Util.trimArrayEnd(1, path));
      if (m != null) {
        String name = Util.last(path);
        String value = getParameter(flag, m.getTag(), name);
        if (value == null && flag != Xml.NOT_REQUIRED) {
          throw new StreamBaseException("Missing " + Util.quote(name) + " parameter in module " +
                                        Util.join(".", path));
        }
        return value;
      }
      return null;
    }
  }

  /**
   * Reassigns element while descending; one lock on the starting document covers the walk because
   * every descendant shares that document.
   */
  private static ConfTag getModuleTag(Flag flag, Element element, String... modulePath) throws StreamBaseException
  {
    if (element == null) {
      return null;
    }
    synchronized(element.getOwnerDocument())
    {
      for (String module : modulePath) {
        element = Xml.onlyTag(element, module, flag);
        if (element == null) {
          return null;
        }
      }
      return new ConfFileSubTag(element);
    }
  }

  private static List<ConfTag> getModuleTags(Flag flag, Element element, String... modulePath) throws StreamBaseException
  {
    List<ConfTag> tags =  new ArrayList<ConfTag>();
    if (element == null) {
      return tags;
    }
    synchronized(element.getOwnerDocument())
    {
      getModuleTags(tags, flag, element, 0, modulePath);
    }
    return tags;
  }

  /**
   * Depth-first expansion that follows every matching child at each level. If a has two b
   * children, each with one c, then ("b", "c") yields two tags. An index equal to the path length
   * adds the element itself.
   */
  private static void getModuleTags(List<ConfTag> tags, Flag flag, Element element, int index, String... modulePath)
    throws StreamBaseException
  {
    if (index < modulePath.length) {
      for (Element subElement : Xml.manyTags(element, modulePath[index], flag)) {
        getModuleTags(tags, flag, subElement, index + 1, modulePath);
      }
    }
    else {
      tags.add(new ConfFileSubTag(element));
    }
  }
}
