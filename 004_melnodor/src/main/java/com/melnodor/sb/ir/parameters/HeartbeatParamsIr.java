/*
 * Holds the parameters of a heartbeat operator: a required interval string, optional slack and
 * timestamp-field strings, a drop-delayed flag, a max tuples count and a storage method. createNew
 * and createEmpty both just call the constructor, so they produce the same fresh object and seed
 * no extra values.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrInt;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

public class HeartbeatParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {
	public static final String TYPE = "heartbeat";
	/**
	 * Public name "dropdelayed", written without the hyphen that the "drop-delayed" attribute
	 * below uses.
	 */
	public static final String DROP_DELAYED_SSQL_NAME = "dropdelayed";

	private static final Desc<String> INTERVAL = new Desc<String>("interval", "").required();
	private static final Desc<String> SLACK = new Desc<String>("slack");
	private static final Desc<String> TIMESTAMP_FIELD = new Desc<String>("timestamp-field");
	private static final Desc<Boolean> DROP_DELAYED_EVENTS = new Desc<Boolean>("drop-delayed", false)
			.noSerializeDefault();
	/**
	 * Given null as its second argument and, like the drop-delayed flag, marked
	 * noSerializeDefault.
	 */
	private static final Desc<Integer> MAX_TUPLES_COUNT = new Desc<Integer>("max-tuples-count", null).noSerializeDefault();

	public static HeartbeatParamsIr createNew(LocatedItem location) {
		return new HeartbeatParamsIr(location);
	}

	public static HeartbeatParamsIr createEmpty(LocatedItem location) {
		return new HeartbeatParamsIr(location);
	}

	private final AttrString interval;
	private final AttrString slack;
	private final AttrString timestampField;
	private final AttrBool dropDelayedEvents;
	/**
	 * Backs the "max-tuples-count" attribute, though its accessor is named maxTuples().
	 */
	private final AttrInt maxTuples;
	private final AttrStorageMethod storageMethod;

	public HeartbeatParamsIr(LocatedItem location) {
		super(location);
		interval = new AttrString(INTERVAL, location);
		slack = new AttrString(SLACK, location);
		timestampField = new AttrString(TIMESTAMP_FIELD, location);
		dropDelayedEvents = new AttrBool(DROP_DELAYED_EVENTS, location);
		maxTuples = new AttrInt(MAX_TUPLES_COUNT, location);
		storageMethod = new AttrStorageMethod(location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptHeartbeatParams(this);
	}

	@Override
	public List<? extends IrObj> getOperatorParams() {
		// Lists all six attributes as children, in the order they are declared.
		return children(interval, slack, timestampField, dropDelayedEvents, maxTuples, storageMethod);
	}

	public AttrInt maxTuples() {
		return maxTuples;
	}

	public AttrString interval() {
		return interval;
	}

	public AttrString slack() {
		return slack;
	}

	public AttrString timestampField() {
		return timestampField;
	}

	public AttrBool dropDelayedEvents() {
		return dropDelayedEvents;
	}

	@Override
	public AttrStorageMethod getAttrStorageMethod() {
		return storageMethod;
	}

}
