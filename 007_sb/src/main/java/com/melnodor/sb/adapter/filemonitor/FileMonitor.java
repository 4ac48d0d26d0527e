/*
 * Watches paths with the platform WatchService and sends one data tuple per file event on port 0,
 * with status reports on an optional port 1. typecheck builds the output schema and the status
 * port, init creates the watch service and registers this object as the adapter's thread, and
 * shutdown closes that service, which ends run. Both the control port (processTuple) and the
 * thread (run, for the Path property) call monitor, which under the lock cancels the items at or
 * under the new path and registers the new one. run polls every key, hands each event to every
 * item sharing that key, and onEvent filters it, updates the maps and emits it.
 */
package com.melnodor.sb.adapter.filemonitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Watches files and directories and emits a tuple for each file created in, deleted from or modified in them
 * (EventType Create, Delete or Modify, the file's absolute path, whether it is a directory, and the time). The
 * path to watch is the Path property at startup and, with the control port, the path field of each control tuple,
 * whose flag fields override the defaults of the properties; a control tuple with all three notify flags false
 * stops watching its path. Directories may be watched with their sub-directories, and the files present when the
 * watching starts may be emitted (EventType Existing).
 */
public class FileMonitor extends InputAdapter implements Parameterizable, Runnable {

    private static final int DATA_PORT = 0;
    private static final int STATUS_PORT = 1;
    /**
     * The timeout of each poll, so the loop rechecks shouldRun at least every 250 ms even when no
     * file changes.
     */
    private static final long POLL_MS = 250;

    public static final String EVENT_TYPE_FIELD = "EventType";
    public static final String FILE_PATH_FIELD = "FilePath";
    public static final String IS_DIRECTORY_FIELD = "IsDirectory";
    public static final String EVENT_TIME_FIELD = "EventTime";
    /**
     * The name of the output field that nests the control tuple; the field exists only when the
     * control port is enabled.
     */
    public static final String CONTROL_TUPLE_FIELD = "ControlTuple";
    /**
     * The EventType of the files listed when a watch starts, as opposed to Create, Delete and
     * Modify from the watch service.
     */
    public static final String EXISTING = "Existing";

    private boolean enableControlPort = false;
    private boolean enableStatusPort = false;
    /**
     * Empty means run watches nothing at start; typecheck then requires the control port.
     */
    private String watchPath = "";
    private boolean watchCreate = true;
    private boolean watchDelete = true;
    private boolean watchModified = true;
    private boolean watchSubDirectories = false;
    private boolean ignoreDuplicateUpdates = false;
    /**
     * Read only when ignoreDuplicateUpdates is true, and typecheck then rejects zero or negative
     * values.
     */
    private int ignoreDuplicateUpdatesMilliseconds = 1000;
    private boolean outputFileNamesOnMonitor = false;
    /**
     * These name fields of the control schema: the path field is required with the control port,
     * and an empty flag field name makes that flag take its property's value.
     */
    private String pathFieldName = "";
    private String notifyOnCreateFieldName = "";
    private String notifyOnDeleteFieldName = "";
    private String notifyOnModifiedFieldName = "";
    private String watchSubDirectoriesFieldName = "";
    private String outputFileNamesOnMonitorFieldName = "";
    /**
     * Applied to the logger in init.
     */
    private LogLevel logLevel = LogLevel.INFO;

    private Logger logger;
    private StatusPort statusPort;
    private Schema outputSchema;
    /**
     * Created in init and closed in shutdown; closing it makes a blocked poll in run throw
     * ClosedWatchServiceException.
     */
    private WatchService watchService;
    /** Guards the two maps, which the watch thread and the control port both change */
    private final Object lock = new Object();
    /**
     * Keyed by each item's normalized absolute path, including the child items made for
     * sub-directories.
     */
    private final HashMap<Path, FileMonitorItem> fileMonitorItems = new HashMap<Path, FileMonitorItem>();
    /** The items of each key: the files watched in one directory (and the directory itself) share its key */
    private final HashMap<WatchKey, List<FileMonitorItem>> watchKeyPathWatchItems = new HashMap<WatchKey, List<FileMonitorItem>>();

    public FileMonitor() {
        setPortHints(0, 1);
        setShortDisplayName("File Monitor");
        setDisplayName("File Monitor Adapter");
        setDisplayDescription("Emits a tuple for each file created, deleted or modified in the monitored paths.");
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        // One input port only with the control port; the data port always, plus the status port as
        // the second output. Example: both enabled gives (1, 2), neither gives (0, 1).
        return new PortCounts(enableControlPort ? 1 : 0, enableStatusPort ? 2 : 1);
    }

    @Override
    public void typecheck() throws TypecheckException {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(Schema.createField(DataType.STRING, EVENT_TYPE_FIELD));
        fields.add(Schema.createField(DataType.STRING, FILE_PATH_FIELD));
        fields.add(Schema.createField(DataType.BOOL, IS_DIRECTORY_FIELD));
        fields.add(Schema.createField(DataType.TIMESTAMP, EVENT_TIME_FIELD));
        Schema controlSchema = null;
        // The control schema is nested whole as ControlTuple, so each event tuple carries the
        // tuple that started its watch.
        if (enableControlPort) {
            requireInputPortCount(1);
            controlSchema = getInputSchema(0);
            checkField(controlSchema, FileMonitorBeanInfo.PATH_FIELDNAME_PROPERTY_NAME, pathFieldName, DataType.STRING, true);
            checkField(controlSchema, FileMonitorBeanInfo.NOTIFY_ON_CREATE_FIELDNAME_PROPERTY_NAME, notifyOnCreateFieldName, DataType.BOOL, false);
            checkField(controlSchema, FileMonitorBeanInfo.NOTIFY_ON_DELETE_FIELDNAME_PROPERTY_NAME, notifyOnDeleteFieldName, DataType.BOOL, false);
            checkField(controlSchema, FileMonitorBeanInfo.NOTIFY_ON_MODIFIED_FIELDNAME_PROPERTY_NAME, notifyOnModifiedFieldName, DataType.BOOL, false);
            checkField(controlSchema, FileMonitorBeanInfo.WATCH_SUB_DIRECTORIES_FIELDNAME_PROPERTY_NAME, watchSubDirectoriesFieldName, DataType.BOOL, false);
            checkField(controlSchema, FileMonitorBeanInfo.OUTPUT_FILE_NAMES_ON_MONITOR_FIELDNAME_PROPERTY_NAME, outputFileNamesOnMonitorFieldName, DataType.BOOL, false);
            fields.add(new Schema.Field(CONTROL_TUPLE_FIELD, CompleteDataType.forTuple(controlSchema)));
        } else if (Util.isEmpty(watchPath)) {
            throw new PropertyTypecheckException(FileMonitorBeanInfo.WATCH_PATH_PROPERTY_NAME,
                    "A path to monitor is needed when the control port is not enabled");
        }
        if (ignoreDuplicateUpdates && ignoreDuplicateUpdatesMilliseconds <= 0) {
            throw new PropertyTypecheckException(FileMonitorBeanInfo.IGNORE_DUPLICATE_UPDATES_MILLISECONDS_PROPERTY_NAME,
                    "The time span must be greater than zero");
        }
        outputSchema = new Schema(null, fields);
        setOutputSchema(DATA_PORT, outputSchema);
        if (enableStatusPort) {
            // The control schema is null here without a control port. The logger may not be set
            // yet, since init sets it, so init passes it to the status port again.
            statusPort = new StatusPort(STATUS_PORT, this, logger, controlSchema);
            setOutputSchema(STATUS_PORT, statusPort.getSchema());
        }
    }

    /**
     * An empty field name fails only when required; otherwise the field must exist with exactly
     * the given type. Example: a flag property naming an int field throws, naming the property,
     * the wanted type and the field.
     */
    private void checkField(Schema schema, String property, String fieldName, DataType type, boolean required)
            throws TypecheckException {
        if (Util.isEmpty(fieldName)) {
            if (required) {
                throw new PropertyTypecheckException(property, "A field name is needed when the control port is enabled");
            }
            return;
        }
        int index = schema.getFieldIndex(fieldName);
        if (index == Schema.NO_SUCH_FIELD || schema.getField(index).getDataType() != type) {
            throw new PropertyTypecheckException(property,
                    String.format("The control port schema has no %s field '%s'", type.getName(), fieldName));
        }
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        logger = getLogger();
        setLogLevel(logger, logLevel);
        if (statusPort != null) {
            statusPort.setLogger(logger);
        }
        try {
            // Created before registerRunnable, since run polls this service from its first pass.
            watchService = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            throw new StreamBaseException("Cannot create the file watch service: " + e.getMessage(), e);
        }
        registerRunnable(this, true);
    }

    /**
     * A control tuple: watch its path with its flags (the properties for flags it leaves null), or stop watching
     * the path when all three notify flags are false.
     */
    @Override
    public void processTuple(int port, Tuple tuple) throws StreamBaseException {
        // A null path changes no watch; it is only reported.
        if (tuple.isNull(pathFieldName)) {
            status("Control", "Ignored", null, "Control tuple without a path: " + tuple.toString(true), tuple);
            return;
        }
        // Made absolute (against the process's working directory) and normalized so it compares
        // with the stored item paths in monitor's startsWith test and as a map key.
        Path path = Paths.get(tuple.getString(pathFieldName)).toAbsolutePath().normalize();
        // Each flag comes from its field when named and non-null, else from its property; the
        // duplicate-update settings always come from the properties.
        monitor(new FileMonitorItem(tuple, path, flag(tuple, notifyOnCreateFieldName, watchCreate),
                flag(tuple, notifyOnDeleteFieldName, watchDelete), flag(tuple, notifyOnModifiedFieldName, watchModified),
                flag(tuple, watchSubDirectoriesFieldName, watchSubDirectories), ignoreDuplicateUpdates,
                ignoreDuplicateUpdatesMilliseconds, flag(tuple, outputFileNamesOnMonitorFieldName, outputFileNamesOnMonitor)));
    }

    /**
     * Example: an empty fieldName or a null value gives defaultValue; a field holding false gives
     * false even when the default is true.
     */
    private static boolean flag(Tuple tuple, String fieldName, boolean defaultValue) throws TupleException {
        if (Util.isEmpty(fieldName) || tuple.isNull(fieldName)) {
            return defaultValue;
        }
        return tuple.getBoolean(fieldName);
    }

    private void monitor(FileMonitorItem item) throws StreamBaseException {
        // Held over both the cancelling and the registering, so the watch thread never dispatches
        // an event against half-changed maps.
        synchronized (lock) {
            // A copy, because cancel removes items from the map. Path.startsWith compares whole
            // name elements: a new watch of /a cancels the items for /a, /a/b and /a/b/c but not
            // /ab, so a repeated path replaces its old watch and a directory replaces the watches
            // inside it; items above the new path stay.
            for (FileMonitorItem old : new ArrayList<FileMonitorItem>(fileMonitorItems.values())) {
                if (old.getPath().startsWith(item.getPath())) {
                    old.cancel(old.getPath(), watchKeyPathWatchItems, fileMonitorItems);
                }
            }
            // Reached after the cancel loop, so a remove command only cancels and registers
            // nothing.
            if (item.isRemoveCommand()) {
                status("Monitor", "Stop", item.getPath().toString(), "Stopped monitoring", item.getTuple());
                return;
            }
            // The watch goes ahead when the path exists (a link counts as itself) or when the
            // item's directory is a directory.
            if (!Files.exists(item.getPath(), LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(item.getDirectory())) {
                status("Monitor", "Error", item.getPath().toString(), "No such file or directory", item.getTuple());
                return;
            }
            try {
                register(item);
            } catch (IOException e) {
                status("Monitor", "Error", item.getPath().toString(), "Cannot monitor: " + e.getMessage(), item.getTuple());
                return;
            }
        }
        // Sent after the lock is released, only when register succeeded.
        status("Monitor", "Start", item.getPath().toString(), "Monitoring " + item.getMonitorString(), item.getTuple());
    }

    /**
     * Watches the item's directory (and, for a directory with sub-directories, each sub-directory through a child
     * item) and records the files present, emitting them if the item asks for it. Holds the lock.
     */
    private void register(FileMonitorItem item) throws IOException, StreamBaseException {
        Path directory = item.getDirectory();
        // Registering a directory again gives back its key with the new event kinds only, so every kind is
        // registered and onEvent passes on each item's own kinds.
        WatchKey key = directory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
        // Several items can share one key when they watch files of the same directory; the list of
        // each key is what run hands events to.
        item.setWatchKey(key);
        watchKeyPathWatchItems.computeIfAbsent(key, k -> new ArrayList<FileMonitorItem>()).add(item);
        fileMonitorItems.put(item.getPath(), item);
        // A file item records only its own path, and an Existing tuple lists just that file.
        if (!item.isDirectory()) {
            item.addFile(item.getPath());
            if (item.shouldOutputFileNamesOnMonitor()) {
                emit(item, EXISTING, item.getPath());
            }
            return;
        }
        item.addDirectoryFiles(directory);
        if (item.shouldOutputFileNamesOnMonitor()) {
            // with sub-directories the whole tree is listed here, its child items list nothing
            try (Stream<Path> entries = item.getSubDirectories() ? Files.walk(directory) : Files.list(directory)) {
                for (Path entry : (Iterable<Path>) entries::iterator) {
                    if (!entry.equals(directory)) {
                        emit(item, EXISTING, entry.toAbsolutePath());
                    }
                }
            }
        }
        // Sub-directories are collected first and registered after the stream is closed; each
        // child registers its own sub-directories in turn, so the whole tree is watched. Links to
        // directories are not descended.
        if (item.getSubDirectories()) {
            List<Path> subDirectories = new ArrayList<Path>();
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
                for (Path entry : entries) {
                    if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                        subDirectories.add(entry.toAbsolutePath());
                    }
                }
            }
            for (Path sub : subDirectories) {
                register(item.createChild(sub));
            }
        }
    }

    /**
     * Watches the path of the properties, if any (emitting starts with the adapter, not at init), then reports
     * the events of the watched paths until shutdown.
     */
    @Override
    public void run() {
        try {
            if (!Util.isEmpty(watchPath)) {
                // This item has no control tuple, so its event tuples leave ControlTuple null.
                monitor(new FileMonitorItem(null, Paths.get(watchPath).toAbsolutePath().normalize(), watchCreate,
                        watchDelete, watchModified, watchSubDirectories, ignoreDuplicateUpdates,
                        ignoreDuplicateUpdatesMilliseconds, outputFileNamesOnMonitor));
            }
            while (shouldRun()) {
                // Null on timeout, which sends the loop back to the shouldRun check.
                WatchKey key = watchService.poll(POLL_MS, TimeUnit.MILLISECONDS);
                if (key == null) {
                    continue;
                }
                synchronized (lock) {
                    // Null for a key with no item in the map; its events are then not read, but
                    // the key is still reset below.
                    List<FileMonitorItem> items = watchKeyPathWatchItems.get(key);
                    if (items != null) {
                        for (WatchEvent<?> event : key.pollEvents()) {
                            // OVERFLOW means events were lost; it names no file, so nothing is
                            // emitted for it.
                            if (event.kind() != StandardWatchEventKinds.OVERFLOW) {
                                // A copy, because onEvent can cancel items and so change this
                                // list. Each item on the key gets every event and filters it
                                // itself; the event context is a name relative to the item's
                                // directory.
                                for (FileMonitorItem item : new ArrayList<FileMonitorItem>(items)) {
                                    onEvent(item, event.kind(), item.getDirectory().resolve((Path) event.context()));
                                }
                            }
                        }
                    }
                    // A key must be reset to be queued again. A false result means the key is no
                    // longer valid, for example its directory was deleted, so its items are
                    // cancelled.
                    if (!key.reset() && items != null) {
                        for (FileMonitorItem item : new ArrayList<FileMonitorItem>(items)) {
                            item.cancel(item.getPath(), watchKeyPathWatchItems, fileMonitorItems);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // shutdown
        } catch (ClosedWatchServiceException e) {
            // shutdown
        } catch (StreamBaseException e) {
            // A failure to send ends the loop, after which no more events are reported.
            logger.error(String.format("%s: error sending file event: %s", getName(), e.getMessage()), e);
        }
    }

    private void onEvent(FileMonitorItem item, WatchEvent.Kind<?> kind, Path file) throws StreamBaseException {
        // Items for single files see every event of their directory, so events for other files are
        // dropped here.
        if (!item.isDirectory() && !item.isMonitoring(file)) {
            return;
        }
        // Every kind is registered for each directory, so the item's own kinds are applied here.
        if (!Arrays.asList(item.getPathEventModifiers()).contains(kind)) {
            return;
        }
        String type = kind == StandardWatchEventKinds.ENTRY_CREATE ? "Create"
                : kind == StandardWatchEventKinds.ENTRY_DELETE ? "Delete" : "Modify";
        // An event that passes becomes the item's last update, against which the next one is
        // checked.
        if (item.shouldIgnoreDuplicateUpdates()) {
            if (item.isDuplidateUpdate(type, file)) {
                return;
            }
            item.setLastUpdateInfo(Timestamp.now(), type, file);
        }
        if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
            boolean directory = Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS);
            // A new sub-directory gets a child item when sub-directories are watched, so its own
            // events are reported from then on. A new directory otherwise is only emitted, and a
            // new file is recorded.
            if (directory && item.getSubDirectories()) {
                try {
                    register(item.createChild(file));
                } catch (IOException e) {
                    status("Monitor", "Error", file.toString(), "Cannot monitor: " + e.getMessage(), item.getTuple());
                }
            } else if (!directory) {
                item.addFile(file);
            }
        } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
            // a deleted sub-directory is watched no more
            if (!item.removeFile(file) && fileMonitorItems.containsKey(file) && fileMonitorItems.get(file) != item) {
                fileMonitorItems.get(file).cancel(file, watchKeyPathWatchItems, fileMonitorItems);
            }
        }
        // Sent after the bookkeeping, so a created sub-directory is already watched when its
        // Create tuple goes out.
        emit(item, type, file);
    }

    private void emit(FileMonitorItem item, String type, Path file) throws StreamBaseException {
        Tuple t = outputSchema.createTuple();
        t.setString(EVENT_TYPE_FIELD, type);
        t.setString(FILE_PATH_FIELD, file.toString());
        // Checked at emission time; for a deleted path Files.isDirectory returns false because the
        // path no longer exists.
        t.setBoolean(IS_DIRECTORY_FIELD, Files.isDirectory(file, LinkOption.NOFOLLOW_LINKS));
        // The time of emission, not a time taken from the file system.
        t.setTimestamp(EVENT_TIME_FIELD, Timestamp.now());
        if (item.getTuple() != null) {
            t.setTuple(CONTROL_TUPLE_FIELD, item.getTuple());
        }
        sendOutput(DATA_PORT, t);
    }

    /**
     * Always logs at debug level when enabled; the status port gets the report only when it
     * exists.
     */
    private void status(String type, String action, String object, String message, Tuple tuple) {
        if (logger.isDebugEnabled()) {
            logger.debug("{}: {} {} {}: {}", getName(), type, action, object, message);
        }
        if (statusPort != null) {
            statusPort.onStatus(type, action, object, message, tuple);
        }
    }

    @Override
    public void shutdown() {
        // Closing the service makes the poll in run throw ClosedWatchServiceException, which ends
        // the thread.
        if (watchService != null) {
            try {
                watchService.close();
            } catch (IOException e) {
                logger.debug("Error closing the watch service", e);
            }
        }
        super.shutdown();
    }

    public boolean getEnableControlPort() {
        return enableControlPort;
    }

    public void setEnableControlPort(boolean enableControlPort) {
        this.enableControlPort = enableControlPort;
    }

    public boolean getEnableStatusPort() {
        return enableStatusPort;
    }

    public void setEnableStatusPort(boolean enableStatusPort) {
        this.enableStatusPort = enableStatusPort;
    }

    public String getWatchPath() {
        return watchPath;
    }

    public void setWatchPath(String watchPath) {
        this.watchPath = watchPath;
    }

    public boolean getWatchCreate() {
        return watchCreate;
    }

    public void setWatchCreate(boolean watchCreate) {
        this.watchCreate = watchCreate;
    }

    public boolean getWatchDelete() {
        return watchDelete;
    }

    public void setWatchDelete(boolean watchDelete) {
        this.watchDelete = watchDelete;
    }

    public boolean getWatchModified() {
        return watchModified;
    }

    public void setWatchModified(boolean watchModified) {
        this.watchModified = watchModified;
    }

    public boolean getWatchSubDirectories() {
        return watchSubDirectories;
    }

    public void setWatchSubDirectories(boolean watchSubDirectories) {
        this.watchSubDirectories = watchSubDirectories;
    }

    public boolean getIgnoreDuplicateUpdates() {
        return ignoreDuplicateUpdates;
    }

    public void setIgnoreDuplicateUpdates(boolean ignoreDuplicateUpdates) {
        this.ignoreDuplicateUpdates = ignoreDuplicateUpdates;
    }

    public int getIgnoreDuplicateUpdatesMilliseconds() {
        return ignoreDuplicateUpdatesMilliseconds;
    }

    public void setIgnoreDuplicateUpdatesMilliseconds(int ignoreDuplicateUpdatesMilliseconds) {
        this.ignoreDuplicateUpdatesMilliseconds = ignoreDuplicateUpdatesMilliseconds;
    }

    /**
     * The milliseconds property applies only when duplicate updates are ignored.
     */
    public boolean shouldEnableIgnoreDuplicateUpdatesMilliseconds() {
        return ignoreDuplicateUpdates;
    }

    public boolean getOutputFileNamesOnMonitor() {
        return outputFileNamesOnMonitor;
    }

    public void setOutputFileNamesOnMonitor(boolean outputFileNamesOnMonitor) {
        this.outputFileNamesOnMonitor = outputFileNamesOnMonitor;
    }

    public String getPathFieldName() {
        return pathFieldName;
    }

    public void setPathFieldName(String pathFieldName) {
        this.pathFieldName = pathFieldName;
    }

    /**
     * The path field name applies only when the control port is enabled.
     */
    public boolean shouldEnablePathFieldName() {
        return enableControlPort;
    }

    public String getNotifyOnCreateFieldName() {
        return notifyOnCreateFieldName;
    }

    public void setNotifyOnCreateFieldName(String notifyOnCreateFieldName) {
        this.notifyOnCreateFieldName = notifyOnCreateFieldName;
    }

    public String getNotifyOnDeleteFieldName() {
        return notifyOnDeleteFieldName;
    }

    public void setNotifyOnDeleteFieldName(String notifyOnDeleteFieldName) {
        this.notifyOnDeleteFieldName = notifyOnDeleteFieldName;
    }

    public String getNotifyOnModifiedFieldName() {
        return notifyOnModifiedFieldName;
    }

    public void setNotifyOnModifiedFieldName(String notifyOnModifiedFieldName) {
        this.notifyOnModifiedFieldName = notifyOnModifiedFieldName;
    }

    public String getWatchSubDirectoriesFieldName() {
        return watchSubDirectoriesFieldName;
    }

    public void setWatchSubDirectoriesFieldName(String watchSubDirectoriesFieldName) {
        this.watchSubDirectoriesFieldName = watchSubDirectoriesFieldName;
    }

    public String getOutputFileNamesOnMonitorFieldName() {
        return outputFileNamesOnMonitorFieldName;
    }

    public void setOutputFileNamesOnMonitorFieldName(String outputFileNamesOnMonitorFieldName) {
        this.outputFileNamesOnMonitorFieldName = outputFileNamesOnMonitorFieldName;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
