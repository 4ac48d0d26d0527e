package com.melnodor.sb.unittest;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Abstract base class for {@link TupleMaker}s provides simple implementations for multiple-tuple
 * methods.
 *
 * @param <T> The object "type" from which tuples will be constructed
 */
public abstract class AbstractTupleMaker<T> implements TupleMaker<T> {

	@Override
	public abstract Tuple createTuple(Schema schema, T obj) throws StreamBaseException;

	@Override
	public List<Tuple> createTuples(Schema schema, T... objs) throws StreamBaseException {
		// Each object goes through createTuple in input order, so the list matches the input
		// order, and the first exception stops the batch with no partial list returned.
		List<Tuple> res = new ArrayList<Tuple>(objs.length);
		for(T t : objs) {
			res.add(createTuple(schema, t));
		}
		return res;
	}

	@Override
	public List<Tuple> createTuples(Schema schema, Collection<T> objs) throws StreamBaseException {
		// Same rule as the array form; the iteration order of the collection sets the tuple order.
		List<Tuple> res = new ArrayList<Tuple>(objs.size());
		for(T t : objs) {
			res.add(createTuple(schema, t));
		}
		return res;
	}

}
