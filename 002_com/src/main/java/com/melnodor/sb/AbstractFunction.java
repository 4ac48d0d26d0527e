package com.melnodor.sb;

import java.io.Serializable;

/**
 * A function value given by its type, name, the values of the variables it captured (its
 * environment) and its text. The server compiles it from the text when it is called.
 */
public abstract class AbstractFunction implements Function, Serializable {

    private static final long serialVersionUID = 1L;

    private final CompleteDataType.FunctionType type;
    private final Tuple environment;
    private final String stringRep;
    private final String body;
    private final String name;

    protected AbstractFunction(CompleteDataType.FunctionType type, Tuple environment, String stringRep, String body,
            String name) {
        this.type = type;
        this.environment = environment;
        this.stringRep = stringRep;
        this.body = body;
        this.name = name;
    }

    /**
     * Builds the expression text of a function: "function name (a int, b string) -> int { body }".
     */
    public static String buildFunctionRep(String name, Schema argumentSchema, String returnType, String body) {
        StringBuilder sb = new StringBuilder("function ");
        if (name != null && name.length() > 0) {
            sb.append(name).append(' ');
        }
        return sb.append(argumentSchema.toHumanString()).append(" -> ").append(returnType).append(" { ").append(body)
                .append(" }").toString();
    }

    public String getName() {
        return name;
    }

    public CompleteDataType.FunctionType getType() {
        return type;
    }

    public Schema getArgumentSchema() {
        return type.getArgumentSchema();
    }

    public CompleteDataType getReturnType() {
        return type.getReturnType();
    }

    /**
     * The values of the variables the function captured where it was defined; null if none.
     */
    public Tuple getEnvironmentBindings() {
        return environment;
    }

    public String getStringRep() {
        return stringRep;
    }

    public String getBody() {
        return body;
    }

    /**
     * Whether the function is used as a function of another type, its arguments and result being
     * converted on the way in and out.
     */
    public boolean isCoerced() {
        return false;
    }

    /**
     * The type the function was defined with, if it is coerced; its own type otherwise.
     */
    public CompleteDataType.FunctionType getInnerType() {
        return type;
    }

    /**
     * The JSON description of the argument conversion of a coerced function; null if not coerced.
     */
    public String getInputCoercion() {
        return null;
    }

    /**
     * The JSON description of the result conversion of a coerced function; null if not coerced.
     */
    public String getOutputCoercion() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AbstractFunction)) {
            return false;
        }
        AbstractFunction o = (AbstractFunction) obj;
        return type.equals(o.type) && equal(name, o.name) && equal(stringRep, o.stringRep) && equal(body, o.body)
                && equal(environment, o.environment);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + (stringRep != null ? stringRep.hashCode() : body != null ? body.hashCode() : 0);
    }

    @Override
    public String toString() {
        return stringRep != null ? stringRep : buildFunctionRep(name, getArgumentSchema(), getReturnType().toHumanString(), body);
    }
}
