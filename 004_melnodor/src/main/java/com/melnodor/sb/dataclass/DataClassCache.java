/*
 * Creates data class generators whose class names come from an MD5 key over the schema and types,
 * so equal inputs produce the same key and class name. Managed classes get a distinct prefix in
 * both key and name. Sanitized variants are obtained from the bin-directory manager through
 * Builder, and the static initializer registers the empty builder when the class loads. The class
 * also emits code that combines per-value hashes into one hash for a row of values.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Util;

import java.security.MessageDigest;
import java.util.Arrays;

public class DataClassCache
{
    public static final String CACHED_PACKAGE = "com.melnodor.cache";

    public static interface DataClassMethodArguments extends CMethodArguments
    {
        public boolean sameDataClass(com.melnodor.sb.dataclass.DataClassGen dataClass);

        @Override
        public abstract CG.Expr getDataClassInstance(GenerationContext ctxt);

        public abstract CG.VarDecl newDataClassInstance(GenerationContext ctxt);

        public abstract DataClassGen getDataClassGen();
    }

    private static final CG.Expr _ARBITRARY_SMALL_PRIME_NUMBER;

    /**
     * The empty data class builder is registered with the manager before any other use of this
     * class.
     */
    static
    {
        BinDirManager.getManager().getHeader(new Builder.EmptyBuilder());
        _ARBITRARY_SMALL_PRIME_NUMBER = CG.literal(97);
    }
    private static final String _DATA_CLASSNAME_PREFIX = "DataClass";
    private static final String _MANAGED_DATA_CLASSNAME_PREFIX = "ManagedDataClass";

    public static DataClassGen createSharedDataClass(Schema schema)
    {
        return createSharedDataClass(CUtil.toCTypes(schema), schema, false);
    }

    public static DataClassGen createSharedDataClass(Schema schema, boolean managed)
    {
        return createSharedDataClass(CUtil.toCTypes(schema), schema, managed);
    }

    public static DataClassGen createSharedDataClass(CType[] types)
    {
        return createSharedDataClass(types, null, false);
    }

    public static DataClassGen createSharedDataClass(CType[] types, boolean managed)
    {
        return createSharedDataClass(types, null, managed);
    }

    public static DataClassGen createSharedDataClass(CType[] types, Schema schema, boolean managed)
    {
        // Without a schema, one is derived from the types; a validation failure is rethrown
        // unchecked.
        if (schema == null)
        {
            try
            {
                schema = ExprUtil.schemaFor(types, true);
            } catch (ApplicationValidationException e)
            {
                throw new RuntimeException(e);
            }
        }

        // For example, an unmanaged key is the hex digest and its class is "DataClass_" plus that
        // digest. A managed key is "_M_" plus the digest, and its class is "ManagedDataClass__M_"
        // plus the digest.
        final String key = (managed ? "_M_" : "") + schemaKeyFor(schema, types);
        final String className = ((managed) ? _MANAGED_DATA_CLASSNAME_PREFIX
                : _DATA_CLASSNAME_PREFIX) + '_' + key;
        return new DataClassGen(className, key, types, schema, managed);
    }

    static DataClassSanitizedGen createSanitizedSharedDataClass(CType[] types, boolean managed)
    {
        return BinDirManager.getManager().getHeader(new Builder(types, managed));
    }

    private static String schemaKeyFor(Schema schema, CType[] types)
    {
        MessageDigest md = Util.newMD5Digest();
        // The schema hash always contributes; the type hash is added only when types are given.
        md.update(SchemaUtil.buildHash(schema, true));
        if (types != null)
        {
            md.update(CUtil.buildTypeHash(types, true));
        }

        return Util.toHexString(md.digest());
    }

    public static CG.Expr generateHashCalculation(CValue[] decls, CG.StmtContainer block)
    {
        // A null or empty array yields the literal 0, and no hash variable is declared.
        if (Util.isEmpty(decls))
            return CG.literal(0);

        CG.VarDecl hash = new CG.VarDecl(CG.Type.INT);
        block.add(hash);

        CG.Expr hashExpression;
        for (int i = 0; i < decls.length; i++)
        {
            CValue value = decls[i];
            assert value != null : Arrays.toString(decls);

            // The refactoring property chooses the flat hash form, which receives the value's null
            // expression.
            if (CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING)
                hashExpression = value.hashExprFlat(block, block, value.nullExpr());
            else
                hashExpression = value.hashExpr(block);
            // combine with the running hash: hash * prime + value hash
            if (i != 0)
            {
                hashExpression = CG.Op.ADD(CG.Op.MULTIPLY(hash.ref(), _ARBITRARY_SMALL_PRIME_NUMBER),
                        hashExpression);
            }
            // With three values, the emitted steps are hash = h0; hash = hash*97 + h1; hash =
            // hash*97 + h2, giving (h0*97 + h1)*97 + h2.
            block.add(hash.assign(hashExpression));

        }
        return hash.ref();
    }
}
