/*
 * Subscribes to selected Wikimedia EventStreams feeds and emits each feed's events on its own
 * output port, with an optional status port on output 0 and an optional control input port.
 * typecheck gives each enabled WikiEvent holder an output port and a schema. init then loads the
 * runtime schemas and builds the name-to-event map, and the first resumed call opens every enabled
 * stream when connect-on-startup is set. Control tuples handled by processTuple open or close
 * single streams, while the run loop registered in init periodically reopens any stream whose
 * event source has closed. Each holder's stream is replaced under a lock on that holder, because
 * the control path and the watchdog thread both change it.
 */
package com.melnodor.sb.adapter.wiki.eventstreams;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.adapter.wiki.schemas.ControlSchema;
import com.melnodor.sb.adapter.wiki.schemas.PageCreateSchema;
import com.melnodor.sb.adapter.wiki.schemas.PageDeleteSchema;
import com.melnodor.sb.adapter.wiki.schemas.PageMoveSchema;
import com.melnodor.sb.adapter.wiki.schemas.PagePropertiesChangeSchema;
import com.melnodor.sb.adapter.wiki.schemas.PageUndeleteSchema;
import com.melnodor.sb.adapter.wiki.schemas.RecentChangeSchema;
import com.melnodor.sb.adapter.wiki.schemas.RevisionCreateSchema;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class WikimediaEventStreamsAdapter extends Operator implements Parameterizable, Runnable {

	public static final long serialVersionUID = 1538493696336L;

	/*
	 * Property field
	 */
	private Logger logger;
	private Operator.LogLevel logLevel = Operator.LogLevel.INFO;
	/**
	 * Set to false by the first resumed call, so the connect-on-startup work runs once per
	 * operator instance even if the operator is suspended and resumed later.
	 */
	protected AtomicBoolean firstResume = new AtomicBoolean(true);
	/**
	 * typecheck rejects an empty value; no other method in this class formats with this pattern.
	 */
	private String timeStamp;
	private String displayName = "TIBCO StreamBase Adapter for Wikimedia EventStreams";
	private String shortDisplayName = "Wikimedia EventStreams";
	private boolean enableControl = false;
	/**
	 * typecheck requires this or enableControl to be true, because without either one no stream
	 * could ever be opened.
	 */
	protected boolean connectOnStartup = true;
	/**
	 * Recovery delay in seconds, as typecheck's message states; typecheck rejects 0 but lets any
	 * other value through.
	 */
	private int delay;
	private int readTimeout;
	/**
	 * SimpleDateFormat pattern that renders a control tuple's Since timestamp into the since query
	 * value; it is compiled into wikiSimpleDateFormat only when the control port is enabled.
	 */
	private String wikiTimeStamp;
	private SimpleDateFormat wikiSimpleDateFormat;
	private boolean pageCreate;
	private boolean pageMove;
	private boolean pageDelete;
	private boolean recentChange;
	private boolean revisionCreate;
	private boolean pageUndelete;
	private boolean pagePropertiesChange;
	private boolean enableStatusPort = false;
	/**
	 * Created in typecheck only when enableStatusPort is true; sendStatusOutput checks it for
	 * null, so status calls do nothing when it was never created.
	 */
	protected StatusPort statusPort = null;

	/*
	 * EventStreams name
	 */
	private String EVENTSTREAM_NAME_PAGE_CREATE = "page-create";
	/**
	 * These names serve three roles: keys of wikiEvents, the path handed to WikiEventStream, and
	 * the values a control tuple must carry in EventStreamName.
	 */
	private String EVENTSTREAM_NAME_PAGE_MOVE = "page-move";
	private String EVENTSTREAM_NAME_PAGE_PROPERTIES_CHANGE = "page-properties-change";
	private String EVENTSTREAM_NAME_PAGE_DELETE = "page-delete";
	private String EVENTSTREAM_NAME_RECENTCHANGE = "recentchange";
	private String EVENTSTREAM_NAME_REVISION_CREATE = "revision-create";
	private String EVENTSTREAM_NAME_PAGE_UNDELETE = "page-undelete";

	/*
	 * Status field
	 */
	private static final String STATUS_ERROR = "error";
	/**
	 * These keys go into the varargs info passed to sendStatusOutput, each followed by its value,
	 * for example PortNumber followed by "2".
	 */
	public static final String STATUS_INFO_ERROR_MSG = "ErrorMessage";
	public static final String STATUS_INFO_PORT_NUM = "PortNumber";
	public static final String STATUS_INFO_STREAMNAME = "StreamName";

	/*
	 * Constant Variable
	 */
	private static final String DEFAULT_TIME_STAMPT = "yyyy-MM-dd HH:mm:ss.SSSZ";
	private static final int DEFAULT_DELAY = 2;

	/*
	 * Condition checking
	 */
	private String since;

	/*
	 * Wiki Schema
	 */
	private HashMap<String, WikiEvent> wikiEvents = new HashMap<String, WikiEvent>();
	public Schema controlSchema;
	private Schema pageCreateSchema;
	private Schema pageMoveSchema;
	private Schema pageDeleteSchema;
	private Schema recentChangeSchema;
	private Schema revisionCreateSchema;
	private Schema pageUndeleteSchema;
	private Schema pagePropertiesChangeSchema;

	/*
	 * Wiki Event
	 */
	private WikiEvent pageCreateEvent = new WikiEvent(EVENTSTREAM_NAME_PAGE_CREATE);
	/**
	 * Each holder carries its stream name, output port, schema, enabled flag and live
	 * WikiEventStream. All seven exist from construction, but only those whose flag is set get a
	 * port and enabled=true in typecheck.
	 */
	private WikiEvent pageMoveEvent = new WikiEvent(EVENTSTREAM_NAME_PAGE_MOVE);
	private WikiEvent pageDeleteEvent = new WikiEvent(EVENTSTREAM_NAME_PAGE_DELETE);
	private WikiEvent recentChangeEvent = new WikiEvent(EVENTSTREAM_NAME_RECENTCHANGE);
	private WikiEvent revisionCreateEvent = new WikiEvent(EVENTSTREAM_NAME_REVISION_CREATE);
	private WikiEvent pageUndeleteEvent = new WikiEvent(EVENTSTREAM_NAME_PAGE_UNDELETE);
	private WikiEvent pagePropertiesChangeEvent = new WikiEvent(EVENTSTREAM_NAME_PAGE_PROPERTIES_CHANGE);

	/*
	 * Port Number
	 */
	protected static final int CONTROL_INPUT_PORT = 0;
	/**
	 * Output port 0 is reserved for status, so in both getPortCounts and typecheck the event ports
	 * start at 1 whether or not the status port is enabled.
	 */
	protected static final int STATUS_PORT_NUM = 0;

	/*
	 * Constant Variable
	 */
	private static final String DEFAULT_WIKI_TIME_STAMPT = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static final int DEFAULT_READ_TIMEOUT = 30;

	/*
	 * Final Command Field
	 */
	private final String CMD_CONNECT = "connect";
	private final String CMD_DISCONNECT = "disconnect";

	/**
	 * Status strings sent at lifecycle points: the startup connect in resumed, and the closed and
	 * reconnected events in run.
	 */
	private final String STATUS_CONNECT_ON_STARTUP = "connect on startup";
	private final String STATUS_CONNECTION_CLOSED = "connection closed";
	private final String STATUS_RECONNECTTED = "reconnectted";

	/**
	 * Read only to list the valid names in the error for an unknown EventStreamName.
	 */
	private List<String> streamList = Arrays.asList(EVENTSTREAM_NAME_PAGE_CREATE, EVENTSTREAM_NAME_PAGE_MOVE,
			EVENTSTREAM_NAME_PAGE_PROPERTIES_CHANGE, EVENTSTREAM_NAME_PAGE_DELETE, EVENTSTREAM_NAME_RECENTCHANGE,
			EVENTSTREAM_NAME_REVISION_CREATE, EVENTSTREAM_NAME_PAGE_UNDELETE);

	/*
	 * Wiki Constructor
	 */
	public WikimediaEventStreamsAdapter() {
		// Port hints are computed while every stream flag and enableControl are still false, which
		// gives 0 inputs and 1 output; typecheck later asks getPortCounts again for the real
		// counts.
		setLogLevel(Operator.LogLevel.INFO);
		try {
			setPortHints(getPortCounts().inputs, getPortCounts().outputs);
		} catch (TypecheckException e) {

		}
		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
		setDelay(DEFAULT_DELAY);
		setTimeStamp(DEFAULT_TIME_STAMPT);
		setWikiTimeStamp(DEFAULT_WIKI_TIME_STAMPT);
		setReadTimeout(DEFAULT_READ_TIMEOUT);
	}

	/*
	 * Input & Output Port Mapping
	 */
	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		// Output count is 1 for the status port plus one per enabled stream. For example, enabling
		// pageCreate and recentChange gives 3 outputs (status 0, page-create 1, recentchange 2).
		// The single input exists only when enableControl is true.
		int portNum = 1;
		if (pageCreate) {
			portNum += 1;
		}
		if (pageMove) {
			portNum += 1;
		}
		if (pageDelete) {
			portNum += 1;
		}
		if (recentChange) {
			portNum += 1;
		}
		if (revisionCreate) {
			portNum += 1;
		}
		if (pageUndelete) {
			portNum += 1;
		}
		if (pagePropertiesChange) {
			portNum += 1;
		}
		return new PortCounts((enableControl ? 1 : 0), portNum);
	}

	/*
	 * Wiki Typecheck
	 */
	@Override
	public void typecheck() throws TypecheckException {
		/*
		 * Typecheck Control Port
		 */
		if (enableControl) {
			// The input count comes from getPortCounts, so with the control port enabled exactly
			// one input port is required before the control schema is validated.
			requireInputPortCount(getPortCounts().inputs);

			AdapterUtil.validateSchema(this, ControlSchema.SCHEMA, getInputSchema(WikimediaEventStreamsAdapter.CONTROL_INPUT_PORT),
					true, CONTROL_INPUT_PORT, "Control", new HashSet<String>(Arrays.asList("Since")), false, null);

			try {
				// Building the formatter here turns a bad wikiTimeStamp pattern into a property
				// error at typecheck time; processTuple uses this field to format Since values.
				wikiSimpleDateFormat = new SimpleDateFormat(wikiTimeStamp);
			} catch (Exception e) {
				throw new PropertyTypecheckException(this, "wikiTimeStamp", "Invalid Since Timestamp Format", e);
			}
		}

		if (isEnableStatusPort()) {
			// The status port owns output 0 and supplies its own schema.
			statusPort = new StatusPort(STATUS_PORT_NUM, this);
			setOutputSchema(STATUS_PORT_NUM, statusPort.getSchema());
		}

		// Ports are handed out in a fixed order, skipping disabled streams: page-create,
		// page-move, page-delete, recentchange, revision-create, page-undelete,
		// page-properties-change. For example, enabling only pageMove and pageUndelete puts them
		// on ports 1 and 2. getPortCounts counts the same seven flags, so the two stay consistent.
		int portNum = 1;
		if (pageCreate) {
			pageCreateEvent.setOutputPort(portNum++);
			pageCreateEvent.setEnabled(true);
			// A missing or empty schema falls back to the stream's default schema, while a
			// non-empty schema already held by the event is kept; each stream block below follows
			// the same rule.
			if (pageCreateEvent.schema == null || pageCreateEvent.schema.getFieldCount() == 0) {
				pageCreateEvent.setSchema(PageCreateSchema.SCHEMA);
			}
			setOutputSchema(pageCreateEvent.outputPort, pageCreateEvent.schema);
		}

		if (pageMove) {
			pageMoveEvent.setOutputPort(portNum++);
			pageMoveEvent.setEnabled(true);
			if (pageMoveEvent.schema == null || pageMoveEvent.schema.getFieldCount() == 0) {
				pageMoveEvent.setSchema(PageMoveSchema.SCHEMA);
			}
			setOutputSchema(pageMoveEvent.outputPort, pageMoveEvent.schema);
		}

		if (pageDelete) {
			pageDeleteEvent.setOutputPort(portNum++);
			pageDeleteEvent.setEnabled(true);
			if (pageDeleteEvent.schema == null || pageDeleteEvent.schema.getFieldCount() == 0) {
				pageDeleteEvent.setSchema(PageDeleteSchema.SCHEMA);
			}
			setOutputSchema(pageDeleteEvent.outputPort, pageDeleteEvent.schema);
		}

		if (recentChange) {
			recentChangeEvent.setOutputPort(portNum++);
			recentChangeEvent.setEnabled(true);
			if (recentChangeEvent.schema == null || recentChangeEvent.schema.getFieldCount() == 0) {
				recentChangeEvent.setSchema(RecentChangeSchema.SCHEMA);
			}
			setOutputSchema(recentChangeEvent.outputPort, recentChangeEvent.schema);
		}

		if (revisionCreate) {
			revisionCreateEvent.setOutputPort(portNum++);
			revisionCreateEvent.setEnabled(true);
			if (revisionCreateEvent.schema == null || revisionCreateEvent.schema.getFieldCount() == 0) {
				revisionCreateEvent.setSchema(RevisionCreateSchema.SCHEMA);
			}
			setOutputSchema(revisionCreateEvent.outputPort, revisionCreateEvent.schema);
		}

		if (pageUndelete) {
			pageUndeleteEvent.setOutputPort(portNum++);
			pageUndeleteEvent.setEnabled(true);
			if (pageUndeleteEvent.schema == null || pageUndeleteEvent.schema.getFieldCount() == 0) {
				pageUndeleteEvent.setSchema(PageUndeleteSchema.SCHEMA);
			}
			setOutputSchema(pageUndeleteEvent.outputPort, pageUndeleteEvent.schema);
		}

		if (pagePropertiesChange) {
			pagePropertiesChangeEvent.setOutputPort(portNum++);
			pagePropertiesChangeEvent.setEnabled(true);
			if (pagePropertiesChangeEvent.schema == null || pagePropertiesChangeEvent.schema.getFieldCount() == 0) {
				pagePropertiesChangeEvent.setSchema(PagePropertiesChangeSchema.SCHEMA);
			}
			setOutputSchema(pagePropertiesChangeEvent.outputPort, pagePropertiesChangeEvent.schema);
		}

		// Rejects a configuration with no stream selected, which would leave nothing to subscribe
		// to.
		if (!pageCreate && !pageMove && !pageDelete && !recentChange && !revisionCreate && !pageUndelete
				&& !pagePropertiesChange) {
			throw new TypecheckException("Please select at least one EventStreams as input");
		}

		if (!enableControl && !connectOnStartup) {
			throw new TypecheckException("Please select enable control port or connect on start up");
		}

		// Only zero is rejected here.
		if (getDelay() == 0) {
			throw new PropertyTypecheckException(this, "delay",
					"Recovering delay time(seconds) should not left empty or set to 0");
		}

		if (getTimeStamp().isEmpty()) {
			throw new PropertyTypecheckException(this, "timeStamp", "Timestamp Format should not left empty");
		}
	}

	/**
	 * Control tuples name a command and a stream. Each validation error is sent to the status port
	 * first and then thrown, so the tuple fails even when no status port exists.
	 */
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// Field 0 is checked by index while the value is later read by the name Command, so the
		// control schema must have Command as its first field.
		if (tuple.isNull(0)) {
			String err = "Command field must not be null";
			sendStatusOutput(LogLevel.ERROR, null, STATUS_ERROR, STATUS_INFO_ERROR_MSG, err);
			throw new StreamBaseException(err);
		}

		if (tuple.isNull("EventStreamName")) {
			String err = "EventStream name field must not be null";
			sendStatusOutput(LogLevel.ERROR, null, STATUS_ERROR, STATUS_INFO_ERROR_MSG, err);
			throw new StreamBaseException(err);
		}

		// processCmd validates the command before the stream name is looked up, and an invalid
		// command throws without any status message.
		String command = processCmd(tuple.getString("Command"));
		String eventStreamName = tuple.getString("EventStreamName");
		// A non-null Since overwrites the shared since field even on a disconnect. The value then
		// applies to this connect and to every later connect or automatic reconnect of any stream,
		// until another Since replaces it.
		if (tuple.getSchema().hasField("Since") && !tuple.isNull("Since")) {
			since = wikiSimpleDateFormat.format(tuple.getTimestamp("Since").toDate());
		}

		// Connecting a stream that is already open closes it and opens a fresh one, so a repeated
		// connect acts as a reconnect.
		if (command.equals(CMD_CONNECT)) {

			// wikiEvents holds all seven names whether or not they are selected, so a known but
			// unselected stream passes this check and fails on the enabled check with its own
			// message.
			if (!wikiEvents.containsKey(eventStreamName)) {
				String streamNames = String.join(" | ", streamList);
				String err = String.format("Invalid EventStreamName. Please enter Stream names like %s", streamNames);
				sendStatusOutput(LogLevel.ERROR, null, STATUS_ERROR, STATUS_INFO_ERROR_MSG, err);
				throw new StreamBaseException(err);
			} else {
				WikiEvent wikiEvent = wikiEvents.get(eventStreamName);
				if (!wikiEvent.enabled) {
					String err = eventStreamName + " is not enabled as adapter property";
					sendStatusOutput(LogLevel.ERROR, null, STATUS_ERROR, STATUS_INFO_ERROR_MSG, err);
					throw new StreamBaseException(err);
				}
				// Locking the holder keeps the run loop from reopening this stream between the
				// close and the replacement.
				synchronized (wikiEvent) {
				if (wikiEvent.getWikiEventStream() != null) {
					wikiEvent.getWikiEventStream().close();
				}
				wikiEvent.setWikiEventStream(
						startEventStream(wikiEvent.eventName, wikiEvent.outputPort, this, wikiEvent.schema));
				}
			}

		} else {
			// Any command other than connect is a disconnect, because processCmd lets only these
			// two through.
			if (!wikiEvents.containsKey(eventStreamName)) {
				String streamNames = String.join(" | ", streamList);
				String err = String.format("Invalid EventStreamName. Please enter Stream names like %s", streamNames);
				sendStatusOutput(LogLevel.ERROR, null, STATUS_ERROR, STATUS_INFO_ERROR_MSG, err);
				throw new StreamBaseException(err);
			} else {
				WikiEvent wikiEvent = wikiEvents.get(eventStreamName);
				if (!wikiEvent.enabled) {
					String err = eventStreamName + " is not enabled as adapter property";
					sendStatusOutput(LogLevel.ERROR, null, STATUS_ERROR, STATUS_INFO_ERROR_MSG, err);
					throw new StreamBaseException(err);
				}
				// Disconnecting a stream that is not open does nothing and sends no status.
				// Setting the reference to null also stops the run loop from reconnecting it,
				// since that loop skips holders without a stream.
				synchronized (wikiEvent) {
				if (wikiEvent.getWikiEventStream() != null) {
					wikiEvent.getWikiEventStream().close();
					wikiEvent.setWikiEventStream(null);
					sendStatusOutput(LogLevel.INFO, null, CMD_DISCONNECT, STATUS_INFO_PORT_NUM,
							Integer.toString(wikiEvent.outputPort), STATUS_INFO_STREAMNAME, wikiEvent.eventName);
				}
				}
			}

		}

	}

	/**
	 * info is a flat list of key/value pairs passed through unchanged, for example StreamName then
	 * recentchange; output happens only when the status port is enabled and was created in
	 * typecheck.
	 */
	public void sendStatusOutput(LogLevel logLevel, Exception e, String status, String... info) {
		if (isEnableStatusPort() && statusPort != null) {
			statusPort.onStatus(logLevel, true, e, status, info);
		}
	}

	/**
	 * Maps every stream name to its holder, enabled or not. The map is filled in init, so
	 * processTuple and run find it empty before init has run.
	 */
	private void createWikiEventsMap() {
		wikiEvents.put(EVENTSTREAM_NAME_PAGE_CREATE, pageCreateEvent);
		wikiEvents.put(EVENTSTREAM_NAME_PAGE_MOVE, pageMoveEvent);
		wikiEvents.put(EVENTSTREAM_NAME_PAGE_PROPERTIES_CHANGE, pagePropertiesChangeEvent);
		wikiEvents.put(EVENTSTREAM_NAME_PAGE_DELETE, pageDeleteEvent);
		wikiEvents.put(EVENTSTREAM_NAME_RECENTCHANGE, recentChangeEvent);
		wikiEvents.put(EVENTSTREAM_NAME_REVISION_CREATE, revisionCreateEvent);
		wikiEvents.put(EVENTSTREAM_NAME_PAGE_UNDELETE, pageUndeleteEvent);
	}

	/**
	 * Matching ignores case, so "Connect" or "DISCONNECT" become "connect" or "disconnect";
	 * anything else, including an empty string, throws.
	 */
	private String processCmd(String cmd) throws StreamBaseException {
		String lowerCaseCmd = cmd.toLowerCase();
		if (!(lowerCaseCmd.equals(CMD_CONNECT) || lowerCaseCmd.equals(CMD_DISCONNECT))) {
			throw new StreamBaseException(
					String.format("Invalid command, please enter %s or %s", CMD_CONNECT, CMD_DISCONNECT));
		}
		return lowerCaseCmd;
	}

	/**
	 * A non-empty since value becomes a query string, turning recentchange into
	 * recentchange?since= followed by the formatted value. The connect status carries this
	 * extended name. The stream is started before the status is sent, so if start throws, no
	 * connect status goes out.
	 */
	private WikiEventStream startEventStream(String eventStreamName, int port, WikimediaEventStreamsAdapter w, Schema s)
			throws StreamBaseException {
		if (since != null && !since.isEmpty()) {
			eventStreamName += "?since=" + since;
		}
		WikiEventStream wikiStream = new WikiEventStream(eventStreamName, w, port, s);
		wikiStream.start();
		sendStatusOutput(LogLevel.INFO, null, CMD_CONNECT, STATUS_INFO_PORT_NUM, Integer.toString(port),
				STATUS_INFO_STREAMNAME, eventStreamName);
		return wikiStream;
	}

	@Override
	public void init() throws StreamBaseException {
		// The logger is created before anything else in init uses it, and registering this object
		// as a runnable starts the watchdog loop in run.
		super.init();
		logger = AdapterUtil.getLogger(this, getLogLevel());
		registerRunnable("Wikimedia Event Stream", this, true);

		// Runtime schemas replace the ones chosen in typecheck, looked up by the outputPort
		// typecheck assigned, so typecheck must have run before init.
		createWikiEventsMap();
		if (pageCreate) {
			pageCreateEvent.setSchema(getRuntimeOutputSchema(pageCreateEvent.outputPort));
		}

		if (pageMove) {
			pageMoveEvent.setSchema(getRuntimeOutputSchema(pageMoveEvent.outputPort));
		}

		if (pageDelete) {
			pageDeleteEvent.setSchema(getRuntimeOutputSchema(pageDeleteEvent.outputPort));
		}

		if (recentChange) {
			recentChangeEvent.setSchema(getRuntimeOutputSchema(recentChangeEvent.outputPort));
		}

		if (revisionCreate) {
			revisionCreateEvent.setSchema(getRuntimeOutputSchema(revisionCreateEvent.outputPort));
		}

		if (pageUndelete) {
			pageUndeleteEvent.setSchema(getRuntimeOutputSchema(pageUndeleteEvent.outputPort));
		}

		if (pagePropertiesChange) {
			pagePropertiesChangeEvent.setSchema(getRuntimeOutputSchema(pagePropertiesChangeEvent.outputPort));
		}

		// Relies on typecheck having created statusPort whenever enableStatusPort is set.
		if (isEnableStatusPort()) {
			statusPort.setLogger(logger);
			statusPort.setSchema(getRuntimeOutputSchema(statusPort.getPortNumber()));
		}
	}

	/**
	 * Only the first call opens streams, in the same order as port assignment. Any failure is
	 * wrapped in a StreamBaseException, and streams opened before the failure are left open in
	 * their holders.
	 */
	@Override
	public void resumed() throws StreamBaseException {

		if (firstResume.getAndSet(false)) {
			if (logger.isDebugEnabled()) {
				logger.debug("firstResume");
			}

			try {
				if (getConnectOnStartup()) {

					sendStatusOutput(LogLevel.INFO, null, STATUS_CONNECT_ON_STARTUP);
					if (pageCreate) {
						pageCreateEvent.setWikiEventStream(startEventStream(EVENTSTREAM_NAME_PAGE_CREATE,
								pageCreateEvent.outputPort, this, pageCreateEvent.schema));
					}

					if (pageMove) {
						pageMoveEvent.setWikiEventStream(startEventStream(EVENTSTREAM_NAME_PAGE_MOVE,
								pageMoveEvent.outputPort, this, pageMoveEvent.schema));
					}
					if (pageDelete) {
						pageDeleteEvent.setWikiEventStream(startEventStream(EVENTSTREAM_NAME_PAGE_DELETE,
								pageDeleteEvent.outputPort, this, pageDeleteEvent.schema));
					}

					if (recentChange) {
						recentChangeEvent.setWikiEventStream(startEventStream(EVENTSTREAM_NAME_RECENTCHANGE,
								recentChangeEvent.outputPort, this, recentChangeEvent.schema));
					}

					if (revisionCreate) {
						revisionCreateEvent
								.setWikiEventStream(startEventStream(EVENTSTREAM_NAME_REVISION_CREATE,
										revisionCreateEvent.outputPort, this, revisionCreateEvent.schema));
					}

					if (pageUndelete) {
						pageUndeleteEvent.setWikiEventStream(startEventStream(EVENTSTREAM_NAME_PAGE_UNDELETE,
								pageUndeleteEvent.outputPort, this, pageUndeleteEvent.schema));
					}

					if (pagePropertiesChange) {
						pagePropertiesChangeEvent.setWikiEventStream(startEventStream(
								EVENTSTREAM_NAME_PAGE_PROPERTIES_CHANGE, pagePropertiesChangeEvent.outputPort, this,
								pagePropertiesChangeEvent.schema));
					}

				}

			} catch (Exception e) {
				throw new StreamBaseException("Cannot resume the connection: ", e);
			}
		}

	}

	/**
	 * Offers the control schema as the proposed input schema.
	 */
	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[] { ControlSchema.SCHEMA };
	}

	/**
	 * Icons are loaded relative to this class's package; other icon kinds get null.
	 */
	@Override
	public URL getIconResource(IconKind iconType) {
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("icons/48px-Wiki.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("icons/32px-Wiki.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("icons/16px-Wiki.png");
		default:
			return null;
		}
	}

	/*
	 * Property Field Get & Set Method
	 */
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setEnableControl(boolean enableControl) {
		this.enableControl = enableControl;
	}

	public boolean getEnableControl() {
		return enableControl;
	}

	public boolean isPageCreate() {
		return pageCreate;
	}

	public void setPageCreate(boolean pageCreate) {
		this.pageCreate = pageCreate;
	}

	public boolean isPageMove() {
		return pageMove;
	}

	public void setPageMove(boolean pageMove) {
		this.pageMove = pageMove;
	}

	public boolean isPageDelete() {
		return pageDelete;
	}

	public void setPageDelete(boolean pageDelete) {
		this.pageDelete = pageDelete;
	}

	public boolean isRecentChange() {
		return recentChange;
	}

	public void setRecentChange(boolean recentChange) {
		this.recentChange = recentChange;
	}

	public boolean isRevisionCreate() {
		return revisionCreate;
	}

	public void setRevisionCreate(boolean revisionCreate) {
		this.revisionCreate = revisionCreate;
	}

	public boolean isPageUndelete() {
		return pageUndelete;
	}

	public void setPageUndelete(boolean pageUndelete) {
		this.pageUndelete = pageUndelete;
	}

	public boolean isPagePropertiesChange() {
		return pagePropertiesChange;
	}

	public void setPagePropertiesChange(boolean pagePropertiesChange) {
		this.pagePropertiesChange = pagePropertiesChange;
	}

	public Schema getPageCreateSchema() {
		return pageCreateSchema;
	}

	public void setPageCreateSchema(Schema pageCreateSchema) {
		this.pageCreateSchema = pageCreateSchema;
	}

	/**
	 * Returns the pageCreate flag; each shouldEnable method below likewise returns its own
	 * stream's flag.
	 */
	public boolean shouldEnablePageCreateSchema() {
		return pageCreate;
	}

	public Schema getRecentChangeSchema() {
		return recentChangeSchema;
	}

	public void setRecentChangeSchema(Schema recentChangeSchema) {
		this.recentChangeSchema = recentChangeSchema;
	}

	public boolean shouldEnableRecentChangeSchema() {
		return recentChange;
	}

	public Schema getPageMoveSchema() {
		return pageMoveSchema;
	}

	public void setPageMoveSchema(Schema pageMoveSchema) {
		this.pageMoveSchema = pageMoveSchema;
	}

	public boolean shouldEnablePageMoveSchema() {
		return pageMove;
	}

	public Schema getPageDeleteSchema() {
		return pageDeleteSchema;
	}

	public void setPageDeleteSchema(Schema pageDeleteSchema) {
		this.pageDeleteSchema = pageDeleteSchema;
	}

	public boolean shouldEnablePageDeleteSchema() {
		return pageDelete;
	}

	public Schema getRevisionCreateSchema() {
		return revisionCreateSchema;
	}

	public void setRevisionCreateSchema(Schema revisionCreateSchema) {
		this.revisionCreateSchema = revisionCreateSchema;
	}

	public boolean shouldEnableRevisionCreateSchema() {
		return revisionCreate;
	}

	public Schema getPageUndeleteSchema() {
		return pageUndeleteSchema;
	}

	public void setPageUndeleteSchema(Schema pageUndeleteSchema) {
		this.pageUndeleteSchema = pageUndeleteSchema;
	}

	public boolean shouldEnablePageUndeleteSchema() {
		return pageUndelete;
	}

	public Schema getPagePropertiesChangeSchema() {
		return pagePropertiesChangeSchema;
	}

	public void setPagePropertiesChangeSchema(Schema pagePropertiesChangeSchema) {
		this.pagePropertiesChangeSchema = pagePropertiesChangeSchema;
	}

	public boolean shouldEnablePagePropertiesChangeSchema() {
		return pagePropertiesChange;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public String getWikiTimeStamp() {
		return wikiTimeStamp;
	}

	public void setWikiTimeStamp(String wikiTimeStamp) {
		this.wikiTimeStamp = wikiTimeStamp;
	}

	public boolean getConnectOnStartup() {
		return connectOnStartup;
	}

	public void setConnectOnStartup(boolean val) {
		connectOnStartup = val;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public int getReadTimeout() {
		return this.readTimeout;
	}

	/**
	 * Returns null until init has created the logger.
	 */
	public Logger getAdapterLogger() {
		return logger;
	}

	public boolean isEnableStatusPort() {
		return enableStatusPort;
	}

	public void setEnableStatusPort(boolean enableStatusPort) {
		this.enableStatusPort = enableStatusPort;
	}
	
	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * Watchdog loop that sleeps first, by default 10,000 ms unless the named system property
	 * overrides it. It then checks every holder, so a stream that drops is noticed only at the end
	 * of the current interval.
	 */
	@Override
	public void run() {
		final long sleepTime = Util.getLongSystemProperty("com.tibco.adapter.wiki.sleep", 10 * 1000);
		while (shouldRun()) {

			Util.sleep(sleepTime);

			for (WikiEvent eventStream : wikiEvents.values()) {
				synchronized (eventStream) {
				// Only holders with a live stream and event source are checked, so disconnected or
				// never-opened streams stay closed.
				if (eventStream.getWikiEventStream() != null
						&& eventStream.getWikiEventStream().sseEventSource != null) {
					if (!eventStream.getWikiEventStream().sseEventSource.isOpen()) {

						sendStatusOutput(LogLevel.INFO, null, STATUS_CONNECTION_CLOSED, STATUS_INFO_STREAMNAME,
								eventStream.eventName);
						if (logger.isDebugEnabled()) {
							logger.warn("Connection Closed");
						}

						// The old stream is closed before reopening so its source is released
						// first.
						if (eventStream.getWikiEventStream() != null) {
							eventStream.getWikiEventStream().close();
						}

						// Reconnects using the plain eventName plus the current since value. On
						// failure the error goes to the status port and the closed stream stays in
						// the holder, so the next pass tries again.
						try {
							eventStream.setWikiEventStream(startEventStream(eventStream.eventName, eventStream.outputPort,
									this, eventStream.schema));
							sendStatusOutput(LogLevel.INFO, null, STATUS_RECONNECTTED, STATUS_INFO_STREAMNAME,
									eventStream.eventName);
						} catch (StreamBaseException e) {
							sendStatusOutput(LogLevel.ERROR, e, STATUS_ERROR, STATUS_INFO_ERROR_MSG, e.toString());

						}

					}
				}
				}

			}

		}

	}

}
