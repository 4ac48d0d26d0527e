/*
 * Loads an IPFIX field dictionary from a JSON file and checks it against a JSON schema bundled
 * with the class. It then merges in any files listed under includeDictionary and indexes the
 * result as enterprises keyed by id, each holding entities keyed by entity id. loadDictionary must
 * run before get, fieldExists, getSchema or getDictionaryTuple see any data, because the
 * enterprise map starts empty. Separately, it records enterprise/entity pairs that a caller
 * reports as missing, so the caller can check whether a pair was already reported. From the loaded
 * fields it builds a stream schema and a tuple view of the whole dictionary.
 */
package com.melnodor.sb.adapter.ipfix.dictionary;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.ipfix.fieldtype.IPFIXFieldType;
import com.melnodor.sb.adapter.ipfix.parse.IPFIXEnterprise;
import com.melnodor.sb.adapter.ipfix.parse.IPFIXEntity;
import com.melnodor.sb.adapter.ipfix.parse.IPFIXParserOptions;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.everit.json.schema.ValidationException;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONTokener;

public class IPFIXDictionary {
    private static final String DICTIONARY_SCHEMA_JSON_FILE = "Dictionary.schema.json";
    private static final String INCLUDE_DICTIONARY_ELEMENT = "includeDictionary";
    private static final String FILE_ELEMENT = "file";
    private static final String ENTERPRISES_ELEMENT = "enterprises";
    private static final String ID_ELEMENT = "id";
    private static final String ORGANIZATION_ELEMENT = "organization";
    private static final String CONTACT_ELEMENT = "contact";
    private static final String EMAIL_ELEMENT = "email";
    private static final String ENTITIES_ELEMENT = "entities";
    private static final String NAME_ELEMENT = "name";
    private static final String DATA_TYPE_ELEMENT = "dataType";
    private static final String DATA_TYPE_SEMANTICS_ELEMENT = "dataTypeSemantics";
    private static final String UNITS_ELEMENT = "units";
    public static final String FIELD_DATE_TIME_SECONDS = "DateTimeSeconds";
    public static final String FIELD_DATE_TIME_FRACTIONS = "Fractions";
    /**
     * Filled only by loadEnterprise; if the merged JSON holds the same enterprise id twice, the
     * later entry replaces the earlier one.
     */
    private Map<Long, IPFIXEnterprise> ipfixEnterprises = new HashMap<>();
    /**
     * The inner map serves as a set: every stored value is true and only key presence is ever
     * checked.
     */
    private Map<Long, Map<Integer, Boolean>> missingEntities = new HashMap<>();
    /**
     * Built on the first call to getTimeWithFractionsSchema and then shared by all instances.
     */
    private static Schema timeWithFractionsSchema;

    public IPFIXEnterprise get(long enterpriseId) {
        return ipfixEnterprises.get(enterpriseId);
    }

    /**
     * Returns false both for an unknown enterprise and for an unknown entity inside a known
     * enterprise.
     */
    public boolean fieldExists(long enterpriseId, int entityId) {
        if (!ipfixEnterprises.containsKey(enterpriseId)) {
            return false;
        }
        return ipfixEnterprises.get(enterpriseId).get(entityId) != null;
    }

    /**
     * The first entity reported for an enterprise creates its inner map; reporting the same pair
     * again leaves a single entry.
     */
    public void addMissingEntity(long enterpriseId, int entityId) {
        if (missingEntities.containsKey(enterpriseId)) {
            missingEntities.get(enterpriseId).put(entityId, true);
        } else {
            Map<Integer, Boolean> entityMap = new HashMap<>();
            entityMap.put(entityId, true);
            missingEntities.put(enterpriseId, entityMap);
        }
    }

    /**
     * True only after addMissingEntity has been called with the same pair; loading a dictionary
     * does not clear these records.
     */
    public boolean isEntityAlreadyMissing(long enterpriseId, int entityId) {
        if (missingEntities.containsKey(enterpriseId)) {
            return missingEntities.get(enterpriseId).containsKey(entityId);
        }
        return false;
    }

    /**
     * The file is read once as UTF-8, validated through org.json for the everit schema, then
     * parsed again with fastjson because the rest of the class works on fastjson objects.
     */
    private JSONObject checkAndParseDictionary(org.everit.json.schema.Schema jsonSchema, File file) throws IOException, ValidationException {
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try {
            jsonSchema.validate(new org.json.JSONObject(json));
        } catch (ValidationException e) {
            // Prefixing the file name shows whether the main dictionary or an included one failed
            // validation.
            e.prepend(file.getName());
            throw e;
        }
        return (JSONObject) JSON.parse(json);
    }

    /**
     * Merges source into target in place and returns target. Scalars from source overwrite, nested
     * objects merge recursively, and arrays are concatenated with source elements after target's.
     * Example: target enterprises [A] and source enterprises [B] give [A, B].
     */
    private JSONObject deepMerge(JSONObject source, JSONObject target) throws JSONException {
        for (Map.Entry<String, Object> key : source.entrySet()) {
            Object value = source.get(key.getKey());
            if (!target.containsKey(key.getKey())) {
                // new value for "key":
                target.put(key.getKey(), value);
            } else {
                if (value instanceof JSONObject) {
                    JSONObject valueJson = (JSONObject) value;
                    deepMerge(valueJson, target.getJSONObject(key.getKey()));
                } else if (value instanceof JSONArray) {
                    JSONArray valueArray = (JSONArray) value;
                    JSONArray targetArray = target.getJSONArray(key.getKey());
                    // append every element of the source array to the target array
                    for (int x = 0; x < valueArray.size(); ++x) {
                        // Each source array element is cast to JSONObject, so arrays merged here
                        // must hold objects only.
                        targetArray.add((JSONObject) valueArray.get(x));
                    }
                } else {
                    target.put(key.getKey(), value);
                }
            }
        }
        return target;
    }

    /**
     * Creates one IPFIXEnterprise per entry of the enterprises array and stores it under its id.
     */
    private void loadEnterprise(JSONObject jsonObj, org.everit.json.schema.Schema jsonSchema) throws Exception {
        JSONArray jsonEnterprise = jsonObj.getJSONArray(ENTERPRISES_ELEMENT);
        for (int x = 0; x < jsonEnterprise.size(); ++x) {
            JSONObject enterpriseObj = jsonEnterprise.getJSONObject(x);
            long enterpriseId = enterpriseObj.getLong(ID_ELEMENT);
            String organization = enterpriseObj.getString(ORGANIZATION_ELEMENT);
            String contact = enterpriseObj.getString(CONTACT_ELEMENT);
            String email = enterpriseObj.getString(EMAIL_ELEMENT);
            JSONArray jsonEntities = enterpriseObj.getJSONArray(ENTITIES_ELEMENT);
            Map<Integer, IPFIXEntity> entities = new HashMap<>();
            for (int y = 0; y < jsonEntities.size(); ++y) {
                JSONObject entityObj = jsonEntities.getJSONObject(y);
                int entityId = entityObj.getInteger(ID_ELEMENT);
                String name = entityObj.getString(NAME_ELEMENT);
                String dataType = entityObj.getString(DATA_TYPE_ELEMENT);
                // A dataType absent from IPFIXFieldType's map aborts the load with a
                // ValidationException. Enterprises already stored earlier in this loop stay in the
                // map.
                IPFIXFieldType ipfixFieldType = IPFIXFieldType.getFieldTypeMap().get(dataType);
                if (ipfixFieldType == null) {
                    throw new ValidationException(jsonSchema,
                            Msg.format("Invalid dataType {0} for enterpriseId {1} and entityId {2}", dataType, enterpriseId, entityId), "");
                }
                String dataTypeSemantics = entityObj.getString(DATA_TYPE_SEMANTICS_ELEMENT);
                String units = entityObj.getString(UNITS_ELEMENT);
                IPFIXEntity entity = new IPFIXEntity(enterpriseId, entityId, name, dataType, dataTypeSemantics, units);
                entities.put(entityId, entity);
            }
            ipfixEnterprises.put(enterpriseId, new IPFIXEnterprise(enterpriseId, organization, contact, email, entities));
        }
    }

    /**
     * Steps run in this order: load the schema resource, validate and parse the main file, resolve
     * includes, validate and merge each include, validate the merged document, then build the
     * enterprise map.
     */
    public void loadDictionary(String dictionaryFilename) throws Exception {
        File dictionaryFile = new File(dictionaryFilename);
        // getResourceAsStream with a bare name looks the schema up in this class's package.
        try (InputStream inputStream = this.getClass().getResourceAsStream(DICTIONARY_SCHEMA_JSON_FILE)) {
            org.json.JSONObject rawSchema = new org.json.JSONObject(new JSONTokener(inputStream));
            org.everit.json.schema.Schema jsonSchema = SchemaLoader.load(rawSchema);
            JSONObject jsonObj = checkAndParseDictionary(jsonSchema, dictionaryFile);
            JSONArray extendedFilesJSONArray = jsonObj.getJSONArray(INCLUDE_DICTIONARY_ELEMENT);
            List<File> extendedDictionaries = new ArrayList<>();
            if (extendedFilesJSONArray != null) {
                for (int x = 0; x < extendedFilesJSONArray.size(); ++x) {
                    JSONObject fileJSON = (JSONObject) extendedFilesJSONArray.get(x);
                    File parentFile = dictionaryFile.getParentFile();
                    // Include names are resolved against the main file's directory. Example:
                    // "conf/main.json" including "vendor.json" loads "<absolute
                    // conf>/vendor.json". With no parent directory, the name is used as given.
                    String path = (parentFile == null ? "" : parentFile.getAbsolutePath() + File.separator);
                    extendedDictionaries.add(new File(path + fileJSON.getString(FILE_ELEMENT)));
                }
            }
            // Only includes named by the main file are loaded; an includeDictionary inside an
            // included file is merged into the array but never itself read.
            for (File extendedFile : extendedDictionaries) {
                JSONObject extendedJSON = checkAndParseDictionary(jsonSchema, extendedFile);
                // Each include is passed as the merge source, so its scalar values override the
                // main file's, and its enterprises are appended after those already present.
                jsonObj = deepMerge(extendedJSON, jsonObj);
            }
            // Each file passed on its own, but concatenated arrays and overridden values can still
            // break the schema. The fastjson tree is converted to org.json through a JSON string
            // for this check.
            jsonSchema.validate(new org.json.JSONObject(jsonObj.toJSONString()));
            loadEnterprise(jsonObj, jsonSchema);
        }
    }

    /**
     * A tuple schema holding a timestamp field and a long field.
     */
    public static Schema getTimeWithFractionsSchema() {
        if (timeWithFractionsSchema == null) {
            timeWithFractionsSchema = new Schema("", new Schema.Field[]{
                    new Schema.Field(FIELD_DATE_TIME_SECONDS, CompleteDataType.forTimestamp()),
                    new Schema.Field(FIELD_DATE_TIME_FRACTIONS, CompleteDataType.forLong())});
        }
        return timeWithFractionsSchema;
    }

    /**
     * Adds one field per entity across all enterprises, in HashMap iteration order rather than
     * file order. An entity whose data type has no IPFIXFieldType is logged as a warning through
     * the parser options' status port and left out.
     */
    public Schema getSchema(IPFIXParserOptions parserOptions) {
        List<Schema.Field> fields = new ArrayList<>();
        for (Map.Entry<Long, IPFIXEnterprise> enterpriseEntry : ipfixEnterprises.entrySet()) {
            for (Map.Entry<Integer, IPFIXEntity> entry : enterpriseEntry.getValue().getEntities().entrySet()) {
                IPFIXFieldType ipfixFieldType = IPFIXFieldType.getFieldTypeMap().get(entry.getValue().getDataType());
                if (ipfixFieldType != null) {
                    fields.add(new Schema.Field(entry.getValue().getName(), ipfixFieldType.getCompleteDataType()));
                } else {
                    parserOptions.getStatusPort().getLogger().warn("Dictionary contains field name: '{}' id: '{}' enterprise: '{}' with invalid data type '{}'",
                            entry.getValue().getName(), entry.getValue().getId(), entry.getValue().getEnterpriseId(), entry.getValue().getDataType()
                    );
                }
            }
        }
        return new Schema("", fields);
    }

    public static final String FIELD_ENTERPRISES = "Enterprises";

    /**
     * Builds a new schema on each call: a single list field whose elements are tuples shaped by
     * IPFIXEnterprise's schema.
     */
    public static Schema getDictionarySchema() {
        return new Schema("", new Schema.Field[]{
                new Schema.Field(FIELD_ENTERPRISES, CompleteDataType.forList(CompleteDataType.forTuple(IPFIXEnterprise.getEnterpriseSchema())))
        });
    }

    /**
     * One tuple per loaded enterprise; before any load the list is empty.
     */
    public Tuple getDictionaryTuple() throws NullValueException, TupleException {
        Tuple tuple = IPFIXDictionary.getDictionarySchema().createTuple();
        List<Tuple> enterpriseTuples = new ArrayList<>();
        for (Map.Entry<Long, IPFIXEnterprise> entry : ipfixEnterprises.entrySet()) {
            enterpriseTuples.add(entry.getValue().createTuple());
        }
        tuple.setList(FIELD_ENTERPRISES, enterpriseTuples);
        return tuple;
    }

    /**
     * Walks the nested causing exceptions depth first, printing each one on its own tab-indented
     * line to standard error.
     */
    private static void printSubExceptions(ValidationException e) {
        if (e != null && e.getCausingExceptions() != null && e.getCausingExceptions().size() > 0) {
            List<ValidationException> validationExceptions = e.getCausingExceptions();
            for (ValidationException validationException : validationExceptions) {
                System.err.println("\t" + validationException);
                printSubExceptions(validationException);
            }
        }
    }

    @Override
    public String toString() {
        // Joins each enterprise's text with CRLF; empty when nothing is loaded.
        String output = "";
        for (Map.Entry<Long, IPFIXEnterprise> entry : ipfixEnterprises.entrySet()) {
            output += entry.getValue().toString() + "\r\n";
        }
        return output;
    }

    /**
     * Ignores args. It reads IPFIXDictionary.json and writes
     * HumanReadableDictionaryAndSchemas.txt, both relative to the working directory.
     */
    public static void main(String[] args) {
        String filename = "IPFIXDictionary.json";
        System.out.println("Loading File: " + new File(filename).getAbsolutePath());
        IPFIXDictionary dictionary = new IPFIXDictionary();
        try {
            dictionary.loadDictionary(filename);
            try (PrintWriter writer = new PrintWriter("HumanReadableDictionaryAndSchemas.txt")) {
                writer.write(dictionary.toString());
            }
        } catch (ValidationException e) {
            System.err.println("Validation error loading dictionary: " + e.getMessage());
            printSubExceptions(e);
            e.printStackTrace();
        } catch (Exception e) {
            System.err.println("Error loading dictionary: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
