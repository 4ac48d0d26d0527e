/*
 * Prints an OMM message as indented text. parseMsg writes the header lines and any attrib info,
 * then, if asked and a payload exists, hands the payload to parseData. parseData recurses through
 * containers: it writes the container's type, its summary data if present, and then one line per
 * entry, labelled by entry kind. The dictionary set through setDictionary is read for every field
 * entry. It may stay null, and then fields print by id only and enum values print raw, so set it
 * before parseMsg for names to appear.
 */
package com.melnodor.sb.adapter.reuterscommon;

import com.reuters.rfa.dictionary.FidDef;
import com.reuters.rfa.dictionary.FieldDictionary;
import com.reuters.rfa.omm.OMMAttribInfo;
import com.reuters.rfa.omm.OMMData;
import com.reuters.rfa.omm.OMMElementEntry;
import com.reuters.rfa.omm.OMMEntry;
import com.reuters.rfa.omm.OMMEnum;
import com.reuters.rfa.omm.OMMFieldEntry;
import com.reuters.rfa.omm.OMMFilterEntry;
import com.reuters.rfa.omm.OMMIterable;
import com.reuters.rfa.omm.OMMMap;
import com.reuters.rfa.omm.OMMMapEntry;
import com.reuters.rfa.omm.OMMMsg;
import com.reuters.rfa.omm.OMMSeries;
import com.reuters.rfa.omm.OMMState;
import com.reuters.rfa.omm.OMMTypes;
import com.reuters.rfa.rdm.RDMMsgTypes;

import java.io.PrintStream;
import java.util.Iterator;

/**
 * Writes an OMM message in readable form for the adapters' message display: the header (message type, model,
 * indication flags, state, attrib info) and, when asked, the payload with one line per entry, indented by depth.
 * Field entries are named through the dictionary set (name, field id, and an enum's display text); without a
 * dictionary only the field id is shown.
 */
public class GenericOMMParser {

    /**
     * Stays null until setDictionary is called. parseData checks it before every lookup, so
     * parsing without a dictionary is allowed.
     */
    private FieldDictionary dictionary;

    public void setDictionary(FieldDictionary dictionary) {
        this.dictionary = dictionary;
    }

    /**
     * Optional header parts are printed only when the message's has() flags report them, so an
     * absent value gives no line rather than a default. The payload type line is always written,
     * even when displayPayload is false.
     */
    public void parseMsg(OMMMsg msg, PrintStream ps, boolean displayPayload) {
        ps.println("MESSAGE");
        ps.println("Msg Type: " + OMMMsg.MsgType.toString(msg.getMsgType()));
        ps.println("Msg Model Type: " + RDMMsgTypes.toString(msg.getMsgModelType()));
        ps.println("Indication Flags: " + msg.getIndicationFlags());
        if (msg.has(OMMMsg.HAS_RESP_TYPE_NUM)) {
            ps.println("Response Type Num: " + msg.getRespTypeNum());
        }
        if (msg.has(OMMMsg.HAS_SEQ_NUM)) {
            ps.println("SeqNum: " + msg.getSeqNum());
        }
        if (msg.has(OMMMsg.HAS_ID)) {
            ps.println("Id: " + msg.getId());
        }
        if (msg.has(OMMMsg.HAS_STATE)) {
            OMMState state = msg.getState();
            ps.println("State: " + state);
        }
        if (msg.has(OMMMsg.HAS_ATTRIB_INFO)) {
            OMMAttribInfo ai = msg.getAttribInfo();
            ps.println("AttribInfo");
            if (ai.has(OMMAttribInfo.HAS_SERVICE_NAME)) {
                ps.println("    ServiceName: " + ai.getServiceName());
            }
            if (ai.has(OMMAttribInfo.HAS_NAME)) {
                ps.println("    Name: " + ai.getName());
            }
            if (ai.has(OMMAttribInfo.HAS_FILTER)) {
                ps.println("    Filter: " + ai.getFilter());
            }
            // Attrib data is printed at depth 2, so it sits under the "Attrib" label, which is
            // itself one indent level deep.
            if (ai.getAttribType() != OMMTypes.NO_DATA) {
                ps.println("    Attrib");
                parseData(ai.getAttrib(), ps, 2);
            }
        }
        ps.println("Payload: " + OMMTypes.toString(msg.getDataType()));
        // The payload starts at depth 1, one level under the header lines.
        if (displayPayload && msg.getPayload() != null) {
            parseData(msg.getPayload(), ps, 1);
        }
    }

    private static void indent(PrintStream ps, int depth) {
        for (int i = 0; i < depth; ++i) {
            ps.print("    ");
        }
    }

    /**
     * Non-iterable data is printed whole through toString at the given depth. An iterable prints
     * its type name at depth, a SUMMARY label at depth+1 with the summary at depth+2, and then
     * each entry label at depth+1, with nested containers recursing at depth+2. For a payload
     * passed at depth 1, the type line gets 4 spaces and each entry gets 8.
     */
    private void parseData(OMMData data, PrintStream ps, int depth) {
        if (!(data instanceof OMMIterable)) {
            indent(ps, depth);
            ps.println(data);
            return;
        }
        indent(ps, depth);
        ps.println(OMMTypes.toString(data.getType()));
        // Summary data is printed only for maps and series, and only when has(2) is true for them.
        if (data instanceof OMMMap && ((OMMMap) data).has(2)) {
            indent(ps, depth + 1);
            ps.println("SUMMARY");
            parseData(((OMMMap) data).getSummaryData(), ps, depth + 2);
        } else if (data instanceof OMMSeries && ((OMMSeries) data).has(2)) {
            indent(ps, depth + 1);
            ps.println("SUMMARY");
            parseData(((OMMSeries) data).getSummaryData(), ps, depth + 2);
        }
        for (Iterator<?> it = ((OMMIterable) data).iterator(); it.hasNext();) {
            OMMEntry entry = (OMMEntry) it.next();
            indent(ps, depth + 1);
            OMMData value = entry.getData();
            if (entry instanceof OMMFieldEntry) {
                short fid = ((OMMFieldEntry) entry).getFieldId();
                // Without a dictionary, or for an id the dictionary lacks, the label is just the
                // id. With a definition it becomes id/name, as in "FIELD_ENTRY 22/BID: ".
                FidDef def = dictionary == null ? null : dictionary.getFidDef(fid);
                ps.print("FIELD_ENTRY " + fid + (def == null ? "" : "/" + def.getName()) + ": ");
                // An enum value prints as the dictionary's display text followed by the raw value
                // in parentheses, or as the raw value alone when the dictionary has no text for
                // it. The continue skips the shared value printing below, which would otherwise
                // print the value a second time.
                if (value instanceof OMMEnum && dictionary != null) {
                    String text = dictionary.expandedValueFor(fid, ((OMMEnum) value).getValue());
                    ps.println(text == null ? value.toString() : text + " (" + value + ")");
                    continue;
                }
            } else if (entry instanceof OMMElementEntry) {
                ps.print("ELEMENT_ENTRY " + ((OMMElementEntry) entry).getName() + ": ");
            } else if (entry instanceof OMMMapEntry) {
                ps.print("MAP_ENTRY " + OMMMapEntry.Action.toString(((OMMMapEntry) entry).getAction()) + " : "
                    + ((OMMMapEntry) entry).getKey() + ": ");
            } else if (entry instanceof OMMFilterEntry) {
                ps.print("FILTER_ENTRY " + ((OMMFilterEntry) entry).getFilterId() + ": ");
            } else {
                ps.print(OMMTypes.toString(entry.getType()) + ": ");
            }
            // A nested container starts on a fresh line and is parsed two levels deeper than its
            // parent, one level under its entry label. A null value prints "(no data)".
            if (value instanceof OMMIterable) {
                ps.println();
                parseData(value, ps, depth + 2);
            } else {
                ps.println(value == null ? "(no data)" : value.toString());
            }
        }
    }
}
