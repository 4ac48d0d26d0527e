/*
 * Configures TERR sessions for a StreamBase operator from its properties: R files to load, init
 * variables, a default script and AMS artifacts. typecheck validates the file rows and builds
 * initTuple from the variables, and typecheckArtifacts validates the artifact rows. init registers
 * each artifact with the AMS manager and records its path as pending. activated collects pending
 * startup artifacts and loads them in one batch once the last one arrives and the operator is
 * running; otherwise initialResumed loads them, after the configured files. processTuple reads
 * script, model and variable fields from each input tuple and passes them to
 * terrInstanceManager.engineExecute.
 */
package com.melnodor.sb.operator.terr;

import com.melnodor.org.apache.commons.io.FilenameUtils;
import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;
import com.tibco.ep.sb.ads.Artifact;
import com.tibco.ep.sb.ads.ArtifactDescriptor;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.OperatorArtifactManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * R operator based on TERR that maps initialization data to the TERR environment
 */
public class TerrGeneral extends TerrBase {

    private static final long serialVersionUID = 1L;

    /** the list of R Data objects to load at startup */
    private String[][] rdataObjects;
    /** the variables to set in TERR on initialization */
    private String[][] initVariables;
    /** the default script, overriden by a script in the input stream */
    private String defaultScript = "";
    /** Tuple containing all of the terrVars */
    private Tuple initTuple;
    /** the list of AMS artifacts to be used with this operator */
    protected String[][] amsArtifacts;

    @Override
    protected String getTerrDisplayName() {
        return "TIBCO StreamBase operator for TERR";
    }

    @Override
    protected String getTerrShortDisplayName() {
        return "TERR";
    }

    /**
     * Override typecheck to check R Data objects have names as required
     * 
     * @see com.melnodor.sb.operator.Operator#typecheck()
     */
    @Override
    public void typecheck() throws TypecheckException {
        // Base checks run before the property checks, so their errors are reported first.
        super.typecheck();

        if (rdataObjects != null) {
            // Declared outside the try so the catch can still name the file in its message.
            String filename = "";
            for (int x = 0; x < rdataObjects.length; x++) {
                filename = rdataObjects[x][0];
                if (Util.isEmpty(filename)) {
                    throw new Operator.PropertyTypecheckException(this, "rdataObjects",
                            "R Data objects must have a path set");
                }
                try {
                    // Absolute paths are checked on disk, and relative ones are resolved through
                    // getResourceFile. A StreamBaseException from either branch becomes a property
                    // error that names the file.
                    if (new File(filename).isAbsolute() == true) {
                        if (!new File(filename).exists()) {
                            throw new StreamBaseException("File not found");
                        }
                    } else {
                        getResourceFile(filename);
                    }
                } catch (StreamBaseException e) {
                    throw new Operator.PropertyTypecheckException(
                            this,
                            "rdataObjects",
                            String.format("Unable to locate R Data object: %s",
                                    filename));
                }
                // Verify object has the correct name
                String objectName = rdataObjects[x][1];
                // FilenameUtils.getExtension returns the text after the last dot, or "" when there
                // is none. For "models/fit.RDS" ext is "RDS", which matches case-insensitively, so
                // the row must have a name. A file with no extension gets past both name checks
                // and fails the supported-types check below.
                String ext = FilenameUtils.getExtension(filename);
                if (ext.equalsIgnoreCase("rds") && Util.isEmpty(objectName)) {
                    throw new Operator.PropertyTypecheckException(
                            this,
                            "rdataObjects",
                            String.format(
                                    "%s objects must have a name set",
                                    "rds"));
                }
                // The opposite rule from rds: a row for a .rdata or .rda file must leave its name
                // column empty. An .r file is accepted with or without a name.
                if ((ext.equalsIgnoreCase("rdata") || ext
                        .equalsIgnoreCase("rda")) && !Util.isEmpty(objectName)) {
                    throw new Operator.PropertyTypecheckException(this,
                            "rdataObjects", String.format(
                                    "%s objects must not have a name set",
                                    "rdata"));
                }

                // Hard code allowed objects
                if (!ext.equalsIgnoreCase("r") && !ext.equalsIgnoreCase("rds")
                        && !ext.equalsIgnoreCase("rdata")
                        && !ext.equalsIgnoreCase("rda")) {
                    // Runs after the name checks, so a row that breaks a name rule gets the name
                    // error, not this one.
                    throw new Operator.PropertyTypecheckException(
                            this,
                            "rdataObjects",
                            String.format(
                                    "Currently only %s, %s, %s, and %s objects are supported",
                                    "r",
                                    "rds",
                                    "rdata",
                                    "rda"));
                }
            }
        }

        // check initialization variables
        if (initVariables != null) {
            // Reached only when initVariables is set; otherwise initTuple stays null and
            // initialResumed passes null variables. initialResumed reads the variables from this
            // tuple's "terrVars" field.
            initTuple =
                    ExpressionTypecheck.typecheck(this, initVariables,
                            "terrVars");
        }
    }

    /**
     * Override typecheck to check that amsArtifacts is set as required
     * 
     * @see com.melnodor.sb.operator.terr.TerrBase#typecheckArtifacts()
     */
    @Override
    protected void typecheckArtifacts() throws TypecheckException {
        // Same rules as the rdataObjects checks in typecheck, applied to AMS paths instead of
        // files on disk.
        if (amsArtifacts != null) {
            for (int x = 0; x < amsArtifacts.length; x++) {
                // Drops any "@version" suffix before the checks. For "proj/models/fit.rds@3" the
                // path is "proj/models/fit.rds".
                String artifactPath =
                        (amsArtifacts[x][0].indexOf('@') == -1) ? amsArtifacts[x][0]
                                : amsArtifacts[x][0].substring(0,
                                        amsArtifacts[x][0].indexOf('@'));

                String artifactName = amsArtifacts[x][1];

                // A path must have a project, a '/', and something after the first '/'. "proj",
                // "proj/" and "@2" (which gives an empty path) are all rejected.
                if (Util.isEmpty(artifactPath)
                        || artifactPath.indexOf('/') == -1
                        || Util.isEmpty(artifactPath.substring(artifactPath
                                .indexOf('/') + 1))) {
                    throw new Operator.PropertyTypecheckException(this,
                            "amsArtifacts",
                            String.format("A project and path is required"));
                }

                // Verify object has the correct name
                String ext = FilenameUtils.getExtension(artifactPath);
                if (ext.equalsIgnoreCase("rds") && Util.isEmpty(artifactName)) {
                    throw new Operator.PropertyTypecheckException(
                            this,
                            "amsArtifacts",
                            String.format(
                                    "%s objects must have a name set",
                                    "rds"));
                }
                if ((ext.equalsIgnoreCase("rdata") || ext
                        .equalsIgnoreCase("rda")) && !Util.isEmpty(artifactName)) {
                    throw new Operator.PropertyTypecheckException(this,
                            "amsArtifacts", String.format(
                                    "%s objects must not have a name set",
                                    "rdata"));
                }

                // Hard code allowed objects
                if (!ext.equalsIgnoreCase("r") && !ext.equalsIgnoreCase("rds")
                        && !ext.equalsIgnoreCase("rdata")
                        && !ext.equalsIgnoreCase("rda")) {
                    throw new Operator.PropertyTypecheckException(
                            this,
                            "amsArtifacts",
                            String.format(
                                    "Currently only %s, %s, %s, and %s objects are supported",
                                    "r",
                                    "rds",
                                    "rdata",
                                    "rda"));
                }
            }
        }
    }

    /**
     * Override init to register for artifacts in the AMS system
     * 
     * @see com.melnodor.sb.operator.terr.TerrBase#init()
     */
    @Override
    public void init() throws StreamBaseException {
        // The AMS registration below needs amsManager. When amsManager is null, no artifacts are
        // registered and none are tracked as pending.
        super.init();
        if (amsManager != null && amsArtifacts != null) {
            for (int x = 0; x < amsArtifacts.length; x++) {
                String artifactPath =
                        (amsArtifacts[x][0].indexOf('@') == -1) ? amsArtifacts[x][0]
                                : amsArtifacts[x][0].substring(0,
                                        amsArtifacts[x][0].indexOf('@'));
                // The text after '@', or "" when there is none, which the property description
                // treats as the latest version. For "proj/a.r@2" the version is "2".
                String artifactVersion =
                        (amsArtifacts[x][0].indexOf('@') == -1) ? ""
                                : amsArtifacts[x][0].substring(amsArtifacts[x][0]
                                        .indexOf('@') + 1);
                ArtifactDescriptor artifactDescriptor =
                        new ArtifactDescriptor(
                                getArtifactTypeFromExtension(artifactPath),
                                artifactPath, artifactVersion);
                // The amsRequiredOnStartup flag is applied to every descriptor.
                artifactDescriptor.setRequiredAtStartup(amsRequiredOnStartup);

                try {
                    logTerrDebug(String
                            .format("Registering for artifact type[%s] name[%s] version[%s] requiredAtStartup[%s]",
                                    artifactDescriptor.getType(),
                                    artifactDescriptor.getName(),
                                    artifactDescriptor.getVersion(),
                                    artifactDescriptor.getRequiredAtStartup()));

                    amsManager.registerForArtifact(artifactDescriptor);
                } catch (ArtifactException e) {
                    // Wraps the artifact error so init keeps its StreamBaseException signature.
                    throw new StreamBaseException(e);
                }

                // Recorded only after registration succeeds. activated removes each path as its
                // artifact arrives, so an empty collection means every startup artifact has been
                // received.
                amsStartupObjects.add(artifactPath);
            }
        }
    }

    @Override
    protected
            void
            registerTypes(OperatorArtifactManager manager) {
        // Binds this operator as the notifier for the four artifact types.
        manager.registerArtifactNotifier("R_SCRIPT", this);
        manager.registerArtifactNotifier("R_OBJECT", this);
        manager.registerArtifactNotifier("R_DATA", this);
        manager.registerArtifactNotifier("OTHER", this);
    }

    @Override
    public void initialResumed() throws Exception {
        // The init variables go only with the file-based load, so they reach TERR only when
        // rdataObjects is set.
        if (rdataObjects != null) {
            terrInstanceManager.loadInitRDataObjects(
                    getRDataObjectsWithFullPath(),
                    (initTuple == null) ? null : initTuple
                            .getTuple("terrVars"));
        }

        // amsInitObjects is null if activated has already loaded the batch while running.
        // Otherwise it holds artifacts that arrived before the operator resumed.
        if (amsInitObjects != null && amsInitObjects.size() > 0) {
            terrInstanceManager.loadInitRDataObjects(amsInitObjects);
        }
    }

    @Override
    public void activated(Artifact oldArtifact, Artifact newArtifact) {
        // The base handling runs before this operator records or loads the artifact.
        super.activated(oldArtifact, newArtifact);

        // Uses the configured name when one matches, otherwise a name derived from the path.
        String artifactName = getArtifactName(newArtifact);
        ByteArrayView artifactData = getArtifactData(newArtifact);

        // init for static objects
        if (amsStartupObjects.size() > 0) {
            // Keyed by artifact name, so a second activation of the same artifact before the batch
            // loads replaces the first.
            amsInitObjects.put(newArtifact.getName(), new Pair<ByteArrayView, String>(artifactData, artifactName));
            amsStartupObjects.remove(newArtifact.getName());

            // load all artifacts at once
            if (amsStartupObjects.size() == 0 && amsInitObjects != null
                    && amsInitObjects.size() > 0 && isRunning()) {
                loadAMSObjects(amsInitObjects);
                amsInitObjects = null;
            }
        } else {
            // Later activations, such as new versions, are loaded one at a time in a single-entry
            // map.
            Map<String, Pair<ByteArrayView, String>> amsTempInitObjects =
                    new HashMap<String, Pair<ByteArrayView, String>>();
            amsTempInitObjects.put(newArtifact.getName(), new Pair<ByteArrayView, String>(artifactData, artifactName));
            loadAMSObjects(amsTempInitObjects);
        }
    }

    /**
     * Internal method to load AMS objects
     */
    private void loadAMSObjects(
            final Map<String, Pair<ByteArrayView, String>> amsObjects) {
        try {
            // activated cannot throw StreamBaseException, so load failures are sent to the log and
            // status output instead of being thrown.
            terrInstanceManager.loadInitRDataObjects(amsObjects);
        } catch (StreamBaseException e) {
            sendLogAndStatusOutput(Operator.LogLevel.ERROR, "AMS", "",
                    "Error loading AMS artifacts", e, null);
        }
    }

    /**
     * Method to get the artifact name for an activated event
     */
    private String getArtifactName(Artifact artifact) {
        // The artifact name is compared with each configured path after its "@version" has been
        // stripped, and the row's name column is returned on a match.
        if (amsArtifacts != null) {
            for (int x = 0; x < amsArtifacts.length; x++) {
                String artifactPath =
                        (amsArtifacts[x][0].indexOf('@') == -1) ? amsArtifacts[x][0]
                                : amsArtifacts[x][0].substring(0,
                                        amsArtifacts[x][0].indexOf('@'));

                if (artifact.getName().equals(artifactPath)) {
                    return amsArtifacts[x][1];
                }
            }
        }

        // Fallback: drop everything up to and including the first '/', then cut at the first '.'.
        // "proj/fit.rds" gives "fit"; "proj/models/fit.rds" gives "models/fit".
        String filename =
                (artifact.getName().indexOf("/") == -1) ? artifact.getName()
                        : artifact.getName().substring(
                                artifact.getName().indexOf('/') + 1,
                                artifact.getName().length());
        return (filename.indexOf(".") == -1) ? filename : filename.substring(0,
                filename.indexOf("."));
    }

    @Override
    public void deactivated(Artifact artifact) {
        // Adds nothing to the base behaviour.
        super.deactivated(artifact);
    }

    @Override
    public void validateActivation(Artifact currentArtifact,
            Artifact newArtifact) throws ArtifactException {
        super.validateActivation(currentArtifact, newArtifact);
    }

    @Override
    public void validateDeactivation(Artifact artifact)
            throws ArtifactException {
        super.validateDeactivation(artifact);
    }

    /**
     * For each input tuple, get the fields ready to pass to TERR and hand the
     * work to the instance manager
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple)
            throws StreamBaseException {

        // Base processing runs before the fields are read.
        super.processTuple(inputPort, tuple);

        /** current init fields (script, rName, rData) pulled from input tuple */
        boolean init =
                fieldInit != null && !tuple.isNull(fieldInit) ? tuple
                        .getBoolean(fieldInit) : false;
        // An input script always wins. Without one, an init request runs "" and any other request
        // runs defaultScript; for example, init=true with no script runs "".
        String script =
                fieldScript != null && !tuple.isNull(fieldScript) ? tuple
                        .getString(fieldScript)
                        : (init ? "" : this.defaultScript);
        // Missing fields give "" for the model name and null for the data, variables and instance.
        String modelName =
                fieldRName != null && !tuple.isNull(fieldRName) ? tuple
                        .getString(fieldRName) : "";
        ByteArrayView modelData =
                fieldRData != null && !tuple.isNull(fieldRData) ? tuple
                        .getBlobBuffer(fieldRData) : null;
        Tuple terrVars =
                fieldTerrVars != null && !tuple.isNull(fieldTerrVars) ? tuple
                        .getTuple(fieldTerrVars) : null;
        Integer instance =
                fieldInstance != null && !tuple.isNull(fieldInstance) ? tuple
                        .getInt(fieldInstance) : null;

        // The output tuple on port 0 carries a clone of the input in "inputTuple", together with
        // the results.
        Tuple outputTuple = getOutputSchema(0).createTuple();
        try {
            outputTuple.setTuple("inputTuple", tuple.clone());
        } catch (CloneNotSupportedException e) {
            throw new StreamBaseException(e);
        }

        // Only output schemas that declare "terrData" get a sub-tuple to fill; otherwise null is
        // passed.
        Tuple terrDataTuple =
                (outputTuple.getSchema().hasField("terrData") ? outputTuple
                        .getAllocatedTuple("terrData") : null);

        // The tuple is counted as in flight before the work is handed to the instance manager.
        increaseTuplesInFlight();
        terrInstanceManager.engineExecute(script, init, modelName, modelData,
                tuple, terrVars, outputTuple, terrDataTuple, null, instance);
    }

    /**
     * Method to get the rdata object list as an absolute file list
     */
    public HashMap<String, String> getRDataObjectsWithFullPath()
            throws StreamBaseException {
        // Maps each absolute path to its object name. Rows with the same resolved path collapse to
        // the last one, and an unset rdataObjects gives an empty map.
        HashMap<String, String> rdataObjectsMap =
                new HashMap<String, String>();

        if (rdataObjects != null) {
            for (int x = 0; x < rdataObjects.length; x++) {
                if (new File(rdataObjects[x][0]).isAbsolute() == true) {
                    rdataObjectsMap.put(new File(rdataObjects[x][0])
                            .getAbsolutePath(), rdataObjects[x][1]);
                } else {
                    // Relative paths resolve through getResourceFile, so a file that has gone
                    // missing since typecheck makes this throw.
                    rdataObjectsMap.put(getResourceFile(rdataObjects[x][0])
                            .getAbsolutePath(), rdataObjects[x][1]);
                }
            }
        }

        return rdataObjectsMap;
    }

    /** @return List of rDataObjects */
    public String[][] getRdataObjects() {
        return rdataObjects;
    }

    /**
     * @param rdataObjects
     *            the list of R Data objects to load at init
     */
    public void setRdataObjects(String[][] rdataObjects) {
        // Each row is {path, name}, matching the File and Name table columns. The array reference
        // is stored as given.
        this.rdataObjects = rdataObjects;
    }

    /** @return the init variables to set on init */
    public String[][] getInitVariables() {
        return initVariables;
    }

    /**
     * @param initVariables
     *            the init variables to set on init
     */
    public void setInitVariables(String[][] initVariables) {
        // Each row is {name, data}. typecheck turns these rows into initTuple.
        this.initVariables = initVariables;
    }

    /** @return the default script */
    public String getDefaultScript() {
        return defaultScript;
    }

    /**
     * @param defaultScript
     *            the default script to set
     */
    public void setDefaultScript(String defaultScript) {
        // Used by every non-init tuple that has no script field or a null script.
        this.defaultScript = defaultScript;
    }

    /**
     * @param amsArtifacts
     *            list of artifacts to load initially and monitor for changes
     */
    public void setAmsArtifacts(String[][] amsArtifacts) {
        // Each row is {"project/path[@version]", name}. The path is parsed identically in
        // typecheckArtifacts, init and getArtifactName.
        this.amsArtifacts = amsArtifacts;
    }

    /** @return list of artifacts to load initially and monitor for changes */
    public String[][] getAmsArtifacts() {
        return amsArtifacts;
    }
}
