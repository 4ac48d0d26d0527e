/*
 * Sends one e-mail over SMTP for each tuple that arrives on the single input port, with an
 * optional output port that reports whether each send succeeded or failed. Each message property
 * holds either fixed text or the name of an input field, and its matching *Contains setting
 * decides which. typecheck checks those settings against the input schema and stores that schema
 * for run time. init builds the JavaMail session and a bounded queue and registers run as the
 * worker. processTuple only queues copies of tuples, and run takes them off the queue, resolves
 * every value, builds a multipart MIME message with any attachments and sends it; because run
 * reads field types from the schema stored by typecheck, typecheck must come first.
 */
package com.melnodor.sb.adapter.emailsender;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.slf4j.Logger;

/**
 * Adapter that sends e-mails using StreamBase tuples.
 * 
 * Features: Single input port, optional event port.
 */
public class EmailSender extends OutputAdapter implements Parameterizable,
                                                          Runnable {
    /**
     * Used for a byte-array attachment whose ContentType is empty, because ByteArrayDataSource
     * needs a type up front. File attachments with no type are left to JavaMail.
     */
    private static final String DEFAULT_ATTACHMENT_CONTENT_TYPE = "application/octet-stream";

    /** SVUID */
    static final long serialVersionUID = 4992038093542926571L;

    /**
     * Built once in init from the SMTP properties and shared by every message the worker creates;
     * it is null until init runs.
     */
    private Session session;

    /**
     * Local host name sent in the SMTP greeting. It is passed to JavaMail as mail.smtp.localhost
     * only when it is not blank.
     */
    private String smtpClient;
    /**
     * Required: typecheck rejects a null or blank host.
     */
    private String smtpServer;
    /**
     * Checked by AdapterUtil.validateIPPortNumber in typecheck. It is also reused as the SSL
     * socket factory port.
     */
    private int smtpPort;
    /**
     * Turns on mail.smtp.auth and makes init build the session with an Authenticator that supplies
     * username and password.
     */
    private boolean useAuthentication;
    private String username;
    private String password;
    /**
     * When set, init routes SMTP connections through the JDK SSL socket factory with no fallback
     * to plain sockets.
     */
    private boolean useSSL;    
    // contains string constant or the name of the schema field containing the string
    private String fromValue;

    // contains string constant or the name of the schema field containing the string    
    private String replyTo;
    
    // contains string constant or the name of the schema field containing the string(s)    
    private String to;

    // contains string constant or the name of the schema field containing the string(s)    
    private String cc;
    
    // contains string constant or the name of the schema field containing the string(s)        
    private String bcc;

    // contains string constant or the name of the schema field containing the string    
    private String subject;

    // contains string constant or the name of the schema field containing the string    
    private String body;

    /**
     * Holds a static MIME type for the body, or a field name when contentTypeContains selects a
     * schema field. The constructor leaves it null, which gives a plain-text body.
     */
    private String contentType;
    
    // Attachments contain file paths
    private String[] attachments = new String[0];
    
    /**
     * Names a list field in the input whose elements add attachments for each tuple; null or empty
     * turns this off.
     */
    private String attachmentsField;
    
    // Each of this depend on list of valid options
    private String fromContains;    // Static text or schema field
    /**
     * Each *Contains field holds FIELD_CONTAINS_STATIC_TEXT or FIELD_CONTAINS_SCHEMA_FIELD_NAME.
     * It decides whether the matching value is sent as written or read from that field of each
     * tuple; any other text, or null, counts as static.
     */
    private String replyToContains; // Static text or schema field
    private String toContains;      // Static text or schema field
    private String ccContains;      // Static text or schema field
    private String bccContains;     // Static text or schema field
    private String subjectContains; // Static text or schema field
    private String bodyContains;    // Static text or schema field
    /**
     * Has no constructor default, so it stays null and the content type is static unless this is
     * set.
     */
    private String contentTypeContains;
    /**
     * These two decide whether the keys and the values of XHeaders are used as header names and
     * values as written, or as names of input fields.
     */
    private String XHeadersTagsContains;
    private String XHeadersValuesContains;
    
    /**
     * Bounds the number of tuples waiting for the worker. processTuple blocks once the bound is
     * reached, and typecheck requires it to be above zero.
     */
    private int outgoingMessageQueueCapacity;
    /**
     * When on, an identical bad-From error message is logged only once; see throttle.
     */
    private boolean throttleErrorMessages;
    /**
     * Passed to Session.setDebug in init to turn on JavaMail's protocol trace.
     */
    private boolean enableSMTPDebugging;
    /**
     * Input schema captured by typecheck. getStringFromTuple reads field types from it at run
     * time, so typecheck must run before any tuple is sent.
     */
    private Schema schema;
    
    /**
     * Each *ComesFromTuple test is a null-safe equality check against
     * FIELD_CONTAINS_SCHEMA_FIELD_NAME. typecheck uses it to decide which fields to validate, and
     * run uses it to choose between the tuple and the property.
     */
    private boolean fromComesFromTuple() {
        return fromContains != null && fromContains.equals(FIELD_CONTAINS_SCHEMA_FIELD_NAME);
    }
    
    private boolean replyToComesFromTuple() {
        return replyToContains != null && replyToContains.equals(FIELD_CONTAINS_SCHEMA_FIELD_NAME);
    }

    private boolean toComesFromTuple() {
        return toContains != null && toContains.equals(FIELD_CONTAINS_SCHEMA_FIELD_NAME);
    }
    
    private boolean ccComesFromTuple() {
        return ccContains != null && ccContains.equals(FIELD_CONTAINS_SCHEMA_FIELD_NAME);
    }

    private boolean bccComesFromTuple() {
        return bccContains != null && bccContains.equals(FIELD_CONTAINS_SCHEMA_FIELD_NAME);
    }

    private boolean subjectComesFromTuple() {
        return subjectContains != null && subjectContains.equals(FIELD_CONTAINS_SCHEMA_FIELD_NAME);
    }
    
    private boolean bodyComesFromTuple() {
        return bodyContains != null && bodyContains.equals(FIELD_CONTAINS_SCHEMA_FIELD_NAME);
    }

    private boolean contentTypeComesFromTuple() {
        return contentTypeContains != null && contentTypeContains.equals(FIELD_CONTAINS_SCHEMA_FIELD_NAME);
    }
    
    private boolean XHeadersTagsComesFromTuple() {
    	return XHeadersTagsContains != null && XHeadersTagsContains.equals(FIELD_CONTAINS_SCHEMA_FIELD_NAME);
    }
    
    private boolean XHeadersValuesComesFromTuple() {
    	return XHeadersValuesContains != null && XHeadersValuesContains.equals(FIELD_CONTAINS_SCHEMA_FIELD_NAME);
    }
    
    /**
     * Level handed to AdapterUtil.getLogger when init creates the logger.
     */
    private Operator.LogLevel logLevel = Operator.LogLevel.INFO;
    
    /**
     * Adds the status output port and gates every status event sent from run and checkAttachments.
     */
    private boolean enableEventPort = false;
    /**
     * Success events are sent only when this and enableEventPort are both set; failure events need
     * only enableEventPort.
     */
    private boolean eventOnSendSuccess = false;
    /**
     * Insertion-ordered map from header tag to header value. Each side is either text or a field
     * name, as set by the two XHeaders*Contains properties.
     */
    private Map<String, String> XHeaders;

    private static String ADAPTER_SHORT_NAME = "E-Mail Sender";
    private static String ADAPTER_NAME = "TIBCO StreamBase Email Sender";
    private static int DEFAULT_SMTP_PORT = 25;
    private static String DEFAULT_SMTP_CLIENT = "";
    private static String DEFAULT_SMTP_SERVER = "";
    
    private static final int DEFAULT_OUTGOING_MESSAGE_QUEUE_CAPACITY = 100;
    /**
     * Static, so a message recorded by one adapter instance is suppressed for every instance
     * loaded by the same class loader.
     */
    private static HashSet<String> errorThrottle = new HashSet<String>();
    /**
     * These are the two values a *Contains property can hold. Matching uses equals, so the text
     * must match exactly.
     */
    public static  String FIELD_CONTAINS_SCHEMA_FIELD_NAME = "Schema field name";
    public static  String FIELD_CONTAINS_STATIC_TEXT = "Static text";
    /**
     * Cached by getAdapterPrefix on first use.
     */
    private String adapterPrefix = null;                                                                     
    /**
     * Created in init; null before then.
     */
    private Logger logger = null;

    /**
     * Hands tuples from processTuple on the calling thread to run on the worker thread; created in
     * init.
     */
    private BlockingQueue<Tuple> outgoingMessageQueue = null;
    
    /**
     * Built in typecheck only when the event port is on, and every onStatus call is guarded by
     * isEnableEventPort.
     */
    private StatusPort statusPort = null;
    private static final int STATUS_PORT_NUMBER = 0;
    private static final String STATUS_TYPE_SEND = "Send";
    public static String STATUS_ACTION_FAILED = "Failed";
    public static String STATUS_ACTION_SUCCEEDED = "Succeeded";
    
    /* Constructor
     *
     * <p>Sets the display names, port hints and default property values.</p>
     */
    public EmailSender() {
        // Sets the defaults. From, Reply-To, To, CC and BCC start as empty static text, so
        // typecheck fails until a From address and at least one recipient are set.
        super();
        
        // Used to display this adapter in StreamBase Studio
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setDisplayDescription("The Email Sender sends e-mail messages from a StreamBase application to one or more recipients via an SMTP server.");
        setPortHints(1, 0);
        
        smtpPort = DEFAULT_SMTP_PORT;
        smtpClient = DEFAULT_SMTP_CLIENT;
        smtpServer = DEFAULT_SMTP_SERVER;
        fromValue = "";
        replyTo = "";
        to = "";
        cc = "";
        bcc = "";
        subject = "subject";
        body = "body";
        fromContains 				= FIELD_CONTAINS_STATIC_TEXT;
        replyToContains 		= FIELD_CONTAINS_STATIC_TEXT;
        toContains 					= FIELD_CONTAINS_STATIC_TEXT;
        ccContains 					= FIELD_CONTAINS_STATIC_TEXT;
        bccContains 				= FIELD_CONTAINS_STATIC_TEXT;
        // subject and body are field names here, not text, so a default instance expects string or
        // blob input fields called subject and body.
        subjectContains 		= FIELD_CONTAINS_SCHEMA_FIELD_NAME;
        bodyContains 				= FIELD_CONTAINS_SCHEMA_FIELD_NAME;
        XHeadersTagsContains   = FIELD_CONTAINS_STATIC_TEXT;
        // By default X-header names are static text and their values come from input fields.
        XHeadersValuesContains = FIELD_CONTAINS_SCHEMA_FIELD_NAME;
        throttleErrorMessages = false;
        enableSMTPDebugging = false;
        // LinkedHashMap keeps headers in the order they were added, which is the order run sets
        // them.
        setXHeaders(new LinkedHashMap<String, String>());
        
        outgoingMessageQueueCapacity = DEFAULT_OUTGOING_MESSAGE_QUEUE_CAPACITY;
    }

    /* Icon
     *
     * <p>Returns the icon resource for the requested icon kind, or null
     * for unknown kinds.</p>
     */
    @Override
    public URL getIconResource(IconKind iconType) {
        // Maps each icon kind to an image resource stored next to this class; any other kind gets
        // null.
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("email_sender_24x24.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("email_sender_32x32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("email_sender_16x16.png");
            default:
                return null;
        }
    }
    
    /* PortCounts
     * 
     * This adapter accepts one input stream.
     */
    public PortCounts getPortCounts() {
        // 1 input, plus 1 output (status) port if the event port is enabled
        return new PortCounts(1, isEnableEventPort() ? 1 : 0);
    }
    
    /* Typecheck
     * 
     * Validate that we have required properties.
     */
    public void typecheck() throws TypecheckException {

    	// In debugging mode the schema comes from createInputSchema instead of the connected input
    	// port, so main can run without a server.
    	schema = debugging ? createInputSchema() : getInputSchema(0);

        // From is the only address that must be present when static. Blank text fails here, while
        // a field name is checked for existence and type.
        if (fromComesFromTuple()) {
            validateField(schema, "From", fromValue);
        } else if (fromValue.trim().length() == 0) {
            // Reported against the FromValue property, so the error points at the setting that is
            // blank.
            throw new PropertyTypecheckException(this, "FromValue",
                    "No From address specified");
        }
        
        // Reply-To, To, CC and BCC may be empty when static. Only their field names, when used,
        // are validated here.
        if( replyToComesFromTuple() ) {
            validateField(schema, "Reply To", replyTo);
        }

        if (toComesFromTuple()) {
            validateField(schema, "To", to);
        }

        if (ccComesFromTuple()) {
            validateField(schema, "CC", cc);
        }

        if( bccComesFromTuple() ) {
            validateField(schema, "BCC", bcc);
        }

        if (subjectComesFromTuple()) {
            validateField(schema, "Subject", subject);
        }
        
        if( bodyComesFromTuple() ) {
            validateField(schema, "Body", body);
        }
        
        // When tag names come from fields, each XHeaders key must name a string or blob input
        // field. When values come from fields, each map value is checked the same way.
        if( XHeadersTagsComesFromTuple() ) {
            for ( String key: XHeaders.keySet() )
            {
                validateField( schema, "X-Headers", key);                
            }
        }
        
        if( XHeadersValuesComesFromTuple() ) {
            for ( String key: XHeaders.keySet() )
            {
                validateField( schema, "X-Headers", XHeaders.get(key) );
            }
        }
        
        if( contentTypeComesFromTuple() ) {
            validateField( schema, "ContentType", contentType );
        }

        if( !toComesFromTuple() && !ccComesFromTuple() && !bccComesFromTuple() ){ 
            int recipientCount = 0;      
            try {
    			recipientCount += InternetAddress.parse(to, false).length;
    		} catch (AddressException e) {
    			throw new PropertyTypecheckException(this, "To", "Invalid To address: '" + to + "', " + e.getMessage());
    		}
            try {
    			recipientCount += InternetAddress.parse(cc, false).length;
    		} catch (AddressException e) {
    			throw new PropertyTypecheckException(this, "Cc", "Invalid CC address: '" + cc + "', " + e.getMessage());
    		}
            try {
    			recipientCount += InternetAddress.parse(bcc, false).length;
    		} catch (AddressException e) {
    			throw new PropertyTypecheckException(this, "Bcc", "Invalid BCC address: '" + bcc + "', " + e.getMessage());
    		}        
            if( recipientCount == 0 ) {
                throw new PropertyTypecheckException(this, "To", "You must specify at least one recipient: To, CC, and/or BCC");
            }
        }
        if (smtpServer == null || smtpServer.trim().length() == 0) {
            throw new PropertyTypecheckException(this, "SmtpServer", "No SMTP Server Host specified");
        }
        
        // validate port range
        AdapterUtil.validateIPPortNumber(smtpPort, this, "SmtpPort");
        
        if (outgoingMessageQueueCapacity <= 0) {
            throw new PropertyTypecheckException(this, "OutgoingMessageQueueCapacity",
                    "Outgoing Message Queue Capacity must be greater than zero");
        }

        if (isEnableEventPort()) {
            // The status port is given the input schema, and its own schema becomes the schema of
            // output port 0.
            statusPort = new StatusPort(STATUS_PORT_NUMBER, this, logger, schema);
            
            // the status port defines the schema of the event output port
            statusPort.setSchema(setOutputSchema(0, statusPort.getSchema()));
        }
                
        // The attachments field must be list<string>, a list of (FileName, ContentType, Encoding)
        // string tuples, or a list of (Data blob, FileName, ContentType, Encoding) tuples. The
        // tuple forms are compared with equalTypes against sub-schemas built with an empty name
        // prefix. A missing field makes getField throw TupleException, which is reported as a
        // typecheck error.
        if( attachmentsField != null && attachmentsField.length() > 0) {
            try {
                if( !schema.getField(attachmentsField).getCompleteDataType().equals(CompleteDataType.forList(CompleteDataType.forString())) &&
                    !schema.getField(attachmentsField).getCompleteDataType().equalTypes(CompleteDataType.forList(CompleteDataType.forTuple(getAttachmentFileNameSubSchema("")))) &&
                    !schema.getField(attachmentsField).getCompleteDataType().equalTypes(CompleteDataType.forList(CompleteDataType.forTuple(getAttachmentBlobSubSchema(""))))) {
                        throw new PropertyTypecheckException(this, "AttachmentsField", "Field '" + attachmentsField + "' must be of type list<string>, list<tuple<string,string,string>>, or list<tuple<blob,string,string,string>>");
                }
            } catch (TupleException e) {
                throw new TypecheckException( getLocation(), "No Attachments field named '" + attachmentsField + "' is present in input stream");
            }
        }
        
        // Static attachment paths are checked here with exists only. run checks them again for
        // each tuple and also refuses anything that is not a regular file.
        if( attachments != null && attachments.length > 0 ) {
            for(String attachment : attachments ) {
                File file = new File(attachment);
                if( !file.exists() ) {                    
                    throw new PropertyTypecheckException(this, "Attachments",String.format("Attachment %s cannot be located", attachment));
                }
            }
        }
    }

    /**
     * Element schema for file-name attachments. Field order matters, because getSendAttachments
     * reads the fields by index 0, 1 and 2.
     */
    private Schema getAttachmentFileNameSubSchema(String mainName) {
        return new Schema(mainName + "AttachmentFileSchema", new Schema.Field[] {
                new Schema.Field("FileName", CompleteDataType.forString()),
                new Schema.Field("ContentType", CompleteDataType.forString()),
                new Schema.Field("Encoding", CompleteDataType.forString())
        });
    }

    /**
     * Element schema for in-memory attachments. getSendAttachments reads Data at index 0, FileName
     * at 1, ContentType at 2 and Encoding at 3.
     */
    private Schema getAttachmentBlobSubSchema(String mainName) {
        return new Schema(mainName + "AttachmentBlobSchema", new Schema.Field[] {
                new Schema.Field("Data", CompleteDataType.forBlob()),
                new Schema.Field("FileName", CompleteDataType.forString()),
                new Schema.Field("ContentType", CompleteDataType.forString()),
                new Schema.Field("Encoding", CompleteDataType.forString())
        });
    }
    
    /* Proposed input schemas
     * 
     * Adapter proposes: the e-mail schema and the blob and file name attachment schemas.
     */
    public Schema[] getProposedInputSchemas(String mainName) {
        // Offers an all-string e-mail schema plus both attachment element schemas, each named with
        // mainName as a prefix; for example, "Mail" gives MailEmailSchema.
        return new Schema[] { new Schema(mainName + "EmailSchema", new Schema.Field[] {
                new Schema.Field("From", CompleteDataType.forString()),
                new Schema.Field("ReplyTo", CompleteDataType.forString()),
                new Schema.Field("To", CompleteDataType.forString()),
                new Schema.Field("CC", CompleteDataType.forString()),
                new Schema.Field("BCC", CompleteDataType.forString()),
                new Schema.Field("Subject", CompleteDataType.forString()),
                new Schema.Field("Body", CompleteDataType.forString()),
                new Schema.Field("XHeader", CompleteDataType.forString()),
                new Schema.Field("XValue", CompleteDataType.forString()),
                new Schema.Field("ContentType", CompleteDataType.forString())
        }), getAttachmentBlobSubSchema(mainName), getAttachmentFileNameSubSchema(mainName) };
    }

    /**
     * Shared by typecheck for every field-sourced property. The name must be non-blank, present in
     * the schema and of type string or blob; fieldDesc only labels the error message.
     */
    private void validateField( Schema schema, String fieldDesc, String fieldName ) throws TypecheckException {
        try {
            if( fieldName.trim().length() == 0 ) {
                throw new TypecheckException( getLocation(), fieldDesc + " field must not be an empty string");
            }
            Schema.Field field = schema.getField(fieldName);
            DataType type = field.getDataType();
            if (type != DataType.STRING && type != DataType.BLOB) {
                throw new TypecheckException( getLocation(), "Field '" + fieldName + "' must be of type string or blob");
            }
        } catch (TupleException e) {
            throw new TypecheckException( getLocation(), "No " + fieldDesc + " field named '" + fieldName + "' is present in input stream");
        }
        
    }

    /* Run-time Initialization: init()
     *
     * <p>Creates the mail session, the outgoing message queue and the
     * logger, and registers the worker that sends the queued messages.</p>
     */
    @Override
    public void init() throws StreamBaseException {
    	
        Properties props = new Properties();
        if (smtpClient != null && smtpClient.trim().length() > 0 ) {
        	props.put("mail.smtp.localhost", smtpClient);
        }
        props.put("mail.smtp.host", smtpServer);
        // The port is stored as text, so 587 becomes "587".
        props.put("mail.smtp.port", "" + smtpPort);
        props.put("mail.smtp.auth", (useAuthentication ? "true" : "false"));

        // SSL here means connecting through SSLSocketFactory on the same port from the start.
        // fallback false stops a plain-socket retry, and quitwait false skips waiting for the
        // server's reply to QUIT.
        if (useSSL) {
            props.put("mail.transport.protocol", "smtp");
        	props.put("mail.smtp.socketFactory.port", "" + smtpPort);
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
            props.put("mail.smtp.quitwait", "false");
        }

        // The Authenticator reads the username and password fields when JavaMail asks for them,
        // not when init runs.
        session = !useAuthentication ? Session.getInstance(props)
                                    : Session.getInstance(props, new Authenticator() {
                                    protected PasswordAuthentication getPasswordAuthentication() {
                                        return new PasswordAuthentication(username, password);
                                    }
                                });
        
        session.setDebug( enableSMTPDebugging );
        
        // Capacity is fixed here, so later changes to outgoingMessageQueueCapacity have no effect
        // until init runs again.
        outgoingMessageQueue = new LinkedBlockingQueue<Tuple>(outgoingMessageQueueCapacity);
        logger = AdapterUtil.getLogger(this, getLogLevel());

        
        // Registers run as this adapter's worker. From here on, processTuple and run communicate
        // only through outgoingMessageQueue.
        registerRunnable("Email sender adapter worker", this, true, true);
    }

    /* Process tuples: processTuple(int, Tuple)
     *
     * <p>This method is called by the server to send new tuples to the
     * adapter on its input port. The tuple is copied and queued for the
     * worker thread.</p>
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // put blocks while the queue is full, so a slow SMTP server holds up the input port
        // instead of dropping tuples. A clone is queued so the worker reads its own copy rather
        // than the caller's instance.
        try {
            outgoingMessageQueue.put(tuple.clone());
        } catch (CloneNotSupportedException e) {
            throw new StreamBaseException( String.format("Error processing tuple: %s", e.getMessage()), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the error, so the calling thread can
            // still see that it was interrupted.
            Thread.currentThread().interrupt();
            throw new StreamBaseException( String.format("Error processing tuple: %s", e.getMessage()), e);
        }
    }

    /**
     * Number of tuples waiting to be sent; 0 before init creates the queue.
     */
    public int size() {
        return outgoingMessageQueue == null ? 0 : outgoingMessageQueue.size();
    }

    /**
     * Describes one attachment to send. For a file path, data is null and filename is also the
     * file to read; for in-memory data, filename is only the name shown in the message. An empty
     * contentType or contentTransferEncoding leaves the choice to JavaMail.
     */
    private static class EmailAttachments {
        String filename;
        byte[] data = null;
        String contentType = "";
        String contentTransferEncoding = "";
        
        public EmailAttachments(String filename) {
            this.filename = filename;
        }
        
        public EmailAttachments(String filename, String contentType, String contentTransferEncoding) {
            this.filename = filename;
            this.contentType = contentType;
            this.contentTransferEncoding = contentTransferEncoding;
        }

        public EmailAttachments(byte[] data, String filename, String contentType, String contentTransferEncoding) {
            this.filename = filename;
            this.data = data;
            this.contentType = contentType;
            this.contentTransferEncoding = contentTransferEncoding;
        }

        /**
         * run uses this to choose between ByteArrayDataSource and FileDataSource, and
         * checkAttachments uses it to decide whether a file must exist.
         */
        public boolean hasBinaryData() {
            return data != null;
        }
    }
    
    /*
     * Process email per tuple, send - log - and/or send status message to target
     * 
     */
    @Override
    public void run() {
        // In debugging mode the loop ignores shouldRun. The one-second poll timeout makes the loop
        // recheck shouldRun at least once a second while idle. An interrupt during the poll leaves
        // t null and simply restarts the loop.
        while (debugging || shouldRun()) {
            Tuple t = null;
            try {
                t = outgoingMessageQueue.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {

            }
            if (t == null) {
                // nothing to process, restart polling block
                continue;
            }

            String message;
        	// Saved so that both finally blocks can restore the worker thread's own context class
        	// loader, including after a continue.
        	ClassLoader originalContextClassLoader = Thread.currentThread().getContextClassLoader();
        	
            // Every value is resolved per tuple: from a field of t when its *ComesFromTuple test
            // holds, and from the property otherwise. Nulls become empty strings and all values
            // are trimmed.
            try {
                // get the message fields
                String from = getStringFromTupleOrProperty(fromComesFromTuple(), fromValue, t);
                
                String replyTo = getStringFromTupleOrProperty(replyToComesFromTuple(), this.replyTo, t);

                String to = getStringFromTupleOrProperty(toComesFromTuple(), this.to, t);

                String cc = getStringFromTupleOrProperty(ccComesFromTuple(), this.cc, t);

                String bcc = getStringFromTupleOrProperty(bccComesFromTuple(), this.bcc, t);
                                                                                
                String subject = getStringFromTupleOrProperty(subjectComesFromTuple(), this.subject, t);

                String body = getStringFromTupleOrProperty(bodyComesFromTuple(), this.body, t);
                
                // contentType reads a field only when contentTypeContains selects one; otherwise
                // it is the static value, with null turned into an empty string.
                String contentType = getStringFromTupleOrProperty( contentTypeComesFromTuple(), this.contentType, t );            
                // File attachments are checked before any message is built. A missing file skips
                // the whole tuple, after checkAttachments has logged it and sent any failure
                // event.
                List<EmailAttachments> sendAttachments = getSendAttachments(t);
                if( !checkAttachments( t , sendAttachments ) ) { 
                    // checkAttachments handles logging error and sending events
                    continue;  
                }

                // Convert any ;'s in replyTo, to, cc, bcc to ,'s
                replyTo = replyTo.replaceAll(";", ",");
                to = to.replaceAll(";", ",");
                cc = cc.replaceAll(";", ",");
                bcc = bcc.replaceAll(";", ",");        
                        
                // The message is always multipart: the body is the first part and each attachment
                // follows in list order.
                MimeMessage msg = new MimeMessage(session);

                // create the Multipart and its parts to it
            MimeMultipart multipart = new MimeMultipart();                
                
                // a bad from address is logged and reported on the event port
                try {
                    // A From address that InternetAddress rejects is handled apart from the
                    // generic catch below: the error goes through throttle, and the tuple is
                    // skipped without sending.
                    msg.setFrom(new InternetAddress(from));
                } catch (AddressException e) {
                    message = String.format("Unable to send email message. Bad from field value: '%s': %s", from, e.getMessage());
                    
                    // catch and log AddressException
                    if (!throttle(message)) {
                        logger.error(message, e);
                    }
                    
                    // send email failure status message on the event port
                    if (isEnableEventPort()) {
                        // Failure events carry the error text and the input tuple.
                        statusPort.onStatus( STATUS_TYPE_SEND ,STATUS_ACTION_FAILED, null, message, t );
                    }
                    
                    // a bad from address skips this tuple
                    continue;
                }
                // Parsing is non-strict, and an empty list yields no addresses. A parse error
                // falls through to the generic catch and counts as a failed send.
                msg.setReplyTo( InternetAddress.parse(replyTo, false));
                
                msg.setRecipients(Message.RecipientType.TO ,InternetAddress.parse(to, false));
                msg.setRecipients(Message.RecipientType.CC,InternetAddress.parse(cc, false));                
                msg.setRecipients(Message.RecipientType.BCC,InternetAddress.parse(bcc, false));
                
                msg.setSubject(subject);
                
                // plain text body unless a content type is given
                MimeBodyPart messageBodyPart = new MimeBodyPart();

                // With no content type the body is set as plain text; otherwise setContent uses
                // the given MIME type, for example text/html.
                if(Util.isEmpty(contentType)) {                
                    messageBodyPart.setText(body);
                } else {
                    messageBodyPart.setContent(body, contentType);
                }
                
                multipart.addBodyPart(messageBodyPart);
                
                for( EmailAttachments attachment : sendAttachments ) {
                    MimeBodyPart messageFilePart = new MimeBodyPart();
                    if( attachment.hasBinaryData() ) {
                        // In-memory data gets its MIME type here, and an empty type falls back to
                        // application/octet-stream.
                        ByteArrayDataSource source = new ByteArrayDataSource( attachment.data, Util.isEmpty(attachment.contentType) ? DEFAULT_ATTACHMENT_CONTENT_TYPE : attachment.contentType );
                        messageFilePart.setDataHandler(new DataHandler(source));                
                    } else {
                        // FileDataSource opens the file only when the message content is written,
                        // so the file must still exist at send time.
                        DataSource source = new FileDataSource(attachment.filename);
                        messageFilePart.setDataHandler(new DataHandler(source));
                    }
                    // The attachment name is the path as given for files, or the FileName field
                    // for in-memory data.
                    messageFilePart.setFileName(attachment.filename);
                    // if not specified do not set - let java mail autodetect
                    if(!Util.isEmpty(attachment.contentType)) {
                        messageFilePart.addHeader("Content-Type", attachment.contentType);
                    }
                    // if not specified do not set - let java mail autodetect
                    if(!Util.isEmpty(attachment.contentTransferEncoding)) {
                        messageFilePart.addHeader("Content-Transfer-Encoding", attachment.contentTransferEncoding);
                    }
                    multipart.addBodyPart(messageFilePart);
                }     
                
                msg.setContent(multipart); 
                
                msg.setSentDate(new Date());
                
                // Each XHeaders entry becomes one header. With the defaults, the key is the header
                // name and the value names an input field: {"X-Priority" -> "Prio"} sets
                // X-Priority to the trimmed Prio value of the tuple. setHeader replaces an earlier
                // header of the same name.
                for( String key: XHeaders.keySet() ) {
                    String xHeaderTag = getStringFromTupleOrProperty( XHeadersTagsComesFromTuple(), key, t);
                    String xHeaderValue = getStringFromTupleOrProperty( XHeadersValuesComesFromTuple(), XHeaders.get(key), t );
                    msg.setHeader(xHeaderTag, xHeaderValue);
                }
                
            try{
                // Transport.send runs with this class's loader as the context class loader, so
                // JavaMail lookups that use the context loader resolve against the adapter's
                // classes. The inner finally restores the saved loader straight after.
                Thread.currentThread().setContextClassLoader(EmailSender.class.getClassLoader());
                Transport.send(msg);                
            } finally {
                Thread.currentThread().setContextClassLoader(originalContextClassLoader);
            }
            
            // The summary includes the full body, so it is formatted only when debug logging or a
            // success event will use it; otherwise message stays null.
            message = null;
            if( logger.isDebugEnabled() || (isEnableEventPort() && isEventOnSendSuccess() )) {
                message = String.format("Email message sent, From: '%s', ReplyTo: '%s', To: '%s', CC: '%s', BCC: '%s', Subject: '%s', Body: '%s', ContentType: '%s'",
                                        from,
                                        replyTo,
                                        to,
                                        cc,
                                        bcc,
                                        subject,
                                        body,
                                        contentType);                
            }
            
            if( logger.isDebugEnabled() ) {
                logger.debug(message);
            }

            if( isEnableEventPort() && isEventOnSendSuccess() ) {
                statusPort.onStatus( STATUS_TYPE_SEND, STATUS_ACTION_SUCCEEDED, null, message, t );
            }
            } catch (Exception e) {
                // Reaching here means any other failure for this tuple, such as an address parse
                // error, a field read or the SMTP send. It is logged without throttling and, when
                // the event port is on, reported as Failed; the loop then moves on to the next
                // tuple.
                if( debugging ) {
                    e.printStackTrace();
                }
                message = String.format("Unable to send email message: %s", e.getMessage());
                logger.error(message, e);
                if( isEnableEventPort() ) {
                    statusPort.onStatus( STATUS_TYPE_SEND, STATUS_ACTION_FAILED, null, message, t );
                }
            } finally {
                // Restores the class loader on every exit, including the continue after a bad From
                // or a missing attachment.
                Thread.currentThread().setContextClassLoader(originalContextClassLoader);
            }
        }
        
    }

    /**
     * Builds the attachment list for one tuple: static paths first in array order, then entries
     * from attachmentsField when that field exists in the tuple's schema and is not null. The
     * element type is checked on each call against the two tuple forms, and anything else is
     * treated as list<string>.
     */
    List<EmailAttachments> getSendAttachments(Tuple t) throws NullValueException, TupleException {
        List<EmailAttachments> sendAttachments = new ArrayList<EmailAttachments>();
        
        if( attachments != null && attachments.length > 0) {
            for(String attachment: attachments ) {                
                sendAttachments.add(new EmailAttachments(attachment));                
            }
        }
        
        if( attachmentsField != null && attachmentsField.length() > 0 && t.getSchema().hasField(attachmentsField) && !t.isNull(attachmentsField) ) {
            List<?> tupleAttachments = t.getList(attachmentsField);
            if( t.getSchema().getField(attachmentsField).getCompleteDataType().equalTypes(CompleteDataType.forList(CompleteDataType.forTuple(getAttachmentFileNameSubSchema("")))))  {
                for( Object attachmentObject: tupleAttachments ) {
                    Tuple attachment = (Tuple)attachmentObject;
                    // A file-name entry needs a non-empty FileName. A null ContentType or Encoding
                    // becomes an empty string, which later leaves the choice to JavaMail.
                    if( attachment.isNull(0) || attachment.getString(0).length() == 0) {
                        logger.debug(String.format("Attachment skipped due to incomplete fields: %s", !attachment.isNull(0) ? attachment.getString(0) : "Unknown FileName"));
                        continue;
                    }
                        
                    String filename = attachment.getString(0);
                    String contentType = attachment.isNull(1) ? "" : attachment.getString(1);
                    String contentEncoding = attachment.isNull(2) ? "" : attachment.getString(2);
                    
                    sendAttachments.add(new EmailAttachments(filename, contentType, contentEncoding));
                }
            } else if( t.getSchema().getField(attachmentsField).getCompleteDataType().equalTypes(CompleteDataType.forList(CompleteDataType.forTuple(getAttachmentBlobSubSchema(""))))) {
                for( Object attachmentObject: tupleAttachments ) {
                    Tuple attachment = (Tuple)attachmentObject;
                    
                    // A blob entry needs both Data and a non-empty FileName; otherwise it is
                    // skipped with a debug message.
                    if( attachment.isNull(0) || attachment.isNull(1) || attachment.getString(1).length() == 0) {
                        logger.debug(String.format("Attachment skipped due to incomplete fields: %s", !attachment.isNull(1) ? attachment.getString(1) : "Unknown FileName"));
                        continue;
                    }
                       
                    ByteArrayView blobView = attachment.getBlobBuffer(0);
                    // The blob view may cover only part of a larger array, so only its range is
                    // copied: offset 8 with length 5 copies elements 8 through 12.
                    byte[] byteData = Arrays.copyOfRange(blobView.array(), blobView.offset(), blobView.offset() + blobView.length());
                    String filename = attachment.isNull(1) ? "" : attachment.getString(1);
                    String contentType = attachment.isNull(2) ? "" : attachment.getString(2);
                    String contentEncoding = attachment.isNull(3) ? "" : attachment.getString(3);
                    
                    sendAttachments.add(new EmailAttachments( byteData, filename, contentType, contentEncoding));
                }
            } else {                
                // Plain list<string> entries are file paths with no explicit type or encoding.
                for( Object attachment: tupleAttachments ) {
                    sendAttachments.add(new EmailAttachments( (String) attachment));
                }
            }
        }
        
        return sendAttachments;
    }

    /**
     * Returns false at the first file attachment that is missing or is not a regular file, after
     * logging a warning and sending any Failed event. In-memory attachments are not checked.
     */
    boolean checkAttachments(Tuple t, List<EmailAttachments> sendAttachments) throws NullValueException, TupleException {
        for( EmailAttachments attachment : sendAttachments ) {
            if(!attachment.hasBinaryData()) {
                File file = new File(attachment.filename);
                if( !file.exists() || !file.isFile() ) {
                    String message = String.format("Unable to send email message, attachments not found: %s", attachment.filename );
                    logger.warn(message);
                    if( isEnableEventPort() ) {
                        statusPort.onStatus( STATUS_TYPE_SEND, STATUS_ACTION_FAILED, null, message, t );
                    }
                    return false;
                }
            }
        }
        return true;
    }
    
    boolean isRecipientPresent() {
    	return false;
    }
    
    /**
     * When getFromTuple is true, field names an input field and its value is read from the tuple;
     * when false, field is the value itself. Either way null becomes "" and the result is trimmed,
     * so "  Hi " gives "Hi".
     */
    private String getStringFromTupleOrProperty( boolean getFromTuple, String field, Tuple tuple ) throws TupleException {
        String value = getFromTuple ? getStringFromTuple(tuple, field) : field;
        if (value == null) {
        	value = "";
        } 
        
        // trim value
        value = value.trim();

        return value;
    }
    
        
    /**
     * Returns null for a null field. The field's type comes from the schema stored by typecheck,
     * and a blob is decoded with the platform default charset using only the view's offset and
     * length.
     */
    private String getStringFromTuple(Tuple t, String fieldName) throws TupleException{
        String value = null;
        if(!t.isNull(fieldName)){
                     
            if(schema.getField(fieldName).getDataType() == DataType.STRING){
                value = t.getString(fieldName);
                
            }else{
                ByteArrayView blob = t.getBlobBuffer(fieldName);
                byte[] bytes = blob.array();
                int offset = blob.offset();
                int len = blob.length();
    
                value = new String(bytes, offset, len);
            }
        }
        return value;
    }
    
    boolean fieldExists(Schema schema, String fieldName) {
        return (schema.hasField(fieldName));
    }

     /**
      * Returns true only when throttling is on and this exact message was seen before; otherwise
      * it records the message and returns false so the caller logs it. With throttling off every
      * message is still recorded, so turning throttling on later suppresses messages already seen.
      */
     boolean throttle(String message) {
         if (!isThrottleErrorMessages() || !errorThrottle.contains(message)) {
             errorThrottle.add(message);
             return false;
         }
         return true;
     }

     // generate adapter prefix for logging
     public String getAdapterPrefix() {
         // Built once and cached: an instance named Mailer gives "E-Mail Sender(Mailer): ", and a
         // null name gives "E-Mail Sender: ".
         if( adapterPrefix == null ) {
            String instance = getName();
            adapterPrefix = ADAPTER_SHORT_NAME + ((instance == null) ? "" : "(" + instance + ")") + ": ";
        }        
        return adapterPrefix;        
     }
 
    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    
    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getAttachments() {
        return attachments;
    }

    /**
     * The array is kept as given. null is allowed, and both typecheck and getSendAttachments skip
     * it.
     */
    public void setAttachments( String[] attachments) {
        this.attachments = attachments;
    }

    public String getAttachmentsField() {
        return attachmentsField;
    }
    
    public void setAttachmentsField(String attachmentsField) {
        this.attachmentsField = attachmentsField;
    }
    
    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getFromValue() {
        return fromValue;
    }

    public void setFromValue(String fromValue) {
        this.fromValue = fromValue;
    }
    
    public String getBccContains() {
        return bccContains;
    }

    public void setBccContains(String bccContains) {
        this.bccContains = bccContains;
    }

    public String getBodyContains() {
        return bodyContains;
    }

    public void setBodyContains(String bodyContains) {
        this.bodyContains = bodyContains;
    }

    public String getContentTypeContains() {
        return contentTypeContains;
    }

    public void setContentTypeContains(String contentTypeContains) {
        this.contentTypeContains = contentTypeContains;
    }

    public String getCcContains() {
        return ccContains;
    }

    public void setCcContains(String ccContains) {
        this.ccContains = ccContains;
    }

    public String getFromContains() {
        return fromContains;
    }

    public void setFromContains(String fromContains) {
        this.fromContains = fromContains;
    }

    public String isReplyToContains() {
        return replyToContains;
    }

    public void setReplyToContains(String replyToContains) {
        this.replyToContains = replyToContains;
    }

    public String getSubjectContains() {
        return subjectContains;
    }

    public void setSubjectContains(String subjectContains) {
        this.subjectContains = subjectContains;
    }

    public String getToContains() {
        return toContains;
    }

    public void setToContains(String toContains) {
        this.toContains = toContains;
    }
    
    public String getXHeadersTagsContains() {
        return XHeadersTagsContains;
    }
    
    public void setXHeadersTagsContains( String XHeadersTagsContains ) {
        this.XHeadersTagsContains = XHeadersTagsContains;
    }
    
    public String getXHeadersValuesContains() {
        return XHeadersValuesContains;
    }
    
    public void setXHeadersValuesContains( String XHeadersValuesContains ) {
        this.XHeadersValuesContains = XHeadersValuesContains;
    }
    
    public String getSmtpClient() {
        return smtpClient;
    }

    public void setSmtpClient(String smtpClient) {
        this.smtpClient = smtpClient;
    }
    
    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }
    
    public boolean isUseAuthentication() {
        return useAuthentication;
    }

    public void setUseAuthentication(boolean useAuthentication) {
        this.useAuthentication = useAuthentication;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The username applies only with authentication on, and so does the password below.
     */
    public boolean shouldEnableUsername() {
        return useAuthentication;
    }
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password =  password;
    }
    
    public boolean shouldEnablePassword() {
        return useAuthentication;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL =  useSSL;
    }

    public boolean isUseSSL() {
        return useSSL;
    }
    
    /**
     * The SSL option is offered only when authentication is on.
     */
    public boolean shouldEnableUseSSL() {
        return useAuthentication;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public boolean isThrottleErrorMessages() {
        return throttleErrorMessages;
    }

    public void setThrottleErrorMessages(boolean throttleErrorMessages) {
        this.throttleErrorMessages = throttleErrorMessages;
    }

    public boolean isEnableSMTPDebugging() {
        return enableSMTPDebugging;
    }
    
    public void setEnableSMTPDebugging(boolean enableSMTPDebugging) {
        this.enableSMTPDebugging = enableSMTPDebugging;
    }
    
    public void setEnableEventPort(boolean enableEventPort) {
        this.enableEventPort = enableEventPort;        
    }

    public boolean isEnableEventPort() {
        return enableEventPort;
    }
    
    public void setEventOnSendSuccess( boolean eventOnSendSuccess ) {
        this.eventOnSendSuccess = eventOnSendSuccess;
    }

    public boolean isEventOnSendSuccess() {
        return eventOnSendSuccess;
    }
    
    /**
     * The success-event option follows enableEventPort, since success events go out on that port.
     */
    public boolean shouldEnableEventOnSendSuccess() {
        return isEnableEventPort();
    }
    
    public Operator.LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel( Operator.LogLevel level) {
        logLevel = level;
    }
    
    /**
     * Stores the map reference itself, so typecheck and run iterate whatever map is held when they
     * run.
     */
    public void setXHeaders( Map<String, String> XHeaders ) {
        this.XHeaders = XHeaders;
    }

    public Map<String, String> getXHeaders() {
        return XHeaders;
    }

    /**
     * X-headers can always be edited.
     */
    public boolean shouldEnableHeaders() {
        return true;
    }

    public int getOutgoingMessageQueueCapacity() {
        return outgoingMessageQueueCapacity;
    }

    public void setOutgoingMessageQueueCapacity(int outgoingMessageQueueCapacity) {
        this.outgoingMessageQueueCapacity = outgoingMessageQueueCapacity;
    }
        
    /**
     * Holds one set of connection and message settings for the main test run. subject and body are
     * derived from contentType; for example, text/html gives "Subject with content type:
     * text/html".
     */
    private static class SMTPParams {
        public boolean useSSL;
        public boolean useAuthentication;
        public String username;
        public String password;
        public String smtpClient;
        public String smtpServer;
        public int smtpPort;
        public String from;
        public String to;
        public String contentType;
        
        public String subject;
        public String body;
        
        public SMTPParams(boolean useSSL, boolean useAuthentication, String username, String password, String smtpClient, String smtpServer, int smtpPort, String from, String to, String contentType) {
            this.useSSL = useSSL;
            this.useAuthentication = useAuthentication;
            this.username = username;
            this.password = password;
            this.smtpClient = smtpClient;
            this.smtpServer = smtpServer;
            this.smtpPort = smtpPort;
            this.from = from;
            this.to = to;
            this.contentType = contentType;
            this.subject = String.format("Subject with content type: %s", contentType);
            this.body =    String.format("Body with content type: %s", contentType); 
        }     
    }
    
    /**
     * When true, typecheck uses createInputSchema and run keeps looping regardless of shouldRun;
     * only main sets it.
     */
    private boolean debugging = false;
    
    /**
     * Runs the adapter outside a server. For each SMTPParams entry it applies the settings,
     * typechecks, initialises and queues one tuple with subject and body set. It then sleeps three
     * seconds to give the worker time to send.
     */
    public static void main( String[] args )
    {
        try {
            EmailSender adapter = new EmailSender();
            adapter.debugging = true;
            adapter.setEnableSMTPDebugging(false);
            
            for( SMTPParams params : new SMTPParams[] {
            }) {
                
                adapter.setUseSSL(params.useSSL);
                adapter.setUseAuthentication(params.useAuthentication);
                adapter.setSmtpClient(params.smtpClient);
                adapter.setUsername(params.username);            
                adapter.setPassword(params.password);
                adapter.setSmtpServer(params.smtpServer);
                adapter.setSmtpPort(params.smtpPort);            
                adapter.setFromValue(params.from);
                adapter.setTo(params.to);
                adapter.setContentType(params.contentType);
                
                adapter.typecheck();
                adapter.init();
                
                // The tuple uses the debugging schema, whose subject and body fields match the
                // default field names set in the constructor.
                Tuple t = adapter.schema.createTuple();
                t.setString("subject", params.subject);
                t.setString("body", params.body);
                adapter.processTuple(0, t);
                
            }
            Thread.sleep(3000L);
            
        } catch( Exception e ) {
            e.printStackTrace();
        }
        
    }

	/**
	 * Returns an unnamed schema with the string fields subject and body, the two fields a default
	 * instance reads.
	 */
	private Schema createInputSchema() {
		return new Schema(null, Arrays.asList(
        new Schema.Field[] { 
                new Schema.Field("subject", CompleteDataType.forString()),
                new Schema.Field("body", CompleteDataType.forString()),
        }
		));
	}
    
}
