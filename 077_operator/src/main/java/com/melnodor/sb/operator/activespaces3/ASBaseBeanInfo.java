/*
 * Builds the list of editable parameters for the ActiveSpaces operators. Four protected hooks
 * decide which optional descriptors getPropertyDescriptorsChecked adds, and subclasses override
 * them; the DataGrid chooser and the log level are added for every class. For example,
 * ASBatchedDeleteBeanInfo turns on the table and turns off the result set, so it yields
 * datagridID, tableName, enableStatusPort and logLevel.
 */
package com.melnodor.sb.operator.activespaces3;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.ConfigurationChooserPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

/**
 * BeanInfo for ASBase
 * 
 * Defines the parameters to be added to the Operator's
 * property map.
 */
public class ASBaseBeanInfo extends SBSimpleBeanInfo
{
    /**
     * Each name must match a getter and setter pair on ASBase, such as getDatagridID and
     * setDatagridID, because every descriptor is built against ASBase.class.
     */
    public static final String DG_PROPERTY_NAME = "datagridID";
    public static final String TABLE_PROPERTY_NAME = "tableName";
    public static final String CONNECT_PROPERTY_NAME = "connectOnStartup";
    public static final String ENABLE_STATUS_PROPERTY_NAME = "enableStatusPort";
    public static final String COLUMNSSCHEMA_PROPERTY_NAME = "columnsSchema";
    public static final String LOG_LEVEL_PROPERTY_NAME = "logLevel";

    /**
     * Defaults: no table name, a columns schema, a status-port switch, and no connect-on-startup
     * switch.
     */
    protected boolean needsTableProperty() {
        return false;
    }

    protected boolean needsResultSetProperty() {
        return true;
    }

    protected boolean needsStatusPortProperty() {
        return true;
    }

    protected boolean needsConnectAtStartupProperty() {
        return false;
    }

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {

        // Descriptors are added in a fixed order, and that is the order of the returned array.
        List<SBPropertyDescriptor> p = new LinkedList<SBPropertyDescriptor>();

        try {
            // The chooser offers the id values of the datagrid-definition sections in the adapter
            // configuration, matched by the XPath below.
            p.add(new ConfigurationChooserPropertyDescriptor(DG_PROPERTY_NAME, "adapter-configuration/section[@name='datagrid-definition']/setting[@name='id']/@val", ASBase.class)
            .displayName("DataGrid Definition")
            .setUIHints(UIHints.create().setTextWidth(UIHints.TextWidthHint.LONG))
            .description("The name of the data grid definition (as specified in sbd.sbconf) to which to connect"));
        } catch (XPathExpressionException e) {
            // Only the message of the XPath error is kept; the cause is not chained.
            throw new IntrospectionException( e.getLocalizedMessage());
        }
        
        if( this.needsTableProperty() ) {
            p.add(new SBPropertyDescriptor( TABLE_PROPERTY_NAME, ASBase.class )
            .displayName( "Table Name" )
            .setUIHints( UIHints.create().setTextWidth( UIHints.TextWidthHint.SHORT))
            .description( "The name of the table on which to execute this query" ));
        }
        
        if( needsConnectAtStartupProperty() ) {
            p.add(new SBPropertyDescriptor( CONNECT_PROPERTY_NAME, ASBase.class )
            .displayName( "Connect On Startup" )
            .description( "Whether to attempt to connect when the application starts" )
            .optional());
        }

        if( needsStatusPortProperty() ) {
            p.add(new SBPropertyDescriptor( ENABLE_STATUS_PROPERTY_NAME, ASBase.class )
            .displayName( "Enable Status Port" )
            .description( "Whether to add a port to the operator to report status events" )
            .optional());
        }

        // The log level is always offered, as an optional choice among the Operator.LogLevel
        // values.
        p.add(new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, ASBase.class, Operator.LogLevel.class).
                displayName("Log Level").
                description("Sets the log level used by the opersator. This setting operates independently of the top-level StreamBase log level value.").optional());

        if( this.needsResultSetProperty()) {
            p.add(new SBPropertyDescriptor(COLUMNSSCHEMA_PROPERTY_NAME, ASBase.class)
            .displayName("Schema for the columns in the result set")); 
        }

        // The zero-length array only supplies the element type; toArray allocates one of the right
        // size.
        return p.toArray( new SBPropertyDescriptor[0]);
    }
}
