package com.melnodor.liveview.client;

import com.melnodor.liveview.client.internal.Util;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract <code>Table</code> implementation. Concrete implementations, specifying a particular
 * type of <code>Table</code>, must subclass this one.
 * Subclasses are responsible for implementing {@link #getName()}.
 */
public abstract class AbstractTable implements Table {
	private final Schema schema;
	private final List<Schema.Field> keyFields;
	private List<Schema.Field> fields = null;

  /**
  * Constructor used by subclasses to initialize the new AbstractTable.
  * @param schema The {@link com.melnodor.sb.Schema} describing the columns and types of data for this table.
  * @param keyFieldNames The String list of fields in this table which represent the primary key.
  * @throws LiveViewException if a provided field string doesn't correspond to a valid column name.
  */
	public AbstractTable(Schema schema, List<String> keyFieldNames) throws LiveViewException
	{
		this.schema = schema;
		this.keyFields = new ArrayList<Schema.Field>();
		try
		{
			for (String string : keyFieldNames)
			{
				// Each name is trimmed, so "a, b" resolves as fields "a" and "b". A name the
				// schema lacks surfaces as TupleException and is rethrown as
				// BAD_SCHEMA_DESCRIBING_TABLE.
				keyFields.add(schema.getField(string.trim()));
			}
		}
		catch (TupleException e)
		{
			throw LiveViewExceptionType.BAD_SCHEMA_DESCRIBING_TABLE.error(e);
		}
	}

  /**
  * An alternative constructor used by subclasses to initialize the new AbstractTable.
  * @param schema The {@link com.melnodor.sb.Schema} describing the columns and types of data for this table.
  * @param keyFieldNamesCSV A comma-separated-values String of the primary key field names for this table.
  * @throws LiveViewException if one or more of the provided field names doesn't match a valid column name.
  */
	public AbstractTable(Schema schema, String keyFieldNamesCSV) throws LiveViewException
	{
		// String.split drops trailing empty strings, so "a,b," gives ["a", "b"], but an interior
		// empty entry such as in "a,,b" is kept and looked up.
		this(schema, Arrays.asList(keyFieldNamesCSV.split(",")));
	}

	/* (non-Javadoc)
	 * @see com.melnodor.liveview.client.Table#getFields()
	 */
	@Override
	public List<Schema.Field> getFields()
	{
		// The list is built on first use and cached without locking. Concurrent first calls may
		// each build an equal list, and the last assignment wins.
		if (fields == null)
		{
			List<Schema.Field> result = new ArrayList<Schema.Field>();
			for (Schema.Field field : schema.fields())
			{
				if ( ! Util.isInternalFieldName(field.getName()))
				{
					result.add(field);
				}
			}
			fields = result;
		}
		return fields;
	}

	/* (non-Javadoc)
	 * @see com.melnodor.liveview.client.Table#getFields(boolean)
	 */
	@Override
	public List<Schema.Field> getFields(boolean includeInternal)
	{
    if (includeInternal) {
      // Not cached; this comes straight from the schema, internal fields included.
      return schema.fields();
    } else {
      return getFields();
    }
	}

	@Override
	public List<Schema.Field> getKeyFields()
	{
		// This is the internal list itself, so changes made by a caller alter this table's key
		// fields.
		return keyFields;
	}

	@Override
	public String toString()
	{
		return getName();
	}

}
