/*
 * Holds the parameters of a materialized window operator: the window type, size and value
 * expression, a primary index, the storage method, a list of secondary indexes and a shared flag.
 * Each piece is built in the constructor from a static descriptor and the item's location, and
 * getOperatorParams returns all seven pieces in a fixed order. Scalar settings have typed getters
 * returning located values, plus setters that take either a located value or a bare value. The
 * primary index, secondary index list and shared flag are returned as their objects, so callers
 * change them in place. getDataRefId identifies the data by the TYPE constant.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.IndexIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ListIrObjs;
import com.melnodor.sb.ir.SecondaryIndexIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.MaterializedWindowTypes;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

public class WindowsParamsIr extends BaseOpParamsIr implements DataRefIdentified {
	public static final String TYPE = "materializedwindow";
	
	/**
	 * The window type is required and defaults to MaterializedWindowTypes.VALUE.
	 */
	private static final EnumDesc<MaterializedWindowTypes> WINDOW_TYPE = EnumDesc.create("type", MaterializedWindowTypes.VALUE).required();
	/**
	 * The window size is required but has no default. The value expression below is neither
	 * required nor given a default.
	 */
	private static final Desc<String> WINDOW_SIZE = new Desc<String>("window-size").required();
	private static final Desc<String> VALUE_EXPR = new Desc<>("value-expression");
	
	/**
	 * The storage method is required and defaults to StorageMethod.HEAP.
	 */
	private static final EnumDesc<StorageMethod> STORAGE_METHOD = EnumDesc.create("storage-method", StorageMethod.HEAP).required();
	/**
	 * Secondary indexes form a list of SecondaryIndexIr items under the name "index".
	 */
	private static final ListDesc<SecondaryIndexIr> SECONDARY_INDEX = ListDesc.createParam("index", SecondaryIndexIr.class);
	/**
	 * The shared flag defaults to false and is flagged xmlAttr.
	 */
	private static final Desc<Boolean> SHARED = new Desc<Boolean>("shared", false).xmlAttr();
	
	private final AttrEnum<MaterializedWindowTypes> type;
	private final AttrString windowSize;	
	private final AttrString valueExpression;
	
	/**
	 * The primary index is its own IR object rather than an attribute, built from the same
	 * location in the constructor.
	 */
	private final PrimaryIndexIr primaryKeyPartition;
	
	private final AttrEnum<StorageMethod> storageMethod;
	private final ListIrObjs<SecondaryIndexIr> secondaryKeyFields;
	private final AttrBool shared;

	public static WindowsParamsIr createNew(LocatedItem location) {
		return new WindowsParamsIr(location);
	}

	public static WindowsParamsIr createEmpty(LocatedItem location) {
		return new WindowsParamsIr(location);
	}

	public WindowsParamsIr(LocatedItem location) {
		super(location);
		type = new AttrEnum<>(WINDOW_TYPE, location);
		windowSize = new AttrString(WINDOW_SIZE, location);
		valueExpression = new AttrString(VALUE_EXPR, location);
		
		primaryKeyPartition = new PrimaryIndexIr(location);
		storageMethod = new AttrEnum<>(STORAGE_METHOD, location);
		secondaryKeyFields = new ListIrObjs<>(SECONDARY_INDEX, location);
		shared = new AttrBool(SHARED, location);
		
	}

	@Override
	public List<? extends IrObj> getOperatorParams() {
		// The parameter list has seven entries, with the primary index between the value
		// expression and the storage method.
		return children(type, windowSize, valueExpression, primaryKeyPartition, storageMethod, secondaryKeyFields, shared);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptAppMaterializedWindowParams(this);
	}

	public Loc<StorageMethod> getStorageMethod() {
		return storageMethod.getLocated();
	}

	public void setStorageMethod(Loc<StorageMethod> storageMethod) {
		this.storageMethod.set(storageMethod);
	}

	public void setStorageMethod(StorageMethod storageMethod) {
		this.storageMethod.set(storageMethod);
	}
	
	/**
	 * This returns the list object itself, so adding or removing secondary indexes changes this
	 * operator directly.
	 */
	public ListIrObjs<SecondaryIndexIr> getSecondaryKeyFields() {
		return secondaryKeyFields;
	}

	public Loc<MaterializedWindowTypes> getType() {
		return type.getLocated();
	}	
	
	public void setType(Loc<MaterializedWindowTypes> type) {
		this.type.set(type);
	}
	
	public void setType(MaterializedWindowTypes type) {
		this.type.set(type);
	}	
	
	public LocatedString getWindowSize() {
		return windowSize.getLocated();
	}
	
	public void setWindowSize(LocatedString windowSize) {
		this.windowSize.set(windowSize);
	}
	
	public void setWindowSize(String windowSize) {
		this.windowSize.set(windowSize);
	}
	
	public LocatedString getValueExpression() {
		return valueExpression.getLocated();
	}
	
	public void setValueExpression(LocatedString valueExpression) {
		this.valueExpression.set(valueExpression);
	}
	
	public void setValueExpression(String valueExpression) {
		this.valueExpression.set(valueExpression);
	}

	/**
	 * The primary index is exposed only as its IndexIr base type.
	 */
	public IndexIr primaryKeyPartition() {
		return primaryKeyPartition;
	}

	/**
	 * This returns the attribute object rather than a boolean, so the flag is read or set through
	 * it.
	 */
	public AttrBool shared () {
		return shared;
	}

	/**
	 * Every instance returns the same id, the TYPE string, whatever its other settings are.
	 */
	@Override
	public String getDataRefId() {
		return TYPE;
	}
}
