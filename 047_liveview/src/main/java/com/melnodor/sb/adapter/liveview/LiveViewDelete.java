/*
 * Output adapter that turns each input tuple's table name and predicate into a LiveView DELETE
 * query and reports connection and query progress as status tuples. typecheck validates the input
 * schema, remembers an optional QueryID field, derives the status schema from the input and
 * settles the server URI. init then applies the log level, starts the helper and registers run as
 * a background task. run retries the connection every RECONNECT_SLEEP ms, while processTuple
 * registers queries whose listener emits begin, end or error statuses. One Common instance holds
 * the URI, share flag, logger, connection and status schema used by all these paths.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.BeginDeleteEvent;
import com.melnodor.liveview.client.EndDeleteEvent;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.QueryExceptionEvent;
import com.melnodor.liveview.client.util.QueryUtil;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Output adapter that takes a table name and predicate, issues them as a
 * LiveView delete query and reports the progress as status tuples on the
 * single output port.
 * 
 */
public class LiveViewDelete extends OutputAdapter implements Parameterizable, Runnable {
	/**
	 * Index 0 is used both as the input port and, in typecheck, as the output port whose schema is
	 * set.
	 */
	public static final int QUERY_IN_PORT = 0;
	/**
	 * When true, typecheck overwrites the configured URI with the encapsulating server's URI, and
	 * shouldEnableUri returns false.
	 */
	private boolean encapulatingLV;
	private String displayName = "LiveView Delete";
	/**
	 * The uri and share-connection properties are stored here rather than in fields of this class,
	 * so it must exist before their setters run.
	 */
	private Common common;
	private Operator.LogLevel logLevel;

	public static final String TABLENAME_FIELD = "TableName";
	public static final String QUERYID_FIELD = "QueryID";
	public static final String QUERY_FIELD = "Predicate";

	/**
	 * Read once when the class loads, defaulting to 1000 ms; a non-numeric property value makes
	 * parseInt throw during class initialization.
	 */
	private static final int RECONNECT_SLEEP = Integer.parseInt(Util
			.getSystemProperty("streambase.adapter.lvdelete.reconnectms",
					"1000"));

	/**
	 * Stays null unless the input schema has a QueryID field; when set, its value replaces the
	 * predicate as the ID reported in status tuples.
	 */
	private Schema.Field queryInQueryIDField = null;

	/**
	 * Constructor for {@link LiveViewDelete}.
	 */
	public LiveViewDelete() {
		this.setPortHints(1, 1);
		this.setDisplayName(this.displayName);
		this.setShortDisplayName(this.displayName);
		// Created before the setters below because setUri and setShareConnection write through it.
		common = new Common(this);
		common.logger = getLogger();
		setShareConnection(true);
		setUri("lv://localhost");
		setLogLevel(LogLevel.INFO);
	}

	/**
	 * @see com.melnodor.sb.operator.Parameterizable#getIconResource(com.melnodor.sb.operator.Operator.IconKind)
	 */
	public URL getIconResource(IconKind iconType) {
		// Any icon kind not listed falls through and yields null.
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return this.getClass().getResource("LiveViewDelete_48.png");
		case PALETTE_ICON_LARGE:
			return this.getClass().getResource("LiveViewDelete_32.png");
		case PALETTE_ICON_SMALL:
			return this.getClass().getResource("LiveViewDelete_16.png");
		}
		return null;
	}

	/**
	 * @throws TypecheckException
	 * @see com.melnodor.sb.operator.Parameterizable#typecheck()
	 */
	public void typecheck() throws TypecheckException {
		requireInputPortCount(1);

		// TableName and Predicate must both be strings; QueryID is passed in the optional set, so
		// the input may also carry it.
		Schema requiredSchema = new Schema(null, Schema.createField(DataType.STRING,
				TABLENAME_FIELD), Schema.createField(DataType.STRING, QUERY_FIELD));
		Schema inputSchema = getInputSchema(QUERY_IN_PORT);
		Set<String> optional = new HashSet<String>();
		optional.add(QUERYID_FIELD);

		AdapterUtil.validateSchema(this, requiredSchema,
				getInputSchema(QUERY_IN_PORT), true, 0, "query", optional,
				false, null);

		
		// The loop only looks for QueryID by name; if it is absent, queryInQueryIDField keeps its
		// null default.
		for (Schema.Field f : getInputSchema(QUERY_IN_PORT)) {
			if (QUERYID_FIELD.equals(f.getName())) {
				try {
					queryInQueryIDField = inputSchema.getField(QUERYID_FIELD);
				} catch (TupleException e) {
					throw new TypecheckException(e);
				}
				break;
			}
		}
		
		common.setStatusSchema(inputSchema); // query schema is source of truth for ID of query
		
		setOutputSchema(QUERY_IN_PORT, common.statusSchema);

		// The encapsulating server takes precedence, so any URI the user entered is ignored in
		// this case.
		if (encapulatingLV) {
			try {
				common.uri = common.getEncapsulatingURI();
			} catch (LiveViewException e) {
				throw new TypecheckException(e);
			}
		} else {
			if (Util.isEmpty(common.uri)) {
				throw new TypecheckException(
						"Must specify URI, or encapulated LiveView");
			}
			// A comma marks a list of servers, so only a single server URI is accepted.
			if (common.uri.contains(",")) {
				throw new TypecheckException(
						"LiveViewMultiConnection not supported for Delete");
			}
		}
	}

	public PortCounts getPortCounts() throws TypecheckException {
		return new PortCounts(1, 1);
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		// Re-read from output port 0, which carries the status schema that typecheck set.
		common.statusSchema = getOutputSchema(0);

		try {
			Operator.setLogLevel(common.logger, getLogLevel());
		} catch (StreamBaseException sbe) {
			// Most likely a logging backend other than the default is being used, so the
			// current StreamBase log level stays in effect.
			common.logger.warn(Msg.format("{0}: Failed to set the log level to {1}, most likely because a logging "
					+ "backend other than the default is being used. Current StreamBase log level will be used instead.", getName(), getLogLevel()));
		}
		// Common is initialised with the share flag before the runnable is registered, so run
		// works against a ready helper.
		common.init(getShareConnection());
		registerRunnable(this, true);
	}

	public void run() {
		// Once set, it is never cleared, so the FAILED status and warning go out only for the
		// first failed attempt in this thread's life; later failures are only logged at debug
		// level.
		boolean reportedDisconnect = false;
		while (shouldRun()) {
			if (!common.isConnected(false)) {
				try {
					// A CONNECTED status is sent only when connect reports true.
					if (common.connect()) {
						common.sendStatusTuple(
								"CONNECTION",
								"CONNECTED",
								getUri());
					}
				} catch (Exception e) {
					String msg = Msg.format("Connection to {0} failed: {1}", common.uri, e.getMessage());
					common.logger.debug(MessageFormat.format("Error connecting to LiveView server {0}", common.uri), e);
					common.logger.debug("ReadyRun", e);
					
					if (!reportedDisconnect) {
						common.sendStatusTuple(
								"CONNECTION",
								"FAILED", msg);
						common.warn(msg);
						reportedDisconnect = true;
					}
				}
			}
			// Called on every pass, whether or not a reconnect was attempted.
			common.checkSharedConnection();
			Util.sleep(RECONNECT_SLEEP);
		}
	}

	public void shutdown() {
		common.shutdown();
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple)
			throws StreamBaseException {

		// Without a connection, the tuple is dropped after a QUERY/ERROR status and a warning.
		if (!common.isConnected(true)) {
			String msg = Msg.format("Not connected: {0}", common.uri);
			common.sendStatusTuple(
					"QUERY",
					"ERROR", msg);
			common.warn(msg);
			return;
		}

		// A null table name or predicate only logs a warning; no status tuple is sent.
		if (tuple.isNull(TABLENAME_FIELD)) {
			common.warn(Msg.format("{0} can not be null", TABLENAME_FIELD));
			return;
		}
		String tableName = tuple.getString(TABLENAME_FIELD);

		if (tuple.isNull(QUERY_FIELD)) {
			common.warn(Msg.format("{0} can not be null", QUERY_FIELD));
			return;
		}
		String query = tuple.getString(QUERY_FIELD);

		// QueryUtil joins the table name and predicate into one query string, which is then sent
		// as a DELETE.
		QueryConfig qc = new QueryConfig().setQueryString(QueryUtil
				.getQueryString(tableName, query));
		qc.setQueryType(LiveViewQueryType.DELETE);
		// The predicate is the default ID. For example, with Predicate "qty > 5" and no QueryID
		// field, DELETE_BEGIN and DELETE_END carry "qty > 5".
		String ID = query;
		try {
			if (queryInQueryIDField != null) {
				ID = tuple.getString(queryInQueryIDField);
			}
			// Registration only starts the query; progress arrives later through the listener's
			// callbacks.
			common.lvServerRef.get().registerQuery(qc, new MyDeleteListner(ID));

		} catch (Exception e) {
			// Any failure in reading the ID or registering the query is reported as a QUERY/ERROR
			// status.
			checkException(e);
		}
	}

	/**
	 * Carries the ID chosen in processTuple into each status it sends.
	 */
	private class MyDeleteListner extends AbstractQueryListener {
		private final String query;

		MyDeleteListner(String query) {
			this.query = query;
		}

		@Override
		public void deleteBegin(BeginDeleteEvent event) {
			common.sendStatusTuple("QUERY",
					"DELETE_BEGIN", query);
		}

		@Override
		public void deleteEnd(EndDeleteEvent event) {
			common.sendStatusTuple("QUERY",
					"DELETE_END", query);
		}

		@Override
		public void exceptionRaised(QueryExceptionEvent event) {
			// Exceptions raised while the query runs go through the same path as registration
			// failures.
			checkException(event.getException());
		}
	}

	private void checkException(Exception e) {
	
		// The message names this adapter, not the query ID.
		String msg = Msg.format("QueryName: {0} got exception: {1}", getName(), e.getMessage());
		common.sendStatusTuple(
				"QUERY",
				"ERROR", msg);
		common.warn(msg);
		common.isConnectionOK(); // will update state if there is a problem
	}
	
	/**
	 * @param uri
	 *            the uri to set
	 */
	public void setUri(String uri) {
		this.common.uri = uri;
	}

	/**
	 * @return the uri
	 */
	public String getUri() {
		return common.uri;
	}

	/**
	 * The URI property is editable only when the adapter is not using the encapsulating server.
	 */
	public boolean shouldEnableUri() {
		return !encapulatingLV;
	}

	
	/**
	 * @return the encapulatingLV
	 */
	public boolean getEncapsulatingLV() {
		return encapulatingLV;
	}

	/**
	 * @param encapsulatingLV the encapulating to set
	 */
	public void setEncapsulatingLV(boolean encapsulatingLV) {
		this.encapulatingLV = encapsulatingLV;
	}

	/**
	 * @return boolean
	 */
	public boolean getShareConnection() {
		// This flag is stored in Common and read in init to decide whether the connection is
		// shared.
		return this.common.isSharedConnection;
	}

	/**
	 * @param value
	 *            boolean
	 */
	public void setShareConnection(boolean value) {
		this.common.isSharedConnection = value;
	}
	
	/**
	 * Sets the log level for this adapter
	 * @param logLevel {@link LogLevel}
	 */
	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}
	
	/**
	 * Returns the current log level for this adapter
	 * @return {@link LogLevel}
	 */
	public LogLevel getLogLevel() {
		return this.logLevel;
	}

}
