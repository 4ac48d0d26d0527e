/*
 * Runs JDBC statements from applications against an in-memory H2 database, which the tests also
 * open directly through DriverManager to create tables and count rows. conf supplies a server
 * configuration whose data source db uses the same URI, so the application and the test reach one
 * database. Each test drops and recreates its table first.
 */
package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.sbd.SBDConf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * JDBC queries (APPLY JDBC, and EventFlow jdbc boxes in jdbc.sbapp) against a data source of the
 * server configuration: an embedded H2 database in memory. Statements take their values from the
 * input tuple's fields.
 */
public class JdbcTest extends AppTester {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
     * so the table created below still exists when the application connects.
     */
    private static final String URI = "jdbc:h2:mem:operators;DB_CLOSE_DELAY=-1";

    @Override
    protected SBDConf conf() throws Exception {
        return new SBDConf("<streambase-configuration><global><data-sources><data-source name=\"db\">"
            + "<uri value=\"" + URI + "\"/><driver value=\"org.h2.Driver\"/></data-source></data-sources></global>"
            + "</streambase-configuration>");
    }

    @Test
    public void rowsAreWrittenAndQueried() throws Exception {
        // Dropping first clears rows left by an earlier test in the same JVM, since the database
        // outlives each connection.
        try (Connection c = DriverManager.getConnection(URI); Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS items");
            st.execute("CREATE TABLE items (id INT PRIMARY KEY, name VARCHAR(20), price DOUBLE)");
        }
        // The {field} slots take values from the input tuple; the name c'd with its quote and the
        // null price must both reach the table unchanged.
        load("CREATE INPUT STREAM Ins (id int, name string, price double);\nCREATE INPUT STREAM Q (id int);\n"
            + "CREATE OUTPUT STREAM Out;\nCREATE OUTPUT STREAM Done;\n"
            + "APPLY JDBC db \"INSERT INTO items VALUES ({id}, {name}, {price})\" FROM Ins INTO Done;\n"
            + "APPLY JDBC db \"SELECT name, price FROM items WHERE id >= {id} ORDER BY id\" FROM Q INTO Out;\n");
        List<String> out = tap("Out");
        app.start();
        enqueue("Ins", row(1, "a", 1.5), row(2, "b", 2.5), row(3, "c'd", null));
        enqueue("Q", row(2));
        // the result columns, then the input's fields
        assertEquals(Arrays.asList("b,2.5,2", "c'd,null,2"), out);
        // All three inserts, including the row with a null price, must have been stored.
        try (Connection c = DriverManager.getConnection(URI); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM items")) {
            rs.next();
            assertEquals(3, rs.getInt(1));
        }
    }

    @Test
    public void eventFlowJdbcBoxesWriteAndQuery() throws Exception {
        try (Connection c = DriverManager.getConnection(URI); Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS things");
            st.execute("CREATE TABLE things (id INT PRIMARY KEY, name VARCHAR(20))");
        }
        load(resource("jdbc.sbapp"));
        List<String> out = tap("Out");
        app.start();
        enqueue("Ins", row(1, "a"), row(2, "b"), row(3, "c"));
        enqueue("Q", row(2));
        assertEquals(Arrays.asList("b", "c"), out);
    }
}
