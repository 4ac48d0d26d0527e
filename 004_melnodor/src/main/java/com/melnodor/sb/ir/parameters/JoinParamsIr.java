package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;
import java.util.Map;

/**
 * The IR representation of the params element for the join operator.
 */
public class JoinParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {

	/** Type string used in the XML file */
	public static final String TYPE = "join";
	
	/** Generate the particular name for a join window parameter on the left side */
	public static String left(String str) {
		// Example: left("window-size") gives "left-window-size".
		return "left-" + str;
	}
	
	/** Generate the particular name for a join window parameter on the right side */
	public static String right(String str) {
		// Example: right("order-on-field") gives "right-order-on-field".
		return "right-" + str;
	}

	/** The mode of the join */
	private final static EnumDesc<JoinTypecheckInfo.JoinByType> JOIN_BY = 
			EnumDesc.create("join-by", JoinTypecheckInfo.JoinByType.class).required();
	
	/** Input stream prefixes of the join */
	private static final ListDesc<LocatedString> DELTA_INPUT_PREFIX = 
			ListDesc.createParam("delta-input-prefix", LocatedString.class);
	
	/** Whether we are in delta mode */ 
	private static final Desc<Boolean> DELTA_MODE = new Desc<Boolean>("delta-mode", false);

	
	/** Join predicate expression */
	private static final Desc<String> PREDICATE =
		new Desc<String>("predicate", "").required().expr();
	
	/** Window size on the left side */
	private static final Desc<String> WINDOW_SIZE_LEFT = 
			new Desc<String>(left("window-size")).required();

	/** Window size on the right side */
	private static final Desc<String> WINDOW_SIZE_RIGHT = 
			new Desc<String>(right("window-size")).required();
	
	/** The join timeout */
	private static final Desc<String> TIMEOUT = new Desc<String>("timeout");

	/** The field to order the left on */
	private static final Desc<String> ORDER_ON_LEFT = new Desc<String>(left("order-on-field"));
	
	/** The field to order the right on */
	private static final Desc<String> ORDER_ON_RIGHT = new Desc<String>(right("order-on-field"));

	/** The join expression parameter  */
	private final AttrString predicate;
	
	/** The join-by parameter */
	private final AttrEnum<JoinTypecheckInfo.JoinByType> joinBy;
	
	/** The left window size parameter */
	private final AttrString windowSizeLeft; 

	/** The right window size parameter */
	private final AttrString windowSizeRight; 
	
	/** The output expression parameter */
	private final NamedValueExprArrayIr exprs;

	/** The timeout parameter */
	private final AttrString timeout;

	/** The order-on-field parameter for the left stream */
	private final AttrString orderOnFieldLeft;
	
	/** The order-on-field parameter for the right stream */
	private final AttrString orderOnFieldRight;
	
	/** Delta mode parameter */
	private final AttrBool deltaMode;
	
	/** Delta input prefixes parameter */
	private final ListStringParamIr deltaInputPrefix;
	
	/** The storage method parameter */
	private final AttrStorageMethod storageMethod;
	
	/** 
	 * Constructs a new JoinParamsIr to represent join params.  All leaf
	 * child IRs will be initialized to empty with the location of the
	 * specified {@link LocatedItem}.
	 * 
	 * @param location The located item where this params IR is located.
	 * @return A new JoinParamsIr.
	 */
	public static JoinParamsIr createEmpty(LocatedItem location) {
		return new JoinParamsIr(location);
	}
	
	/**
	 * Same as createEmpty: join params have no default instance, so both start with only the
	 * descriptor defaults.
	 */
	public static JoinParamsIr createNew(LocatedItem location) {
		return new JoinParamsIr(location);
	}
	
	/**
	 * Constructs a new JoinParamsIr to represent Join parameters.
	 * 
	 * @param location The located item where this params IR is located.
	 */
	public JoinParamsIr(LocatedItem location) {
		super(location);
		joinBy = new AttrEnum<JoinTypecheckInfo.JoinByType>(JOIN_BY, null, location);
		deltaInputPrefix = new ListStringParamIr(DELTA_INPUT_PREFIX, location);
		deltaMode = new AttrBool(DELTA_MODE, location);
		predicate = new AttrString(PREDICATE, location);
		windowSizeLeft = new AttrString(WINDOW_SIZE_LEFT, location);
		windowSizeRight = new AttrString(WINDOW_SIZE_RIGHT, location);
		// Output expressions use the element name "expression" directly instead of a Desc
		// constant.
		exprs = new NamedValueExprArrayIr("expression", location);
		timeout = new AttrString(TIMEOUT, location);
		orderOnFieldLeft = new AttrString(ORDER_ON_LEFT, location);
		orderOnFieldRight = new AttrString(ORDER_ON_RIGHT, location);
		storageMethod = new AttrStorageMethod(location);
	}
	
	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptJoinParams(this);
	}

	@Override
	public List<? extends IrObj> getOperatorParams() {
		// This order differs from the constructor's. It is the order these children are listed to
		// the superclass.
		return children(predicate, joinBy, windowSizeLeft, windowSizeRight, timeout, 
				orderOnFieldLeft, orderOnFieldRight, exprs, deltaMode, deltaInputPrefix, storageMethod);
	}

	public LocatedString getPredicate() {
		return predicate.getLocated();
	}

	public void setPredicate(LocatedString predicate) {
		this.predicate.set(predicate);
	}

	public void setPredicate(String predicate) {
		// Wrapped without a location item, unlike the values built in the constructor.
		setPredicate(LocatedString.wrap(predicate));
	}

	public Loc<JoinTypecheckInfo.JoinByType> getJoinBy() {
		return joinBy.getLocated();
	}

	public void setJoinBy(Loc<JoinTypecheckInfo.JoinByType> joinBy) {
		this.joinBy.set(joinBy);
	}

	public void setJoinBy(JoinTypecheckInfo.JoinByType joinBy) {
		this.joinBy.set(joinBy);
	}

	public LocatedString getWindowSizeLeft() {
		return windowSizeLeft.getLocated();
	}

	public void setWindowSizeLeft(LocatedString windowSizeLeft) {
		this.windowSizeLeft.set(windowSizeLeft);
	}

	public void setWindowSizeLeft(String windowSizeLeft) {
		this.windowSizeLeft.set(windowSizeLeft);
	}

	public LocatedString getWindowSizeRight() {
		return windowSizeRight.getLocated();
	}

	public void setWindowSizeRight(LocatedString windowSizeRight) {
		this.windowSizeRight.set(windowSizeRight);
	}

	public void setWindowSizeRight(String windowSizeRight) {
		this.windowSizeRight.set(windowSizeRight);
	}

	public LocatedString getTimeout() {
		return timeout.getLocated();
	}

	public void setTimeout(LocatedString timeout) {
		this.timeout.set(timeout);
	}

	public void setTimeout(String timeout) {
		this.timeout.set(timeout);
	}
	
	public LocatedString getOrderOnFieldLeft() {
		return orderOnFieldLeft.getLocated();
	}

	public void setOrderOnFieldLeft(LocatedString orderOnFieldLeft) {
		this.orderOnFieldLeft.set(orderOnFieldLeft);
	}

	public void setOrderOnFieldLeft(String orderOnFieldLeft) {
		this.orderOnFieldLeft.set(orderOnFieldLeft);
	}

	public LocatedString getOrderOnFieldRight() {
		return orderOnFieldRight.getLocated();
	}

	public void setOrderOnFieldRight(LocatedString orderOnFieldRight) {
		this.orderOnFieldRight.set(orderOnFieldRight);
	}

	public void setOrderOnFieldRight(String orderOnFieldRight) {
		this.orderOnFieldRight.set(orderOnFieldRight);
	}

	
	/**
	 * Returns the live parameter object through its NamedValueMapIr type.
	 */
	public NamedValueMapIr getExprs() { 
		return exprs; 
	}

	public void setExprs(NamedValueMapIr exprs) {
		this.exprs.set(exprs); 
	}
	
	/**
	 * Each entry's key is the output name and its value the expression text.
	 */
	public void setExprs(List<Map.Entry<String, String>> keysAndValues) {
		this.exprs.set(keysAndValues);
	}
	
	public Loc<Boolean> getDeltaMode() {
		return deltaMode.getLocated();
	}
	
	public void setDeltaMode(Loc<Boolean> deltaMode) {
		this.deltaMode.set(deltaMode);
	}
	
	public void setDeltaMode(boolean deltaMode) {
		this.deltaMode.set(deltaMode);
	}

	/**
	 * Returns the live ListStringParamIr, so edits to the returned list change this parameter.
	 */
	public List<LocatedString> getDeltaInputPrefix() {
		return deltaInputPrefix;
	}

	public void setDeltaInputPrefix(List<LocatedString> deltaInputPrefix) {
		// The field is final, so the contents are replaced in place rather than the list swapped.
		this.deltaInputPrefix.set(deltaInputPrefix);
	}

	@Override
	public AttrStorageMethod getAttrStorageMethod() {
		return storageMethod;
	}
	
}
