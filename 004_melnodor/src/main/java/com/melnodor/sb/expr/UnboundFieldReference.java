package com.melnodor.sb.expr;

import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * An unbound field (variable) reference.  This can be a field of a stream,
 * variable in a function, etc.  It is essentially a named leaf node.
 *
 */
public class UnboundFieldReference extends UnboundExpr {

    private final LocatedString name;

    /**
     * Constructs a new field reference.
     * @param name The reference.
     * @throws ExprException If the expression cannot be validated.
     */
    public UnboundFieldReference(LocatedString name) throws ExprException {
        // This is a leaf with no children. Its location is the name's location.
        super(name.getLocation(), new ArrayList<SBExpr>());
        this.name = name;
    }

    public LocatedString getName() {
        return name;
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt,
            List<AggregateExpr> boundChildren) throws ExprException {
        // A null child list is accepted as well as an empty one.
        assert boundChildren == null || boundChildren.size() == 0 : this;
        AggregateExpr ret = ctxt.getVariable(name);
        // The bound result takes this reference's rep and replaces whatever rep the context's
        // variable carried.
        ret.setStringRep(getStringRep());
        assert ret.getStringRep() != null;

        return ret;
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {

        String ret = name.getString();

        // If there are any aliases that apply to this variable, substitute
        // with that the name that the alias says to go with.
        if (!Util.isEmpty(aliases)) {
            // The alias map is keyed by the LocatedString name, not by the plain string.
            if (aliases.containsKey(name)) {
                ret = aliases.get(name).getString();
            }
        }

        // Reserved words and invalid identifiers must be wrapped.
        if(SSQLUtil.isReservedWord(ret) || ! Util.isValidIdentifier(ret)) {
            // Wrapping is checked after alias substitution, so an alias target that is a reserved
            // word is also wrapped.
            return Util.wrapExoticIdentifier(ret);
        } else {
            return ret;
        }
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children)
    throws ExprException {
        assert children.size() == 0;
        // The copy reuses the same name and ignores the given children.
        return new UnboundFieldReference(name);
    }

    @Override
    public SBExpr refactor(RefactorContext refactorCtxt) throws ExprException {
        return refactorCtxt.refactorFieldReference(this);
    }

}
