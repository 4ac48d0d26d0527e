/*
 * Supplies the bin-directory manager with a sanitized data class. Two generators are built from
 * the same sanitized types: one serves the hash and the header handed to callers, and the other is
 * populated only when the class declaration itself is built. getHeader attaches the build's future
 * to the public generator's type before wrapping it in a new header.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;

import java.util.List;
import java.util.concurrent.Future;

class Builder implements BinDirManager.ArtifactBuilder<DataClassSanitizedGen>
{
    public static class EmptyBuilder extends Builder
    {
        private static final CType[] EMPTY = {};

        public EmptyBuilder()
        {
            // Registers no types and reuses a pregenerated declaration instead of populating a
            // generator.
            super(EMPTY, false);
        }
        
        @Override
        public CG.TopClassDecl buildArtifact()
        {
            return CG.TopClassDecl.PRE_GENNED;
        }
    }

    private final SanitizedDataClassGen publicDC, privateDC;

    public Builder(CType[] types, boolean managed)
    {
        types = CUtil.sanitizeTypes(types);
        this.publicDC = new SanitizedDataClassGen(types, managed);
        this.privateDC = new SanitizedDataClassGen(types, managed);
        // Both generators must describe equal types while holding separate type objects, so the
        // promise set on the header's type is not set on the instance used for building.
        assert this.publicDC.getType().equals(this.privateDC.getType());
        assert this.publicDC.getType() != this.privateDC.getType();
    }

    public boolean hasMultipleArtifacts()
    {
        return false;
    }

    public List<CG.TopClassDecl> buildArtifacts()
    {
        return null;
    }

    @Override
    public String getHash()
    {
        return this.publicDC.getKey("DataClass_");
    }

    @Override
    public CG.TopClassDecl buildArtifact()
    {
        this.privateDC.populate();
        return this.privateDC.getClassDecl();
    }

    @Override
    public DataClassSanitizedGen getHeader(Future<?> buildPromise)
    {
        this.publicDC.getType().setTypePromise(buildPromise);
        return new DataClassSanitizedGen(this.publicDC);
    }

}
