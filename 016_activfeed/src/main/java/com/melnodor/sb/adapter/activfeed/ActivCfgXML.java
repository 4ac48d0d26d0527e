/*
 * Holds one fixed XML configuration document as a string constant. It lists the allowed subscribe
 * commands and field sizes, reserved field and table names, suffixes paired with handler class
 * names, and a map from source field types to target data type names.
 */
package com.melnodor.sb.adapter.activfeed;

/**
 * Only holds the static constant, so no instance is needed to read it.
 */
public class ActivCfgXML {
	
	/**
	 * The strings are joined with no whitespace between elements, so the document is a single
	 * line, which XML parsing ignores. The valid attribute on command is a comma-separated list of
	 * five commands. Table names any and all are written as reserved values. Each processingClass
	 * is written with '$' before the nested class name, the binary-name form that Class.forName
	 * accepts. Both type and sbDataType are stored as text naming constants, such as DataType.INT,
	 * rather than the constants' values.
	 */
	public static String  configXML = 
	"<?xml version=\"1.0\"?>"+
	"<configuration>"+
		"<SubscribeFields>"+
			"<SubscribeField name=\"command\" valid=\"sub,unsub,listsub,issub,status\" size=\"10\" />" +
			"<SubscribeField name=\"symbol\"  size=\"20\"/>" +
			"<SubscribeField name=\"relationships\"  size=\"30\"/>" +
			"<SubscribeField name=\"tables\"  size=\"30\"/>" +
		"</SubscribeFields>"+
		"<SpecialActivFields>"+
			"<SpecialActivField name=\"FIELD_TYPE_UNKNOWN\" />"+
		"</SpecialActivFields>"+
		"<SpecialSchemaFields>"+
			"<SpecialSchemaFieldName name=\"RELATIONSHIP_ID\" />"+
			"<SpecialSchemaFieldName name=\"RELATIONSHIP_NAME\" />"+
			"<SpecialSchemaFieldName name=\"ROOTSYMBOL\" />"+
			"<SpecialSchemaFieldName name=\"UPDATE_EVENT_TYPE\" />"+
			"<SpecialSchemaFieldName name=\"UPDATE_EVENT_TYPE_NAME\" />"+
		"</SpecialSchemaFields>"+
		"<TableNames>"+
			"<SpecialCaseNameForAll name=\"any\"/>"+
			"<SpecialCaseNameForAll name=\"all\"/>"+
		"</TableNames>"+
		"<SuffixFields>" + 
			"<SuffixField suffix=\"_TICK\" processingClass=\"com.melnodor.sb.adapter.activfeed.StreamBaseContentGatewayClient$ExtractTick\" />" +
			"<SuffixField suffix=\"_TRENDDAY\"  processingClass=\"com.melnodor.sb.adapter.activfeed.StreamBaseContentGatewayClient$ExtractTrendDay\"   />" +
			"<SuffixField suffix=\"_TRENDONPREVIOUS\"  processingClass=\"com.melnodor.sb.adapter.activfeed.StreamBaseContentGatewayClient$ExtractTrendPrevious\"  />" +
		"</SuffixFields>" +
		"<DataTypeMap>" +
			"<ActivDataType type=\"com.activfinancial.middleware.fieldtypes.FieldTypeConsts.FIELD_TYPE_BINARY_ARRAY\"  sbDataType=\"DataType.STRING\"/>" +
			"<ActivDataType type=\"com.activfinancial.middleware.fieldtypes.FieldTypeConsts.FIELD_TYPE_BINARY_STRING\"  sbDataType=\"DataType.STRING\"/>" +
			"<ActivDataType type=\"com.activfinancial.middleware.fieldtypes.FieldTypeConsts.FIELD_TYPE_BLOB\"  sbDataType=\"DataType.STRING\"/>" +			
			"<ActivDataType type=\"com.activfinancial.middleware.fieldtypes.FieldTypeConsts.FIELD_TYPE_CRC_BLOB\"  sbDataType=\"DataType.STRING\"/>" +
			"<ActivDataType type=\"com.activfinancial.middleware.fieldtypes.FieldTypeConsts.FIELD_TYPE_DATE\"  sbDataType=\"DataType.TIMESTAMP\"/>" +
			"<ActivDataType type=\"com.activfinancial.middleware.fieldtypes.FieldTypeConsts.FIELD_TYPE_DATE_TIME\"  sbDataType=\"DataType.TIMESTAMP\"/>" +
			"<ActivDataType type=\"com.activfinancial.middleware.fieldtypes.FieldTypeConsts.FIELD_TYPE_RATIONAL\"  sbDataType=\"DataType.STRING\"/>" +
			"<ActivDataType type=\"com.activfinancial.middleware.fieldtypes.FieldTypeConsts.FIELD_TYPE_SINT\"  sbDataType=\"DataType.INT\"/>" +
			"<ActivDataType type=\"com.activfinancial.middleware.fieldtypes.FieldTypeConsts.FIELD_TYPE_TEXT_ARRAY\"  sbDataType=\"DataType.STRING\"/>" +
			"<ActivDataType type=\"com.activfinancial.middleware.fieldtypes.FieldTypeConsts.FIELD_TYPE_TEXT_STRING\"  sbDataType=\"DataType.STRING\"/>" +
			"<ActivDataType type=\"com.activfinancial.middleware.fieldtypes.FieldTypeConsts.FIELD_TYPE_TIME\"  sbDataType=\"DataType.TIMESTAMP\"/>" +
			"<ActivDataType type=\"com.activfinancial.middleware.fieldtypes.FieldTypeConsts.FIELD_TYPE_TRATIONAL\"  sbDataType=\"DataType.STRING\"/>" +
			"<ActivDataType type=\"com.activfinancial.middleware.fieldtypes.FieldTypeConsts.FIELD_TYPE_UINT\"  sbDataType=\"DataType.INT\"/>" +

		"</DataTypeMap>" +		
	"</configuration>"; 

}
