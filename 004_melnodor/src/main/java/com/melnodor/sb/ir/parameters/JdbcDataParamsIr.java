/*
 * Holds JDBC table data parameters on top of DataParamsIr and adds a required connection
 * attribute, whose required call carries the key "error.nojdbcdatasource".
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

public class JdbcDataParamsIr extends DataParamsIr {

    public static final String TYPE = "jdbctable";

    private static final Desc<String> CONNECTION = new Desc<String> ("connection", "").required("error.nojdbcdatasource");

	private final AttrString connection;

    public JdbcDataParamsIr(LocatedItem location) {
        super(location);
        connection = new AttrString(CONNECTION, location);
    }

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptJdbcDataParams(this);
	}
	
	@Override
	public List<? extends IrObj> getChildren() {
		// Returns only the connection attribute as children.
		return children(connection);
	}

    public AttrString connection() {
        return connection;
    }

    @Override
	public String getDataRefId() {
		// The data reference id is the TYPE constant itself, "jdbctable".
		return TYPE;
	}
	
}
