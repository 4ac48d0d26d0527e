/*
 * Stand-in for Amazon DynamoDB as the Kinesis Client Library uses it for its lease table: tables keyed by their
 * hash key, items of attribute values in memory, and the operations the library calls (create and describe a
 * table, put, get, update, delete and scan items) with their legacy conditions (Expected) and updates
 * (AttributeUpdates), in the JSON 1.0 protocol.
 */
package com.melnodor.sb.stubs.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DynamoDb {
    private static final class Table {
        final ObjectNode description;
        final List<String> keys = new ArrayList<>();
        final Map<String, ObjectNode> items = new LinkedHashMap<>();

        Table(ObjectNode description) {
            this.description = description;
            for (JsonNode key : description.get("KeySchema")) {
                keys.add(key.get("AttributeName").asText());
            }
        }
    }

    private final Map<String, Table> tables = new LinkedHashMap<>();

    /** The items of a table, as attribute-value maps. */
    public synchronized List<JsonNode> items(String tableName) {
        return new ArrayList<>(table(tableName).items.values());
    }

    private Table table(String name) {
        Table table = tables.get(name);
        if (table == null) {
            throw new AwsStandIn.AwsError("ResourceNotFoundException", "Requested resource not found: Table: " + name
                    + " not found");
        }
        return table;
    }

    private static String key(Table table, JsonNode item) {
        StringBuilder key = new StringBuilder();
        for (String name : table.keys) {
            JsonNode value = item.get(name);
            if (value == null) {
                throw new AwsStandIn.AwsError("ValidationException", "One of the required keys was not given a value");
            }
            key.append(value).append('\u0000');
        }
        return key.toString();
    }

    synchronized JsonNode handle(String operation, JsonNode input) {
        ObjectNode out = AwsStandIn.JSON.createObjectNode();
        String tableName = input.path("TableName").asText();
        switch (operation) {
        case "CreateTable": {
            if (tables.containsKey(tableName)) {
                throw new AwsStandIn.AwsError("ResourceInUseException", "Table already exists: " + tableName);
            }
            ObjectNode description = out.putObject("TableDescription").put("TableName", tableName)
                    .put("TableStatus", "ACTIVE").put("TableArn", "arn:aws:dynamodb:us-east-1:000000000000:table/" + tableName)
                    .put("CreationDateTime", BigDecimal.valueOf(System.currentTimeMillis(), 3));
            description.set("KeySchema", input.get("KeySchema"));
            description.set("AttributeDefinitions", input.get("AttributeDefinitions"));
            description.putObject("BillingModeSummary").put("BillingMode", input.path("BillingMode").asText("PROVISIONED"));
            tables.put(tableName, new Table(description));
            return out;
        }
        case "DescribeTable": {
            Table table = table(tableName);
            out.set("Table", table.description.deepCopy().put("ItemCount", table.items.size()));
            return out;
        }
        case "PutItem": {
            Table table = table(tableName);
            String key = key(table, input.get("Item"));
            check(input, table.items.get(key));
            table.items.put(key, (ObjectNode) input.get("Item").deepCopy());
            return out;
        }
        case "GetItem": {
            ObjectNode item = table(tableName).items.get(key(table(tableName), input.get("Key")));
            if (item != null) {
                out.set("Item", item.deepCopy());
            }
            return out;
        }
        case "DeleteItem": {
            Table table = table(tableName);
            String key = key(table, input.get("Key"));
            check(input, table.items.get(key));
            table.items.remove(key);
            return out;
        }
        case "UpdateItem": {
            Table table = table(tableName);
            String key = key(table, input.get("Key"));
            ObjectNode old = table.items.get(key);
            check(input, old);
            if (input.has("UpdateExpression")) {
                throw new AwsStandIn.AwsError("ValidationException", "UpdateExpression is not served by the stand-in");
            }
            ObjectNode item = old == null ? ((ObjectNode) input.get("Key").deepCopy()) : old.deepCopy();
            Iterator<Map.Entry<String, JsonNode>> updates = input.path("AttributeUpdates").fields();
            while (updates.hasNext()) {
                Map.Entry<String, JsonNode> update = updates.next();
                String action = update.getValue().path("Action").asText("PUT");
                JsonNode value = update.getValue().get("Value");
                if (action.equals("DELETE")) {
                    item.remove(update.getKey());
                } else if (action.equals("ADD") && value.has("N") && item.has(update.getKey())) {
                    item.putObject(update.getKey()).put("N", new BigDecimal(item.get(update.getKey()).get("N").asText())
                            .add(new BigDecimal(value.get("N").asText())).toPlainString());
                } else {
                    item.set(update.getKey(), value);
                }
            }
            table.items.put(key, item);
            String returnValues = input.path("ReturnValues").asText("NONE");
            if (returnValues.endsWith("_NEW")) {
                out.set("Attributes", item.deepCopy());
            } else if (returnValues.endsWith("_OLD") && old != null) {
                out.set("Attributes", old.deepCopy());
            }
            return out;
        }
        case "Scan": {
            if (input.has("FilterExpression")) {
                throw new AwsStandIn.AwsError("ValidationException", "FilterExpression is not served by the stand-in");
            }
            Table table = table(tableName);
            int limit = input.path("Limit").asInt(Integer.MAX_VALUE);
            String after = input.has("ExclusiveStartKey") ? key(table, input.get("ExclusiveStartKey")) : null;
            ArrayNode items = out.putArray("Items");
            boolean started = after == null;
            JsonNode last = null;
            boolean more = false;
            for (Map.Entry<String, ObjectNode> entry : table.items.entrySet()) {
                if (!started) {
                    started = entry.getKey().equals(after);
                    continue;
                }
                if (items.size() == limit) {
                    more = true;
                    break;
                }
                items.add(entry.getValue().deepCopy());
                last = entry.getValue();
            }
            out.put("Count", items.size()).put("ScannedCount", items.size());
            if (more) {
                ObjectNode lastKey = out.putObject("LastEvaluatedKey");
                for (String name : table.keys) {
                    lastKey.set(name, last.get(name));
                }
            }
            return out;
        }
        default:
            throw new AwsStandIn.AwsError("UnknownOperationException", "DynamoDB operation " + operation
                    + " is not served by the stand-in");
        }
    }

    /** The legacy conditions of a write: each Expected attribute exists (with the value) or not. */
    private static void check(JsonNode input, ObjectNode item) {
        if (input.has("ConditionExpression")) {
            throw new AwsStandIn.AwsError("ValidationException", "ConditionExpression is not served by the stand-in");
        }
        Iterator<Map.Entry<String, JsonNode>> expected = input.path("Expected").fields();
        while (expected.hasNext()) {
            Map.Entry<String, JsonNode> condition = expected.next();
            JsonNode actual = item == null ? null : item.get(condition.getKey());
            JsonNode value = condition.getValue().get("Value");
            boolean exists = condition.getValue().path("Exists").asBoolean(true);
            boolean holds = value != null ? value.equals(actual) : exists == (actual != null);
            if (!holds) {
                throw new AwsStandIn.AwsError("ConditionalCheckFailedException", "The conditional request failed");
            }
        }
    }
}
