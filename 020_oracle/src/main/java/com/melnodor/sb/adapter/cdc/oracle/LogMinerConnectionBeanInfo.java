/*
 * Describes the LogMinerConnection properties for the editor: display names, descriptions, tab
 * placement and display order. It copies the base descriptors and inserts the connection
 * properties ahead of them in a fixed order, followed by a Log Level descriptor. The property-name
 * constants must match the getters and setters of LogMinerConnection, and its typecheck reuses the
 * display names in its error messages.
 */
package com.melnodor.sb.adapter.cdc.oracle;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogMinerConnectionBeanInfo extends LogMinerBaseBeanInfo {

    public static final String DATABASE_URL_DISPLAY_NAME = "JDBC URL";
    /**
     * When this property is set, LogMinerConnection's typecheck skips the host, port and name
     * checks.
     */
    public static final String DATABASE_URL_DESCRIPTION = "Optionally the full JDBC connection URL which overrides the connection information.\n"
            + "If this field has a value the host, port, and database name are ignored.\n"
            + "Example jdbc:oracle:thin:{host}:{port}:{databaseName}";
    /**
     * Each property-name constant must equal a bean property of LogMinerConnection; for example,
     * databaseURL pairs with getDatabaseURL/setDatabaseURL.
     */
    public static final String DATABASE_URL_PROPERTY_NAME = "databaseURL";

    /**
     * These display names appear in typecheck errors, such as "A Host must be specified".
     */
    public static final String DATABASE_HOST_DISPLAY_NAME = "Host";
    public static final String DATABASE_HOST_DESCRIPTION = "The host name or IP address of the machine on which the database is running";
    public static final String DATABASE_HOST_PROPERTY_NAME = "databaseHost";
    public static final String DATABASE_PORT_DISPLAY_NAME = "Port";
    public static final String DATABASE_PORT_DESCRIPTION = "The TCP port number on which the database is listening";
    public static final String DATABASE_PORT_PROPERTY_NAME = "databasePort";
    public static final String DATABASE_NAME_DISPLAY_NAME = "Database Name";
    public static final String DATABASE_NAME_DESCRIPTION = "The database name";
    public static final String DATABASE_NAME_PROPERTY_NAME = "databaseName";
    
    /**
     * Typecheck does not validate the PDB, and the property is optional.
     */
    public static final String DATABASE_PDB_DISPLAY_NAME = "Database PDB";
    public static final String DATABASE_PDB_DESCRIPTION = "The pluggable database name";
    public static final String DATABASE_PDB_PROPERTY_NAME = "databasePDB";

    public static final String DATABASE_USER_DISPLAY_NAME = "Username";
    public static final String DATABASE_USER_DESCRIPTION = "The username to use in connecting to the database";
    public static final String DATABASE_USER_PROPERTY_NAME = "databaseUser";
    public static final String DATABASE_PASSWORD_DISPLAY_NAME = "Password";
    public static final String DATABASE_PASSWORD_DESCRIPTION = "The password to use in connecting to the database";
    public static final String DATABASE_PASSWORD_PROPERTY_NAME = "databasePassword";

    /**
     * The field defaults to 1 in LogMinerConnection, and typecheck makes no range check on it.
     */
    public static final String DATABASE_FETCH_SIZE_DISPLAY_NAME = "Fetch Size";
    public static final String DATABASE_FETCH_SIZE_DESCRIPTION = "The fetch size is effectively the batch size of how many updates must occur before the operator will output a tuple.\nThe lower this number means less latency but higher server CPU usage.";
    public static final String DATABASE_FETCH_SIZE_PROPERTY_NAME = "fetchSize";
    
    public static final String DATABASE_CONNECT_ON_STARTUP_DISPLAY_NAME = "Connect On Startup";
    public static final String DATABASE_CONNECT_ON_STARTUP_DESCRIPTION = "If enabled the system will try to connect to the database on startup";
    public static final String DATABASE_CONNECT_ON_STARTUP_PROPERTY_NAME = "connectOnStartup";

    /**
     * Also used in the typecheck error raised when both this and Connect On Startup are unchecked.
     */
    public static final String DATABASE_ENABLE_CONTROL_PORT_DISPLAY_NAME = "Enable Control Port";
    public static final String DATABASE_ENABLE_CONTROL_PORT_DESCRIPTION = "If enabled the system will show a control port which can be used to send commands into the operator for things like connecting and disconnecting.";
    public static final String DATABASE_ENABLE_CONTROL_PORT_PROPERTY_NAME = "enableControlPort";

    /**
     * Hides the base class constant of the same name and value.
     */
    public static final String TAB_CONNECTION = "Connection";

    /*
     * (non-Javadoc)
     * 
     * @see com.melnodor.sb.operator.parameter.SBSimpleBeanInfo#getPropertyDescriptorsChecked()
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        SBPropertyDescriptor[] p = super.getPropertyDescriptorsChecked();
        // Arrays.asList is fixed-size and cannot take inserts, so its entries are copied into an
        // ArrayList next.
        List<SBPropertyDescriptor> props = Arrays.asList(p);
        ArrayList<SBPropertyDescriptor> propList = new ArrayList<>(props);
        // Each add at index++ inserts in written order at the front: URL at 0, Host at 1, on to
        // Enable Control Port at 9 and Log Level at 10, so inherited entries shift behind all of
        // them.
        int index = 0;
        propList.add(index++, new SBPropertyDescriptor(DATABASE_URL_PROPERTY_NAME, getBeanInfoClass())
                .displayName(DATABASE_URL_DISPLAY_NAME).description(DATABASE_URL_DESCRIPTION)
                .setUIHints(UIHints.create().setTab(TAB_CONNECTION)).optional());
        propList.add(index++, new SBPropertyDescriptor(DATABASE_HOST_PROPERTY_NAME, getBeanInfoClass())
                .displayName(DATABASE_HOST_DISPLAY_NAME).description(DATABASE_HOST_DESCRIPTION)
                .setUIHints(UIHints.create().setTab(TAB_CONNECTION)).optional());
        propList.add(index++, new SBPropertyDescriptor(DATABASE_PORT_PROPERTY_NAME, getBeanInfoClass())
                .displayName(DATABASE_PORT_DISPLAY_NAME).description(DATABASE_PORT_DESCRIPTION)
                .setUIHints(UIHints.create().setTab(TAB_CONNECTION)).optional());
        propList.add(index++,
                new SBPropertyDescriptor(DATABASE_NAME_PROPERTY_NAME, getBeanInfoClass())
                        .displayName(DATABASE_NAME_DISPLAY_NAME).description(DATABASE_NAME_DESCRIPTION)
                        .setUIHints(UIHints.create().setTab(TAB_CONNECTION)).optional());
        propList.add(index++,
                new SBPropertyDescriptor(DATABASE_USER_PROPERTY_NAME, getBeanInfoClass())
                        .displayName(DATABASE_USER_DISPLAY_NAME).description(DATABASE_USER_DESCRIPTION)
                        .setUIHints(UIHints.create().setTab(TAB_CONNECTION)).optional());
        // The password is masked in the editor display.
        propList.add(index++, new SBPropertyDescriptor(DATABASE_PASSWORD_PROPERTY_NAME, getBeanInfoClass())
                .displayName(DATABASE_PASSWORD_DISPLAY_NAME).description(DATABASE_PASSWORD_DESCRIPTION)
                .setUIHints(UIHints.create().setTab(TAB_CONNECTION).setMaskStringDisplay(true)).optional());
        
        propList.add(index++, new SBPropertyDescriptor(DATABASE_PDB_PROPERTY_NAME, getBeanInfoClass())
                .displayName(DATABASE_PDB_DISPLAY_NAME).description(DATABASE_PDB_DESCRIPTION)
                .setUIHints(UIHints.create().setTab(TAB_CONNECTION)).optional());

        propList.add(index++, new SBPropertyDescriptor(DATABASE_FETCH_SIZE_PROPERTY_NAME, getBeanInfoClass())
                .displayName(DATABASE_FETCH_SIZE_DISPLAY_NAME).description(DATABASE_FETCH_SIZE_DESCRIPTION)
                .setUIHints(UIHints.create().setTab(TAB_CONNECTION)).optional());

        propList.add(index++,
                new SBPropertyDescriptor(DATABASE_CONNECT_ON_STARTUP_PROPERTY_NAME, getBeanInfoClass())
                        .displayName(DATABASE_CONNECT_ON_STARTUP_DISPLAY_NAME)
                        .description(DATABASE_CONNECT_ON_STARTUP_DESCRIPTION)
                        .setUIHints(UIHints.create().setTab(TAB_CONNECTION)).optional());

        // This descriptor sets no tab hint, unlike the connection entries above it.
        propList.add(index++,
                new SBPropertyDescriptor(DATABASE_ENABLE_CONTROL_PORT_PROPERTY_NAME, getBeanInfoClass())
                        .displayName(DATABASE_ENABLE_CONTROL_PORT_DISPLAY_NAME)
                        .description(DATABASE_ENABLE_CONTROL_PORT_DESCRIPTION).optional());
        
        propList.add(index++, new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, getBeanInfoClass(),
                Operator.LogLevel.class).displayName(LOG_LEVEL_DISPLAY_NAME).description(LOG_LEVEL_DESCRIPTION).optional());
        // Passing a zero-length array lets toArray allocate an array of the right size.
        return propList.toArray(new SBPropertyDescriptor[0]);
    }

    @Override
    protected Class<?> getBeanInfoClass() {
        // Binds every descriptor above to LogMinerConnection's getters and setters.
        return LogMinerConnection.class;
    }
}
