package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;

import java.util.Map;

/**
 * A pattern target list uses the syntax
 * 
 * SELECT x.x1 AS x1, y.y1 AS y1 FROM <pattern ...>
 * 
 * similar to the general SELECT statement.  The list defines
 * the output schema of the pattern.  
 */
public class PatternTargetList {
  /**
   * Schema field i holds the value of exprs entry i.
   */
  private final Schema schema;
  private final CExprList exprs;
  private final Map<TupleHandle, String> tupleHandleToStreamName;
  
  public PatternTargetList(Schema schema,
                           CExprList exprs,
                           Map<TupleHandle, String> tupleHandleToStreamName) {
    this.schema = schema;
    this.exprs = exprs;
    this.tupleHandleToStreamName = tupleHandleToStreamName;
  }
  public Schema getSchema() {
    return schema;
  }

  /**
   * rewrite the exprs so they are relative to the new stream
   */
  public CExprList getRewrittenExprs(Stream stream) throws TypecheckException {
    CExpr[] out = new CExpr[exprs.getExprCount()];
    for (int i = 0; i < out.length; i++) {
      // Wrapped in a ParsedPredicate only to reuse its handle-to-stream rewrite; output order
      // matches exprs.
      ParsedPredicate pp = new ParsedPredicate(exprs.getExpr(i), tupleHandleToStreamName);
      out[i] = pp.rewrite(stream);
    }
    return new CExprList(out);
  }

  public void printSQL(SQLRep rep, Operator operator) throws NoSQLRepException {
    rep.print(exprs, operator, schema);
  }

}
