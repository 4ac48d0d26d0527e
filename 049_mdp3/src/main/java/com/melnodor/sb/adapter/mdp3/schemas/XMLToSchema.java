/*
 * Reads an MDP3 SBE schema from a URI and produces one StreamBase Schema per supported semantic
 * message type, keyed by a short name such as Incremental or Snapshot. The constructor first
 * groups message types by that name. It then folds each group's metadata into one field list with
 * combineFields, which recurses into repeating groups and downgrades same-name fields of differing
 * type to String. Field types come from BuildMDPDataTypeMap.getMDPDataType through
 * convertToSbType. Incremental and Snapshot schemas then get extra leading fields, and for
 * Incremental the entry groups are reshaped.
 */
package com.melnodor.sb.adapter.mdp3.schemas;

import com.epam.cme.mdp3.SemanticMsgType;
import com.epam.cme.mdp3.sbe.message.meta.MdpMessageType;
import com.epam.cme.mdp3.sbe.message.meta.MetadataContainer;
import com.epam.cme.mdp3.sbe.message.meta.SbeFieldType;
import com.epam.cme.mdp3.sbe.message.meta.SbeGroupType;
import com.epam.cme.mdp3.sbe.schema.MdpMessageTypeBuildException;
import com.epam.cme.mdp3.sbe.schema.MdpMessageTypes;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.mdp3.MDPDataType;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLToSchema {
    public static final String FIELD_NO_ORDER_ID_ENTRIES = "NoOrderIDEntries";
    public static final String FIELD_NO_MD_ENTRIES = "NoMDEntries";
    public static final String FIELD_MD_ENTRY = "MDEntry";
    public static final String FIELD_REFERENCE_ID = "ReferenceID";
  
    public static final String MDP_TYPE_INCREMENTAL="Incremental";
    public static final String MDP_TYPE_SECURITYDEF="SecurityDef";
    public static final String MDP_TYPE_RFQ="RFQ";
    public static final String MDP_TYPE_SNAPSHOT="Snapshot";
    public static final String MDP_TYPE_SECURITYSTATUS="SecurityStatus";
  
    public static final String MDP_TYPE_ABANDON = "abandon";

    public List<String> warningList = new ArrayList<String>();
  
    /**
     * buildSemanticTypeToMsgTypeMap fills this first. Each list keeps the schema's message order,
     * which decides the field order in the merged schema.
     */
    protected HashMap<String, ArrayList<MdpMessageType>> semanticTypeMessageMap = new HashMap<String, ArrayList<MdpMessageType>>();
    /**
     * Keyed by the same short names; getMapping returns this same map.
     */
    protected HashMap<String, Schema> semanticTypeSchemaMap =  new HashMap<String, Schema>();

    public XMLToSchema(URI filePath) throws StreamBaseException {
        // Order matters here, because the schema build iterates semanticTypeMessageMap, which
        // stays empty until this first call fills it.
        buildSemanticTypeToMsgTypeMap(filePath);
        buildSemanticTypeToSchemaMap();
    }

    public HashMap<String, Schema> getMapping() {
      return semanticTypeSchemaMap;
    }

    private void buildSemanticTypeToSchemaMap() {
        for (Map.Entry<String, ArrayList<MdpMessageType>> entry: semanticTypeMessageMap.entrySet()) {
            String semanticType = entry.getKey();
            ArrayList<MdpMessageType> mdpMsgTypeList = entry.getValue();
            List<Field> combinedFieldList = new ArrayList<Field>();
            for (MdpMessageType msgType : mdpMsgTypeList) {
                // Each message type's fields are merged into the accumulated list. The short
                // semantic name serves as parentName, so nested group schemas get names such as
                // Incremental_NoMDEntries_Schema.
                combinedFieldList = combineFields(combinedFieldList, msgType.getMetadataContainer(), semanticType);
            } 

            if (semanticType.equals(MDP_TYPE_INCREMENTAL)) {
                // The incremental schema is rebuilt rather than edited. Three leading fields go in
                // first, and the merged fields follow in their merged order, so the result starts
                // [SecurityDesc, SecurityID, MsgSeqNum, ...].
                List<Field> incrementalFieldsList = new ArrayList<Field>();
                // add SecurityDesc, SecurityID and MsgSeqNum as field 0, 1 and 2
                incrementalFieldsList.add(0, new Field("SecurityDesc", "", CompleteDataType.forString()));
                incrementalFieldsList.add(1, new Field("SecurityID", "", CompleteDataType.forInt()));
                incrementalFieldsList.add(2, new Field("MsgSeqNum", "", CompleteDataType.forLong()));

                // find "MDEntry" tuple Schema inside "NoMDEntries" group
                Field mdEntryField = null;
                // The NoMDEntries group field is looked up first because the NoOrderIDEntries
                // rewrite below takes its element schema from the field found here.
                for (Field field : combinedFieldList) {
                    if (field.getName().equals(FIELD_NO_MD_ENTRIES)) {
                        mdEntryField = field;
                        break;
                    }
                }

                // Every merged field is carried over in order, and only the two entry groups are
                // reshaped.
                for (Field field : combinedFieldList) {
                    if (field.getName().equals(FIELD_NO_MD_ENTRIES) || field.getName().equals(FIELD_NO_ORDER_ID_ENTRIES)) {
                        if (field.getName().equals(FIELD_NO_ORDER_ID_ENTRIES)) {
                            // rebuild NoOrderIDEntries Schema
                            Schema elementSchema = field.getElementType().getSchema();
                            List<Field> elementFields = new ArrayList<Field>(elementSchema.fields());

                            // remove ReferenceID if schema has the field
                            if (elementSchema.hasField(FIELD_REFERENCE_ID)) {
                                // The index taken from the original schema is valid on the copy
                                // because nothing has been removed from it yet.
                                elementFields.remove(elementSchema.getFieldIndex(FIELD_REFERENCE_ID));
                            }
                            // ReferenceID is dropped and MDEntry is appended at the end, reusing
                            // the NoMDEntries tuple schema, so each order-id entry nests one
                            // market-data entry.
                            elementFields.add(new Field(FIELD_MD_ENTRY, CompleteDataType.forTuple(mdEntryField.getElementType().getSchema())));

                            // replace the list of tuples by a single tuple holding the MDEntry tuple
                            elementSchema = new Schema(elementSchema.getName(), elementFields);
                            // The list-of-tuples type becomes a single tuple, so each output
                            // carries one order-id entry rather than the whole group.
                            incrementalFieldsList.add(new Field(field.getName(), CompleteDataType.forTuple(elementSchema)));
                        } else {
                            // Here the field is NoMDEntries, whose list element type is the entry
                            // tuple. The field keeps its name but holds one entry instead of a
                            // list.
                            incrementalFieldsList.add(new Field(field.getName(), field.getElementType()));
                        }
                    } else {
                        incrementalFieldsList.add(field);
                    }
                }
                combinedFieldList = incrementalFieldsList;
            }

            if (semanticType.equals(MDP_TYPE_SNAPSHOT)) {
                // add SecurityDesc to the tuple as field 0 for snapshot
                combinedFieldList.add(0, new Field("secDesc", CompleteDataType.forString()));
            }
            
            // Every other semantic type keeps its merged field list unchanged.
            semanticTypeSchemaMap.put(semanticType, new Schema(semanticType, combinedFieldList));
        }
    }

    /**
     * Merges the groups and fields of a metadata container into the existing field list
     * @param existingFieldList fields collected so far
     * @param msgMetadataToBeAdded metadata container to merge in
     * @param parentName prefix for nested group schema names
     * @return the merged field list
     */
    private List<Field> combineFields(List<Field> existingFieldList, MetadataContainer msgMetadataToBeAdded, String parentName) { 
        // This name index over the incoming list is kept in step with it as fields are added or
        // replaced, so each name appears once in the list.
        HashMap<String, Field> existingFieldNameMap = new HashMap<String, Field>();
  
        // put existing fields into a hashmap with name: field
        for (Field existingField : existingFieldList) {
            existingFieldNameMap.put(existingField.getName(), existingField);
        }
  
        // for groups
        if (msgMetadataToBeAdded.allGroups() != null) {   
            // Groups are merged before scalar fields, so when starting from an empty list, the
            // group fields precede the scalar fields.
            for (SbeGroupType group : msgMetadataToBeAdded.allGroups()) {
                if (group != null) {
                    String groupName = group.getGroupType().getName();
                    if (existingFieldNameMap.containsKey(groupName)) {
                        CompleteDataType oldGroupField = existingFieldNameMap.get(groupName).getCompleteDataType();
                        // An existing group is merged recursively with its old element schema's
                        // fields and then rebuilt. The old field is removed and the new one
                        // appended, so a merged group moves to the end of the list.
                        List<Field> groupFields = combineFields(new ArrayList<Field>(Arrays.asList(oldGroupField.getElementType().getSchema().getFields())), 
                                group.getMetadataContainer(), parentName + "_" + group.getGroupType().getName());
                        CompleteDataType list = CompleteDataType.forList(CompleteDataType.forTuple(new Schema(parentName + "_" + 
                                group.getGroupType().getName() + "_Schema", groupFields)));
                        // The group's id, as text, is stored as the field description.
                        Field groupField = new Field(groupName, "" + group.getGroupType().getId(), list);
                        existingFieldList.remove(existingFieldNameMap.get(groupName));
                        existingFieldList.add(groupField);
                        existingFieldNameMap.put(groupField.getName(), groupField);
                    } else {
                        List<Field> groupFields = combineFields(new ArrayList<Field>(), group.getMetadataContainer(), 
                                parentName + "_" + group.getGroupType().getName());
                        CompleteDataType list = CompleteDataType.forList(CompleteDataType.forTuple(new Schema(parentName + "_" + 
                                group.getGroupType().getName() + "_Schema", groupFields)));
                        Field groupField = new Field(groupName, "" + group.getGroupType().getId(), list);
                        existingFieldList.add(groupField);
                        existingFieldNameMap.put(groupField.getName(), groupField);
                    }
                }
            }
        }
          
        // for fields
        if (msgMetadataToBeAdded.allFields() != null) {
            for (SbeFieldType field : msgMetadataToBeAdded.allFields()) {
                if (field != null) {
                    String name = field.getFieldType().getName();
                    // A new name is appended with its converted type, while a known name with an
                    // equal type changes nothing.
                    if (!existingFieldNameMap.containsKey(name)) {
                        Field fieldField = new Field(name, String.valueOf(field.getFieldType().getId()), convertToSbType(field));
                        existingFieldList.add(fieldField);
                        existingFieldNameMap.put(name, fieldField);
                    } else if (!(existingFieldNameMap.get(name).getCompleteDataType().equals(convertToSbType(field)))) {
                        // Differing types for one name are not an error; the field becomes String
                        // in its old position. Example: an int from one message and a long from
                        // another under the same name yield a String field and one warning.
                        warningList.add(String.format("Type inconsistent for field [%s] with types of %s and %s, saved as String Type. ", name, 
                            existingFieldNameMap.get(name).getCompleteDataType().toString(), convertToSbType(field).toString()));
                        Field stringField = new Field(name, String.valueOf(field.getFieldType().getId()), CompleteDataType.forString());
                        // remove returns the old Field, whose index locates the slot to overwrite,
                        // and the name map then points at the replacement.
                        int existingIndex = existingFieldList.indexOf(existingFieldNameMap.remove(name));
                        if (existingIndex >= 0) {
                            existingFieldList.set(existingIndex, stringField);
                        }
                        existingFieldNameMap.put(name, stringField);
                    } 
                }
            }
        }
  
        // This is the same list object as existingFieldList, mutated in place and returned so that
        // the recursive merge can feed it back in.
        return existingFieldList;
    }

    /**
     * Convert SbeFieldType to StreamBase Type CompleteDataType using BuildMDPDataTypeMap.getMDPDataType()
     * @param field
     */
    private CompleteDataType convertToSbType(SbeFieldType field) {
      MDPDataType mdpDataType = BuildMDPDataTypeMap.getMDPDataType(field);
        switch(mdpDataType) {
            case INT8:
            case UINT8:
            case INT16:
            case UINT16:
            case INT32:
                return CompleteDataType.forInt();
            // Unsigned 32-bit values widen to long because their range, up to 4294967295, exceeds
            // int's 2147483647. The 8- and 16-bit kinds of either sign and INT32 fit in int.
            case UINT32:
            case INT64:
            case UINT64:
                return CompleteDataType.forLong();
            case DOUBLE:
                return CompleteDataType.forDouble();
            case CHAR:
            case STRING:
            case MMY:
                return CompleteDataType.forString();
            case UTCTIMESTAMP:
            case LOCALMKTDATE:
                return CompleteDataType.forTimestamp();
            default:
                // Records a warning and returns null as the type, which combineFields places into
                // the Field unchanged.
                warningList.add("cannot find corresponding streambase type for "+ field.getFieldType().getName());
                return null;
        }
    }

  /**
   * Groups message types by short semantic name in schema order, skipping those that map to the
   * empty string. Parse failures are rethrown as StreamBaseException.
   */
  private void buildSemanticTypeToMsgTypeMap(URI uri) throws StreamBaseException {
    try {
      final MdpMessageTypes mdpMessageTypes = new MdpMessageTypes(uri);
      for(MdpMessageType msgType : mdpMessageTypes.getMessageTypes()) {
        if (msgType != null) {
          String semanticType = convertToSemanticTypeString(msgType.getSemanticMsgType());
          if (!semanticType.isEmpty()) {
            // getOrDefault hands back a new, unattached list on a first occurrence, so the put is
            // needed to register it.
            ArrayList<MdpMessageType> list = semanticTypeMessageMap.getOrDefault(semanticType, new ArrayList<MdpMessageType>());
            list.add(msgType);
            semanticTypeMessageMap.put(semanticType, list);
          }
        }
      }
    }  catch (MdpMessageTypeBuildException e) {
      throw new StreamBaseException("file read error", e);
    }
  }

  /**
   * Maps the five supported semantic types to the short names used as schema keys. Any other type
   * gives the empty string, which the caller skips.
   */
  private String convertToSemanticTypeString(SemanticMsgType semanticMsgType) {
    switch (semanticMsgType) {
      case MarketDataIncrementalRefresh:
        return MDP_TYPE_INCREMENTAL;
      case SecurityDefinition:
        return MDP_TYPE_SECURITYDEF;
      case QuoteRequest:
        return MDP_TYPE_RFQ;
      case MarketDataSnapshotFullRefresh:
        return MDP_TYPE_SNAPSHOT;
      case SecurityStatus:
        return MDP_TYPE_SECURITYSTATUS;
      default: return "";
    }
  }

  public List<String> getWarnings() {
    return warningList;
  }
}
