/*
 * Holds the shared constants and static helpers of a Diameter adapter. The constants cover
 * operator parameter names, configuration keys, status texts and status-info keys, tuple field
 * names, and Diameter command, AVP and result codes. The helpers read optional values from a Tuple
 * with a fallback, check and log a SecureCommunicationConfig, and load the configured trust store
 * and key store files into a TrustManagerFactory and a KeyManagerFactory.
 * assertSecureCommunicationConfig checks, under the same two flags, the fields the factory methods
 * later read, so calling it first reports a missing value as a named assertion when assertions are
 * on. No state is kept beyond static final values.
 */
package com.melnodor.sb.adapter.diameter;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationConfig;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;

public class DiameterCommon {
    /**
     * Each operator parameter is described by a display name, a description and the parameter name
     * it is stored under, so adding one means adding all three.
     */
    public static final String ADAPTER_CONFIG_DISPLAY_NAME = "Adapter Configuration";
    public static final String ADAPTER_CONFIG_DESCRIPTION = "The adapter configuration from the configuration file to use with this adapter.";
    public static final String ADAPTER_CONFIG_PARAMETER_NAME = "configElement";
    public static final String OUTPUT_FILLED_TUPLE_DISPLAY_NAME = "Output Filled Tuple";
    public static final String OUTPUT_FILLED_TUPLE_DESCRIPTION = "If enabled the input tuple will be filled with header information and output after writing to the connection.";
    public static final String OUTPUT_FILLED_TUPLE_PARAMETER_NAME = "outputFilledTuple";
    public static final String APPLICATION_COMMANDS_DISPLAY_NAME = "Application Commands";
    public static final String APPLICATION_COMMANDS_DESCRIPTION = "This is the list of Application and Command codes that this adapter instance will expose on its ports.";
    public static final String APPLICATION_COMMANDS_PARAMETER_NAME = "applicationCommandCodes";
    /**
     * Column headers of the table parameter above; each row pairs an application with one of its
     * command codes.
     */
    public static final String APPLICATION_COMMANDS_APPLICATION_COL = "Application";
    public static final String APPLICATION_COMMANDS_COMMAND_COL = "Command";
    public static final String HANDLE_DIAMETER_ERRORS_DISPLAY_NAME = "Handle Errors";
    public static final String HANDLE_DIAMETER_ERRORS_DESCRIPTION = "If enabled the operator will handle diameter error messages";
    public static final String HANDLE_DIAMETER_ERRORS_PARAMETER_NAME = "handleDiameterErrors";
    public static final String ENABLE_CONTROL_PORT_DISPLAY_NAME = "Enable Control Port";
    public static final String ENABLE_CONTROL_PORT_DESCRIPTION = "If enabled a control port will allow commands to be sent to the operator to perform actions during runtime.";
    public static final String ENABLE_CONTROL_PORT_PARAMETER_NAME = "enableControlPort";
    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
    public static final String LOG_LEVEL_DESCRIPTION = "Log level used by the operator. Operates independently of the top-level StreamBase log level value";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    public static final int DICTIONARY_FIELDS_START_INDEX = 2;
    /**
     * Keys looked up in the adapter configuration; the strings must match the configuration file
     * exactly, so renaming a value here changes which entry is read.
     */
    public static final String CONFIG_DICTIONARY = "dictionary";
    public static final String CONFIG_SECTION_HOST = "host";
    public static final String CONFIG_SECTION_PORT = "port";
    public static final String CONFIG_SECTION_NETWORK_PROTOCOL = "networkProtocol";
    public static final String CONFIG_SECTION_START_SERVER_AT_STARTUP = "startServerAtStartup";
    public static final String CONFIG_SECTION_CONNECT_AT_STARTUP = "connectAtStartup";
    public static final String CONFIG_SECTION_NO_DELAY = "noDelay";
    public static final String CONFIG_SECTION_ENABLE_AUTOMATIC_RECONNECT = "enableAutomaticReconnect";
    public static final String CONFIG_SECTION_RECONNECT_TIMEOUT_MS = "reconnectTimeoutMS";
    public static final String CONFIG_SECTION_MAX_RECONNECT_ATTEMPTS = "maxReconnectAttempts";
    public static final String CONFIG_SECTION_MAX_DEVICE_WATCHDOG_REQUESTS = "maxDeviceWatchDogRequests";
    public static final String CONFIG_SECTION_WATCHDOG_TIMEOUT_MS = "watchDogTimeoutMS";
    public static final String CONFIG_SECTION_ORIGIN_HOST = "originHost";
    public static final String CONFIG_SECTION_ORIGIN_REALM = "originRealm";
    public static final String CONFIG_SECTION_PRODUCT_NAME = "productName";
    public static final String CONFIG_SECTION_FIRMWARE_VERSION = "firmwareVersion";
    public static final String CONFIG_SECTION_VENDOR_ID = "vendorId";
    public static final String CONFIG_SECTION_READ_BUFFER_SIZE = "readBufferSize";
    public static final String CONFIG_SECTION_WRITE_BUFFER_SIZE = "writeBufferSize";
    public static final String CONFIG_SECTION_SOCKET_RECEIVE_BUFFER_SIZE = "socketReceiveBufferSize";
    public static final String CONFIG_SECTION_SOCKET_SEND_BUFFER_SIZE = "socketSendBufferSize";
    public static final String CONFIG_SECTION_CONNECT_TIMEOUT_MS = "connectTimeoutMS";
    public static final String CONFIG_SECTION_WRITE_SPIN_COUNT = "writeSpinCount";
    public static final String CONFIG_WRITE_BUFFER_WATER_MARK_HIGH = "writeBufferWaterMarkHigh";
    public static final String CONFIG_WRITE_BUFFER_WATER_MARK_LOW = "writeBufferWaterMarkLow";
    public static final String CONFIG_SECTION_ENABLE_CONNECTION_DEBUG_EVENT_LOGGING = "enableConnectionEventLogging";
    public static final String CONFIG_SECURE_COMMUNICATION_CONFIG = "secureCommunicationConfig";
    public static final String CONFIG_USE_SELF_SIGNED_CERT = "useSelfSignedCert";
    public static final String CONFIG_USE_INSECURE_TRUST_MANAGER = "useInsecureTrustManager";
    public static final String CONFIG_OUTPUT_RAW_BINARY_IN_TRACE_LOG = "outputRawBinaryInTraceLog";
    public static final String CONFIG_SECTION_RATE_CONTROL_TYPE = "rateControlType";
    public static final String CONFIG_SECTION_TUPLES_PER_SECOND = "tps";
    public static final String CONFIG_SECTION_OVERALL_TUPLES_PER_SECOND = "overallTPS";
    public static final String CONFIG_SECTION_RATE_CONTROL_RESULT_CODE = "rateControlResultCode";
    public static final String CONFIG_SECTION_RATE_CONTROL_AVP = "rateControlAVP";
    /**
     * Status texts; CER/CEA, DWR/DWA and DPR/DPA abbreviate the Capabilities-Exchange,
     * Device-Watchdog and Disconnect-Peer request and answer messages of the Diameter base
     * protocol.
     */
    public static final String STATUS_SHUTDOWN_ERROR = "Shutdown Error";
    public static final String STATUS_START_REQUEST_ERROR = "Start Request Error";
    public static final String STATUS_WRITE_ERROR = "Write Error";
    public static final String STATUS_CONNECTED = "Connected";
    public static final String STATUS_CLIENT_CONNECTED = "Client Connected";
    public static final String STATUS_LISTENING = "Listening";
    public static final String STATUS_LISTEN_STOPPED = "Listen Stopped";
    public static final String STATUS_LISTEN_ERROR = "Listen Error";
    public static final String STATUS_CONNECTING = "Connecting";
    public static final String STATUS_RECONNECT_FAILED = "Reconnect Failed";
    public static final String STATUS_CONNECT_ERROR = "Connect Error";
    public static final String STATUS_CLIENT_CONNECT_ERROR = "Client Connect Error";
    public static final String STATUS_DISCONNECTED = "Disconnected";
    public static final String STATUS_DISCONNECT_ERROR = "Disconnect Error";
    public static final String STATUS_CAPABILITIES_EXCHANGE_REQUEST_ERROR = "CER Error";
    public static final String STATUS_CAPABILITIES_EXCHANGE_REQUEST_SEND_ERROR = "CER Send Error";
    public static final String STATUS_CAPABILITIES_EXCHANGE_ANSWER_ERROR = "CEA Error";
    public static final String STATUS_CAPABILITIES_EXCHANGE_COMPLETE = "Capabilities-Exchange Complete";
    public static final String STATUS_DWR_ERROR = "DWR Error";
    public static final String STATUS_DWR_SEND_ERROR = "DWR Send Error";
    public static final String STATUS_DWA_SEND_ERROR = "DWA Send Error";
    public static final String STATUS_DWR_EXPIRED = "Watchdog Timer expired";
    public static final String STATUS_DPR_ERROR = "DPR Error";
    public static final String STATUS_DPA_SEND_ERROR = "DPA Send Error";
    public static final String STATUS_CONTROL_ERROR = "Control Error";
    public static final String STATUS_READ_ERROR = "Read Error";
    public static final String STATUS_SHED_MESSAGE = "Rate Throttle Shed";
    public static final String STATUS_OVERALL_SHED_MESSAGE = "Overall Rate Throttle Shed";
    /**
     * Keys for the detail entries that go with a status; the value "Error" is also used by
     * FIELD_ERROR and COMMAND_CODE_ERROR_NAME.
     */
    public static final String STATUS_INFO_FIELD_ERROR = "Error";
    public static final String STATUS_INFO_FIELD_ERROR_CODE = "ErrorCode";
    public static final String STATUS_INFO_FIELD_RESULT_CODE = "ResultCode";
    public static final String STATUS_INFO_FIELD_SOCKET_IDENTIFIER = "SocketIdentifier";
    public static final String STATUS_INFO_FIELD_HOST = "Host";
    public static final String STATUS_INFO_FIELD_PORT = "Port";
    public static final String STATUS_INFO_FIELD_RETRY_COUNT = "RetryCount";
    public static final String STATUS_INFO_FIELD_RETRY_MAX = "RetryMax";
    public static final String STATUS_INFO_FIELD_COMMAND = "Command";
    public static final String STATUS_INFO_FIELD_APPLICATION_ID = "ApplicationId";
    public static final String STATUS_INFO_FIELD_COMMAND_CODE = "CommandCode";
    public static final String STATUS_INFO_FIELD_RECORD_INDEX = "RecordIndex";
    public static final String STATUS_INFO_FIELD_MESSAGE_LENGTH = "MessageLength";
    public static final String STATUS_INFO_FIELD_BUFFER_POSITION = "BufferPosition";
    public static final String STATUS_INFO_FIELD_BUFFER_REMAINING = "BufferRemaining";
    public static final String STATUS_INFO_FIELD_START_BUFFER_POSITION = "StartBufferPosition";
    public static final String STATUS_INFO_FIELD_START_BUFFER_REMAINING = "StartBufferRemaining";
    public static final String STATUS_INFO_FIELD_IS_REQUEST = "isRequest";
    public static final String STATUS_INFO_FIELD_HEADER = "MessageHeader";
    public static final String STATUS_INFO_FIELD_MESSAGE = "Message";
    public static final String STATUS_INFO_FIELD_TUPLE = "Tuple";
    public static final String STATUS_INFO_FIELD_NUMBER_OF_DWR_REQUESTS_SENT = "NumberOfDWRRequestsSent";
    public static final String STATUS_INFO_FIELD_CONNECTION = "Connection";
    public static final String STATUS_INFO_FIELD_TIME = "Time";
    public static final String STATUS_INFO_FIELD_TOTAL = "Total";
    public static final String STATUS_INFO_FIELD_ORIGIN_HOST = "OriginHost";
    /**
     * Address family codes that the Diameter Address format puts in front of an address: 1 marks a
     * 4-byte IPv4 address and 2 a 16-byte IPv6 address.
     */
    public static final int IP4 = 1;
    public static final int IP6 = 2;
    /**
     * Header size of an AVP without a vendor id: 4 bytes of code, 1 byte of flags and 3 bytes of
     * length; an AVP with the vendor flag set carries 4 more bytes, 12 in all.
     */
    public static final int AVP_HEADER_LENGTH = 8;
    /**
     * Application ids are unsigned 32-bit values on the wire, and a long holds all of them up to
     * 4294967295, so -1 can never match a real id and can serve as the error marker.
     */
    public static final long APPLICATION_ID_ERROR = -1L;
    public static final long APPLICATION_ID_BASE = 0L;
    public static final String APPLICATION_BASE_NAME = "Base";
    public static final String COMMAND_CODE_CE_NAME = "Capabilities-Exchange";
    public static final String COMMAND_CODE_ERROR_NAME = "Error";
    /**
     * Command codes are 24-bit unsigned on the wire, so -1 lies outside every valid code and marks
     * the error case.
     */
    public static final int COMMAND_CODE_ERROR = -1;
    /**
     * Command code 257 is also the value of CODE_HOST_IP_ADDRESS, but command codes and AVP codes
     * are separate number spaces, so the two never clash.
     */
    public static final int COMMAND_CODE_CE = 257;
    public static final int COMMAND_CODE_DW = 280;
    public static final int COMMAND_CODE_DP = 282;
    public static final int COMMAND_CODE_ST = 275;
    /**
     * Lookups box the int, so BaseMsgCodes.contains(280) is true for Device-Watchdog while any
     * other code, such as 999, gives false.
     */
    public static final Set<Integer> BaseMsgCodes = new HashSet<>(Arrays.asList(COMMAND_CODE_CE, COMMAND_CODE_DW, COMMAND_CODE_DP, COMMAND_CODE_ST));
    /**
     * Tuple field names; AVP fields take the AVP name with hyphens turned into underscores, as
     * Result-Code becomes Result_Code, and header fields use camel case.
     */
    public static final String FIELD_RESULT_CODE = "Result_Code";
    public static final String FIELD_ORIGIN_HOST = "Origin_Host";
    public static final String FIELD_ORIGIN_REALM = "Origin_Realm";
    public static final String FIELD_DESTINATION_HOST = "Destination_Host";
    public static final String FIELD_DESTINATION_REALM = "Destination_Realm";
    public static final String FIELD_ERROR = "Error";
    public static final String FIELD_ERROR_MESSAGE = "Error_Message";
    public static final String FIELD_ERROR_REPORTING_HOST = "Error_Reporting_Host";
    public static final String FIELD_SESSION_ID = "Session_Id";
    public static final String FIELD_MSG_HEADER_END_TO_END = "endToEnd";
    public static final String FIELD_MSG_HEADER_HOP_BY_HOP = "hopByHop";
    public static final String FIELD_MSG_HEADER_APPLICATION_ID = "applicationId";
    public static final String FIELD_MSG_HEADER_COMMAND_CODE = "commandCode";
    /**
     * Field names inside the Failed_AVP value, one for each part of the AVP that caused the error.
     */
    public static final String FIELD_FAILED_AVP = "Failed_AVP";
    public static final String FIELD_FAILED_AVP_CODE = "code";
    public static final String FIELD_FAILED_AVP_VENDOR_ID = "vendorId";
    public static final String FIELD_FAILED_AVP_DATA = "data";
    /**
     * Has the same string as FIELD_MSG_HEADER_LENGTH, so the two can only be told apart when they
     * sit in different tuples.
     */
    public static final String FIELD_FAILED_AVP_LENGTH = "length";
    public static final String FIELD_FAILED_AVP_MANDATORY = "mandatory";
    public static final String FIELD_MSG_HEADER_RE_TRANSMITTED = "reTransmitted";
    public static final String FIELD_MSG_HEADER_ERROR = "error";
    public static final String FIELD_MSG_HEADER_PROXIABLE = "proxiable";
    public static final String FIELD_MSG_HEADER_REQUEST = "request";
    public static final String FIELD_RECEIVE_TYPE = "receiveType";
    public static final String FIELD_SEND_TYPE = "sendType";
    public static final String FIELD_RECEIVED_TIME = "receivedTime";
    public static final String FIELD_RECEIVED_TIME_NANO_SECONDS = "receivedTimeNanoSeconds";
    public static final String FIELD_LATENCY_NANO_SECONDS = "latencyNanoSeconds";
    public static final String FIELD_MSG_HEADER_LENGTH = "length";
    public static final String FIELD_MSG_HEADER_VERSION = "version";
    public static final String FIELD_SOCKET_IDENTIFIER = "socketIdentifier";
    public static final String FIELD_MSG_HEADER = "header";
    public static final String FIELD_REQUEST_MESSAGE = "requestMessage";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_ANSWER_MESSAGE = "answerMessage";
    public static final String FIELD_COMMAND = "command";
    public static final String FIELD_PORT = "port";
    public static final String FIELD_HOST = "host";
    /**
     * Same string as FIELD_MSG_HEADER_REQUEST; the two stay distinct only by where each is used.
     */
    public static final String STATE_REQUEST = "request";
    public static final String STATE_ANSWER = "answer";
    /**
     * AVP codes of the base protocol AVPs the adapter builds or reads, such as 264 for Origin-Host
     * and 268 for Result-Code.
     */
    public static final int CODE_HOST_IP_ADDRESS = 257;
    public static final int CODE_AUTH_APPLICATION_ID = 258;
    public static final int CODE_ACCT_APPLICATION_ID = 259;
    public static final int CODE_VENDOR_SPECIFIC_APPLICATION_ID = 260;
    public static final int CODE_SESSION_ID = 263;
    public static final int CODE_ORIGIN_HOST = 264;
    public static final int CODE_SUPPORTED_VENDOR_ID = 265;
    public static final int CODE_VENDOR_ID = 266;
    public static final int CODE_FIRMWARE_REVISION = 267;
    public static final int CODE_RESULT_CODE = 268;
    public static final int CODE_PRODUCT_NAME = 269;
    public static final int CODE_DISCONNECT_CAUSE = 273;
    public static final int CODE_ORIGIN_STATE_ID = 278;
    public static final int CODE_FAILED_AVP = 279;
    public static final int CODE_ERROR_MESSAGE = 281;
    public static final int CODE_ERROR_REPORTING_HOST = 294;
    public static final int CODE_ORIGIN_REALM = 296;
    public static final int CODE_INBAND_SECURITY_ID = 299;
    /**
     * Inband-Security-Id value 0 announces that no in-band security is used.
     */
    public static final int NO_INBAND_SECURITY = 0;
    /**
     * Values of the Disconnect-Cause AVP sent in a Disconnect-Peer request; the third also has a
     * string form, held in the next constant.
     */
    public static final int DISCONNECT_CAUSE_REBOOTING = 0;
    public static final int DISCONNECT_CAUSE_BUSY = 1;
    public static final int DISCONNECT_CAUSE_DO_NOT_WANT_TO_TALK_TO_YOU = 2;
    public static final String DISCONNECT_CAUSE_DO_NOT_WANT_TO_TALK_TO_YOU_STRING = "DO_NOT_WANT_TO_TALK_TO_YOU";
    /**
     * Result codes are classed by their thousands digit: 1xxx informational, 2xxx success, 3xxx
     * protocol errors, 4xxx transient failures and 5xxx permanent failures, so 3004 is a protocol
     * error and 5012 a permanent one.
     */
    public static final int DIAMETER_MULTI_ROUND_AUTH = 1001;
    public static final int DIAMETER_SUCCESS = 2001;
    public static final int DIAMETER_LIMITED_SUCCESS = 2002;
    public static final int DIAMETER_COMMAND_UNSUPPORTED = 3001;
    public static final int DIAMETER_UNABLE_TO_DELIVER = 3002;
    public static final int DIAMETER_REALM_NOT_SERVED = 3003;
    public static final int DIAMETER_TOO_BUSY = 3004;
    public static final int DIAMETER_LOOP_DETECTED = 3005;
    public static final int DIAMETER_REDIRECT_INDICATION = 3006;
    public static final int DIAMETER_APPLICATION_UNSUPPORTED = 3007;
    public static final int DIAMETER_INVALID_HDR_BITS = 3008;
    public static final int DIAMETER_INVALID_AVP_BITS = 3009;
    public static final int DIAMETER_UNKNOWN_PEER = 3010;
    public static final int DIAMETER_AUTHENTICATION_REJECTED = 4001;
    public static final int DIAMETER_OUT_OF_SPACE = 4002;
    /**
     * ELECTION_LOST lacks the DIAMETER_ prefix that the other result codes have, so search for it
     * by this name.
     */
    public static final int ELECTION_LOST = 4003;
    /**
     * These three codes and 5030 to 5031 come from the credit-control application, not from the
     * base protocol.
     */
    public static final int DIAMETER_END_USER_SERVICE_DENIED = 4010;
    public static final int DIAMETER_CREDIT_CONTROL_NOT_APPLICABLE = 4011;
    public static final int DIAMETER_CREDIT_LIMIT_REACHED = 4012;
    public static final int DIAMETER_AVP_UNSUPPORTED = 5001;
    public static final int DIAMETER_UNKNOWN_SESSION_ID = 5002;
    public static final int DIAMETER_AUTHORIZATION_REJECTED = 5003;
    public static final int DIAMETER_INVALID_AVP_VALUE = 5004;
    public static final int DIAMETER_MISSING_AVP = 5005;
    public static final int DIAMETER_RESOURCES_EXCEEDED = 5006;
    public static final int DIAMETER_CONTRADICTING_AVPS = 5007;
    public static final int DIAMETER_AVP_NOT_ALLOWED = 5008;
    public static final int DIAMETER_AVP_OCCURS_TOO_MANY_TIMES = 5009;
    public static final int DIAMETER_NO_COMMON_APPLICATION = 5010;
    public static final int DIAMETER_UNSUPPORTED_VERSION = 5011;
    public static final int DIAMETER_UNABLE_TO_COMPLY = 5012;
    public static final int DIAMETER_INVALID_BIT_IN_HEADER = 5013;
    public static final int DIAMETER_INVALID_AVP_LENGTH = 5014;
    public static final int DIAMETER_INVALID_MESSAGE_LENGTH = 5015;
    public static final int DIAMETER_INVALID_AVP_BIT_COMBO = 5016;
    public static final int DIAMETER_NO_COMMON_SECURITY = 5017;
    public static final int DIAMETER_USER_UNKNOWN = 5030;
    public static final int DIAMETER_RATING_FAILED = 5031;

    /**
     * Every member is static, so an instance holds no state.
     */
    public DiameterCommon() {
    }

    /**
     * Gives the tuple's string value for fieldname, and defaultValue when the tuple is null, its
     * schema has no such field, the field is null, or the read throws a TupleException.
     */
    public static String getStringOrDefault(String configElement, Tuple tuple, String fieldname, String defaultValue) {
        try {
            // The checks run in order and stop at the first failure: the null test guards
            // getSchema(), and hasField guards isNull, which would fail on an unknown name.
            if (tuple != null && tuple.getSchema().hasField(fieldname) && !tuple.isNull(fieldname)) {
                return tuple.getString(fieldname);
            }
        } catch (TupleException e) {
            // fall back to the default value
        }

        // Reached on every fallback path, including the exception, so callers never see a
        // TupleException from this method.
        return defaultValue;
    }

    /**
     * Same pattern for int fields. With defaultValue 3868, a tuple that lacks fieldname or holds
     * null there gives 3868, and one that holds 5000 gives 5000.
     */
    public static int getIntOrDefault(String configElement, Tuple tuple, String fieldname, int defaultValue) {
        try {
            if (tuple != null && tuple.getSchema().hasField(fieldname) && !tuple.isNull(fieldname)) {
                return tuple.getInt(fieldname);
            }
        } catch (TupleException e) {
            // fall back to the default value
        }

        return defaultValue;
    }

    /**
     * Checks only that the store type, password and location for each required store are set;
     * nothing is opened or validated here.
     */
    public static void assertSecureCommunicationConfig(boolean requireTrustStoreConfig, boolean requireKeyStoreConfig, SecureCommunicationConfig secureCommunicationConfig) {
        if (requireTrustStoreConfig) {
            // Java evaluates an assert, including its message, only when assertions are enabled,
            // so with them off a missing value or even a null config passes here and fails later
            // when the factory methods read it.
            assert secureCommunicationConfig.getTrustStoreType() != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "secureCommConfig.trustStoreType");

            assert secureCommunicationConfig.getTrustStorePassword() != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "secureCommConfig.trustStorePassword");

            assert secureCommunicationConfig.getTrustStore() != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "secureCommConfig.trustStore");
        }

        if (requireKeyStoreConfig) {
            // Mirrors the trust store checks for the key store; a key password is not required,
            // because getKeyManagerFactory falls back to the store password.
            assert secureCommunicationConfig.getKeyStoreType() != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "secureCommConfig.keyStoreType");

            assert secureCommunicationConfig.getKeyStorePassword() != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "secureCommConfig.keyStorePassword");

            assert secureCommunicationConfig.getKeyStore() != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "secureCommConfig.keyStore");
        }

    }

    /**
     * Logs the TLS settings at debug level; passwords are not among the logged values.
     */
    public static void outputSecureConfigDebug(Logger logger, SecureCommunicationConfig secureCommunicationConfig) {
        // The guard skips building the cipher and protocol lists when debug output is off.
        if (logger.isDebugEnabled()) {
            // The array supplies the two placeholders in order: the config name, then the simple
            // class name.
            logger.debug("creating diameter server listener secure communication for configuration {}, type {}", new Object[]{secureCommunicationConfig.getName(), secureCommunicationConfig.getClass().getSimpleName()});
            logger.debug("key store: {}", secureCommunicationConfig.getKeyStore());
            logger.debug("key store type: {}", secureCommunicationConfig.getKeyStoreType());
            logger.debug("trust store: {}", secureCommunicationConfig.getTrustStore());
            logger.debug("trust store type: {}", secureCommunicationConfig.getTrustStoreType());
            logger.debug("require client authentication: {}", secureCommunicationConfig.isRequireClientAuthentication());
            // Each array setting may be null, which is logged as "none"; otherwise Arrays.asList
            // gives a readable bracketed list.
            logger.debug("include cipher suites: {}", secureCommunicationConfig.getIncludedCipherSuites() == null ? "none" : Arrays.asList(secureCommunicationConfig.getIncludedCipherSuites()).toString());
            logger.debug("exclude cipher suite patterns: {}", secureCommunicationConfig.getExcludedCipherSuitePatterns() == null ? "none" : Arrays.asList(secureCommunicationConfig.getExcludedCipherSuitePatterns()).toString());
            logger.debug("include protocols: {}", secureCommunicationConfig.getIncludedProtocols() == null ? "none" : Arrays.asList(secureCommunicationConfig.getIncludedProtocols()).toString());
        }

    }

    /**
     * Returns null when requireTrustStoreConfig is false, so callers must treat null as "no trust
     * store configured".
     */
    public static TrustManagerFactory getTrustManagerFactory(boolean requireTrustStoreConfig, SecureCommunicationConfig secureCommunicationConfig) throws KeyStoreException, FileNotFoundException, IOException, SecurityRuntimeException, NoSuchAlgorithmException, CertificateException {
        if (requireTrustStoreConfig) {
            // The store type from the config picks the KeyStore format, for example "JKS" or
            // "PKCS12"; an unknown type throws KeyStoreException.
            KeyStore ts = KeyStore.getInstance(secureCommunicationConfig.getTrustStoreType());

            // try-with-resources closes the file stream after load, also when load throws.
            try (FileInputStream fis = new FileInputStream(secureCommunicationConfig.getTrustStore())) {
                // decryptIfNeeded lets the password be kept in the config in encrypted form; it
                // gives plain text for KeyStore.load.
                char[] pass = MasterSecretManager.getInstance().decryptIfNeeded(secureCommunicationConfig.getTrustStorePassword()).toCharArray();
                ts.load(fis, pass);
                // Overwrites the plain-text password array once the store is loaded, so the array
                // no longer holds it.
                Arrays.fill(pass, 'X');
            }

            // The platform's default trust algorithm is used, and init takes the loaded store as
            // its set of trusted certificates.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(ts);
            return trustManagerFactory;
        } else {
            // Reached when no trust store is required; no file is read.
            return null;
        }
    }

    /**
     * Returns null when requireKeyStoreConfig is false; otherwise loads the key store the same way
     * as the trust store and opens its private keys.
     */
    public static KeyManagerFactory getKeyManagerFactory(boolean requireKeyStoreConfig, SecureCommunicationConfig secureCommunicationConfig) throws KeyStoreException, FileNotFoundException, IOException, SecurityRuntimeException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        if (requireKeyStoreConfig) {
            // As with the trust store, an unknown store type throws KeyStoreException here before
            // any file is opened.
            KeyStore ks = KeyStore.getInstance(secureCommunicationConfig.getKeyStoreType());

            try (FileInputStream fis = new FileInputStream(secureCommunicationConfig.getKeyStore())) {
                char[] pass = MasterSecretManager.getInstance().decryptIfNeeded(secureCommunicationConfig.getKeyStorePassword()).toCharArray();
                ks.load(fis, pass);
                Arrays.fill(pass, 'X');
            }

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password opens the store file, while this password unlocks the private
            // keys inside it; the two can differ.
            char[] useKeyPassword;
            // With a key password set, it is decrypted and used; without one, the store password
            // is reused, as for a store whose keys share its password.
            if (secureCommunicationConfig.getKeyPassword() != null) {
                useKeyPassword = MasterSecretManager.getInstance().decryptIfNeeded(secureCommunicationConfig.getKeyPassword()).toCharArray();
            } else {
                useKeyPassword = MasterSecretManager.getInstance().decryptIfNeeded(secureCommunicationConfig.getKeyStorePassword()).toCharArray();
            }

            // init throws UnrecoverableKeyException when this password cannot unlock a key in the
            // store.
            keyManagerFactory.init(ks, useKeyPassword);
            // Overwrites the key password array once the factory holds the keys.
            Arrays.fill(useKeyPassword, 'X');
            return keyManagerFactory;
        } else {
            // Reached when no key store is required; no file is read.
            return null;
        }
    }
}
