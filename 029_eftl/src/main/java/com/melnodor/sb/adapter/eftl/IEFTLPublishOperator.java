package com.melnodor.sb.adapter.eftl;

/**
 * A publish operator, as its runtime sees it.
 */
public interface IEFTLPublishOperator extends IEFTLOperator {
	/**
	 * @return whether each completed publish is reported on the status port
	 */
	public boolean getOutputPublishCompleteStatus();
}
