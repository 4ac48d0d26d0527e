/*
 * Maps each isolation level to platform Transaction.Properties carrying the transaction name and
 * matching isolation level, and turns configuration text into a level. AbstractTransaction swaps a
 * null or NONE level for getDefaultValue before it asks for properties.
 */
package com.melnodor.sb.client.internal;

import com.kabira.platform.Transaction;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

public enum TransactionIsolationLevel {
	NONE {
		@Override
		public Transaction.Properties createTransactionProperties(String name) {
			// NONE has no platform isolation level, so callers must replace it with a real level
			// before building properties.
			throw new UnsupportedOperationException("cannot create transaction properties");
		}
	},
	SERIALIZABLE {
		@Override
		public Transaction.Properties createTransactionProperties(String name) {
			Transaction.Properties ret = new Transaction.Properties();

			ret.setTransactionName(name);
			ret.setIsolationLevel(Transaction.IsolationLevel.SERIALIZABLE);

			return ret;
		}
	},
	READ_COMMITTED_SNAPSHOT {
		@Override
		public Transaction.Properties createTransactionProperties(String name) {
			Transaction.Properties ret = new Transaction.Properties();

			ret.setTransactionName(name);
			ret.setIsolationLevel(Transaction.IsolationLevel.READ_COMMITTED_SNAPSHOT);

			return ret;
		}
	};

	public abstract Transaction.Properties createTransactionProperties(String name);

	/**
	 * Only two spellings are accepted and NONE is never returned; any other value raises a
	 * TypecheckException at the value's location.
	 */
	public static TransactionIsolationLevel parse(LocatedString value) throws TypecheckException {
		if (value.equalsIgnoreCase("serializable")) {
			return SERIALIZABLE;
		}

		if (value.equalsIgnoreCase("read-committed-snapshot")) {
			return READ_COMMITTED_SNAPSHOT;
		}

		throw new TypecheckException(value.getLocation(),
				Msg.format("Transaction isolation level \"{0}\" is unknown", value));
	}

	/**
	 * Fallback level used by AbstractTransaction's constructor.
	 */
	public static TransactionIsolationLevel getDefaultValue() {
		return READ_COMMITTED_SNAPSHOT;
	}
}
