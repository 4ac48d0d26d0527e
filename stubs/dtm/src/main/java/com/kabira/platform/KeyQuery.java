// Stand-in for the host platform's KeyQuery: finds managed objects by the values of one key's
// fields (equality or ranges), in key order where asked, and can create the object it looks for.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * Each defineQuery call drops the earlier terms and records, per given field, its position in the
 * key, its value and its operator. Every result method rescans the key's candidates, keeping an
 * object only when each term's operator accepts SharedMemory.compare of field and value; an
 * ordered key's matches come sorted ascending, and under WRITELOCK each match is saved for
 * rollback.
 */
public class KeyQuery<T> {
	private final KeyIndex key;
	private final List<Integer> fields = new ArrayList<>();
	private final List<Object> values = new ArrayList<>();
	private final List<KeyComparisonOperator> operators = new ArrayList<>();
	private List<String> names = new ArrayList<>();
	private QueryScope scope = QueryScope.QUERY_LOCAL;

	KeyQuery(KeyIndex key) {
		this.key = key;
	}

	public void setQueryScope(QueryScope scope) {
		this.scope = scope;
	}

	public void defineQuery(KeyFieldValueList list) {
		clear();
		for (int i = 0; i < list.names.size(); i++) {
			add(list.names.get(i), list.values.get(i), KeyComparisonOperator.EQ);
		}
	}

	public void defineQuery(KeyFieldValueRangeList list) {
		clear();
		for (int i = 0; i < list.names.size(); i++) {
			add(list.names.get(i), list.values.get(i), list.operators.get(i));
		}
	}

	private void clear() {
		fields.clear();
		values.clear();
		operators.clear();
		names = new ArrayList<>();
	}

	private void add(String name, Object value, KeyComparisonOperator op) {
		fields.add(key.indexOf(name));
		names.add(name);
		values.add(value);
		operators.add(op);
	}

	/** Matching objects, in creation order (key order for an ordered key). */
	@SuppressWarnings("unchecked")
	private List<T> matches(LockMode lockMode) {
		List<T> result = new ArrayList<>();
		for (Object o : key.candidates()) {
			boolean match = true;
			for (int i = 0; i < fields.size() && match; i++) {
				match = operators.get(i).accepts(SharedMemory.compare(key.value(o, fields.get(i)), values.get(i)));
			}
			if (match) {
				result.add((T) o);
			}
		}
		if (key.ordered) {
			sort(result, KeyOrderedBy.ASCENDING);
		}
		if (lockMode == LockMode.WRITELOCK) {
			for (T o : result) {
				SharedMemory.writeLock(o);
			}
		}
		return result;
	}

	private void sort(List<T> objects, KeyOrderedBy order) {
		objects.sort((a, b) -> {
			int c = SharedMemory.KEY_ORDER.compare(key.values(a), key.values(b));
			return order == KeyOrderedBy.ASCENDING ? c : -c;
		});
	}

	public Iterable<T> getResults(LockMode lockMode) {
		return matches(lockMode);
	}

	public Iterable<T> getResults(KeyOrderedBy order, LockMode lockMode) {
		List<T> result = matches(lockMode);
		sort(result, order);
		return result;
	}

	public T getSingleResult(LockMode lockMode) {
		List<T> result = matches(lockMode);
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * The object the query finds; when there is none, one is created with the query's values and
	 * {@code additionalFields} handed to its @KeyField constructor.
	 */
	@SuppressWarnings("unchecked")
	public T getOrCreateSingleResult(LockMode lockMode, KeyFieldValueList additionalFields) {
		T found = getSingleResult(lockMode);
		if (found != null) {
			return found;
		}
		List<String> allNames = new ArrayList<>(names);
		List<Object> allValues = new ArrayList<>(values);
		if (additionalFields != null) {
			allNames.addAll(additionalFields.names);
			allValues.addAll(additionalFields.values);
		}
		T created = (T) key.create(allNames, allValues);
		KeyIndex.checkUnique(created);
		return created;
	}

	public T getMinimumResult(LockMode lockMode) {
		List<T> result = matches(lockMode);
		sort(result, KeyOrderedBy.ASCENDING);
		return result.isEmpty() ? null : result.get(0);
	}

	public T getMaximumResult(LockMode lockMode) {
		List<T> result = matches(lockMode);
		sort(result, KeyOrderedBy.DESCENDING);
		return result.isEmpty() ? null : result.get(0);
	}

	public int cardinality() {
		return matches(LockMode.NOLOCK).size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("KeyQuery ").append(key).append(" where");
		for (int i = 0; i < names.size(); i++) {
			sb.append(i == 0 ? " " : " and ").append(names.get(i)).append(' ').append(operators.get(i)).append(' ')
					.append(values.get(i));
		}
		return sb.append(" (").append(scope).append(')').toString();
	}
}
