/*
 * Declares read access to one element of an XML configuration document: finding nested child
 * elements by a path of names, reading the values of "param" children as strings, booleans, ints,
 * longs or doubles, and copying or serializing the element. In ConfFileSubTag, the last entry of a
 * parameter path names the param and the earlier entries name nested elements. Lookups there lock
 * on the owning Document. Overloads taking a default return it when the value is empty. The
 * NoThrow variants also log the error and return the default when a StreamBaseException occurs.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.XmlParsingException;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.Xml.Flag;

import java.util.List;

import org.w3c.dom.Element;

public interface ConfTag
{
  public String getTagName();

  public Element getTag();
  
  public boolean hasModule(String... modulePath);

  /**
   * In ConfFileSubTag each path step must match a single child through Xml.onlyTag, and the result
   * is null as soon as a step finds none.
   */
  public ConfTag getModuleTag(Flag flag, String... modulePath) throws StreamBaseException;

  /**
   * In ConfFileSubTag every matching child is followed at each step, so the result holds all
   * elements reached at the end of the path.
   */
  public List<ConfTag> getModuleTags(Flag flag, String... modulePath) throws StreamBaseException;

  public List<ConfTag> getAllModuleTags(String name, Flag flag) throws StreamBaseException;

  public Element getClonedElement();

  /**
   * In ConfFileSubTag the whole document is copied and the copy's node at this element's XPath
   * location is returned.
   */
  public Element getWholeClonedElement() throws StreamBaseException;

  public String attribute(String name, Flag req) throws XmlParsingException;

  public String getParameter(Xml.Flag flag, String... path) throws StreamBaseException;

  public String getParameter(String default_value, String... path) throws StreamBaseException;

  public String getParameterNoThrow(String default_value, String... path);

  /**
   * Every param whose name equals the path's last entry is collected, so duplicate names yield
   * several values.
   */
  public List<String> getAllParameters(String... path) throws StreamBaseException;

  public List<Pair<String, String>> getAllParameters(Flag flag, String... path) throws StreamBaseException;

  public boolean getBooleanParameter(Xml.Flag flag, String... path) throws StreamBaseException;

  public boolean getBooleanParameterNoThrow(boolean default_value, String... path);

  public boolean getBooleanParameter(boolean defaultValue, String... path) throws StreamBaseException;

  public int getIntParameter(Xml.Flag flag, String... path) throws StreamBaseException;

  public int getIntParameterNoThrow(int default_value, String... path);

  public int getIntParameter(int default_value, String... path) throws StreamBaseException;

  public long getLongParameter(Xml.Flag flag, String... path) throws StreamBaseException;

  public long getLongParameterNoThrow(long default_value, String... path);

  public long getLongParameter(long default_value, String... path) throws StreamBaseException;

  public double getDoubleParameter(Xml.Flag flag, String... path) throws StreamBaseException;

  public double getDoubleParameter(double default_value, String... path) throws StreamBaseException;

  public double getDoubleParameterNoThrow(double default_value, String... path);

  public String serialize();
}
