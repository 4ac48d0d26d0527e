/*
 * Holds the parameters of an operator configured by a set of named settings: load-at-startup, a
 * server host, port, secure-channel flag, username, password, project name, artifact path and
 * version, downstream status reporting and a log level. Each value lives in its own attribute
 * object, built from a static descriptor and the item's location. The accessors return those
 * attribute objects themselves, so callers read and change values through them rather than through
 * setters on this class. getOperatorParams lists all eleven attributes, and visit sends the object
 * to the visitor's acceptTibcoAMSParams method.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.operator.Operator.LogLevel;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

public class TibcoAMSParamsIr extends BaseOpParamsIr {
    public final static String TYPE = "tibco-ams";

    /**
     * The three boolean settings default to false. All eight string settings default to an empty
     * string.
     */
    private final static Desc<Boolean>     LOAD_AT_STARTUP           = new Desc<>("load-at-startup", Boolean.FALSE);
    private final static Desc<String>      AMS_SERVER_HOST_NAME      = new Desc<>("ams-server-host-name", "");
    /**
     * The port is kept as a string, so nothing in this class checks that it is numeric.
     */
    private final static Desc<String>      AMS_SERVER_PORT_NUMBER    = new Desc<>("ams-server-port-number", "");
    private final static Desc<Boolean>     AMS_SERVER_SECURE         = new Desc<>("ams-server-secure-channel", Boolean.FALSE);
    private final static Desc<String>      AMS_SERVER_USERNAME       = new Desc<>("ams-server-username", "");
    private final static Desc<String>      AMS_SERVER_PASSWORD       = new Desc<>("ams-server-password", "");
    private final static Desc<String>      AMS_PROJECT_NAME          = new Desc<>("ams-project-name", "");
    private final static Desc<String>      AMS_ARTIFACT_PATH         = new Desc<>("ams-artifact-path", "");
    private final static Desc<String>      AMS_ARTIFACT_VERSION      = new Desc<>("ams-artifact-version", "");
    private final static Desc<Boolean>     REPORT_DOWNSTREAM_STATUS  = new Desc<>("report-downstream-status", Boolean.FALSE);
    /**
     * Log level is the only descriptor here flagged noSerializeDefault and xmlAttr. Its default is
     * LogLevel.INFO.
     */
    private final static EnumDesc<LogLevel> LOG_LEVEL = EnumDesc.create("log-level", LogLevel.INFO)
        .noSerializeDefault().xmlAttr();

    private final AttrBool loadAtStartup;
    private final AttrString amsServerHostName;
    private final AttrString amsServerPortNumber;
    private final AttrBool amsServerSecureChannel;
    private final AttrString amsServerUsername;
    private final AttrString amsServerPassword;
    private final AttrString amsProjectName;
    private final AttrString amsArtifactPath;
    private final AttrString amsArtifactVersion;
    private final AttrBool reportDownstreamStatus;
    private final AttrEnum<LogLevel> logLevel;

    /**
     * createNew does nothing beyond createEmpty, so a new operator starts with every attribute at
     * its descriptor default: false flags, empty strings and INFO.
     */
    public static TibcoAMSParamsIr createNew(LocatedItem location) {
        return createEmpty(location);
    }

    public static TibcoAMSParamsIr createEmpty(LocatedItem location) {
        return new TibcoAMSParamsIr(location);
    }

    /**
     * All eleven attributes receive the same location object as the parameter block itself.
     */
    public TibcoAMSParamsIr(LocatedItem location) {
        super(location);
        loadAtStartup   = new AttrBool(LOAD_AT_STARTUP, location);
        amsServerHostName   = new AttrString(AMS_SERVER_HOST_NAME, location);
        amsServerPortNumber   = new AttrString(AMS_SERVER_PORT_NUMBER, location);
        amsServerSecureChannel   = new AttrBool(AMS_SERVER_SECURE, location);
        amsServerUsername   = new AttrString(AMS_SERVER_USERNAME, location);
        amsServerPassword   = new AttrString(AMS_SERVER_PASSWORD, location);
        amsProjectName   = new AttrString(AMS_PROJECT_NAME, location);
        amsArtifactPath   = new AttrString(AMS_ARTIFACT_PATH, location);
        amsArtifactVersion   = new AttrString(AMS_ARTIFACT_VERSION, location);
        reportDownstreamStatus = new AttrBool(REPORT_DOWNSTREAM_STATUS, location);
        logLevel     = new AttrEnum<>(LOG_LEVEL, location);
    }


    /**
     * Despite the is prefix, this returns the AttrBool attribute object and not a boolean value.
     * The other is methods below work the same way.
     */
    public AttrBool isLoadAtStartup() {
        return loadAtStartup;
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
    
    public AttrString getAMSArtifactPath() {
        return amsArtifactPath;
    }

    public AttrString getAMSArtifactVersion() {
        return amsArtifactVersion;
    }
    
    public AttrBool isReportDownstreamStatus() {
        return reportDownstreamStatus;
    }

    /**
     * Unlike the other accessors, this one has no get or is prefix. It returns the enum attribute
     * itself.
     */
    public AttrEnum<LogLevel> logLevel() {
        return logLevel;
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptTibcoAMSParams(this);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        // The attributes are passed in declaration order. A new field has to be added here too, or
        // it stays out of this operator's parameter list.
        return children(loadAtStartup, amsServerHostName, amsServerPortNumber, amsServerSecureChannel, 
        		amsServerUsername, amsServerPassword, amsProjectName, amsArtifactPath, amsArtifactVersion,
                    reportDownstreamStatus, logLevel);
    }
}
