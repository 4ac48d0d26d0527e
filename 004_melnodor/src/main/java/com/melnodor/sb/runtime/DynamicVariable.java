package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides a mechanism to initialize a dynamic variable, and to update it with
 * new values as needed. Provides a tuple handle to access a dynamic variable.
 * Subclasses implement details related to reference scope of variable.
 */
public abstract class DynamicVariable extends ItemImpl
{
    private final List<Stream> setterStreams = new ArrayList<Stream>();
    private final List<CExpr> setterExprs = new ArrayList<CExpr>();
    /**
     * getType derives from this, so it must be set before the type check in the constructor.
     */
    private final CExpr initialExpr;
    private Stream updateStream = null;
    private final StorageMethod storageMethod;

    public DynamicVariable(App inApp, LocatedString name, CExpr initialValue,
                           StorageMethod storageMethod)
        throws StreamBaseException
    {
        this(inApp, name, null, initialValue, storageMethod);
    }

    public DynamicVariable(App inApp, LocatedString name, LocatedString initialValue,
                           StorageMethod storageMethod)
        throws StreamBaseException
    {
        this(inApp, name, initialValue, null, storageMethod);
    }

    /**
     * Exactly one initial value is expected. A string is parsed in a fresh app expression context
     * and takes precedence over a CExpr. If both are null, the type check below fails with
     * NullPointerException.
     */
    private DynamicVariable(App inApp, LocatedString name, LocatedString initialValueStr,
                            CExpr initValueExpr, StorageMethod storageMethod)
        throws StreamBaseException
    {
        super(inApp, name);
        setLocation(name.getLocation());
        
        if ( initialValueStr != null )
        {
            ExprContext initExprCtxt = inApp.newExprContext();
            initialExpr = initExprCtxt.parse(initialValueStr, new ParseDescriptor(Msg.format("initial value for dynamic variable {0}", getName())) );
        }
        else
        {
            initialExpr = initValueExpr;
        }
        
        // A bare null initial value has no complete type, so the user must cast it, e.g.
        // "int(null)".
        if (getType().createCompleteDataType() == null)
        {
            throw new TypecheckException(initialExpr.getLocation(), MessageFormat.format(
                "Cannot infer type of dynamic variable \"{0}\". " +
                "Try casting the initial expression to the desired type; " +
                "for example \"int(null)\"", getName()))
                .setCode("SB-DYNVAR-0000");
        }

        // Null or NONE falls back to the app's default module storage method.
        this.storageMethod = (storageMethod == null || storageMethod == StorageMethod.NONE) ?
                inApp.getDefaultModuleStorageMethod() : storageMethod;
    }

    /**
     * @return the storage method of this dynamic variable
     */
    public StorageMethod getStorageMethod()
    {
        return storageMethod;
    }
    
    /**
     * Add the exprString for the named stream to this dynamic variable.  The stream must exist
     * in the application by the time this is called.
     * @param streamName
     * @param setterExprString
     * @throws StreamBaseException
     */
    public void addSetter(String streamName, LocatedString setterExprString)
        throws StreamBaseException
    {
        try
        {
            // Unknown and disabled streams are skipped silently; no setter is registered and no
            // error is raised.
            Stream setterStream = getOwnerApp().getStream(streamName);
            if ( setterStream == null )
                return;
            if ( setterStream.isDisabled() )
                return;
            
            ExprContext setterExprCtxt = getOwnerApp().newExprContext();            
            // The stream's fields can be referenced through the stream name or through "input".
            setterExprCtxt.addFieldReferences(setterStream, setterStream.getSchema(),
                                              setterStream.getName(), "input");
            // Every module dynamic variable is readable in the setter, this one included.
            for ( ModuleDynamicVariable mdv : getOwnerApp().getModuleDynamicVariables() )
            {
                setterExprCtxt.addDynamicVariable(mdv.getName(), mdv.getTupleFieldRef());
            }
            // Exposes the current value as a one-field "old" tuple named after this variable.
            Schema s = new Schema(null, new Schema.Field[] { getType().createField(getName()) });
            List<TupleFieldRef> l = Arrays.asList(new TupleFieldRef[] { getTupleFieldRef() } );
            setterExprCtxt.addVariables("old", s, l);
            CExpr setterExpr = setterExprCtxt.parse(setterExprString,
                new ParseDescriptor(Msg.format("setter for dynamic variable {0}", getName())));
    
            addSetter(setterStream, setterExpr);
        }
        catch (StreamBaseException e)
        {
            // If the exception was uncategorized, tag it with the generic dynvar code.
            if (Util.isEmpty(e.getCode()))
                e.setCode("SB-DYNVAR-0000");
            throw e;
        }
    }

    /**
     * Add the CExpr for the given stream to this dynamic variable.
     * @param stream
     * @param expr
     * @throws StreamBaseException
     */
    public void addSetter(Stream stream, CExpr expr)
        throws StreamBaseException
    {
        // The setter result must be coercible to the variable's type. It is stored already
        // coerced, so evaluating it yields exactly that type.
        if (!Coercer.canCoerce(expr.getType(), getType()))
        {
            throw new TypecheckException(
                    expr, MessageFormat.format(
                    "In update expression for dynamic variable \"{0}\", " +
                    "cannot convert expression \"{2}\" of type {3} to type {1}",
                    getName(),
                    getType().toStringExternal(),
                    expr.getStringRep(),
                    expr.getType().toStringExternal()))
                    .setCode("SB-DYNVAR-0000");
        }
        // setterStreams and setterExprs are parallel lists: entry i of each belongs together, so
        // both must grow together.
        setterStreams.add(stream);
        setterExprs.add(Coercer.coerce(expr, getType()));
        stream.addDynvar(this);
    }
    
    public void addSetter(Stream s)
    {
        setterStreams.add(s);
        // Null keeps the lists aligned for a stream registered without an update expression.
        setterExprs.add(null);
        s.addDynvar(this);
    }

    /**
     * @return The list of streams whose tuples cause this dynamic variable to be updated.
     */
    public List<Stream> getSetterStreams()
    {
        // Returns the live list, so callers' changes affect this variable.
        return setterStreams;
    }

    public List<CExpr> getSetterExprs()
    {
        return setterExprs;
    }
    
    /**
     * @return The expression to be evaluated to load the initial value of the dynamic
     *         variable. Will never be null.
     */
    public CExpr getInitialExpr()
    {
        return initialExpr;
    }

    public CType getType()
    {
        return getInitialExpr().getType();
    }

    public TupleHandle getTupleHandle()
    {
        return getTupleFieldRef().getTupleHandle();
    }

    /**
     * @return the abstract reference to this variable
     */
    public abstract TupleFieldRef getTupleFieldRef();


    @Override
    public LocatedString getLocatedName()
    {
        return LocatedString.wrap(super.getName(),this);
    }
    
    public Stream getUpdateStream()
    {
        return updateStream;
    }

    public Stream ensureUpdateStreamExists() throws StreamBaseException
    {
        // Created lazily on first call; later calls return the same stream.
        if ( updateStream == null )
        {
            Schema updateSchema = new Schema(null, new Schema.Field[] { getType().createField(getName()) } );
            // The stream is named "dv_update_stream:" plus the variable name, with one field of
            // the variable's type.
            updateStream = getOwnerApp().addStream(LocatedString.wrap("dv_update_stream:" + getName(), getLocation()), updateSchema, null);
            updateStream.setInternallyGenerated(true);
            // Moved to the front of the app's item order.
            getOwnerApp().moveItemToFrontBecauseIKnowBest(updateStream);
        }
        
        return updateStream;
    }
}
