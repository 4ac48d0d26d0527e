/*
 * Loads classes and resources from a changing group of jar class loaders, which are consulted only
 * after the parent loader has failed. Loaders can be registered with addLoader at any time.
 * findClass and getResourceAsStream walk the shared set while holding its lock and return the
 * first hit.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.util.Msg;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DelegateClassLoader extends ClassLoader
{
    /**
     * A hash set, so adding the same loader twice keeps one entry, and the search order below does
     * not follow the order of registration.
     */
    private Set<JarClassLoader> classLoaders = Collections.synchronizedSet( new HashSet<JarClassLoader>() );

    public DelegateClassLoader(ClassLoader parentClassLoader)
    {
        super( parentClassLoader );
    }

    public void addLoader(JarClassLoader newLoader)
    {
        classLoaders.add( newLoader );
    }

    public List<JarClassLoader> getLoaders()
    {
        // Copies the set so the caller gets a read-only snapshot that later addLoader calls do not
        // change.
        return Collections.unmodifiableList( new ArrayList<JarClassLoader>( classLoaders ) );
    }

    @Override
    public Class<?> findClass(String name)
            throws ClassNotFoundException
    {
        Msg.debug2( "findClass: {0}", name );
        // Iterating a synchronized set needs its lock held by hand; without it, a concurrent
        // addLoader could break the loop with a ConcurrentModificationException.
        synchronized ( classLoaders )
        {
            Msg.debug2( "Checking classes: {0}", classLoaders.size() );
            for ( JarClassLoader loader : classLoaders )
            {
                try
                {
                    return loader.loadClass( name );
                }
                catch ( ClassNotFoundException e )
                {
                    Msg.debug2( e );
                }
            }
        }
        // Reached when every registered loader failed, or when none are registered.
        throw new ClassNotFoundException( name );
    }

    @Override
    public InputStream getResourceAsStream(String name)
    {
        Msg.debug2( "find resourceAsStream: {0}", name );
        InputStream in = super.getResourceAsStream( name );
        if ( in != null )
            return in;
        
        synchronized ( classLoaders )
        {
            for ( ClassLoader loader : classLoaders )
            {
                in = loader.getResourceAsStream( name );
                if ( in != null )
                    return in;
            }
        }
        return null;
    }
    
}
