/*
 * Drives LDAP.sbapp in the embedded server against an in-memory directory on a loopback port,
 * checking each operation's result tuples and status tuples. The directory and the server start
 * once for the class. Before each test the directory is emptied and refilled with the same four
 * entries, the containers start, and a Connect command opens the pool, whose two status tuples
 * must both arrive. After each test the containers stop, so every test starts connected to the
 * same data. Helpers build command, server and attribute tuples from the enqueuers' own schemas
 * and wait on status streams by their Status field.
 */
package com.melnodor.sb.adapter.ldap.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.unittest.Dequeuer;
import com.melnodor.sb.unittest.ObjectArrayTupleMaker;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.PLAINBindRequest;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * LDAP.sbapp against UnboundID's in-memory directory server on loopback: pooled connections opened and closed on
 * command, search, get entry, compare, add, modify, modify DN and delete through the shared connection, and the
 * errors each reports; a connection to the host its hostsAndPorts table names, read into the fields of a named
 * schema; typecheck errors.
 */
public class LDAPTest {
    /**
     * Root folder handed to TestApps for every application it loads; the rule removes it after the
     * class.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    /**
     * Parent of every person entry; each DN the tests use is a uid RDN placed in front of it.
     */
    private static final String PEOPLE = "ou=people,dc=example,dc=com";
    private static InMemoryDirectoryServer ldap;
    private static SBServerManager server;

    @BeforeClass
    public static void startServers() throws Exception {
        // The directory's base is dc=example,dc=com, and it also accepts a bind as cn=Directory
        // Manager with password secret.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // Port 0 lets the system pick a free port; getListenPort gives the real one once listening
        // has started.
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        server = ServerManagerFactory.getEmbeddedServer();
        server.startServer();
        // The application goes into container default with its PORT placeholder given the
        // directory's listening port.
        TestApps.load(server, "LDAP.sbapp", dir.getRoot(), "default", "PORT", ldap.getListenPort());
    }

    @AfterClass
    public static void stopServers() throws Exception {
        if (server != null) {
            server.shutdownServer();
        }
        // true also closes the client connections still open.
        ldap.shutDown(true);
    }

    @Before
    public void startContainers() throws Exception {
        // clear removes every entry, the base included, so the base and the ou entry are added
        // again before ann and bob.
        ldap.clear();
        ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        ldap.add("dn: " + PEOPLE, "objectClass: top", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=ann," + PEOPLE, "objectClass: top", "objectClass: inetOrgPerson", "uid: ann", "cn: Ann Lee",
                "sn: Lee", "mail: ann@example.com");
        ldap.add("dn: uid=bob," + PEOPLE, "objectClass: top", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob Ray",
                "sn: Ray", "mail: bob@example.com");
        // The containers start only after the data is in place, and Connect is sent after they
        // start, so the pool opens against the refilled directory.
        server.startContainers();
        control("Control", "Connect", ldap.getListenPort());
        // Both statuses, in either order, must arrive before a test runs, so every test begins
        // with the pool open.
        awaitAll("ConnStatus", "Connection Created", "Connection Pool Created");
    }

    @After
    public void stopContainers() throws Exception {
        // The next @Before starts them again and sends a fresh Connect.
        server.stopContainers();
    }

    /** Skips the tuples of a stream until one of this Status comes. */
    private static Tuple await(String stream, String status) throws Exception {
        // Gives up after 10 seconds, checked between dequeues of up to 500 ms. Each tuple with
        // another Status is consumed and dropped, so a later await cannot see it.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Tuple t : server.getDequeuer(stream).dequeue(1, 500, TimeUnit.MILLISECONDS)) {
                if (status.equals(t.getString("Status"))) {
                    return t;
                }
            }
        }
        throw new AssertionError("no " + status + " on " + stream);
    }

    /** Collects the tuples of a stream until one of each of these Status values has come, in any order. */
    private static Map<String, Tuple> awaitAll(String stream, String... statuses) throws Exception {
        Map<String, Tuple> found = new HashMap<>();
        long end = System.currentTimeMillis() + 10000;
        // Stops once each status has a tuple or 10 seconds pass; a Status seen twice keeps its
        // latest tuple and still counts once.
        while (found.size() < statuses.length && System.currentTimeMillis() < end) {
            for (Tuple t : server.getDequeuer(stream).dequeue(1, 500, TimeUnit.MILLISECONDS)) {
                if (Arrays.asList(statuses).contains(t.getString("Status"))) {
                    found.put(t.getString("Status"), t);
                }
            }
        }
        // On timeout the message lists the statuses that did arrive.
        assertEquals(found.keySet().toString(), statuses.length, found.size());
        return found;
    }

    /** The Info name/value pairs of a status tuple. */
    private static Map<String, String> info(Tuple status) throws Exception {
        Map<String, String> info = new HashMap<>();
        for (Object item : status.getList("Info")) {
            Tuple pair = (Tuple) item;
            // A name whose Value is null maps to null, so only containsKey tells it from a missing
            // name.
            info.put(pair.getString("Name"), pair.isNull("Value") ? null : pair.getString("Value"));
        }
        return info;
    }

    private static void control(String stream, String command, int port) throws Exception {
        // The server tuple's schema is read from the target stream, so the same helper serves
        // Control and BadControl.
        Schema serverSchema = server.getEnqueuer(stream).getSchema().getField("Servers").getElementType().getSchema();
        Tuple host = serverSchema.createTuple();
        host.setString("Host", "127.0.0.1");
        host.setInt("Port", port);
        // Port 0 sends a null server list instead of a one-host list; Disconnect and Reconnect are
        // sent that way, and so is the BadControl case that expects the missing list error.
        server.getEnqueuer(stream).enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { command, port == 0 ? null : Arrays.asList(host) });
    }

    private static Tuple attribute(String stream, String name, String type, String... values) throws Exception {
        // As in control, the attribute schema comes from the target enqueuer, so Add and Modify
        // each get tuples of their own schema.
        Schema schema = server.getEnqueuer(stream).getSchema().getField("Attributes").getElementType().getSchema();
        Tuple t = schema.createTuple();
        t.setString("Name", name);
        // Add passes null and leaves ModificationType unset; Modify passes add or replace.
        if (type != null) {
            t.setString("ModificationType", type);
        }
        t.setList("Values", Arrays.asList(values));
        return t;
    }

    private static Map<String, List<String>> values(Tuple result) throws Exception {
        Map<String, List<String>> values = new HashMap<>();
        for (Object item : result.getList("AttributeNameValues")) {
            // A name that repeats keeps its last list.
            values.put(((Tuple) item).getString("Name"), ((Tuple) item).<String>getList("Values"));
        }
        return values;
    }

    @Test
    public void connectionsOpenAndCloseOnCommand() throws Exception {
        // Disconnect carries no server list; the closed status reports POOL_CLOSED and the port
        // the pool served.
        control("Control", "Disconnect", 0);
        Map<String, String> closed = info(await("ConnStatus", "Disconnected"));
        assertEquals("POOL_CLOSED", closed.get("DisconnectType"));
        assertEquals("" + ldap.getListenPort(), closed.get("Port"));
        server.getEnqueuer("GetEntry").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "uid=ann," + PEOPLE });
        // With the pool closed, a read reports Not Connected.
        assertEquals("Not Connected", info(await("ReadStatus", "Get Entry Error")).get("Error"));

        // Lowercase connect is accepted, while Reconnect below is not, and its status lists the
        // two valid commands.
        control("Control", "connect", ldap.getListenPort());
        Map<String, Tuple> opened = awaitAll("ConnStatus", "Connection Created", "Connection Pool Created");
        assertEquals("127.0.0.1", info(opened.get("Connection Created")).get("Host"));
        control("Control", "Reconnect", 0);
        assertEquals("Connect,Disconnect", info(await("ConnStatus", "Invalid Command")).get("ValidCommands"));

        // BadControl is a second connection adapter in the application; its connect comes back
        // with result code 49, LDAP's invalidCredentials.
        control("BadControl", "Connect", ldap.getListenPort());
        Map<String, String> refused = info(await("ConnStatus", "Connection Pool Creation Failed"));
        assertEquals("49", refused.get("ResultCode"));
        // Without a server list the failure carries an Error text, not a result code.
        control("BadControl", "Connect", 0);
        assertEquals("A server list is required", info(await("ConnStatus", "Connection Pool Creation Failed")).get("Error"));
    }

    @Test
    public void searchReturnsAnEntryEachThenAnEmptyEnd() throws Exception {
        // A null first field uses the shared connection, and only mail is asked for.
        server.getEnqueuer("Search").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { null, PEOPLE, "sub", "(objectClass=inetOrgPerson)", Arrays.asList("mail") });
        // Two matching entries, then a closing tuple with a null SearchResult.
        List<Tuple> results = server.getDequeuer("SearchResults").dequeue(3, 10, TimeUnit.SECONDS);
        assertEquals(3, results.size());
        Map<String, String> mails = new HashMap<>();
        // The two entries may come in either order, so the mails are keyed by DN.
        for (Tuple t : results.subList(0, 2)) {
            Tuple entry = t.getTuple("SearchResult");
            assertEquals("(objectClass=inetOrgPerson)", t.getTuple("Search").getString("Filter"));
            Map<String, List<String>> values = values(entry);
            // Only the requested attribute comes back, so each entry has exactly one name.
            assertEquals(values.toString(), 1, values.size());
            mails.put(entry.getString("DN"), values.get("mail").get(0));
        }
        assertEquals("ann@example.com", mails.get("uid=ann," + PEOPLE));
        assertEquals("bob@example.com", mails.get("uid=bob," + PEOPLE));
        assertTrue(results.get(2).isNull("SearchResult"));

        // an unknown connection adapter named in the tuple
        server.getEnqueuer("Search").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { "Nowhere", PEOPLE, "sub", "(uid=*)", null });
        assertEquals("Invalid LDAP Connection adapter specified: Nowhere",
                info(await("ReadStatus", "Search Error")).get("Error"));
        // a malformed filter
        server.getEnqueuer("Search").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { null, PEOPLE, "sub", "(uid=", null });
        // 87 is LDAP's filterError result code for the unclosed filter.
        assertEquals("87", info(await("ReadStatus", "Search Error")).get("ResultCode"));
    }

    @Test
    public void getEntryAndCompare() throws Exception {
        server.getEnqueuer("GetEntry").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { "uid=bob," + PEOPLE }, new Object[] { "uid=nobody," + PEOPLE });
        // The results come in input order here; a DN with no entry still yields a tuple, with a
        // null SearchResult and the requested DN echoed in Entry.
        List<Tuple> entries = server.getDequeuer("Entries").dequeue(2, 10, TimeUnit.SECONDS);
        assertEquals(2, entries.size());
        Tuple bob = entries.get(0).getTuple("SearchResult");
        assertEquals("uid=bob," + PEOPLE, bob.getString("DN"));
        assertEquals(Arrays.asList("Bob Ray"), values(bob).get("cn"));
        assertTrue(entries.get(1).isNull("SearchResult"));
        assertEquals("uid=nobody," + PEOPLE, entries.get(1).getTuple("Entry").getString("DN"));

        server.getEnqueuer("Compare").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { "uid=ann," + PEOPLE, "mail", "ann@example.com" },
                new Object[] { "uid=ann," + PEOPLE, "mail", "bob@example.com" });
        List<Tuple> compares = server.getDequeuer("Compares").dequeue(2, 10, TimeUnit.SECONDS);
        // Each compare yields one tuple whose CompareMatched says whether the entry holds that
        // value.
        assertTrue(compares.get(0).getBoolean("CompareMatched"));
        assertFalse(compares.get(1).getBoolean("CompareMatched"));
        server.getEnqueuer("Compare").enqueue(ObjectArrayTupleMaker.MAKER,
                new Object[] { "uid=ann," + PEOPLE, "mail", null });
        // A missing AssertionValue gives one message that names all three required fields.
        assertEquals("Fields DN,AttributeName,AssertionValue must have a value",
                info(await("ReadStatus", "Compare Error")).get("Error"));
    }

    @Test
    public void entriesAreAddedModifiedRenamedAndDeleted() throws Exception {
        String cat = "uid=cat," + PEOPLE;
        // Add takes the DN and a list of attributes with no ModificationType; cn is then read
        // straight from the in-memory directory.
        server.getEnqueuer("Add").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { cat, Arrays.asList(
                attribute("Add", "objectClass", null, "top", "inetOrgPerson"), attribute("Add", "uid", null, "cat"),
                attribute("Add", "cn", null, "Cat Poe"), attribute("Add", "sn", null, "Poe")) });
        assertEquals("0", info(await("EditStatus", "Add Complete")).get("ResultCode"));
        assertEquals("Cat Poe", ldap.getEntry(cat).getAttributeValue("cn"));

        // Modify takes one change per attribute: add a mail value and replace cn.
        server.getEnqueuer("Modify").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { cat, Arrays.asList(
                attribute("Modify", "mail", "add", "cat@example.com"), attribute("Modify", "cn", "replace", "Cat Roe")) });
        await("EditStatus", "Modify Complete");
        Entry modified = ldap.getEntry(cat);
        assertEquals("cat@example.com", modified.getAttributeValue("mail"));
        assertEquals("Cat Roe", modified.getAttributeValue("cn"));

        // ModifyDN gets the old DN, the new RDN uid=kit, true and null; the entry ends up as
        // uid=kit under the same ou, and the old DN is gone.
        server.getEnqueuer("ModifyDN").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { cat, "uid=kit", true, null });
        await("EditStatus", "ModifyDN Complete");
        assertNull(ldap.getEntry(cat));
        assertNotNull(ldap.getEntry("uid=kit," + PEOPLE));

        server.getEnqueuer("Delete").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "uid=kit," + PEOPLE });
        await("EditStatus", "Delete Complete");
        assertNull(ldap.getEntry("uid=kit," + PEOPLE));
    }

    @Test
    public void editsTheServerRefusesAreErrors() throws Exception {
        server.getEnqueuer("Add").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "uid=ann," + PEOPLE,
                new ArrayList<Tuple>(Arrays.asList(attribute("Add", "objectClass", null, "top", "inetOrgPerson"),
                        attribute("Add", "uid", null, "ann"), attribute("Add", "cn", null, "A"),
                        attribute("Add", "sn", null, "A"))) });
        // ann already exists from the @Before data, so the add fails with 68, LDAP's
        // entryAlreadyExists.
        assertEquals("68", info(await("EditStatus", "Add Error")).get("ResultCode"));
        server.getEnqueuer("Delete").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "uid=nobody," + PEOPLE });
        // Deleting an absent DN fails with 32, LDAP's noSuchObject.
        assertEquals("32", info(await("EditStatus", "Delete Error")).get("ResultCode"));
        server.getEnqueuer("Add").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { null, null });
        // A null DN gives an Error text that names the field.
        assertEquals("The 'DN' field must have a value", info(await("EditStatus", "Add Error")).get("Error"));
    }

    @Test
    public void entriesOfTheConfiguredHostFillTheFieldsOfTheNamedSchema() throws Exception {
        // The entry's attributes land in a nested Attributes tuple typed by the named schema: cn
        // as one string, mail as a list.
        Dequeuer typed = server.getDequeuer("TypedEntries");
        server.getEnqueuer("TypedGetEntry").enqueue(ObjectArrayTupleMaker.MAKER, new Object[] { "uid=ann," + PEOPLE });
        List<Tuple> entries = typed.dequeue(1, 10, TimeUnit.SECONDS);
        assertEquals(1, entries.size());
        Tuple ann = entries.get(0).getTuple("SearchResult");
        assertEquals("Ann Lee", ann.getTuple("Attributes").getString("cn"));
        assertEquals(Arrays.asList("ann@example.com"), ann.getTuple("Attributes").getList("mail"));
        // with typed fields there is no name/value list unless asked for
        assertFalse(ann.getSchema().hasField("AttributeNameValues"));
    }

    @Test
    public void aSaslOptionTheAuthTupleLeavesNullIsTheProperty() throws Exception {
        // Built directly with no server; getBindRequest only turns a control tuple into a bind
        // request.
        LDAPConnection connection = new LDAPConnection();
        // The property is the fallback: the Auth tuple sets the type and the password but leaves
        // the auth ID null.
        connection.setSaslAuthID("dn:cn=Directory Manager");
        Tuple command = connection.createControlSchema("").createTuple();
        Tuple auth = command.getSchema().getField("Auth").getSchema().createTuple();
        auth.setString("AuthType", "PLAIN");
        auth.setString("Password", "secret");
        command.setTuple("Auth", auth);
        assertEquals("dn:cn=Directory Manager",
                ((PLAINBindRequest) connection.getBindRequest(command)).getAuthenticationID());
    }

    @Test
    public void badPropertiesAndSchemasFailTypecheck() throws Exception {
        // A minimal valid Search schema; each call below changes one part of it and expects a
        // typecheck message.
        String search = "<field name=\"BaseDN\" type=\"string\"/><field name=\"Filter\" type=\"string\"/>";
        assertTrue(loadOneFails("timeout", search, "<param name=\"connectTimeoutMS\" value=\"-1\"/>", "", "")
                .contains("The Connect Timeout MS must be greater than or equal to 0"));
        // Leaving out Filter must fail with a message that names it.
        String noFilter = loadOneFails("nofilter", "<field name=\"BaseDN\" type=\"string\"/>", "", "", "");
        assertTrue(noFilter, noFilter.contains("Filter"));
        // Setting hostsAndPorts.0.1 to ldap, not a number, gives the port error.
        assertTrue(loadOneFails("port", search, "<param name=\"hostsAndPorts.0.0\" value=\"127.0.0.1\"/>"
                + "<param name=\"hostsAndPorts.0.1\" value=\"ldap\"/>", "", "")
                .contains("Port must have a valid numeric value"));
        // A named schema P whose field t is a nested tuple, given as attributeSchema, is rejected
        // for t's type.
        String nested = loadOneFails("nested", search, "", "<named-schemas><schema name=\"P\"><field name=\"t\" "
                + "type=\"tuple\"><schema><field name=\"x\" type=\"int\"/></schema></field></schema></named-schemas>",
                "<param name=\"attributeSchema\" value=\"P\"/>");
        assertTrue(nested, nested.contains("Field t must have a valid datatype"));
    }

    /**
     * Loads LDAPOne.sbapp into its own container with FIELDS, PARAMS, SCHEMAS and READPARAMS
     * filled from the arguments, and returns the failure message TestApps.loadFails gives back.
     */
    private static String loadOneFails(String container, String fields, String params, String schemas,
            String readParams) throws Exception {
        return TestApps.loadFails(server, "LDAPOne.sbapp", dir.getRoot(), container, "FIELDS", fields, "PARAMS",
                params, "SCHEMAS", schemas, "READPARAMS", readParams);
    }
}
