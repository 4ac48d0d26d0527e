/*
 * Handles key list definition callbacks. Each refresh is read into this thread's reusable field
 * set, and its constituent keys are logged when debug is on. Only refreshes with a good status
 * then emit a tuple on the key list definition port, holding the list's key and its trimmed
 * constituent keys. Delete, status and subscribe events are only logged through the manager.
 */
package com.melnodor.sb.adapter.exegy.listeners;

import com.exegy.xcapi.XCConvert;
import com.exegy.xcapi.XCEventKeylistDefnDelete;
import com.exegy.xcapi.XCEventKeylistDefnRefresh;
import com.exegy.xcapi.XCEventKeylistDefnStatus;
import com.exegy.xcapi.XCEventSubscribe;
import com.exegy.xcapi.XCReadwriteKeylistDefinition;
import com.exegy.xcapi.XCReadwriteKeylistDefinitionListener;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.exegy.ExegyInputAdapter;
import com.melnodor.sb.adapter.exegy.ExegyInputManager;
import com.melnodor.sb.adapter.exegy.ExegyStatusPort;
import com.melnodor.sb.adapter.exegy.fieldsets.KeyListDefinitionFieldSet;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class KeyListDefinitionListener implements XCReadwriteKeylistDefinitionListener {
	// These are common reusable field sets to be used with the Exegy callbacks.
	public final ThreadLocal<KeyListDefinitionFieldSet> threadLocalKeyListDefinitionFieldSet = new ThreadLocal<KeyListDefinitionFieldSet>() {
		@Override protected KeyListDefinitionFieldSet initialValue() {
			return new KeyListDefinitionFieldSet(manager.keyListDefinitionRefreshContainer);
		}
	};

	ExegyInputManager manager;
	private ExegyInputAdapter adapter;
	private Logger logger;

	public KeyListDefinitionListener(final ExegyInputAdapter adapter, final ExegyInputManager manager, final Logger logger) {
		this.adapter = adapter;
		this.manager = manager;
		this.logger = logger;
	}

	@Override
	public void keylistDefnDelete(XCEventKeylistDefnDelete xcEvent) {
		manager.logEventStatus(this, xcEvent, logger);
	}

	@Override
	public void keylistDefnRefresh(XCEventKeylistDefnRefresh xcEvent) {
		final KeyListDefinitionFieldSet fieldSet = threadLocalKeyListDefinitionFieldSet.get();
		fieldSet.get(xcEvent);

		// The joined key string is built only when debug logging is enabled, so the loop costs
		// nothing otherwise. For example, padded keys "A  " and "B " log as [A, B].
		if (this.logger.isDebugEnabled()) {
			final StringBuffer sb = new StringBuffer();
			sb.append("[");
			String delim = "";
			// Only the first constituent_count entries of the key array are read. A count of zero
			// logs "[]".
			for (int i = 0, n = fieldSet.constituent_count; i < n; i++) {
				sb.append(delim); delim = ", ";
				sb.append(new String(fieldSet.constituent_key_string[i]).trim());
			}
			sb.append("]");
			logger.debug(String.format(
					"KeyListDefinitionListener.keylistDefnRefresh(), status: %s, key: '%s', constituent count: %d, constituent keys: '%s'",
					XCConvert.statusToString(xcEvent.getCallbackStatus()),
					xcEvent.getKey(),
					fieldSet.constituent_count,
					sb.toString()
			));
		}

		// A refresh with any other status is still logged above but emits no tuple.
		if (xcEvent.isStatusGood()) {
			emitKeyListDefinitionRefreshTuple(xcEvent, fieldSet);
		}
	}

	@Override
	public void keylistDefnStatus(XCEventKeylistDefnStatus xcEvent) {
		manager.logEventStatus(this, xcEvent, logger);
	}

	@Override
	public void subscribe(XCEventSubscribe xcEvent) {
		manager.logEventStatus(this, xcEvent, logger);
	}

	/**
	 * Puts the symbol at index 0 and the list of constituent keys at index 1 of the adapter's key
	 * list tuple, then sends it asynchronously. Any exception is reported with the exception
	 * attached as a failed key list event and is not rethrown.
	 */
	private void emitKeyListDefinitionRefreshTuple(XCEventKeylistDefnRefresh xcEvent, KeyListDefinitionFieldSet fieldSet) {

		// The symbol stays empty if the failure happens before the key is read.
		String symbol = "";
		try {
			XCReadwriteKeylistDefinition xcObject = (XCReadwriteKeylistDefinition) xcEvent.getObject();
			// The key is taken from the event's object at the event's slot, not from
			// xcEvent.getKey() as in the debug log.
			symbol = xcObject.getKey(xcEvent.getSlot());
			Tuple tuple = adapter.createKeyListDefinitionOutputTuple();

			int idx = 0;
			tuple.setString(idx++, symbol);

			// A constituent count of zero sends an empty list.
			List<String> constituentKeys = new LinkedList<String>();
			for (int i = 0, n = fieldSet.constituent_count; i < n; ++i) {
				// Each constituent key buffer is trimmed of its padding.
				constituentKeys.add(new String(fieldSet.constituent_key_string[i]).trim());
			}
			tuple.setList(idx++, constituentKeys);

			adapter.sendOutputAsync(adapter.getKeyListDefinitionOutputPortNumber(), tuple);
		} catch (Exception e) {
			final String message = String.format("Error emitting key list definition refresh tuple for symbol %s: %s", symbol, e.getMessage());
			adapter.logError(ExegyStatusPort.EventType.KeyList, ExegyStatusPort.Action.Failed, symbol, message, e);
		}
	}
}
