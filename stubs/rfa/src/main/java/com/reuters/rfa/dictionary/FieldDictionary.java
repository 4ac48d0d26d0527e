// Stand-in for the RFA Java client: the RDM field dictionary and enumeration tables, read from their files
// (RDMFieldDictionary: ACRONYM "DDE ACRONYM" FID RIPPLES_TO FIELD_TYPE LENGTH [( ENUM_LENGTH )] RWF_TYPE RWF_LEN;
// enumtype.def: "ACRONYM FID" lines, then "VALUE "DISPLAY"" lines, '!' comments) or decoded from the dictionary
// messages a provider sends (a series of element lists, its summary data naming the Type: 1 fields, 2 enum tables).
package com.reuters.rfa.dictionary;

import com.reuters.rfa.omm.OMMData;
import com.reuters.rfa.omm.OMMElementEntry;
import com.reuters.rfa.omm.OMMElementList;
import com.reuters.rfa.omm.OMMEncoder;
import com.reuters.rfa.omm.OMMEntry;
import com.reuters.rfa.omm.OMMIterable;
import com.reuters.rfa.omm.OMMNumeric;
import com.reuters.rfa.omm.OMMSeries;
import com.reuters.rfa.omm.OMMTypes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FieldDictionary {
    private final Map<Short, FidDef> byId = new TreeMap<>();
    private final Map<String, FidDef> byName = new LinkedHashMap<>();
    private final Map<Short, EnumTable> tableById = new TreeMap<>();
    private final List<EnumTable> tables = new ArrayList<>();
    private short maxFieldId;
    private short minNegFieldId;

    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|#([0-9A-Fa-f]*)#|(\\S+)");

    private FieldDictionary() {
    }

    public static FieldDictionary create() {
        return new FieldDictionary();
    }

    public FidDef getFidDef(short fieldId) {
        return byId.get(fieldId);
    }

    public FidDef getFidDef(String name) {
        return byName.get(name);
    }

    public short getMaxFieldId() {
        return maxFieldId;
    }

    public short getMinNegFieldId() {
        return minNegFieldId;
    }

    public EnumTable[] getEnumTables() {
        return tables.toArray(new EnumTable[0]);
    }

    public String expandedValueFor(short fieldId, int value) {
        EnumTable t = tableById.get(fieldId);
        return t == null ? null : t.expandedValueFor(value);
    }

    public int size() {
        return byId.size();
    }

    private void add(FidDef d) {
        byId.put(d.getFieldId(), d);
        byName.put(d.getName(), d);
        maxFieldId = (short) Math.max(maxFieldId, d.getFieldId());
        minNegFieldId = (short) Math.min(minNegFieldId, d.getFieldId());
    }

    private static List<String> tokens(String line) {
        List<String> t = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            t.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? hex(m.group(2)) : m.group(3));
        }
        return t;
    }

    private static String hex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; ++i) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static List<String> lines(String path) {
        try {
            return Files.readAllLines(Paths.get(path), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new DictionaryException("Cannot read dictionary file " + path + ": " + e);
        }
    }

    static short rwfType(String name) {
        switch (name.toUpperCase()) {
            case "INT32": return OMMTypes.INT32;
            case "UINT32": return OMMTypes.UINT32;
            case "INT": case "INT64": return OMMTypes.INT;
            case "UINT": case "UINT64": return OMMTypes.UINT;
            case "FLOAT": return OMMTypes.FLOAT;
            case "DOUBLE": return OMMTypes.DOUBLE;
            case "REAL32": return OMMTypes.REAL32;
            case "REAL": case "REAL64": return OMMTypes.REAL;
            case "DATE": return OMMTypes.DATE;
            case "TIME": return OMMTypes.TIME;
            case "DATETIME": return OMMTypes.DATETIME;
            case "ENUM": return OMMTypes.ENUM;
            case "BUFFER": return OMMTypes.BUFFER;
            case "ASCII_STRING": return OMMTypes.ASCII_STRING;
            case "UTF8_STRING": return OMMTypes.UTF8_STRING;
            case "RMTES_STRING": return OMMTypes.RMTES_STRING;
            case "OPAQUE": return OMMTypes.OPAQUE;
            case "ARRAY": return OMMTypes.ARRAY;
            default: throw new DictionaryException("Unknown RWF type " + name);
        }
    }

    public static void readRDMFieldDictionary(FieldDictionary dict, String path) {
        int n = 0;
        for (String line : lines(path)) {
            ++n;
            if (line.trim().isEmpty() || line.trim().startsWith("!")) {
                continue;
            }
            List<String> t = tokens(line);
            // ( enum length ) is optional after the length
            t.removeIf(s -> s.equals("(") || s.equals(")"));
            if (t.size() < 8) {
                throw new DictionaryException(path + ":" + n + ": expected ACRONYM \"DDE ACRONYM\" FID RIPPLES_TO "
                    + "FIELD_TYPE LENGTH RWF_TYPE RWF_LEN, got: " + line.trim());
            }
            try {
                short fid = Short.parseShort(t.get(2));
                dict.add(new FidDef(fid, t.get(0), t.get(1), t.get(4), Integer.parseInt(t.get(5)),
                    rwfType(t.get(t.size() - 2))));
            } catch (NumberFormatException e) {
                throw new DictionaryException(path + ":" + n + ": bad number in: " + line.trim());
            }
        }
    }

    public static void readEnumTypeDef(FieldDictionary dict, String path) {
        EnumTable table = null;
        boolean inValues = false;
        int n = 0;
        for (String line : lines(path)) {
            ++n;
            if (line.trim().isEmpty() || line.trim().startsWith("!")) {
                continue;
            }
            List<String> t = tokens(line);
            if (t.size() < 2) {
                throw new DictionaryException(path + ":" + n + ": expected two columns: " + line.trim());
            }
            try {
                if (!line.trim().startsWith("\"") && !t.get(0).matches("-?\\d+")) {
                    if (table == null || inValues) {
                        table = new EnumTable();
                        dict.tables.add(table);
                        inValues = false;
                    }
                    short fid = Short.parseShort(t.get(1));
                    table.fieldIds.add(fid);
                    dict.tableById.put(fid, table);
                } else {
                    if (table == null) {
                        throw new DictionaryException(path + ":" + n + ": value before any field reference");
                    }
                    inValues = true;
                    table.values.add(Integer.parseInt(t.get(0)));
                    table.expandedValues.add(t.get(1));
                }
            } catch (NumberFormatException e) {
                throw new DictionaryException(path + ":" + n + ": bad number in: " + line.trim());
            }
        }
    }

    private static void summary(OMMEncoder enc, int type) {
        enc.encodeSeriesInit(2, OMMTypes.ELEMENT_LIST, 0);
        enc.encodeSummaryDataInit();
        enc.encodeElementListInit(0, (short) 0, (short) 0);
        enc.encodeElementEntryInit("Version", OMMTypes.ASCII_STRING);
        enc.encodeString("1.0", OMMTypes.ASCII_STRING);
        enc.encodeElementEntryInit("Type", OMMTypes.UINT);
        enc.encodeUInt(type);
        enc.encodeAggregateComplete();
    }

    private static void element(OMMEncoder enc, String name, String value) {
        enc.encodeElementEntryInit(name, OMMTypes.ASCII_STRING);
        enc.encodeString(value, OMMTypes.ASCII_STRING);
    }

    private static void element(OMMEncoder enc, String name, long value) {
        enc.encodeElementEntryInit(name, OMMTypes.INT);
        enc.encodeInt(value);
    }

    public static void encodeRDMFieldDictionary(FieldDictionary dict, OMMEncoder enc) {
        summary(enc, 1);
        for (FidDef d : dict.byId.values()) {
            enc.encodeSeriesEntryInit();
            enc.encodeElementListInit(0, (short) 0, (short) 0);
            element(enc, "NAME", d.getName());
            element(enc, "FID", d.getFieldId());
            element(enc, "DDE", d.getLongName());
            element(enc, "TYPE", d.getFieldType());
            element(enc, "LENGTH", d.getExpandedLengthAsInt());
            element(enc, "RWFTYPE", d.getOMMType());
            enc.encodeAggregateComplete();
        }
        enc.encodeAggregateComplete();
    }

    public static void encodeRDMEnumDictionary(FieldDictionary dict, OMMEncoder enc) {
        summary(enc, 2);
        for (EnumTable t : dict.tables) {
            enc.encodeSeriesEntryInit();
            enc.encodeElementListInit(0, (short) 0, (short) 0);
            for (short fid : t.fieldIds) {
                element(enc, "FID", fid);
            }
            for (int i = 0; i < t.values.size(); ++i) {
                element(enc, "VALUE", t.values.get(i));
                element(enc, "DISPLAY", t.expandedValues.get(i));
            }
            enc.encodeAggregateComplete();
        }
        enc.encodeAggregateComplete();
    }

    private static Map<String, List<OMMData>> elements(OMMEntry entry) {
        if (!(entry.getData() instanceof OMMElementList)) {
            throw new DictionaryException("Dictionary series entry is not an element list");
        }
        Map<String, List<OMMData>> m = new LinkedHashMap<>();
        for (Iterator<?> i = ((OMMIterable) entry.getData()).iterator(); i.hasNext();) {
            OMMElementEntry e = (OMMElementEntry) i.next();
            m.computeIfAbsent(e.getName(), k -> new ArrayList<>()).add(e.getData());
        }
        return m;
    }

    private static long num(Map<String, List<OMMData>> m, String name) {
        return ((OMMNumeric) m.get(name).get(0)).toLong();
    }

    public static void decodeRDMFldDictionary(FieldDictionary dict, OMMSeries series) {
        for (Iterator<?> i = series.iterator(); i.hasNext();) {
            Map<String, List<OMMData>> m = elements((OMMEntry) i.next());
            dict.add(new FidDef((short) num(m, "FID"), m.get("NAME").get(0).toString(), m.get("DDE").get(0).toString(),
                m.get("TYPE").get(0).toString(), (int) num(m, "LENGTH"), (short) num(m, "RWFTYPE")));
        }
    }

    public static void decodeRDMEnumDictionary(FieldDictionary dict, OMMSeries series) {
        for (Iterator<?> i = series.iterator(); i.hasNext();) {
            Map<String, List<OMMData>> m = elements((OMMEntry) i.next());
            EnumTable t = new EnumTable();
            for (OMMData fid : m.getOrDefault("FID", new ArrayList<>())) {
                t.fieldIds.add((short) ((OMMNumeric) fid).toLong());
                dict.tableById.put((short) ((OMMNumeric) fid).toLong(), t);
            }
            List<OMMData> values = m.getOrDefault("VALUE", new ArrayList<>());
            for (int k = 0; k < values.size(); ++k) {
                t.values.add((int) ((OMMNumeric) values.get(k)).toLong());
                t.expandedValues.add(m.get("DISPLAY").get(k).toString());
            }
            dict.tables.add(t);
        }
    }
}
