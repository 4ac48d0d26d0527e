package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.google.common.base.Objects;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * An expression that returns a reference to a code generation variable
 * declaration.
 * <p>
 * Note: Direct use of this expression is dangerous and should be done with
 * care.  Almost all CExpr expressions assume that they can freely re-evaluate
 * their sub-expressions.  Thus, a common idiom is to create a CVarDecl to
 * avoid re-evaluation of the sub-expression, and then discarding the CVarDecl.
 * Of course, the Java variable to which a CVarDecl refers has scope, so
 * can't &quot;escape&quot; the context it was evaluated in.  However,
 * if after evaluating the expression somehow (the returned CLValue or
 * GenCodeName), the resultant value refers to a variable that's not in
 * scope.  The problem is often not discovered until the full generated code
 * compilation fails.
 */
@SkipForCodeGenComments
public class CVarDecl extends CLValue {
    private final LocatedString name;
    private final CG.VarDecl[] decls;
    private final int start, end;

    /**
     * Create a CVarDecl without storing a name.
     */
    public CVarDecl(CType type) {
        this(Location.NOWHERE, type);
    }
    /**
     * Create a CVarDecl storing a name.
     */
    public CVarDecl(CType type, String name) {
        this(Location.NOWHERE, type, name);
    }
    /**
     * Create a CVarDecl without storing a name and place the decl in the container.
     */
    public CVarDecl(CType type, CG.StmtContainer block) {
        this(Location.NOWHERE, type, block);
    }
    /**
     * Create a CVarDecl storing a name and place the decl in the container.
     */
    public CVarDecl(CType type, String name, CG.StmtContainer block, CValue initialValue) {
        this(Location.NOWHERE, type, name, block, initialValue);
    }
    /**
     * Create a CVarDecl storing a name and place the decl in the container.
     */
    public CVarDecl(CType type, String name, GenerationContext block, CValue initialValue) {
        this(Location.NOWHERE, type, name, block, initialValue);
    }
    /**
     * Create a CVarDecl, without storing a name, at the specified location.
     */
    public CVarDecl(Location loc, CType type) {
        // The cast picks the LocatedString constructor; a bare null would be ambiguous among the
        // three-argument overloads.
        this(loc, type, (LocatedString)null);
    }

    @Override
    public boolean requiresFullInitialization() {
        return true;
    }

    /**
     * Construct, add Decl to a StatementContainer, at the loc.
     */
    public CVarDecl(Location loc, CType type, CG.StmtContainer block) {
        this(loc, type);
        add(block);
    }
    /**
     * Construct, add Decl to a statmentContainer and assign the
     * initialValue to it, at loc.
     */
    public CVarDecl(Location loc, CType type, String name, CG.StmtContainer block, CValue initialValue) {
        this(loc, type, name);
        // The declarations must be added before the assignment so the block declares the variables
        // before it assigns them.
        add(block);
        assignFrom(block, initialValue);
    }
    /**
     * Construct, add Decl to a statmentContainer and assign the
     * initialValue to it, at loc. Direct inline assignment
     */
    public CVarDecl(Location loc, CType type, String name, GenerationContext block, CG.Expr initialValue) {
        this(loc, type, name);
        add(block);
        // The raw expression is converted through the type before it is assigned.
        assignFrom(block, type.fromExternalExpression(block, initialValue));
    }
    /**
     * Create a CVarDecl for a single variable.
     */
    public CVarDecl(Location loc, CType type, CG.VarDecl decl) {
        this(loc, type, new CG.VarDecl[] { decl });
    }

    /**
     * Create a CVarDecl that uses part of the named decls.
     */
    public CVarDecl(Location loc, CType type, CG.VarDecl[] decls, int start, int length) {
        super(loc, type.getDeclType());
        // The slice [start, start + length) must lie inside decls; a zero length is allowed and
        // gives an empty reference.
        if (   start < 0 
            || length < 0 
            || start + length > decls.length)
            throw new IllegalArgumentException(
                    Msg.format("TableIndex range [{0},{1}] out of decl bounds {2}",
                            start, start + length, decls.length));
        this.name = null;
        this.start = start;
        this.end = start + length;
        // The array is kept as passed and not copied, so slices made from the same array share
        // their decls.
        this.decls = decls;
    }
    /**
     * Create a CVarDecl for the supplied decls.
     */
    public CVarDecl(Location loc, CType type, CG.VarDecl[] decls) {
        this(loc, type, decls, 0, decls.length);
    }
    /**
     * Create a CVarDecl and name its (possibly separate) decls.
     */
    public CVarDecl(Location loc, CType type, String name) {
        this(loc, type, LocatedString.wrap(name));
    }
    /**
     * Create a CVarDecl and name its (possibly separate) decls.
     */
    public CVarDecl(Location loc, CType type, LocatedString name) {
        super(loc, type.getDeclType());
        // There is one VarDecl per class of the declared type. A named decl gets the suffix "_"
        // plus the class name, so the name "total" and the class name "Foo" give "total_Foo".
        CType myType = type.getDeclType();
        this.name = name;
        int classCount = myType.getClassCount();
        decls = new CG.VarDecl[classCount];
        start = 0;
        end = classCount;
        if (name != null) {
        	for (int i = start; i < end; i++)
        		decls[i] = new CG.VarDecl(myType.getClass(i), name.getString() + '_' + myType.getClassName(i));
        } else {
        	for (int i = start; i < end; i++)
        		decls[i] = new CG.VarDecl(myType.getClass(i));
        }
    }
    

    public boolean exprEquals(final TypedExpr o) {
        if (o instanceof CVarDecl) {
            final CVarDecl rhs = (CVarDecl) o;
            // Only the decls in each slice are compared, in order and by relative position. The
            // name, type and location are ignored.
            final int len = end - start;
            if (len != rhs.end - rhs.start)
                return false;
            for (int i = 0; i < len; i++)
                if (!this.decls[start + i].equals(rhs.decls[rhs.start + i]))
                    return false;
            return true;
        } else {
            return false;
        }
    }

    private int hashVal = 0;
    /**
     * A separate flag is needed because a computed hash may itself be 0. The result is cached
     * after the first call.
     */
    private boolean computed = false;
    public int exprHashCode() {
        if (computed) return hashVal;
        int hash = Objects.hashCode(end - start);

        for (int i = start; i < end; i++)
            hash = Objects.hashCode(hash, i - start, decls[i]);

        computed = true;
        hashVal = hash;
        return hash;
    }

    /**
     * If a variable name is associated with the CVarDecl, return it.
     * @return the variable name associated with this CVarDecl, or null.
     */
    public LocatedString getVariableName() {
        return name;
    }
    
    @Override
	protected String getStringRepImpl() {
		LocatedString name = getVariableName();
		// A null or empty name is shown as "Unnamed CVarDecl".
		StringBuilder sb = new StringBuilder(Util.isEmpty(name) ? "Unnamed CVarDecl" : name.getString());
		sb.append('[');
		if (start < end) {
			// Commas go only between decls, and an empty range prints "[]".
			for (int i = start;;) {
				sb.append(decls[i++]);
				if (i < end) {
					sb.append(',');
					continue;
				}
				break;
			}
		}
		sb.append(']');
		return sb.toString();
	}  

	/**
     * Return the decl for a component of the reference.
     */
    public CG.VarDecl getDecl(int i) {
        // The index is relative to start. Callers keep it within 0 to end - start - 1.
        return decls[i + start];
    }
    /**
     * Return all of the decls.
     */
    public CG.VarDecl[] getDecls() {
        // The copy starts at index 0 and holds only this slice, so callers cannot change the
        // shared array.
        CG.VarDecl[] res = new CG.VarDecl[end - start];
        System.arraycopy(decls, start, res, 0, res.length);
        return res;
    }
    /**
     * Add all of the decls to a CG.StmtContainer.
     */
    public CVarDecl add(CG.StmtContainer block) {
        for (int i = start; i < end; i++)
            block.add(decls[i]);
        return this;
    }
    /**
     * Return an expression referencing one of the components of this
     * reference.
     */
    public CG.Expr componentRef(int i) {
        return decls[i + start].ref();
    }
    /**
     * Return a statement assigning the supplied CG expression to one of the
     * components of this reference.
     */
    @Override
	public CG.Stmt assignImpl(int i, CG.Expr expr) {
        return decls[i + start].assign(expr);
    }
    /**
     * Add every decl to the block.
     */
    public CVarDecl addTo(CG.StmtContainer block) {
        // This has the same effect as add(block).
        add(block);
        return this;
    }

	@Override
	public CLValue createSubDecl(CG.StmtContainer block, CType parentType, int refOffset, boolean includeAssert) {
		// The assertion is emitted only when it is requested and a block is given.
		if (includeAssert)
			assertNotNull(block, refOffset);
		// Here refOffset is relative to this slice, because getDecls() starts at index 0. If
		// refOffset plus the parent's class count runs past the slice, the constructor throws
		// IllegalArgumentException.
		return new CVarDecl(getLocation(), parentType, getDecls(), refOffset, parentType.getClassCount());
	}
    /**
     * Emit an assertion into 'block' that this reference is not null,
     * if a block is supplied.
     */
    @Override
	public void assertNotNull(CG.StmtContainer block, int refOffset) {
		if (block != null)
			block.add(new CG.Assert(CG.Op.NOT(nullExpr()), DEFAULT_MSG));
	}
    
}
