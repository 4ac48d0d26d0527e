package com.melnodor.sb.adapter.wits;

import com.melnodor.sb.adapter.wits.dictionary.IDictionary;
import com.melnodor.sb.util.Util;

import purejavacomm.SerialPort;
import purejavacomm.UnsupportedCommOperationException;

/**
 * The settings of one WitsAdapter section of the adapter configuration: the dictionary, the packet framing, the
 * serial line, the null values, the heartbeat, the replacement expressions and the reconnect policy.
 */
public class WitsConfiguration {

    private IDictionary dictionary = null;
    private String dictionaryFile = "";
    private boolean connectOnStartup = true;

    // WITS level 0 framing: "&&" opens a packet, "!!" closes it, each on its own line
    private String packetHeader = "&&";
    private String packetFooter = "!!";
    private String lineSeparator = "\r\n";

    // Serial line
    private String serialPortName = "";
    private String serialPortAppName = "WITS";
    private int baudRate = 9600;
    private int dataBits = SerialPort.DATABITS_8;
    private int stopBits = SerialPort.STOPBITS_1;
    private int parity = SerialPort.PARITY_NONE;
    /**
     * Empty leaves the port's flow control alone; otherwise names from NONE, RTSCTS_IN, RTSCTS_OUT, XONXOFF_IN and
     * XONXOFF_OUT joined by '|'.
     */
    private String flowControl = "";
    private int receiveTimeout = 0;
    private int receiveThreshold = 0;

    // Values written into fields a packet left empty; null when not set
    private Integer intNullValue = null;
    private Double doubleNullValue = null;
    private String stringNullValue = null;

    // Heartbeat written to the device every heartBeatInterval seconds (0 = never)
    private int heartBeatInterval = 0;
    private String heartBeatValue = "&&\r\n0111-9999\r\n!!\r\n";

    // Fields filled by an expression when a packet leaves them empty
    private String timeField = "TIME";
    private String timeExpression = "";
    private String dateField = "DATE";
    private String dateExpression = "";
    private String wellIdField = "WELLID";
    private String wellIdExpression = "";
    private String timestampFieldName = "";
    private String timestampExpression = "";

    // Reconnect after the serial line drops: the delay between tries (0 = no reconnect) and how many (0 = always)
    private int connectionDelayBetweenRetriesMS = 5000;
    private int connectionRetryCount = 0;

    public IDictionary getDictionary() {
        return dictionary;
    }

    public void setDictionary(IDictionary dictionary) {
        this.dictionary = dictionary;
    }

    public String getDictionaryFile() {
        return dictionaryFile;
    }

    public void setDictionaryFile(String dictionaryFile) {
        this.dictionaryFile = dictionaryFile;
    }

    public boolean getConnectOnStartup() {
        return connectOnStartup;
    }

    public void setConnectOnStartup(boolean connectOnStartup) {
        this.connectOnStartup = connectOnStartup;
    }

    public String getPacketHeader() {
        return packetHeader;
    }

    public void setPacketHeader(String packetHeader) {
        this.packetHeader = packetHeader;
    }

    public String getPacketFooter() {
        return packetFooter;
    }

    public void setPacketFooter(String packetFooter) {
        this.packetFooter = packetFooter;
    }

    public String getLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public String getPacketHeaderWithLineSeparator() {
        return packetHeader + lineSeparator;
    }

    public String getPacketFooterWithLineSeparator() {
        return packetFooter + lineSeparator;
    }

    public String getSerialPortName() {
        return serialPortName;
    }

    public void setSerialPortName(String serialPortName) {
        this.serialPortName = serialPortName;
    }

    public String getSerialPortAppName() {
        return serialPortAppName;
    }

    public void setSerialPortAppName(String serialPortAppName) {
        this.serialPortAppName = serialPortAppName;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public int getParity() {
        return parity;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public String getFlowControl() {
        return flowControl;
    }

    public void setFlowControl(String flowControl) {
        this.flowControl = flowControl;
    }

    /**
     * The flow control mode for {@link SerialPort#setFlowControlMode(int)}: the FLOWCONTROL_ constants named in
     * {@link #getFlowControl()} (case ignored, the FLOWCONTROL_ prefix optional), or-ed together.
     * @throws UnsupportedCommOperationException for a name that is no flow control mode
     */
    public int getFlowControlInt() throws UnsupportedCommOperationException {
        int mode = SerialPort.FLOWCONTROL_NONE;
        for (String name : flowControl.split("\\|")) {
            switch (name.trim().toUpperCase().replaceFirst("^FLOWCONTROL_", "")) {
                case "NONE":
                    break;
                case "RTSCTS_IN":
                    mode |= SerialPort.FLOWCONTROL_RTSCTS_IN;
                    break;
                case "RTSCTS_OUT":
                    mode |= SerialPort.FLOWCONTROL_RTSCTS_OUT;
                    break;
                case "XONXOFF_IN":
                    mode |= SerialPort.FLOWCONTROL_XONXOFF_IN;
                    break;
                case "XONXOFF_OUT":
                    mode |= SerialPort.FLOWCONTROL_XONXOFF_OUT;
                    break;
                default:
                    throw new UnsupportedCommOperationException("Unknown flow control [" + name.trim() + "]");
            }
        }
        return mode;
    }

    public int getReceiveTimeout() {
        return receiveTimeout;
    }

    public void setReceiveTimeout(int receiveTimeout) {
        this.receiveTimeout = receiveTimeout;
    }

    public int getReceiveThreshold() {
        return receiveThreshold;
    }

    public void setReceiveThreshold(int receiveThreshold) {
        this.receiveThreshold = receiveThreshold;
    }

    public Integer getIntNullValue() {
        return intNullValue;
    }

    /**
     * @param intNullValue the int written into empty int fields; empty for none
     */
    public void setIntNullValue(String intNullValue) {
        this.intNullValue = Util.isEmpty(intNullValue) ? null : Integer.valueOf(intNullValue.trim());
    }

    public Double getDoubleNullValue() {
        return doubleNullValue;
    }

    /**
     * @param doubleNullValue the double written into empty double fields; empty for none
     */
    public void setDoubleNullValue(String doubleNullValue) {
        this.doubleNullValue = Util.isEmpty(doubleNullValue) ? null : Double.valueOf(doubleNullValue.trim());
    }

    public String getStringNullValue() {
        return stringNullValue;
    }

    public void setStringNullValue(String stringNullValue) {
        this.stringNullValue = stringNullValue;
    }

    /**
     * @return whether any null value is set, so that the empty fields of a record need filling
     */
    public boolean nullSetRequired() {
        return intNullValue != null || doubleNullValue != null || stringNullValue != null;
    }

    public int getHeartBeatInterval() {
        return heartBeatInterval;
    }

    public void setHeartBeatInterval(int heartBeatInterval) {
        this.heartBeatInterval = heartBeatInterval;
    }

    public String getHeartBeatValue() {
        return heartBeatValue;
    }

    public void setHeartBeatValue(String heartBeatValue) {
        this.heartBeatValue = heartBeatValue;
    }

    public String getTimeField() {
        return timeField;
    }

    public void setTimeField(String timeField) {
        this.timeField = timeField;
    }

    public String getTimeExpression() {
        return timeExpression;
    }

    public void setTimeExpression(String timeExpression) {
        this.timeExpression = timeExpression;
    }

    public String getDateField() {
        return dateField;
    }

    public void setDateField(String dateField) {
        this.dateField = dateField;
    }

    public String getDateExpression() {
        return dateExpression;
    }

    public void setDateExpression(String dateExpression) {
        this.dateExpression = dateExpression;
    }

    public String getWellIdField() {
        return wellIdField;
    }

    public void setWellIdField(String wellIdField) {
        this.wellIdField = wellIdField;
    }

    public String getWellIdExpression() {
        return wellIdExpression;
    }

    public void setWellIdExpression(String wellIdExpression) {
        this.wellIdExpression = wellIdExpression;
    }

    public String getTimestampFieldName() {
        return timestampFieldName;
    }

    public void setTimestampFieldName(String timestampFieldName) {
        this.timestampFieldName = timestampFieldName;
    }

    public String getTimestampExpression() {
        return timestampExpression;
    }

    public void setTimestampExpression(String timestampExpression) {
        this.timestampExpression = timestampExpression;
    }

    public int getConnectionDelayBetweenRetriesMS() {
        return connectionDelayBetweenRetriesMS;
    }

    public void setConnectionDelayBetweenRetriesMS(int connectionDelayBetweenRetriesMS) {
        this.connectionDelayBetweenRetriesMS = connectionDelayBetweenRetriesMS;
    }

    public int getConnectionRetryCount() {
        return connectionRetryCount;
    }

    public void setConnectionRetryCount(int connectionRetryCount) {
        this.connectionRetryCount = connectionRetryCount;
    }
}
