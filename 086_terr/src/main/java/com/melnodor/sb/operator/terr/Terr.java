package com.melnodor.sb.operator.terr;

import com.melnodor.org.apache.commons.lang3.StringEscapeUtils;
import com.melnodor.org.apache.commons.lang3.StringUtils;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.tibco.terr.TerrByte;
import com.tibco.terr.TerrData;
import com.tibco.terr.TerrDataFrame;
import com.tibco.terr.TerrDouble;
import com.tibco.terr.TerrFactor;
import com.tibco.terr.TerrInteger;
import com.tibco.terr.TerrJavaRemote;
import com.tibco.terr.TerrList;
import com.tibco.terr.TerrLogical;
import com.tibco.terr.TerrString;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * This wrapper runs an TERR script as part of the processTuple() method. The R
 * script, input variables, and optionally input data are provided as properties,
 * rather than as R code. The Terr operator takes the TERR script, sends the values
 * of the TERR variables supplied on the input port, and returns the output as
 * tuples on the output port.
 * <br/>
 *
 * <h3>Environment Variables</h3>
 * <ul>
 * <li><code>TERR_HOME</code> Only required for custom installations of
 * TERR</li>
 * </ul>
 * <br/>
 */
@Deprecated
public class Terr extends Operator implements Parameterizable {
  private static final long serialVersionUID = 1412977960689L;

  private static final int DATA_OUTPUT_PORT_NUMBER = 0;

  private static final int STATUS_OUTPUT_PORT_NUMBER = 1;

  private static final int DATA_INPUT_PORT_NUMBER = 0;

  private static final int COMMAND_INPUT_PORT_NUMBER = 1;

  /**
   * Key under which all operators in one runtime share a single TerrInstanceData.
   */
  private static final String TERR_INSTANCE_KEY = "TerrInstanceKey";

  /**
   * Together with INSTANCE_REQUEST_SLEEP_MS this bounds the wait for a busy instance to 100 tries
   * about 1 ms apart.
   */
  private static final int NUM_INSTANCE_TRIES = 100;

  private static final int INSTANCE_REQUEST_SLEEP_MS = 1;

  /**
   * Suffix of the model files taken from a model directory and reported by the watcher.
   */
  private static final String RDATA_SUFFIX = ".RData";

  private static final String TERR_DEFAULT_USING_MSG = "TERR: Using Developer Edition of TERR (";

  private static final String TERR_OLDER_USING_MSG = "TERR: Using TERR version (";

  private static final String TERR_PRODUCTION_USE_MSG = "), not for production use.";

  private static final String TERR_OLDER_PRODUCTION_USE_MSG = "), check your TIBCO Order Form for production use.";

  private Logger logger = null;

  private String scriptModel;

  /**
   * Set when the terr directory under streambase.home is in use.
   */
  private boolean isSBTerr = false;

  /**
   * R call used to load a model file. The path is escaped by cleanFile first.
   */
  private static final String loadModelTemplate = "load(\"%s\")";

  /**
   * Property for location of the script source. Can be a file or supplied in the data field. 
   */
  public enum SourceEnum {
    /** Property for using a file */
    FILE("File"),
    /** Property for using data supplied in property */
    JOB_TEXT("Script text");

    private final String rep;

    SourceEnum(String label) {
      rep = label;
    }

    @Override
    public String toString() {
      return rep;
    }
  }

  /**
   * Property for Java sources.
   */
  public enum JavaSourceEnum {
    /** Use the version of Java that StreamBase is using */
    SB("StreamBase"),
    /** Use a different version of Java, taken from the property "JavaHOME" if it is set. */
    CUSTOM("Custom");

    private final String rep;

    JavaSourceEnum(String label) {
      rep = label;
    }

    @Override
    public String toString() {
      return rep;
    }
  }

  /**
   * Property for schema supplied.
   */
  public enum SchemaSourceEnum {
    /** Use the generic schema as the output schema. */
    DEFAULT("Generic default"),
    /** Use a custom schema supplied by the user. */
    CUSTOM("Custom schema");

    private final String rep;

    SchemaSourceEnum(String label) {
      rep = label;
    }

    @Override
    public String toString() {
      return rep;
    }
  }

  /**
   * These are the modes the operator can be run in. If static is chosen the operator will just
   * run scripts as passed to the operator. With this option a "terrVars" tuple containing TERR
   * variables allows these values to be set. If dynamic is chosen the operator will parse the
   * script for variables of the form $[<variable name>] and replace their values with fields from
   * the input tuple. These fields must be either scalars or vectors and created using special
   * syntax if they contain non-alphanumeric characters.
   */
  public enum ProcessingModeEnum {
    /** "Dynamic processing mode, <code>$[<variableName>]</code> substitution on TERR script.
     * Note that StreamBase streams are not arrays, but lists, so corresponding TERR lists are needed
     * to process multiple values. */
    DYN("Dynamic"),
    /** Static processing mode. The fields of the tuple in the <code>"terrVars"</code> input field
     * are set as TERR variables before the script is executed. */
    STAT("Static");

    private final String rep;

    ProcessingModeEnum(String label) {
      rep = label;
    }

    @Override
    public String toString() {
      return rep;
    }
  }

  private SourceEnum scriptSource = SourceEnum.FILE;

  private String scriptLocation;

  private String scriptData;

  private boolean watchFiles;

  private String resultVarName;

  private String terrCharset;

  private boolean loadModel;

  private boolean dataIsDir;

  private String modelDirectory;

  /**
   * Directory of the TERR installation. If not set the environment variable TERR_HOME must be set.
   */
  private String terrHome;

  /** Description of which TERR installation is in use. */
  private String terrDefault;

  /** Whether a Developer Edition or pre-4.1 TERR installation is being used. */
  private boolean usingTerrDefault;

  /**
   * Parameters to pass to the TERR engine when starting.
   */
  private String terrEngineParameters;

  /**
   * Environment variables set in the TERR engine process.
   */
  private Map<String, String> terrEnvironment;

  /**
   * A comma separated set of processor ids, used to set processor affinity for
   * the TERR engine.
   */
  private String processorAffinity;

  private JavaSourceEnum useSBJava;

  /** The home directory for the custom Java version, if not set the current Java version will be used. */
  private String javaHOME;

  /** Java engine options, used for the TERR engine Java processes. */
  private String javaOptions;

  private int numberTERRInstances;

  private String whichTERRInstances;

  /**
   * whichTERRInstances split on commas and trimmed by parseTerrInstances.
   */
  private String[] whichTERRInstancesArray;

  private SchemaSourceEnum useSchema;

  private Schema customSchema;

  private LogLevel logLevel = LogLevel.INFO;

  private boolean sendStatusTuples;

  private ProcessingModeEnum processingMode;

  private boolean enableCommands;

  private boolean enablePassthrough;

  private boolean enableTelemetry;

  private Schema dataOutputPortSchema = null;

  private Schema fullOutputSchema = null;

  private StatusPort statusPort = null;

  private final String displayName = "TIBCO StreamBase Legacy Operator for TIBCO Enterprise Runtime for R";

  private final String shortDisplayName = "TERR Legacy";

  private TerrInstanceData terrInstances;

  private String scriptText;

  private String scriptFileMemory;

  private int[] affinity;

  private MyWatcher watcher;

  private Thread watchThread;

  private Schema factorSchema;

  private Schema dataFrameSchema;

  private Schema doubleSchema;

  private Schema integerSchema;

  private Schema booleanSchema;

  private Schema stringSchema;

  private Schema byteSchema;

  private Schema listSchema;

  /**
   * Telemetry timestamps from System.nanoTime for the tuple being processed.
   */
  private long telStart;

  private long telConvertIn;

  private long telTerr;

  private long telConvertOut;

  private long telFindType;

  private long telConvertOther;

  private long telConvertCreate;

  /**
   * Created only when passthrough is enabled.
   */
  private TupleCopier tupleCopier = null;

  /*
   * Shared management. Use it to create a shared object that the TERR instances will share.
   */
  SharedObjectManager mgr;

  /** Internal class to store individual instances */
  public class TerrInstance {
    /**
     * Per-engine state kept in the shared registry under the instance name.
     */
    String name;

    Terr owner;

    TerrJavaRemote terr;

    String version;

    /**
     * True between getTerrInstance and releaseTerrInstance.
     */
    boolean inUse;

    /**
     * Set by a reset command. The next acquirer stops and starts the engine, clears this flag and
     * reloads the configured models.
     */
    boolean needsRestart;

    /**
     * A new model has been added.
     */
    boolean loadModel;

    /**
     * Model file names waiting to be loaded into this engine on its next use.
     */
    HashSet<String> modelList;

    /**
     * Constructor
     * 
     * @param Name Name of the Instance.
     * @param Owner Operator instance that created this Instance.
     * @param terr TerrJavaRemote object that is this instance.
     * @param Version A string retrieved by calling "version" that is stored so it can be reported
     *          later without the overhead of a call to TERR.
     */
    TerrInstance(String Name, Terr Owner, TerrJavaRemote terr, String Version) {
      name = Name;
      owner = Owner;
      this.terr = terr;
      version = Version;
      inUse = false;
      needsRestart = false;
      loadModel = false;
      modelList = new HashSet<String>();
    }
  }

  /** Internal data keeping track of the TERR instances and their states. */
  public class TerrInstanceData implements SharedObject {
    /** The internal set of instances, contains the individual TERR instances and their states. */
    private Map<String, TerrInstance> instances;

    /** Logger for this class. */
    Logger logger;

    /**
     * Constructor for data about running instances of TERR.
     * 
     * @param logger the logger to use.
     */
    public TerrInstanceData(Logger logger) {
      // Registry of named TERR engines shared through the SharedObjectManager, so operators that
      // name the same instance share one engine. An instance serves one caller at a time:
      // getTerrInstance sets inUse and releaseTerrInstance clears it. The methods take no lock
      // themselves; the operator wraps acquire, release and model-list updates in synchronized
      // blocks on this object.
      instances = new HashMap<String, TerrInstance>();
      this.logger = logger;
    }

    /**
     * Add a new terr instance to the collection of instances.
     * 
     * @param Name name of the instance to add.
     * @param Owner the Terr object running the instance.
     * @param terrInstance the instance to add.
     * @param Version the version string returned from the instance.
     */
    public void addInstance(String Name, Terr Owner, TerrJavaRemote terrInstance, String Version) {
      // A second add under the same name replaces the earlier entry without stopping its engine.
      TerrInstance tmp = new TerrInstance(Name, Owner, terrInstance, Version);
      instances.put(Name, tmp);
    }

    /**
     * Delete a terr instance from the collection of instances.
     * 
     * @param Name name of the instance to delete.
     */
    public void deleteInstance(String Name) {
      // Stops the engine before dropping the entry. Stop errors are ignored so that a dead engine
      // can still be removed.
      TerrInstance tmp = instances.get(Name);
      if (tmp != null) {
        try {
          tmp.terr.stopEngine();
        } catch (Exception e) {
          // Do nothing
        }
      }
      instances.remove(Name);
    }

    /**
     * Determine if an instance has been added.
     * 
     * @param name instance name to check.
     * @return true of the instance exists, false otherwise.
     */
    public boolean existsTerrInstance(String name) {
      return instances.get(name) != null;
    }

    /**
     * Get an instance for use by an operator. The returned instance is now marked as in use.
     * 
     * @param Name the name of the instance to return,
     * @return The TerrJavaRemote object that represents this instance.
     */
    public TerrJavaRemote getTerrInstance(String Name) {
      // Returns null both for an unknown name and for an instance another caller holds. Callers
      // cannot tell the two apart and simply retry.
      TerrInstance tmp = instances.get(Name);

      if (tmp == null) {
        logger.debug("TERR: attempt to get non-existent TERR instance");
      } else if (tmp.inUse == true) {
        logger.debug("TERR: attempt to get in-use TERR instance");
      }
      if (tmp != null && tmp.inUse == false) {
        // The instance is really in use by this operator instance until
        // it is released.
        tmp.inUse = true;
        if (logger.isTraceEnabled()) {
          logger.trace("TERR: using instance " + Name);
        }
        return tmp.terr;
      }
      return null;
    }

    /**
     * Clear the in use flag on an instance. This allows other operators to use this TERR instance.
     * 
     * @param rem The TERR instance to clear for use.
     */
    public void releaseTerrInstance(TerrJavaRemote rem) {
      // Matches by object identity, not by name, so only the exact TerrJavaRemote handed out by
      // getTerrInstance is released. A handle that is not in the map is ignored.
      if (rem != null) {
        for (final Iterator<TerrInstance> iterator = this.instances.values().iterator(); iterator
            .hasNext();) {
          final TerrInstance entry = iterator.next();
          if (entry.terr == rem) {
            entry.inUse = false;
            return;
          }
        }
      } else {

        logger.debug("TERR: attempt to clear inuse on invalid terr instance");
      }
    }

    /**
     * Set the restart flag for a group of instances. This tells the TERR instance that it must be
     * restarted before it can be used again.
     * 
     * @param names an array of TERR instances names to restart.
     */
    public void requestRestarts(String[] names) {
      // Only sets flags. Each engine is stopped and started when it is next acquired for a tuple.
      // Unknown names are skipped.
      for (final String name : names) {
        final TerrInstance rem = instances.get(name);
        if (rem != null) {
          rem.needsRestart = true;
        }
      }
    }

    /**
     * Get the usage information of an instance.
     * 
     * @param Name the name of the instance.
     * @return the usage information about the instance.
     */
    public TerrInstance get(String Name) {
      return instances.get(Name);
    }

    /**
     * Get the operator instance that started this TERR instance.
     * 
     * @param Name the name of the TERR instance.
     * @return the operator instance that created this TERR instance, may be null during run.
     */
    public Terr getOwner(String Name) {
      TerrInstance tmp = instances.get(Name);

      if (tmp == null) {
        return null;
      }
      return tmp.owner;
    }

    /**
     * Get the version of a TERR instance. This is cached when the instance is started.
     * 
     * @param Name the TERR instance.
     * @return the version supplied by TERR.
     */
    public String getVersion(String Name) {
      TerrInstance tmp = instances.get(Name);
      if (tmp == null) {
        return "Unknown";
      }
      return tmp.version;
    }

    /**
     * Get the name of a TERR instance given the TERR object for that instance.
     * 
     * @param thing The TERR object to get the name from.
     * @return the name given the instance. All TERR instances must have names, if this string is
     *         empty there is a problem.
     */
    public String getName(TerrJavaRemote thing) {
      // Linear search by identity. Returns "" when the engine is not registered, and the flag
      // getters then treat "" as an unknown name and return false.
      for (TerrInstance rem : instances.values()) {
        if (thing == rem.terr) {
          return rem.name;
        }
      }
      return "";
    }

    /**
     * Get whether an instance needs to be restarted.
     * 
     * @param name the TERR instance to check.
     * @return true if the instance needs to be restarted.
     */
    public boolean getRestart(String name) {
      TerrInstance tmp = instances.get(name);
      if (tmp == null) {
        return false;
      }
      return tmp.needsRestart;
    }

    /**
     * Sets the restart flag for a single TERR instance.
     * 
     * @param name TERR instance to flag for restart.
     */
    public void setNeedRestart(String name) {
      TerrInstance tmp = instances.get(name);

      if (tmp != null) {
        tmp.needsRestart = true;
      }
    }

    /**
     * Clear the restart flag on a TERR instance.
     * 
     * @param name the TERR instance to clear the restart flag on.
     */
    public void clearRestart(String name) {
      TerrInstance tmp = instances.get(name);

      if (tmp != null) {
        tmp.needsRestart = false;
      }
    }

    /**
     * Add a model file to the list of model files to load.
     * 
     * @param name the TERR instances to apply models to.
     * @param models a hash set of models to apply to the TERR instance.
     */
    public void addLoadModels(String name, HashSet<String> models) {
      // The set is merged, so a model reported twice before the next use is loaded once.
      TerrInstance tmp = instances.get(name);

      if (tmp != null) {
        tmp.modelList.addAll(models);
        tmp.loadModel = true;
      }
    }

    /**
     * Add a model file to the list of model files to load.
     * 
     * @param name the TERR instance to apply the model to.
     * @param model the model file to add to the instance.
     */
    public void addLoadModels(String name, String model) {
      TerrInstance tmp = instances.get(name);

      if (tmp != null) {
        tmp.modelList.add(model);
        tmp.loadModel = true;
      }
    }

    /**
     * Retrieve a model list when loading is required for an instance.
     * 
     * @param name the TERR instance.
     * @return list of files to load.
     */
    public HashSet<String> getModelList(String name) {
      // Returns the live set, not a copy. clearLoadModel empties this same set, so callers copy it
      // first.
      TerrInstance tmp = instances.get(name);

      if (tmp != null) {
        return tmp.modelList;
      }
      return null;
    }

    /**
     * Query whether an instance needs to load models.
     * 
     * @param name the TERR instance name.
     * @return true if models should be loaded.
     */
    public boolean getLoadModel(String name) {
      TerrInstance tmp = instances.get(name);

      if (tmp == null) {
        return false;
      }
      return tmp.loadModel;
    }

    /**
     * Clear the flag for loading models in a TERR instance.
     * 
     * @param name the name of the TERR instance.
     */
    public void clearLoadModel(String name) {
      TerrInstance tmp = instances.get(name);

      if (tmp != null) {
        tmp.loadModel = false;
        tmp.modelList.clear();
      }
    }

    // ================== the maintenance operations ================//
    @Override
    public void startObject() throws StreamBaseException {}

    @Override
    public void suspendObject() throws StreamBaseException {}

    @Override
    public void shutdownObject() throws StreamBaseException {
      // Interrupts any running evaluation before stopping each engine. Errors from one engine are
      // ignored so the rest are still stopped. The entries stay in the map.
      TerrInstance terr;
      for (final Iterator<TerrInstance> iterator = this.instances.values().iterator(); iterator
          .hasNext();) {
        terr = iterator.next();
        if (terr != null && terr.terr != null) {
          try {
            if (terr.terr.isEngineRunning()) {
              terr.terr.interrupt();
              terr.terr.stopEngine();
            }
          } catch (Exception e) {
            // do nothing, just smother the error, this is the shutdown in
            // any case
          }
        }
      }
    }

    @Override
    public void resumeObject() throws StreamBaseException {}
  };

  /**
   * Runnable for the watch thread.
   */
  private static class MyWatcher implements Runnable {
    /** Actual file watcher. */
    private WatchService watcher;

    /** The script file to watch. */
    private Path watchedScript;

    /** The model file or directory to watch. */
    private Path watchedModel;

    private boolean modelDir;

    /** Used to signal the script has changed. */
    private boolean scriptChanged = true;

    /** Used to signal a change has occurred in a model file. */
    private boolean modelChanged = true;

    /** The list of files that have changed in watched directory. */
    private HashSet<String> changedFiles;

    /** Logger for this instance. */
    private Logger logger;

    private WatchKey scriptKey;

    private WatchKey modelKey;

    /**
     * Constructor
     * 
     * @param logger StreamBase logger for this instance.
     */
    public MyWatcher(Logger logger) {
      // Watches the parent directory of the script file, and either the parent directory of one
      // model file or a whole model directory. Changes are recorded as flags that the processing
      // thread reads. scriptChanged and modelChanged start out true, so the first reader reloads
      // the script and models whatever the events say.
      watchedScript = null;
      watchedModel = null;
      modelDir = false;
      scriptKey = null;
      modelKey = null;
      changedFiles = new HashSet<String>();
      this.logger = logger;
      watcher = null;
      try {
        // If no WatchService is available the watcher stays inert: every add method returns early
        // and run() exits at once.
        watcher = FileSystems.getDefault().newWatchService();
      } catch (IOException e) {
        this.logger.info("TERR: Could not get a file watcher, automatic reloading is disabled.");
      }
    }

    /**
     * Method that runs in another thread watching a directory or files associated with TERR models
     * or the script.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public void run() {
      // Runs on the FileWatcher thread until shutdown() interrupts it.
      while (true) {
        if (this.watcher == null) {
          return;
        }
        WatchKey watchKey;

        // wait for a key to be available
        try {
          // take() blocks until a registered directory has events. An interrupt ends the thread.
          watchKey = watcher.take();
          if (logger.isTraceEnabled()) {
            logger.trace("TERR: Detected directory change " + watchKey.toString());
          }
        } catch (InterruptedException | ClosedWatchServiceException ex) {
          return;
        }

        // process the key's events
        if (watchKey != null) {
          // Holds the watcher monitor, so getChangedModels and clearChangedModels, which are
          // synchronized, never see changedFiles mid-update.
          synchronized (this) {
            // Event contexts are bare file names relative to the watched directory, so the watched
            // paths are reduced to their file names for comparison.
            Path ws = watchedScript == null ? null : watchedScript.getFileName();
            Path wm = watchedModel == null ? null : watchedModel.getFileName();
            for (WatchEvent<?> event : watchKey.pollEvents()) {
              WatchEvent.Kind kind = event.kind();

              // OVERFLOW means events were lost and carries no file name. It is skipped, so the
              // lost changes are not seen.
              if (kind == StandardWatchEventKinds.OVERFLOW) {
                continue;
              }

              @SuppressWarnings("unchecked")
              WatchEvent<Path> ev = (WatchEvent<Path>) event;
              Path name = ev.context();

              // The script match is checked first. If the script and a single model share a file
              // name, only the script flag is set.
              if (ws != null && name.equals(ws)) {
                if (kind == StandardWatchEventKinds.ENTRY_CREATE
                    || kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                  this.scriptChanged = true;
                }
                continue;
              } else if (wm != null && name.equals(wm)) {
                if (kind == StandardWatchEventKinds.ENTRY_CREATE
                    || kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                  changedFiles.add(name.toString());
                  modelChanged = true;
                }
                continue;
              } else if (modelDir) {
                // In directory mode only names ending in .RData are recorded. Other files in the
                // directory are ignored.
                if (kind == StandardWatchEventKinds.ENTRY_CREATE
                    || kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                  String tmp = name.toString();
                  if (tmp.endsWith(RDATA_SUFFIX))

                  {
                    changedFiles.add(tmp);
                    modelChanged = true;
                  }
                }
                if (logger.isTraceEnabled()) {
                  logger.trace("Found a dir change: " + name + ", list: " + changedFiles);
                }
              }
            }
            // reset() must run after every take(), or this key stops delivering events for its
            // directory.
            watchKey.reset();
          }
        }
      }
    }

    /**
     * Add a script to watch.
     * 
     * @param file the File to watch.
     */
    public void addWatchScript(File file) {
      if (this.watcher == null) {
        return;
      }
      Path path = file.toPath();
      if (watchedScript == null || !watchedScript.equals(path)) {
        watchedScript = path;
        // Registering again only when the path changes avoids cancelling a live key for the same
        // file.
        WatchKey key = internalAdd(path, scriptKey);
        scriptKey = key;
      }
    }

    /**
     * Internal add that registers a directory with the watcher.
     * 
     * @param dir Directory to watch.
     * @param oldKey The key of a previous watch, cancelled if present.
     * @return the new watch key, or null if registering failed.
     */
    private WatchKey internalAddDir(Path dir, WatchKey oldKey) {
      // Cancelling the old key and draining its pending events keeps events from the previous
      // location from being reported after the switch.
      if (oldKey != null) {
        oldKey.cancel();
        oldKey.pollEvents();
        oldKey = null;
      }
      WatchKey key = null;
      Path realDir = dir.toAbsolutePath();
      try {
        key = realDir.register(this.watcher, StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_MODIFY);
      } catch (IOException ex) {
        // A failed registration is only logged. The null key means no events for this path, and
        // the change flags keep their last values.
        logger.info("TERR: exception when registering for directory changes: " + ex.toString());
      }
      return key;
    }

    /**
     * Internal add that registers the parent directory of a file with the watcher.
     * 
     * @param dir File name to watch.
     * @param oldKey The key of a previous watch, cancelled if present.
     * @return the new watch key, or null if registering failed.
     */
    private WatchKey internalAdd(Path dir, WatchKey oldKey) {
      if (oldKey != null) {
        oldKey.cancel();
        oldKey.pollEvents();
        oldKey = null;
      }
      WatchKey key = null;
      // Registers the file's parent directory, because a WatchService watches directories, not
      // single files.
      Path realDir = dir.getParent().toAbsolutePath();
      try {
        key = realDir.register(this.watcher, StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_MODIFY);
      } catch (IOException ex) {
        logger.info("Exception when registering for file changes " + ex.toString());
      }
      return key;
    }

    /**
     * Remove a file we are watching.
     */
    public void removeWatchScript() {
      if (watchedScript != null) {
        watchedScript = null;

        if (scriptKey != null) {
          scriptKey.cancel();
          scriptKey.pollEvents();
          scriptKey = null;
        }
      }
    }

    /**
     * Stop watching models.
     */
    public void removeWatchModel() {
      if (watchedModel != null) {
        watchedModel = null;

        if (modelKey != null) {
          modelKey.cancel();
          modelKey.pollEvents();
          modelKey = null;
        }
      }
    }

    /**
     * Add a single model for the watcher to watch.
     * 
     * @param file Model file to watch.
     */
    public void addWatchModel(File file) {
      if (this.watcher == null) {
        return;
      }
      // Switching to a single model file turns off the directory-wide .RData matching.
      modelDir = false;
      Path path = file.toPath();
      if (watchedModel == null || !watchedModel.equals(path)) {
        watchedModel = path;

        WatchKey key = internalAdd(path, modelKey);
        modelKey = key;
      }
    }

    /**
     * Adds a directory containing R models to be appended to the watcher.
     * 
     * @param dir directory containing R Data files to append to the TERR instances.
     */
    public void addWatchModelDirectory(File dir) {
      if (this.watcher == null) {
        return;
      }
      // A path that is not a directory is logged and ignored, leaving any earlier model watch in
      // place.
      if (!dir.isDirectory()) {
        logger.info("TERR: watching a directory that isn't a directory: " + dir.toString());
        return;
      }
      modelDir = true;
      Path path = dir.toPath();
      if (watchedModel == null || !watchedModel.equals(path)) {
        watchedModel = path;

        WatchKey key = internalAddDir(path, modelKey);
        modelKey = key;
      }
    }

    /**
     * Query method that returns whether the script has changed.
     * 
     * @return boolean true if the script has changed.
     */
    public boolean getScriptChanged() {
      return scriptChanged;
    }

    /**
     * Set whether the script has changed.
     * 
     * @param flag boolean flag set to true when the script changes.
     */
    public void setScriptChanged(boolean flag) {
      scriptChanged = flag;
    }

    /**
     * Get whether a model has changed.
     * 
     * @return true if 1 or more models has changed.
     */
    public boolean getModelChanged() {
      return modelChanged;
    }

    /**
     * Set the flag to indicate the model has changed.
     * 
     * @param flag true if the model has changed.
     */
    public void setModelChanged(boolean flag) {
      modelChanged = flag;
    }

    /**
     * Get which models have changed.
     * 
     * @return a hash set containing the names of models that have changed.
     */
    public synchronized HashSet<String> getChangedModels() {
      // Returns the live set. Callers copy it before calling clearChangedModels.
      return changedFiles;
    }

    /**
     * Clear the changed model list. This is done when the models are reloaded.
     */
    public synchronized void clearChangedModels() {
      changedFiles.clear();
    }

  }

  /**
   * Creates an instance of the operator, sets up general parameters and sets up the default
   * outschemas for the operator.
   */
  public Terr() {
    setPortHints(1, 1);
    setDisplayName(displayName);
    setShortDisplayName(shortDisplayName);
    setDisplayDescription("The TIBCO Enterprise Runtime for R operator allows StreamBase to use TIBCO's implementation of the R language to analyse and manipulate data.");

    this.setScriptSource(SourceEnum.FILE);
    this.setScriptData("");
    this.setDataIsDir(false);
    this.setWatchFiles(false);
    this.setUseSBJava(JavaSourceEnum.SB);
    this.setCustomSchema(null);
    this.setSendStatusTuples(true);
    this.setProcessingMode(ProcessingModeEnum.DYN);
    this.setEnableCommands(false);
    this.setEnablePassthrough(false);
    this.setEnableTelemetry(false);
    this.setUseSchema(SchemaSourceEnum.DEFAULT);

    this.setTerrCharset("UTF-8");

    usingTerrDefault = false;

    // The logger is created from the log level held at construction time.
    logger = AdapterUtil.getLogger(this, getLogLevel());

    // Created here, before any property setter that uses it can run, since setScriptModel calls
    // watcher.setModelChanged.
    watcher = new MyWatcher(logger);
    watchThread = null;
    statusPort = null;

    // Fixed shapes used to turn TERR results into tuples. Every value shape pairs a names list
    // with a values list, and byte values are carried as ints.
    factorSchema = new Schema(null, new Field("names", CompleteDataType.forStringList()),
        new Field("indexes", CompleteDataType.forIntList()), new Field("levels",
            CompleteDataType.forStringList()));

    doubleSchema = new Schema(null, new Field("names", CompleteDataType.forStringList()),
        new Field("values", CompleteDataType.forDoubleList()));

    integerSchema = new Schema(null, new Field("names", CompleteDataType.forStringList()),
        new Field("values", CompleteDataType.forIntList()));

    booleanSchema = new Schema(null, new Field("names", CompleteDataType.forStringList()),
        new Field("values", CompleteDataType.forBoolList()));

    stringSchema = new Schema(null, new Field("names", CompleteDataType.forStringList()),
        new Field("values", CompleteDataType.forStringList()));

    byteSchema = new Schema(null, new Field("names", CompleteDataType.forStringList()),
        new Field("values", CompleteDataType.forIntList()));

    // A data frame groups its columns by TERR type into one list per type. names holds the frame's
    // own names.
    dataFrameSchema = new Schema(null, new Field("names", CompleteDataType.forStringList()),
        new Field("integers", CompleteDataType.forList(CompleteDataType.forTuple(integerSchema))),
        new Field("doubles", CompleteDataType.forList(CompleteDataType.forTuple(doubleSchema))),
        new Field("logicals", CompleteDataType.forList(CompleteDataType.forTuple(booleanSchema))),
        new Field("factors", CompleteDataType.forList(CompleteDataType.forTuple(factorSchema))),
        new Field("strings", CompleteDataType.forList(CompleteDataType.forTuple(stringSchema))),
        new Field("bytes", CompleteDataType.forList(CompleteDataType.forTuple(byteSchema))));

    // Same shape as the data frame schema. A TERR list is flattened by element type in the same
    // way.
    listSchema = new Schema(null, new Field("names", CompleteDataType.forStringList()),
        new Field("integers", CompleteDataType.forList(CompleteDataType.forTuple(integerSchema))),
        new Field("doubles", CompleteDataType.forList(CompleteDataType.forTuple(doubleSchema))),
        new Field("logicals", CompleteDataType.forList(CompleteDataType.forTuple(booleanSchema))),
        new Field("factors", CompleteDataType.forList(CompleteDataType.forTuple(factorSchema))),
        new Field("strings", CompleteDataType.forList(CompleteDataType.forTuple(stringSchema))),
        new Field("bytes", CompleteDataType.forList(CompleteDataType.forTuple(byteSchema))));

    // The generic result tuple has one field per TERR type. createResultTuple fills only the field
    // that matches the result, so the rest stay null.
    dataOutputPortSchema = new Schema(null, new Field("double", CompleteDataType
        .forTuple(doubleSchema)), new Field("integer", CompleteDataType.forTuple(integerSchema)),
        new Field("boolean", CompleteDataType.forTuple(booleanSchema)), new Field("string",
            CompleteDataType.forTuple(stringSchema)), new Field("dataFrame", CompleteDataType
            .forTuple(dataFrameSchema)), new Field("byte", CompleteDataType.forTuple(byteSchema)),
        new Field("list", CompleteDataType.forTuple(listSchema)), new Field("factor",
            CompleteDataType.forTuple(factorSchema)));
  }

  @Override
  public Schema[] getProposedOutputSchemas(String displayName) {
    // Offers the eight result shapes as named schemas, each prefixed with the given name: "myOp"
    // gives "myOpoutFactorSchema".
    final Schema fs = new Schema(displayName + "outFactorSchema", factorSchema);
    final Schema is = new Schema(displayName + "outIntegerSchema", integerSchema);
    final Schema ds = new Schema(displayName + "outDoubleSchema", doubleSchema);
    final Schema bs = new Schema(displayName + "outBooleanSchema", booleanSchema);
    final Schema ss = new Schema(displayName + "outStringSchema", stringSchema);
    final Schema bys = new Schema(displayName + "outByteSchema", byteSchema);
    final Schema ls = new Schema(displayName + "outListSchema", listSchema);
    final Schema dfs = new Schema(displayName + "outDataFrameSchema", dataFrameSchema);
    return new Schema[] {fs, is, ds, bs, ss, bys, ls, dfs};
  }

  @Override
  public PortCounts getPortCounts() throws TypecheckException {
    // Port 1 in either direction exists only when its feature is on: the command input with
    // enableCommands and the status output with sendStatusTuples. The port number constants rely
    // on this layout.
    return new PortCounts(this.enableCommands == true ? 2 : 1, this.sendStatusTuples == true ? 2
        : 1);
  }

  /**
   * Check to see if all the parameters are proper. Sets up the output schemas and a few other
   * things.
   * 
   * @throws TypecheckException If the parameters are not all that the typecheck can be.
   */
  @Override
  public void typecheck() throws TypecheckException {
    // A custom schema must have at least one field. It is used as is, or with the input fields in
    // front when passthrough is on.
    if (useSchema == SchemaSourceEnum.CUSTOM) {
      if (customSchema == null || customSchema.getFieldCount() == 0) {
        throw new PropertyTypecheckException(this, "CustomSchema",
            "Custom schema cannot be empty if chosen.");
      }
      List<Field> inFields = null;
      // fullOutputSchema holds the combined schema, input fields first and custom fields after,
      // or the custom schema alone. This is the schema evaluateTERRScript later creates output
      // tuples from.
      fullOutputSchema = customSchema;
      if (this.enablePassthrough == true) {
        inFields =
            new ArrayList<Field>(customSchema.getFieldCount() + getInputSchema(DATA_INPUT_PORT_NUMBER).getFieldCount());
        inFields.addAll(Arrays.asList(getInputSchema(DATA_INPUT_PORT_NUMBER).getFields()));
        inFields.addAll(Arrays.asList(customSchema.getFields()));
        fullOutputSchema = new Schema(null, inFields);
      }
      setOutputSchema(DATA_OUTPUT_PORT_NUMBER, fullOutputSchema);
    } else {
      // The generic output is the optional input fields followed by a single terrResult tuple
      // holding every result shape.
      List<Field> inFields = null;
      if (enablePassthrough == true) {
        inFields = new ArrayList<Field>(getInputSchema(DATA_INPUT_PORT_NUMBER).getFieldCount() + 1);
        inFields.addAll(Arrays.asList(getInputSchema(DATA_INPUT_PORT_NUMBER).getFields()));
        inFields.add(new Field("terrResult", CompleteDataType.forTuple(dataOutputPortSchema)));
      } else {
        inFields = new ArrayList<Field>(1);
        inFields.add(new Field("terrResult", CompleteDataType.forTuple(dataOutputPortSchema)));
      }
      fullOutputSchema = new Schema(null, inFields);
      setOutputSchema(DATA_OUTPUT_PORT_NUMBER, fullOutputSchema);
    }
    if (sendStatusTuples == true) {
      // Status tuples go out on port 1 using the StatusPort schema.
      statusPort = new StatusPort(1, this, logger, null, false, true);
      setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema());
    }

    if (enableCommands == true) {
      Schema inputCmd = this.getInputSchema(COMMAND_INPUT_PORT_NUMBER);

      Field[] inCmd = inputCmd.getFields();
      boolean haveCmdField = false;

      int ii;
      for (ii = 0; ii < inCmd.length; ii++) {
        if (inCmd[ii].getName() == "command" && inCmd[ii].getDataType() == DataType.STRING) {
          haveCmdField = true;
          break;
        }
      }
    }
    // Validates the affinity list here so a bad processor id fails typecheck rather than engine
    // start.
    parseAffinity();
    // At least one instance name is required. A blank value fails here.
    if (whichTERRInstances.trim().isEmpty()) {
      throw new PropertyTypecheckException(this, "WhichTERRInstances",
          "A Terr instance name must be set.");
    }

    // Set the which TERR instance array;
    parseTerrInstances();

    // Only records which TERR is expected. The real lookup and checks run in getAndCheckTerrHome
    // at init.
    if (terrHome == null || terrHome.isEmpty()) {
      String terrTmp = System.getenv("TERR_HOME");
      if (terrTmp == null || terrTmp.trim().isEmpty()) {
        this.setTerrDefault("Using Developer Edition of TERR");
      }
    }
    // A model file that cannot be resolved as a resource fails typecheck. A directory of models is
    // not checked here.
    if (loadModel == true && dataIsDir == false) {
      try {
        getResourceFile(scriptModel);
      } catch (StreamBaseException e) {
        throw new PropertyTypecheckException(this, "ScriptModel", "The R data file " + scriptModel
            + " cannot be accessed");
      }
    }

    String errorScriptLoc = this.scriptSource == SourceEnum.FILE ? "ScriptLocation" : "ScriptData";

    // Reads the script now, from the file or the property, so the empty check and the dynamic
    // variable check both see the current text.
    setupScriptText();
    if (scriptText.isEmpty()) {
      throw new PropertyTypecheckException(this, errorScriptLoc,
          "The script location must contain a valid script.");
    }
    if (processingMode == ProcessingModeEnum.DYN) {
      // Parse dynamic script file to find variable names.

      List<String> scriptVars = parseScript();
      if (scriptVars != null && !scriptVars.isEmpty()) {

        int found = 0;
        // vars2 is the same list object as scriptVars, so names rewritten to the #"..." form here
        // are also the names compared with the input field names below. For $[unit price] the
        // comparison uses #"unit price".
        List<String> vars2 = scriptVars;
        for (int k = 0; k < vars2.size(); k++) {
          vars2.set(k, fieldReference(vars2.get(k)));
        }
        Schema sch = this.getInputSchema(DATA_INPUT_PORT_NUMBER);
        if (sch != null) {
          String[] fields = sch.getFieldNames();
          for (int i = 0; i < scriptVars.size(); i++) {
            for (int j = 0; j < fields.length; j++) {
              if (fields[j].equals(scriptVars.get(i))) {
                found++;
                break;
              }
            }
          }
          // Each distinct script variable must match an input field. parseScript has already
          // removed duplicates, so the count equals the list size only when every variable is
          // present.
          if (found != scriptVars.size()) {
            throw new PropertyTypecheckException(this, errorScriptLoc,
                "Mismatch in input schema and script variables.");
          }
        }
      }
    } else {
      // This is static processing so checking for a valid terrVars tuple.
      Schema sch = this.getInputSchema(DATA_INPUT_PORT_NUMBER);
      Schema sch2 = null;
      if (sch == null) {
        throw new TypecheckException("No input schema!");
      }
      // Static mode needs a tuple field named terrVars. Each of its fields becomes one TERR
      // variable of the same name.
      Field tester = null;
      try {
        tester = sch.getField("terrVars");
        if (tester.getDataType() != DataType.TUPLE) {
          throw new TypecheckException("TERR: terrVars must be a tuple");
        }
        sch2 = tester.getSchema();
      } catch (TupleException ex) {
        throw new TypecheckException("TERR: No field named terrVars present");
      }
      Schema.Field[] theFields = sch2.getFields();
      // Each terrVars field must take one of three shapes. It can be a plain scalar or list of
      // double, int, bool or string. It can be a tuple whose values field is a scalar or list of
      // those types. Or it can be a tuple whose values field is itself a tuple, which then needs a
      // string terrType naming the structure, such as dataFrame or list.
      for (Field aField : theFields) {
        boolean isArray;
        boolean isComplex;
        TerrData.Type dt = null;
        isArray = aField.getDataType() == DataType.LIST;
        isComplex = aField.getDataType() == DataType.TUPLE;
        if (isComplex) {
          Schema sc2 = aField.getSchema();
          if (!sc2.hasField("values")) {
            throw new TypecheckException("TERR: no values field in complex terr variable: "
                + aField.getName());
          }
          try {
            isArray = sc2.getField("values").getDataType() == DataType.LIST;
            isComplex = sc2.getField("values").getDataType() == DataType.TUPLE;
           } catch (Exception ex) {
             throw new TypecheckException("TERR: problem accessing values field: " +
                aField.getName(), ex);
          }
          if (isComplex) {
            if (!sc2.hasField("terrType")) {
              throw new TypecheckException("TERR: no terrType field found in "
                  + aField.getName());
            }
            boolean typeField = true;
            try {
              typeField = sc2.getField("terrType").getDataType() == DataType.STRING;
            } catch (Exception ex) {
              throw new TypecheckException("TERR: error accessing terrType field: " +
                  aField.getName(), ex);
            }
            if (!typeField) {
              throw new TypecheckException("TERR: terrType field must be a string: "
                  + aField.getName());
            }
            // This type only serves to pass the null check below. The structure's actual type is
            // taken from terrType at run time.
            dt = TerrData.Type.DOUBLE;
          } else {

            try {
              if (isArray) {
                dt = sbTypeToTerrType(sc2.getField("values").getElementType().getDataType());
              } else {
                dt = sbTypeToTerrType(sc2.getField("values").getDataType());
              }
            } catch (Exception ex) {
              throw new TypecheckException("TERR: unknown error getting terr type: "
                  + aField.getName());
            }

            if (dt == null) {
              throw new TypecheckException("TERR: invalid data type found: " + aField.getName());
            }
            if (dt == TerrData.Type.BYTE) {
              boolean byteOk = true;
              try {
                byteOk = sc2.getField("values").getDataType() == DataType.INT;
              } catch (Exception ex) {
                throw new TypecheckException("TERR: error accessing byte value field: " +
                    aField.getName(), ex);
              }
              if (!byteOk) {
                throw new TypecheckException(
                    "TERR: a terr byte must use int as it's StreamBase type: " + aField.getName());
              }
            }

          }
        } else {
          // Plain fields of any other type, such as long, timestamp or blob, map to no TERR type
          // and fail below.
          try {
            dt = getTerrDataType(aField, isArray);
          } catch (StreamBaseException ex) {
            throw new TypecheckException("TERR: problem parsing terrVars: " + aField.getName());
          }
        }
        if (dt == null) {
          throw new TypecheckException("TERR: invalid variable type found in input schema: "
              + aField.getName());
        }

      }
    }
  }

  /**
   * Find out where TERR is installed. This could be from an environment variable, a property or
   * using our internal installation.
   * 
   * @throws StreamBaseException if no usable TERR installation is found.
   */
  public void getAndCheckTerrHome() throws StreamBaseException {
    // Precedence is the TerrHome property, then TERR_HOME, then a terr directory under
    // streambase.home. Only the last path copies the location into terrHome. With TERR_HOME,
    // terrHome is left unset and startAnInstance reads the variable again.
    this.setTerrDefault("");
    isSBTerr = false;
    // Use the user selected location. If the user didn't select a location
    // use TERR_HOME, and if that isn't set either use the TERR installed
    // with StreamBase.
    if (this.terrHome == null || this.terrHome.isEmpty()) {
      String terrTmp = System.getenv("TERR_HOME");
      if (terrTmp == null || terrTmp.trim().isEmpty()) {
        usingTerrDefault = false;
        // If streambase.home is unset this builds the path "null/terr", which does not exist and
        // so fails the check below.
        terrTmp = System.getProperty("streambase.home");
        terrTmp = terrTmp + File.separator + "terr";
        File tter = new File(terrTmp);
        if (!(tter.exists() && tter.isDirectory())) {
          throw new StreamBaseException(
              "Property TerrHome must be set or the environment variable TERR_HOME must be set (no default installation found).");
        }
        try {
          this.terrHome = tter.getCanonicalPath();
        } catch (Exception e) {
          throw new StreamBaseException(
              "Property TerrHome must be set or the environment variable TERR_HOME must be set (no default installation found).");
        }
        isSBTerr = true;
      } else {
        File tter = new File(terrTmp);
        if (!(tter.exists() && tter.isDirectory())) {
          throw new StreamBaseException(
              "TerrHome not set and TERR_HOME is not a valid directory.");
        }
        this.setTerrDefault("TERR_HOME (" + terrTmp + ")");
      }
    } else {
      File dir = new File(this.terrHome);
      if (!dir.isDirectory()) {
        throw new StreamBaseException("Directory \"" + terrHome + "\" does not exist");
      }
      this.setTerrDefault("User supplied");
    }
    // A library/stattran directory under the installation is taken as a user installation. Without
    // it usingTerrDefault is set, which makes testTerrVersion log a not-for-production notice.
    String tmpStr = terrHome + File.separator + "library" + File.separator + "stattran";
    File testFile = new File(tmpStr);
    if (testFile.exists()) {
      this.setTerrDefault("User Installed (" + terrHome + ")");
    } else {
      usingTerrDefault = true;
      if (isSBTerr) {
        this.setTerrDefault("Developer Edition, not for production use (" + terrHome + ")");
      } else {
        this.setTerrDefault("User Installed (either Developer Edition or pre-4.1");
      }
    }
  }

  /**
   * Proposes input schemas, based on the script variables in dynamic mode or on example
   * "terrVars" tuples in static mode.
   * 
   * @param mainName initial schema name.
   * @return the proposed schema(s), or null if the script could not be parsed.
   */
  @Override
  public Schema[] getProposedInputSchemas(String mainName) {
    Schema[] retSchemas = null;
    // In dynamic mode every $[name] becomes a string field of that name.
    if (this.processingMode == ProcessingModeEnum.DYN) {
      setupScriptText();
      List<String> scriptVars;
      try {
        scriptVars = parseScript();
      } catch (PropertyTypecheckException e) {
        // The script could not be parsed, so there is nothing to propose.
        return null;
      }

      List<Field> fields = new ArrayList<Schema.Field>();
      for (int i = 0; i < scriptVars.size(); i++) {
        fields.add(new Field(scriptVars.get(i), CompleteDataType.forString()));
      }
      retSchemas = new Schema[] {new Schema(mainName, fields)};
    } else {
      // This is static processing so creating a schema for a terrVars
      // tuple
      Schema simpleSchema = null;
      // Static mode offers four example terrVars layouts: a plain double list, a double with names
      // and terrType, a two-column data frame, and a factor whose levels are a string structure.
      Schema enhancedSchema = null;
      Schema dataFrameSchema = null;
      Schema factorSchema = null;

      // Simple type
      Schema myString = new Schema(null, new Field("names", CompleteDataType.forStringList()),
          new Field("values", CompleteDataType.forStringList()), new Field("terrType",
              CompleteDataType.forString()));

      Schema myDouble = new Schema(null, new Field("names", CompleteDataType.forStringList()),
          new Field("values", CompleteDataType.forDoubleList()), new Field("terrType",
              CompleteDataType.forString()));

      Schema myFactor = new Schema(null, new Field("names", CompleteDataType.forStringList()),
          new Field("values", CompleteDataType.forIntList()), new Field("levels",
              CompleteDataType.forTuple(myString)));

      Schema myDataFrame = new Schema(null, new Field("names", CompleteDataType.forStringList()),
          new Field("values", CompleteDataType.forTuple(new Schema(null, new Field("column1",
              CompleteDataType.forTuple(myDouble)), new Field("column2", CompleteDataType
              .forTuple(myDouble))))), new Field("terrType", CompleteDataType.forString()));

      simpleSchema =
          new Schema(null, new Field("myDouble", CompleteDataType.forDoubleList()));
      enhancedSchema =
          new Schema(null, new Field("myDouble", CompleteDataType.forTuple(myDouble)));

      dataFrameSchema =
          new Schema(null, new Field("myDataFrame", CompleteDataType.forTuple(myDataFrame)));

      factorSchema = new Schema(null, new Field("myFactor", CompleteDataType.forTuple(myFactor)));

      retSchemas =
          new Schema[] {
              new Schema(mainName + "inSimple", new Field("terrVars", CompleteDataType
                  .forTuple(simpleSchema))),
              new Schema(mainName + "inEnhanced", new Field("terrVars", CompleteDataType
                  .forTuple(enhancedSchema))),
              new Schema(mainName + "inDataFrame", new Field("terrVars", CompleteDataType
                  .forTuple(dataFrameSchema))),
              new Schema(mainName + "inFactor", new Field("terrVars", CompleteDataType
                  .forTuple(factorSchema)))};
    }
    return retSchemas;
  }

  /**
   * Splits on commas and trims, so "a, b" gives [a, b]. An empty entry, as in "a,,b", stays as "".
   */
  private void parseTerrInstances() {
    this.whichTERRInstancesArray = this.whichTERRInstances.split(",");
    for (int i = 0; i < this.whichTERRInstancesArray.length; i++) {
      this.whichTERRInstancesArray[i] = this.whichTERRInstancesArray[i].trim();
    }
  }

  /**
   * The first operator to get here creates and registers the registry. Later ones receive the same
   * object, which is how operators naming the same instance share one engine.
   */
  private void setupSharedInstance() throws StreamBaseException {
    if (this.mgr == null) {
      this.mgr = this.getRuntimeEnvironment().getSharedObjectManager();
    }
    this.terrInstances = (TerrInstanceData) this.mgr.getSharedObject(TERR_INSTANCE_KEY);
    if (this.terrInstances == null) {
      this.terrInstances = new TerrInstanceData(this.logger);
      this.mgr.registerSharedObject(TERR_INSTANCE_KEY, this.terrInstances);
    }
  }

  /**
   * Initializes the TERR engines and starts up the watchers if they are selected.
   * 
   * @throws StreamBaseException if a start up error is encountered.
   * 
   */
  @Override
  public void init() throws StreamBaseException {
    super.init();
    setupSharedInstance();
    usingTerrDefault = false;

    // Resolves terrHome before any engine is started, since startAnInstance passes it to the
    // engine.
    getAndCheckTerrHome();

    // The watch thread is started only when watching is on and a WatchService was obtained.
    // Without one, file changes are never seen.
    if (watchFiles == true && watcher.watcher != null) {
      if (loadModel == true && dataIsDir == false && scriptModel != null && !scriptModel.isEmpty()) {
        addModelWatcher();
      } else if (loadModel == true && dataIsDir == true && modelDirectory != null
          && !modelDirectory.isEmpty()) {
        addModelWatcher();
      }
      if (scriptSource == SourceEnum.FILE && !scriptLocation.isEmpty()) {
        addScriptWatcher();
      }
      // Startup the watcher thread, we have at least one thing being
      // watched.
      watchThread = new Thread(watcher, "FileWatcher");
      watchThread.start();
    }

    if (this.enablePassthrough == true) {
      // The copier maps input port 0 onto output port 0, whose schema has the input fields first
      // (see typecheck).
      this.tupleCopier = new TupleCopier(this.getInputSchema(DATA_INPUT_PORT_NUMBER), this.getOutputSchema(DATA_OUTPUT_PORT_NUMBER), false);
    }

    // Initialize all the TERR instances needed by the operator. Check if
    // it is running or not and if it exists.
    TerrJavaRemote rem;
    // For each configured name, an existing idle entry is only checked and released at once. If
    // none is registered, or it stays in use for every retry, a new engine is started and
    // addInstance replaces any entry under that name.
    for (final String name : this.whichTERRInstancesArray) {
      rem = this.getTerrInstanceToUse(name, false);
      if (rem == null) {
        this.startTerrInstance(rem, name);
      } else {
        // Just clear the InUse Flag.
        this.releaseTerrInstanceToUse(rem);
      }
    }
  }

  /**
   * Parses a list such as "0,2,3" into [0, 2, 3]. Every id must lie in 0 to
   * availableProcessors()-1, so on an 8-way machine 8 is rejected. Entries are not trimmed, so "0,
   * 2" throws NumberFormatException from Integer.parseInt rather than a typecheck error.
   */
  private void parseAffinity() throws PropertyTypecheckException {
    // Get CPU affinity.
    if (processorAffinity != null && !processorAffinity.isEmpty()) {
      final int numProcs = Runtime.getRuntime().availableProcessors();
      final String[] str = processorAffinity.split(",");
      final int[] temp = new int[str.length];
      int ii;
      int err = 0;
      for (ii = 0; ii < str.length; ii++) {
        temp[ii] = Integer.parseInt(str[ii]);
        if (temp[ii] < 0 || temp[ii] >= numProcs) {
          err++;
        }
      }
      if (err > 0) {
        throw new PropertyTypecheckException(this, "ProcessorAffinity", String.format(
            "Invalid processor in affinity: %s", processorAffinity));
      }
      affinity = temp;
    }
  }

  /**
   * Loads scriptText for this tuple. A file script is cached in scriptFileMemory and read again
   * only when the cache is empty or the watcher reports a change; the flag is cleared right after
   * the read. A read error yields "", which callers reject as an empty script, and the next tuple
   * tries again.
   */
  private void setupScriptText() {
    if (scriptSource == SourceEnum.FILE) {
      // Reread the file into memory if it's empty, or the script has
      // changed
      if (scriptFileMemory == null || scriptFileMemory.isEmpty()
          || (watcher != null && watcher.getScriptChanged() == true)) {
        scriptFileMemory = readScriptFile(scriptLocation);
        if (watcher != null) {
          watcher.setScriptChanged(false);
        }
      }
      scriptText = scriptFileMemory;
    } else {
      scriptText = scriptData;
    }
  }

  /**
   * Parses a script file looking for dynamic variables => $[VarName]. VarName can be anything
   * between the [ and ], spaces count. No check is done on the var name against any existing
   * variables.
   * 
   * @return A list of var names found or an empty list.
   * @throws PropertyTypecheckException If the variable syntax is invalid.
   */
  private List<String> parseScript() throws PropertyTypecheckException {
    ArrayList<String> result = new ArrayList<String>();
    if (scriptText.isEmpty()) {
      return result;
    }
    int next = 0;
    int end = 0;
    int find = 0;
    String source;
    if (scriptSource == SourceEnum.FILE) {
      source = "ScriptLocation";
    } else {
      source = "ScriptData";
    }
    // Scans left to right for "$[" and takes everything up to the next "]" as a name, spaces
    // included. For "y <- $[a] * $[b c] + $[a]" the result is [a, b c]: a repeated name is kept
    // once, in first-seen order.
    while (true) {
      // Find something that looks like this: $[VarName]
      find = scriptText.indexOf("$[", next);
      if (find == -1) {
        return result;
      }
      next = find + 2;
      end = scriptText.indexOf("]", next);
      // An opening "$[" with no "]" anywhere after it fails typecheck instead of being left in the
      // script.
      if (end == -1) {
        throw new PropertyTypecheckException(this, source, "Invalid variable definition in script.");
      }
      String candidate = scriptText.substring(next, end);
      // $[] is rejected because an empty name could never match an input field.
      if (candidate.isEmpty()) {
        throw new PropertyTypecheckException(this, source,
            "Invalid empty variable definition in script.");
      }
      if (!result.contains(candidate)) {
        result.add(candidate);
      }
      next = ++next;
    }
  }

  /**
   * Builds the text sent to TERR for one tuple by replacing every occurrence of each $[name] with
   * that field's value written as R source. With vars [price, sym] and a tuple price=2.5, sym=abc,
   * "f($[price], $[sym])" becomes "f(2.5, "abc")".
   */
  private String updateScript(List<String> vars, Tuple inTuple) throws StreamBaseException {
    if (scriptText.isEmpty()) {
      throw new StreamBaseException("Terr: No script to execute.");
    }
    String updatedScript = scriptText;
    // Walk the vars found in the input tuple replacing the values as we
    // go.
    Schema sch = inTuple.getSchema();
    for (int i = 0; i < vars.size(); i++) {
      String value = getTupleEntryAsString(inTuple, vars.get(i), sch);
      // Pattern.quote keeps the "$" and "[" of the marker from being read as regex syntax, and
      // quoteReplacement keeps a "$" or "\" inside the value from being read as a group reference.
      // Without both, a value such as "$5" or a path with backslashes would corrupt the script or
      // throw.
      String templ = Pattern.quote("$[" + vars.get(i) + "]");
      updatedScript = updatedScript.replaceAll(templ, Matcher.quoteReplacement(value));
    }
    return updatedScript;
  }

  private String getScript() throws StreamBaseException {
    if (scriptText.isEmpty()) {
      throw new StreamBaseException("Terr: no script to execute.");
    }
    return scriptText;
  }

  /**
   * The name under which a script's $[name] marker finds its input field: the name itself when it
   * is only letters, digits and underscores, else the #"..." quoted form.
   */
  private static String fieldReference(String name) {
    return StringUtils.isAlphanumeric(name.replace("_", "")) ? name : "#\"" + name + "\"";
  }

  /**
   * Writes one input field as R source text using the converters registry. Names that are not
   * purely letters, digits and underscores are looked up in the #"..." quoted form, so the marker
   * $[unit price] reads the field #"unit price".
   */
  private String getTupleEntryAsString(Tuple tup, String name, Schema sch) throws TupleException {
    String result = "";

    name = fieldReference(name);
    Field field = sch.getField(name);
    CompleteDataType dt = field.getCompleteDataType();

    ReplacementFieldFormatter fmt =
        converters.get(dt.getDataType());
    try {
      result = fmt.format(tup.getField(name), dt.getElementType());
    } catch (StreamBaseException e) {
      // If the formatter fails, string and string-list fields fall back to an empty R string
      // literal and every other type to NA, so the substituted script still parses.
      if (dt.equalTypes(CompleteDataType.forString())
          || dt.equalTypes(CompleteDataType.forStringList())) {
        result = "\"\"";
      } else {

        result = "NA";
      }
    }

    return result;
  }

  /**
   * Escapes a file name so it can be used inside an R string literal.
   * 
   * @param in The file name to clean.
   * @return the converted filename.
   */
  private String cleanFile(String in) {
    // escapeJava doubles backslashes and escapes quotes, so C:\m\a.RData becomes C:\\m\\a.RData
    // inside load("...").
    return StringEscapeUtils.escapeJava(in);
  }

  /**
   * Load a R data file.
   * @param rem the TERR instance to load the models in to. 
   * 
   * @throws StreamBaseException If model file cannot be loaded.
   */
  private void loadModel(TerrJavaRemote rem) throws StreamBaseException {
    // Loads the configured models into a freshly started or restarted engine. In directory mode
    // every .RData file directly in the directory is loaded, subdirectories are skipped, and the
    // order is whatever listFiles returns, which is unspecified. In file mode, a reply other than
    // Success fails with TERR's last error message. In both modes the watcher's model flag is
    // cleared at the end. This also drops a pending change notice that the processing path would
    // otherwise pass on to the other instances.
    String retStr = null;
    String modelPath = null;
    if (loadModel == true) {
      if (this.dataIsDir == true) {
        if (modelDirectory != null && modelDirectory.length() != 0) {
          File modelFileDir = getResourceFile(modelDirectory);
          for (File aFile : modelFileDir.listFiles()) {
            if (aFile.isDirectory() == true) {
              continue;
            }
            if (aFile.exists() == false) {
              continue;
            }
            if (aFile.getName().endsWith(RDATA_SUFFIX) == true) {
              try {
                modelPath = aFile.getCanonicalPath();
              } catch (IOException e2) {
                throw new StreamBaseException("TERR: could not get cannoical path of a modle file "
                    + e2.toString());
              }
              String loadModelString = String.format(loadModelTemplate, cleanFile(modelPath));
              try {
                retStr = rem.evaluateInteractive(loadModelString);
              } catch (Exception e) {
                throw new StreamBaseException("TERR: could not load model file: " + modelPath);
              }
            }
          }
        }
      } else {
        if (!scriptModel.isEmpty()) {
          File realFile = getResourceFile(scriptModel);
          try {
            modelPath = realFile.getCanonicalPath();
          } catch (IOException e1) {
            throw new StreamBaseException("Could not get canonical path of model file "
                + e1.toString());
          }

          String loadModelString = String.format(loadModelTemplate, cleanFile(modelPath));
          try {
            retStr = rem.evaluateInteractive(loadModelString);
          } catch (Exception e) {
            throw new StreamBaseException(String.format("Could not load model %s", scriptModel), e);
          }
          if (retStr != null && !retStr.isEmpty()) {
            logger.info("TERR Model model load(" + scriptModel + ") returned " + retStr);
            if (!retStr.equalsIgnoreCase("Success")) {
              String fullError = rem.getLastErrorMessage();
              throw new StreamBaseException(String.format("Terr could not load model %s: %s",
                  scriptModel, fullError));
            }
          }
        }
      }
    }
    if (this.watcher != null) {
      watcher.setModelChanged(false);
    }
  }

  /**
   * Loads one changed model reported by the watcher. In directory mode, path is a bare file name
   * resolved against the canonical model directory. Otherwise the ScriptModel resource is loaded.
   */
  private void loadModel(TerrJavaRemote rem, String path) throws StreamBaseException {
    String retStr = null;
    String modelPath = null;
    String loadModelString;
    // The load string depends if we are dealing with a directory of
    // models or a single model file.
    if (this.dataIsDir == true) {
      File dataDir = getResourceFile(modelDirectory);
      String pathStr = null;
      try {
        pathStr = dataDir.getCanonicalPath();
      } catch (IOException exx) {
        throw new StreamBaseException("TERR: could not get model path: " + path);
      }
      pathStr = pathStr + File.separator;
      pathStr = pathStr + path;
      loadModelString = String.format(loadModelTemplate, cleanFile(pathStr));
    } else {
      File realFile = getResourceFile(scriptModel);
      try {
        modelPath = realFile.getCanonicalPath();
      } catch (IOException e1) {
        throw new StreamBaseException("Could not get canonical path of model file "
            + e1.toString());
      }
      loadModelString = String.format(loadModelTemplate, cleanFile(modelPath));
    }
    try {
      retStr = rem.evaluateInteractive(loadModelString);
    } catch (Exception e) {
      throw new StreamBaseException(String.format("Could not load model %s", scriptModel), e);
    }
    if (retStr != null && !retStr.isEmpty()) {
      logger.trace("TERR Model model load(" + scriptModel + ") returned " + retStr);
      if (!retStr.equalsIgnoreCase("Success")) {
        String fullError = rem.getLastErrorMessage();
        throw new StreamBaseException(String
            .format("Terr could not load model %s: %s", loadModelString, fullError));
      }
    }

  }

  /**
   * Read an R script file.
   * 
   * @param fileName Path of file to read.
   * @return The R Script file.
   */
  private String readScriptFile(String fileName) {
    // try to read the file, it will be loaded into memory and parsed
    BufferedReader reader;
    // Each line is stored with the platform line separator, so the text always ends with one. Any
    // access or read error is logged and "" returned instead of thrown.
    String line;
    String sep = System.getProperty("line.separator");

    if (Util.isEmpty(fileName)) {
      logger.error("Script file will not be read, the script " + fileName + " is empty.");
      return "";
    }

    StringBuilder sb = new StringBuilder();
    sb.setLength(0);
    try {
      // Only canonical charset names are keys in this map, so an alias gives null.
      Charset cs = Charset.availableCharsets().get(terrCharset);

      File inFile;
      inFile = getResourceFile(fileName);

      reader = Files.newBufferedReader(inFile.toPath(), cs);
      line = null;
    } catch (StreamBaseException | IOException e) {
      logger.error(String.format("Problem accessing the script File '%s' ", fileName), e);
      return "";
    }

    try {
      while ((line = reader.readLine()) != null) {
        sb.append(line);
        sb.append(sep);
      }
      reader.close();
    } catch (IOException e) {
      logger.error(String.format("Problem reading script file '%s' ", fileName), e);
      Util.close(reader);
      return "";
    }

    return sb.toString();
  }

  /**
   * Method called when shutting down StreamBase.
   */
  @Override
  public void shutdown() {
    // Interrupting the watch thread ends its blocking take(). The engines are stopped by the
    // shared registry's shutdownObject, not here.
    if (this.watchThread != null) {
      watchThread.interrupt();
    }
    if (watcher != null) {
      Util.close(watcher.watcher);
    }
  }

  private void notifyAllInstancesModelChanged(HashSet<String> theFiles) {
    // Put out that we know about the models that need to be loaded.
    // Try and make it as atomic a possible.

    synchronized (this.terrInstances) {
      // Only this operator's configured instances are flagged. Each loads the files when it is
      // next acquired.
      for (final String name : this.whichTERRInstancesArray) {
        this.terrInstances.addLoadModels(name, theFiles);
      }
    }
  }

  /**
   * This is called when a tuple arrives at the operator. The script is then executed.
   * 
   * @throws StreamBaseException Something was wrong with the TERR environment.
   */
  @Override
  public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
    if (tuple == null) {
      if (logger.isTraceEnabled()) {
        logger.trace("Null tuple in input");
      }
      return;
    }
    if (inputPort == DATA_INPUT_PORT_NUMBER) {
      // Telemetry is gathered only when it can be reported, that is, when status tuples are also
      // on.
      if (this.enableTelemetry == true && sendStatusTuples == true) {
        telStart = System.nanoTime();
      }
      try {
        // Reads the script again when the watcher flags a change, so an edited file applies from
        // the next tuple on.
        setupScriptText();
      } catch (Exception e) {
        logger.info("Error accessing script.");
        throw new StreamBaseException("Error accessing script:", e);
      }
      if (scriptText.isEmpty()) {
        throw new StreamBaseException("Terr: No script to execute");
      }
      if (this.processingMode == ProcessingModeEnum.DYN) {
        processDynamicTuple(tuple);
      } else if (this.processingMode == ProcessingModeEnum.STAT) {
        processStaticTuple(tuple);
      }
      if (this.enableTelemetry == true && sendStatusTuples == true) {
        sendTelemetry();
      }
    } else if (inputPort == COMMAND_INPUT_PORT_NUMBER) {
      // Port 1 exists only when commands are enabled (see getPortCounts).
      processCommandTuple(tuple);
    }
  }

  private void sendTelemetry() throws StreamBaseException {
    long tsend = System.nanoTime();
    // All figures are System.nanoTime differences in nanoseconds. With telStart at 1000 and
    // telConvertIn at 4000, "Input converted" reads 3000. The parse, create and send figures are
    // only set by static-mode variable conversion.
    String timeString =
        "Overall: "
            + (tsend - telStart)
            + ", Input converted: "
            + (telConvertIn - telStart)
            + "(parse: "
            + telFindType
            + ", create: "
            + telConvertOther
            + ", send to TERR: "
            + telConvertCreate
            + "), TERR script processing: "
            + (telTerr - telConvertIn)
            + ", Output retrieved and converted to tuple: "
            + (telConvertOut - telTerr)
            + ", Tuples sent: " + (tsend - telConvertOut);
    sendStatusTuple("Telemetry", "Timings", timeString, null);
  }

  private void processCommandTuple(Tuple tuple) throws StreamBaseException {
    String cmd = "";
    try {
      // A missing or unreadable command field leaves cmd empty, which is reported as an invalid
      // command.
      cmd = tuple.getString("command");
    } catch (Exception e) {
      // just ignore it, if there isn't a field, that's ok
    }
    // Only "reset", in any letter case, is understood.
    if (cmd.compareToIgnoreCase("reset") == 0) {
      this.resetTerrInstance();
    } else if (sendStatusTuples == true) {
      sendStatusTuple("Error", "Command", "Invalid command: " + cmd, null);
    } else {
      logger.warn("TERR: Invalid command: " + cmd);
    }
  }

  /**
   * Flags this operator's instances for restart. Each one is stopped, started and given its
   * configured models when it is next acquired.
   */
  private void resetTerrInstance() {
    synchronized (this.terrInstances) {
      ((TerrInstanceData) mgr.getSharedObject(TERR_INSTANCE_KEY))
          .requestRestarts(whichTERRInstancesArray);
    }
  }

  private void processStaticTuple(Tuple tuple) throws StreamBaseException {
    String scriptToUse = getScript();
    TerrJavaRemote rem = null;

    // Takes the first free instance in configured order, waiting up to the retry limit.
    rem = this.getTerrInstanceToUse(whichTERRInstancesArray);
    if (rem != null) {
      // Got a TERR instance, update the vars and run the TERR script,
      // releasing the instance if an error occurs.
      try {
        TerrInstanceData myData =
            (TerrInstanceData) mgr.getSharedObject(TERR_INSTANCE_KEY);
        String instanceName = myData.getName(rem);
        // A pending reset is honoured here, before variables are set, so the variables go into the
        // new engine together with the reloaded models.
        if (myData.getRestart(instanceName)) {
          try {
            if (logger.isTraceEnabled()) {
              logger.trace("TERR: restarting terr instance " + instanceName);
            }
            rem.stopEngine();
            rem.startEngine();
          } catch (Exception ex) {
            throw new StreamBaseException("TERR: Error restarting TERR instance", ex);
          }
          myData.clearRestart(instanceName);
          loadModel(rem);
        }
        // Sets each terrVars field as a TERR variable before the script runs.
        updateTERRVariables(rem, tuple);
        // If watched models have changed, signal all instances that they
        // need to reload them.
        boolean needToLoad;
        // Changes seen by the watcher are copied out and cleared first, then queued on every
        // instance of this operator. This engine and the others each reload them once, on their
        // own next use.
        if (watcher != null && watcher.getModelChanged() == true) {
          HashSet<String> theFiles = new HashSet<>();
          synchronized (watcher) {
            theFiles.addAll(watcher.getChangedModels());
            watcher.clearChangedModels();
            watcher.setModelChanged(false);
          }

          notifyAllInstancesModelChanged(theFiles);
        }
        HashSet<String> models = new HashSet<>();
        needToLoad = false;
        // Copy and clear happen under the registry lock. A change queued by another thread at the
        // same moment is either taken now or left for the next use, never lost between the copy
        // and the clear.
        synchronized (this.terrInstances) {
          if (myData.getLoadModel(instanceName) == true) {
            models.addAll(myData.getModelList(instanceName));
            myData.clearLoadModel(instanceName);
            needToLoad = true;
          }
        }
        if (needToLoad == true) {
          for (String aModel : models) {
            this.loadModel(rem, aModel);
          }
        }
        if (this.enableTelemetry == true) {
          this.telConvertIn = System.nanoTime();
        }
      } catch (Exception e) {
        // Any failure before evaluation releases the instance so it is not left marked in use.
        this.releaseTerrInstanceToUse(rem);
        throw e;
      }

      // evaluateTERRScript releases the instance itself on every path, success or failure.
      evaluateTERRScript(tuple, scriptToUse, rem);
    } else {
      logger.info("TERR: could not get a terr instance!");
      throw new StreamBaseException("TERR: Could not find a TERR instance to use");
    }
  }

  /**
   * For a list field the element type decides, so list(double) maps to DOUBLE.
   */
  private TerrData.Type getTerrDataType(Field fld, boolean isArray) throws StreamBaseException {
    TerrData.Type dt = null;
    DataType temp = null;
    if (isArray) {
      temp = fld.getElementType().getDataType();
    } else {
      temp = fld.getDataType();
    }
    dt = sbTypeToTerrType(temp);
    if (dt == null) {
      throw new StreamBaseException("Invalid non TERR data type in input");
    }
    return dt;
  }

  /**
   * Only double, int, bool and string have TERR equivalents. Every other type, including LIST and
   * TUPLE, gives null. BYTE is never produced here, so bytes need an explicit terrType.
   */
  private TerrData.Type sbTypeToTerrType(DataType val) {
    TerrData.Type dt = null;
    switch (val) {
      case DOUBLE:
        dt = TerrData.Type.DOUBLE;
        break;
      case INT:
        dt = TerrData.Type.INTEGER;
        break;
      case BOOL:
        dt = TerrData.Type.LOGICAL;
        break;
      case STRING:
        dt = TerrData.Type.STRING;
        break;
      default:
        break;
    }
    return dt;
  }

  /**
   * Matching is exact and case-sensitive. "Double" or an unknown name gives null.
   */
  private TerrData.Type stringToTerrType(String terrType) {
    TerrData.Type dt = null;
    if (terrType.equals("double")) {
      dt = TerrData.Type.DOUBLE;
    } else if (terrType.equals("integer")) {
      dt = TerrData.Type.INTEGER;
    } else if (terrType.equals("logical")) {
      dt = TerrData.Type.LOGICAL;
    } else if (terrType.equals("string")) {
      dt = TerrData.Type.STRING;
    } else if (terrType.equals("list")) {
      dt = TerrData.Type.LIST;
    } else if (terrType.equals("byte")) {
      dt = TerrData.Type.BYTE;
    } else if (terrType.equals("dataFrame")) {
      dt = TerrData.Type.DATAFRAME;
    } else if (terrType.equals("factor")) {
      dt = TerrData.Type.FACTOR;
    }
    return dt;
  }

  /**
   * Combines the row's terrType string with the type implied by the values field. When both are
   * set they must agree. "byte" instead requires int values, since bytes travel as ints. With
   * tuple-typed values, dt2 is null and terrType alone decides, which is how data frames and lists
   * are named.
   */
  private TerrData.Type getComplexTerrType(Field fld, Tuple tuple) throws StreamBaseException {
    TerrData.Type dt = null;
    TerrData.Type dt2 = null;
    Schema schema = fld.getSchema();
    if (schema.hasField("terrType") && tuple.isNull("terrType") != true) {
      dt = stringToTerrType(tuple.getString("terrType"));
    }
    if (schema.hasField("values")) {
      dt2 = sbTypeToTerrType(schema.getField("values").getDataType());
    }

    if (dt != TerrData.Type.BYTE) {
      if (dt != null && dt2 != null && dt != dt2) {
        throw new StreamBaseException("TERR: object type and terrType do not match: " + dt + ", "
            + dt2);
      }
    } else {
      if (dt2 != TerrData.Type.INTEGER) {
        throw new StreamBaseException("TERR: input for TERR BYTE must be an integer");
      }
    }
    return dt != null ? dt : dt2;
  }

  /**
   * Like getComplexTerrType but for list-valued structures: the element type of values is used,
   * and a levels field forces FACTOR whatever terrType says.
   */
  private TerrData.Type getComplexTerrArrayType(Field fld, Tuple tuple) throws StreamBaseException {
    TerrData.Type dt = null;
    TerrData.Type dt2 = null;
    Schema schema = fld.getSchema();
    if (schema.hasField("terrType") && tuple.isNull("terrType") != true) {
      dt = stringToTerrType(tuple.getString("terrType"));
    }
    if (schema.hasField("levels")) {
      dt = TerrData.Type.FACTOR;
    } else if (schema.hasField("values")) {
      DataType dd = schema.getField("values").getDataType();
      if (dd == DataType.LIST) {
        dt2 = sbTypeToTerrType(schema.getField("values").getElementType().getDataType());
      } else {
        dt2 = sbTypeToTerrType(dd);
      }
    }
    if (dt != TerrData.Type.BYTE) {
      if (dt2 != null && dt != null && dt != dt2) {
        throw new StreamBaseException("TERR: object type and terrType do not match: " + dt + ", "
            + dt2);
      }
    } else {
      if (dt2 != TerrData.Type.INTEGER) {
        throw new StreamBaseException("TERR: input for TERR BYTE must be an integer");
      }
    }

    return dt != null ? dt : dt2;
  }

  /**
   * Accepts names as a list of strings or a single string. An empty list, a null or an empty
   * string gives null, and the TERR value is then built without names. Any other type fails.
   */
  private String[] getNamesArray(Tuple tuple, String varName) throws StreamBaseException {
    String[] names = null;
    // 2 cases, list or non list
    if (tuple.getSchema().getField("names").getDataType() == DataType.LIST) {
      List<?> nms = null;
      if (tuple.getSchema().getField("names").getElementType() == CompleteDataType.forString()) {
        nms = tuple.getList("names");
        if (nms.size() > 0) {
          names = new String[nms.size()];
          for (int i = 0; i < nms.size(); i++) {
            names[i] = (String) nms.get(i);
          }
        }
      }
    } else {
      if (tuple.getSchema().getField("names").getDataType() == DataType.STRING) {
        String nm = null;
        if (tuple.isNull("names") != true) {
          nm = tuple.getString("names");
        }
        if (nm != null && nm.length() > 0) {
          names = new String[1];
          names[0] = nm;
        }
      } else {
        throw new StreamBaseException("TERR: invalid type for names entry of " + varName);
      }
    }
    return names;
  }

  /**
   * Bytes travel as StreamBase ints and are narrowed with a cast that keeps the low 8 bits: 200
   * becomes -56 and 300 becomes 44. Nulls become 0, so they cannot be told apart from a real zero.
   */
  private TerrByte updateByte(String name, Tuple tuple, boolean isArray, boolean hasNames)
      throws StreamBaseException {
    TerrByte var = null;
    byte data[] = null;
    String[] names = null;

    tuple = tuple.getTuple(name);
    if (hasNames) {
      names = getNamesArray(tuple, name);
    }
    if (isArray) {
      if (tuple.getSchema().getField("values").getElementType() != CompleteDataType.forInt()) {
        throw new StreamBaseException("TERR: Invalid data type for byte, must be int: " + name);
      }
      List<?> ints = tuple.getList("values");
      data = new byte[ints.size()];
      for (int i = 0; i < ints.size(); i++) {
        Object dd = ints.get(i);
        if (dd == null) {
          data[i] = 0;
        } else {
          data[i] = (byte) ((Integer) dd).intValue();
        }
      }
    } else {
      if (tuple.getSchema().getField("values").getDataType() != DataType.INT) {
        throw new StreamBaseException("TERR: invalid data type for byte, must be int: " + name);
      }
      data = new byte[1];
      if (tuple.isNull("values")) {
        data[0] = 0;
      } else {
        data[0] = (byte) tuple.getInt("values");
      }
    }
    if (names == null) {
      var = new TerrByte(data);
    } else {
      var = new TerrByte(names, data);
    }
    return var;
  }

  /**
   * Each field of the values tuple becomes one column, converted by the same rules as a top-level
   * terrVars field, so columns can themselves be named or typed structures. Column order follows
   * the field order of the values tuple.
   */
  private TerrDataFrame updateDataFrame(String name, Tuple tuple, boolean isArray, boolean hasNames)
      throws StreamBaseException {
    String[] names = null;
    TerrDataFrame var = null;
    TerrData[] values = null;
    Tuple valTuple = null;

    Schema valSchema = null;
    TerrData theVariable = null;
    String curName = null;

    if (isArray) {
      throw new StreamBaseException("TERR: cannot have an array of DataFrame: " + name);
    }
    tuple = tuple.getTuple(name);
    if (tuple.getSchema().getField("values").getDataType() != DataType.TUPLE) {
      throw new StreamBaseException("TERR: DataFrame values must be a TUPLE");
    }
    valSchema = tuple.getTuple("values").getSchema();

    values = new TerrData[valSchema.getFieldCount()];
    valTuple = tuple.getTuple("values");
    // The data frame is basically a list of variables in the
    // values tuple.
    for (int i = 0; i < valSchema.getFieldCount(); i++) {
      curName = valSchema.getField(i).getName();
      theVariable = updateTERRVariablesInternal(valTuple, valSchema, i, theVariable, curName);
      values[i] = theVariable;
    }
    // Now we got the values, figure out the names and what the final
    // value is.
    if (hasNames) {
      names = getNamesArray(tuple, name);
    }
    if (isArray) {
      throw new StreamBaseException("TERR: cannot have a vector of DataFrames" + name);
    } else {
      var = new TerrDataFrame(names, values);
    }
    return var;
  }

  /**
   * isComplex chooses between a plain field and a structure with names and values. Nulls, whether
   * scalar or in a list, become TerrDouble.NA.
   */
  private TerrDouble updateDouble(String name, Tuple tuple, boolean isComplex, boolean isArray,
      boolean hasNames) throws StreamBaseException {
    TerrDouble var = null;
    double data[] = null;
    String[] names = null;

    if (isComplex == false) {
      if (isArray == false) {
        data = new double[1];
        if (tuple.isNull(name)) {
          data[0] = TerrDouble.NA;
        } else {
          data[0] = tuple.getDouble(name);
        }
      } else {
        List<?> dbl = tuple.getList(name);
        data = new double[dbl.size()];
        for (int i = 0; i < dbl.size(); i++) {
          Object tmp = dbl.get(i);
          if (tmp == null) {
            data[i] = TerrDouble.NA;
          } else {
            data[i] = (Double) tmp;
          }
        }
      }
    } else {
      tuple = tuple.getTuple(name);
      if (hasNames) {
        names = getNamesArray(tuple, name);
      }
      if (isArray == false) {
        data = new double[1];
        if (tuple.isNull("values")) {
          data[0] = TerrDouble.NA;
        } else {
          data[0] = tuple.getDouble("values");
        }
      } else {
        List<?> dbl = tuple.getList("values");
        data = new double[dbl.size()];
        for (int i = 0; i < dbl.size(); i++) {
          Object dd = dbl.get(i);
          if (dd == null) {
            data[i] = TerrDouble.NA;
          } else {
            data[i] = (Double) dd;
          }
        }
      }
    }
    if (names == null) {
      var = new TerrDouble(data);
    } else {
      var = new TerrDouble(names, data);
    }
    return var;
  }

  /**
   * values holds the integer codes, either scalar or list. Null codes in a list become
   * Integer.MIN_VALUE, the same value used for null integers. levels is optional and must resolve
   * to strings. It may be a plain string, a string list, or a string structure with its own names.
   */
  private TerrFactor updateFactor(String name, Tuple tuple, boolean isArray, boolean hasNames)
      throws StreamBaseException {
    TerrFactor var = null;
    int data[] = null;
    TerrString level = null;
    String[] names = null;
    Schema tSchema = null;

    tuple = tuple.getTuple(name);
    tSchema = tuple.getSchema();
    if (hasNames) {
      names = getNamesArray(tuple, name);
    }
    if (tSchema.hasField("values") != true) {
      throw new StreamBaseException("TERR: Factor must have a values entry: " + name);
    }

    if (tSchema.getField("values").getDataType() == DataType.LIST) {
      if (tSchema.getField("values").getCompleteDataType().getElementType() != CompleteDataType
          .forInt()) {
        throw new StreamBaseException("TERR: factor values must be integers: " + name);
      }
      List<?> intList = tuple.getList("values");
      data = new int[intList.size()];
      for (int i = 0; i < intList.size(); i++) {
        Object tmp = intList.get(i);
        if (tmp == null) {
          data[i] = Integer.MIN_VALUE;
        } else {
          data[i] = (Integer) tmp;
        }
      }
    } else {
      if (tSchema.getField("values").getDataType() != DataType.INT) {
        throw new StreamBaseException("TERR: factor values must be integers: " + name);
      }
      data = new int[1];
      data[0] = tuple.getInt("values");
    }
    if (tSchema.hasField("levels")) {
      // Get the levels field, the levels field can be complex or simple,
      // if its complex we must look at the values field to figure out if
      // it is an array or a single value.
      boolean strComplex = tSchema.getField("levels").getDataType() == DataType.TUPLE;
      boolean strArray;
      boolean strNames;
      if (strComplex) {
        try {
          strArray = tSchema.getField("levels").getNestedField("values")
              .getDataType() == DataType.LIST;
        } catch (TupleException ex) {
          throw new StreamBaseException("TERR: cannot access levels field: " + name);
        }
        strNames = tSchema.getField("levels").getSchema().hasField("names");
      } else {
        strArray = tSchema.getField("levels").getDataType() == DataType.LIST;
        strNames = false;
      }

      TerrData.Type dt;
      if (strArray && strComplex) {
        dt = getComplexTerrArrayType(tSchema.getField("levels"), tuple.getTuple("levels"));
      } else if (strComplex) {
        dt = getComplexTerrType(tSchema.getField("levels"), tuple.getTuple("levels"));
      } else {
        dt = getTerrDataType(tSchema.getField("levels"), strArray);
      }

      if (dt != TerrData.Type.STRING) {
        throw new StreamBaseException("TERR: invalid data type for levels in " + name);
      }
      level = updateString("levels", tuple, strComplex, strArray, strNames);
    }
    if (names == null) {
      var = new TerrFactor(data, level);
    } else {
      var = new TerrFactor(names, data, level);
    }
    return var;
  }

  /**
   * Nulls, whether scalar or in a list, become Integer.MIN_VALUE.
   */
  private TerrInteger updateInteger(String name, Tuple tuple, boolean isComplex, boolean isArray,
      boolean hasNames) throws StreamBaseException {
    TerrInteger var = null;
    int data[] = null;
    String[] names = null;

    if (isComplex == false) {
      if (isArray == false) {
        data = new int[1];
        if (tuple.isNull(name)) {
          data[0] = Integer.MIN_VALUE;
        } else {
          data[0] = tuple.getInt(name);
        }
      } else {
        List<?> dbl = tuple.getList(name);
        data = new int[dbl.size()];
        for (int i = 0; i < dbl.size(); i++) {
          Object tmp = dbl.get(i);
          if (tmp == null) {
            data[i] = Integer.MIN_VALUE;
          } else {
            data[i] = (Integer) tmp;
          }
        }
      }
    } else {
      tuple = tuple.getTuple(name);
      if (hasNames) {
        names = getNamesArray(tuple, name);
      }
      if (isArray == false) {
        data = new int[1];
        if (tuple.isNull("values")) {
          data[0] = Integer.MIN_VALUE;
        } else {
          data[0] = tuple.getInt("values");
        }
      } else {
        List<?> dbl = tuple.getList("values");
        data = new int[dbl.size()];
        for (int i = 0; i < dbl.size(); i++) {
          Object dd = dbl.get(i);
          if (dd == null) {
            data[i] = Integer.MIN_VALUE;
          } else {
            data[i] = (Integer) dd;
          }
        }
      }
    }
    if (names == null) {
      var = new TerrInteger(data);
    } else {
      var = new TerrInteger(names, data);
    }
    return var;
  }

  /**
   * Encodes true as 1, false as 0 and null as -1. [true, null, false] goes over as [1, -1, 0].
   */
  private TerrLogical updateLogical(String name, Tuple tuple, boolean isComplex, boolean isArray,
      boolean hasNames) throws StreamBaseException {
    TerrLogical var = null;
    byte data[] = null;
    String[] names = null;

    if (isComplex == false) {
      if (isArray == false) {
        data = new byte[1];
        if (tuple.isNull(name)) {
          data[0] = -1;
        } else {
          data[0] = tuple.getBoolean(name) ? (byte) 1 : (byte) 0;
        }
      } else {
        List<?> dbl = tuple.getList(name);
        data = new byte[dbl.size()];
        for (int i = 0; i < dbl.size(); i++) {
          Object tmp = dbl.get(i);
          if (tmp == null) {
            data[i] = -1;
          } else {
            data[i] = (Boolean) tmp ? (byte) 1 : (byte) 0;
          }
        }
      }
    } else {
      tuple = tuple.getTuple(name);
      if (hasNames) {
        names = getNamesArray(tuple, name);
      }
      if (isArray == false) {
        data = new byte[1];
        if (tuple.isNull("values")) {
          data[0] = -1;
        } else {
          data[0] = tuple.getBoolean("values") ? (byte) 1 : (byte) 0;
        }
      } else {
        List<?> dbl = tuple.getList("values");
        data = new byte[dbl.size()];
        for (int i = 0; i < dbl.size(); i++) {
          Object dd = dbl.get(i);
          if (dd == null) {
            data[i] = -1;
          } else {
            data[i] = (Boolean) dd ? (byte) 1 : (byte) 0;
          }
        }
      }
    }
    if (names == null) {
      var = new TerrLogical(data);
    } else {
      var = new TerrLogical(names, data);
    }
    return var;
  }

  /**
   * Nulls become empty strings, not NA, so a null and "" arrive the same in TERR.
   */
  private TerrString updateString(String name, Tuple tuple, boolean isComplex, boolean isArray,
      boolean hasNames) throws StreamBaseException {
    TerrString var = null;
    String data[] = null;
    String[] names = null;

    if (isComplex == false) {
      if (isArray == false) {
        data = new String[1];
        if (tuple.isNull(name)) {
          data[0] = "";
        } else {
          data[0] = tuple.getString(name);
        }
      } else {
        List<?> dbl = tuple.getList(name);
        data = new String[dbl.size()];
        for (int i = 0; i < dbl.size(); i++) {
          Object tmp = dbl.get(i);
          if (tmp == null) {
            data[i] = "";
          } else {
            data[i] = (String) tmp;
          }
        }
      }
    } else {
      tuple = tuple.getTuple(name);
      if (hasNames) {
        names = getNamesArray(tuple, name);
      }
      if (isArray == false) {
        data = new String[1];
        if (tuple.isNull("values")) {
          data[0] = "";
        } else {
          data[0] = tuple.getString("values");
        }
      } else {
        List<?> dbl = tuple.getList("values");
        data = new String[dbl.size()];
        for (int i = 0; i < dbl.size(); i++) {
          Object dd = dbl.get(i);
          if (dd == null) {
            data[i] = "";
          } else {
            data[i] = (String) dd;
          }
        }
      }
    }
    if (names == null) {
      var = new TerrString(data);
    } else {
      var = new TerrString(names, data);
    }
    return var;
  }

  /**
   * Built like a data frame: each field of the values tuple becomes one list element, converted
   * recursively.
   */
  private TerrList updateList(String name, Tuple tuple, boolean isArray, boolean hasNames)
      throws StreamBaseException {
    TerrList var = null;
    String[] names = null;
    TerrData[] values = null;
    Schema valSchema = null;
    Tuple valTuple = null;
    String curName = null;

    TerrData theVariable = null;

    if (isArray) {
      throw new StreamBaseException("TERR: cannot have a vector of TerrList " + name);
    }
    tuple = tuple.getTuple(name);
    if (tuple.getSchema().getField("values").getDataType() != DataType.TUPLE) {
      throw new StreamBaseException("TERR: values field of TerrList must be a tuple: " + name);
    }
    valTuple = tuple.getTuple("values");
    valSchema = valTuple.getSchema();
    values = new TerrData[valSchema.getFieldCount()];

    for (int i = 0; i < valSchema.getFieldCount(); i++) {
      curName = valSchema.getField(i).getName();
      theVariable = updateTERRVariablesInternal(valTuple, valSchema, i, theVariable, curName);
      values[i] = theVariable;
    }
    if (hasNames) {
      names = getNamesArray(tuple, name);
    }
    if (isArray) {
      throw new StreamBaseException("TERR: cannot have a vector of DataFrames" + name);
    } else {
      var = new TerrList(names, values);
    }
    return var;
  }

  private void updateTERRVariables(TerrJavaRemote rem, Tuple tuple) throws StreamBaseException {
    // A null terrVars sets no variables for this tuple.
    if (tuple.isNull("terrVars")) {
      return;
    }
    Tuple terrVars = tuple.getTuple("terrVars");
    Schema terrVarsSchema = terrVars.getSchema();
    long timeInFindStart = 0;
    long timeCreateVar = 0;
    long timeSendVar = 0;
    // The three telemetry sums cover one tuple, so they are zeroed first.
    telFindType = 0;
    telConvertOther = 0;
    telConvertCreate = 0;
    for (int i = 0; i < terrVarsSchema.getFieldCount(); i++) {
      TerrData theVariable = null;
      String curName = null;
      if (enableTelemetry) {
        timeInFindStart = System.nanoTime();
      }
      if (enableTelemetry) {
        telFindType += System.nanoTime() - timeInFindStart;
      }
      if (enableTelemetry) {
        timeCreateVar = System.nanoTime();
      }
      theVariable = null;
      curName = terrVarsSchema.getField(i).getName();
      theVariable = updateTERRVariablesInternal(terrVars, terrVarsSchema, i, theVariable, curName);
      if (enableTelemetry) {
        telConvertOther += System.nanoTime() - timeCreateVar;
      }
      if (theVariable != null) {
        if (enableTelemetry) {
          timeSendVar = System.nanoTime();
        }

        try {
          // The R variable name is the terrVars field name, so a field x is visible to the script
          // as x.
          rem.setVariable(curName, theVariable);
        } catch (Exception ex) {
          throw new StreamBaseException("TERR: Error setting variable: " + curName, ex);
        }
        if (enableTelemetry) {
          telConvertCreate += System.nanoTime() - timeSendVar;
        }
      }
    }
  }

  /**
   * Converts field fieldNum of terrVars into a TERR value. For a structure, isArray follows
   * whether its values field is a list, and hasNames whether it has a names field. Plain fields
   * never carry names. If the type has no converter, theVariable is returned unchanged.
   */
  private TerrData updateTERRVariablesInternal(Tuple terrVars, Schema terrVarsSchema, int fieldNum, TerrData theVariable,
      String curName)
      throws TupleException, StreamBaseException, NullValueException {

      boolean isComplex;
      boolean isArray;
     boolean hasNames;
     TerrData.Type dt;

    TerrData o = theVariable;
    // Lists and complex can be arrays so check for them.
    isComplex = terrVarsSchema.getField(fieldNum).getDataType() == DataType.TUPLE;
    if (isComplex) {
      isArray = terrVarsSchema.getField(fieldNum).getNestedField("values")
          .getDataType() == DataType.LIST;
      hasNames = terrVarsSchema.getField(fieldNum).getSchema().hasField("names");
    } else {
      isArray = terrVarsSchema.getField(fieldNum).getDataType() == DataType.LIST;
      hasNames = false;
    }

    if (isArray && isComplex) {
      dt = getComplexTerrArrayType(terrVarsSchema.getField(fieldNum), terrVars.getTuple(fieldNum));
    } else if (isComplex) {
      dt = getComplexTerrType(terrVarsSchema.getField(fieldNum), terrVars.getTuple(fieldNum));
    } else {
      dt = getTerrDataType(terrVarsSchema.getField(fieldNum), isArray);
    }
    if (dt == null) {
      throw new StreamBaseException("No terrType found for " + curName);
    }
    // call a helper function
    switch (dt) {
      case DOUBLE:
        o = this.updateDouble(curName, terrVars, isComplex, isArray, hasNames);
        break;
      case LOGICAL:
        o = this.updateLogical(curName, terrVars, isComplex, isArray, hasNames);
        break;
      case INTEGER:
        o = this.updateInteger(curName, terrVars, isComplex, isArray, hasNames);
        break;
      case STRING:
        o = this.updateString(curName, terrVars, isComplex, isArray, hasNames);
        break;
      case DATAFRAME:
        o = this.updateDataFrame(curName, terrVars, isArray, hasNames);
        break;
      case BYTE:
        o = this.updateByte(curName, terrVars, isArray, hasNames);
        break;
      case LIST:
        o = this.updateList(curName, terrVars, isArray, hasNames);
        break;
      case FACTOR:
        o = this.updateFactor(curName, terrVars, isArray, hasNames);
        break;
      default:
        break;
    }
    return o;

  }

  /**
   * The script is parsed and substituted before an instance is taken, so substitution errors never
   * hold an engine.
   */
  private void processDynamicTuple(Tuple tuple) throws StreamBaseException {
    List<String> vars = parseScript();
    String scriptToUse = updateScript(vars, tuple);

    TerrJavaRemote rem = null;

    rem = this.getTerrInstanceToUse(whichTERRInstancesArray);
    if (rem != null) {
      // Got a TERR instance, run the TERR script, releasing the instance
      // if an error occurs.
      try {
        TerrInstanceData myData =
            (TerrInstanceData) mgr.getSharedObject(TERR_INSTANCE_KEY);

        String instanceName = myData.getName(rem);
        if (myData.getRestart(instanceName)) {
          try {
            if (logger.isTraceEnabled()) {
              logger.info("TERR: restarting terr instance " + instanceName);
            }
            rem.stopEngine();
            rem.startEngine();
          } catch (Exception ex) {
            throw new StreamBaseException("TERR: Error restarting TERR instance", ex);
          }
          myData.clearRestart(instanceName);
          loadModel(rem);
        }
        boolean needToLoad;
        if (watcher != null && watcher.getModelChanged() == true) {
          HashSet<String> theFiles = new HashSet<>();
          synchronized (watcher) {
            theFiles.addAll(watcher.getChangedModels());
            watcher.clearChangedModels();
            watcher.setModelChanged(false);
          }
          notifyAllInstancesModelChanged(theFiles);
        }

        HashSet<String> models = new HashSet<>();
        needToLoad = false;
        synchronized (this.terrInstances) {
          if (myData.getLoadModel(instanceName) == true) {
            models.addAll(myData.getModelList(instanceName));
            myData.clearLoadModel(instanceName);
            needToLoad = true;
          }
        }
        if (needToLoad == true) {
          for (String aModel : models) {
            this.loadModel(rem, aModel);
          }
        }
        if (this.enableTelemetry == true) {
          this.telConvertIn = System.nanoTime();
        }

      } catch (Exception e) {
        this.releaseTerrInstanceToUse(rem);
        throw e;
      }
      // Communicate with TERR instances
      evaluateTERRScript(tuple, scriptToUse, rem);
    } else {
      logger.info("TERR: could not get a terr instance!");
      throw new StreamBaseException("TERR: Could not find a TERR instance to use.");
    }
  }

  /**
   * Runs the script, then releases the instance as soon as the engine is no longer needed, before
   * the output is built and sent, so the engine is free while downstream operators run. rem is set
   * to null after each release so the catch block below does not release it a second time.
   */
  private void evaluateTERRScript(Tuple tuple, String scriptToUse, TerrJavaRemote rem)
      throws TupleException, StreamBaseException {
    String result = "";
    TerrData terrResult = null;
    try {
      result = rem.evaluateInteractive(scriptToUse);
      if (this.enableTelemetry == true) {
        this.telTerr = System.nanoTime();
      }
      // The engine answers with the string Success. Anything else counts as failure, and the text
      // from getLastErrorMessage is what gets reported and thrown.
      if (result.equalsIgnoreCase("Success") == false) {
        String evalError = rem.getLastErrorMessage();

        this.releaseTerrInstanceToUse(rem);
        rem = null;
        if (this.sendStatusTuples == true) {
          sendStatusTuple("Status", "Script Execute", result,
              result.equalsIgnoreCase("Success") ? null : evalError);
        }
        if (logger.isTraceEnabled()) {
          logger.trace("Terr execution error: " + evalError);
        }

        throw new StreamBaseException("TERR: execution error " + evalError);
      }
      // Only get the last variable if it's needed.
      if (resultVarName != null && !resultVarName.isEmpty()) {
        // The result variable is read while the instance is still held. Only then is the instance
        // released.
        terrResult = rem.getVariable(resultVarName);

        releaseTerrInstanceToUse(rem);
        rem = null;

        // A configured result name that the script did not create is an error, not an empty
        // output.
        if (terrResult == null) {
          if (logger.isDebugEnabled()) {
            logger.debug("Terr result was NULL, " + resultVarName + "does not exist");
          }
          throw new StreamBaseException("TERR result was null: " + resultVarName);
        } else {
          if (logger.isTraceEnabled()) {
            logger.trace("Terr result was " + terrResult.toString());
          }
        }
      } else {
        releaseTerrInstanceToUse(rem);
        rem = null;
      }
      if (terrResult != null) {

        Tuple resultTuple = this.createResultTuple(terrResult);
        Tuple outTuple = null;
        // Set the output tuple to have the result and pass through
        // other fields if needed.

        if (this.useSchema == SchemaSourceEnum.CUSTOM) {
          // With a custom schema that has no terrResult field, only the field named after the
          // result's type is filled, when that field exists: a double result goes to "double", a
          // string result to "string", and so on. A result type with no matching field leaves only
          // the passthrough values. With a terrResult field in the custom schema, no result field
          // is set here.
          outTuple = fullOutputSchema.createTuple();

          if (this.enablePassthrough == true) {
            this.tupleCopier.copyTuple(tuple, outTuple);
          }

          // Generic Custom, no terrResult Field
          if (customSchema.hasField("terrResult") == false) {
            try {
              switch (terrResult.getType()) {
                case DOUBLE:
                  if (customSchema.hasField("double")) {
                    outTuple.setTuple("double", resultTuple.getTuple("double"));
                  }

                  break;
                case LOGICAL:
                  if (customSchema.hasField("logical")) {
                    outTuple.setTuple("logical", resultTuple.getTuple("boolean"));
                  }
                  break;
                case INTEGER:
                  if (customSchema.hasField("integer")) {
                    outTuple.setTuple("integer", resultTuple.getTuple("integer"));
                  }
                  break;
                case STRING:
                  if (customSchema.hasField("string")) {
                    outTuple.setTuple("string", resultTuple.getTuple("string"));
                  }
                  break;
                case DATAFRAME:
                  if (customSchema.hasField("dataFrame")) {
                    outTuple.setTuple("dataFrame", resultTuple.getTuple("dataFrame"));
                  }
                  break;
                case BYTE:
                  if (customSchema.hasField("byte")) {
                    outTuple.setTuple("byte", resultTuple.getTuple("byte"));
                  }
                  break;
                case LIST:
                  if (customSchema.hasField("list")) {
                    outTuple.setTuple("list", resultTuple.getTuple("list"));
                  }
                  break;
                case FACTOR:
                  if (customSchema.hasField("factor")) {
                    outTuple.setTuple("factor", resultTuple.getTuple("factor"));
                  }
                  break;
                default:
                  break;
              }
            } catch (Exception e) {
              logger.info("TERR: bad conversion", e);
              throw new StreamBaseException("TERR: bad output conversion.", e);
            }
          }
        } else {
          // The generic output carries the whole result tuple in the single terrResult field.
          outTuple = fullOutputSchema.createTuple();
          if (this.enablePassthrough == true) {
            this.tupleCopier.copyTuple(tuple, outTuple);
          }
          outTuple.setField("terrResult", resultTuple);
        }
        if (this.enableTelemetry == true) {
          this.telConvertOut = System.nanoTime();
        }
        sendOutput(DATA_OUTPUT_PORT_NUMBER, outTuple);
      } else {
        // When no result variable is configured, an empty output tuple is still sent so each input
        // produces one output. A status note follows.
        Tuple resultTuple = null;
        if (this.useSchema == SchemaSourceEnum.CUSTOM) {
          resultTuple = fullOutputSchema.createTuple();
        } else {
          resultTuple = fullOutputSchema.createTuple();
        }

        sendOutput(DATA_OUTPUT_PORT_NUMBER, resultTuple);

        if (sendStatusTuples == true) {
          sendStatusTuple("Status", "Script Execute",
              "No result set by script, is " + resultVarName + " correct?", null);
        }
      }
    } catch (Exception e) {
      // Every failure, including the execution error thrown above, is wrapped once more as an
      // engine execution error, and the full script is logged at info level.
      if (rem != null) {
        this.releaseTerrInstanceToUse(rem);
        rem = null;
      }
      logger.error("TERR engine errror " + e.toString());
      logger.info("TERR engine error script:\r\n" + scriptToUse);
      throw new StreamBaseException("TERR: engine execution error.", e);
    }
  }

  /**
   * Needs statusPort, which typecheck creates only when status tuples are enabled.
   */
  private void sendStatusTuple(String typ, String action, String msg, Object obj)
      throws TupleException, StreamBaseException {
    Tuple statusTuple = statusPort.getSchema().createTuple();
    statusTuple.setField("Type", typ);
    statusTuple.setField("Action", action);
    statusTuple.setField("Message", msg);
    // Object is left null when no detail is given.
    if (obj != null) {
      statusTuple.setField("Object", obj);
    }

    this.sendOutput(STATUS_OUTPUT_PORT_NUMBER, statusTuple);

  }

  /**
   * indexes carries the TERR integer codes and levels carries the level strings.
   */
  private Tuple createFactor(TerrFactor fact, List<String> names) throws TupleException {
    Tuple factor = factorSchema.createTuple();
    int i;
    List<Integer> li = new ArrayList<>();
    for (i = 0; i < fact.getLength(); i++) {
      li.add(fact.data[i]);
    }
    List<String> ls = Arrays.asList(fact.levels.data);
    factor.setField("levels", ls);
    factor.setField("names", names);
    factor.setField("indexes", li);
    return factor;
  }

  /**
   * Columns are sorted into one list per type, in frame order within each type. names keeps the
   * frame's own order, so a name's position does not give its column's position in a typed list. A
   * type with no columns leaves its list null. Nested data frames and lists are dropped with an
   * info message.
   */
  private Tuple createDataFrame(TerrDataFrame frame, List<String> names) throws TupleException {
    Tuple df = null;

    df = dataFrameSchema.createTuple();
    df.setField("names", names);
    List<Tuple> slist = null;
    List<Tuple> llist = null;
    List<Tuple> ilist = null;
    List<Tuple> dlist = null;
    List<Tuple> blist = null;
    List<Tuple> flist = null;
    List<String> names2 = null;
    for (TerrData terr : frame.data) {
      if (terr.names != null && terr.names.length > 0) {
        names2 = new ArrayList<>(Arrays.asList(terr.names));
      } else {
        names2 = null;
      }
      switch (terr.getType()) {
        case DOUBLE:
          if (dlist == null) {
            dlist = new ArrayList<>();
          }
          dlist.add(this.createDouble((TerrDouble) terr, names2));
          break;
        case LOGICAL:
          if (llist == null) {
            llist = new ArrayList<>();
          }
          llist.add(this.createLogical((TerrLogical) terr, names2));
          break;
        case INTEGER:
          if (ilist == null) {
            ilist = new ArrayList<>();
          }
          ilist.add(this.createInteger((TerrInteger) terr, names2));
          break;
        case STRING:
          if (slist == null) {
            slist = new ArrayList<>();
          }
          slist.add(this.createString((TerrString) terr, names2));
          break;
        case DATAFRAME:
          if (logger.isInfoEnabled()) {
            logger.info("Terr dataFrame: embedded dataFrame not allowed in dataFrame output");
          }
          break;
        case BYTE:
          if (blist == null) {
            blist = new ArrayList<>();
          }
          blist.add(this.createByte((TerrByte) terr, names2));
          break;
        case LIST:
          if (logger.isInfoEnabled()) {
            logger.info("Terr dataFrame: embedded list not allowed in dataFrame");
          }
          break;
        case FACTOR:
          if (flist == null) {
            flist = new ArrayList<>();
          }
          flist.add(this.createFactor((TerrFactor) terr, names2));
          break;
        default:
          break;
      }
    }
    df.setField("strings", slist);
    df.setField("logicals", llist);
    df.setField("integers", ilist);
    df.setField("doubles", dlist);
    df.setField("bytes", blist);
    df.setField("factors", flist);
    return df;
  }

  private Tuple createDouble(TerrDouble val, List<String> names) throws TupleException {
    Tuple doubleTuple = doubleSchema.createTuple();
    List<Double> ld = new ArrayList<>();
    for (int i = 0; i < val.getLength(); i++) {
      ld.add(val.data[i]);
    }
    doubleTuple.setField("names", names);
    doubleTuple.setField("values", ld);
    return doubleTuple;
  }

  /**
   * Widening keeps the sign, so a value sent in as 200 comes back as -56.
   */
  private Tuple createByte(TerrByte val, List<String> names) throws TupleException {
    Tuple byteTuple = byteSchema.createTuple();
    int i;
    List<Integer> lb = new ArrayList<>();
    for (i = 0; i < val.getLength(); i++) {
      lb.add((int) val.data[i]);
    }
    byteTuple.setField("names", names);
    byteTuple.setField("values", lb);
    return byteTuple;
  }

  private Tuple createInteger(TerrInteger val, List<String> names) throws TupleException {
    Tuple intTuple = integerSchema.createTuple();
    int i;
    List<Integer> li = new ArrayList<>();
    for (i = 0; i < val.getLength(); i++) {
      li.add(val.data[i]);
    }
    intTuple.setField("names", names);
    intTuple.setField("values", li);
    return intTuple;
  }

  /**
   * Same grouping as createDataFrame. Nested lists and data frames are dropped, so only one level
   * of a TERR list reaches the tuple.
   */
  private Tuple createList(TerrList val, List<String> names) throws TupleException {
    Tuple listTuple = listSchema.createTuple();

    List<Tuple> slist = null;
    List<Tuple> llist = null;
    List<Tuple> ilist = null;
    List<Tuple> dlist = null;
    List<Tuple> blist = null;
    List<Tuple> flist = null;
    List<String> names2 = null;
    for (TerrData terr : val.data) {
      if (terr.names != null && terr.names.length > 0) {
        names2 = new ArrayList<>(Arrays.asList(terr.names));
      } else {
        names2 = null;
      }
      switch (terr.getType()) {
        case DOUBLE:
          if (dlist == null) {
            dlist = new ArrayList<>();
          }
          dlist.add(this.createDouble((TerrDouble) terr, names2));
          break;
        case LOGICAL:
          if (llist == null) {
            llist = new ArrayList<>();
          }
          llist.add(this.createLogical((TerrLogical) terr, names2));
          break;
        case INTEGER:
          if (ilist == null) {
            ilist = new ArrayList<>();
          }
          ilist.add(this.createInteger((TerrInteger) terr, names2));
          break;
        case STRING:
          if (slist == null) {
            slist = new ArrayList<>();
          }
          slist.add(this.createString((TerrString) terr, names2));
          break;
        case DATAFRAME:
          if (logger.isInfoEnabled()) {
            logger.info("Terr dataFrame: embedded dataFrame not allowed in dataFrame output");
          }
          break;
        case BYTE:
          if (blist == null) {
            blist = new ArrayList<>();
          }
          blist.add(this.createByte((TerrByte) terr, names2));
          break;
        case LIST:
          if (logger.isInfoEnabled()) {
            logger.info("Terr dataFrame: embedded list not allowed in dataFrame");
          }
          break;
        case FACTOR:
          if (flist == null) {
            flist = new ArrayList<>();
          }
          flist.add(this.createFactor((TerrFactor) terr, names2));
          break;
        default:
          break;
      }
    }
    listTuple.setField("names", names);
    listTuple.setField("strings", slist);
    listTuple.setField("logicals", llist);
    listTuple.setField("integers", ilist);
    listTuple.setField("doubles", dlist);
    listTuple.setField("bytes", blist);
    listTuple.setField("factors", flist);
    return listTuple;
  }

  private Tuple createLogical(TerrLogical val, List<String> names) throws TupleException {
    Tuple boolTuple = booleanSchema.createTuple();
    int i;
    List<Boolean> lbo = new ArrayList<>();
    for (i = 0; i < val.getLength(); i++) {
      // 1 is true and 0 is false. Any other code, such as the -1 used for null on input, becomes
      // null.
      if (val.data[i] == 1) {
        lbo.add(true);
      } else if (val.data[i] == 0) {
        lbo.add(false);
      } else {
        lbo.add(null);
      }
    }
    boolTuple.setField("names", names);
    boolTuple.setField("values", lbo);
    return boolTuple;
  }

  private Tuple createString(TerrString val, List<String> names) throws TupleException {
    Tuple strTuple = stringSchema.createTuple();
    List<String> ls = new ArrayList<>(Arrays.asList(val.data));
    strTuple.setField("names", names);
    strTuple.setField("values", ls);
    return strTuple;
  }

  /**
   * Fills only the field of dataOutputPortSchema that matches the result type; a LOGICAL result
   * goes into the field named boolean. Names are passed on only when the result has at least one.
   */
  private Tuple createResultTuple(TerrData result) throws StreamBaseException {
    Tuple resTuple = dataOutputPortSchema.createTuple();
    List<String> names;
    if (result == null) {
      return null;
    }

    names = null;
    if (result.names != null && result.names.length > 0) {
      names = new ArrayList<>(Arrays.asList(result.names));
    }
    switch (result.getType()) {
      case DOUBLE:
        resTuple.setField("double", this.createDouble((TerrDouble) result, names));
        break;
      case LOGICAL:
        resTuple.setField("boolean", this.createLogical((TerrLogical) result, names));
        break;
      case INTEGER:
        resTuple.setField("integer", this.createInteger((TerrInteger) result, names));
        break;
      case STRING:
        resTuple.setField("string", this.createString((TerrString) result, names));
        break;
      case DATAFRAME:
        resTuple.setField("dataFrame", this.createDataFrame((TerrDataFrame) result, names));
        break;
      case BYTE:
        resTuple.setField("byte", this.createByte((TerrByte) result, names));
        break;
      case LIST:
        resTuple.setField("list", this.createList((TerrList) result, names));
        break;
      case FACTOR:
        resTuple.setField("factor", this.createFactor((TerrFactor) result, names));
        break;
      default:
        logger.info("Unknown TerrJava datatype found");
        break;
    }
    return resTuple;
  }

  // ************************ TERR Instance Helpers ********************
  private TerrJavaRemote getTerrInstanceToUse(String name, boolean isRuntime) {

    // Tries to take the named instance, retrying up to NUM_INSTANCE_TRIES times with a pause of
    // INSTANCE_REQUEST_SLEEP_MS between tries, about 100 ms in all. With isRuntime, an engine that
    // is not running counts as unavailable. Returns null for an unknown name or when the instance
    // stays busy for every try.
    if (logger.isTraceEnabled()) {
      logger.trace("enter getTerrInstanceToUse(" + name + ")");
    }

    TerrJavaRemote rem = null;
    if (((TerrInstanceData) mgr.getSharedObject(TERR_INSTANCE_KEY))
        .existsTerrInstance(name) == true) {
      for (int i = 0; i < NUM_INSTANCE_TRIES; i++) {
        synchronized (this.terrInstances) {

          // Fall back to the first configured instance if no name was given.
          if (name == null) {
            name = whichTERRInstancesArray[0];
          }
          rem = ((TerrInstanceData) mgr.getSharedObject(TERR_INSTANCE_KEY)).getTerrInstance(name);
        }
        try {
          if (isRuntime && rem != null && rem.isEngineRunning() == false) {
            rem = null;
          }
        } catch (Exception e) {
          rem = null;
        }
        if (rem != null) {
          return rem;
        } else {
          if (logger.isTraceEnabled()) {
            logger.trace("TERR: requested instance in use, sleeping: " + name);
          }
          Util.sleep(INSTANCE_REQUEST_SLEEP_MS);
        }
      }
    } else {
      if (isRuntime) {
        if (logger.isTraceEnabled()) {
          logger.trace("TERR: invalid terr instance name: " + name);
        }
      }
    }
    return rem;
  }

  /**
   * Tries the names in configured order and takes the first free one whose engine is running. A
   * stopped engine is removed from the shared registry so it is not offered again. Gives up after
   * NUM_INSTANCE_TRIES rounds with INSTANCE_REQUEST_SLEEP_MS between them, about 100 ms when every
   * instance stays busy, and then returns null.
   */
  private TerrJavaRemote getTerrInstanceToUse(String[] names) {
    TerrJavaRemote rem = null;
    for (int i = 0; i < NUM_INSTANCE_TRIES; i++) {
      synchronized (this.terrInstances) {
        for (final String name : names) {
          rem = ((TerrInstanceData) mgr.getSharedObject(TERR_INSTANCE_KEY))
              .getTerrInstance(name);
          if (rem != null) {
            try {
              if (rem.isEngineRunning() == false) {
                rem = null;

                ((TerrInstanceData) mgr.getSharedObject(TERR_INSTANCE_KEY))
                    .deleteInstance(name);
              }
            } catch (Exception e) {
              ((TerrInstanceData) mgr.getSharedObject(TERR_INSTANCE_KEY))
                  .releaseTerrInstance(rem);
              rem = null;
            }
            if (rem != null) {
              break;
            }
          }

        }
      }
      if (rem != null) {
        break;
      }
      logger.debug("TERR: all requested instances are in use: " + names + "sleeping");
      Util.sleep(INSTANCE_REQUEST_SLEEP_MS);
    }
    return rem;
  }

  /**
   * Release goes through the same lock as acquisition, so an instance is never handed out and
   * cleared at the same moment.
   */
  private void releaseTerrInstanceToUse(TerrJavaRemote rem) {
    synchronized (this.terrInstances) {
      ((TerrInstanceData) mgr.getSharedObject(TERR_INSTANCE_KEY)).releaseTerrInstance(rem);
    }
  }

  /**
   * With rem null, a new engine is created, started and registered under name with this operator
   * as owner. An existing stopped engine is restarted in place. Any failure is rethrown as
   * StreamBaseException carrying only the cause's text.
   */
  private void startTerrInstance(TerrJavaRemote rem, String name) throws StreamBaseException {
    boolean alreadyRunning = false;
    try {
      if (rem == null) {
        rem = new TerrJavaRemote();

        String vers = this.startAnInstance(rem);
        ((TerrInstanceData) mgr.getSharedObject(TERR_INSTANCE_KEY)).addInstance(name, this, rem,
            vers);
      } else if (rem.isEngineRunning() == false) {
        this.startAnInstance(rem);
      } else {
        alreadyRunning = true;
      }
    } catch (Exception e) {
      throw new StreamBaseException("Error starting TERR instance: " + e.toString());
    }

    if (logger.isTraceEnabled()) {
      logger.trace("Terr instance " + name + (alreadyRunning ? " already running." : " was started."));
    }
  }

  /**
   * Configures and starts one engine. String settings are applied only when non-empty, so
   * otherwise the engine keeps its own defaults. Models are loaded right after start so the engine
   * is usable at once. The version is then read by evaluating "foo = version", which leaves a
   * variable named foo in the engine.
   */
  private String startAnInstance(TerrJavaRemote rem) throws Exception {
    String version = "Unknown";
    String javaHome;
    String strVersion = "";
    if (rem != null && rem.isEngineRunning() == false) {
      // SB uses the JVM running StreamBase. Custom uses javaHOME, falling back to the same JVM
      // when it is empty.
      if (this.useSBJava == Terr.JavaSourceEnum.SB) {
        // Use the std SB java version.
        javaHome = System.getProperty("java.home");
      } else {
        if (this.javaHOME.isEmpty()) {
          javaHome = System.getProperty("java.home");
        } else {
          javaHome = this.javaHOME;
        }
      }

      // Setup the TERR instance with the parameters the user may have set.
      if (terrHome.isEmpty()) {
        terrHome = System.getenv("TERR_HOME");
      }
      if (!terrHome.isEmpty()) {
        rem.setTerrHome(terrHome);
      }
      if (!terrEngineParameters.isEmpty()) {
        rem.setEngineParameters(terrEngineParameters);
      }
      if (!javaHome.isEmpty()) {
        rem.setJavaHome(javaHome);
      }
      if (!javaOptions.isEmpty()) {
        rem.setJavaOptions(javaOptions);
      }
      if ((terrEnvironment != null) && !terrEnvironment.isEmpty()) {
        rem.setEnvironmentVariables(terrEnvironment);
      }

      rem.setAffinity(affinity);

      rem.startEngine();
      // Need to redo the models now.
      this.loadModel(rem);

      String tmp = rem.evaluateInteractive("foo = version");
      if (tmp.equalsIgnoreCase("Success")) {
        TerrData dat = rem.getVariable("foo");
        TerrList lst = (TerrList) dat;
        // version.string is kept as the display version. TERR.version, such as "4.1.0", drives the
        // edition notice.
        for (int i = 0; i < lst.names.length; i++) {
          if (lst.names[i].equalsIgnoreCase("version.string")) {
            version = ((TerrString) lst.data[i]).data[0];
            if (logger.isTraceEnabled()) {
              logger.trace(version);
            }
          } else if (lst.names[i].equalsIgnoreCase("TERR.version")) {
            strVersion = ((TerrString) lst.data[i]).data[0];
            this.testTerrVersion(strVersion);
          }
        }
      }

    }
    return version;
  }

  /**
   * Only major and minor are compared: "4.1.0" and "5.0" take the first branch, and "4.0.3" the
   * second. Either notice is logged only when usingTerrDefault is set. A version string without a
   * dot fails with an index error.
   */
  private void testTerrVersion(String version) {
    String[] vers = version.split("\\.");
    int major = Integer.parseInt(vers[0]);
    int minor = Integer.parseInt(vers[1]);
    if (major > 4 || (major == 4 && minor >= 1)) {
      if (this.usingTerrDefault == true) {
        String msg = TERR_DEFAULT_USING_MSG + version + TERR_PRODUCTION_USE_MSG;
        logger.info(msg);
      }
    } else {
      if (this.usingTerrDefault == true) {
        // need to just display version
        String msg = TERR_OLDER_USING_MSG + version + TERR_OLDER_PRODUCTION_USE_MSG;
        logger.info(msg);
      }
    }
  }

  /**
   * Adds a model to the list of files being watched.
   */
  private void addModelWatcher() {
    // Resolution failures are logged and leave the models unwatched. Processing goes on with the
    // models loaded at engine start.
    File realFile;
    File dir;
    if (this.dataIsDir == true) {
      try {
        dir = getResourceFile(this.modelDirectory);
      } catch (StreamBaseException ex) {
        logger.info("TERR: could not get location of model resource directory for watching: "
            + modelDirectory);
        return;
      }
      watcher.addWatchModelDirectory(dir);
    } else {
      try {
        realFile = getResourceFile(scriptModel);
      } catch (StreamBaseException e) {
        logger.info("TERR: could not get location of model resource file for watching "
            + scriptModel + ".");
        return;
      }
      watcher.addWatchModel(realFile);
    }
    return;
  }

  /**
   * Adds a script to the list of files that are being watched.
   */
  private void addScriptWatcher() {
    // Resolution failures are logged and leave the script unwatched. The cached text is then
    // reread only when the cache is empty.
    File realFile;
    try {
      realFile = getResourceFile(scriptLocation);
    } catch (StreamBaseException e) {
      logger.info("Could not get location of script resource file for watching " + scriptLocation
          + ".");
      return;
    }

    watcher.addWatchScript(realFile);
    return;

  }

  private static abstract class ReplacementFieldFormatter implements DataType.Registry.Functor {
    public abstract String format(Object data, CompleteDataType ct) throws StreamBaseException;
  };

  /**
   * Maps each StreamBase type to the code that writes a value of that type as R source for dynamic
   * substitution. The second argument is the element type, which only the LIST formatter uses.
   */
  static final DataType.Registry<ReplacementFieldFormatter> converters = new DataType.Registry<ReplacementFieldFormatter>();

  static {
    converters.register(EnumSet.of(DataType.INT, DataType.DOUBLE, DataType.LONG),
        new ReplacementFieldFormatter() {
          @Override
          public String format(Object data, final CompleteDataType ct)
              throws StreamBaseException {
            // Nulls become NA. Other numbers use Java's toString, so 2.0 is written as 2.0 and 7L
            // as 7.
            return (data == null ? "NA" : data.toString());
          }
        });

    // A null value becomes NA, and true and false come out as TRUE and FALSE.
    converters.register(DataType.BOOL, new ReplacementFieldFormatter() {
      @Override
      public String format(Object data, final CompleteDataType ct) throws StreamBaseException {
        // R spells logical constants in upper case.
        return (data == null ? "NA" : data.toString().toUpperCase());
      }
    });

    // A null string becomes the empty literal "", never NA. The value a"b\c is written as
    // "a\"b\\c", so it cannot end the R string early.
    converters.register(DataType.STRING, new ReplacementFieldFormatter() {
      @Override
      public String format(Object data, final CompleteDataType ct) throws StreamBaseException {
        String tmp = (data == null ? "" : data.toString());
        // Escape the value so it stays inside the quoted R string.
        tmp = tmp.replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + tmp + "\"";
      }
    });

    // A list becomes its formatted elements joined by commas with no brackets. [1, 2, 3] is
    // written as 1,2,3, so the script has to wrap the marker itself, as in c($[x]). An empty list
    // gives "" for string or timestamp elements and NA otherwise. A null list gives an empty
    // string, so the marker simply disappears.
    converters.register(DataType.LIST, new ReplacementFieldFormatter() {
      @Override
      public String format(Object data, final CompleteDataType ct) throws StreamBaseException {
        String result = "";

        if (data != null) {
          List<?> lo = (List<?>) data;
          if (lo.isEmpty()) {
            if (ct.getDataType() == DataType.STRING || ct.getDataType() == DataType.TIMESTAMP) {
              result = "\"\"";
            } else {
              result = "NA";
            }
          } else {
            // Each element goes through the formatter for the element type, so string elements are
            // quoted and escaped one by one: [a, b] becomes "a","b".
            ReplacementFieldFormatter fmt =
                converters.get(ct.getDataType());
            List<String> formatted = new LinkedList<String>();
            for (Object foo : lo) {
              formatted.add(fmt.format(foo, ct.getElementType()));
            }
            result = String.join(",", formatted);
          }
        }

        return result;
      }
    });

    // Timestamps and tuples are passed as quoted strings of their toString form, escaped the same
    // way as plain strings.
    converters.register(EnumSet.of(DataType.TIMESTAMP, DataType.TUPLE),
        new ReplacementFieldFormatter() {
          @Override
          public String format(Object data, final CompleteDataType ct)
              throws StreamBaseException {
            String tmp = (data == null ? "" : data.toString());
            // Escape the value so it stays inside the quoted R string.
            tmp = tmp.replace("\\", "\\\\").replace("\"", "\\\"");
            return "\"" + tmp + "\"";
          }
        });

    // These types are written unquoted from toString. A null becomes an empty string, not NA.
    converters.register(EnumSet.of(DataType.BLOB, DataType.CAPTURE, DataType.FUNCTION),
        new ReplacementFieldFormatter() {
          @Override
          public String format(Object data, final CompleteDataType ct)
              throws StreamBaseException {
            return (data == null ? "" : data.toString());
          }
        });

    converters.finishedRegistering();
  }

  /**
   * Gets the URI path of the script model.
   * 
   * @return The URI path of the script model.
   */
  public String getScriptModel() {
    return scriptModel;
  }

  /**
   * Sets the URI path of the script model.
   * 
   * @param ScriptModel The URI path of the script model.
   */
  public void setScriptModel(String ScriptModel) {
    this.scriptModel = ScriptModel;
    // Regardless of what was setup, force a load of the file.
    watcher.setModelChanged(true);
  }

  /**
   * Gets the source of script.
   * 
   * @return The source where script will be loaded from.
   */
  public SourceEnum getScriptSource() {
    return scriptSource;
  }

  /**
   * Sets the source of the script.
   * 
   * @param ScriptSource Source where script will be loaded from.
   */
  public void setScriptSource(SourceEnum ScriptSource) {
    this.scriptSource = ScriptSource;
  }

  /**
   * Gets the resource URI to the location of the script, when the script source is set to SourceEnum.FILE.
   * 
   * @return resource URI of the script file.
   */
  public String getScriptLocation() {
    return scriptLocation;
  }

  /**
   * Sets the resource URI of the script file.
   * 
   * @param loc resource URI of the script file.
   */
  public void setScriptLocation(String loc) {
    this.scriptLocation = loc;
  }

  /**
   * This sets the property value of the Script source.
   * 
   * @param ScriptText Text of the script to use.
   */
  public void setScriptData(String ScriptText) {
    this.scriptData = ScriptText;
  }

  /**
   * This gets the property value of the script text.
   * 
   * @return the script text property value.
   */
  public String getScriptData() {
    return this.scriptData;
  }

  /**
   * Set whether TERR watches for files changes and reloads the changed file.
   * @param flag Whether to watch for files. 
   */
  public void setWatchFiles(boolean flag) {
    this.watchFiles = flag;
  }

  /**
   * Get whether the TERR operator watching for file changes and reloading them.
   * @return Whether the instance watches for file changes. 
   */
  public boolean getWatchFiles() {
    return this.watchFiles;
  }

  /**
   * The property containing the name of the result variable of the R script. If this field is left
   * empty it is assumed that the script generates its output some other way and the output port
   * will not be populated.
   * 
   * @return The name of the variable that contains the TERR script result.
   */
  public String getResultVarName() {
    return resultVarName;
  }

  /**
   * Sets the name of the variable that the TERR script uses for the final answer. If left empty, it
   * is assumed that the code will generate its own output and no value will be assigned to the
   * output port.
   * @param resultName the name of the variable to use as the output port value. 
   */
  public void setResultVarName(String resultName) {
    this.resultVarName = resultName;
  }

  /**
   * Getter for the property TERR Home, default installations do not need this set.
   * 
   * @return the TERR Home directory.
   */
  public String getTerrHome() {
    return this.terrHome;
  }

  /**
   * Setter for the property TERR Home, default installations do not need this set.
   * 
   * @param TERRHome the TERR instance TERR Home directory.
   */
  public void setTerrHome(String TERRHome) {
    this.terrHome = TERRHome;
  }

  /**
   * Getter for the default TERR Home message property, default installations do not need this set.
   * 
   * @return the default TERR Home message property.
   */
  public String getTerrDefault() {
    return this.terrDefault;
  }

  /**
   * Setter for the default TERR Home message property, default installations do not need this set.
   * 
   * @param terrDefault the default TERR Home message property.
   */
  public void setTerrDefault(String terrDefault) {
    this.terrDefault = terrDefault;
  }

  /**
   * Getter for TERR engine parameters.
   * 
   * @return the TERR engine parameters.
   */
  public String getTerrEngineParameters() {
    return this.terrEngineParameters;
  }

  /**
   * Setter for TERR engine parameters.
   * 
   * @param Params the TERR Engine parameters.
   */
  public void setTerrEngineParameters(String Params) {
    this.terrEngineParameters = Params;
  }

  /**
   * Getter for TERR environment variables.
   * 
   * @return the TERR environment.
   */
  public Map<String, String> getTerrEnvironment() {
    return this.terrEnvironment;
  }

  /**
   * Setter for TERR environment variables.
   * 
   * @param Env the TERR engine environment variables.
   */
  public void setTerrEnvironment(Map<String, String> Env) {
    this.terrEnvironment = Env;
  }

  /**
   * Getter for TERR processor affinity.
   * 
   * @return the TERR processor affinity.
   */
  public String getProcessorAffinity() {
    return this.processorAffinity;
  }

  /**
   * Setter for TERR processor affinity.
   * 
   * @param Aff The TERR engine affinity.
   */
  public void setProcessorAffinity(String Aff) {
    this.processorAffinity = Aff;
  }

  /**
   * Gets the log level used for the operator's logger.
   * 
   * @return the current log level.
   */
  public LogLevel getLogLevel() {
    return logLevel;
  }

  /**
   * Get the source of Java that the TERR engine uses either SB or custom java.
   * 
   * @return Enum whether SB or Custom.
   */
  public JavaSourceEnum getUseSBJava() {
    return useSBJava;
  }

  /**
   * Setter for the java version used. This property is unnecessary if the Java version used for TERR
   * instances is expected to be the same as that used by the StreamBase engine.
   * 
   * @param flag the which java source property.
   */
  public void setUseSBJava(JavaSourceEnum flag) {
    this.useSBJava = flag;
  }

  /**
   * The Java home used to launch the TERR engine when a custom Java source is selected. If empty,
   * the Java used by StreamBase is used.
   * 
   * @return Java HOME value or empty string.
   */
  public String getJavaHOME() {
    return javaHOME;
  }

  /**
   * The Java home used to launch the TERR engine when a custom Java source is selected. If empty,
   * the Java used by StreamBase is used.
   * 
   * @param JavaHOME
   *          The Java Home setting
   */
  public void setJavaHOME(String JavaHOME) {
    javaHOME = JavaHOME;
  }

  /**
   * Set the options to pass to the Java process when starting a TERR engine.
   * @param JavaOptions The options to pass to the java processes. 
   */
  public void setJavaOptions(String JavaOptions) {
    javaOptions = JavaOptions;
  }

  /**
   * Get the current options for the Java process or the empty string.
   * @return Get the current Java process options passed to the TERR engine. 
   */
  public String getJavaOptions() {
    return javaOptions;
  }

  /**
   * Set the number of TERR instances to start.
   * @param NumberTERRInstances the number of instances to start. 
   */
  public void setNumberTERRInstances(int NumberTERRInstances) {
    this.numberTERRInstances = NumberTERRInstances;
  }

  /**
   * Get the number of TERR instances to start.
   * @return the number of instances to start. 
   */
  public int getNumberTERRInstances() {
    return this.numberTERRInstances;
  }

  /**
   * Set which terr instances to use.
   * @param WhichTERRInstances comma separated instances to use.
   */
  public void setWhichTERRInstances(String WhichTERRInstances) {
    this.whichTERRInstances = WhichTERRInstances;
  }

  /**
   * Get the current list of TERR instances to use.
   * @return A comma separated list of TERR instances to use.
   */
  public String getWhichTERRInstances() {
    return this.whichTERRInstances;
  }

  /**
   * Set the schema source for the output (generic or custom). 
   * @param src the value to set the output schema source to. 
   */
  public void setUseSchema(SchemaSourceEnum src) {
    this.useSchema = src;
  }

  /**
   * Get the current output schema source.
   * @return the current output schema source. 
   */
  public SchemaSourceEnum getUseSchema() {
    return this.useSchema;
  }

  /**
   * Set the custom schema to use. 
   * @param schema the schema to use for a custom schema. 
   */
  public void setCustomSchema(Schema schema) {
    this.customSchema = schema;
  }

  /**
   * Gets the current custom schema, if the property is custom.
   * @return the currently set custom schema. 
   */
  public Schema getCustomSchema() {
    return customSchema;
  }

  /**
   * Sets the logging level.
   * @param logLevel the log level to use. 
   */
  public void setLogLevel(LogLevel logLevel) {
    this.logLevel = logLevel;
  }

  /**
   * Set whether status tuples are sent to the status output port.
   * @param status whether to send status tuples.
   */
  public void setSendStatusTuples(boolean status) {
    this.sendStatusTuples = status;
  }

  /**
   * Get whether status tuples are sent to the status output port.
   * @return whether status tuples are being output.
   */
  public boolean getSendStatusTuples() {
    return this.sendStatusTuples;
  }

  /**
   * Set the TERR Charset to use.
   * @param cs TERR Charset to use.
   */
  public void setTerrCharset(String cs) {
    this.terrCharset = cs;
  }

  /**
   * Get the current TERR Charset being used.
   * @return the current TERR Charset being used.
   */
  public String getTerrCharset() {
    return this.terrCharset;
  }

  /**
   * Set whether the models are loaded from a directory or from a single file.
   * @param val whether the model resource is a directory.
   */
  public void setDataIsDir(boolean val) {
    this.dataIsDir = val;
  }

  /**
   * Get whether the models are loaded from a directory or from a single file.
   * @return whether the model resource is a directory.
   */
  public boolean getDataIsDir() {
    return this.dataIsDir;
  }

  /**
   * Sets whether to load a model or not.
   * @param val whether to load a model or files or not.
   */
  public void setLoadModel(boolean val) {
    this.loadModel = val;
  }

  /**
   * Gets whether a model or files should be loaded data or not.
   * @return whether a model or data should be loaded.
   */
  public boolean getLoadModel() {
    return this.loadModel;
  }

  /** 
   * Setter for enabling commands.
   * @param val whether to enable commands to be sent to the command port. 
   */
  public void setEnableCommands(boolean val) {
    enableCommands = val;
  }

  /**
   * Get the current value for enabling the command port.
   * @return whether the command port has been enabled.
   */
  public boolean getEnableCommands() {
    return this.enableCommands;
  }

  /**
   * Set the processing mode either static or dynamic. 
   * @param val the processing mode to use. 
   */
  public void setProcessingMode(ProcessingModeEnum val) {
    this.processingMode = val;
  }

  /**
   * Get the current processing mode.
   * @return the current processing mode of the operator. 
   */
  public ProcessingModeEnum getProcessingMode() {
    return this.processingMode;
  }

  /**
   * Set whether the input fields are copied to the output.
   * @param val whether to copy the input fields to the output. 
   */

  public void setEnablePassthrough(boolean val) {
    this.enablePassthrough = val;
  }

  /**
   * Get the current passthrough enabled flag.
   * @return whether passthrough has been enabled.
   */
  public boolean getEnablePassthrough() {
    return this.enablePassthrough;
  }

  /**
   * Set whether to enable telemetry and to output telemetry messages. 
   * @param val whether to turn on telemetry or not.
   */
  public void setEnableTelemetry(boolean val) {
    this.enableTelemetry = val;
  }

  /**
   * Get whether telemetry is turned on and whether to send messages.
   * @return whether telemetry is turned on and to send messages.
   */
  public boolean getEnableTelemetry() {
    return this.enableTelemetry;
  }

  /**
   * Get the resource location that refers to a model directory.
   * @return the resource name storing the model directory. 
   */
  public String getModelDirectory() {
    return modelDirectory;
  }

  /** 
   * Set the model directory resource name.
   * @param dir the model directory resource name. 
   */
  public void setModelDirectory(String dir) {
    this.modelDirectory = dir;
  }

  /**
   * ScriptModel is enabled only when models are loaded from a single file, not from a directory.
   */
  public boolean shouldEnableScriptModel() {
    return this.loadModel == true && this.dataIsDir == false;
  }

  public boolean shouldEnableScriptLocation() {
    return this.scriptSource == Terr.SourceEnum.FILE;
  }

  public boolean shouldEnableDataIsDir() {
    return this.loadModel;
  }

  public boolean shouldEnableModelDirectory() {
    return this.dataIsDir == true && this.loadModel == true;
  }

  public boolean shouldEnableScriptData() {
    return this.scriptSource == Terr.SourceEnum.JOB_TEXT;
  }

  public boolean shouldEnableJavaHOME() {
    return this.useSBJava == Terr.JavaSourceEnum.CUSTOM;
  }

  public boolean shouldEnableCustomSchema() {
    return this.useSchema == Terr.SchemaSourceEnum.CUSTOM;
  }

  /**
   * Controls whether the "TerrDefault" property is visible in the property sheet.
   * @return boolean true
   */
  public boolean shouldEnableTerrDefault() {
    return true;
  }

  @Override
  public URL getIconResource(IconKind iconType) {
    switch (iconType) {

      case CANVAS_OVERLAY_ICON:
        return getClass().getResource("logo_terr_48x48.png");
      case PALETTE_ICON_LARGE:
        return getClass().getResource("logo_terr_32x32.png");
      case PALETTE_ICON_SMALL:
        return getClass().getResource("logo_terr_16x16.png");
      default:
        return null;
    }
  }

}
