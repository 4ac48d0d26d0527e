package com.melnodor.sb.client.internal;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * StorageMethod describes various types of data storages used in the DataCenter
 * architecture.
 *
 */
public enum StorageMethod {
    /** Not a storage method, used by genearators and other pseudo tables */
    NONE,

    /** Disk storage using the Embedded Database */
    DISK,

    /**
     * Heap storage. Deprecated -- use the equivalent HEAP
     */
    MEMORY {
        // MEMORY maps to HEAP; every constant without an override returns itself.
        @Override
        public StorageMethod getNonDeprecated() {
            return HEAP;
        }
    },

    /**
     * Transactional memory. Deprecated -- use the
     * equivalent TRANSACTIONAL_MEMORY
     */
    @Deprecated
    DTM {
        @Override
        public StorageMethod getNonDeprecated() {
            return TRANSACTIONAL_MEMORY;
        }
    },

    /** Transactional memory storage. */
    TRANSACTIONAL_MEMORY,

    /** Heap storage. */
    HEAP,

    /** Shadowing storage. */
    SHADOWING,

    /** Deprecated. We are not using Active Voice */
    ACTIVEVOICE;

    /**
     * Does this storage represent a transactional memory storage
     *
     * @return True if this is transactional memory
     */
    public boolean isTransactionalMemory() {
        // DTM counts as transactional memory, the same as its replacement.
        if (equals(StorageMethod.DTM)
                || equals(StorageMethod.TRANSACTIONAL_MEMORY)) {
            return true;
        }

        return false;
    }

    /**
     * Get a string representation of this enum
     *
     * @return Description of this storage method
     */
    public String getDescription() {
        // A constant added without a case returns this empty string and fails the assert when
        // assertions are enabled.
        String description = ""; //$NON-NLS-1$

        switch (this) {
        case NONE:
            description = "None"; //$NON-NLS-1$
            break;
        case DISK:
            description = "Disk"; //$NON-NLS-1$
            break;
        case MEMORY:
        case HEAP:
            // Display the new description is case of to 'memory'
            description = "Heap"; //$NON-NLS-1$
            break;
        case DTM:
        case TRANSACTIONAL_MEMORY:
            description = "Transactional Memory"; //$NON-NLS-1$
            break;

        case SHADOWING:
            description = "Shadow"; //$NON-NLS-1$
            break;

        case ACTIVEVOICE:
            // This should never occur. We are not using Active Voice.
            description = "Invalid"; //$NON-NLS-1$
            break;

        default:
            assert false : this;
            break;
        }

        return description;
    }

    /**
     * Parse a string into the appropriate enum.
     *
     * @param method
     *            String of data storage
     * @return StorageMethod for passed string
     * @throws TypecheckException
     */
    public static StorageMethod parse(String method)
            throws TypecheckException {
        // The first two checks call equalsIgnoreCase on the literal, so a null argument passes
        // them. The check on disk calls it on the argument and throws NullPointerException.
        if ("heap".equalsIgnoreCase(method)) {
            return HEAP;
        }

        // Deprecated aliases parse to their replacements, so parse never returns MEMORY or DTM.
        if ("memory".equalsIgnoreCase(method)) {
            Msg.debug("usage of \"memory\" is deprecated. Please use \"heap\"."); //$NON-NLS-1$
            return HEAP;
        }

        if (method.equalsIgnoreCase("disk")) {
            return DISK;
        }

        if (method.equalsIgnoreCase("transactional_memory")) {
            return TRANSACTIONAL_MEMORY;
        }

        if (method.equalsIgnoreCase("dtm")) {
            Msg.debug("usage of \"dtm\" is deprecated. Please use \"transactional_memory\"."); //$NON-NLS-1$
            return TRANSACTIONAL_MEMORY;
        }

        if (method.equalsIgnoreCase("shadowing")) {
            return SHADOWING;
        }

        // "active-voice" yields SHADOWING, so parse never returns ACTIVEVOICE.
        if (method.equalsIgnoreCase("active-voice")) {
            return SHADOWING;
        }

        if (method.equalsIgnoreCase("none")) {
            return NONE;
        }

        // A plain string carries no source position, so the error is reported at Location.NOWHERE.
        throw new TypecheckException(Location.NOWHERE, Msg.format(
                "Unknown storage type {0}", Util.quote(method))); //$NON-NLS-1$
    }

    /**
     * Parse a string into the appropriate enum.
     *
     * @param method
     *            String of data storage
     * @return StorageMethod for passed string
     */
    public static StorageMethod parse(LocatedString method)
            throws TypecheckException {
        // The location of the LocatedString is dropped, so errors from this overload also report
        // Location.NOWHERE.
        return parse(method.getString());
    }

    // Get the non-deprecated version of this storage method.

    public StorageMethod getNonDeprecated() {
        // Only deprecated constants override this.
        return this;
    }
}
