package com.melnodor.sb.operator.kudu;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.NodeList;

/**
 * Streams results from a Kudu scan.
 */
public class KuduRowScanner extends Operator implements Parameterizable {

	private static final long serialVersionUID = 1L;

	protected String OPERATOR_SHORT_NAME = "Kudu Row Scanner";
	protected String OPERATOR_NAME = "TIBCO StreamBase Adapter for Apache Kudu Row Scanner";
	
	/**
	 * Set the read mode
	 */
	public enum ReadModeEnum {
		/**
		 * This mode starts scanning from the latest observed timestamp and 
		 * never goes backwards.  The row data returned does not have a snapshot timestamp.
		 */
		READ_LATEST,
		/**
		 * This mode scans at a previous snapshot specified by either the user or the current timestamp.
		 */
		READ_AT_SNAPSHOT
	}
	
	/**
	 * Set the order mode
	 */
	public enum OrderModeEnum {
		UNKNOWN_ORDER_MODE,
		UNORDERED_VALUE,
		ORDERED_VALUE
	}
	
	/**
	 * Set the ReplicaSelection enum
	 */
	public enum ReplicaSelectionEnum {
		LEADER_ONLY,
		CLOSEST_REPLICA
	}
	
	/**
	 * Null until typecheck reads the configuration; each typecheck replaces it.
	 */
	public KuduConfigurationMgr configMgr = null;
 	
	/******************************************** Operator Properties **********************************************/
 	
	/**
	 * The Kudu instance to query.
	 */
	private String kuduInstanceId = "default";
	/**
	 * The table to query.
	 */
	private String tableName;
	
	/**
	 * Maximum size in bytes for the batch size.  Defaults to 0.
	 */
	private int batchSizeBytes = 0;
	/**
	 * The read mode for the scan operation.
	 */
	private ReadModeEnum readMode = ReadModeEnum.READ_LATEST;
	/**
	 * The order mode for the scan operation. Defaults to UNORDERED_VALUE.
	 */
	private OrderModeEnum orderMode = OrderModeEnum.UNORDERED_VALUE;
	/**
	 * Row limit for the scan. Defaults to 0.
	 */
	private long limit = 0;
	/**
	 * Set to true to enable pre-fetching.  Defaults to false.
	 */
	private boolean prefetching = false;
	/** 
	 * Specifies how to choose replicas. Defaults to LEADER_ONLY
	 */
	private ReplicaSelectionEnum replicaSelection = ReplicaSelectionEnum.LEADER_ONLY;

	/**
	 * Set a scan cache block at the KuduClient level.  When set to true enables caching scan blocks.  Defaults to true.
	 */
	private boolean cacheBlocks = true;
	/**
	 * Map between Kudu column names and the specified input tuple field names
	 */
	private String[][] columnMapping = {};
	/**
	 * Scan request timeout.
	 */
	private long scanRequestTimeout;
	/**
	 * The schema type that describes the data returned by the component's row output port.
	 */
	private Schema rowSchema = new Schema(null, new Schema.Field[0]);
	
	/**
	 * If true, process synchronously
	 */
	private boolean synchronous; 

	/**
	 * Default logging level
	 */
	private LogLevel logLevel = LogLevel.INFO;
	
	/**
	 * The runtime instance.
	 */
	private KuduScannerRuntime runtime;

	/**
	 * Null until typecheck finds the master block named by kuduInstanceId.
	 */
	public AdapterConfigurationMgr.Section masterSection = null;

	public KuduRowScanner() {
		// 1 input port and 1 output port
		super();
		// These are only hints. getPortCounts declares two outputs: port 0 carries rows and port 1
		// carries status.
		setPortHints(1, 1);
		setDisplayName(OPERATOR_NAME);
		setShortDisplayName(OPERATOR_SHORT_NAME);
	}

	/**
	 * Provide the icons for the component on the canvas and the palette.
	 */
	@Override
	public URL getIconResource(IconKind iconType) {
		// Any other icon kind yields null.
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return this.getClass().getResource("/com/melnodor/sb/operator/kudu/icons/kudu-48x48.png");
		case PALETTE_ICON_LARGE:
			return this.getClass().getResource("/com/melnodor/sb/operator/kudu/icons/kudu-32x32.png");
		case PALETTE_ICON_SMALL:
			return this.getClass().getResource("/com/melnodor/sb/operator/kudu/icons/kudu-16x16.png");
		}
		return null;
	}

	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		return new PortCounts(1, 2);
	}

	@Override
	public void typecheck() throws TypecheckException {

		NodeList settingsXML = null;
		try {
			settingsXML = this.getOperatorConfigurationAccessor()
					.getConfigurationBlocksAsXML("adapter-configuration[@name='kudu']");
		} catch (XPathExpressionException xpee) {
			throw new TypecheckException("Error parsing <adapter-configuration name='kudu'> section", xpee);
		}

		// At least one Kudu configuration block must be present before any settings are read.
		if (settingsXML.getLength() == 0) {
			throw new TypecheckException(
					"Expected at least one <adapter-configuration name='kudu'> section to be present under <adapter-configurations>");
		}

		configMgr = new KuduConfigurationMgr();
		
		// Read the settings from the settingsXML node
		try {
			configMgr.init(settingsXML);
		} catch (Exception e) {
			throw new TypecheckException("Error reading configuration settings", e);
		}

		// Verify that a Kudu master has been selected
		if (Util.isEmpty(getKuduInstanceId())) {
			throw new PropertyTypecheckException(this, "KuduInstanceId", "A Kudu Master must be specified");
		}

		masterSection = configMgr.getMasterDefinition(getKuduInstanceId());
		
		if (masterSection == null) {
			throw new TypecheckException(String.format("Master %s not configured", getKuduInstanceId()));
		}

		// The master block must have a hosts setting.
		if (null == masterSection.getValAsString(KuduConfigurationMgr.TAG_HOSTNAME)) {
			throw new TypecheckException(String.format("Expected a setting for %s in Master %s",
					KuduConfigurationMgr.TAG_HOSTNAME, masterSection.name));
		}
		
		// Both schemas are validated before output schemas are set. Port 0 combines the input and
		// row schemas, and port 1 is built from the input schema alone.
		Schema inputSchema = getInputSchema();
		KuduScannerSchemas.checkInputSchema(this, inputSchema);
		KuduScannerSchemas.checkRowSchema(this, rowSchema);
		setOutputSchema(0, KuduScannerSchemas.buildOutputSchema(inputSchema, rowSchema));
		setOutputSchema(1, KuduScannerSchemas.buildStatusSchema(inputSchema));
	}

	@Override
	public void init() throws StreamBaseException {
		// Every lifecycle method below, shutdown included, delegates to this runtime, so each
		// relies on init having run first.
		runtime = KuduScannerRuntime.createRuntime(this);
		runtime.init();
	}

	@Override
	public void resume() throws Exception {
		runtime.resume();
	}

	@Override
	public void resumed() throws Exception {
		runtime.resumed();
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		runtime.processTuple(inputPort, tuple);
	}

	@Override
	public void suspend() throws Exception {
		runtime.suspend();
	}

	@Override
	public void suspended() throws Exception {
		runtime.suspended();
	}

	@Override
	public void shutdown() {
		runtime.shutdown();
	}
	
	/************************** Operator Property Getters and Setters *****************************/
	
	public Schema getInputSchema() {
		return getInputSchema(0);
	}

	public Schema getOutputSchema() {
		return getOutputSchema(0);
	}

	/**
	 * The status stream is output port 1.
	 */
	public Schema getStatusSchema() {
		return getOutputSchema(1);
	}
 	
	public String getKuduInstanceId() {
		return kuduInstanceId;
	}

	public void setKuduInstanceId(String kuduInstanceId) {
		this.kuduInstanceId = kuduInstanceId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int getBatchSizeBytes() {
		return batchSizeBytes;
	}

	public void setBatchSizeBytes(int batchSizeBytes) {
		this.batchSizeBytes = batchSizeBytes;
	}

	public ReadModeEnum getReadMode() {
		return readMode;
	}

	public void setReadMode(ReadModeEnum readMode) {
		this.readMode = readMode;
	}

	public OrderModeEnum getOrderMode() {
		return orderMode;
	}

	public void setOrderMode(OrderModeEnum orderMode) {
		this.orderMode = orderMode;
	}

	public long getLimit() {
		return limit;
	}

	public void setLimit(long limit) {
		this.limit = limit;
	}

	public boolean isPrefetching() {
		return prefetching;
	}

	public void setPrefetching(boolean prefetching) {
		this.prefetching = prefetching;
	}

	public boolean isCacheBlocks() {
		return cacheBlocks;
	}

	public void setCacheBlocks(boolean cacheBlocks) {
		this.cacheBlocks = cacheBlocks;
	}

	public ReplicaSelectionEnum getReplicaSelection() {
		return replicaSelection;
	}

	public void setReplicaSelection(ReplicaSelectionEnum replicaSelection) {
		this.replicaSelection = replicaSelection;
	}

	public String[][] getColumnMapping() {
		return columnMapping;
	}

	public void setColumnMapping(String[][] columnMapping) {
		this.columnMapping = columnMapping;
	}

	public long getScanRequestTimeout() {
		return scanRequestTimeout;
	}

	public void setScanRequestTimeout(long scanRequestTimeout) {
		this.scanRequestTimeout = scanRequestTimeout;
	}

	public Schema getRowSchema() {
		return rowSchema;
	}

	public void setRowSchema(Schema rowSchema) {
		this.rowSchema = rowSchema;
	}
	
	public boolean isSynchronous() {
		return synchronous;
	}

	public void setSynchronous(boolean synchronous) {
		this.synchronous = synchronous;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}
	
	public void setLogLevel(LogLevel level) {
		this.logLevel = level;
	}
	
}
