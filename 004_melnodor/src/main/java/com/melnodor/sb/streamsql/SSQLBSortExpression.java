/*
 * Builds a bounded sort operator ("bsort") over one stream. The constructor parses the range text
 * into an Interval and gathers the group-by expressions, turning bad or unsupported ranges into
 * located SSQLExceptions. modifyApp looks up the input stream, typechecks with its schema and
 * creates the operator writing into the given output stream. The output schema is the input
 * stream's schema unchanged.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalFormatException;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.BSortTypecheckInfo;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;

public class SSQLBSortExpression extends SSQLExpression
{
    private final SSQLStream         stream;
    private final CExpr orderOn;
    private final Interval range;
    private final CExprList groupBy;
    private final boolean byValue;
    
    public SSQLBSortExpression (SSQLStream stream, 
            CExpr orderOn, AST range, boolean byValue, ArrayList groupEntries) 
        throws ExprException, SSQLException
    {
        super();

        this.stream = stream;
        this.orderOn = orderOn;
        this.byValue = byValue;
        
        // When sorting by value, the range is parsed in the type of the ordering expression, so a
        // double field needs a double range. Otherwise the range text is parsed as an INT.
        CType parseType;
        if (byValue)
            parseType = orderOn.getType();
        else
            parseType = CType.INT;
        
        // range_size  
        try
        {
        	// Errors in the range text are located at the range token; an unsupported type is
        	// located at the ordering expression.
        	this.range = Interval.parse(parseType, range.getText(), 
        			new ParseDescriptor("size", orderOn.getLocation()));
        }
        catch (IntervalFormatException ex)
        {
        	throw new SSQLException(Msg.format("Invalid expression \"{0}\" for sort field size of type: {1}",
        			range.getText(), parseType), 
        			LocUtil.fromAST(range));
        }
        catch (UnsupportedOperationException ex)
        {
        	// The doubled quote is MessageFormat's escape for a single apostrophe, so the message
        	// prints "can't".
        	throw new SSQLException(Msg.format("Sort field can''t be of type: {0}",
        			parseType), 
        			orderOn.getLocation());
        }

        // groupEntries is a raw list, and each element is cast to CExpr, so any other element type
        // fails with a ClassCastException. An empty list gives an empty group-by.
        CExpr[] exprs = new CExpr[groupEntries.size()];
        for (int i = 0; i < exprs.length; i++)
        {
            exprs[i] = (CExpr) groupEntries.get(i);
        }
        
        this.groupBy = new CExprList(exprs);
    }

    @Override
    public Schema getOutputSchema ()
    {
        return stream.getSchema();
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output)
            throws StreamBaseException {
        
        // The input is resolved only now, so its stream and schema must be available by the time
        // modifyApp runs.
        Stream input = this.stream.getStream(app);

        BSortTypecheckInfo ti = new BSortTypecheckInfo(
            input.getSchema(),    // input schema
            this.byValue,         // order by value
            this.orderOn,         // order on
            this.groupBy,         // group by
            this.range,           // range size
            StorageMethod.NONE    // storage
        );

        createOperator(app, "bsort", ti, input, output);
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException
    {
        super.setErrorStream(s, l);

        // A null check guards the propagation of the error stream to the source stream.
        if (stream != null)
        {
            stream.setErrorStream(s, l);
        }
    }
}
