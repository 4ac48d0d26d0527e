/*
 * Owns one TCP session to the feed server. connect opens the socket and starts a heartbeat timer,
 * and a reader thread parses each received line as one XML document and sends the resulting tuple
 * to the adapter's message port. The two volatile flags are shared between that thread, the timer
 * thread and the callers of start, stop and the command methods. start must connect before the
 * reader starts, because the reader uses the socket reader and the heartbeat task that connect
 * creates. stop clears the run flag, closes the socket, joins the reader and then releases every
 * resource and reports the disconnect.
 */
package com.melnodor.sb.adapter.ebslivexml;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.ebslivexml.schema.RatesUpdateSchemaHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

public class SessionManager {

    private EBSLiveXMLInput adapter;
    /**
     * Read by the reader loop on every pass; set in connect and cleared in stop.
     */
    private volatile boolean bShouldProcessMessages = false;
    /**
     * Guards the connect and disconnect commands so each acts only from the opposite state.
     */
    private volatile boolean bConnected = false;
    
    private Socket socket;
    private BufferedReader messageReader;
    
    private XMLInputFactory inputFactory = null;
    /**
     * Holds only the parser for the line being handled; the reader loop resets it on every pass.
     */
    private XMLEventReader xmlReader = null;
    
    public static final SimpleDateFormat ebsDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat ebsTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    /**
     * Name of the root-element attribute that carries the message type.
     */
    public static QName typeAttribute = new QName("type");
    
    private Timer heartbeatTimer;
    private HeartbeatTask heartbeatTask;
    
    Thread enqueuerThread;
    
    public SessionManager(EBSLiveXMLInput adapter) {
        this.adapter = adapter;
        inputFactory = XMLInputFactory.newInstance();
        // messages come from the network; don't process DTDs or external entities
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }
    
    public void init() throws IOException {
    }
    

    
    /**
     * Order matters: the reader thread needs messageReader and heartbeatTask from connect, and if
     * connect throws, the reader is never started.
     */
    public void start() throws StreamBaseException {
           connect();
           startEnqueuer();
    }
    
    public void stop() {
        // The reader sees the cleared flag only after its current readLine returns; closing the
        // socket first ends a readLine that waits on a silent server, so join does not hang.
        bShouldProcessMessages = false;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // nothing to do
        }
        // Waits for the reader to leave its loop so that disconnect does not close the streams
        // while the reader is using them.
        if (enqueuerThread != null) {
            try {
                enqueuerThread.join();
            } catch (InterruptedException e) {
                // nothing meaningfull can be done here
            }
        }
        // Passing true reports the disconnect on the status port and in the log.
        disconnect(true);
    }
    
    private void connect() throws StreamBaseException {
        try {
            // The host name and port are read from the adapter on each call, so a later connect
            // command uses the current settings.
            socket = new Socket(InetAddress.getByName(adapter.getServerHostname()), adapter.getServerPort());
            messageReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            bShouldProcessMessages = true;
            bConnected = true;
            // Allows 60 seconds without any received line; the task checks every 10 seconds
            // starting now, so silence is noticed after about 60 to 70 seconds.
            heartbeatTask = new HeartbeatTask(this, 60000L /* milliseconds */);
            heartbeatTimer = new Timer("Heartbeat Timer");
            heartbeatTimer.schedule(heartbeatTask, 0 /* start now */, 10000L);
        } catch (Exception e) {
            // Releases whatever was opened before the failure without reporting a disconnect, then
            // rethrows so the caller can report it.
            disconnect(false);
            throw new StreamBaseException(String.format("Error establishing TCP connection to host %s, port %d", adapter.getServerHostname(), adapter.getServerPort()), e);
        }
    }
    
    private void disconnect(boolean log) {
        try {
            if (xmlReader != null)
                xmlReader.close();
        } catch (XMLStreamException e) {
            // nothing to do
        } finally {
            xmlReader = null;
        }
        
        try {
            if (messageReader != null)
                messageReader.close();
        } catch (IOException e) {
            // nothing to do
        } finally {
            messageReader = null;
        }
        
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // nothing to do
        } finally {
            socket = null;
        }
        
        if (heartbeatTimer != null)
            heartbeatTimer.cancel();
        // Cleared after the resources are released, so the connect command may start a new
        // session.
        bConnected = false;
        if (log) {
            String msg = String.format("Disconnected from %s", adapter.serverHostAndPort);
            // Checks the flag rather than the field; typecheck creates statusPort whenever the
            // flag is set.
            if (adapter.isAddStatusPort())
                adapter.statusPort.onStatus(EBSLiveXMLInput.STATUS_TYPE_CONNECTION, EBSLiveXMLInput.STATUS_ACTION_DISCONNECTED, adapter.serverHostAndPort, msg);
            adapter.logger.info(msg);
        }
    }
    
    void onMissedHeartbeat() {
        // Runs on the timer thread, so stop's join waits there for the reader to exit.
        stop();
        heartbeatTimer.cancel();
    }
    
    void processConnectCommand(Tuple t) {
        // A connect command that arrives while connected is ignored.
        if (bConnected)
            return;
        
        try {
            start();
        } catch (StreamBaseException e) {
            // The stack trace is logged only at debug level; otherwise only the message is logged.
            if (adapter.logger.isDebugEnabled())
                adapter.logger.error("Error executing 'Connect' command: " + e.getMessage(), e);
            else
                adapter.logger.error("Error executing 'Connect' command: " + e.getMessage());
        }
    }
    
    void processDisconnectCommand(Tuple t) {
        if (!bConnected)
            return;
        stop();
    }
    
    ///////// Message Enqueuer Thread ///////////////////////////////
    private void startEnqueuer() {
        enqueuerThread = new Thread("EBS Live XML Message Reader") {
            public void run() {
                // When stop closes the socket, readLine throws; the error is logged and the loop
                // exits because the flag is already false.
                while (bShouldProcessMessages) {
                    String sLine = "";
                    XMLEvent event = null;
                    try {
                        // Cleared first so the finally block closes only a parser made for this
                        // line.
                        xmlReader = null;
                        sLine = messageReader.readLine();
                        if (sLine == null) {
                            // reached the end of input stream, time to quit.
                            adapter.logger.info("End of stream reached.");
                            break;
                        }
                        // Blank lines are skipped before the heartbeat update, so they do not
                        // count as traffic.
                        if (sLine.trim().isEmpty())
                            continue;
                        if (adapter.logger.isTraceEnabled())
                            adapter.logger.trace("Message received: " + sLine);
                        // Any non-blank line, whether data or heartbeat, resets the
                        // missed-heartbeat clock.
                        heartbeatTask.onHeartbeatReceived();
                        StringReader sr = new StringReader(sLine);
                        xmlReader = inputFactory.createXMLEventReader(sr);
                        // Each line must hold one complete XML document: the first event is the
                        // document start, and nextTag skips whitespace to reach the root element.
                        event = xmlReader.nextEvent(); // START_DOCUMENT event
                        event = xmlReader.nextTag(); // root element
                        // the root element carries the message type in its 'type' attribute
                        Attribute attr = event.asStartElement().getAttributeByName(typeAttribute);
                        if (attr == null) {
                            adapter.logger.error(String.format("Error processing XML message '%s': missing type attribute", sLine));
                            continue;
                        }
                        String sType = attr.getValue();
                        // The helper reads the rest of the document from the same parser; it runs
                        // for heartbeat messages too, which are then dropped below.
                        Tuple t = RatesUpdateSchemaHelper.tupleFromMessage(xmlReader, sType);
                        if (sType.equalsIgnoreCase("heartbeat"))    // we don't need to queue these
                            continue;
                        if (t != null) {
                            // The asynchronous send lets the reader go on while the framework
                            // delivers the tuple; a null tuple is dropped.
                            adapter.sendOutputAsync(EBSLiveXMLInput.MESSAGE_PORT_NUMBER, t);
                        }
                    } catch (XMLStreamException e) {
                        // Each failure is logged with the offending line, and the loop moves on to
                        // the next line.
                        adapter.logger.error(String.format("Error parsing XML message '%s': %s", sLine, e.getMessage()), e);
                    } catch (StreamBaseException e) {
                        adapter.logger.error(String.format("Error processing XML message '%s': %s", sLine, e.getMessage()), e);
                    } catch (IOException e) {
                        adapter.logger.error(String.format("Error reading XML message '%s': %s", sLine, e.getMessage()), e);
                    } finally {
                        if (null != xmlReader) {
                            try {
                                xmlReader.close();
                            } catch (XMLStreamException e) {
                                // nothing to do
                            }
                        }
                    }
                }
            }
        };
        
        enqueuerThread.start();
    }
    
    ///////// HELPER functions ///////////////////////////////////////
    
    /**
     * Returns the mnemonic for the event type  
     * @param eventType event type, as returned by XMLEvent.getEventType()
     * @return String description of the event type.
     */
    public static final String getEventTypeString(int eventType) {
      // Maps StAX event constants to names for messages; an unknown value such as 99 gives
      // "UNKNOWN_EVENT_TYPE ,99".
      switch (eventType)   {
          case XMLEvent.START_ELEMENT:
              return "START_ELEMENT";
          case XMLEvent.END_ELEMENT:
              return "END_ELEMENT";
          case XMLEvent.PROCESSING_INSTRUCTION:
              return "PROCESSING_INSTRUCTION";
          case XMLEvent.CHARACTERS:
              return "CHARACTERS";
          case XMLEvent.COMMENT:
              return "COMMENT";
          case XMLEvent.SPACE:
              return "SPACE";
          case XMLEvent.START_DOCUMENT:
              return "START_DOCUMENT";
          case XMLEvent.END_DOCUMENT:
              return "END_DOCUMENT";
          case XMLEvent.ENTITY_REFERENCE:
              return "ENTITY_REFERENCE";
          case XMLEvent.ATTRIBUTE:
              return "ATTRIBUTE";
          case XMLEvent.DTD:
              return "DTD";
          case XMLEvent.CDATA:
              return "CDATA";
      }
      return "UNKNOWN_EVENT_TYPE ," + eventType;
    }
    

    
    ///////// Heartbeat Processing ///////////////////
    public static class HeartbeatTask extends TimerTask {
        private SessionManager sessionManager;
        private long lInterval = 60000L;                // max time in millis allowed without a received message
        private volatile long lLastReceivedHeartbeat;   // time in millis of the last received heartbeat
        
        HeartbeatTask(SessionManager sessionMgr, long interval) {
            this.sessionManager = sessionMgr;
            this.lInterval = interval;
            onHeartbeatReceived();                      // just in case we create a task which doesn't get scheduled
        }
        
        void onHeartbeatReceived() {
            lLastReceivedHeartbeat = System.currentTimeMillis();
        }
        
        public void run() {
            // The test is strictly greater than: with a 60000 ms interval, 60000 ms of silence
            // passes and 60001 ms stops the session.
            if (System.currentTimeMillis() - lLastReceivedHeartbeat > lInterval) {
                sessionManager.onMissedHeartbeat();
                return;
            }
        }
    }

 
}
