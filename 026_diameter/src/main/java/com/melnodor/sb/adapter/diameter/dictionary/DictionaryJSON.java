/*
 * Loads a Diameter dictionary from a JSON file, plus the files it names under includeDictionary,
 * and builds in-memory lookup tables of vendors, AVP data types, AVPs and commands. loadDictionary
 * validates each file against a bundled JSON schema, deep-merges the included files into the base
 * document, validates the merged result again, and then fills the tables in a fixed order:
 * vendors, data types, AVPs, commands, and finally a synthetic error command. AVPs are indexed by
 * vendor code, then by code or by name. Commands hold clones of those AVPs with their own
 * repetition, hidden and index settings. Per-command schemas are collected last, and every command
 * is checked for the header AVPs it must carry. The getters only return meaningful data after
 * loadDictionary has completed.
 */
package com.melnodor.sb.adapter.diameter.dictionary;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.diameter.DiameterCommon;
import com.melnodor.sb.adapter.diameter.avp.MessageComposer;
import com.melnodor.sb.adapter.diameter.avp.MessageParser;
import com.melnodor.sb.adapter.diameter.avp.MsgHeader;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONTokener;

/**
 * Diameter stack dictionary loaded from a JSON file.
 * 
 */
public class DictionaryJSON implements IDictionary {

    /**
     * Loaded with getResourceAsStream relative to this class's package, so the schema file must
     * sit beside the class on the classpath.
     */
    private static final String DICTIONARY_SCHEMA_JSON_FILE = "Dictionary.schema.json";

    // JSON elements
    private static final String APPLICATION_ID_ELEMENT = "applicationId";
    /**
     * Per-AVP options inside a command's request or answer list: repetition bounds, sort index and
     * whether the AVP is hidden.
     */
    private static final String MIN_ELEMENT = "min";
    private static final String MAX_ELEMENT = "max";
    private static final String INDEX_ELEMENT = "index";
    private static final String HIDDEN_ELEMENT = "hidden";
    private static final String REQUEST_ELEMENT = "request";
    private static final String ANSWER_ELEMENT = "answer";

    /**
     * Keys inside each entry of a type's enum array; the value key is optional and defaults to the
     * entry's position.
     */
    private static final String ENUM_NAME_ELEMENT = "name";
    private static final String ENUM_VALUE_ELEMENT = "value";
    private static final String ENUM_ELEMENT = "enum";
    /**
     * Each dataTypes entry maps a dictionary type name to a parent name, which is resolved through
     * the AVP.DataType enum.
     */
    private static final String PARENT_DATA_TYPE_ELEMENT = "parentDataType";
    private static final String VENDORS_ELEMENT = "vendors";
    private static final String VENDORS_NAME_ELEMENT = "name";
    private static final String VENDORS_ID_ELEMENT = "id";
    private static final String VENDORS_CODE_ELEMENT = "code";

    /**
     * Entries under includeDictionary name other dictionary files by a path relative to the base
     * file's directory.
     */
    private static final String INCLUDE_DICTIONARY_ELEMENT = "includeDictionary";
    private static final String FILE_ELEMENT = "file";

    private static final String DATA_TYPES_ELEMENT = "dataTypes";
    private static final String DATA_TYPE_ELEMENT = "dataType";
    private static final String TYPE_ELEMENT = "type";
    private static final String CODE_ELEMENT = "code";
    private static final String PROXIABLE_ELEMENT = "proxiable";
    private static final String NAME_ELEMENT = "name";

    private static final String AVPS_ELEMENT = "avps";
    private static final String APPLICATIONS_ELEMENT = "applications";

    private static final String COMMANDS_ELEMENT = "commands";

    private static final String GROUPED_ELEMENT = "grouped";

    private static final String VENDOR_ID_ELEMENT = "vendorId";
    /**
     * An AVP's must and must-not arrays hold the flag letters below; must-not is applied after
     * must, so it wins on a conflict.
     */
    private static final String MUST_NOT_ELEMENT = "must-not";
    private static final String MUST_ELEMENT = "must";
    private static final String VENDOR_FLAG = "V";
    private static final String MANDATORY_FLAG = "M";

    /**
     * Dictionary type name to resolved base enum; the value is null when the parent chain never
     * reaches an enum constant.
     */
    private Map<String, AVP.DataType> avpDataTypes;
    /**
     * Dictionary type name to its declared parent name, exactly as given in the JSON.
     */
    private Map<String, String> avpDataTypeParents;

    /**
     * Outer key is the vendor code, or null for AVPs without a vendor (LinkedHashMap accepts a
     * null key); inner key is the AVP code.
     */
    private Map<Integer, Map<Integer, AVP>> avpByVendorAndCode;
    /**
     * Same AVPs as avpByVendorAndCode, but keyed by name; group resolution and command loading
     * look AVPs up here.
     */
    private Map<Integer, Map<String, AVP>> avpByVendorAndName;
    /**
     * Both command maps hold the same Command instances, one keyed by application id and command
     * code, the other by application name and command name.
     */
    private Map<Long, Map<Integer, Command>> commandsByApplicationAndCode;
    private Map<String, Map<String, Command>> commandsByApplicationNameAndCodeName;
    /**
     * Filled while loading command AVPs: for a non-zero application, any AVP entry that carries a
     * vendorId stores that vendor, and a later entry replaces an earlier one.
     */
    private Map<Long, Vendor> vendorForApplication;
    /**
     * Holds every non-zero applicationId seen in the applications array.
     */
    private Set<Long> applicationIds;

    /**
     * Keyed by formatAppIdAndCommandCode; both maps are created only inside loadDictionary, so
     * schema getters need a completed load.
     */
    private Map<String, Schema> schemas;
    private Map<String, Schema> baseMsgSchemas;

    /**
     * Keyed by the vendor's string id, which is what vendorId fields in AVP and command entries
     * refer to.
     */
    private Map<String, Vendor> vendors;
    /**
     * Built lazily by getVendorIds and cached from then on.
     */
    private List<Integer> vendorIds;

    /**
     * These three are created in loadDictionary with a reference to this dictionary and stay null
     * until it runs.
     */
    private MsgHeader msgHeader;

    private MessageParser messageParser;

    private MessageComposer messageComposer;

    /**
     * Default constructor.
     */
    public DictionaryJSON() {
        // Insertion-ordered maps keep toString output and schema iteration in dictionary order.
        // schemas, baseMsgSchemas and vendorIds are not created here.
        avpDataTypes = new LinkedHashMap<>();
        avpDataTypeParents = new LinkedHashMap<>();
        avpByVendorAndCode = new LinkedHashMap<>();
        avpByVendorAndName = new LinkedHashMap<>();
        vendorForApplication = new LinkedHashMap<>();
        commandsByApplicationAndCode = new LinkedHashMap<>();
        commandsByApplicationNameAndCodeName = new LinkedHashMap<>();
        applicationIds = new HashSet<>();
        vendors = new LinkedHashMap<>();
    }

    @Override
    public Set<Long> getApplicationIds() {
        return applicationIds;
    }

    @Override
    public Map<Long, Vendor> getVendorForApplication() {
        return vendorForApplication;
    }

    /**
     * Builds the schema map key; for example, application 16777238 and code 272 give
     * "16777238-272", and the error command (-1, -1) gives "-1--1".
     */
    private String formatAppIdAndCommandCode(long applicationId, int code) {
        return applicationId + "-" + code;
    }

    @Override
    public Map<String, Vendor> getVendors() {
        return vendors;
    }

    @Override
    public List<Integer> getVendorIds() {
        // The list is built on the first call from vendors in insertion order and then reused;
        // vendors added after that call do not appear in it.
        if (vendorIds == null) {
            vendorIds = new ArrayList<Integer>();
            for (Entry<String, Vendor> entry : vendors.entrySet()) {
                vendorIds.add(entry.getValue().getCode());
            }
        }
        return vendorIds;
    }

    @Override
    public MsgHeader getMsgHeader() {
        return msgHeader;
    }

    @Override
    public MessageParser getMessageParser() {
        return messageParser;
    }

    @Override
    public MessageComposer getMessageComposer() {
        return messageComposer;
    }

    /**
     * Matches a type name against the AVP.DataType constants ignoring case, and returns null when
     * none matches.
     */
    private AVP.DataType getAVPDataTypeBase(String type) {
        for (AVP.DataType t : AVP.DataType.values()) {
            if (t.name().equalsIgnoreCase(type)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Resolves a dictionary type name to a base enum by walking the parent chain. For example, if
     * Foo has parent Bar and Bar has parent OctetString, Foo is not an enum name, its parent Bar
     * is not one either, so the method recurses on Bar and returns OctetString. The result is null
     * when the name is neither an enum constant nor has a parent that Util.isEmpty accepts as
     * non-empty.
     */
    public AVP.DataType getAVPDataType(String type) {
        AVP.DataType knownType = getAVPDataTypeBase(type);
        // A name that is itself an enum constant is returned directly, even if it also has a
        // parent entry.
        if (knownType == null && !Util.isEmpty(avpDataTypeParents.get(type))) {
            AVP.DataType dataType = getAVPDataTypeBase(avpDataTypeParents.get(type));
            if (dataType != null) {
                return dataType;
            } else {
                return getAVPDataType(avpDataTypeParents.get(type));
            }
        } else {
            return knownType;
        }
    }

    /**
     * Deep merges two JSONObjects. If a child element is found in both, then
     * arrays are combined and objects are acted on depending on the type. All
     * other values are overwritten with the values found in source.
     * 
     * @param source
     *            JSONObject where elements will be merged into target
     * @param target
     *            JSONObject to receive all changes
     * @return Result of adding all source elements into target.
     * @throws JSONException
     */
    public JSONObject deepMerge(JSONObject source, JSONObject target) throws JSONException {
        // Keys absent from the target are copied in; nested objects merge recursively; arrays are
        // appended to, so the target's entries come first and the source's follow; any other value
        // is overwritten by the source. loadDictionary passes the included file as source, so
        // included scalars replace base values while included lists extend the base lists.
        for (Entry<String, Object> key : source.entrySet()) {
            Object value = source.get(key.getKey());
            if (!target.containsKey(key.getKey())) {
                // when new value then directly update target
                target.put(key.getKey(), value);
            } else {
                if (value instanceof JSONObject) {
                    JSONObject valueJson = (JSONObject) value;
                    deepMerge(valueJson, target.getJSONObject(key.getKey()));
                } else if (value instanceof JSONArray) {
                    JSONArray valueArray = (JSONArray) value;
                    JSONArray targetArray = target.getJSONArray(key.getKey());
                    for (int x = 0; x < valueArray.size(); x++) {
                        // Each appended array element is cast to JSONObject.
                        targetArray.add((JSONObject) valueArray.get(x));
                    }
                } else {
                    // if not array or object type just update it
                    target.put(key.getKey(), value);
                }
            }
        }
        return target;
    }

    private JSONObject checkAndParseDictionary(
        org.everit.json.schema.Schema jsonSchema,
        File file
    ) throws IOException, ValidationException {
        // The whole file is read as UTF-8 and parsed twice: once as org.json for the everit schema
        // validator and once with fastjson for the loaders.
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try {
            jsonSchema.validate(new org.json.JSONObject(json));
        } catch (ValidationException e) {
            // Prefixes the file name to the validation error so that a failure in an included file
            // names that file.
            e.prepend(file.getName());
            throw e;
        }
        // Schema validation has already passed, so the top level is an object when the cast is
        // reached.
        return (JSONObject)JSON.parse(json);
    }

    @Override
    public void loadDictionary(File baseDictionary) throws Exception {

        // The try-with-resources only closes the schema stream; the rest of loading runs inside it
        // so the compiled schema stays in scope.
        try (InputStream inputStream = this.getClass().getResourceAsStream(DICTIONARY_SCHEMA_JSON_FILE)) {
            org.json.JSONObject rawSchema = new org.json.JSONObject(new JSONTokener(inputStream));
            org.everit.json.schema.Schema jsonSchema = SchemaLoader.load(rawSchema);

            JSONObject jsonObj = checkAndParseDictionary(jsonSchema, baseDictionary);
            // Only the base file's includeDictionary entries are followed; the list is built
            // before any merging, so includes named inside included files are merged as data but
            // not loaded.
            JSONArray extendedFilesJSONArray = jsonObj.getJSONArray(INCLUDE_DICTIONARY_ELEMENT);
            List<File> extendedDictionaries = new ArrayList<>();
            if (extendedFilesJSONArray != null) {
                for (int x = 0; x < extendedFilesJSONArray.size(); x++) {
                    JSONObject fileJSON = (JSONObject) extendedFilesJSONArray.get(x);
                    File parentFile = baseDictionary.getParentFile();
                    // Include paths resolve against the base file's directory; when the base file
                    // has no parent, the name is used as given, relative to the working directory.
                    String path = parentFile == null ? "" : parentFile.getAbsolutePath() + File.separator;
                    extendedDictionaries.add(new File(path + fileJSON.getString(FILE_ELEMENT)));
                }
            }

            for (File extendedFile : extendedDictionaries) {
                JSONObject extendedJSON = checkAndParseDictionary(jsonSchema, extendedFile);
                jsonObj = deepMerge(extendedJSON, jsonObj);
            }

            // The merged document is validated again, because a merge of individually valid files
            // is checked as a whole only here.
            jsonSchema.validate(new org.json.JSONObject(jsonObj.toJSONString()));

            // Initialized message header, message parse, and message composer
            this.msgHeader = new MsgHeader(this);
            this.messageParser = new MessageParser(this);
            this.messageComposer = new MessageComposer(this);

            // The order matters: AVPs resolve vendors and data types, commands clone AVPs, and the
            // error command looks up base AVPs by name, so each step needs the tables built by the
            // steps before it.
            loadVendors(jsonObj);
            loadDataTypes(jsonObj);
            loadAVPs(jsonObj);
            loadCommands(jsonObj);
            loadErrorCommand();

            schemas = new LinkedHashMap<>();
            baseMsgSchemas = new LinkedHashMap<>();
            // Every command, including the synthetic error command, gets a schema entry under its
            // application id and command code.
            for (Entry<Long, Map<Integer, Command>> entryApp : commandsByApplicationAndCode.entrySet()) {
                for (Entry<Integer, Command> entry : entryApp.getValue().entrySet()) {
                    String key = formatAppIdAndCommandCode(entryApp.getKey(), entry.getKey());
                    schemas.put(key, entry.getValue().getSchema());

                    // also add base msg schemas for easy lookup
                    if (entry.getValue().getApplicationId() == DiameterCommon.APPLICATION_ID_BASE && DiameterCommon.BaseMsgCodes.contains(entry.getValue().getCode())) {
                        baseMsgSchemas.put(key, entry.getValue().getSchema());
                    }
                }
            }

            // Runs after the schemas are built, so a validation failure still leaves schemas
            // populated, but the exception propagates to the caller.
            validateCommands();
        }
    }

    /**
     * Walks the name-keyed command map so that error messages name the application and command.
     * Each answer must contain Result-Code, Origin-Host and Origin-Realm without a vendor. A
     * request, when present, must contain Origin-Host and Origin-Realm. The first missing AVP
     * throws.
     */
    private void validateCommands() throws Exception {

        for (Entry<String, Map<String, Command>> entryApplicationAndCode : commandsByApplicationNameAndCodeName
            .entrySet()) {
            for (Entry<String, Command> entryCodeAndCommand : entryApplicationAndCode.getValue().entrySet()) {
                if (entryCodeAndCommand.getValue().getAnswer().getAVP(null, DiameterCommon.CODE_RESULT_CODE) == null) {
                    throw new Exception(
                        "The application '" + entryApplicationAndCode.getKey() + "' and command '"
                                + entryCodeAndCommand.getKey()
                                + "' answer message is missing the required AVP 268 (Result-Code)");
                }

                if (entryCodeAndCommand.getValue().getAnswer().getAVP(null, DiameterCommon.CODE_ORIGIN_HOST) == null) {
                    throw new Exception(
                        "The application '" + entryApplicationAndCode.getKey() + "' and command '"
                                + entryCodeAndCommand.getKey()
                                + "' answer message is missing the required AVP 264 (Origin-Host)");
                }

                if (entryCodeAndCommand.getValue().getAnswer().getAVP(null, DiameterCommon.CODE_ORIGIN_REALM) == null) {
                    throw new Exception(
                        "The application '" + entryApplicationAndCode.getKey() + "' and command '"
                                + entryCodeAndCommand.getKey()
                                + "' answer message is missing the required AVP 296 (Origin-Realm)");
                }

                // A null request is tolerated here because the synthetic error command has no
                // request part.
                if (entryCodeAndCommand.getValue().getRequest() != null
                        && entryCodeAndCommand.getValue().getRequest().getAVP(null, DiameterCommon.CODE_ORIGIN_HOST) == null) {
                    throw new Exception(
                        "The application '" + entryApplicationAndCode.getKey() + "' and command '"
                                + entryCodeAndCommand.getKey()
                                + "' request message is missing the required AVP 264 (Origin-Host)");
                }

                if (entryCodeAndCommand.getValue().getRequest() != null
                        && entryCodeAndCommand.getValue().getRequest().getAVP(null, DiameterCommon.CODE_ORIGIN_REALM) == null) {
                    throw new Exception(
                        "The application '" + entryApplicationAndCode.getKey() + "' and command '"
                                + entryCodeAndCommand.getKey()
                                + "' request message is missing the required AVP 296 (Origin-Realm)");
                }
            }
        }
    }

    @Override
    public Schema getSchema(long applicationId, int code) {
        // Returns null for an unknown pair.
        return this.schemas.get(formatAppIdAndCommandCode(applicationId, code));
    }

    /**
     * Gets the message header schema for a command message
     *
     * @param applicationId
     *            application-id
     * @param code
     *            command-code
     * @return base schema
     */
    @Override
    public Schema getBaseMsgSchema(long applicationId, int code) {
        return this.baseMsgSchemas.get(formatAppIdAndCommandCode(applicationId, code));
    }

    /**
     * The getIntValue call yields 0 when code is absent. A repeated id replaces the earlier vendor
     * under that key.
     */
    private void loadVendors(JSONObject jsonObj) {
        JSONArray vendorsJSON = jsonObj.getJSONArray(VENDORS_ELEMENT);
        for (int x = 0; x < vendorsJSON.size(); x++) {
            JSONObject vendorJSON = (JSONObject) vendorsJSON.get(x);
            String name = vendorJSON.getString(VENDORS_NAME_ELEMENT);
            String id = vendorJSON.getString(VENDORS_ID_ELEMENT);
            int code = vendorJSON.getIntValue(VENDORS_CODE_ELEMENT);
            vendors.put(id, new Vendor(id, name, code));
        }
    }

    /**
     * Two passes let a data type name a parent declared later in the array: the first pass records
     * every parent link, and only the second resolves them.
     */
    private void loadDataTypes(JSONObject jsonObj) {
        JSONArray dataTypes = jsonObj.getJSONArray(DATA_TYPES_ELEMENT);
        for (int x = 0; x < dataTypes.size(); x++) {
            JSONObject dataType = (JSONObject) dataTypes.get(x);
            String dataTypeString = dataType.getString(DATA_TYPE_ELEMENT);
            String parentDataTypeString = dataType.getString(PARENT_DATA_TYPE_ELEMENT);
            avpDataTypeParents.put(dataTypeString, parentDataTypeString);
        }

        // loop again to lookup base types for data types
        for (int x = 0; x < dataTypes.size(); x++) {
            JSONObject dataType = (JSONObject) dataTypes.get(x);
            String dataTypeString = dataType.getString(DATA_TYPE_ELEMENT);
            // May store null when the chain ends in a name that is neither an enum constant nor a
            // declared type.
            AVP.DataType baseDataType = getAVPDataType(dataTypeString);
            avpDataTypes.put(dataTypeString, baseDataType);
        }
    }

    /**
     * Most per-AVP problems are collected rather than thrown at once, so one load reports every
     * bad AVP. Once all entries are read, group member names are resolved against the name index,
     * which allows a group to reference AVPs defined later. Everything collected is then thrown as
     * one exception with one message per line.
     */
    private void loadAVPs(JSONObject jsonObj) throws Exception {
        List<Exception> failures = new ArrayList<>();
        JSONArray jsonAVPs = jsonObj.getJSONArray(AVPS_ELEMENT);
        for (int x = 0; x < jsonAVPs.size(); x++) {
            JSONObject avpObj = (JSONObject) jsonAVPs.get(x);

            String name = avpObj.getString(NAME_ELEMENT);
            int code = avpObj.getIntValue(CODE_ELEMENT);
            JSONObject typeObj = avpObj.getJSONObject(TYPE_ELEMENT);
            JSONArray avpGroup = null;
            // catch errors with grouped element, this can corrupt whole dic parse
            try {
                avpGroup = avpObj.getJSONArray(GROUPED_ELEMENT);
            } catch (ClassCastException e) {
                failures.add(new Exception("AVP '" + name + "' [" + code + "]  is could not load group: " + e.getMessage(), e));
                continue;
            }
            // vendorId refers to a vendor's string id, not its numeric code; an unknown id records
            // a failure and skips the AVP.
            String vendorId = avpObj.getString(VENDOR_ID_ELEMENT);
            Vendor vendor = null;
            if (vendorId != null) {
                vendor = vendors.get(vendorId);
                if (vendor == null) {
                    failures.add(new Exception("Invalid vendor '" + vendorId + "' for AVP [" + code + "]"));
                    continue;
                }
            }

            boolean vendorBit = false;
            boolean mandatoryBit = false;
            // must is used without a null check, while must-not may be absent.
            JSONArray mustObj = avpObj.getJSONArray(MUST_ELEMENT);
            JSONArray mustNotObj = avpObj.getJSONArray(MUST_NOT_ELEMENT);

            // M sets the mandatory bit and V sets the vendor bit. A V flag with no vendorId is
            // recorded as a failure, but the AVP is still added.
            for (int y = 0; y < mustObj.size(); y++) {
                String mustValue = mustObj.getString(y);
                if (mustValue.equals(MANDATORY_FLAG)) {
                    mandatoryBit = true;
                }
                if (mustValue.equals(VENDOR_FLAG)) {
                    vendorBit = true;
                    if (vendorId == null) {
                        failures.add(new Exception("Missing vendor for AVP [" + code + "] which is marked MUST vendor"));
                    }
                }
            }

            // Runs after must, so a flag listed in both ends up cleared. For example, must [M, V]
            // and must-not [M] give mandatory=false and vendor=true.
            if (mustNotObj != null) {
                for (int y = 0; y < mustNotObj.size(); y++) {
                    String mustNotValue = mustNotObj.getString(y);
                    if (mustNotValue.equals(MANDATORY_FLAG)) {
                        mandatoryBit = false;
                    }
                    if (mustNotValue.equals(VENDOR_FLAG)) {
                        vendorBit = false;
                        if (vendorId != null) {
                            failures.add(new Exception(
                                "Invalid vendor '" + vendorId + "' for AVP [" + code + "] which is marked MUST-NOT vendor"));
                        }
                    }
                }
            }

            String dataTypeString = "";
            AVP.DataType dataType = AVP.DataType.OctetString;
            List<UnresolvedAVP> unresolvedAVPs = new ArrayList<>();
            Map<Integer, String> enumValues = null;
            // When both type and grouped are present, the type branch is taken and the group
            // members are ignored.
            if (typeObj != null) {
                dataTypeString = typeObj.getString(DATA_TYPE_ELEMENT);
                dataType = getAVPDataType(dataTypeString);
                if (dataType == null) {
                    failures.add(
                        new Exception("AVP '" + name + "' [" + code + "]  has an undefined data type: " + dataTypeString));
                    continue;
                }

                // Enum entries without a value take their array position. For example,
                // [{name:A},{name:B,value:5},{name:C}] gives 0→A, 5→B, 2→C. A repeated value keeps
                // the later name.
                JSONArray enumArray = typeObj.getJSONArray(ENUM_ELEMENT);
                if (enumArray != null) {
                    enumValues = new LinkedHashMap<>();
                    for (int y = 0; y < enumArray.size(); y++) {
                        JSONObject enumObj = enumArray.getJSONObject(y);
                        int enumValue;
                        // without an explicit value the enum position is used
                        if (enumObj.containsKey(ENUM_VALUE_ELEMENT)) {
                            enumValue = enumObj.getIntValue(ENUM_VALUE_ELEMENT);
                        } else {
                            enumValue = y;
                        }
                        String enumName = enumObj.getString(ENUM_NAME_ELEMENT);
                        enumValues.put(enumValue, enumName);
                    }
                }
            } else if (avpGroup == null) {
                failures.add(new Exception("AVP '" + name + "' [" + code + "]  is missing type"));
                continue;
            } else {
                // has group, process it
                dataType = AVP.DataType.Group;
                dataTypeString = dataType.name();
                // Group members stay unresolved here. Names are stored with '-' replaced by '_',
                // and an invalid member records a failure and skips only that member.
                for (int y = 0; y < avpGroup.size(); y++) {
                    JSONObject group = (JSONObject) avpGroup.get(y);
                    String avpNameInGroup = group.getString(NAME_ELEMENT).replace("-", "_");
                    Integer minRep = group.getInteger(MIN_ELEMENT);
                    Integer maxRep = group.getInteger(MAX_ELEMENT);
                    String groupVendorId = group.getString(VENDOR_ID_ELEMENT);
                    Vendor groupVendor = null;
                    if (groupVendorId != null) {
                        groupVendor = vendors.get(groupVendorId);
                        if (groupVendor == null) {
                            failures.add(new Exception("Invalid vendor '" + groupVendorId + "' for AVP [" + code
                                    + "] in Group [" + group.getString(NAME_ELEMENT) + "]"));
                            continue;
                        }
                    }
                    Repetition repetition = new Repetition(minRep, maxRep);
                    if (!repetition.isValid()) {
                        failures.add(new Exception("Repetition value (" + repetition.toString() + ") for AVP ["
                                + code + "] in Group [" + group.getString(NAME_ELEMENT) + "] is invalid"));
                        continue;
                    }
                    unresolvedAVPs.add(new UnresolvedAVP(avpNameInGroup, groupVendor, repetition));
                }
            }

            // Reverse map from enum name to value; if two values share a name, the later one wins.
            Map<String, Integer> enumValuesReverse = null;
            if (enumValues != null) {
                enumValuesReverse = new LinkedHashMap<String, Integer>();
                for (Entry<Integer, String> entry : enumValues.entrySet()) {
                    enumValuesReverse.put(entry.getValue(), entry.getKey());
                }
            }

            AVP avp = new AVP(name, code, dataTypeString, dataType, vendorBit, mandatoryBit,
                vendor, enumValues, enumValuesReverse, unresolvedAVPs);

            // Vendorless AVPs are filed under the null vendor key.
            addAVP(vendor == null ? null : vendor.getCode(), avp);
        }

        // resolve AVP groups
        if (failures.size() <= 0) {
            for (Entry<Integer, Map<Integer, AVP>> entry : avpByVendorAndCode.entrySet()) {
                for (Entry<Integer, AVP> entrySub : entry.getValue().entrySet()) {
                    Exception exception = entrySub.getValue().resolveAVPs(avpByVendorAndName);
                    if (exception != null) {
                        failures.add(exception);
                    }
                }
            }
        }

        if (failures.size() > 0) {
            String failureString = "";
            for (Exception e : failures) {
                failureString += e.getMessage() + "\n";
            }
            throw new Exception(failureString);
        }
    }

    /**
     * Adds the AVP to both indexes under the same vendor key. An AVP with the same vendor and
     * code, or the same vendor and name, replaces the earlier one in that index.
     */
    private void addAVP(Integer vendorCode, AVP avp) {
        Map<Integer, AVP> avpCodes = avpByVendorAndCode.get(vendorCode);
        if (avpCodes == null) {
            avpCodes = new LinkedHashMap<>();
            avpByVendorAndCode.put(vendorCode, avpCodes);
        }
        avpCodes.put(avp.getCode(), avp);

        Map<String, AVP> avpNames = avpByVendorAndName.get(vendorCode);
        if (avpNames == null) {
            avpNames = new LinkedHashMap<>();
            avpByVendorAndName.put(vendorCode, avpNames);
        }
        avpNames.put(avp.getName(), avp);
    }

    /**
     * Builds one request or answer part. Each listed AVP is looked up by vendor code and name
     * (with '-' turned into '_'), cloned, and given its own repetition, hidden flag and index, and
     * the list is then sorted by index. Unlike loadAVPs, the first problem throws immediately.
     * Returns null only for a null array, which loadCommands never passes.
     */
    private CommandAVP loadCommandAVPs(long applicationId, int code, JSONArray avps) throws Exception {
        if (avps == null) {
            return null;
        }

        List<AVP> commandAVPs = new ArrayList<AVP>();
        for (int y = 0; y < avps.size(); y++) {
            JSONObject avpObj = avps.getJSONObject(y);

            String avpName = avpObj.getString(NAME_ELEMENT).replace("-", "_");
            String vendorId = avpObj.getString(VENDOR_ID_ELEMENT);
            if (vendorId != null && applicationId != 0) {
                vendorForApplication.put(applicationId, vendors.get(vendorId));
            }
            Integer minRep = avpObj.getInteger(MIN_ELEMENT);
            Integer maxRep = avpObj.getInteger(MAX_ELEMENT);
            boolean hide = avpObj.getBoolean(HIDDEN_ELEMENT) == null ? false
                : avpObj.getBoolean(HIDDEN_ELEMENT).booleanValue();
            // An unknown vendorId yields null here, so it falls into the same invalid-AVP error as
            // an unknown name.
            AVP searchAVP = vendorId != null && vendors.get(vendorId) == null ? null
                : getAvp(vendorId != null ? vendors.get(vendorId).getCode() : null, avpName);
            if (searchAVP == null) {
                throw new Exception(
                    "Command [" + code + "] has invalid avp [" + avpName + "]"
                            + (vendorId == null
                                    ? " is vendor missing?"
                                    : " with vendorId [" + vendorId + "] possible vendor mismatch?"));
            }
            // Cloning keeps per-command repetition, hiding and index off the shared dictionary AVP
            // that other commands also use.
            AVP avp = searchAVP.clone();
            Repetition repetition = new Repetition(minRep, maxRep);
            if (!repetition.isValid()) {
                throw new Exception("Repetition value (" + repetition.toString() + ") for Command [" + code + "] AVP ["
                        + avpName + "] is invalid");
            }
            avp.setRepetition(repetition);
            if (hide) {
                // A hidden AVP must be optional, so hiding is rejected when the minimum repetition
                // is above zero.
                if (repetition.getMin() > 0) {
                    throw new Exception(
                        "Command [" + code + "] AVP [" + avpName + "] cannot be hidden when min value is greater than 0");
                } else {
                    avp.hide();
                }
            }

            // The index may be null when the entry has none.
            avp.setIndex(avpObj.getInteger(INDEX_ELEMENT));

            commandAVPs.add(avp);
        }

        sortAVPs(commandAVPs);
        return new CommandAVP(commandAVPs);
    }

    /**
     * Registers a command by numeric application id and code; a repeated pair replaces the earlier
     * command.
     */
    private void addApplicationAndCommandToMap(long applicationId, int commandCode, Command command) {
        Map<Integer, Command> commandsByApplication = commandsByApplicationAndCode.get(applicationId);
        if (commandsByApplication == null) {
            commandsByApplication = new LinkedHashMap<>();
            commandsByApplicationAndCode.put(applicationId, commandsByApplication);
        }
        commandsByApplication.put(commandCode, command);
    }

    /**
     * Registers the same command by application name and command name; a repeated pair replaces
     * the earlier command.
     */
    private void addApplicationAndCommandToMap(String applicationName, String commandCode, Command command) {
        Map<String, Command> commandsByApplication = commandsByApplicationNameAndCodeName.get(applicationName);
        if (commandsByApplication == null) {
            commandsByApplication = new LinkedHashMap<>();
            commandsByApplicationNameAndCodeName.put(applicationName, commandsByApplication);
        }
        commandsByApplication.put(commandCode, command);
    }

    private void loadCommands(JSONObject jsonObj) throws Exception {

        JSONArray jsonApplications = jsonObj.getJSONArray(APPLICATIONS_ELEMENT);
        for (int x = 0; x < jsonApplications.size(); x++) {
            JSONObject applicationObj = jsonApplications.getJSONObject(x);
            // getLongValue yields 0 when applicationId is missing. Application 0 is never added to
            // applicationIds, although its commands are still registered.
            long applicationId = applicationObj.getLongValue(APPLICATION_ID_ELEMENT);
            if (applicationId != 0) {
                applicationIds.add(applicationId);
            }
            String applicationName = applicationObj.getString(NAME_ELEMENT);
            JSONArray jsonCommands = applicationObj.getJSONArray(COMMANDS_ELEMENT);

            for (int y = 0; y < jsonCommands.size(); y++) {
                JSONObject commandObj = jsonCommands.getJSONObject(y);

                String name = commandObj.getString(NAME_ELEMENT);
                int code = commandObj.getIntValue(CODE_ELEMENT);
                boolean proxiable = commandObj.getBooleanValue(PROXIABLE_ELEMENT);
                JSONArray requestArray = commandObj.getJSONArray(REQUEST_ELEMENT);
                // Both request and answer are mandatory for every command loaded from JSON; only
                // the synthetic error command lacks a request.
                if (requestArray == null) {
                    throw new Exception("The request for Command [" + code + "] is missing");
                }
                CommandAVP request = loadCommandAVPs(applicationId, code, requestArray);
                JSONArray answerArray = commandObj.getJSONArray(ANSWER_ELEMENT);
                if (answerArray == null) {
                    throw new Exception("The answer for Command [" + code + "] is missing");
                }
                CommandAVP answer = loadCommandAVPs(applicationId, code, answerArray);

                Command command = new Command(applicationId, applicationName, name, code, proxiable, request, answer, this.msgHeader);
                addApplicationAndCommandToMap(applicationId, code, command);
                addApplicationAndCommandToMap(applicationName, name, command);
            }
        }
    }

    /**
     * Same steps as one command AVP entry, but the lookup is by name among vendorless AVPs only,
     * and there is no hidden option.
     */
    private AVP addErrorAVP(Integer minRep, Integer maxRep, String avpName, Integer index) throws Exception {
        AVP searchAVP = getAvp(avpName);
        if (searchAVP == null) {
            throw new Exception("Command [-1] has invalid avp [" + avpName + "]");
        }
        AVP avp = searchAVP.clone();
        Repetition repetition = new Repetition(minRep, maxRep);
        if (!repetition.isValid()) {
            throw new Exception("Repetition value (" + repetition.toString() + ") for Command [-1] AVP [" + avpName + "] is invalid");
        }
        avp.setRepetition(repetition);

        avp.setIndex(index);
        return avp;
    }

    /**
     * Registers a built-in command with application id -1 and code -1, named Error under
     * application Base. It has no request and an answer made of base AVPs. The dictionary must
     * therefore define these vendorless AVPs, otherwise loading fails here.
     */
    private void loadErrorCommand() throws Exception {
        String applicationName = "Base";
        String name = "Error";
        long applicationId = -1;
        int code = -1;
        List<AVP> answerAVPs = new ArrayList<>();
        // Session_Id is given index 0 and the rest have no index; sortAVPs then orders them by
        // their index values.
        answerAVPs.add(addErrorAVP(0, 1, "Session_Id", 0));
        answerAVPs.add(addErrorAVP(1, 1, "Origin_Host", null));
        answerAVPs.add(addErrorAVP(1, 1, "Origin_Realm", null));
        answerAVPs.add(addErrorAVP(1, 1, "Result_Code", null));
        answerAVPs.add(addErrorAVP(0, 1, "Error_Message", null));
        answerAVPs.add(addErrorAVP(0, 1, "Error_Reporting_Host", null));
        answerAVPs.add(addErrorAVP(0, null, "Failed_AVP", null));
        sortAVPs(answerAVPs);
        CommandAVP answer = new CommandAVP(answerAVPs);

        Command command = new Command(applicationId, applicationName, name, code, false, null, answer, this.msgHeader);
        addApplicationAndCommandToMap(applicationId, code, command);
        addApplicationAndCommandToMap(applicationName, name, command);
    }

    /**
     * Collections.sort is stable, so AVPs with equal indexes keep the order in which they were
     * listed.
     */
    private void sortAVPs(List<AVP> avps) {
        Collections.sort(avps, new Comparator<AVP>() {
            @Override
            public int compare(AVP avp1, AVP avp2) {
                return Integer.valueOf(avp1.index).compareTo(Integer.valueOf(avp2.index));
            }
        });
    }

    @Override
    public Command getCommand(long applicationId, int code) {
        // Returns null when either the application or the code is unknown.
        Map<Integer, Command> commandMap = commandsByApplicationAndCode.get(applicationId);
        if (commandMap != null) {
            return commandMap.get(code);
        } else {
            return null;
        }
    }

    @Override
    public Command getCommand(String applicationName, String codeName) {
        Map<String, Command> commandMap = commandsByApplicationNameAndCodeName.get(applicationName);
        if (commandMap != null) {
            return commandMap.get(codeName);
        } else {
            return null;
        }
    }

    @Override
    public AVP getAvp(Integer vendorCode, int code) {
        // A null vendorCode selects AVPs defined without a vendor.
        Map<Integer, AVP> codeToAVP = avpByVendorAndCode.get(vendorCode);
        if (codeToAVP != null) {
            return codeToAVP.get(code);
        } else {
            return null;
        }
    }

    @Override
    public AVP getAvp(int code) {
        // Searches only AVPs that have no vendor.
        return getAvp(null, code);
    }

    @Override
    public AVP getAvp(Integer vendorCode, String name) {
        // Names are matched exactly as stored, so callers pass the form used in the dictionary
        // index.
        Map<String, AVP> codeToAVP = avpByVendorAndName.get(vendorCode);
        if (codeToAVP != null) {
            return codeToAVP.get(name);
        } else {
            return null;
        }
    }

    @Override
    public AVP getAvp(String name) {
        // Searches only AVPs that have no vendor.
        return getAvp(null, name);
    }

    @Override
    public String toString() {
        // Dumps vendors, data types, AVPs, both command indexes and all schemas. It reads schemas,
        // so it needs a completed loadDictionary.
        StringBuilder sb = new StringBuilder();

        // Vendors
        for (Entry<String, Vendor> entry : vendors.entrySet()) {
            sb.append(entry.getValue().toString());
            sb.append("\n");
        }

        // Data type dictionary
        for (Entry<String, AVP.DataType> entry : avpDataTypes.entrySet()) {
            sb.append("DataType: ");
            sb.append(entry.getKey());
            // Pads each type name to a 20-character column with at least one space. The padding is
            // max(len+1, 20) - len spaces: 7-character "Address" gets 13 spaces, and a
            // 21-character name gets 1. The zero-filled char array is turned into spaces by
            // replace.
            sb.append(
                new String(new char[Math.max(entry.getKey().length() + 1, 20) - entry.getKey().length()])
                    .replace('\0', ' '));
            sb.append(entry.getValue());
            sb.append("\n");
        }

        // AVP by vendor and code
        for (Entry<Integer, Map<Integer, AVP>> entry : avpByVendorAndCode.entrySet()) {
            for (Entry<Integer, AVP> entrySub : entry.getValue().entrySet()) {
                sb.append(entrySub.getValue().toString());
                sb.append("\n");
            }
        }

        // Command by Application and code
        for (Entry<Long, Map<Integer, Command>> entryApp : commandsByApplicationAndCode.entrySet()) {
            for (Entry<Integer, Command> entry : entryApp.getValue().entrySet()) {
                sb.append(entry.getValue().toString());
                sb.append("\n");
            }
        }

        // Command by Application name and name
        for (Entry<String, Map<String, Command>> entryApp : commandsByApplicationNameAndCodeName.entrySet()) {
            for (Entry<String, Command> entry : entryApp.getValue().entrySet()) {
                sb.append(entry.getValue().toString());
            }
        }

        sb.append("\n");
        sb.append("Schemas:");
        sb.append("\n");
        for (Schema schema : schemas.values()) {
            sb.append(schema.getDescription());
            sb.append("\n");
            sb.append(schema.toHumanString());
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Prints the nested validation causes depth-first; every level uses the same single tab
     * indent.
     */
    public static void printSubExceptions(ValidationException e) {
        if (e != null && e.getCausingExceptions() != null && e.getCausingExceptions().size() > 0) {
            List<ValidationException> validationExceptions = e.getCausingExceptions();
            for (ValidationException validationException : validationExceptions) {
                System.err.println("\t" + validationException);
                printSubExceptions(validationException);
            }
        }
    }

    /**
     * Main method of the dictionary module that loads a fixed dictionary file,
     * prints the results and writes them to a text file.
     * 
     * @param args
     *            unused
     */
    public static void main(String[] args) {
        // The path is relative to the working directory, and the output text file is written there
        // too.
        File file = new File("../../test/ipa/diameter/src/main/resources/Gx-Dictionary-15.6.0.json");
        System.out.println("Loading File: " + file.getAbsolutePath());
        IDictionary dictionary = new DictionaryFactory()
                .createDictionary(DictionaryFactory.DiameterDictionaryFactoryType.JSON);
        try {
            dictionary.loadDictionary(file);
            System.out.println(dictionary.toString());

            try (PrintWriter writer = new PrintWriter("HumanReadableDictionaryAndSchemas.txt")) {
                writer.write(dictionary.toString());
            }
        } catch (ValidationException e) {
            System.err.println("Error loading dictionary: " + e.getMessage());
            printSubExceptions(e);
            e.printStackTrace();
        } catch (Exception e) {
            System.err.println("Error loading dictionary: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
