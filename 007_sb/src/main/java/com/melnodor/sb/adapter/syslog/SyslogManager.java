/*
 * Turns UDP datagrams into tuples of the parent adapter's syslog port on one daemon receiver
 * thread. connect opens the socket and starts that thread. disconnect closes the socket, which
 * ends the thread's blocking receive, and then waits briefly for it. Both report on the status
 * port. init must come first, because every step reads ports, schemas and the logger from the
 * parent. toTuple sends the text after the priority to parse5424 when it starts with "1 " and to
 * parse3164 otherwise; parseElement reads the structured data for the first.
 */
package com.melnodor.sb.adapter.syslog;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.syslog.schemas.StatusOutputSchema;
import com.melnodor.sb.adapter.syslog.schemas.SyslogOutputSchema;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The syslog collector behind {@link SyslogInputAdapter}, which loads it by name: receives syslog messages on the
 * adapter's UDP port and emits each on the adapter's syslog port, parsed as RFC 5424 (&lt;PRI&gt;VERSION TIMESTAMP
 * HOSTNAME APP-NAME PROCID MSGID STRUCTURED-DATA MSG) or RFC 3164 (&lt;PRI&gt;Mmm dd hh:mm:ss HOSTNAME
 * TAG[PID]: MSG) when the adapter parses incoming messages, else only as raw text. Connecting and disconnecting
 * are reported on the adapter's status port, if it has one. Messages received while suspended are dropped.
 */
public class SyslogManager implements ISyslogManager, Runnable {

    /**
     * Receive buffer size, large enough for a UDP payload; DatagramPacket truncates anything
     * longer.
     */
    private static final int MAX_MESSAGE = 65535;
    /**
     * RFC 5424 uses a single dash for a field with no value, and such fields stay unset in the
     * tuple.
     */
    private static final String NIL = "-";
    /**
     * RFC 3164 timestamps have no year, so parse3164 prefixes the current one. "d" accepts a
     * one-digit day once the padding space is collapsed.
     */
    private static final DateTimeFormatter RFC3164_TIME = DateTimeFormatter.ofPattern("yyyy MMM d HH:mm:ss",
            Locale.ENGLISH);

    private SyslogInputAdapter parent;
    /**
     * Non-null exactly while connected. It is guarded by this object's lock, which connect,
     * disconnect and the start of run take.
     */
    private DatagramSocket socket;
    private Thread receiver;
    /**
     * Written by suspend and resume from the caller's thread and read by the receiver thread,
     * hence volatile.
     */
    private volatile boolean suspended;

    public void init(SyslogInputAdapter parent) throws StreamBaseException {
        this.parent = parent;
    }

    public synchronized void connect() throws StreamBaseException, IOException {
        // Calling connect again while connected does nothing, so at most one socket and one
        // receiver exist.
        if (socket != null) {
            return;
        }
        socket = new DatagramSocket(parent.getUdpPort());
        receiver = new Thread(this, parent.getName() + " syslog receiver");
        receiver.setDaemon(true);
        receiver.start();
        status(SyslogInputAdapter.EVENT_CONNECTED, String.valueOf(parent.getUdpPort()));
    }

    public void disconnect() throws StreamBaseException, IOException {
        Thread r;
        // The socket is closed under the lock, but the join happens after the lock is released.
        // Otherwise a receiver still waiting to enter its synchronized snapshot in run would stall
        // until the join timed out.
        synchronized (this) {
            if (socket == null) {
                return;
            }
            socket.close();
            socket = null;
            r = receiver;
            receiver = null;
        }
        try {
            // Waits at most two seconds; disconnected is reported even if the receiver is still
            // running.
            r.join(2000);
        } catch (InterruptedException e) {
            // the socket is closed; the receiver ends
        }
        status(SyslogInputAdapter.EVENT_DISCONNECTED, String.valueOf(parent.getUdpPort()));
    }

    public void resume() {
        suspended = false;
    }

    public void suspend() {
        suspended = true;
    }

    public void run() {
        DatagramSocket s;
        // Snapshot under the lock. If disconnect already ran, s is null and the loop never starts.
        synchronized (this) {
            s = socket;
        }
        byte[] buffer = new byte[MAX_MESSAGE];
        while (s != null && !s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (SocketException e) {
                return; // closed by disconnect
            } catch (IOException e) {
                parent.logger.warn("Error receiving a syslog message", e);
                continue;
            }
            // The datagram is still read while suspended, so it is consumed and dropped rather
            // than queued for after resume.
            if (suspended) {
                continue;
            }
            // Only the received bytes are decoded, since the reused buffer may hold a longer
            // earlier message past getLength.
            String raw = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
            try {
                // A tuple that cannot be built or sent is logged with its raw text and skipped,
                // and receiving continues.
                parent.sendOutput(parent.syslogOutputPort, toTuple(raw));
            } catch (StreamBaseException e) {
                parent.logger.warn("Cannot emit syslog message " + raw, e);
            }
        }
    }

    private void status(String action, String info) {
        // A negative status port means the adapter has none, so the event is dropped.
        if (parent.getStatusPort() < 0) {
            return;
        }
        try {
            Tuple t = StatusOutputSchema.SCHEMA.createTuple();
            t.setString(StatusOutputSchema.FIELDIDX_TYPE, SyslogInputAdapter.STATUSTYPE_EVENT);
            t.setString(StatusOutputSchema.FIELDIDX_ACTION, action);
            t.setList(StatusOutputSchema.FIELDIDX_INFO, Arrays.asList(info));
            parent.sendOutput(parent.getStatusPort(), t);
        } catch (StreamBaseException e) {
            parent.logger.warn("Cannot emit syslog status " + action, e);
        }
    }

    /**
     * @return the message as a tuple of the syslog port: the raw text and receipt time, and, when parsing, the
     *         parts of the message (the rest of the text is the message when it follows neither format)
     */
    Tuple toTuple(String raw) throws StreamBaseException {
        Tuple t = parent.getSyslogOutputSchema().createTuple();
        t.setString(SyslogOutputSchema.FIELDIDX_RAW, raw);
        t.setTimestamp(SyslogOutputSchema.FIELDIDX_RECEIPTTIME, Timestamp.now());
        if (!parent.getParseIncomingMessages()) {
            return t;
        }
        // The priority is the number between a leading '<' and the first '>'. For example, "<34>1
        // ..." gives 34. "<>", a missing '>', non-digits and negative numbers all give -1, and the
        // whole raw text becomes the message.
        int end = raw.indexOf('>');
        int prio = end > 1 && raw.charAt(0) == '<' ? toInt(raw.substring(1, end)) : -1;
        if (prio < 0) {
            t.setString(SyslogOutputSchema.FIELDIDX_MSG, raw);
            return t;
        }
        t.setInt(SyslogOutputSchema.FIELDIDX_PRIO, prio);
        // For example, prio 34 gives facility 34 / 8 = 4 and severity 34 % 8 = 2.
        t.setInt(SyslogOutputSchema.FIELDIDX_FACILITY, prio / 8);
        t.setInt(SyslogOutputSchema.FIELDIDX_SEVERITY, prio % 8);
        String rest = raw.substring(end + 1);
        if (rest.startsWith("1 ")) {
            parse5424(t, rest.substring(2));
        } else {
            parse3164(t, rest);
        }
        return t;
    }

    private void parse5424(Tuple t, String s) throws StreamBaseException {
        // A limit of 6 keeps the structured data and the message together in head[5]. Fewer parts
        // means an incomplete header, so the text is kept as the message.
        String[] head = s.split(" ", 6);
        if (head.length < 6) {
            t.setString(SyslogOutputSchema.FIELDIDX_MSG, s);
            return;
        }
        // A timestamp that cannot be parsed is logged at debug level; the rest of the header is
        // still read.
        if (!NIL.equals(head[0])) {
            try {
                t.setTimestamp(SyslogOutputSchema.FIELDIDX_TS, new Timestamp(java.util.Date.from(
                        OffsetDateTime.parse(head[0]).toInstant())));
            } catch (DateTimeParseException e) {
                parent.logger.debug("Bad syslog timestamp " + head[0]);
            }
        }
        setNonNil(t, SyslogOutputSchema.FIELDIDX_HOSTNAME, head[1]);
        setNonNil(t, SyslogOutputSchema.FIELDIDX_APPNAME, head[2]);
        setNonNil(t, SyslogOutputSchema.FIELDIDX_PROCID, head[3]);
        setNonNil(t, SyslogOutputSchema.FIELDIDX_MSGID, head[4]);
        String rest = head[5];
        int i = 0;
        if (rest.startsWith(NIL)) {
            i = 1;
        } else {
            List<Tuple> elements = new ArrayList<Tuple>();
            // Elements follow each other directly, as in [a x="1"][b]. If rest starts with neither
            // '-' nor '[', an empty list is set and all of rest is the message.
            while (i < rest.length() && rest.charAt(i) == '[') {
                i = parseElement(rest, i + 1, elements);
            }
            t.setList(SyslogOutputSchema.FIELDIDX_SD, elements);
        }
        // Math.min guards against an index past the end, and one separating space is removed. For
        // '[ex@1 a="b"] hello', parseElement returns 12, which leaves " hello", so the message is
        // "hello".
        String msg = rest.substring(Math.min(i, rest.length())).replaceFirst("^ ", "");
        // A leading byte order mark (U+FEFF) before the message is removed.
        if (msg.startsWith("\uFEFF")) {
            msg = msg.substring(1);
        }
        if (msg.length() > 0) {
            t.setString(SyslogOutputSchema.FIELDIDX_MSG, msg);
        }
    }

    /**
     * Reads one structured data element, SD-ID then PARAM-NAME="PARAM-VALUE" pairs up to its ']'.
     * @return the index after the element
     */
    private static int parseElement(String s, int i, List<Tuple> elements) throws StreamBaseException {
        // The SD-ID runs up to the first space or ']'. In the example, called with i 1, the id is
        // "ex@1" and idEnd is 5.
        int idEnd = i;
        while (idEnd < s.length() && s.charAt(idEnd) != ' ' && s.charAt(idEnd) != ']') {
            idEnd++;
        }
        Tuple element = SyslogOutputSchema.SDELEM_SCHEMA.createTuple();
        element.setString(SyslogOutputSchema.SDELEM_FIELDIDX_ID, s.substring(i, idEnd));
        List<Tuple> params = new ArrayList<Tuple>();
        i = idEnd;
        while (i < s.length() && s.charAt(i) == ' ') {
            // The name runs from after the space to =", and the value runs up to the next
            // unescaped quote. In the example: eq 7, name "a", value "b", and then i is 11, the
            // ']'.
            int eq = s.indexOf("=\"", i);
            if (eq < 0) {
                break;
            }
            StringBuilder value = new StringBuilder();
            int j = eq + 2;
            for (; j < s.length() && s.charAt(j) != '"'; j++) {
                char c = s.charAt(j);
                // A backslash before a quote, a backslash or ']' is dropped and the next character
                // is kept. Any other backslash stays in the value.
                if (c == '\\' && j + 1 < s.length() && "\"\\]".indexOf(s.charAt(j + 1)) >= 0) {
                    c = s.charAt(++j);
                }
                value.append(c);
            }
            Tuple param = SyslogOutputSchema.SDPARAM_SCHEMA.createTuple();
            param.setString(SyslogOutputSchema.SDPARAM_FIELDIDX_NAME, s.substring(i + 1, eq));
            param.setString(SyslogOutputSchema.SDPARAM_FIELDIDX_VAL, value.toString());
            params.add(param);
            i = j + 1;
        }
        element.setList(SyslogOutputSchema.SDELEM_FIELDIDX_PARAMS, params);
        elements.add(element);
        int close = s.indexOf(']', i);
        // The index after the closing ']' (12 in the example), or the string's length if there is
        // no ']'.
        return close < 0 ? s.length() : close + 1;
    }

    private void parse3164(Tuple t, String s) throws StreamBaseException {
        String msg = s;
        // The timestamp must be exactly 15 characters, "Mmm dd hh:mm:ss", followed by a space.
        // Otherwise all of s is the message and no hostname is set.
        if (s.length() > 16 && s.charAt(15) == ' ') {
            try {
                // For example, "Oct  3 14:05:09" becomes the current year plus "Oct 3 14:05:09"
                // and is read in the system default zone.
                LocalDateTime time = LocalDateTime.parse(LocalDateTime.now().getYear() + " "
                        + s.substring(0, 15).replaceAll(" +", " "), RFC3164_TIME);
                t.setTimestamp(SyslogOutputSchema.FIELDIDX_TS,
                        new Timestamp(java.util.Date.from(time.atZone(ZoneId.systemDefault()).toInstant())));
                String[] parts = s.substring(16).split(" ", 2);
                t.setString(SyslogOutputSchema.FIELDIDX_HOSTNAME, parts[0]);
                msg = parts.length > 1 ? parts[1] : "";
                int colon = msg.indexOf(": ");
                int space = msg.indexOf(' ');
                // A tag is taken only when ": " comes before the first space. "sshd[12]: text"
                // gives app name "sshd", process id "12" and message "text"; "hello world: x" has
                // no tag.
                if (colon > 0 && (space < 0 || colon < space)) {
                    String tag = msg.substring(0, colon);
                    msg = msg.substring(colon + 2);
                    int bracket = tag.indexOf('[');
                    if (bracket > 0 && tag.endsWith("]")) {
                        t.setString(SyslogOutputSchema.FIELDIDX_PROCID, tag.substring(bracket + 1, tag.length() - 1));
                        tag = tag.substring(0, bracket);
                    }
                    t.setString(SyslogOutputSchema.FIELDIDX_APPNAME, tag);
                }
            } catch (DateTimeParseException e) {
                // no timestamp: all of it is the message
            }
        }
        t.setString(SyslogOutputSchema.FIELDIDX_MSG, msg);
    }

    private static void setNonNil(Tuple t, int field, String value) throws StreamBaseException {
        if (!NIL.equals(value)) {
            t.setString(field, value);
        }
    }

    /**
     * Returns -1 for text that is not an int, which toTuple treats like any negative value: no
     * priority.
     */
    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
