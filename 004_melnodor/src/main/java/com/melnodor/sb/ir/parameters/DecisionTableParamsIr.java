/*
 * Holds the settings of the decision-table operator as attribute objects. The constructor builds
 * each one from a static descriptor that fixes its name and default. Booleans default to false and
 * strings to empty text, while log-level defaults to INFO and action-schema has no default.
 * getOperatorParams hands the whole set to the base class. createEmpty is the path that also gives
 * the action-schema reference a private schema; the plain constructor does not.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

public class DecisionTableParamsIr extends BaseOpParamsIr {
    public static final String TYPE = "decision-table";
    /**
     * Kept as a constant so the action-schema descriptor below uses the same name.
     */
    private static final String ACTION_SCHEMA_FIELD_NAME = "action-schema";

    private static final Desc<Boolean> LOAD_FROM_AMS = new Desc<Boolean>("load-from-ams", false);
    private static final Desc<Boolean> USE_ADS = new Desc<Boolean>("use-ads", false);
    private static final Desc<String> DECISION_TABLE_FILE = new Desc<String>("default-rule-file", "");
    private static final Desc<String> DOMAIN_MODEL_FILE = new Desc<String>("domain-model-file", "");
    private static final Desc<String> AMS_SERVER_HOST_NAME = new Desc<String>("ams-server-host-name", "");
    /**
     * The port number is held by a string descriptor, not a numeric one, and defaults to empty
     * text.
     */
    private static final Desc<String> AMS_SERVER_PORT_NUMBER = new Desc<String>("ams-server-port-number", "");
    private static final Desc<Boolean> AMS_SERVER_SECURE = new Desc<Boolean>("ams-server-secure-channel", false);
    private static final Desc<String> AMS_SERVER_USERNAME = new Desc<String>("ams-server-username", "");
    private static final Desc<String> AMS_SERVER_PASSWORD = new Desc<String>("ams-server-password", "");
    private static final Desc<String> AMS_PROJECT_NAME = new Desc<String>("ams-project-name", "");
    private static final Desc<String> AMS_DECISION_TABLE_PATH = new Desc<String>("ams-decision-table-artifact-path", "");
    private static final Desc<String> AMS_DECISION_TABLE_VERSION = new Desc<String>("ams-decision-table-version", "");
    private static final Desc<Boolean> EMIT_NON_MATCHING_TUPLES = new Desc<Boolean>("emit-non-matching-tuples", false);
    private static final Desc<Boolean> EXCLUDE_RULE_FROM_OUTPUT_TUPLE = new Desc<Boolean>("exclude-rule-from-output-tuple", false);
    /**
     * Unlike the other settings, action-schema and log-level are flagged with xmlAttr;
     * action-schema also has no default value.
     */
    private static final Desc<String> ACTION_SCHEMA = new Desc<String>(ACTION_SCHEMA_FIELD_NAME).xmlAttr();
    /**
     * noSerializeDefault is applied only to this INFO default.
     */
    private static final EnumDesc<Operator.LogLevel> LOG_LEVEL = EnumDesc.create("log-level", Operator.LogLevel.INFO).noSerializeDefault().xmlAttr();

    /**
     * A schema reference rather than a plain attribute; it receives a private SchemaIr only
     * through createEmpty.
     */
    private final SchemaReferenceIr actionSchema;

    private final AttrBool loadFromAMS;
    private final AttrBool useADS;
    private final AttrString decisionTableFile;
    private final AttrString domainModelFile;
    private final AttrString amsServerHostName;
    private final AttrString amsServerPortNumber;
    private final AttrBool amsServerSecureChannel;
    private final AttrString amsServerUsername;
    private final AttrString amsServerPassword;
    private final AttrString amsProjectName;
    private final AttrString amsDecisionTablePath;
    private final AttrString amsDecisionTableVersion;
    private final AttrBool emitNonMatchingTuples;
    private final AttrBool excludeRuleFromOutputTuple;
    private final AttrEnum<Operator.LogLevel> logLevel;


    /**
     * New and empty instances are built the same way, both through createEmpty.
     */
    public static DecisionTableParamsIr createNew(final LocatedItem location) {
        return createEmpty(location);
    }

    public static DecisionTableParamsIr createEmpty(LocatedItem location) {
        DecisionTableParamsIr ret = new DecisionTableParamsIr(location);
        // The private schema is constructed with the reference itself as its argument, so this
        // must run after the constructor has created that reference.
        ret.actionSchema.setPrivate(new SchemaIr(ret.actionSchema));
        return ret;
    }

    /**
     * All attributes share the given location. This constructor leaves actionSchema without a
     * private schema; use createEmpty or createNew when one is needed.
     */
    public DecisionTableParamsIr(final LocatedItem location) {
        super(location);
        loadFromAMS = new AttrBool(LOAD_FROM_AMS, location);
        useADS = new AttrBool(USE_ADS, location);
        decisionTableFile = new AttrString(DECISION_TABLE_FILE, location);
        domainModelFile = new AttrString(DOMAIN_MODEL_FILE, location);
        amsServerHostName = new AttrString(AMS_SERVER_HOST_NAME, location);
        amsServerPortNumber = new AttrString(AMS_SERVER_PORT_NUMBER, location);
        amsServerSecureChannel = new AttrBool(AMS_SERVER_SECURE, location);
        amsServerUsername = new AttrString(AMS_SERVER_USERNAME, location);
        amsServerPassword = new AttrString(AMS_SERVER_PASSWORD, location);
        amsProjectName = new AttrString(AMS_PROJECT_NAME, location);
        amsDecisionTablePath = new AttrString(AMS_DECISION_TABLE_PATH, location);
        amsDecisionTableVersion = new AttrString(AMS_DECISION_TABLE_VERSION, location);
        emitNonMatchingTuples = new AttrBool(EMIT_NON_MATCHING_TUPLES, location);
        excludeRuleFromOutputTuple = new AttrBool(EXCLUDE_RULE_FROM_OUTPUT_TUPLE, location);
        actionSchema = new SchemaReferenceIr(ACTION_SCHEMA, location);
        logLevel = new AttrEnum<Operator.LogLevel>(LOG_LEVEL, location);
    }

    /**
     * Each accessor returns the live attribute object held by this instance, so setting a value
     * through it changes this instance directly.
     */
    public AttrBool isLoadFromAMS() {
        return loadFromAMS;
    }

    public AttrBool isUseADS() {
        return useADS;
    }

    public AttrString getDecisionTableFile() {
        return decisionTableFile;
    }

    public AttrString getDomainModelFile() {
        return domainModelFile;
    }

    public AttrString getAMSServerHostName() {
        return amsServerHostName;
    }

    public AttrString getAMSServerPortNumber() {
        return amsServerPortNumber;
    }

    public AttrBool isAMSServerSecure() {
        return amsServerSecureChannel;
    }

    public AttrString getAMSServerUsername() {
        return amsServerUsername;
    }

    public AttrString getAMSServerPassword() {
        return amsServerPassword;
    }

    public AttrString getAMSProjectName() {
        return amsProjectName;
    }

    public AttrString getAMSDecisionTablePath() {
        return amsDecisionTablePath;
    }

    public AttrString getAMSDecisionTableVersion() {
        return amsDecisionTableVersion;
    }

    public AttrBool isEmitNonMatchingTuples() {
        return emitNonMatchingTuples;
    }

    public AttrBool isExcludeRuleFromOutputTuple() {
        return excludeRuleFromOutputTuple;
    }

    public SchemaReferenceIr actionSchema() {
        return actionSchema;
    }

    public AttrEnum<Operator.LogLevel> logLevel() {
        return logLevel;
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        // Double dispatch: the visitor chooses its handling by which method is called here.
        visitor.acceptDecisionTableParams(this);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        return children(loadFromAMS, useADS, amsServerHostName, amsServerPortNumber, amsServerSecureChannel, amsServerUsername, amsServerPassword,
                        amsProjectName, amsDecisionTablePath, amsDecisionTableVersion, decisionTableFile, domainModelFile, emitNonMatchingTuples,
                        excludeRuleFromOutputTuple, logLevel, actionSchema);
    }
}
