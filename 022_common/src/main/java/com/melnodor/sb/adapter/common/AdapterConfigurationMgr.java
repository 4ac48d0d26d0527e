/*
 * Wraps an XML adapter-configuration DOM as a tree of named sections and reads setting values from
 * it through XPath. init creates the XPath object that every Section shares, then builds the root
 * Section, whose constructor recurses over child "section" elements. Each Section uses its
 * manager's xpath, so init must run before any section is built. Settings are "setting" children
 * with "name" and "val" attributes. The getters return null or a caller default when a setting is
 * absent, blank, or an XPath call fails.
 */
package com.melnodor.sb.adapter.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdapterConfigurationMgr {
	public static class Section {
		protected final AdapterConfigurationMgr mgr;

		protected final Node node;

		public final List<Section> nestedSections;

		public final String name;

		public Section(AdapterConfigurationMgr mgr, Node node) throws StreamBaseException {
			this.mgr = mgr;
			this.node = node;
			nestedSections = new ArrayList<>();
			String nameVal = "";
			try {
				// A missing attribute evaluates to an empty string, so such a section gets the
				// name "" instead of failing; the exception only covers expression errors.
				nameVal = mgr.xpath.evaluate("@name", node);
			} catch(XPathExpressionException e1) {
				throw new StreamBaseException("Expected a 'name' attribute in node " + node.getNodeName());
			}
			name = nameVal;
			try {
				// Only direct child sections match, but the recursive constructor call below
				// builds the whole subtree eagerly.
				NodeList nlSections = (NodeList)mgr.xpath.evaluate("section", node, XPathConstants.NODESET);
				for(int i = 0; i < nlSections.getLength(); i++) {
					Node n = nlSections.item(i);
					nestedSections.add(new Section(mgr, n));

				}
			} catch(XPathExpressionException e) {
			}
		}

		/**
		 * Quotes a value as an XPath string literal so it cannot change the
		 * structure of the expression it is placed in.
		 */
		private static String toXPathLiteral(String value) {
			String s = String.valueOf(value);
			// For example, it's contains a single quote but no double quote, so it is wrapped in
			// double quotes.
			if(s.indexOf('\'') < 0) {return "'" + s + "'";}
			if(s.indexOf('"') < 0) {return "\"" + s + "\"";}
			// With both quote kinds, a'b"c splits into parts a and b"c, giving concat('a', "'",
			// 'b"c'); the -1 limit keeps a trailing empty part, so a closing single quote is not
			// lost.
			String[] parts = s.split("'", -1);
			StringBuilder sb = new StringBuilder("concat(");
			for(int i = 0; i < parts.length; i++) {
				if(i > 0) {sb.append(", \"'\", ");}
				sb.append('\'').append(parts[i]).append('\'');
			}
			sb.append(')');
			return sb.toString();
		}

		/**
		 * Gets a list of all sections with name {name}, compared ignoring case.
		 * @param name Name of the sections to match.
		 * @return An empty list if no sections match {name}, otherwise a non-empty list of sections with name {name}.
		 */
		public List<Section> getSections(String name) {
			List<Section> sections = new ArrayList<>();
			for(Section s : nestedSections) {
				// Matching ignores case, unlike setting lookups, and sections with the same name
				// are all returned in document order.
				if(s.name.equalsIgnoreCase(name)) {sections.add(s);}
			}
			return sections;
		}
		
		public Map<String, String> getKeyValueMap() {
			try {
				NodeList nodeList = (NodeList)mgr.xpath.evaluate("setting", this.node, XPathConstants.NODESET);
				// No settings yields null, not an empty map.
				if(nodeList == null || nodeList.getLength() == 0){return null;}
				Map<String, String> keyValuePair = new HashMap<String, String>();
				for(int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
					Node node = nodeList.item(nodeIndex);
					String key = mgr.xpath.evaluate("@name", node);
					String value = mgr.xpath.evaluate("@val", node);
					// Settings with blank names are skipped; a repeated name overwrites the
					// earlier value.
					if(key == null || Util.isEmpty(key.trim())){/*ignore*/}
					else{keyValuePair.put(key, value);}
				}
				
				return keyValuePair;
			}catch(XPathExpressionException e) {
				return null;
			}
		}
		
		public List<String> getValues() {
			try {
				NodeList nodeList = (NodeList)mgr.xpath.evaluate("setting", this.node, XPathConstants.NODESET);
				if(nodeList == null || nodeList.getLength() == 0){return null;}
				List<String> values = new ArrayList<>();
				for(int nodeIndex = 0; nodeIndex < nodeList.getLength(); nodeIndex++) {
					Node node = nodeList.item(nodeIndex);
					// A setting without a val attribute adds an empty string.
					String value = mgr.xpath.evaluate("@val", node);
					values.add(value);
				}
				return values;
			}catch(XPathExpressionException e) {
				return null;
			}
		}

		public String getValAsString(String settingName) {
			return getValAsString(settingName, true);
		}
		
		public String getValAsString(String settingName, boolean trimVal) {
			try {
				// The setting name match is case-sensitive, and only the first matching setting is
				// used.
				NodeList nl = (NodeList)mgr.xpath.evaluate("setting[@name=" + toXPathLiteral(settingName) + "]", node, XPathConstants.NODESET);
				if(nl == null || nl.getLength() == 0){return null;}
				Node n = nl.item(0);
				String val = mgr.xpath.evaluate("@val", n);
				if(trimVal){
					// A value of only spaces becomes null, so the overloads with defaults treat it
					// as absent.
					if(val == null || val.trim().isEmpty()){return null;}
					else{return val.trim();}
				}else{
					if(val == null || val.isEmpty()){return null;}
					else{return val;}
				}
			} catch(XPathExpressionException e) {
				return null;
			}
		}

		public String getValAsString(String path, String defaultVal) {
			return getValAsString(path, defaultVal, true);
		}
		
		public String getValAsString(String path, String defaultVal, boolean trimVal) {
			String val = getValAsString(path, trimVal);
			return (val != null) ? val : defaultVal;
		}

		public int getValAsInt(String path, int defaultVal) {
			try {
				String val = getValAsString(path,true);
				// A missing setting passes null, which parseInt rejects, so the default is
				// returned; " 12 " is trimmed and gives 12.
				return Integer.parseInt(val);
			} catch(Throwable t) {
				return defaultVal;
			}
		}

		public boolean getValAsBool(String path) {
			return getValAsBool(path, false);
		}
		
		public boolean getValAsBool(String path, boolean defaultVal) {
			String val = getValAsString(path, true);
			// parseBoolean gives true only for "true" in any case; any other present text gives
			// false, not the default.
			if(val != null) {return Boolean.parseBoolean(val);}
			return defaultVal;
		}
		
		public List<String> getSectionsValuesAsStringList(String settingName){
			try {
				NodeList nl = (NodeList)mgr.xpath.evaluate("setting[@name=" + toXPathLiteral(settingName) + "]", node, XPathConstants.NODESET);
				if(nl == null || nl.getLength() == 0){return null;}
				List<String> values = new ArrayList<>();
				
				for(int x = 0; x < nl.getLength(); x++) {
					Node n = nl.item(x);
					String val = mgr.xpath.evaluate("@val", n);
					// Unlike getValAsString, this collects every matching setting, trimmed,
					// including empty values.
					values.add(val.trim());
				}
				
				return values;
			} catch(XPathExpressionException e) {
				return null;
			}
		}
	}
	
	protected XPath xpath = null;

	protected Section root = null;

	public Section init(NodeList nodes) throws StreamBaseException {
		if(nodes == null || nodes.getLength() < 1) {throw new StreamBaseException("Expected at least one <adapter-configuration> node defined");}
		// Only the first node is used; any further nodes are ignored.
		return init(nodes.item(0));
	}

	public Section init(Node node) throws StreamBaseException {
		XPathFactory factory = XPathFactory.newInstance();
		// Each init call replaces the shared xpath and the root, so sections made earlier now use
		// the new xpath through the manager.
		xpath = factory.newXPath();
		root = new Section(this, node);
		return root;
	}
}
