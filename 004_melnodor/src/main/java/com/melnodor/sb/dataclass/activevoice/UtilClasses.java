/*
 * Creates and caches the generated helper objects that move data-class values to and from tuples
 * and bytes. Each getter either returns one shared ByteTupleTranslation, when the data class
 * reports combined utilities, or lazily builds a dedicated helper. Every helper is loaded by a
 * name built from the data class's package and class key. The lookup tries the data class's own
 * class loader first and then the code-generation cache, generating the shared data class for the
 * schema when the helper is not yet there.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.StreamBaseException;

public class UtilClasses {
    private SerializeToTuple m_serializeToTupleImpl;
    private SerializeToBytes m_serializeToBytesImpl;
    private PopulateFromTuple m_populateFromTupleImpl;
    private PopulateFromBytes m_populateFromBytesImpl;
    private ByteTupleTranslation m_byteTupleTranslation;

    /**
     * When combinedUtils is true, the same translation object serves all four roles. Otherwise the
     * dedicated helper is created on the first call and reused afterwards, whatever data class
     * later calls pass.
     */
    SerializeToTuple getSerializeToTuple(IDataClassBase dcb)
            throws StreamBaseException {
        if (dcb.combinedUtils()) {
            return getByteTupleTranslation(dcb);
        } else {
            if (m_serializeToTupleImpl == null) {
                m_serializeToTupleImpl = (SerializeToTuple) newUtilClass(dcb,
                        "serializeToTuple");
            }
            return m_serializeToTupleImpl;
        }
    }

    SerializeToBytes getSerializeToBytes(IDataClassBase dcb)
            throws StreamBaseException {
        if (dcb.combinedUtils()) {
            return getByteTupleTranslation(dcb);
        } else {
            if (m_serializeToBytesImpl == null) {
                m_serializeToBytesImpl = (SerializeToBytes) newUtilClass(dcb,
                        "serializeToBytes");
            }
            return m_serializeToBytesImpl;
        }
    }

    PopulateFromTuple getPopulateFromTuple(IDataClassBase dcb)
            throws StreamBaseException {
        if (dcb.combinedUtils()) {
            return getByteTupleTranslation(dcb);
        } else {
            if (m_populateFromTupleImpl == null) {
                m_populateFromTupleImpl = (PopulateFromTuple) newUtilClass(
                        dcb, "populateFromTuple");
            }
            return m_populateFromTupleImpl;
        }
    }

    PopulateFromBytes getPopulateFromBytes(IDataClassBase dcb)
            throws StreamBaseException {
        if (dcb.combinedUtils()) {
            return getByteTupleTranslation(dcb);
        } else {
            if (m_populateFromBytesImpl == null) {
                m_populateFromBytesImpl = (PopulateFromBytes) newUtilClass(dcb,
                        "populateFromBytes");
            }
            return m_populateFromBytesImpl;
        }
    }

    /**
     * In combined mode all four getters share this object, so at most one instance is created per
     * UtilClasses object.
     */
    private ByteTupleTranslation getByteTupleTranslation(IDataClassBase dcb)
            throws StreamBaseException {
        if (m_byteTupleTranslation == null) {
            m_byteTupleTranslation = (ByteTupleTranslation) newUtilClass(dcb,
                    "translationUtils");
        }
        return m_byteTupleTranslation;
    }

    /**
     * Any lookup or instantiation failure, including one from the cache fallback, is wrapped in a
     * StreamBaseException. newInstance needs an accessible no-argument constructor on the helper
     * class.
     */
    private Object newUtilClass(IDataClassBase dcb, String baseName)
            throws StreamBaseException {
        try {
            String name = classNameFor(dcb, baseName);
            Class<?> clazz;
            try {
                clazz = Class.forName(name, true, dcb.getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                clazz = generatedUtilClass(dcb, name);
            }
            return clazz.newInstance();
        } catch (ClassNotFoundException | InstantiationException
                | IllegalAccessException e) {
            throw new StreamBaseException("unable to create new instance", e);
        }
    }

    /**
     * A helper not shipped with its data class (e.g. a data class precompiled into the server) is
     * generated with the shared data class of the same schema, into the code generation cache.
     */
    private static Class<?> generatedUtilClass(IDataClassBase dcb, String name) throws ClassNotFoundException {
        ClassLoader cache = com.melnodor.sb.appgen.BinDirManager.getManager().getClassLoader();
        try {
            return Class.forName(name, true, cache);
        } catch (ClassNotFoundException e) {
            // The shared data class for the sanitized schema is generated only for its side
            // effect, and the returned runtime class is discarded. The same name is then looked up
            // again, and a second ClassNotFoundException propagates to newUtilClass.
            com.melnodor.sb.dataclass.DataClassCache.createSharedDataClass(dcb.getSanitizedSchema())
                .getType().getRuntimeClass(null);
            return Class.forName(name, true, cache);
        }
    }

    private String classNameFor(IDataClassBase dcb, String name) {
        // Keeps the data class's package and appends the base name and class key. For example, a
        // data class com.x.Foo with key 7 and base name serializeToTuple gives
        // com.x.serializeToTuple_7.
        int lastDot = dcb.getClass().getName().lastIndexOf('.');
        return dcb.getClass().getName().substring(0, lastDot) + "." + name
                + "_" + dcb.getClassKey();
    }
}
