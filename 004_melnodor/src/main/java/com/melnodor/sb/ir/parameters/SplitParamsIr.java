/*
 * Holds the parameters of a split operator, which is a single required output-count attribute tied
 * to the item's source location. createNew seeds the count with "2", while createEmpty leaves it
 * at its descriptor default so the caller can fill it later through setOutputCount.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

public class SplitParamsIr extends BaseOpParamsIr {
	public static final String TYPE = "split";

	/**
	 * The output count is flagged required and expr, and it is stored as text rather than as a
	 * number.
	 */
	private static final Desc<String> OUTPUT_COUNT = new Desc<String>("output-count", "").required().expr();

	private final AttrString outputCount;

	public static SplitParamsIr createNew(LocatedItem location) {
		SplitParamsIr splitParams = new SplitParamsIr(location);
		// A new split starts with two outputs. The value is the string "2" because the attribute
		// holds text.
		splitParams.outputCount.set("2");
		return splitParams;
	}

	public static SplitParamsIr createEmpty(LocatedItem location) {
		return new SplitParamsIr(location);
	}

	public SplitParamsIr(LocatedItem location) {
		super(location);
		outputCount = new AttrString(OUTPUT_COUNT, location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptSplitParams(this);
	}

	@Override
	public List<? extends IrObj> getOperatorParams() {
		// The output count is the only attribute reported as an operator parameter.
		return children(outputCount);
	}

	public LocatedString getOutputCount() {
		return outputCount.getLocated();
	}

	public void setOutputCount(LocatedString outputCount) {
		this.outputCount.set(outputCount);
	}

	/**
	 * This wraps the plain string with LocatedString.wrap and hands it to the located overload, so
	 * both setters store through the same call.
	 */
	public void setOutputCount(String outputCount) {
		setOutputCount(LocatedString.wrap(outputCount));
	}

}
