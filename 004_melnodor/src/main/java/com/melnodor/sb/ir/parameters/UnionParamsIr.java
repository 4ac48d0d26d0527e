/*
 * Holds the parameters of a union operator: a strict flag, a schema reference and a storage-method
 * attribute. Implementing IStorageMethodParamOwner lets code that handles storage methods reach
 * that attribute through getAttrStorageMethod without knowing the concrete operator class.
 * createNew and createEmpty build identical objects with every value at its default.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

public class UnionParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {

	public static final String TYPE = "union";

	/**
	 * The strict flag defaults to false.
	 */
	private static final Desc<Boolean> STRICT = new Desc<>("strict", false);
	/**
	 * Unlike STRICT, the schema descriptor gives no default value, and it is flagged xmlAttr.
	 */
	private static final Desc<String> SCHEMA = new Desc<String>("schema").xmlAttr();

	private final AttrBool strict;
	private final SchemaReferenceIr schemaRef;
	private final AttrStorageMethod storageMethod;

	public static UnionParamsIr createNew(LocatedItem location) {
		return new UnionParamsIr(location);
	}

	public static UnionParamsIr createEmpty(LocatedItem location) {
		return new UnionParamsIr(location);
	}

	public UnionParamsIr(LocatedItem location) {
		super(location);
		strict = new AttrBool(STRICT, location);
		// The schema is wrapped in a SchemaReferenceIr instead of a plain attribute. It is reached
		// through schemaRef() rather than through getter and setter pairs.
		schemaRef = new SchemaReferenceIr(SCHEMA, location);
		storageMethod = new AttrStorageMethod(location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptUnionParams(this);
	}

	@Override
	public List<? extends IrObj> getOperatorParams() {
		// These three objects make up the whole parameter list, in this order.
		return children(strict, schemaRef, storageMethod);
	}

	public Loc<Boolean> getStrict() {
		return strict.getLocated();
	}

	public void setStrict(Loc<Boolean> strict) {
		this.strict.set(strict);
	}

	/**
	 * This overload takes a primitive boolean and carries no location of its own.
	 */
	public void setStrict(boolean strict) {
		this.strict.set(strict);
	}

	public SchemaReferenceIr schemaRef() {
		return schemaRef;
	}

	@Override
	public AttrStorageMethod getAttrStorageMethod() {
		return storageMethod;
	}

}
