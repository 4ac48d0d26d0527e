/*
 * Generates code that parses a string into a TIMESTAMP using a format string, with the first child
 * giving the text and the second the format. The result is null when either input is null;
 * otherwise a parser fills a TM value, and its millisecond time becomes the timestamp.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.TM;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.util.Location;

import java.util.List;

public class StrPTimeExpr extends AbstractAggregateExprs.CFunction {
    public StrPTimeExpr(Location loc, AggregateExpr data, AggregateExpr fmt) {
        super(loc, CType.TIMESTAMP, data, fmt);
    }

    @Override
    public String getFunctionName() { return "strptime" ; }
    
    @Override
    protected CValue calculateImpl(final GenerationContext block) {
        // out = new Timestamp()

        final CVarDecl out = new CVarDecl(this.getLocation(), this.getType()).add(block);
            
        final CValue dataValue = this.getLeftChild().calculate(block);
        final CValue fmtValue = this.getRightChild().calculate(block);
        final CG.If ifstmt = new CG.If().addTo(block);
        // If either input is null, out is set to null and parsing is skipped; the parse runs only
        // in the else block.
        final CG.StmtContainer nullBlock = ifstmt.addCondition(CG.Op.OR(dataValue.nullExpr(), fmtValue.nullExpr()));
        out.setNull(nullBlock);
        final GenerationContext block2 = block.push(ifstmt.elseBlock);
        // The TM and TM.Parser objects are registered as cached state rather than created inside
        // the generated statement, and the parser writes its result into the TM.
        CG.Expr tmDecl = block2.addCachedState(TM.class, new CG.New(TM.class));
        CG.Expr parserDecl = block2.addCachedState(TM.Parser.class, new CG.New(TM.Parser.class));
        // parser.parse(data, fmt, tm);
        block2.add(parserDecl.call("parse", StrGen.toCG(dataValue), StrGen.toCG(fmtValue), tmDecl));
        // long = tm.getTimeInMillis()
        CG.Expr ms = tmDecl.call("getTimeInMillis");
        // TimestampOps turns the TM's millisecond value into a timestamp before it is converted to
        // the expression's type.
        CG.Expr timestamp = new CG.StaticMethodCall(TimestampOps.class, "Timestamp_msecs_absolute", ms);
        out.assignFrom(block2, getType().fromMethodCallOpType(block2, timestamp));
        return out;
    }

    @Override
    public StrPTimeExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new StrPTimeExpr(this.getLocation(), children.get(0), children.get(1));
    }
}
