/*
 * Holds an operator token, its operands and optional sugar. Binding looks up the concrete operator
 * in the context's COpTable by token, bound operands and bound sugar, then stamps the result with
 * this expression's source text. Printing renders a prefix form for one operand, an infix form for
 * two and if/then/else for three, parenthesizing operands by precedence.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

public class UnboundOp extends UnboundExpr {

    private final Sugar sugar;

    private final double precedence;

    private ExprToken op;

    /**
     * All sugar can be converted directly to operator form. This ctor does NOT verify that set of operands and op are
     * legit.
     */
    public UnboundOp(ExprToken op, List<? extends SBExpr> children, Location loc, Sugar pieceOfSugar, double precedence)
            throws ExprException {
        super(loc, children);
        this.op = op;
        this.sugar = pieceOfSugar;
        this.precedence = precedence;
    }

    /**
     * Binary operator form. This ctor does NOT verify that arguments and op are legit.
     */
    public UnboundOp(ExprToken op, SBExpr child1, SBExpr child2, Location loc, double precedence) throws ExprException {
        this(op, Arrays.asList(child1, child2), loc, null, precedence);
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {

        COpTable<ExprToken> opTable = ctxt.getOperators();
        Location loc = getLocation();

        // Sugar is bound separately through its own constructBoundVersion; it stays null when the
        // expression has none.
        Sugar boundSugar = null;
        if (sugar != null) {
            boundSugar = sugar.constructBoundVersion(ctxt);
        }

        AggregateExpr boundOp = opTable.find(loc, op, ctxt, boundChildren.toArray(new AggregateExpr[0]), boundSugar);
        // Gives the bound operator the same text as the unbound form, including any parentheses
        // printChild adds.
        boundOp.setStringRep(getStringRep());

        assert boundOp.getStringRep() != null;
        return boundOp;
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        StringBuilder sb = new StringBuilder();
        switch (getChildCount()) {
        case 1:
            sb.append(op.toString());
            sb.append(" ");
            printChild(sb, 0, aliases);
            break;
        case 2:
            printChild(sb, 0, aliases);
            sb.append(" ").append(op.toString()).append(" ");
            printChild(sb, 1, aliases);
            break;
        case 3:
            // only the ternary operator has three operands
            assert op.hashCode() == 51;
            sb.append("if ").append(getChild(0).getStringRep(aliases));
            sb.append(" then ").append(getChild(1).getStringRep(aliases));
            sb.append(" else ").append(getChild(2).getStringRep(aliases));
            break;
        default:
            throw new RuntimeException(MessageFormat.format("Cannot provide string rep for operator {0}", op.toString()));
        }
        return sb.toString();
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        // The copy keeps the token and precedence but drops the sugar.
        return new UnboundOp(op, children, getLocation(), null, precedence);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getPrecedence() {
        return precedence;
    }

    /**
     * A child with lower precedence than this operator is always parenthesized, and a right-hand
     * child that is a multi-operand UnboundOp with equal precedence is too. So with both operators
     * at the same precedence, a tree (a - b) - c prints as "a - b - c", while a - (b - c) keeps
     * its parentheses.
     */
    private void printChild(StringBuilder sb, int which, LocatedStringMap aliases) {
        SBExpr child = getChild(which);
        double childPrecendence = child.getPrecedence();
        boolean unboundOp = child instanceof UnboundOp;
        boolean parens = childPrecendence < getPrecedence();
        parens |= which == 0 && unboundOp && child.getChildCount() > 1 && childPrecendence < getPrecedence();
        parens |= which == 1 && unboundOp && child.getChildCount() > 1 && childPrecendence <= getPrecedence();
        if (parens) {
            sb.append("(");
        }
        sb.append(child.getStringRep(aliases));
        if (parens) {
            sb.append(")");
        }
    }

}
