/*
 * Forwards every input tuple unchanged on output port 0. While the endpoint is enabled, it also
 * queues the tuple for web socket delivery. registerEndpoint builds a response schema without the
 * SB_RequestData and SB_ResponseData fields and learns from the shared WebSharedInstance whether
 * the server is enabled. The background run loop drains the queue, copies each tuple into that
 * response schema and hands it to the shared instance for sending. The queue is the only state
 * shared between the tuple-processing thread and the runnable thread.
 */
package com.melnodor.sb.adapter.webserver.streams;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WebOutput extends WebBase implements Runnable {
    /**
     * Unbounded queue, so add in processTuple never blocks the tuple thread; the run loop is its
     * only consumer.
     */
    private BlockingQueue<Tuple> sendQueue = new LinkedBlockingQueue<Tuple>();
    private String idField = "";
    private Schema responseSchema;
    private TupleCopier responseTupleCopier;
    /**
     * Starts true, so tuples are queued before registerEndpoint runs. registerEndpoint sets it to
     * false when the server is disabled, and queuing then stops.
     */
    private boolean enabled= true;
    public String getIdField() {
        return idField;
    }
    public void setIdField(String idField) {
        this.idField = idField;
    }
    private String timestampFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
    public String getTimestampFormat() {
        return timestampFormat;
    }
    public void setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
    }
    private String contextPath="";
    
    public String getContextPath() {
        return contextPath;
    }
    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }
    public WebOutput() {
        super();
        setDisplayName("Web Output Stream");
        setShortDisplayName("Web Output");
        setDisplayDescription("The Web Output creates a web socket endpoint based on the input schema.");
    }
    public String[] getSearchKeywords(){
        return new String[]{"web","json","output","websocket","socket"};
    }

    @Override
    public URL getIconResource(IconKind iconType){
        switch(iconType){
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("web_server_response_adapter_48x48.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("web_server_response_adapter_32x32.png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource("web_server_response_adapter_16x16.png");
        }
        return null;
    }
    @Override
    public void typecheck() throws TypecheckException {
        super.typecheck();
        // An empty ID field is allowed; only a named field missing from the input schema fails
        // typecheck.
        if (!Util.isEmpty(idField) && !getInputSchema().hasField(idField)) {
            throw new PropertyTypecheckException(this, "idField", "If an ID field is specified it must exist in the input schema");
        }
    }
    @Override
    public void init() throws StreamBaseException {
        super.init();
        // The runnable loop in run starts from this registration and keeps going while shouldRun
        // is true.
        registerRunnable(getFullyQualifiedName(), this, false);
    }
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        if (enabled){
            sendQueue.add(tuple);
        }
        // Downstream output happens whether or not the tuple was queued for the web socket.
        sendOutput(0,tuple);
    }
    @Override
    public void registerEndpoint() throws StreamBaseException{
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for(Schema.Field field: getInputSchema().getFields()){
            // These two field names are left out of the response schema. For example, input (a,
            // SB_RequestData, b) gives a response schema of (a, b).
            if (! (field.getName().equals("SB_RequestData") || field.getName().equals("SB_ResponseData") ) ) {
                fields.add(field);
            }
        }
        
        responseSchema = new Schema("", fields);
        // run depends on both responseSchema and responseTupleCopier, so registerEndpoint must
        // have run before any queued tuple is sent.
        responseTupleCopier = new TupleCopier(getInputSchema(), responseSchema, false);

        WebSharedInstance manager = (WebSharedInstance) getRuntimeEnvironment()
                .getSharedObjectManager().getSharedObject(
                        WebSharedInstance.WebControllerSharedInstanceKey);
        // Becomes false when the shared configuration is disabled.
        enabled = manager.addOutputHandler(this,responseSchema);
    }
    @Override
    public void run() {
        while (shouldRun()) {
            Tuple tuple = null;
            try {
                // The 100 ms timeout lets the loop recheck shouldRun regularly instead of blocking
                // forever on an empty queue.
                tuple = sendQueue.poll(100, TimeUnit.MILLISECONDS);
                if (tuple != null) {
                     // A fresh response tuple is built for each send, because the copier fills it
                     // from the queued input tuple.
                     Tuple sendTuple = responseSchema.createTuple();
                     responseTupleCopier.copyTuple(tuple, sendTuple);
                    WebSharedInstance manager = (WebSharedInstance) getRuntimeEnvironment()
                            .getSharedObjectManager().getSharedObject(
                                    WebSharedInstance.WebControllerSharedInstanceKey);
                    manager.sendTuple(this, sendTuple);
                }
            } catch (Exception e) {
                // Errors are logged only while still running, so failures during shutdown pass
                // silently. The loop continues after a failed tuple, and that tuple is not
                // retried.
                if (shouldRun()) {
                    logger.error("Error processing tuple: "+e.getMessage(), e);
                }
            }        
        }
    }

}
