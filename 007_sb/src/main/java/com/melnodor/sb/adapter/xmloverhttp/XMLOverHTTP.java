package com.melnodor.sb.adapter.xmloverhttp;

import com.melnodor.sb.DataType;
import com.melnodor.sb.DataType.Registry;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.FlushTask;
import com.melnodor.sb.adapter.common.Flushable;
import com.melnodor.sb.adapter.common.xml.XMLUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.OperatorUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import org.slf4j.Logger;

/**
 * Output adapter for posting tuples to an HTTP server as XML.
 * <p>
 * The adapter supports batching of input tuples. Tuples that arrive on the
 * adapter input port are queued internally and sent to the server at the next
 * cache flush. The flush interval is determined by the FlushInterval property.
 * <p>
 * A non-zero cache flush interval indicates that the adapter will batch
 * messages into a single (posted) stream of data. The Max Message Cache
 * property indicates the maximum number of messages the adapter will
 * accumulate for a posting. This setting prevents unbounded growth of messages
 * during stream overruns and should be set according to the desired message
 * rate and available adapter memory. If this property is not set the adapter
 * will queue all incoming messages until the next cache flush.
 * <p>
 * In addition to regular flush operation, the adapter will flush its cache when
 * gracefully shutting down.
 * <p>
 * If no batching behavior is desired, the Flush Interval property should be set
 * to zero. In this case tuples will be sent immediately.
 */
public class XMLOverHTTP extends OutputAdapter implements Parameterizable, Flushable {

    // Serializable
    private static final long serialVersionUID = -3020549334907197161L;

    private String url;

    // tuple cache, in case FlushInterval is !=0
    private List<Tuple> tupleCache = new LinkedList<Tuple>();
    /**
     * Guards tupleCache, which processTuple appends to on the caller's thread and send swaps out,
     * possibly from the flush timer thread.
     */
    private Object lock = new Object();
    private int flushInterval = 0;
    private FlushTask flushTask = null;
    private Timer timer = null;

    private int sentMessageCount = 0;
    private int maxMessageCache = 0;

    // this is used for static information only
    private static String ADAPTER_SHORT_NAME = "XML over HTTP Output";
    private static String ADAPTER_NAME = "TIBCO StreamBase XML-Over-HTTP Output Adapter";

    // this is used for qualifying log messages (thus must change as user
    // changes it)
    private String adapterPrefix = null;

    private Logger logger;

    // default log level
    private LogLevel logLevel = LogLevel.INFO;

    // this will be initialized statically
    private static Registry<Registry.Value<Boolean>> supportedDataTypes = new Registry<Registry.Value<Boolean>>(
                    new Registry.Value<Boolean>(true), new DataType[] { DataType.BLOB, DataType.BOOL,
                                    DataType.DOUBLE, DataType.INT, DataType.LONG, DataType.STRING,
                                    DataType.TIMESTAMP });
    // register unsupported data types
    static {
        // Tuple-valued and list-valued fields cannot be serialized to flat XML here, so typecheck
        // rejects them. Registration must be finished before the registry is queried.
        supportedDataTypes.register(EnumSet.of(DataType.LIST, DataType.TUPLE, DataType.CAPTURE,
                        DataType.FUNCTION), new Registry.Value<Boolean>(false));
        supportedDataTypes.finishedRegistering();
    }

    @Override
    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("xml_over_http_24x24.png");

        case PALETTE_ICON_LARGE:
            return getClass().getResource("xml_over_http_32x32.png");

        case PALETTE_ICON_SMALL:
            return getClass().getResource("xml_over_http_16x16.png");

        default:
            return null;
        }
    }

    public XMLOverHTTP() {
        // One input port and no output ports.
        this.setPortHints(1, 0);

        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setDisplayDescription("The XML-Over-HTTP Output Adapter is suitable for posting tuples to an HTTP server. Tuples are posted as HTTP POST transactions where a parameter named tuple is set to the URL-encoded version of the serialized input tuple as XML. The adapter does not support fields in the input tuple of type list or tuple.");

        this.maxMessageCache = 0;
        this.flushInterval = 0;
    }

    @Override
    public void typecheck() throws TypecheckException {
        if (getMaxMessageCache() < 0)
            throw new PropertyTypecheckException(this, "MaxMessageCache",
            "Max Message Cache cannot be negative");
        // A cache limit only makes sense with periodic flushing. With an interval of 0, each tuple
        // is sent as soon as it arrives.
        if (getMaxMessageCache() > 0 && getFlushInterval() <= 0) {
            throw new PropertyTypecheckException(this, "FlushInterval",
                            "Flush Interval must be positive when caching messages");
        }
        if (getFlushInterval() < 0)
            throw new PropertyTypecheckException(this, "FlushInterval",
                    "Flush Interval cannot be negative");

        try {
            if (this.getURL() == null)
                throw new PropertyTypecheckException(this, "URL", "URL is required");

            new URL(this.getURL());
        }
        catch (MalformedURLException mue) {
            throw new PropertyTypecheckException(this, "URL", "Malformed URL");
        }
        
        // Validate the port number if the URL contains one.
        String urlString = this.getURL();
        int startIndex = urlString.indexOf(":")+1;
        String portString = urlString.substring(urlString.indexOf(':', startIndex)+1, urlString.endsWith(
            "/") ? urlString.length()-1 : urlString.length());
        try {
            AdapterUtil.validateIPPortNumber(Integer.parseInt(portString), this, "URL");
        } catch (NumberFormatException nfe) { // the port section isn't a plain number; it is not checked here
        }

        // check if any data type is unsupported
        OperatorUtil.checkSchemaSupportedDataTypes(this, supportedDataTypes, getLocation());
    }

    @Override
    public void init() throws StreamBaseException {
        this.logger = AdapterUtil.getLogger(this, getLogLevel());
    }

    /**
     * The timer is cancelled before the final flush so no timer flush runs alongside it. Any
     * tuples left after the flush are reported as an error.
     */
    @Override
    public void shutdown() {
        if (timer != null) {
            timer.cancel();
        }

        try {
            flush();
        }
        catch (IOException ioe) {
            this.logger.error(ioe.getLocalizedMessage());
        }

        if (tupleCache != null && tupleCache.size() != 0) {
            logger.error("Tuple cache is not flushed");
        }
    }

    @Override
    public void suspend() {
        // Suspending flushes pending tuples and stops the timer. resume builds a new Timer, since
        // a cancelled java.util.Timer cannot schedule again.
        shutdown();
    }

    @Override
    public void resume() {
        if (getFlushInterval() > 0) {
            timer = new Timer();
            flushTask = new FlushTask(this);

            // The first flush runs immediately, then one runs every flushInterval milliseconds.
            timer.schedule(flushTask, 0, getFlushInterval());
        }
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        try {
            synchronized (lock) {
                // A limit of 0 means unbounded. Once the limit is reached, new tuples are dropped
                // with a warning until a flush empties the cache.
                if (getMaxMessageCache() == 0 || tupleCache.size() < getMaxMessageCache()) {
                    tupleCache.add(tuple);
                }
                else if (this.logger.isWarnEnabled()) {
                    this.logger.warn("Message cache is full. Tuple discarded:" + tuple);
                }
            }

            // The post happens outside the lock, so other callers can keep queuing while the HTTP
            // request is in progress.
            if (getFlushInterval() == 0) {
                send();
            }
        }
        catch (IOException ioe) {
            this.logger.error(ioe.getLocalizedMessage());
        }
    }

    protected void send() throws IOException, StreamBaseException {
        List<Tuple> tupleList = null;

        // Swapping in a fresh list lets the old batch be posted without holding the lock. Tuples
        // arriving meanwhile go into the next batch.
        synchronized (lock) {
            tupleList = tupleCache;
            tupleCache = new LinkedList<Tuple>();
        }

        if (tupleList != null && tupleList.size() > 0) {
            try {
                URL outUrl = new URL(this.url);
                URLConnection con = outUrl.openConnection();

                con.setAllowUserInteraction(false);
                con.setUseCaches(false);
                con.setDoInput(true);
                con.setDoOutput(true);

                // Send data
                OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());

                String data = null;
                int size = tupleList.size();

                String xml;

                // The body is a single "tuples" form parameter. Each tuple's XML is URL-encoded and
                // appended directly after it, with no separator between tuples.
                wr.write(URLEncoder.encode("tuples", "UTF-8") + "=");

                for (int i = 0; i < size; i++) {
                    Tuple tuple = tupleList.get(i);
                    xml = XMLUtil.buildXml(tuple.getSchema().getFields(), tuple, true, null);
                    data = URLEncoder.encode(xml, "UTF-8");
                    wr.write(data);
                }

                wr.flush();
                wr.close();
                // Counted once the body is written, before the server's response is read.
                sentMessageCount += size;

                // read ack
                con.getInputStream().close();

                tupleList.clear();
            } catch (IOException ioe) {
                // A batch the server did not take goes back to the front of the cache, to be posted
                // again by the next send.
                synchronized (lock) {
                    tupleCache.addAll(0, tupleList);
                }
                throw ioe;
            }
        }
    }

    /**
     * StreamBaseException is logged here, but IOException goes to the caller. shutdown logs it.
     */
    @Override
    public void flush() throws IOException {
        try {
            send();
        } catch (StreamBaseException sbe) {
            this.logger.error(sbe.getLocalizedMessage());
        }
    }

    /**
     * Built lazily, because the instance name may not be available when the adapter is
     * constructed.
     */
    public String getAdapterPrefix() {
        // Lazy initialize this value so that we can get the unique
        // name of this adapter instance.
        if (adapterPrefix == null) {
            final String instance = getName();
            adapterPrefix = ADAPTER_SHORT_NAME + (instance == null ? "" : "(" + instance + ")") + ": ";
        }
        return adapterPrefix;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public int getFlushInterval() {
        return flushInterval;
    }

    public void setFlushInterval(int flushInterval) {
        this.flushInterval = flushInterval;
    }

    public int getMaxMessageCache() {
        return maxMessageCache;
    }

    public void setMaxMessageCache(int maxMessageCache) {
        this.maxMessageCache = maxMessageCache;
    }

    public int getSentMessageCount() {
        return sentMessageCount;
    }

    public void setSentMessageCount(int sentMessageCount) {
        this.sentMessageCount = sentMessageCount;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }
}
