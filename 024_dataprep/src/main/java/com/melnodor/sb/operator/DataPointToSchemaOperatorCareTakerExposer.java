package com.melnodor.sb.operator;

/**
 * Base of the Data Point To Schema operator: an Operator that declares the operator's bean
 * properties (those DataPointToSchemaOperatorBeanInfo names, but the output schema), which the
 * operator implements.
 */
public abstract class DataPointToSchemaOperatorCareTakerExposer extends Operator {
	private static final long serialVersionUID = 1L;

	/** The input field holding the name, or list of names, of the output fields to set. */
	public abstract String getNameFieldName();

	public abstract void setNameFieldName(String nameFieldName);

	/** The input field holding the value, or list of values, to set. */
	public abstract String getValueFieldName();

	public abstract void setValueFieldName(String valueFieldName);

	/** The optional input field holding a list of (name, field) pairs that rename the names. */
	public abstract String getNameMapFieldName();

	public abstract void setNameMapFieldName(String nameMapFieldName);

	/** Rows of (input name, schema field) that rename the names when no name map field is used. */
	public abstract String[][] getNameMapping();

	public abstract void setNameMapping(String[][] nameMapping);

	/** Whether each output tuple carries its input tuple. */
	public abstract boolean getEnablePassThrough();

	public abstract void setEnablePassThrough(boolean enablePassThrough);

	public abstract Operator.LogLevel getLogLevel();

	public abstract void setLogLevel(Operator.LogLevel logLevel);
}
