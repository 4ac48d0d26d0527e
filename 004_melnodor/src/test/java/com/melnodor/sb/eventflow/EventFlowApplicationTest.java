/*
 * Builds an EventFlowApplication from the shared XmlVisitorIrTest.APP document, using an empty
 * in-memory module resolver and a fresh typecheck environment. It then checks that no errors were
 * reported, that the two boxes Filter and Map became operators, and that stream Out carries symbol
 * and total, the fields Map keeps and adds.
 */
package com.melnodor.sb.eventflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.MemoryModuleResolver;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.Xml;

import java.util.Arrays;

import org.junit.Test;

public class EventFlowApplicationTest {
    @Test
    public void sbappBecomesApplicationWithTypecheckedOperators() throws Exception {
        AppParseContext ctxt = new AppParseContext(new MemoryModuleResolver("none", ""), new TypecheckEnv());
        EventFlowApplication app = new EventFlowApplication(Xml.parseString(com.melnodor.sb.ir.visitor.XmlVisitorIrTest.APP),
                "test.sbapp", ctxt, new ModuleParseContext(0), false, null);
        // The error list doubles as the failure message, so a failing run prints what was
        // reported.
        assertTrue(app.getErrors().toString(), app.getErrors().isEmpty());
        assertEquals(2, app.items(Operator.class).size());
        assertEquals(Arrays.asList("symbol", "total"), Arrays.asList(app.getStream("Out").getSchema().getFieldNames()));
    }
}
