/*
 * Captures System.out while StatusPort.main runs and restores it in a finally block, even if main
 * throws. It keeps only the lines that start with "Tuple: " and strips their time fields. It
 * expects eight tuples, the last four being the same as the first four.
 */
package com.melnodor.sb.adapter.common.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * StatusPort.main, which prints the status tuples made from name/value pairs, with and without logging, with
 * capitalised and lower-case field names.
 */
public class StatusPortTest {

    @Test
    public void mainPrintsStatusTuples() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush is on, so each println reaches the buffer before it is read.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            StatusPort.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        List<String> tuples = new ArrayList<String>();
        for (String line : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.startsWith("Tuple: ")) {
                // the time differs each run
                tuples.add(line.replaceAll("(?i)time=[^,]*,", ""));
            }
        }
        assertEquals(8, tuples.size());
        // Info prints a list of "name,value" strings in CSV, with each inner quote doubled; the
        // second tuple differs only by a null message, and the third has no Info at all.
        assertEquals("Tuple: (tupleid=0,Status=\"Test\",Info=\"[\"\"command,start\"\",\"\"message,test message\"\"]\")",
                tuples.get(0));
        assertEquals("Tuple: (tupleid=0,Status=\"Test\",Info=\"[\"\"command,start\"\",\"\"message,null\"\"]\")",
                tuples.get(1));
        assertEquals("Tuple: (tupleid=0,Status=\"Test\",Info=null)", tuples.get(2));
        assertTrue(tuples.get(3), tuples.get(3).startsWith("Tuple: (tupleid=0,status=\"Test\",info="));
        assertEquals(tuples.subList(0, 4), tuples.subList(4, 8));
    }
}
