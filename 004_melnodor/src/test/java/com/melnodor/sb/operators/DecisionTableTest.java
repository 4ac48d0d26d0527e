package com.melnodor.sb.operators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Decision Table boxes (decision-table.sbapp), which run as the module
 * apps/decision-table/DTImplementation.sbapp: the rules of rules.csv are evaluated against each
 * input tuple, the matching rule of lowest priority gives the action.
 */
public class DecisionTableTest extends AppTester {

    @Test
    public void theMatchingRuleOfLowestPriorityGivesTheAction() throws Exception {
        load(resource("decision-table.sbapp"));
        List<String> out1 = tap("Out1");
        List<String> out2 = tap("Out2");
        app.start();
        enqueue("In", row("ann", 500), row("boss", 500), row("bob", 5));
        // boss matches both rules: vip has the lower priority; bob matches none
        assertEquals(Arrays.asList("ann,high,1000,big", "boss,vip,500,vip"), out1);
        // DT2 leaves the rule out of its output and sends the tuples no rule matches
        assertEquals(Arrays.asList("ann,high,1000", "boss,vip,500", "bob,null,null"), out2);
    }

    @Test
    public void aMissingRuleFileIsRefused() throws Exception {
        try {
            load(resource("decision-table.sbapp").replace("operators/rules.csv", "operators/nosuch.csv"));
            fail("loaded");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Could not find preload file com/melnodor/sb/operators/nosuch.csv"));
        }
    }
}
