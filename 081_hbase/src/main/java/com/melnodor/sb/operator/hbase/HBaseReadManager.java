/*
 * Turns HBase read results into output tuples for the read operators. init caches port 0's runtime
 * output schema and a generic results schema. createResultTuple then walks a Result's family,
 * column and timestamp maps. It fills either a user-defined schema, with one nested tuple per
 * family and one field per column, or the generic "columns" list of family/column/value entries.
 * The row, family and column fields are shared state: callers must set row before calling
 * createResultTuple, and family and column track the walk so a caller's error message can show
 * where conversion stopped.
 */
package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

public abstract class HBaseReadManager extends HBaseCommonManager
{
	protected Schema outputSchema;
	protected Schema resultSchema;
	/**
	 * Row key of the result being converted; createResultTuple reads this field rather than the
	 * Result, so callers assign it first.
	 */
	protected byte[] row = null;
	/**
	 * Family and column hold the last names reached by createResultTuple, and they stay at that
	 * position when a conversion throws.
	 */
	protected String family = "";
	protected String column = "";

	protected HBaseReadCommonOperator getReadCommonOperator()
	{
		return (HBaseReadCommonOperator) operator;
	}

	@Override
	public void init(HBaseCommonOperator operator) throws StreamBaseException
	{
		super.init(operator);
		this.outputSchema = getReadCommonOperator().getRuntimeOutputSchema(0);
		// resultSchema is the generic shape; its "columns" element schema supplies the column and
		// version tuples built in generic mode.
		this.resultSchema = getReadCommonOperator().createBasicHBaseReadResultsSchema();

		resetColumnValues();
	}

	/**
	 * Clears the row and position so an error report never shows values left from an earlier read.
	 */
	protected void resetColumnValues()
	{
		row = null;
		family = "";
		column = "";
	}

	protected Tuple createResultTuple(Table table, Result result, Schema schema) throws StreamBaseException
	{
		// tableName and rowId are set before the map is read, so a Result with a null map still
		// returns a tuple carrying those two fields.
		Tuple resultTuple = schema.createTuple();
		resultTuple.setString("tableName", table.getName().getNameAsString());
		HBaseDataConverter.converters.get(schema.getField("rowId"))
				.fromHBaseField(row, resultTuple, schema.getField("rowId"));

		IHBaseSerializer serializer = null;
		Map<String, Schema> serializerSchemas = null;

		// A serializer is created only when a serializer class is configured; its schemas are
		// keyed by family name and built for the configured max versions.
		if (!Util.isEmpty(getReadCommonOperator().getSerializerClass()))
		{
			serializer = getReadCommonOperator().createSerializer();
			serializerSchemas = serializer.getSchemas(getReadCommonOperator().getMaxVersions());
		}

		// columns stays null in user-defined mode, so the generic "columns" list is set only in
		// generic mode.
		List<Tuple> columns = getReadCommonOperator().useUserDefinedSchema() ? null : new ArrayList<Tuple>();

		if (result.getMap() == null)
			return resultTuple;

		for (Entry<byte[], NavigableMap<byte[], NavigableMap<Long, byte[]>>> columnFamilyMap : result.getMap()
				.entrySet())
		{
			family = Bytes.toString(columnFamilyMap.getKey());
			Tuple familyTuple = null;

			// A family goes to the serializer as a whole only when the serializer accepts it and
			// has a schema under that family name; otherwise its cells are converted one by one.
			if ((serializer != null) && serializer.canSerializeFamily(family) && (serializerSchemas != null)
					&& serializerSchemas.containsKey(family))
				familyTuple = serializer.deserialize(serializerSchemas.get(family), family, columnFamilyMap.getValue(),
						getReadCommonOperator().getMaxVersions());
			else
			{
				// In user-defined mode, a family with no same-named field in the schema gets a
				// null familyTuple, so its cells are skipped.
				familyTuple = getReadCommonOperator().useUserDefinedSchema()
						&& resultTuple.getSchema().hasField(family) ? resultTuple.getSchema().getField(family)
						.getSchema().createTuple() : null;

				Schema familySchema = familyTuple == null ? null : familyTuple.getSchema();

				for (Entry<byte[], NavigableMap<Long, byte[]>> entryVersion : columnFamilyMap.getValue().entrySet())
				{
					column = Bytes.toString(entryVersion.getKey());
					Tuple columnTuple = null;

					if (!getReadCommonOperator().useUserDefinedSchema())
					{
						columnTuple = resultSchema.getField("columns")
								.getElementType().getSchema().createTuple();

						columnTuple.setString("family", family);
						columnTuple.setString("column", column);
					}

					// A versions list exists only when more than one version is requested; for
					// example, max versions 3 and a column with three cells gives three {value,
					// timestamp} tuples.
					List<Tuple> versions = getReadCommonOperator().getMaxVersions() <= 1 ? null
							: new ArrayList<Tuple>();

					for (Entry<Long, byte[]> entry : entryVersion.getValue().entrySet())
						if (getReadCommonOperator().useUserDefinedSchema())
						{
							if ((familyTuple != null) && (familySchema != null) && familySchema.hasField(column))
								if (getReadCommonOperator().getMaxVersions() <= 1)
								{
									// With a single version, each entry writes the same field, so
									// the last entry iterated is the one kept.
									Field field = familySchema.getField(column);
									HBaseDataConverter.converters.get(field).fromHBaseField(entry.getValue(),
											familyTuple, field);
								}
								else
								{
									Schema versionSchema = familySchema.getField(column).getElementType().getSchema();
									Tuple versionTuple = versionSchema.createTuple();

									Field valueField = versionSchema.getField("value");
									HBaseDataConverter.converters.get(valueField).fromHBaseField(entry.getValue(),
											versionTuple, valueField);
									// The cell's Long key becomes the version's timestamp in
									// milliseconds.
									versionTuple.setField("timestamp",
											Timestamp.msecs(0, entry.getKey()));
									versions.add(versionTuple);
								}
						}
						else
							if (getReadCommonOperator().getMaxVersions() <= 1)
							{
								Field field = columnTuple.getSchema().getField(
										"value");
								HBaseDataConverter.converters.get(field).fromHBaseField(entry.getValue(), columnTuple,
										field);
							}
							else
							{
								// Generic version tuples use the element schema of "versions"
								// nested inside the "columns" element schema.
								Schema internalSchema = resultSchema.getField("columns")
										.getElementType().getSchema()
										.getField("versions").getElementType()
										.getSchema();
								Tuple versionTuple = internalSchema.createTuple();

								Field valueField = internalSchema.getField("value");
								HBaseDataConverter.converters.get(valueField).fromHBaseField(entry.getValue(),
										versionTuple, valueField);
								versionTuple.setField("timestamp",
										Timestamp.msecs(0, entry.getKey()));
								versions.add(versionTuple);
							}

					// Versions are attached only after all cells of the column have been read.
					if (getReadCommonOperator().useUserDefinedSchema())
					{
						if ((versions != null) && (familyTuple != null) && (familySchema != null)
								&& familySchema.hasField(column))
							familyTuple.setList(column, versions);
					}
					else
					{
						if (versions != null)
							columnTuple.setList("versions", versions);
						if ((columns != null) && (columnTuple != null))
							columns.add(columnTuple);
					}
				}
			}

			// The family tuple, from the serializer or the user schema, goes into the field named
			// after the family; in generic mode it is null and nothing is set.
			if (familyTuple != null)
				resultTuple.setField(family, familyTuple);
		}

		if (columns != null)
			resultTuple.setList("columns", columns);

		return resultTuple;
	}
}
