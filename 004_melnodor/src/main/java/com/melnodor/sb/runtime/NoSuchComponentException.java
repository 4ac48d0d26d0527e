package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.io.Serializable;

/** Exception which indicates that the specified component
    was not found in the application or application instance. */
public class NoSuchComponentException extends StreamBaseException
{
    /**
     * The type is private but the constants are public, so callers can only pass one of the five
     * below. Its toString is the localized name used in the message.
     */
    private static class ComponentType implements Serializable
    {
        final String name;

        ComponentType(String name)
        {
            this.name = name;
        }

        @Override
		public String toString()
        { return name; }
    }

    /** Constant for stream */
    public final static ComponentType STREAM =
        new ComponentType(Messages.getString("NoSuchComponentException.Stream")); //$NON-NLS-1$

    /** Constant for logical stream */
    public final static ComponentType LOGICAL_STREAM =
        new ComponentType(Messages.getString("NoSuchComponentException.LogicalStream")); //$NON-NLS-1$

    /** Constant for schema */
    public final static ComponentType SCHEMA =
        new ComponentType(Messages.getString("NoSuchComponentException.Schema")); //$NON-NLS-1$

    /** Constant for operator */
    public final static ComponentType OPERATOR =
        new ComponentType(Messages.getString("NoSuchComponentException.Operator")); //$NON-NLS-1$

    /** Constant for module */
    public final static ComponentType MODULE =
        new ComponentType(Messages.getString("NoSuchComponentException.Module")); //$NON-NLS-1$

    /** Create a NoSuchComponentException
        with a detail message. */
    public NoSuchComponentException(String componentName)
    {
        // The single-name form uses a different message text from the typed forms below.
        super(Msg.format(Messages.getString("NoSuchComponentException.Text"), //$NON-NLS-1$
                                    new Object[] { componentName }));
    }
    
    /** Create a NoSuchComponentException
        with a detail message. */
    public NoSuchComponentException(ComponentType componentType, String componentName)
    {
        // The type is written into the message through its toString.
        super(Msg.format(Messages.getString("NoSuchComponentException.UnknownComponentText"), //$NON-NLS-1$
                                    componentType, componentName));
    }

    public NoSuchComponentException(ComponentType componentType,
									Path componentPath)
	{
        // Same text as the String form, with the path rendered through toString.
        super(Msg.format(Messages.getString("NoSuchComponentException.UnknownComponentText"), //$NON-NLS-1$
                componentType,
                componentPath.toString()));
	}
}
