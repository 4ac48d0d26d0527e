package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.ErrorOutTypecheckInfo;
import com.melnodor.sb.util.LocUtil;

/**
 * This marks an explicit error stream. If the error stream is the output stream then it
 * creates an errorOutput operator, if it is the input it sets the app's error input stream.
 */
public class SSQLCreateErrorStream extends SSQLStatement
{
    private final AST ast;
    private final boolean isInput;

    public SSQLCreateErrorStream(AST ast, boolean input)
    {
        super();
        this.ast = ast;
        this.isInput = input;
        setLocation(ast);

    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException
    {
        // The stream is marked as an error stream before either branch runs.
        Stream stream = app.addStream(LocUtil.wrap(ast), (String) null);
        stream.setErrorStream(true);
        
        stream.setLocation(getLocation());
        if (isInput)
        {
            // An application has at most one error input stream, so a second declaration fails at
            // this statement.
            if(app.getErrorInputStream() != null)
            {
                throw new TypecheckException(this, "Applications cannot have multiple error input streams");
            }

            app.setErrorInputStream(stream);
        }
        else
        {
            // Output case: typecheck the error output against the stream's schema and raise the
            // first error before creating the operator.
            TypecheckErrors errors = new TypecheckErrors();
            ErrorOutTypecheckInfo eti = new ErrorOutTypecheckInfo(
                    stream.getSchema(), errors);
            errors.throwFirstError();
            createOperator(app, "erroroutput", eti, stream, null);
        }
    }


}
