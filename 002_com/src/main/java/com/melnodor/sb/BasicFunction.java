package com.melnodor.sb;

/**
 * A plain function value: type, captured environment, text and name.
 */
public class BasicFunction extends AbstractFunction {

    private static final long serialVersionUID = 1L;

    public BasicFunction(CompleteDataType.FunctionType type, Tuple environment, String stringRep, String body,
            String name) {
        super(type, environment, stringRep, body, name);
    }
}
