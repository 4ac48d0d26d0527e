/*
 * Joins the shared query typecheck state to the read-query interface, leaving subclasses to
 * implement both.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.AppQueryTable;

public abstract class QueryTypecheckInfoBase extends QueryTypecheckInfo implements ReadQueryTypecheckInfoInterface {

	protected QueryTypecheckInfoBase(Schema[] outputSchemas, AppQueryTable qt) {
		super(outputSchemas,qt);
	}
}
