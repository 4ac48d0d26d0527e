/*
 * Generates a class that implements Hasher for a data class, comparing and hashing objects only on
 * the fields of a key schema. makeHasher first turns each key field into its index in the full
 * schema given to the constructor. It then declares a uniquely named class attached to the main
 * class and emits two methods into it: hash, which folds the per-field hash expressions into one
 * int, and isEqual, which ANDs the per-field equality expressions. It returns the new type.
 */
package com.melnodor.sb.qt.gen;

import static com.melnodor.sb.codegen.CG.literal;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.codegen.CG.Cast;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.If;
import com.melnodor.sb.codegen.CG.MainClassDecl;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.Op;
import com.melnodor.sb.codegen.CG.Return;
import com.melnodor.sb.codegen.CG.TopClassDecl;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;

public class HasherGen
{
    private DataClassGen valueClass;
    private MainClassDecl mainClass;
    /**
     * The full row schema; key field names are looked up in it to find the indexes that
     * valueClass.getValue expects.
     */
    private Schema schema;

    public HasherGen(MainClassDecl mainClass, DataClassGen valueClass, Schema schema)
    {
        this.mainClass = mainClass;
        this.valueClass = valueClass;
        this.schema = schema;
    }

    public Type makeHasher(Schema fields)
    {
        // access flags: public
        TopClassDecl h = new TopClassDecl (Type.unique
            (mainClass.getTopClassDecl().type.getPackage(), "Hasher"), 1,
             mainClass.getTopClassDecl().getMainClassDecl());
        // Attaches the generated class to the main class's top-level declaration, so the class is
        // emitted alongside it.
        mainClass.getTopClassDecl().addAssociatedCompilable(h);
        h.addImplements(Hasher.class);
        int[] keyIndexes = getKeyIndexes(fields);
        Type valueType = valueClass.getType();
        // Hash part
        VarDecl o = new VarDecl (Type.OBJECT, "o");
        // access flags: public final
        MethodDecl hash = new MethodDecl ("hash", 17, Type.INT, o);
        h.add(hash);
        VarDecl v = new VarDecl(valueType, "v", new Cast(valueType, o.ref()));
        hash.add(v );
        // With no key fields, every object hashes to 0, which agrees with isEqual treating every
        // pair as equal in that case.
        if(keyIndexes.length == 0)
        {
            hash.add(new Return (literal(0)));
        }
        else
        {
            VarDecl ret = new VarDecl(Type.INT);
            hash.add(ret);
            // Uses a polynomial fold with multiplier 0x61 (97). For keys k0, k1 and k2 the hash is
            // ((h0*97)+h1)*97+h2. The multiplication wraps on overflow in the generated int
            // arithmetic, and the first key is assigned without a multiply.
            for(int i = 0; i < keyIndexes.length; i++)
            {
                Expr thisHash = valueClass.getValue(v, keyIndexes[i]).hashExpr(hash);
                if(i != 0)
                {
                    thisHash = Op.ADD
                        (Op.MULTIPLY(ret.ref(), literal(0x61)), thisHash);
                }
                hash.add(ret.assign(thisHash));
            }
            hash.add(new Return(ret.ref()));
        }
        // equals part
        MethodDecl equals = MethodDecl.override(Hasher.class, "isEqual");
        h.add(equals);
        If ifEq = new If().addTo(equals);
        // Fast path: returns true at once when the two arguments compare equal directly, before
        // any cast or field comparison.
        Expr objEq = new Op.Equal(equals.getArg(0), equals.getArg(1));
        ifEq.addCondition(objEq).add(new Return(literal(true)));
        // Declarations and the return go through equalsCtxt, so any statements that equalsExpr
        // needs to add land in isEqual after v1 and v2.
        GenerationContext equalsCtxt = new GenerationContext(equals, h);
        VarDecl v1 = new VarDecl(valueType, "v1", new Cast(valueType, equals.getArg(0)));
        VarDecl v2 = new VarDecl(valueType, "v2", new Cast(valueType, equals.getArg(1)));
        equalsCtxt.add(v1);
        equalsCtxt.add(v2);
        // Starts from true, so with no key fields the result is the literal true; each key adds
        // one conjunct.
        Expr ret = literal(true);
        for(int i = 0; i < keyIndexes.length; i++)
        {
            CValue a = valueClass.getValue(v1.ref(), keyIndexes[i]);
            CValue b = valueClass.getValue(v2.ref(), keyIndexes[i]);
            ret = Op.AND(ret, a.equalsExpr (b, equalsCtxt));
        }
        equalsCtxt.add(new Return(ret));
        return h.type;
    }

    /**
     * Gives one index per field of keySchema, in iteration order, and this order fixes the order
     * of the hash fold. The array length always equals keySchema's field count.
     */
    private int[] getKeyIndexes(Schema keySchema)
    {
        int[] ret = new int[keySchema.getFieldCount()];
        int i = 0;
        for(Field f : keySchema)
        {
            ret[i] = schema.getFieldIndex(f.getName());
            i++;
        }
        return ret;
    }
}
