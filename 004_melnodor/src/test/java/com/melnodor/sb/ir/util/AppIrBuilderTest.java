/*
 * Adds a join operator named J through AppIrBuilder and reads its parameters back from the
 * builder's own AppIr. It checks that the left and right order-on fields passed as tl and tr come
 * back from the matching getters.
 */
package com.melnodor.sb.ir.util;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.AppIr;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.JoinParamsIr;
import com.melnodor.sb.ir.parameters.ListStringParamIr;
import com.melnodor.sb.ir.parameters.NamedValueExprArrayIr;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.util.LocatedString;

import org.junit.Test;

public class AppIrBuilderTest {

    @Test
    public void joinKeepsItsOrderOnFields() {
        AppIrBuilder builder = new AppIrBuilder();
        AppIr app = builder.getAppIr();
        // tl and tr are the seventh and eighth arguments. The expression array and the
        // delta-input-prefix list are both created against the same app the builder fills.
        builder.opJoin("J", "true", JoinTypecheckInfo.JoinByType.VALUES, "10", "10", "", "tl", "tr",
                new NamedValueExprArrayIr("expression", app), false,
                new ListStringParamIr(ListDesc.createParam("delta-input-prefix", LocatedString.class), app),
                StorageMethod.NONE);
        JoinParamsIr join = (JoinParamsIr) app.operators().getByName("J").getOpParams();
        // String.valueOf compares the getter's text form, whatever type the getter returns.
        assertEquals("tl", String.valueOf(join.getOrderOnFieldLeft()));
        assertEquals("tr", String.valueOf(join.getOrderOnFieldRight()));
    }
}
