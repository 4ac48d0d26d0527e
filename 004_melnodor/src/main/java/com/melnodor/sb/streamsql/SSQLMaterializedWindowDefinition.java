/*
 * Holds a named materialized window declaration and its storage method, which defaults to HEAP.
 * The storage method can be set from a parsed AST token or directly, and the window's location is
 * used as this definition's location.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

public class SSQLMaterializedWindowDefinition implements LocatedItem {

    private final String name;
    private final SSQLWinSourceDecl windowDecl;
    /**
     * Stays HEAP unless one of the setStorageType overloads replaces it.
     */
    private StorageMethod storageType = StorageMethod.HEAP;

    public SSQLMaterializedWindowDefinition(String name,
                                            SSQLWinSourceDecl windowDecl) {
        this.name = name;
        this.windowDecl = windowDecl;
    }

    /**
     * Parses the token text into a StorageMethod. A parse failure becomes an SSQLException located
     * at the token.
     */
    public void setStorageType(AST storageType) throws SSQLException {
        try {
            setStorageType(StorageMethod.parse(LocUtil.wrap(storageType)));
        } catch (TypecheckException e) {
            throw new SSQLException(e, storageType);
        }
    }

    public void setStorageType(StorageMethod storageType) {
        this.storageType = storageType;
    }

    public StorageMethod getStorageType() {
        return storageType;
    }

    public String getName() {
        return name;
    }

    public SSQLWinSourceDecl getWindowDecl() {
        return windowDecl;
    }

    /**
     * The location comes from the window declaration, so windowDecl must not be null when this is
     * called.
     */
    @Override
    public Location getLocation() {
        return windowDecl.getLocation();
    }
}
