/*
 * Runs main() of each properties class with System.out captured and checks the printed lines. For
 * field gather, the JSON must appear again unchanged on the third line and must hold no runtime
 * holders. For matrix, the JSON is parsed back with fromJSON and its time unit and missing-data
 * field are checked.
 */
package com.melnodor.sb.adapter.dataprep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.adapter.dataprep.fieldgather.FieldGatherProperties;
import com.melnodor.sb.adapter.dataprep.matrix.MatrixProperties;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The JSON round-trip checks the two properties classes run from their main().
 */
public class PropertiesMainTest {
    interface Main {
        void run() throws Exception;
    }

    /**
     * Swaps System.out for an autoflushing UTF-8 buffer while main runs. The finally restores the
     * old stream even when main throws. The output is then split on any line break (\R); trailing
     * empty strings are dropped, so a final newline adds no element.
     */
    static String[] lines(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8.name()).split("\\R");
    }

    @Test
    public void fieldGatherPropertiesRoundTrip() throws Exception {
        String[] out = lines(() -> FieldGatherProperties.main(new String[0]));
        // Expects three lines: the JSON, "1", and the JSON again, which must match the first
        // exactly.
        assertEquals(3, out.length);
        assertEquals("1", out[1]);
        assertEquals(out[0], out[2]);
        assertTrue(out[0], out[0].contains("\"expression\":\"avg(test)\"") && out[0].contains("\"timeUnit\":\"SECONDS\"")
                && out[0].contains("\"missingData\":[{\"fieldName\":\"test\""));
        // the runtime expression holders are no part of the JSON
        assertTrue(out[0], !out[0].contains("Holder"));
    }

    @Test
    public void matrixPropertiesRoundTrip() throws Exception {
        String[] out = lines(() -> MatrixProperties.main(new String[0]));
        assertEquals(2, out.length);
        assertTrue(out[0], out[0].contains("\"outputType\":\"ROW_ADDED\"") && out[0].contains("\"maxNumberOfRows\":5"));
        assertEquals("1", out[1]);
        // Parsing the printed JSON must give back the SECONDS time unit and a single missing-data
        // row for field test.
        MatrixProperties back = MatrixProperties.fromJSON(out[0]);
        assertEquals(ChronoUnitSubSet.SECONDS, back.getTimeUnit());
        assertArrayEquals(new Object[] { "test" }, back.getMissingData().stream().map(MissingDataRow::getFieldName).toArray());
    }
}
