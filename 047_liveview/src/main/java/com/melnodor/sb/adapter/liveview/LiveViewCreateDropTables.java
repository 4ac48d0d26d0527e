/*
 * Takes control tuples that name a command (create, start, createstart or drop) and one or more
 * table names, and runs the matching table admin call over a LiveView connection. Progress goes
 * out as status tuples on port 0, and every input tuple is copied unchanged to port 1. Before each
 * admin call, createQuery registers a snapshot-and-continuous query on LVTables, filtered by table
 * name, together with an LVTableListener. The listener sets done and succeed flags when the row
 * reaches the target status, reports ERROR, or is removed. Synchronous commands poll those flags
 * in waitForTransistion; finished query IDs go onto closeQueryQueue, and the run loop started in
 * init connects, reconnects and closes those queries.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.BeginSnapshotEvent;
import com.melnodor.liveview.client.EndSnapshotEvent;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.Query;
import com.melnodor.liveview.client.QueryClosedEvent;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.QueryExceptionEvent;
import com.melnodor.liveview.client.Table;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.TupleRemovedEvent;
import com.melnodor.liveview.client.TupleUpdatedEvent;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also implements Runnable, so the same instance is registered in init as its own background loop.
 */
public class LiveViewCreateDropTables extends OutputAdapter implements
    Parameterizable, Runnable {

  /**
   * Index 0 serves as the only input port and as the output port that carries status tuples.
   */
  public static final int PUBLISH_IN_PORT = 0;
  /**
   * Output 1 receives every input tuple, even when processing throws, because processTuple sends
   * it in a finally block.
   */
  public static final int THROUGH_PORT = 1;
  private boolean encapulatingLV;
  /**
   * When true, processTupleImp tries to connect on the tuple's own thread instead of dropping the
   * tuple at once.
   */
  private boolean connectInline = false;

  /**
   * Next query ID to hand out. createQuery gives the current value to the listener, uses the same
   * value as the openQueryMap key, then increments it.
   */
  private long queryID = 0;

  // create LiveTable names

  public static final String COMMAND_NAME = "Command";
  public static final String TABLE_NAME = "TableName";
  public static final String INDICES_NAME = "Indices";
  public static final String SCHEMA_NAME = "Schema";
  public static final String WAITTIME_NAME = "WaitTime";
  public static final String DESCRIPTION_NAME = "Description";
  public static final String AGG_QUERY_NAME = "AggregationQuery";
  public static final String SYNC_NAME = "Synchronous";

  /**
   * Commands are matched with equalsIgnoreCase, so "Create" or "DROP" also select these branches.
   */
  public static final String CREATE_COMMAND = "create";
  public static final String START_COMMAND = "start";
  public static final String CREATE_START_COMMAND = "createstart";
  public static final String DROP_COMMAND = "drop";

  /**
   * LiveView system table that createQuery filters by Name to watch one table's status.
   */
  public static final String LVTABLES_NAME = "LVTables";

  private Common common;

  private Operator.LogLevel logLevel;

  /**
   * Milliseconds the run loop sleeps between connect attempts while disconnected. It is read once
   * at class load with a default of 1000, and a non-integer property value makes parseInt throw
   * there.
   */
  private static final int RECONNECT_SLEEP = Integer.parseInt(Util
      .getSystemProperty("streambase.adapter.lvcreatedrop.reconnectms", "1000"));

  /**
   * Latest listener per table name. Every createQuery call replaces the entry, so after the start
   * step of createstart a lookup returns the start listener, not the create listener.
   */
  private Map<String, LVTableListener> listenerMap = new ConcurrentHashMap<String, LVTableListener>();

  /**
   * IDs of queries whose work is over. Listeners, waiters and failure paths add to it; run removes
   * one ID per pass and closes that query.
   */
  private BlockingQueue<Long> closeQueryQueue = new LinkedBlockingQueue<Long>();

  /**
   * Registered queries by ID, kept so that run can close a query when its ID is dequeued.
   */
  private Map<Long, Query> openQueryMap = new ConcurrentHashMap<Long, Query>();

  private String displayName = "LiveView Create or Drop Table";

  public LiveViewCreateDropTables() {
    setPortHints(1, 2);
    setDisplayName(displayName);
    setShortDisplayName(displayName);
    this.common = new Common(this);
    this.common.logger = getLogger();
    setShareConnection(true);
    setUri("lv://localhost");
    setLogLevel(Operator.LogLevel.INFO);
  }

  /**
   * Any icon kind not handled by the switch yields null.
   */
  @Override
  public URL getIconResource(IconKind iconType) {

    switch (iconType) {
    case CANVAS_OVERLAY_ICON:
      return getClass().getResource("LiveViewCreateDrop_48.png");
    case PALETTE_ICON_LARGE:
      return getClass().getResource("LiveViewCreateDrop_32.png");
    case PALETTE_ICON_SMALL:
      return getClass().getResource("LiveViewCreateDrop_16.png");
    }
    return null;
  }

  @Override
  public void typecheck() throws TypecheckException {

    requireInputPortCount(1);

    // Sets up the status schema on common, which is then applied to output port 0.
    common.setStatusSchema(null);

    // Output port 0 carries the common status schema.
    setOutputSchema(PUBLISH_IN_PORT, common.statusSchema);

    // With an enclosing LiveView the URI comes from it, and lookup errors become
    // TypecheckException. Otherwise the URI must be present and must not be a comma-separated list
    // of servers.
    if (this.encapulatingLV) {
      try {
        common.uri = common.getEncapsulatingURI();
      } catch (LiveViewException e) {
        throw new TypecheckException(e);
      }
    } else {
      if (Util.isEmpty(common.uri)) {
        throw new PropertyTypecheckException(this, LiveViewPublishBeanInfo.URI_NAME,
            "Must specify URI, or encapulated LiveView");
      }
      if (common.uri.contains(",")) {
        throw new PropertyTypecheckException(this, LiveViewPublishBeanInfo.URI_NAME,
            "LiveViewMultiConnection not supported for publish");
      }
    }

    // Every control field the tuple processing reads. Indices is a list of string lists, one inner
    // list per index.
    Schema requiredSchema = new Schema(null, new Schema.Field[] {
        Schema.createField(DataType.STRING, COMMAND_NAME),
        Schema.createField(DataType.STRING, TABLE_NAME),
        // TODO can we indicate field types in the Indices list?
        new Schema.Field(INDICES_NAME, CompleteDataType
            .forList(CompleteDataType.forStringList())),
        Schema.createField(DataType.STRING, DESCRIPTION_NAME),
        Schema.createField(DataType.STRING, SCHEMA_NAME),
        Schema.createField(DataType.INT, WAITTIME_NAME),
        Schema.createField(DataType.STRING, AGG_QUERY_NAME),
        Schema.createField(DataType.BOOL, SYNC_NAME), });

    // TODO can we indicate which actual fields of the input tuple are
    // missing, or have wrong types?
    AdapterUtil.validateSchema(this, requiredSchema, getInputSchema(0), true,
        0, "control", null, false, null);

    // The through port mirrors the input schema exactly, since processTuple forwards the same
    // tuple.
    setOutputSchema(THROUGH_PORT, getInputSchema(PUBLISH_IN_PORT));
  }

  @Override
  public PortCounts getPortCounts() throws TypecheckException {
    return new PortCounts(1, 2);
  }

  @Override
  public void init() throws StreamBaseException {
    super.init();
    // The status schema is taken from output port 0 as set during typecheck, so status tuples
    // match the declared output.
    common.statusSchema = getOutputSchema(0);

    try
    {
      // A failure to set the level is only logged; the adapter keeps running at the current level.
      Operator.setLogLevel(common.logger, getLogLevel());
    } 
    // This occurs if we are not using the default backend implementation
    catch(StreamBaseException e)
    {
      common.logger.warn(Msg.format("{0}: Failed to set the log level to {1}, " +
          "most likely because a logging backend other than the default " +
          "is being used. Current StreamBase log level will be used instead.",
          getName(), getLogLevel()));
    }

    // The connection is set up before the background run loop is registered, and that loop then
    // keeps reconnecting and closing finished queries.
    common.init(getShareConnection());

    // start the initial thread
    registerRunnable(this, true);
  }

  @Override
  public void shutdown() {
    common.shutdown();
  }

  @Override
  public void processTuple(int inputPort, Tuple tuple)
      throws StreamBaseException {
    // The finally block makes port 1 receive the tuple whether processTupleImp returns, drops the
    // tuple or throws.
    try {
      processTupleImp(inputPort, tuple);
    } finally {
      sendOutput(THROUGH_PORT, tuple);
    }
  }

  /**
   * Checks the connection, validates the command fields, dispatches on Command, and then, for
   * synchronous commands that succeeded, blocks until each named table completes its transition or
   * the wait runs out.
   */
  public void processTupleImp(int inputPort, Tuple tuple)
      throws StreamBaseException {
    // lazy connections
    if (!common.isConnected(true)) {
      // An inline attempt happens only if enabled and common judges the connection good enough. A
      // non-leader sharing a connection first tries connectImpl directly; its failure is only
      // logged at debug, and connect is still called afterwards.
      if (connectInline && common.isConnectionGoodEnough()) {
        if (common.isSharedConnection && !common.leader) {
          try {
            common.connectImpl();
          } catch (StreamBaseException e) {
            common.debug(Msg.format("Inline connection failed: {0}",
                e.getMessage()));
          }
        }
        common.connect();
      }
      // Checked again after any inline attempt. If there is still no connection, the tuple gets a
      // CONNECTION ERROR status and is not processed, though processTuple still forwards it.
      if (!common.isConnected(false)) {
        String msg = Msg.format("Not connected to {0}, tuple dropped: {1}",
            common.uri, tuple);
        common.warn(msg);
        common.sendStatusTuple("CONNECTION", "ERROR", msg);
        return;
      }
    }
    if (tuple.isNull(COMMAND_NAME) || tuple.isNull(TABLE_NAME)) {
      String msg = Msg.format("Command and TableName can not be null {0}",
          tuple);
      common.warn(msg);
      common.sendStatusTuple("TABLE", "ERROR", msg);
      return;
    }
    String cmd = tuple.getString(COMMAND_NAME);
    String tableName = tuple.getString(TABLE_NAME);
    String tableStatusType = "TABLE";
    try {
      boolean isSync = false;
      if (!tuple.isNull(SYNC_NAME)) {
        isSync = tuple.getBoolean(SYNC_NAME);
      }
      String aggQuery = null;
      if (!tuple.isNull(AGG_QUERY_NAME)) {
        aggQuery = tuple.getString(AGG_QUERY_NAME);
      }
      String description = null;
      if (!tuple.isNull(DESCRIPTION_NAME)) {
        description = tuple.getString(DESCRIPTION_NAME);
      }
      // Default wait is 180000 ms, or the value of the system property; a non-null WaitTime
      // overrides it per tuple.
      int wait = Util.getIntSystemProperty(
          "streambase.adapter.lvcreatedrop.waitMS", 180000);
      if (!tuple.isNull(WAITTIME_NAME)) {
        wait = tuple.getInt(WAITTIME_NAME);
      }
      boolean succeeded = false;
      // tableStatusType picks the status type used if an exception is caught below.
      if (CREATE_COMMAND.equalsIgnoreCase(cmd)) {
        tableStatusType = "TABLE_CREATE";
        // Create needs both Indices and Schema, so a missing one gives a TABLE_CREATE ERROR status
        // and no admin call.
        if (tuple.isNull(INDICES_NAME) || tuple.isNull(SCHEMA_NAME)) {
          String msg = Msg.format(
              "Table: {0} Indices and Schema can not be null {1}", tableName,
              tuple);
          common.warn(msg);
          common.sendStatusTuple("TABLE_CREATE", "ERROR", msg);
          return;
        }
        List<List<String>> indices = tuple.getList(INDICES_NAME);
        succeeded = createTable(tableName, aggQuery, getSchema(tuple),
            description, indices, isSync);
      } else if (START_COMMAND.equalsIgnoreCase(cmd)) {
        tableStatusType = "TABLE_START";
        // Start and drop accept comma-separated names without trimming: "a, b" yields "a" and "
        // b".
        String[] tables = tableName.split(",");
        succeeded = startTables(isSync, tables);
      } else if (CREATE_START_COMMAND.equalsIgnoreCase(cmd)) {
        // tableStatusType stays "TABLE" on this path, so caught exceptions are reported under that
        // type.
        List<List<String>> indices = tuple.getList(INDICES_NAME);
        succeeded = createStartTable(tableName, aggQuery, getSchema(tuple),
            description, indices, isSync, wait);
      } else if (DROP_COMMAND.equalsIgnoreCase(cmd)) {
        tableStatusType = "TABLE_DROP";
        String[] tables = tableName.split(",");
        succeeded = dropTables(isSync, tables);
      } else {
        // An unknown command leaves succeeded false, so no waiting follows.
        common.sendStatusTuple("TABLE", "FAILED", Msg.format(
            "Unknown command: {0} tuple: {1}", cmd, tuple));
      }
      // Waits once per comma-separated name, using the listener currently stored for it. A
      // listener that is already done returns after one 100 ms sleep and queues its ID again.
      if (succeeded && isSync) {
        for (String t : tableName.split(",")) {
          LVTableListener listener = listenerMap.get(t);
          waitForTransistion(t, listener, wait);
        }
      }
    } catch (Exception e) {
      String msg = Msg.format("Table: {0} tuple: {1}, exception: {2}",
          tableName, tuple, e.getMessage());
      common.logger.debug(msg, e);
      common.warn(msg);
      common.sendStatusTuple(tableStatusType, "FAILED", msg);
      common.closeConnection();
    }
  }

  /**
   * Wraps a bare field list in parentheses before parsing: "a int, b string" becomes "(a int, b
   * string)"; a string that already starts with "(" is parsed as is.
   */
  private Schema getSchema(Tuple tuple) throws NullValueException,
      TupleException, SSQLException, StreamBaseException {
    tuple.getList(INDICES_NAME);
    String schemaString = tuple.getString(SCHEMA_NAME);
    if (!schemaString.startsWith("(")) {
      // Make this coherent input, if needed.
      schemaString = "(" + schemaString + ")";
    }
    return ExprUtil.parseSchema(schemaString);
  }

  /**
   * Create is always run with sync true, so its listener leaves closing to waitForTransistion.
   * After DEFINED is reached, start runs, and the ENABLED transition is awaited only if the caller
   * asked for sync.
   */
  private boolean createStartTable(String tableName, String projectionQuery,
      Schema schema, String description, List<List<String>> indices,
      boolean isSync, int wait) {

    boolean ret = true;
    createTable(tableName, projectionQuery, schema, description, indices, true);
    LVTableListener listener = listenerMap.get(tableName);
    if (!waitForTransistion(tableName, listener, wait)) {
      return false;
    }
    startTables(isSync, tableName);
    listener = listenerMap.get(tableName);
    if (isSync) {
      if (!waitForTransistion(tableName, listener, wait)) {
        return false;
      }
    }
    return ret;
  }

  /**
   * Sleeps 100 ms before each check, so a wait of 1000 gives about ten checks, and even a zero or
   * negative wait checks once. On completion it queues the ID and returns succeed; on timeout it
   * sends FAILED under the listener's status type and queues the ID.
   */
  private boolean waitForTransistion(String tableName,
      LVTableListener listener, int wait) {
    long giveUp = System.currentTimeMillis() + wait;
    do {
      // sleep to avoid spinning while waiting for the transistion
      Util.sleep(100);
      if (listener.getDone()) {
        closeQueryQueue.add(listener.queryID);
        return listener.getSucceed();
      }
    } while (System.currentTimeMillis() <= giveUp);

    // table did not transition in time
    String msg = Msg.format("Table: {0} did not complete in {1} mS", tableName,
        wait);
    common.warn(msg);
    common.sendStatusTuple(listener.tableStatusType, "FAILED", msg);
    closeQueryQueue.add(listener.queryID);
    return false;
  }

  /**
   * Registers one removal-watching listener per table (null target) before the drop call, so each
   * listener exists when the LVTables row goes away.
   */
  private boolean dropTables(boolean isSync, String... tables) {
    boolean ret = true;
    StringBuilder errTables = new StringBuilder();
    for (String t : tables) {
      createQuery(t, null, "TABLE_DROP", isSync);
      errTables.append(t);
      errTables.append(" ");
    }
    LiveViewException savedException = null;
    // A null reference means no live connection, reported as "Connection down.".
    LiveViewConnection lvTmp = common.lvServerRef.get();
    if (lvTmp != null) {
      try {
        lvTmp.getTableAdminManager().dropTables(tables);
      } catch (LiveViewException e) {
        savedException = e;
      }
    }
    // On failure the watch queries for every table are queued for closing, because no transition
    // will arrive to finish them.
    if (lvTmp == null || savedException != null) {
      String msg = Msg.format("Table: {0} Problem dropping: {1}",
          errTables.toString(), savedException == null ? "Connection down."
              : savedException.getMessage());
      common.logger.debug(msg, savedException);
      common.warn(msg);
      common.sendStatusTuple("TABLE_DROP", "ERROR", msg);
      ret = false;
      for (String t : tables) {
        LVTableListener listener = listenerMap.get(t);
        if (listener != null) {
          closeQueryQueue.add(listener.queryID);
        }
      }
    }
    return ret;
  }

  /**
   * Same pattern as dropTables, with ENABLED as the target status and TABLE_START as the status
   * type.
   */
  private boolean startTables(boolean isSync, String... tables) {
    boolean ret = true;
    StringBuilder errTables = new StringBuilder();
    for (String t : tables) {
      createQuery(t, Table.TableStatus.ENABLED, "TABLE_START", isSync);
      errTables.append(t);
      errTables.append(" ");
    }
    LiveViewException savedException = null;
    LiveViewConnection lvTmp = common.lvServerRef.get();
    if (lvTmp != null) {
      try {
        lvTmp.getTableAdminManager().startTables(tables);
      } catch (LiveViewException e) {
        savedException = e;
      }
    }
    if (lvTmp == null || savedException != null) {
      String msg = Msg.format("Table: {0} Exception starting: {1}",
          errTables.toString(), savedException == null ? "Connection down."
              : savedException.getMessage());
      // Logs the warning directly and the stack trace at debug, then releases each table's watch
      // query.
      common.logger.warn(msg);
      common.sendStatusTuple("TABLE_START", "ERROR", msg);
      common.logger.debug(msg, savedException);
      ret = false;
      for (String t : tables) {
        LVTableListener listener = listenerMap.get(t);
        if (listener != null) {
          closeQueryQueue.add(listener.queryID);
        }
      }
    }
    return ret;
  }

  /**
   * Watches for DEFINED. A non-null aggQuery creates an aggregate table from that query string and
   * ignores schema; otherwise the table is built from schema. Any Throwable from the admin call is
   * caught and reported.
   */
  private boolean createTable(String tableName, String aggQuery, Schema schema,
      String description, List<List<String>> indices, boolean isSync) {
    boolean ret = true;
    createQuery(tableName, Table.TableStatus.DEFINED, "TABLE_CREATE", isSync);
    Throwable savedException = null;
    LiveViewConnection lvTmp = common.lvServerRef.get();
    if (lvTmp != null) {
      try {
        if (aggQuery != null) {
          QueryConfig config = new QueryConfig();
          config.setQueryString(aggQuery);
          lvTmp.getTableAdminManager().createAggregateTable(tableName,
              description, config, indices);
        } else {
          lvTmp.getTableAdminManager().createTable(tableName, description,
              schema, indices);
        }
      } catch (Throwable e) {
        savedException = e;
      }
    }
    if (lvTmp == null || savedException != null) {
      String msg = Msg.format("Table: {0} Exception creating: {1}", tableName,
          savedException == null ? "Connection down." : savedException
              .getMessage());
      common.logger.debug(msg, savedException);
      common.warn(msg);
      common.sendStatusTuple("TABLE_CREATE", "ERROR", msg);
      ret = false;
      LVTableListener listener = listenerMap.get(tableName);
      if (listener != null) {
        closeQueryQueue.add(listener.queryID);
      }
    }
    return ret;
  }

  /**
   * Filters LVTables to one row, for example Name=="Orders" for table Orders. With no connection
   * it returns false and registers nothing.
   */
  private boolean createQuery(String tableName, Table.TableStatus tStatus,
      String tableStatusType, boolean isSync) {
    boolean ret = true;
    QueryConfig qc = new QueryConfig();
    qc.setQuery(LVTABLES_NAME, Msg.format("Name==\"{0}\"", tableName));
    qc.setQueryType(LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);
    LiveViewConnection lvTmp = common.lvServerRef.get();
    if (lvTmp == null) {
      return false;
    }
    LVTableListener listener = new LVTableListener(tableName, tStatus, isSync,
        Long.valueOf(queryID), tableStatusType);
    Query query = lvTmp.registerQuery(qc, listener);
    openQueryMap.put(Long.valueOf(queryID++), query);
    listenerMap.put(tableName, listener);
    return ret;
  }

  /**
   * Runs until shouldRun turns false: reconnects when needed, lets common check the shared
   * connection, then closes at most one finished query per pass.
   */
  @Override
  public void run() {
    while (shouldRun()) {
      if (!common.isConnected(false)) {
        common.connect();
      }

      common.checkSharedConnection();

      try {
        if (common.isConnected(false)) {
          // The 100 ms poll timeout makes the loop recheck shouldRun and the connection even when
          // nothing is queued.
          Long id = closeQueryQueue.poll(100, TimeUnit.MILLISECONDS);
          if (id != null) {
            // An ID can be queued more than once, for example by the listener and by a waiter, so
            // a second removal finds nothing and is skipped.
            Query q = openQueryMap.remove(id);
            if (q != null) {
              q.close();
            }
          }
        } else {
          Thread.sleep(RECONNECT_SLEEP);
        }
      } catch (InterruptedException e) {
        // nothing really to do
      }
    }
  }

  /**
   * Watches one table's LVTables row for one command. done and succeed are atomic because listener
   * callbacks set them while waitForTransistion reads them on the tuple thread.
   */
  private class LVTableListener extends AbstractQueryListener {

    private final String table;
    private final Boolean isSync;
    /**
     * A null target means the command is a drop, completed by tupleRemoved instead of a status
     * match.
     */
    private final Table.TableStatus targetStatus;
    private final Long queryID;
    private final String tableStatusType;
    private AtomicBoolean succeed = new AtomicBoolean(false);
    private AtomicBoolean done = new AtomicBoolean(false);

    private LVTableListener(String name, Table.TableStatus tStatus, boolean isSync,
        Long queryID, String tableStatusType) {
      this.table = name;
      this.targetStatus = tStatus;
      this.isSync = Boolean.valueOf(isSync);
      this.queryID = queryID;
      this.tableStatusType = tableStatusType;
    }

    public boolean getDone() {
      return done.get();
    }

    public boolean getSucceed() {
      return succeed.get();
    }

    /**
     * Handles a new row for the table, so a table whose row already shows the target status
     * completes here.
     */
    @Override
    public void tupleAdded(TupleAddedEvent event) {
      Tuple t = event.getTuple();
      try {
        String status = t.getString("StatusENUM");
        boolean doneHere = false;
        if ("ERROR".equals(status)) {
          String sm = t.getString("StatusMessage");
          common.sendStatusTuple(tableStatusType, "FAILED", Msg.format(
              "Table: {1} StatusMessage: {2}", queryID, table, sm));
          succeed.set(false);
          doneHere = true;
        } else if (targetStatus != null
            && targetStatus.name().equals(status)) {
          common.sendStatusTuple(tableStatusType, "COMPLETED", Msg.format(
              "Table: {1} Status: {2}", queryID, table, targetStatus.name()));
          succeed.set(true);
          doneHere = true;
        }
        if (!doneHere) {
          return;
        }
        // Non-sync listeners queue their own query for closing; sync ones leave that to
        // waitForTransistion.
        if (!isSync) {
          closeQueryQueue.add(queryID);
          done.set(true);
          return;
        }
        // sync queries get closed when we check the other side of the
        // transistion
        done.set(true);
      } catch (Exception e) {
        common.logger.warn(Msg
            .format("Exception in addTuple for table {0}", table));
      }
    }

    /**
     * Same decisions as tupleAdded, applied when the table's existing row changes status.
     */
    @Override
    public void tupleUpdated(TupleUpdatedEvent event) {
      Tuple t = event.getTuple();
      try {
        String status = t.getString("StatusENUM");
        boolean doneHere = false;
        if ("ERROR".equals(status)) {
          String sm = t.getString("StatusMessage");
          common.sendStatusTuple(tableStatusType, "FAILED", Msg.format(
              "Table: {1} StatusMessage: {2}", queryID, table, sm));
          succeed.set(false);
          doneHere = true;
        } else if (targetStatus != null
            && targetStatus.name().equals(status)) {
          common.sendStatusTuple(tableStatusType, "COMPLETED", Msg.format(
              "Table: {1} Status: {2}", queryID, table, targetStatus.name()));
          succeed.set(true);
          doneHere = true;
        }
        if (!doneHere) {
          return;
        }
        if (!isSync) {
          closeQueryQueue.add(queryID);
          done.set(true);
          return;
        }
        // sync queries get closed when we check the other side of the
        // transition
        done.set(true);
      } catch (Exception e) {
        common.logger.debug(Msg.format(
            "Exception in updateTuple for table {0}", table, e));
        common.logger.warn(Msg.format(
            "Exception in updateTuple for table {0}: {1}", table, e.getMessage()));
      }
    }

    /**
     * Only drop listeners react to removal; for create and start a removed row is ignored.
     */
    @Override
    public void tupleRemoved(TupleRemovedEvent event) {
      if (targetStatus == null) {
        // target status of null means the table needs to be removed
        common.sendStatusTuple(tableStatusType, "COMPLETED", Msg.format(
            "Table: {1} Status: REMOVED", queryID, table));
        if (!isSync) {
          closeQueryQueue.add(queryID);
          done.set(true);
          return;
        }
        // sync queries get closed when we check the other side of the
        // transition
        done.set(true);
      }
    }

    @Override
    public void snapshotBegin(BeginSnapshotEvent event) {
    }

    @Override
    public void snapshotEnd(EndSnapshotEvent event) {
    }

    /**
     * Any query error ends the wait as a failure; for sync commands the waiter queues the ID.
     */
    @Override
    public void exceptionRaised(QueryExceptionEvent event) {
      common.logger.debug("LVTableListener:", event.getException());
      String msg = Msg.format("Table: {1} Exception: {2}", queryID, table,
          event.getException().getMessage());
      common.logger.warn(msg);
      common.sendStatusTuple(tableStatusType, "ERROR", msg);
      if (!isSync) {
        closeQueryQueue.add(queryID);
      }
      succeed.set(false);
      done.set(true);
    }

    /**
     * Sets done without touching succeed, so a waiter returns the value succeed already holds,
     * false unless a target status was reached.
     */
    @Override
    public void queryClosed(QueryClosedEvent event) {
      common.logger.debug(Msg.format(
          "LVTableListener: query closed for table: {0}", table));
      done.set(true);
    }
  }

  // Adapter Parameter Methods

  public void setUri(String uri) {
    common.uri = uri;
  }

  public String getUri() {
    return common.uri;
  }

  /**
   * The URI property is used only when not taking the address from an enclosing LiveView.
   */
  public boolean shouldEnableUri() {
    return !this.encapulatingLV;
  }

  public boolean getEncapsulatingLV() {
    return encapulatingLV;
  }

  public void setEncapsulatingLV(boolean b) {
    encapulatingLV = b;
  }

  public boolean getConnectInline() {
    return connectInline;
  }

  public void setConnectInline(boolean b) {
    connectInline = b;
  }

  public boolean getShareConnection() {
    return common.isSharedConnection;
  }

  public void setShareConnection(boolean b) {
    // Stored on common, where processTupleImp reads it to decide whether to try connectImpl first.
    common.isSharedConnection = b;
  }

  public void setLogLevel(Operator.LogLevel logLevel)
  {
    this.logLevel = logLevel;
  }

  public Operator.LogLevel getLogLevel()
  {
    return logLevel;
  }
}
