/*
 * Tests how an EventFlow application's param elements reach the properties of Java operators
 * declared alongside the tests. app builds the application XML around one java box J between In
 * and Out, SchemaOperator receives a Schema chosen by naming a declared schema, and TableOperator
 * receives a String[][] and a Map from cells named property.row.column. Each operator builds its
 * output tuples in processTuple and sends them on port 0.
 */
package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Properties an EventFlow application gives its Java operators: a schema property naming a
 * schema the application declares, and table properties (String[][] and Map) written as cells
 * "name.row.column".
 */
public class JavaOperatorPropertiesTest extends AppTester {

    /** Sends, for each input tuple, a tuple of its schema property with the input's string. */
    public static class SchemaOperator extends Operator implements Parameterizable {
        private static final long serialVersionUID = 1L;
        /**
         * Set through setSchema from the param named schema; it is also the output schema, and
         * processTuple writes a string into its first field.
         */
        private Schema schema;

        public SchemaOperator() {
            setPortHints(1, 1);
        }

        public Schema getSchema() {
            return schema;
        }

        public void setSchema(Schema schema) {
            this.schema = schema;
        }

        @Override
        public void typecheck() throws TypecheckException {
            // The output takes the property's schema rather than the input's, so Out carries Q's
            // two fields.
            setOutputSchema(0, schema);
        }

        @Override
        public void processTuple(int port, Tuple t) throws StreamBaseException {
            // Only field 0 is filled, from the input's first field; the other fields of the new
            // tuple stay null, which is why Q's int field prints as null.
            Tuple out = schema.createTuple();
            out.setString(0, t.getString(0));
            sendOutput(0, out);
        }
    }

    /** Sends, for each input tuple, the rows of its table property, then its map's entries. */
    public static class TableOperator extends Operator implements Parameterizable {
        private static final long serialVersionUID = 1L;
        /**
         * One string field s carries each line, independent of the properties.
         */
        private static final Schema OUT = new Schema(null, new Schema.Field[] { Schema.createField(DataType.STRING, "s") });
        /**
         * Filled from cells rows.R.C, with R the row index and C the column index; processTuple
         * reads columns 0 and 1 of each row.
         */
        private String[][] rows;
        /**
         * Filled from cells labels.R.C, where column 0 of a row becomes the key and column 1 its
         * value, as the test shows with X-A and a.
         */
        private Map<String, String> labels;

        public TableOperator() {
            setPortHints(1, 1);
        }

        public String[][] getRows() {
            return rows;
        }

        public void setRows(String[][] rows) {
            this.rows = rows;
        }

        public Map<String, String> getLabels() {
            return labels;
        }

        public void setLabels(Map<String, String> labels) {
            this.labels = labels;
        }

        @Override
        public void typecheck() throws TypecheckException {
            setOutputSchema(0, OUT);
        }

        @Override
        public void processTuple(int port, Tuple t) throws StreamBaseException {
            // Every input tuple resends all rows and then all label entries, so the single input
            // in the test gives three outputs.
            for (String[] row : rows) {
                send(row[0] + "=" + row[1]);
            }
            for (Map.Entry<String, String> e : labels.entrySet()) {
                send(e.getKey() + ":" + e.getValue());
            }
        }

        /**
         * Wraps one string in a fresh tuple of OUT and sends it on port 0.
         */
        private void send(String s) throws StreamBaseException {
            Tuple out = OUT.createTuple();
            out.setString(0, s);
            sendOutput(0, out);
        }
    }

    /**
     * declarations are placed at the top of the application, ahead of the In stream, and params
     * inside box J after its javaclass param; the box reads In on port 1 and writes Out.
     */
    private static String app(String declarations, Class<?> operator, String params) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application version=\"1\">\n" + declarations
            + "<stream name=\"In\"><schema><field name=\"a\" type=\"string\"/></schema></stream>\n"
            + "<box name=\"J\" type=\"java\"><input port=\"1\" stream=\"In\"/><output port=\"1\" stream=\"Out\"/>\n"
            + "<param name=\"javaclass\" value=\"" + operator.getName() + "\"/>\n" + params + "</box>\n"
            + "<output-stream name=\"Out\"/>\n</application>\n";
    }

    @Test
    public void aSchemaPropertyNamesASchemaOfTheApplication() throws Exception {
        load(app("<named-schemas><schema name=\"Q\"><field name=\"sym\" type=\"string\"/>"
            + "<field name=\"n\" type=\"int\"/></schema></named-schemas>\n",
            SchemaOperator.class, "<param name=\"schema\" value=\"Q\"/>\n"));
        List<String> out = tap("Out");
        app.start();
        enqueue("In", row("x"));
        // the output has the two fields of Q
        assertEquals(Arrays.asList("x,null"), out);
    }

    @Test
    public void tablePropertiesAreSetFromTheirCells() throws Exception {
        // The cells are listed out of order, row 1 before row 0 and column 1 before column 0, so
        // the expected output shows that placement follows the indices and not the order of the
        // params.
        load(app("", TableOperator.class,
            "<param name=\"rows.1.0\" value=\"h2\"/><param name=\"rows.1.1\" value=\"2\"/>\n"
            + "<param name=\"rows.0.1\" value=\"1\"/><param name=\"rows.0.0\" value=\"h1\"/>\n"
            + "<param name=\"labels.0.0\" value=\"X-A\"/><param name=\"labels.0.1\" value=\"a\"/>\n"));
        List<String> out = tap("Out");
        app.start();
        enqueue("In", row("x"));
        // rows in index order, each row's cells in column order
        assertEquals(Arrays.asList("h1=1", "h2=2", "X-A:a"), out);
    }
}
