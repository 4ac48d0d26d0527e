/*
 * Builds a DtmTarget from one JSON object, working down target to commands to parameters to type.
 * Jackson reaches deserialize through the annotation on DtmTarget, and each helper reads one level
 * of the tree. An absent description becomes an empty string, and absent commands or parameters
 * arrays become empty collections. An absent default value stays null. A type name not in the
 * switch is reported through the deserialization context.
 */
package com.tibco.ep.dtm.management.reflect;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A custom deserializer class for DtmTarget objects.
 */
class DtmTargetDeserializer extends StdDeserializer<DtmTarget>
{
	/**
	 * The default constructor. 
	 */
	DtmTargetDeserializer()
	{
		super(DtmTarget.class);
	}

	/**
	 * Attempts to deserialize the JSON description of a DTM target.
	 * 
	 * @param jsonParser The Jackson JSON parser.
	 * @param deserializationContext the Jackson JSON deserialization context, used to report invalid types.
	 * @return the deserialized target.
	 * @throws IOException if there are problems parsing the JSON data.
	 */
	@Override
	public DtmTarget deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException
	{
		ObjectCodec codec = jsonParser.getCodec();
		// Reading the whole object into a tree lets keys be looked up in any order, whatever order
		// the JSON sends them in.
		JsonNode targetNode = codec.readTree(jsonParser);
		
		JsonNode node = targetNode.get(NAME_KEY);
		// The name key must be present, because there is no null fallback here as there is for the
		// description.
		String targetName = node.asText();
		node = targetNode.get(DESCRIPTION_KEY);
		String description = node == null ? "" : node.asText();
		// Commands stay in JSON array order. DtmTarget.equals compares its command lists in order,
		// so two sources listing the same commands in a different order are not equal.
		List<DtmCommand> commands = deserializeCommands(deserializationContext, targetNode.get(COMMANDS_KEY));
		
		return new DtmTarget(targetName, description, commands);
	}

	private List<DtmCommand> deserializeCommands(DeserializationContext context, JsonNode commandsNode) throws IOException
	{
		ArrayList<DtmCommand> commands = new ArrayList<>();
		// The commands node may be absent.
		if (commandsNode != null)
		{
			assert commandsNode.isArray(): commandsNode.getNodeType();
			for (JsonNode commandNode : commandsNode)
			{
				DtmCommand command = deserializeCommand(context, commandNode);
				commands.add(command);
			}
		}
		return commands;
	}

	private DtmCommand deserializeCommand(DeserializationContext context, JsonNode commandNode) throws IOException
	{
		JsonNode node = commandNode.get(NAME_KEY);
		String commandName = node.asText();
		// This is checked only when assertions are enabled.
		assert !commandName.isEmpty();
		node = commandNode.get(DESCRIPTION_KEY);
		String description = node == null ? "" : node.asText();
		node = commandNode.get(PARAMETERS_KEY);
		// Parameters go into a map keyed by name, so their JSON order is not kept, and
		// DtmCommand.equals does not depend on it.
		Map<String, DtmParameter> parameters = deserializeParameters(context, node);
		
		return new DtmCommand(commandName, description, parameters);
	}

	private Map<String, DtmParameter> deserializeParameters(DeserializationContext context, JsonNode parametersNode) throws IOException
	{
		HashMap<String, DtmParameter> parameters = new HashMap<>();
		// The parameters node may be absent.
		if (parametersNode != null)
		{
			assert parametersNode.isArray(): parametersNode.getNodeType();
			for (JsonNode parameterNode : parametersNode)
			{
				DtmParameter parameter = deserializeParameter(context, parameterNode);
				// A repeated parameter name replaces the earlier entry. For two entries named "x",
				// the last one is kept.
				parameters.put(parameter.getName(), parameter);
			}
		}
		return parameters;
	}

	private DtmParameter deserializeParameter(DeserializationContext context, JsonNode parameterNode) throws IOException
	{
		JsonNode node = parameterNode.get(NAME_KEY);
		String name = node.asText();
		assert !name.isEmpty();
		node = parameterNode.get(DESCRIPTION_KEY);
		String description = node == null ? "" : node.asText();
		node = parameterNode.get(TYPE_KEY);
		DtmType type = deserializeType(context, parameterNode, node);
		node = parameterNode.get(REQUIRED_KEY);
		// The required key must be present. Boolean.valueOf ignores case, so "TRUE" gives true,
		// while any other text, such as "yes" or "1", gives false.
		String requiredText = node.asText();
		node = parameterNode.get(DEFAULT_VALUE_KEY);
		// The default value is left null when absent, so DtmParameter.getDefault returns an empty
		// Optional rather than an empty string.
		String defaultValue = node == null ? null : node.asText();
		
		return new DtmParameter(name, description, type, Boolean.valueOf(requiredText), defaultValue);
	}

	private DtmType deserializeType(DeserializationContext context, JsonNode parameterNode, JsonNode typeNode) throws IOException
	{
		DtmType dtmType;
		String typeName = typeNode.asText();
		// Enum is handled before the switch because it also needs the parameter's supported-values
		// array. For example, ["a","b"] gives a DtmEnum holding "a" then "b".
		if (typeName.equals("Enum"))
		{
			JsonNode enumValuesNode = parameterNode.get(SUPPORTED_VALUES_KEY);
			assert enumValuesNode.isArray(): enumValuesNode.getNodeType();
			ArrayList<String> enumValues = new ArrayList<>();
			for (JsonNode valueNode : enumValuesNode)
			{
				enumValues.add(valueNode.asText());
			}
			dtmType = new DtmEnum(enumValues);
		}
		else
		{
			try
			{
				dtmType = createDtmType(typeName);
			}
			catch (DtmReflectionException e)
			{
				// Reports the invalid type through the deserialization context.
				context.handleWeirdStringValue(DtmEnum.class, typeName, e.getMessage());
				// This line runs only if the context returns instead of throwing, and the
				// parameter is then built with a null type.
				return null;
			}
		}
		return dtmType;
	}
	
	private DtmType createDtmType(String typeName) throws DtmReflectionException
	{
		// Type names match exactly and with case, so "string" falls to default. Input and Output
		// match their classes' TYPE_NAME constants.
		switch (typeName)
		{
		case "String":
		{
			return new DtmString();
		}
		
		case "Boolean":
		{
			return new DtmBoolean();
		}
		
		case "Integer":
		{
			return new DtmInteger();
		}

		case "Long":
		{
			return new DtmLong();
		}

		case "Short":
		{
			return new DtmShort();
		}

		case "Byte":
		{
			return new DtmByte();
		}

		case "Float":
		{
			return new DtmFloat();
		}

		case "Double":
		{
			return new DtmDouble();
		}

		case DtmInput.TYPE_NAME:
		{
			return new DtmInput();
		}

		case DtmOutput.TYPE_NAME:
		{
			return new DtmOutput();
		}

		case "Character":
		{
			return new DtmCharacter();
		}

		case "List":
		{
			// List types are treated as strings.
			return new DtmString();
		}

		default:
		{
			// The caller reports this through the deserialization context.
			throw new DtmReflectionException(MessageFormat.format(DtmReflectMessageBundle.INVALID_TYPE, typeName));
		}
		}
	}
	
	private static final String NAME_KEY = "name";
	private static final String DESCRIPTION_KEY = "description";
	private static final String COMMANDS_KEY = "commands";
	private static final String PARAMETERS_KEY = "parameters";
	private static final String TYPE_KEY = "type";
	private static final String REQUIRED_KEY = "required";
	/**
	 * This key is read only when the type is Enum.
	 */
	private static final String SUPPORTED_VALUES_KEY = "supported-values";
	private static final String DEFAULT_VALUE_KEY = "default-value";
}
