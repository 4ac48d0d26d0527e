/*
 * Callback that receives a new tuple expression with its target input port, generation context and
 * submit arguments.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.InputPort;

public interface IStreamConsumer {

    void consumeStream(InputPort toSubmitTo, GenerationContext ctxt, CG.Expr newTuple,
            CMethodArguments submitArgs);
}
