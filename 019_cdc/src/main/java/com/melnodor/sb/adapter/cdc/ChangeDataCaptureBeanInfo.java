/*
 * Describes the adapter's configurable properties for the StreamBase property framework. Each
 * descriptor ties a JavaBeans property name to the matching getter and setter on
 * ChangeDataCapture, and adds display text, a description and whether the property is optional.
 * The enum properties use JavaEnumPropertyDescriptor, and the data source uses a HOCON chooser
 * limited to JDBC configurations.
 */
package com.melnodor.sb.adapter.cdc;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.HOCONConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class ChangeDataCaptureBeanInfo extends SBSimpleBeanInfo 
{
    /**
     * Each value must match a bean property on ChangeDataCapture; for example, databaseType pairs
     * with getDatabaseType and setDatabaseType.
     */
    public static final String DATABASE_TYPE_PROPERTY_NAME = "databaseType";
    /**
     * Its value decides which of host, port and name, jdbcURL or jdbcDataSource typecheck
     * requires.
     */
    public static final String DATABASE_URL_TYPE_PROPERTY_NAME = "databaseUrlType";
    public static final String DATABASE_HOST_PROPERTY_NAME = "databaseHost";
    /**
     * Stored as text; typecheck parses it into an int only for the PIECES URL type.
     */
    public static final String DATABASE_PORT_PROPERTY_NAME = "databasePort";
    public static final String DATABASE_USER_PROPERTY_NAME = "databaseUser";
    /**
     * Its descriptor sets UIHints so that the value is shown masked.
     */
    public static final String DATABASE_PASSWORD_PROPERTY_NAME = "databasePassword";
    public static final String DATABASE_NAME_PROPERTY_NAME = "databaseName";
    /**
     * Chosen through a HOCON chooser; createConnection uses it whenever it is non-empty.
     */
    public static final String JDBC_DATASOURCE_PROPERTY_NAME = "jdbcDataSource";    
    /**
     * Checked by typecheck only when databaseUrlType is ONE.
     */
    public static final String JDBC_URL_PROPERTY_NAME = "jdbcURL";    
    
    public static final String TABLE_NAME_PROPERTY_NAME = "tableName";
    /**
     * Stored on the adapter; typecheck does not check it.
     */
    public static final String CAPTURE_INSTANCE_NAME_PROPERTY_NAME = "captureInstanceName";	  
    
    /**
     * Controls whether run calls enableCDC.
     */
    public static final String PERFORM_ENABLE_CDC_CALLS_PROPERTY_NAME = "performEnableCDCCalls";
    /**
     * Its value matches getStartSQLServerAgentService and setStartSQLServerAgentService, even
     * though the constant's own name differs.
     */
    public static final String START_SQL_SERVICE_AGENT_SERVICE_PROPERTY_NAME = "startSQLServerAgentService";            
    
    /**
     * Holds the user fields of the data port; typecheck always requires it.
     */
    public static final String SCHEMA_PROPERTY_NAME = "schema";
	/**
	 * Applied when init creates the adapter's logger.
	 */
	public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";                    
    /**
     * A new array is built on every call. Only tableName and schema lack optional(), which matches
     * the two checks typecheck applies for every URL type.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException 
    {
        // Enum descriptors also take the enum class, from which the allowed values come.
        return new SBPropertyDescriptor[] {
        		
            new JavaEnumPropertyDescriptor(DATABASE_TYPE_PROPERTY_NAME, ChangeDataCapture.class, ChangeDataCapture.DatabaseType.class)
            .displayName("Database Type")
            .description("The type of database: Oracle or SQL Server")
            .optional(),    
            
            new JavaEnumPropertyDescriptor(DATABASE_URL_TYPE_PROPERTY_NAME, ChangeDataCapture.class, ChangeDataCapture.DatabaseUrlType.class)
            .displayName("JDBC URL Entry Type")
            .optional(),            

            new SBPropertyDescriptor(DATABASE_HOST_PROPERTY_NAME, ChangeDataCapture.class)
            .displayName("Host")
            .description("The host name or IP address of the machine on which the database is running")
            .optional(),

            new SBPropertyDescriptor(DATABASE_PORT_PROPERTY_NAME, ChangeDataCapture.class)
            .displayName("Port")
            .description("The TCP port number on which the database is listening")
            .optional(),
            
            new SBPropertyDescriptor(DATABASE_NAME_PROPERTY_NAME, ChangeDataCapture.class)
            .displayName("Database Name")
            .description("The database name")
            .optional(),
            
            new SBPropertyDescriptor(JDBC_URL_PROPERTY_NAME, ChangeDataCapture.class)
            .displayName("JDBC URL")
            .description("The full JDBC connection URL which overrides the above connection information.\n" + 
                         "Example MSSQL: jdbc:sqlserver://{host}:{port};databaseName={databaseName}\n" + 
                         "Example Oracle: jdbc:oracle:thin:{host}:{port}:{databaseName}")
            .optional(),            
            
            new SBPropertyDescriptor(DATABASE_USER_PROPERTY_NAME, ChangeDataCapture.class)
            .displayName("Username")
            .description("The username to use in connecting to the database")
            .optional(),     
            
            new SBPropertyDescriptor(DATABASE_PASSWORD_PROPERTY_NAME, ChangeDataCapture.class)
            .displayName("Password")
            .description("The password to use in connecting to the database")
            .setUIHints(UIHints.create().setMaskStringDisplay(true))
            .optional(),
            
            new HOCONConfigurationChooserPropertyDescriptor(JDBC_DATASOURCE_PROPERTY_NAME, ChangeDataCapture.class, HOCONConfigurationChooserPropertyDescriptor.ConfigurationType.JDBC)
            .displayName("JDBC Data Source")
            .description("The JDBC data source (specified in HOCON configuration) to use in connecting to the database")
            .optional(),            
            
            new SBPropertyDescriptor(TABLE_NAME_PROPERTY_NAME, ChangeDataCapture.class)
            .displayName("Table Name")
            .description("The name of the database table for which changes are being captured. For Oracle, this is the name of the capture table"),            
            
            new SBPropertyDescriptor(CAPTURE_INSTANCE_NAME_PROPERTY_NAME, ChangeDataCapture.class)
            .displayName("Capture Instance Name")
            .description("The capture instance name of the for which changes are being captured. This value is only valid for SQL Server, if left blank the value will be generated using '{tablename}_capture_instance'")
            .optional(),            
            
            new SBPropertyDescriptor(PERFORM_ENABLE_CDC_CALLS_PROPERTY_NAME, ChangeDataCapture.class)
            .displayName("Perform Enable CDC Calls")
            .description("If enabled the adapter will try to enable CDC on the given database and table.")
            .optional(),
            
            new SBPropertyDescriptor(START_SQL_SERVICE_AGENT_SERVICE_PROPERTY_NAME, ChangeDataCapture.class)
            .displayName("Start SQL Server Agent Service")
            .description("If enabled the adapter will try to also start the SQL server Agent Service")
            .optional(),                                        

            new SBPropertyDescriptor(SCHEMA_PROPERTY_NAME, ChangeDataCapture.class)
            .displayName("Schema")
            .description("Output port schema"),

            new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, ChangeDataCapture.class, Operator.LogLevel.class)
            .displayName("Log Level")
            .description("The log level used by the adapter. Operates independently of the top-level StreamBase log level value.")
            .optional()            
        };
    }        
}
