/*
 * Reads an MDP3 SBE schema from a URI and builds, for each semantic message type name, a map from
 * field or group id to an MDPDataType. The constructor keeps only message types whose semantic
 * type is in a fixed set of five. It gives each one a fresh id map, filled by the recursive
 * buildMap, and merges that map into the shared result under the semantic type's name.
 * getMDPDataType is a static classifier that XMLToSchema also calls. Type clashes for a reused id
 * are collected as text rather than thrown, and results and warnings are read after construction
 * through getMapping and getWarnings.
 */
package com.melnodor.sb.adapter.mdp3.schemas;

import com.epam.cme.mdp3.SemanticMsgType;
import com.epam.cme.mdp3.sbe.message.meta.MdpMessageType;
import com.epam.cme.mdp3.sbe.message.meta.MetadataContainer;
import com.epam.cme.mdp3.sbe.message.meta.SbeFieldType;
import com.epam.cme.mdp3.sbe.message.meta.SbeGroupType;
import com.epam.cme.mdp3.sbe.schema.MdpMessageTypeBuildException;
import com.epam.cme.mdp3.sbe.schema.MdpMessageTypes;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.mdp3.MDPDataType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BuildMDPDataTypeMap {
    /**
     * The outer key is the SemanticMsgType constant name, such as MarketDataIncrementalRefresh.
     * The inner map is flat, so ids from nested groups sit beside top-level ids. getMapping
     * returns this same object.
     */
    public Map<String, Map<Integer, MDPDataType>> MsgTypeIdToMDPDataType= new HashMap<String, Map<Integer, MDPDataType>>();
    public static final String semanticType_UTCTimestamp ="UTCTimestamp" ;
    public static final String semanticType_LocalMktDate = "LocalMktDate";
    /**
     * buildMap appends to this list, and getWarnings hands out this same list, so callers see
     * every message collected during construction.
     */
    public List<String> warningList = new ArrayList<String>();

    public BuildMDPDataTypeMap (URI file) throws StreamBaseException {
        try {
            // A schema parse failure surfaces as MdpMessageTypeBuildException and is rethrown
            // below as StreamBaseException with the cause attached.
            final MdpMessageTypes mdpMessageTypes = new MdpMessageTypes(file);
            // Message types of any other semantic type are skipped entirely and get no entry in
            // the result.
            Set<SemanticMsgType> semanticTypeSet = new HashSet<SemanticMsgType>(
                    Arrays.asList(SemanticMsgType.MarketDataIncrementalRefresh,
                        SemanticMsgType.MarketDataSnapshotFullRefresh, SemanticMsgType.QuoteRequest,
                        SemanticMsgType.SecurityDefinition, SemanticMsgType.SecurityStatus));
            for(MdpMessageType msgType : mdpMessageTypes.getMessageTypes()) {
                if (msgType != null) {
                    if (semanticTypeSet.contains(msgType.getSemanticMsgType())) {
                        // A fresh map per message type means buildMap's clash check sees only the
                        // ids of this one message. Clashes with other message types of the same
                        // semantic type are settled silently in the merge.
                        Map<Integer, MDPDataType> IdToMDPDataType = new HashMap<Integer, MDPDataType>();
                        buildMap(msgType.getMetadataContainer(), IdToMDPDataType);
                        combineIntoMsgTypeIdToMDPDataTypeMap(msgType.getSemanticMsgType().name(), IdToMDPDataType);
                    }

                }
            }
        }  catch (MdpMessageTypeBuildException e) {
            throw new StreamBaseException("file read error", e);
        }
    }

    /**
     * combine IdToMDPDataType map to the whole MsgTypeIdToMDPDataType map
     * @param msgTypeString
     * @param IdToMDPDataType
     */
    private void combineIntoMsgTypeIdToMDPDataTypeMap(String msgTypeString, Map<Integer, MDPDataType> IdToMDPDataType) {
        // The first message type for a name is stored by reference, and later ones are copied into
        // it entry by entry. On a repeated id, the later message type's value replaces the earlier
        // one without a warning.
        if (!MsgTypeIdToMDPDataType.containsKey(msgTypeString)) {
            MsgTypeIdToMDPDataType.put(msgTypeString, IdToMDPDataType);
        } else {
            Map<Integer, MDPDataType> existingMap = MsgTypeIdToMDPDataType.get(msgTypeString);
            for (Map.Entry<Integer, MDPDataType> entry : IdToMDPDataType.entrySet()) {
                existingMap.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public Map<String, Map<Integer, MDPDataType>> getMapping() {
        return MsgTypeIdToMDPDataType;
    }

    /**
     * To build the map of field id to MDPDataType for a particular MdpMessageType
     * @param metadataContainer, IdToMDPDataType
     */
    private void buildMap (MetadataContainer metadataContainer, Map<Integer, MDPDataType> IdToMDPDataType) {
        // put all groups into the map with group field id
        if (metadataContainer.allGroups() != null) {
            // Groups are handled before the container's own fields. Each group is marked GROUP and
            // then recursed into, so nested fields land in the same flat map. A clash is only
            // recorded as a warning, and the put that follows still overwrites, so the last type
            // seen wins.
            for (SbeGroupType group : metadataContainer.allGroups()) {
                if (group != null) {
                    Integer id = group.getGroupType().getId();
                    if (IdToMDPDataType.containsKey(id) && IdToMDPDataType.get(id) != MDPDataType.GROUP) {
                        warningList.add(String.format("ID inconsistent for field [%s] with same id but of different type of %s and %s. ", id, "Group", String.valueOf(IdToMDPDataType.get(id))));
                    }
                    IdToMDPDataType.put(group.getGroupType().getId(), MDPDataType.GROUP);
                    // get all fields and sub-groups in the current group
                    buildMap (group.getMetadataContainer(), IdToMDPDataType);
                }
            }
        } 

        // put all fields into the map with field id
        if (metadataContainer.allFields() != null) {
            for (SbeFieldType field : metadataContainer.allFields()) {
                if (field != null) {
                MDPDataType mdpType = getMDPDataType(field);
                Integer id = field.getFieldType().getId();
                // A null from getMDPDataType counts as a type too. An unclassifiable field over an
                // id already typed INT32 triggers a warning and stores null.
                if (IdToMDPDataType.containsKey(id) && IdToMDPDataType.get(id) != mdpType) {
                    warningList.add(String.format("ID inconsistent for field [%s] with same id but of different type of %s and %s. ", id, mdpType == null ? "null" : mdpType.name(), String.valueOf(IdToMDPDataType.get(id))));
                }
                IdToMDPDataType.put(field.getFieldType().getId(), mdpType);
                }
            }
        }
    }

    /**
     * go through all stages to find the mdp type for a particular field
     * @param field
     */
    public static MDPDataType getMDPDataType(SbeFieldType field){
        // check whether data is the type "MMY"
        if (field.isComposite() && field.getFieldType().getName().equals("MaturityMonthYear")) {
            return MDPDataType.MMY; 
        }

        // check whether data is the type "DOUBLE"
        if (field.isFloat()) {
            // Order decides precedence: a composite named MaturityMonthYear wins first, then any
            // float. So a float field that carries a UTCTimestamp semantic type still maps to
            // DOUBLE.
            return MDPDataType.DOUBLE; 
        }
     
        // map field's semantic type into mdp type
        switch (field.getFieldType().getSemanticType()) {
            // The semantic type is tested before the primitive type, so a UInt64 field with
            // semantic type UTCTimestamp becomes UTCTIMESTAMP rather than UINT64.
            case semanticType_UTCTimestamp:
                return MDPDataType.UTCTIMESTAMP;
            case semanticType_LocalMktDate:
                return MDPDataType.LOCALMKTDATE;
            default:
                break;
        }

        // map field's primitive type into mdp type
        switch (field.getPrimitiveType()) {
            case Int8:
                return MDPDataType.INT8;
            case Int16:
                return MDPDataType.INT16;
            case Int32:
                return MDPDataType.INT32;
            case Int64:
                return MDPDataType.INT64;
            case UInt8:
                return MDPDataType.UINT8;
            case UInt16:
                return MDPDataType.UINT16;
            case UInt32:
                return MDPDataType.UINT32;
            case UInt64:
                return MDPDataType.UINT64;
            case Char:
                // Length decides between char and string: a Char field of length 1 gives CHAR, and
                // one of length 8 gives STRING.
                if (field.getLength() > 1) {
                    return MDPDataType.STRING;
                }
                else {
                    return MDPDataType.CHAR;
                }
            default:
                break;
        }
        // Reached for primitives outside the eight listed integer kinds and Char, so callers
        // receive null for them.
        return null;
    }

    public List<String> getWarnings() {
        return warningList;
    }
}
