/*
 * Lazily creates and caches the helper objects for the serialize-to-tuple, serialize-to-bytes,
 * populate-from-tuple and populate-from-bytes roles, loading each one by reflection from the
 * package of the data class passed in. When that data class reports combinedUtils(), every getter
 * returns one shared translation object instead of a separate object per role. Each helper is
 * built once per UtilClasses instance and then reused, whatever data class later calls pass.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.StreamBaseException;

public class UtilClasses
{
    private SerializeToTuple m_serializeToTupleImpl;

    private SerializeToBytes m_serializeToBytesImpl;

    private PopulateFromTuple m_populateFromTupleImpl;

    private PopulateFromBytes m_populateFromBytesImpl;

    private ByteTupleTranslation m_byteTupleTranslation;

    SerializeToTuple getSerializeToTuple(IDataClassBase dcb)
        throws StreamBaseException
    {
        // In combined mode the single ByteTupleTranslation object serves all four roles, so it
        // must implement each of the four interfaces, and the per-role cache below is never
        // filled.
        if (dcb.combinedUtils()) {
            return getByteTupleTranslation(dcb);
        }
        // Created on first use only; later calls return the cached instance even if a different
        // dcb is passed.
        if (m_serializeToTupleImpl == null) {
            m_serializeToTupleImpl =
                (SerializeToTuple) newUtilClass(dcb, "serializeToTuple"); //$NON-NLS-1$
        }
        return m_serializeToTupleImpl;
    }

    SerializeToBytes getSerializeToBytes(IDataClassBase dcb)
        throws StreamBaseException
    {
        if (dcb.combinedUtils()) {
            return getByteTupleTranslation(dcb);
        }
        if (m_serializeToBytesImpl == null) {
            m_serializeToBytesImpl =
                (SerializeToBytes) newUtilClass(dcb, "serializeToBytes"); //$NON-NLS-1$
        }
        return m_serializeToBytesImpl;
    }

    PopulateFromTuple getPopulateFromTuple(IDataClassBase dcb)
        throws StreamBaseException
    {
        if (dcb.combinedUtils()) {
            return getByteTupleTranslation(dcb);
        }
        if (m_populateFromTupleImpl == null) {
            m_populateFromTupleImpl =
                (PopulateFromTuple) newUtilClass(dcb, "populateFromTuple"); //$NON-NLS-1$
        }
        return m_populateFromTupleImpl;
    }

    PopulateFromBytes getPopulateFromBytes(IDataClassBase dcb)
        throws StreamBaseException
    {
        if (dcb.combinedUtils()) {
            return getByteTupleTranslation(dcb);
        }
        if (m_populateFromBytesImpl == null) {
            m_populateFromBytesImpl =
                (PopulateFromBytes) newUtilClass(dcb, "populateFromBytes"); //$NON-NLS-1$
        }
        return m_populateFromBytesImpl;
    }

    private ByteTupleTranslation getByteTupleTranslation(IDataClassBase dcb)
        throws StreamBaseException
    {
        if (m_byteTupleTranslation == null) {
            m_byteTupleTranslation =
                (ByteTupleTranslation) newUtilClass(dcb, "translationUtils"); //$NON-NLS-1$
        }
        return m_byteTupleTranslation;
    }

    /**
     * Loads and initializes the named class through the data class's own class loader and calls
     * its no-argument constructor; a missing class or failed instantiation becomes a
     * StreamBaseException, while a class of the wrong type fails later at the caller's cast.
     */
    private Object newUtilClass(IDataClassBase dcb, String baseName)
        throws StreamBaseException
    {
        try {
            Class<?> clazz =
                Class.forName(classNameFor(dcb, baseName), true, dcb.getClass()
                    .getClassLoader());
            return clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException
                | IllegalAccessException e) {
            throw new StreamBaseException("unable to create new instance",
                e);//$NON-NLS-1$
        }
    }

    private String classNameFor(IDataClassBase dcb, String name)
    {
        // Keeps the package of the data class and appends baseName_classKey, e.g. class a.b.Foo
        // with key K and base name serializeToTuple gives a.b.serializeToTuple_K; the class must
        // be in a named package, since lastIndexOf returns -1 otherwise and substring then throws.
        int lastDot = dcb.getClass().getName().lastIndexOf('.');
        return dcb.getClass().getName().substring(0, lastDot) + "." + name + //$NON-NLS-1$
             "_" + dcb.getClassKey(); //$NON-NLS-1$
    }
}
