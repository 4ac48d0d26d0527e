package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Common part of the input and output stream elements: the stream's schema (a "schema" name or an
 * inline schema), its scope, and an optional connection to a stream of another container with a
 * where-expression filtering it.
 */
public abstract class BaseInputOutputStreamIr extends BoxIr {
	private static final Desc<String> SCHEMA = new Desc<String>("schema").xmlAttr();
	private static final EnumDesc<Module.Scope> SCOPE = EnumDesc.create("scope", Module.Scope.class).xmlAttr();
	private static final Desc<String> CONNECTION = new Desc<String>("connection").xmlAttr();
	private static final Desc<String> CONNECTION_WHERE = new Desc<String>("connection-where").xmlAttr().expr();

	private final SchemaReferenceIr schemaRef;
	private final AttrEnum<Module.Scope> scope;
	private final AttrString connection;
	private final AttrString connectionWhere;

	public BaseInputOutputStreamIr(LocatedItem location) {
		super(location);
		schemaRef = new SchemaReferenceIr(SCHEMA, location);
		scope = new AttrEnum<Module.Scope>(SCOPE, location);
		connection = new AttrString(CONNECTION, location);
		connectionWhere = new AttrString(CONNECTION_WHERE, location);
	}

	@Override
	public List<? extends IrObj> getChildren() {
		return childrenWithSuper(super.getChildren(), schemaRef, scope, connection, connectionWhere);
	}

	public SchemaReferenceIr schemaRef() {
		return schemaRef;
	}

	public AttrEnum<Module.Scope> scope() {
		return scope;
	}

	public AttrString connection() {
		return connection;
	}

	public AttrString connectionWhere() {
		return connectionWhere;
	}
}
