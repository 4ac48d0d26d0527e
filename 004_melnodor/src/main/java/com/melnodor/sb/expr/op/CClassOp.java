/*
 * Binds an operator name and its argument types to a reflected public constructor of an
 * AggregateExpr subclass, then builds expressions by calling that constructor. The constructor is
 * looked up once, when the op is built, and must take a Location followed by one AggregateExpr per
 * declared argument type. instantiateExact puts the location in front of the arguments and
 * rethrows an ExprException raised inside the constructor unchanged, so its own location and
 * message reach the caller.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public class CClassOp extends CTypedOp 
{
    /**
     * Set only in the constructor; a failed lookup throws there, so an existing op always holds a
     * constructor.
     */
    final Constructor<? extends AggregateExpr> ctor;

    public CClassOp(String functionName, Class<? extends AggregateExpr> opClass, CType[] types) 
    {
        super(functionName, types);
        // A class without a matching public constructor fails here with IllegalArgumentException,
        // when the op is registered rather than when it is first used.
        this.ctor = getConstructorForClass(opClass, types.length);
    }
    
    @Override
    public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException 
    {
        return instantiateExact(loc, ctor, args);        
    }
    
    public static Constructor<? extends AggregateExpr> getConstructorForClass(Class<? extends AggregateExpr> opClass, int numArgs)
    {
        // Example: numArgs 2 gives {Location, AggregateExpr, AggregateExpr}; slot 0 is overwritten
        // after the fill, so numArgs 0 gives just {Location}.
        Class[] ctorArgTypes = new Class[numArgs + 1];
        Arrays.fill(ctorArgTypes, AggregateExpr.class);
        ctorArgTypes[0] = Location.class;
        
        // The list of all public constructors is only used in the error message, but it is built
        // even when the lookup succeeds.
        StringBuilder ctorString = new StringBuilder();
        for(Constructor c : opClass.getConstructors()) {
            ctorString.append(c.toGenericString()).append(", ");
        }
        
        try {
            return opClass.getConstructor(ctorArgTypes);
        } catch (final NoSuchMethodException e) {
            throw new IllegalArgumentException(Msg.format("{0} has no public constructor with {1} CExpr arguments; options are {2}", new Object[] { opClass.getName(), numArgs, ctorString.toString() }));
        }        
    }
    
    public static AggregateExpr instantiateExact(Location loc, Constructor<? extends AggregateExpr> ctor, AggregateExpr[] args) throws ExprException 
    {
        try {
            // Example: arguments {a, b} become {loc, a, b}; if the count does not match the
            // constructor's parameters, newInstance throws IllegalArgumentException, which ends up
            // in the generic catch below.
            Object[] newArgs = new Object[args.length+1];
            newArgs[0] = loc;
            System.arraycopy(args, 0, newArgs, 1, args.length);
            return ctor.newInstance(newArgs);
        } catch (InvocationTargetException e) {
            // The constructor's own ExprException is passed through as is; any other cause is
            // wrapped with this location.
            if(e.getCause() instanceof ExprException)
                throw (ExprException)e.getCause();
            throw new ExprException(loc, e);
        } catch (Exception e) {
            throw new ExprException(loc, Msg.format("unable to instantiate class {0}", new Object[] { ctor.getDeclaringClass().getName() }), e);
        } 
    }

    @Override
    public String toString()
    {
        // Constructor.getName returns the declaring class's name, so the op prints as that class.
        return ctor.getName();
    }
}
