package com.melnodor.sb.streamsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.MemoryModuleResolver;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.RunnableText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SSQLApplicationTest {
    static App parse(String ssql) throws Exception {
        AppParseContext ctxt = new AppParseContext(new MemoryModuleResolver("none", ""), new TypecheckEnv());
        return SSQLApplication.parse(new RunnableText(ssql, "test.ssql"), ctxt, new ModuleParseContext(0), null);
    }

    @Test
    public void selectIntoOutputStreamBecomesFilterAndMap() throws Exception {
        App app = parse("CREATE INPUT STREAM In (symbol string, price double, qty int);\n"
                + "CREATE OUTPUT STREAM Out;\n"
                + "SELECT symbol, price * qty AS total FROM In WHERE price > 10 INTO Out;\n");
        assertEquals(Arrays.asList("symbol", "total"), Arrays.asList(app.getStream("Out").getSchema().getFieldNames()));
        assertTrue(app.getStream("In").isExplicitInputStream());
        List<String> types = new ArrayList<String>();
        for (Operator op : app.items(Operator.class))
            types.add(op.getType());
        assertEquals(Arrays.asList("filter", "map"), types);
        assertTrue(app.getErrors().isEmpty());
    }

    @Test
    public void intoAnUndeclaredStreamIsAnError() throws Exception {
        try {
            parse("CREATE INPUT STREAM In (a int);\nSELECT a FROM In INTO Nowhere;\n");
            fail();
        } catch (SSQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Nowhere"));
        }
    }
}
