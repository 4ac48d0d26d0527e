/*
 * Stand-in for a WITSML Store server (the WITSML Store API, versions 1.3.1.1 and 1.4.1.1, SOAP over HTTP) for the
 * WITSML operators (074_witsml): an HTTP listener on 127.0.0.1 answering WMLS_GetFromStore, WMLS_AddToStore,
 * WMLS_UpdateInStore, WMLS_DeleteFromStore and WMLS_GetCap. Data objects (wells, wellbores, logs, trajectories or
 * any other type) are kept in memory by type and by their uid, uidWell and uidWellbore; HTTP Basic authentication
 * is checked when the stand-in has a user.
 */
package com.melnodor.sb.stubs.witsml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Serves an in-memory WITSML object store over SOAP on the loopback interface. Handle checks
 * credentials, parses the envelope and, holding the instance lock, hands the four object calls to
 * store, which reads and changes the shared map of objects. The public add, get and count methods
 * let a caller fill and inspect that same map directly.
 */
public final class WitsmlStoreStandIn implements Closeable {

	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String MESSAGE_NS = "http://www.witsml.org/message/120";
	private static final String API_NS = "http://www.witsml.org/api/121";
	private static final String[] KEY_ATTRIBUTES = { "uidWell", "uidWellbore", "uid" };
	private static final String[] OBJECT_TYPES = { "well", "wellbore", "log", "trajectory" };

	/** Result codes of the Store API. */
	public static final int SUCCESS = 1, UID_EXISTS = -405, MISSING_UID = -406, NOT_WELL_FORMED = -409,
			NO_SUCH_OBJECT = -433;

	private final String user, password;
	/** Stored objects by type and key (uidWell|uidWellbore|uid), each the only child of a document of its own. */
	private final Map<String, Element> objects = new LinkedHashMap<>();
	private HttpServer server;

	/** A store that any client may call. */
	public WitsmlStoreStandIn() {
		this(null, null);
	}

	/** A store whose clients must give this user and password (HTTP Basic). */
	public WitsmlStoreStandIn(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/** Listens on 127.0.0.1 on a free port (see {@link #getURI()}). */
	public synchronized WitsmlStoreStandIn start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/witsml/store", this::handle);
		server.start();
		return this;
	}

	/** The service URI of the store. */
	public String getURI() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/witsml/store";
	}

	@Override
	public synchronized void close() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Adds the objects of a plural document (e.g. {@code <wells><well uid="w1">...</well></wells>}). */
	public synchronized void add(String xml) throws Exception {
		for (Element e : children(parse(xml).getDocumentElement(), null)) {
			put(e);
		}
	}

	/** The stored object of that type and uid (under any parent), as XML text, or null. */
	public synchronized String get(String type, String uid) throws Exception {
		for (Map.Entry<String, Element> e : objects.entrySet()) {
			if (e.getKey().startsWith(type + "|") && e.getKey().endsWith("|" + uid)) {
				return write(e.getValue());
			}
		}
		return null;
	}

	/** The number of stored objects of the type. */
	public synchronized int count(String type) {
		int n = 0;
		for (String key : objects.keySet()) {
			if (key.startsWith(type + "|")) {
				n++;
			}
		}
		return n;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (user != null) {
				String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password)
						.getBytes(StandardCharsets.UTF_8));
				if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"WITSML Store\"");
					reply(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			Element operation;
			try {
				Document request = builder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
				Element body = children(request.getDocumentElement(), "Body").get(0);
				operation = children(body, null).get(0);
			} catch (Exception e) {
				reply(exchange, 500, "text/xml; charset=utf-8", fault("Client", "Not a SOAP request: " + e.getMessage()));
				return;
			}
			String name = operation.getLocalName();
			byte[] response;
			synchronized (this) {
				switch (name) {
					case "WMLS_GetCap":
						// GetCap here always describes API version 1.3.1 and ignores OptionsIn,
						// while a Store answers for the dataVersion that OptionsIn asks for.
						response = response(name, SUCCESS, "CapabilitiesOut", capabilities(), "");
						break;
					case "WMLS_GetFromStore":
					case "WMLS_AddToStore":
					case "WMLS_UpdateInStore":
					case "WMLS_DeleteFromStore":
						// Only WMLtypeIn and the template are read; OptionsIn and CapabilitiesIn
						// are ignored, though a Store reads them.
						response = store(name, param(operation, "WMLtypeIn"),
								param(operation, name.equals("WMLS_GetFromStore") || name.equals("WMLS_DeleteFromStore")
										? "QueryIn" : "XMLin"));
						break;
					default:
						reply(exchange, 500, "text/xml; charset=utf-8", fault("Client", "Unknown operation " + name));
						return;
				}
			}
			reply(exchange, 200, "text/xml; charset=utf-8", response);
		} catch (Exception e) {
			reply(exchange, 500, "text/xml; charset=utf-8", fault("Server", String.valueOf(e)));
		}
	}

	/** One store call on the objects of the type the template names. */
	private byte[] store(String operation, String type, String template) throws Exception {
		Element root;
		try {
			// The template is only checked for being well-formed XML, not validated against the
			// WITSML schema as a Store does.
			root = parse(template).getDocumentElement();
		} catch (Exception e) {
			return response(operation, NOT_WELL_FORMED, "XMLout", "", "The input template is not well-formed: " + e.getMessage());
		}
		List<Element> given = children(root, type);
		if (operation.equals("WMLS_GetFromStore")) {
			Document out = builder().newDocument();
			Element result = (Element) out.appendChild(out.createElementNS(root.getNamespaceURI(), root.getTagName()));
			if (root.hasAttribute("version")) {
				result.setAttribute("version", root.getAttribute("version"));
			}
			for (Element query : given) {
				for (Element stored : objects.values()) {
					// Objects are selected only by the uidWell, uidWellbore and uid attributes,
					// and each match is returned whole. A Store also uses the query's elements as
					// criteria and as the list of fields to return.
					if (stored.getLocalName().equals(type) && matches(query, stored)) {
						result.appendChild(out.importNode(stored, true));
					}
				}
			}
			return response(operation, SUCCESS, "XMLout", write(result), "");
		}
		for (Element object : given) {
			if (object.getAttribute("uid").isEmpty()) {
				return response(operation, MISSING_UID, null, null, "The data object has no uid");
			}
			Element stored = objects.get(key(object));
			if (operation.equals("WMLS_AddToStore")) {
				if (stored != null) {
					return response(operation, UID_EXISTS, null, null,
							"A " + type + " with uid '" + object.getAttribute("uid") + "' already exists");
				}
				continue;
			}
			if (stored == null) {
				return response(operation, NO_SUCH_OBJECT, null, null,
						"No " + type + " with uid '" + object.getAttribute("uid") + "' exists");
			}
		}
		for (Element object : given) {
			Element stored = objects.get(key(object));
			if (operation.equals("WMLS_AddToStore")) {
				put(object);
			} else if (operation.equals("WMLS_UpdateInStore")) {
				// attributes and elements of the update replace those of the stored object
				for (int i = 0; i < object.getAttributes().getLength(); i++) {
					Node a = object.getAttributes().item(i);
					if (!"xmlns".equals(a.getPrefix()) && !"xmlns".equals(a.getNodeName())) {
						stored.setAttribute(a.getNodeName(), a.getNodeValue());
					}
				}
				// Each named child element replaces the stored elements of that name whole,
				// whereas a Store merges the update into nested elements.
				List<Element> parts = children(object, null);
				for (Element part : parts) {
					removeChildren(stored, part.getLocalName());
				}
				for (Element part : parts) {
					stored.appendChild(stored.getOwnerDocument().importNode(part, true));
				}
			} else {
				// elements named in the query are deleted from the object, else the object itself
				List<Element> parts = children(object, null);
				if (parts.isEmpty()) {
					objects.remove(key(object));
				}
				for (Element part : parts) {
					removeChildren(stored, part.getLocalName());
				}
			}
		}
		return response(operation, SUCCESS, null, null, "");
	}

	private static boolean matches(Element query, Element stored) {
		for (String a : KEY_ATTRIBUTES) {
			String value = query.getAttribute(a);
			if (!value.isEmpty() && !value.equals(stored.getAttribute(a))) {
				return false;
			}
		}
		return true;
	}

	private void put(Element object) throws Exception {
		Document own = builder().newDocument();
		own.appendChild(own.importNode(object, true));
		objects.put(key(object), own.getDocumentElement());
	}

	private static String key(Element object) {
		StringBuilder key = new StringBuilder(object.getLocalName());
		for (String a : KEY_ATTRIBUTES) {
			key.append('|').append(object.getAttribute(a));
		}
		return key.toString();
	}

	private static void removeChildren(Element parent, String localName) {
		for (Element e : children(parent, localName)) {
			parent.removeChild(e);
		}
	}

	private static String capabilities() throws Exception {
		Document d = builder().newDocument();
		Element servers = (Element) d.appendChild(d.createElementNS(API_NS, "capServers"));
		servers.setAttribute("version", "1.3.1");
		Element server = child(servers, "capServer", null);
		server.setAttribute("apiVers", "1.3.1");
		Element contact = child(server, "contact", null);
		child(contact, "name", "WITSML store stand-in");
		child(contact, "email", "witsml@localhost");
		child(server, "description", "In-memory WITSML store on the loopback interface");
		child(server, "name", "WITSML store stand-in");
		child(server, "vendor", "stand-in");
		child(server, "version", "1.0");
		child(server, "schemaVersion", "1.3.1.1,1.4.1.1");
		for (String f : new String[] { "WMLS_GetFromStore", "WMLS_AddToStore", "WMLS_UpdateInStore", "WMLS_DeleteFromStore" }) {
			Element function = child(server, "function", null);
			function.setAttribute("name", f);
			for (String type : OBJECT_TYPES) {
				child(function, "dataObject", type);
			}
		}
		child(server, "function", null).setAttribute("name", "WMLS_GetCap");
		return write(servers);
	}

	private static Element child(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), name);
		if (text != null) {
			e.setTextContent(text);
		}
		parent.appendChild(e);
		return e;
	}

	/** The SOAP response of an operation: result code, the named output (if any) and the supplementary message. */
	private static byte[] response(String operation, int result, String outName, String out, String message) throws Exception {
		Document d = envelope();
		Element body = (Element) d.getDocumentElement().getFirstChild();
		Element response = (Element) body.appendChild(d.createElementNS(MESSAGE_NS, "ns:" + operation + "Response"));
		response.appendChild(d.createElement("Result")).setTextContent(String.valueOf(result));
		if (outName != null) {
			response.appendChild(d.createElement(outName)).setTextContent(out);
		}
		response.appendChild(d.createElement("SuppMsgOut")).setTextContent(message);
		return write(d.getDocumentElement()).getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] fault(String code, String message) {
		try {
			Document d = envelope();
			Element body = (Element) d.getDocumentElement().getFirstChild();
			Element fault = (Element) body.appendChild(d.createElementNS(SOAP_ENV, "SOAP-ENV:Fault"));
			fault.appendChild(d.createElement("faultcode")).setTextContent("SOAP-ENV:" + code);
			fault.appendChild(d.createElement("faultstring")).setTextContent(message);
			return write(d.getDocumentElement()).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Document envelope() throws Exception {
		Document d = builder().newDocument();
		Element envelope = (Element) d.appendChild(d.createElementNS(SOAP_ENV, "SOAP-ENV:Envelope"));
		envelope.appendChild(d.createElementNS(SOAP_ENV, "SOAP-ENV:Body"));
		return d;
	}

	private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The text of the operation's parameter of that name, or "". */
	private static String param(Element operation, String name) {
		List<Element> l = children(operation, name);
		return l.isEmpty() ? "" : l.get(0).getTextContent();
	}

	/** The element children (of that local name, or all). */
	private static List<Element> children(Element parent, String localName) {
		List<Element> l = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				l.add((Element) n);
			}
		}
		return l;
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder();
	}

	private static Document parse(String xml) throws Exception {
		return builder().parse(new InputSource(new StringReader(xml)));
	}

	private static String write(Element e) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		t.transform(new DOMSource(e), new StreamResult(out));
		return out.toString();
	}
}
