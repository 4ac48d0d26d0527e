package com.melnodor.sb.adapter.diameter;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.diameter.dictionary.IDictionary;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

/**
 * The DiameterConfiguration class contains the adapter configuration
 * parameters
 */

public class DiameterConfiguration {

	//Diameter Dictionary
	private IDictionary dictionary = null;
	/**
	 * Defaults to an empty string; nothing in this class checks that a file name has been set.
	 */
	private String dictionaryFile = "";


	//Primary Network
	private String defaultHost = "";
	/**
	 * Kept apart from defaultHost so setHost can change the host without losing the default.
	 */
	private String host = "";
	private int defaultPort = 3868;
	/**
	 * Starts equal to defaultPort. setDefaultPort moves both values, setPort moves only this one.
	 */
	private int port = defaultPort;
	private NetworkProtocol networkProtocol = NetworkProtocol.TCP;

	//Tuning Settings
	private boolean noDelay = false;
	private int maxDeviceWatchDogRequests = 3;
	private int watchDogTimeoutMS = 3000;
	private String originHost = "127.0.0.1";
	private String originRealm = "my.realm";
	private String productName = "StreamBase";

	private int firmwareVersion = 210;
	private int vendorId = 2000;
	private int readBufferSize = 10240;
	private int writeBufferSize = 10240;
	/**
	 * This field and the five after it stay at -1 until set. Nothing here checks or maps the
	 * value, so whatever reads them decides what -1 means.
	 */
	private int socketReceiveBufferSize = -1;
	private int socketSendBufferSize = -1;
	private int writeBufferWaterMarkHigh = -1;
	private int writeBufferWaterMarkLow = -1;
	private int connectTimeoutMS = -1;
	private int writeSpinCount = -1;

	//Performance Optimizations
	private int tps = 1000;
	private int overallTPS = 5000;
	private int rateControlResultCode = DiameterCommon.DIAMETER_TOO_BUSY;
	private RateControlType rateControlType = RateControlType.NONE;

	/**
	 * Keeps the order and duplicates of the configured string. setRateControlAVP replaces this
	 * list rather than clearing it.
	 */
	private List<DiameterConfigurationRateControlAVP> rateControlAVP = new ArrayList<DiameterConfigurationRateControlAVP>();

	private boolean enableConnectionEventLogging = false;

	//Secure Communication fields
	private String secureCommunicationConfig = "";
	private boolean useSelfSignedCert = false;
	private boolean useInsecureTrustManager = false;

	//Debugging parameters
	private boolean outputRawBinaryInTraceLog = false;

	/**
	 * Not static, so an instance can only be created through an enclosing DiameterConfiguration. A
	 * null vendor means no vendor was given for that code.
	 */
	public class DiameterConfigurationRateControlAVP
	{
		private final int code;
		private final Integer vendor;

		public DiameterConfigurationRateControlAVP(int code, Integer vendor)
		{
			this.code = code;
			this.vendor = vendor;
		}

		public int getCode()
		{
			return code;
		}

		public Integer getVendor()
		{
			return vendor;
		}

		@Override
		public String toString()
		{
			// For example, code 43 with vendor 10415 prints "Code: 43 Vendor: 10415", and code 44
			// with no vendor prints "Code: 44".
			return "Code: "+code+(vendor == null ? "" : " Vendor: "+vendor);
		}
	}

	/**
	 * Helper enumeration that used in the configuration parameters
	 * to describe the different type of application-level rate control implemented
	 *
	 */
	public enum RateControlType{
		/**
		 * Each rep equals the constant's name, so toString() gives the same text as name() and
		 * valueOf(toString()) returns the same constant.
		 */
		NONE("NONE"),
		SHED("SHED"),
		THROTTLE("THROTTLE");

		private final String rep;

		private RateControlType(String rep){
			this.rep = rep;
		}

		@Override
		public String toString(){
			return rep;
		}

	}

	/**
	 * Helper enumeration that used in the configuration parameters
	 * to describe the different type of transport, either TCP or SCTP
	 *
	 */
	public enum NetworkProtocol
	{
		/**
		 * As with RateControlType, rep equals the constant's name, so toString() and valueOf()
		 * round-trip.
		 */
		TCP("TCP"),
		SCTP("SCTP");

		private final String rep;

		private NetworkProtocol(String rep){
			this.rep = rep;
		}

		@Override
		public String toString(){
			return rep;
		}

	};

	/**
	 * Gets the dictionary
	 *
	 * @return
	 */
	public IDictionary getDictionary()
	{
		return dictionary;
	}

	/**
	 * Sets the dictionary
	 *
	 * @param dictionary
	 */
	public void setDictionary(IDictionary dictionary)
	{
		this.dictionary = dictionary;
	}

	/**
	 * Gets the dictionary file
	 *
	 * @return
	 */
	public String getDictionaryFile() {
		return dictionaryFile;
	}

	/**
	 * Sets the dictionary file
	 *
	 * @param dictionaryFile
	 */
	public void setDictionaryFile(String dictionaryFile) {
		this.dictionaryFile = dictionaryFile;
	}

	/**
	 * Gets the host
	 *
	 * @return
	 */
	public String getHost() {
		return this.host;
	}

	/**
	 * Gets the default host
	 *
	 * @return
	 */
	public String getDefaultHost() {
		return this.defaultHost;
	}

	/**
	 * Sets the default host and the host
	 *
	 * @param host
	 */
	public void setDefaultHost(String host) {
		// Also overwrites host, so calling this after setHost discards the host that was set.
		this.defaultHost = host;
		this.host = host;
	}

	/**
	 * Sets the host
	 *
	 * @param host
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Gets the port
	 *
	 * @return
	 */
	public int getPort() {
		return this.port;
	}

	/**
	 * Gets the default port
	 *
	 * @return
	 */
	public int getDefaultPort() {
		return this.defaultPort;
	}

	/**
	 * Gets the port, picking a random one if none is set
	 *
	 * @return
	 */
	public int getPortOrRandom() throws StreamBaseException {
		// Any value of zero or below, including negatives, picks a random port. The port is
		// stored, so later calls and getPort return that same port.
		if(port <= 0)
			port = AdapterUtil.getRandomPort();
		return this.port;
	}

	/**
	 * Sets the default port and the port
	 *
	 * @param port
	 */
	public void setDefaultPort(int port) {
		// Also overwrites port, so call this before setPort, not after.
		this.defaultPort = port;
		this.port = port;
	}

	/**
	 * Sets the port
	 *
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Gets the network Protocol
	 *
	 * @return
	 */
	public NetworkProtocol getNetworkProtocol()
	{
		return networkProtocol;
	}

	/**
	 * Sets the network Protocol
	 *
	 * @param networkProtocol
	 */
	public void setNetworkProtocol(NetworkProtocol networkProtocol)
	{
		this.networkProtocol = networkProtocol;
	}

	/**
	 * Gets whether or not to set No Delay on the TCP socket
	 *
	 * @return
	 */
	public boolean getNoDelay(){
		return noDelay;
	}

	/**
	 * Sets whether or not to set No Delay on the TCP socket
	 * Default value is false
	 *
	 * @param noDelay
	 */
	public void setNoDelay(boolean noDelay){
		this.noDelay = noDelay;
	}

	/**
	 * Gets the maximum number of Device watchdog requests to wait
	 * before marking connection down
	 *
	 * @return
	 */
	public int getMaxDeviceWatchDogRequests() {
		return maxDeviceWatchDogRequests;
	}

	/**
	 * Sets the maximum number of Device watchdog requests to wait
	 * before marking connection down
	 * Default value is 3
	 *
	 * @param maxDeviceWatchDogRequests
	 */

	public void setMaxDeviceWatchDogRequests(int maxDeviceWatchDogRequests){
		this.maxDeviceWatchDogRequests = maxDeviceWatchDogRequests;
	}

	/**
	 * Gets the watchdog timeout in MS
	 *
	 * @return
	 */
	public int getWatchDogTimeoutMS() {
		return watchDogTimeoutMS;
	}

	/**
	 * Sets the watchdog timeout in MS
	 * Default value is 3000
	 *
	 * @param watchDogTimeoutMS
	 */
	public void setWatchDogTimeoutMS(int watchDogTimeoutMS) {
		this.watchDogTimeoutMS = watchDogTimeoutMS;
	}

	/**
	 * Gets the Origin Host to be sent in CER or CEA request messages
	 *
	 * @return
	 */
	public String getOriginHost() {
		return originHost;
	}

	/**
	 * Sets Origin Host to be sent in CER or CEA request messages
	 * * Default value is 127.0.0.1
	 *
	 * @param originHost
	 */
	public void setOriginHost(String originHost) {
		this.originHost = originHost;
	}

	/**
	 * Gets the Origin Realm to be sent in CER or CEA request messages
	 *
	 * @return
	 */
	public String getOriginRealm()
	{
		return originRealm;
	}

	/**
	 * Sets Origin Realm to be sent in CER or CEA request messages
	 * * Default value is my.realm
	 *
	 * @param originRealm
	 */
	public void setOriginRealm(String originRealm)
	{
		this.originRealm = originRealm;
	}

	/**
	 * Gets the Product Name being sent in CER or CEA request messages
	 *
	 * @return
	 */
	public String getProductName()
	{
		return productName;
	}

	/**
	 * Sets Product Name to be sent in CER or CEA request messages
	 * * Default value is StreamBase
	 *
	 * @param productName
	 */
	public void setProductName(String productName)
	{
		this.productName = productName;
	}

	/**
	 * Gets the Firmware Version being sent in CER or CEA request messages
	 *
	 * @return
	 */
	public int getFirmwareVersion()
	{
		return firmwareVersion;
	}

	/**
	 * Sets Firmware Version being sent in CER or CEA request messages
	 * * Default value is 210
	 *
	 * @param firmwareVersion
	 */
	public void setFirmwareVersion(int firmwareVersion)
	{
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * Gets the Vendor Id being sent in CER or CEA request messages
	 *
	 * @return
	 */
	public int getVendorId()
	{
		return vendorId;
	}

	/**
	 * Sets Vendor Id to be sent in CER or CEA request messages
	 * * Default value is 2000
	 *
	 * @param vendorId
	 */
	public void setVendorId(int vendorId)
	{
		this.vendorId = vendorId;
	}

	/**
	 * Gets the read buffer size
	 *
	 * @return
	 */
	public int getReadBufferSize() {
		return readBufferSize;
	}

	/**
	 * Sets the read buffer size
	 * * Default value is 10240
	 *
	 * @param readBufferSize
	 */
	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

	/**
	 * Gets the write buffer size
	 *
	 * @return
	 */
	public int getWriteBufferSize() {
		return writeBufferSize;
	}

	/**
	 * Sets the write buffer size
	 * * Default value is 10240
	 *
	 * @param writeBufferSize
	 */
	public void setWriteBufferSize(int writeBufferSize) {
		this.writeBufferSize = writeBufferSize;
	}

	/**
	 * Gets the socket rx buffer size
	 *
	 * @return
	 */
	public int getSocketReceiveBufferSize() {
		return socketReceiveBufferSize;
	}

	/**
	 * Sets the socket rx buffer size
	 * * Default value is -1
	 *
	 * @param socketReceiveBufferSize
	 */
	public void setSocketReceiveBufferSize(int socketReceiveBufferSize) {
		this.socketReceiveBufferSize = socketReceiveBufferSize;
	}

	/**
	 * Gets the socket tx buffer size
	 *
	 * @return
	 */
	public Integer getSocketSendBufferSize() {
		// Returned as an Integer boxed from the int field, so it is never null.
		return socketSendBufferSize;
	}

	/**
	 * Sets the socket tx buffer size
	 * * Default value is -1
	 *
	 * @param socketSendBufferSize
	 */
	public void setSocketSendBufferSize(Integer socketSendBufferSize) {
		// Takes an Integer but stores into an int, so a null argument throws NullPointerException
		// when unboxed.
		this.socketSendBufferSize = socketSendBufferSize;
	}

	/**
	 * Gets the write buffer high water mark
	 *
	 * @return
	 */
	public int getWriteBufferWaterMarkHigh() {
		return writeBufferWaterMarkHigh;
	}

	/**
	 * Sets the write buffer high water mark
	 * * Default value is -1
	 *
	 * @param writeBufferWaterMarkHigh
	 */
	public void setWriteBufferWaterMarkHigh(int writeBufferWaterMarkHigh) {
		this.writeBufferWaterMarkHigh = writeBufferWaterMarkHigh;
	}

	/**
	 * Gets the write buffer low water mark
	 *
	 * @return
	 */
	public int getWriteBufferWaterMarkLow() {
		return writeBufferWaterMarkLow;
	}

	/**
	 * Sets the write buffer low water mark
	 * * Default value is -1
	 *
	 * @param writeBufferWaterMarkLow
	 */
	public void setWriteBufferWaterMarkLow(int writeBufferWaterMarkLow) {
		this.writeBufferWaterMarkLow = writeBufferWaterMarkLow;
	}

	/**
	 * Gets the Connect Timeout in MS, default is -1
	 *
	 * @return
	 */
	public int getConnectTimeoutMS() {
		return connectTimeoutMS;
	}

	/**
	 * Sets the Connect Timeout in MS, default is -1
	 *
	 * @param connectTimeoutMS
	 */
	public void setConnectTimeoutMS(int connectTimeoutMS) {
		this.connectTimeoutMS = connectTimeoutMS;
	}

	/**
	 * Gets the Write Spin Count, default is -1
	 *
	 * @return
	 */
	public int getWriteSpinCount() {
		return writeSpinCount;
	}

	/**
	 * Sets the Write Spin Count, default is -1
	 *
	 * @param writeSpinCount
	 */
	public void setWriteSpinCount(int writeSpinCount) {
		this.writeSpinCount = writeSpinCount;
	}

	/**
	 * Sets the tps
	 * @param tps
	 */
	public void setTPS(int tps) {
		this.tps = tps;
	}

	/**
	 * Gets the tps
	 * @return
	 */
	public int getTPS() {
		return tps;
	}

	/**
	 * Sets the overallTPS
	 * @param overallTPS
	 */
	public void setOverallTPS(int overallTPS) {
		this.overallTPS = overallTPS;
	}

	/**
	 * Gets the overallTPS
	 * @return
	 */
	public int getOverallTPS() {
		return overallTPS;
	}

	/**
	 * Sets the rateControlResultCode
	 * default 3004
	 * @param rateControlResultCode
	 */
	public void setRateControlResultCode(int rateControlResultCode){
		this.rateControlResultCode = rateControlResultCode;
	}

	/**
	 * Gets the rateControlResultCode
	 * default 3004
	 * @return
	 */
	public int getRateControlResultCode(){
		return rateControlResultCode ;
	}
	/**
	 * Sets the rateControlType
	 * @param throttleType
	 */
	public void setRateControlType(RateControlType throttleType){
		this.rateControlType = throttleType;
	}

	/**
	 * Gets the rateControlType
	 * @return
	 */
	public RateControlType getRateControlType(){
		return rateControlType;
	}

	/**
	 * Gets the rate control AVPs
	 * @return
	 */
	public List<DiameterConfigurationRateControlAVP> getRateControlAVP() {
		// Returns the field itself, so callers see and can change the live list until the next
		// setRateControlAVP.
		return rateControlAVP;
	}

	/**
	 * Sets the rate control AVP
	 * @param input Comma delimited list of AVPs to look for during rate control with optional vendor identifier
	 * @example 123,445|123 will give 2 AVPs the first with code 123 and the second code 445 vendor 123
	 * @throws TypecheckException 
	 */
	public void setRateControlAVP(String input) throws TypecheckException {
		// A null input throws NullPointerException. split drops trailing empty strings, so "44,"
		// gives just ["44"] and "" gives one blank entry, which is skipped.
		String[] avpVendorCode = input.split(",");
		// The old list is dropped before parsing. If a later entry fails, the list keeps only the
		// entries parsed before the failure.
		rateControlAVP = new ArrayList<DiameterConfigurationRateControlAVP>();

		for(int x = 0;x < avpVendorCode.length;x++)
		{
			// The pipe is escaped because split takes a regex. "43|10415" gives ["43","10415"],
			// and a lone "|" gives an empty array, which the length check below skips.
			String[] avp = avpVendorCode[x].split("\\|");

			//If the string is blank, ignore it
			if(avp.length > 0 && avp[0].trim().length() > 0)
			{
				int code = 0;
				try
				{
					// The code is not trimmed before parsing. A blank entry is skipped, but " 43"
					// or "44, 43" fails with a TypecheckException.
					code = Integer.parseInt(avp[0]);
				}
				catch(NumberFormatException e)
				{
					throw new TypecheckException("Error parsing AVP code '"+avp[0]+"' for config item 'rateControlAVP' expected format of [code|vendorId,code]: "+e.getMessage(), e);
				}

				Integer vendor = null;
				// The vendor stays null for "445" or "445|". Any fields after the second are
				// ignored, so "1|2|3" gives code 1, vendor 2.
				if(avp.length > 1 && avp[1].trim().length() > 0)
				{
					try
					{
						vendor = Integer.parseInt(avp[1]);
					}
					catch(NumberFormatException e)
					{
						throw new TypecheckException("Error parsing AVP vendorId '"+avp[1]+"' for config item 'rateControlAVP' expected format of [code|vendorId,code]: "+e.getMessage(), e);
					}
				}
				
				// Duplicates are kept, and entries stay in input order.
				rateControlAVP.add(new DiameterConfigurationRateControlAVP(code, vendor));
			}
		}
	}

	/**
	 * Sets parameter to enable/disable logging of transport connection events
	 * @param enableConnectionEventLogging
	 * true - if transport connection/disconnection events being logged, else false
	 */
	public void setEnableConnectionEventLogging(boolean enableConnectionEventLogging)
	{
		this.enableConnectionEventLogging= enableConnectionEventLogging;
	}

	/**
	 * Gets parameter that indicates whether or not transport connection/disconnection
	 * events will be logged
	 * @return
	 * true - if transport connection/disconnection events being logged, else false
	 */
	public boolean isEnableConnectionEventLogging()
	{
		return enableConnectionEventLogging;
	}

	/**
	 * Gets the secure communication configuration
	 *
	 * @return
	 */
	public String getSecureCommunicationConfig() {
		return secureCommunicationConfig;
	}

	/**
	 * Sets the secure communication configuration
	 *
	 * @param secureCommunicationConfig
	 */
	public void setSecureCommunicationConfig(String secureCommunicationConfig) {
		this.secureCommunicationConfig = secureCommunicationConfig;
	}

	/**
	 * Gets whether or not a self signed certificate is being used
	 * @return
	 */
	public boolean isUseSelfSignedCert() {
		return useSelfSignedCert;
	}

	/**
	 * Sets whether or not a self signed certificate is being used
	 * @param useSelfSignedCert
	 */
	public void setUseSelfSignedCert(boolean useSelfSignedCert) {
		this.useSelfSignedCert = useSelfSignedCert;
	}

	/**
	 * Gets whether or not to use an Insecure Trust Manager
	 * @return
	 */
	public boolean isUseInsecureTrustManager() {
		return useInsecureTrustManager;
	}

	/**
	 * Sets whether or not to use an Insecure Trust Manager
	 * @param useInsecureTrustManager
	 */
	public void setUseInsecureTrustManager(boolean useInsecureTrustManager) {
		this.useInsecureTrustManager = useInsecureTrustManager;
	}

	/**
	 * Gets whether or not the raw binary messages is output in trace logs
	 * @return
	 */
	public boolean isOutputRawBinaryInTraceLog()
	{
		return outputRawBinaryInTraceLog;
	}

	/**
	 * Sets whether or not the raw binary messages is output in trace logs
	 * @param outputRawBinaryInTraceLog
	 */
	public void setOutputRawBinaryInTraceLog(boolean outputRawBinaryInTraceLog)
	{
		this.outputRawBinaryInTraceLog = outputRawBinaryInTraceLog;
	}


	//Allows parsing of rateControlAVP
	public static void main(String[] args)
	{
		try
		{
			// Expected output: "Code: 44", then "Code: 43 Vendor: 10415". The empty string prints
			// nothing, and "44," prints only "Code: 44".
			checkRateControlAVP("44,43|10415");
			checkRateControlAVP("");
			checkRateControlAVP("44,");		
		}
		catch(Exception e)
		{
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Parses the string on a new configuration and prints each AVP. A bad entry throws before
	 * anything from that string is printed.
	 */
	private static void checkRateControlAVP(String rateControl) throws TypecheckException
	{
		DiameterConfiguration config = new DiameterConfiguration();
		config.setRateControlAVP(rateControl);
		List<DiameterConfigurationRateControlAVP> avps = config.getRateControlAVP();
		for(DiameterConfigurationRateControlAVP avp : avps)
		{
			System.out.println(avp);
		}
		
	}
}
