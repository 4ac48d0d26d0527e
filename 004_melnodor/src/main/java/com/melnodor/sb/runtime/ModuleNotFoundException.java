package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseListException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * Exception thrown when a module cannot be found.
 * <p>
 * Thread-Safety: Immutable and thread-safe.
 * 
 */
public class ModuleNotFoundException extends StreamBaseListException
{
    /**
     * Keep this value unchanged so that serialized instances stay compatible.
     */
    private static final long serialVersionUID = 2931364876506852961L;

    /**
     * Name of the module that was not found
     */
    private final String name;
    private static final String _MODULE_NOT_FOUND_TEXT = "ModuleNotFoundException.Text";
    private static final String _MODULE_NOT_FOUND_TEXT_LIST = "ModuleNotFoundException.TextList";
    
    
    /** Creates a new instance */
    public ModuleNotFoundException(String name, LocatedItem loc)
    {
                // The message comes from a resource key. The raw name is also kept so callers can
                // read it with getName.
                super(Msg.format(Messages.getString(_MODULE_NOT_FOUND_TEXT),
                    name), loc == null ? null : loc.getLocation());
        this.name = name;
        
    }

/** Creates a new instance */
    public ModuleNotFoundException(String name, Throwable cause)
    {
                super(Msg.format(Messages.getString(_MODULE_NOT_FOUND_TEXT),
                    name), cause);
        this.name = name;
    }

/** Creates a new instance */
    public ModuleNotFoundException(String name, String directories)
    {
                // Only this constructor uses the list text, which takes the searched directories
                // as a second argument. The directories appear only in the message and are not
                // stored.
                super(Msg.format(Messages.getString(_MODULE_NOT_FOUND_TEXT_LIST),
                    name, directories));
        this.name = name;
        
    }

/** Creates a new instance */
    public <T extends Throwable> ModuleNotFoundException(String name, List<T> causes)
    {
                // This records several underlying causes, for example one for each place that was
                // searched.
                super(Msg.format(Messages.getString(_MODULE_NOT_FOUND_TEXT),
                    name), causes);
        this.name = name;
    }

/** Returns the name value */
    public String getName() { return name; }
}
