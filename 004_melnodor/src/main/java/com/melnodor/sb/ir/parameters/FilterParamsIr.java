/*
 * Holds the parameters of a filter operator as three attribute objects: an autogen-nomatch-port
 * flag, a required list of predicate expressions, and a storage method attribute reachable through
 * IStorageMethodParamOwner. createNew seeds the predicate list with one entry, while createEmpty
 * leaves it empty. Visitors reach this class through acceptFilterParams.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.List;

public class FilterParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {
	public static final String TYPE = "filter";

	private static final Desc<Boolean> AUTOGEN_NOMATCH = new Desc<Boolean>("autogen-nomatch-port", false);

	private static final ListDesc<LocatedString> EXPR = ListDesc
			.createParam("expression", "predicate", LocatedString.class).required().expr();

	public static FilterParamsIr createNew(LocatedItem location) {
		FilterParamsIr filterParams = new FilterParamsIr(location);
		// The seed is the text of Boolean.toString(true), that is "true", wrapped with the
		// creation location, so a new filter starts with exactly one predicate.
		filterParams.predicateList.add(LocatedString.wrap(Boolean.toString(true), location));
		return filterParams;
	}

	public static FilterParamsIr createEmpty(LocatedItem location) {
		return new FilterParamsIr(location);
	}

	private final AttrBool autogenNomatchPort;
	/**
	 * getPredicateList hands out this same object, so changes made through the returned list
	 * change this filter's predicates.
	 */
	private final ListStringParamIr predicateList;
	private final AttrStorageMethod storageMethod;

	public FilterParamsIr(LocatedItem location) {
		super(location);
		autogenNomatchPort = new AttrBool(AUTOGEN_NOMATCH, location);
		predicateList = new ListStringParamIr(EXPR, location);
		storageMethod = new AttrStorageMethod(location);
	}

	@Override
	public List<? extends IrObj> getOperatorParams() {
		return children(autogenNomatchPort, predicateList, storageMethod);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptFilterParams(this);
	}

	public AttrBool autogenNomatchPort() {
		return autogenNomatchPort;
	}

	public List<LocatedString> getPredicateList() {
		return predicateList;
	}

	/**
	 * Both setters fill the existing list through set and keep the final field's object. This one
	 * takes strings that already carry locations; the next one takes plain strings that share one
	 * Location.
	 */
	public void setPredicateList(List<LocatedString> predicateList) {
		this.predicateList.set(predicateList);
	}

	public void setPredicateList(List<String> entries, Location location) {
		predicateList.set(entries, location);
	}

	@Override
	public AttrStorageMethod getAttrStorageMethod() {
		return storageMethod;
	}

}
