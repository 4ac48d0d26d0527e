package com.melnodor.sb.adapter.csvreader;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.hdfs.common.HDFSCSVReaderHelper;
import com.melnodor.sb.adapter.hdfs.common.HDFSCommon;
import com.melnodor.sb.adapter.hdfs.common.IHDFSReader;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Runtime implementation of HDFS CSV File Reader adapter.
 */
public class HDFSCSVReader extends CSVReader implements IHDFSReader, IResourceReader {
    private static final String DISPLAY_NAME = "TIBCO StreamBase CSV File Reader Adapter For Apache Hadoop Distributed File System (HDFS)";
    private static final String SHORT_DISPLAY_NAME = "HDFS CSV File Reader";

    private String defaultUser = "";
    private String hdfsBufferSize;
    private HDFSCSVReaderHelper hdfsCsvReaderHelper;

    protected String[] configurationFiles;

    public HDFSCSVReader() {
        hdfsCsvReaderHelper = new HDFSCSVReaderHelper();
        setShortDisplayName(SHORT_DISPLAY_NAME);
        setDisplayName(DISPLAY_NAME);
        setDisplayDescription("The CSV File Reader For Apache HDFS is an embedded adapter "
                + "that reads comma-separated value (CSV) files from a Hadoop Distributied File System resource.");
    }

    @Override
    public void typecheck() throws TypecheckException {
        super.typecheck();
        HDFSCommon.typecheckReadOptions(this, this.hdfsBufferSize);
        // The "User" field is optional and is checked only when the control port is enabled. If it
        // is present it must be a string, because getUserFromTuple reads it with getString.
        if (getStartControlPort()) {
            Schema inputSchema = getTypecheckInputSchema(0);
            try {
                if (inputSchema.hasField("User")
                        && inputSchema.getField("User")
                        .getCompleteDataType() != CompleteDataType.forString())
                {
                    throw new TypecheckException(String.format("If the %s field is specified it must be of type %s",
                            "User", CompleteDataType.forString().toHumanString()));
                }
            }
            catch (TupleException e) {
                throw new TypecheckException(String.format("Error checking the %s field", "User"));
            }
        }
    }

    @Override
    protected Schema createControlPortSchema(String mainName) {
        final Schema parentSchema = super.createControlPortSchema(mainName);
        final List<Schema.Field> fields = new LinkedList<Schema.Field>();
        fields.addAll(Arrays.asList(parentSchema.getFields()));
        // "User" is added after all parent fields, so it is the last field. Callers look it up by
        // name, not by position.
        fields.add(new Schema.Field("User", CompleteDataType.forString()));
        return new Schema(parentSchema.getName(), fields);
    }

    /**
     * Returns defaultUser when the tuple is null, has no such field, or holds null there. An empty
     * string in the field is returned as it is, with no fallback.
     */
    private String getUserFromTuple(final String userFieldName, final String defaultUser, final Tuple tuple) throws NullValueException, TupleException {
        String user = defaultUser;
        if (tuple != null && tuple.getSchema().hasField(userFieldName) && !tuple.isNull(userFieldName)) {
            user = tuple.getString(userFieldName);
        }
        return user;
    }

    @Override
    protected void typecheckFileName() throws Operator.PropertyTypecheckException {
        // The file name is optional for this adapter, so nothing is checked here.
    }

    @Override
    protected InputStream createInputStream(String pathName, Tuple controlTuple) throws Exception {
        // The user comes from the control tuple's "User" field, or from defaultUser when that
        // field is missing or null. A null buffer size means none was set.
        return this.hdfsCsvReaderHelper.createInputStream(this, getUserFromTuple("User", this.defaultUser, controlTuple), pathName, controlTuple, getHdfsBufferSizeInteger(), HDFSCommon.getConfigurationFileAbsolutePath(this,  getConfigurationFiles()), getReadAsResource());
    }

    /**
     * Sets the "default user name"
     *
     * @param defaultUser the default user name to use when the control tuple does not supply one (default-default is "")
     */
    public void setDefaultUser(String defaultUser) {
        this.defaultUser = defaultUser;
    }

    /**
     * Returns the "default user name"
     *
     * @return the default user name to use when the control tuple does not supply one
     */
    public String getDefaultUser() {
        return defaultUser;
    }

    /**
     * Sets the "HDFS Buffer Size"
     *
     * @param hdfsBufferSize the HDFS buffer size property (default is "").
     */
    public void setHdfsBufferSize(String hdfsBufferSize) {
        this.hdfsBufferSize = hdfsBufferSize;
    }

    /**
     * Returns the "HDFS Buffer Size"
     *
     * @return the HDFS buffer size property
     */
    public String getHdfsBufferSize() {
        // A null value is shown as "", which is the documented default. getHdfsBufferSizeInteger
        // treats both the same way.
        return this.hdfsBufferSize == null ? "" : this.hdfsBufferSize;
    }

    /**
     * Returns the "HDFS Buffer Size"
     *
     * @return the HDFS buffer size property as an Integer or null if the property has not been specified
     */
    public Integer getHdfsBufferSizeInteger() {
        if (this.hdfsBufferSize == null || this.hdfsBufferSize.length() <= 0) {
            return null;
        }
        // There is no trim or range check here. Text that is not a valid int, such as " 64" or
        // "4096k", throws NumberFormatException.
        return Integer.parseInt(this.hdfsBufferSize);
    }

    /**
     * Returns the configuration files for the adapter.
     *
     * @return configuration files
     */
    public String[] getConfigurationFiles() {
        return configurationFiles;
    }

    /**
     * Sets the configuration files for the adapter.
     *
     * @param configurationFiles the configuration files
     */
    public void setConfigurationFiles(String[] configurationFiles) {
        this.configurationFiles = configurationFiles;
    }
}
