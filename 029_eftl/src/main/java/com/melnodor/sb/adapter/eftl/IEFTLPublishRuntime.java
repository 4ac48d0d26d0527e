package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.Tuple;

/**
 * Publishes tuples as eFTL messages.
 */
public interface IEFTLPublishRuntime extends IEFTLRuntime {
	public void publishTuple(Tuple tuple);

	public IEFTLPublishOperator getPublishOperator();
}
