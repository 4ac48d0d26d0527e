/*
 * Maps operator type names to the no-argument constructors of typechecker classes and builds a new
 * typechecker on each lookup. Names come from each class's TypeChecker annotation and are
 * lower-cased both at registration and at lookup, so matching ignores case. Classes that cannot be
 * registered are skipped with a debug message.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.util.Msg;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TypeCheckersRegistryImpl implements TypeCheckersRegistry {
    
    private final Map<String, Constructor<? extends OpTypechecker>> typecheckers;
    
    public TypeCheckersRegistryImpl(Collection<Class<? extends OpTypechecker>> classes) {
        typecheckers = new HashMap<String, Constructor<? extends OpTypechecker>>();
        
        for (Class<? extends OpTypechecker> opClass : classes) {
            try {
                final Constructor<? extends OpTypechecker> ctor = opClass.getConstructor();
                // A later class with the same name replaces the earlier one; the message only
                // notes that this happened.
                if (typecheckers.put(opClass.getAnnotation(TypeChecker.class).value().toLowerCase(), ctor) != null) {
                    Msg.debug("Registering class {0} twice", opClass.getName());
                }
            } catch (NullPointerException e) {
                Msg.debug("Consider adding TypeChecker annotation to class: " + opClass.getName());
            } catch (NoSuchMethodException e) {
                Msg.debug("Error getting constructor for: " + opClass.getName());
            } catch (SecurityException e) {
                Msg.debug("Error getting constructor for: " + opClass.getName());
            }
        }
    }
    
    @Override
    public OpTypechecker getTypechecker(String type) {
        try {
            return typecheckers.get(type.toLowerCase()).newInstance();
        } catch (NullPointerException e) {
            Msg.debug(e.getMessage());
        } catch (InstantiationException e) {
            Msg.debug(e.getMessage());
        } catch (IllegalAccessException e) {
            Msg.debug(e.getMessage());
        } catch (IllegalArgumentException e) {
            Msg.debug(e.getMessage());
        } catch (InvocationTargetException e) {
            Msg.debug(e.getMessage());
        }
        return null;
    }
}
