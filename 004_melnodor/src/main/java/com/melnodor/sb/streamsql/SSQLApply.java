package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.List;

/**
 * Factory for "apply" statements. The kind selects the statement class.
 */
public class SSQLApply {
    /**
     * @param app App into which to add the new statement
     * @param ast AST of the statement
     * @param kind Kind of apply statement (e.g., "module")
     * @param fName Name of the function
     * @param alias Alias giving name to the module reference, or null
     * @param params Parameters to bind
     * @param fromOuter Outer streams connected to module inputs, or null
     * @param intoOuter Outer streams to be connected to module output,
     * or null
     * @throws SSQLException The kind is unknown
     */
    public static SSQLStatement createStatement(App app, 
                                                AST ast, 
                                                ModuleDispatchDescriptor mdd,
                                                String kind,
                                                LocatedString fName,
                                                LocatedString alias,
                                                SSQLParameterList params,
                                                List<LocatedString> fromOuter,
                                                List<LocatedString> intoOuter)
        throws SSQLException {
        // The unquoted name is passed only to the Java form. The module form receives fName as
        // given.
        final LocatedString name = Util.unquote(fName);
        
        // Kind matching ignores case, so "Module" and "JAVA" are accepted. The module form
        // requires params to be non-null.
        if (kind.equalsIgnoreCase("module"))
            return new SSQLApplyModuleStmt
                (app,
                 ast,
                 fName,
                 new Params(params.getParametersAsMap()),
                 mdd,
                 alias);
        else if (kind.equalsIgnoreCase("java"))
            return new SSQLApplyJavaStmt(app,
                                         ast,
                                         name,
                                         params,
                                         mdd,
                                         alias,
                                         fromOuter,
                                         intoOuter);

        // Any other kind is rejected with the location of the statement AST.
        throw new SSQLException(Msg.format("Unknown type \"{0}\" after \"apply\"", kind), ast);
    }
}
