/*
 * Binds one named privilege, chosen from a fixed set of privilege kinds, to an optional resource
 * for role mapping. The configured enum constant is turned into its string name whenever the realm
 * interface asks for it.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.realm.PrivilegeConfig;

/**
 * Role to privilege.
 * <p>
 * Config classes represent HOCON configuration elements in a DTM server.
 * </p>
 */
final class Privilege
    extends
    Configuration
    implements
    PrivilegeConfig
{
    /**
     * @exclude
     */
    @Mandatory
    PrivilegeType privilege;
    /**
     * @exclude
     */
    String resource;

    /**
     * @exclude
     */
    public static enum PrivilegeType
    {
        
        /**
         * Each constant carries the external string returned by getValue; the constant name and
         * that string differ, for example LV_ALL maps to "LiveViewAll".
         */
        ADMIN_RUN_COMMAND("AdminRunCommand"),
        API_CONNECT("APIConnect"),
        STREAM_ENQUEUE("StreamEnqueue"),
        STREAM_DEQUEUE("StreamDequeue"),
        STREAM_STATUS("StreamStatus"),
        LV_ALL("LiveViewAll"),
        LV_SHUTDOWN("LiveViewShutdown"),
        LV_PUBLISHER_KILL("LiveViewPublisherKill"),
        LV_QUERY_KILL("LiveViewQueryKill"),
        LV_SESSION_KILL("LiveViewSessionKill"),
        LV_ALERT_ALL("LiveViewAlertAll"),
        LV_ALERT_DELETE("LiveViewAlertDelete"),
        LV_ALERT_DELETE_SELF("LiveViewAlertDeleteSelf"),
        LV_ALERT_LIST("LiveViewAlertList"),
        LV_ALERT_LIST_SELF("LiveViewAlertListSelf"),
        LV_ALERT_SET("LiveViewAlertSet"),
        LV_ALERT_SET_SELF("LiveViewAlertSetSelf"),
        LV_ALERT_ACTION_ALL("LiveViewAlertActionAll"),
        LV_ALERT_ACTION_DELETE("LiveViewAlertActionDelete"),
        LV_ALERT_ACTION_EMAIL("LiveViewAlertActionEmail"),
        LV_ALERT_ACTION_JAVA("LiveViewAlertActionJava"),
        LV_ALERT_ACTION_OSCMD("LiveViewAlertActionOSCommand"),
        LV_ALERT_ACTION_PUBLISH("LiveViewAlertActionPublish"),
        LV_ALERT_ACTION_SENDTUPLE("LiveViewAlertActionSendTuple"),
        LV_ALERT_ACTION_INVOKE_HTTP("LiveViewAlertActionInvokeHTTP"),
        LV_ALERT_ACTION_LVPUBLISH("LiveViewAlertActionLVPublish"),
        LV_ALERTGROUP_ALL("LiveViewAlertGroupAll"),
        LV_ALERTGROUP_SET("LiveViewAlertGroupSet"),
        LV_ALERTGROUP_GET("LiveViewAlertGroupGet"),
        LV_CLUSTER_MANAGE_ALL("LiveViewClusterManageAll"),
        LV_CLUSTER_MANAGE_ALERT("LiveViewClusterManageAlert"),
        LV_TABLE_ALL("LiveViewTableAll"),
        LV_TABLE_DELETE("LiveViewTableDelete"),
        LV_TABLE_LIST("LiveViewTableList"),
        LV_TABLE_MANAGE("LiveViewTableManage"),
        LV_TABLE_QUERY("LiveViewTableQuery"),
        LV_TABLE_PUBLISH("LiveViewTablePublish"),
        LV_TABLE_ADD("LiveViewTableAdd"),
        LV_TABLE_REMOVE("LiveViewTableRemove"),
        LV_TUPLE_ALL("LiveViewTupleAll"),
        LV_TUPLE_INFO("LiveViewTupleInfo"),
        LV_TUPLE_SEND("LiveViewTupleSend"),
        /**
         * The string here does not follow the constant name, so look up values through getValue
         * rather than building them from names.
         */
        LV_SB_STREAMS_INFO("LiveViewSBstreamInfoRetrieve"),
        LV_WORKSPACE_ALL("LiveViewWorkspaceAll"),
        LV_WORKSPACE_DELETE("LiveViewWorkspaceDelete"),
        LV_WORKSPACE_GET("LiveViewWorkspaceGet"),
        LV_WORKSPACE_SET("LiveViewWorkspaceSet"),
        LV_METADATA_IMPORT("LiveViewMetadataImport"),
        LV_METADATA_EXPORT("LiveViewMetadataExport"),
        LV_RLS("LiveViewRowLevelAccess"),
        LV_RLS_LIST("LiveViewRlsList"),
        LV_RLS_LIST_SELF("LiveViewRlsListSelf"),
        LVW_CARD_CREATE("LiveViewWebCardCreate"),
        LVW_DASHBOARD_CREATE("LiveViewWebDashboardCreate"),
        LVW_LINKAGE_CREATE("LiveViewWebLinkageCreate"),
        LVW_PAGE_CREATE("LiveViewWebPageCreate");
        
        /**
         * The external privilege name handed to callers through getPrivilege.
         */
        private final String value;

        private PrivilegeType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }
    
    /**
     * Gets the privilege name.
     *
     * @return the privilege name
     */
    @Override
    public String getPrivilege()
    {
        // The field is marked mandatory, so the configured enum constant is converted to its
        // string here.
        return privilege.getValue();
    }

    /**
     * Gets the resource name.
     *
     * @return the resource name
     */
    @Override
    public String getResource()
    {
        // Optional; null when the configuration names no resource.
        return resource;
    }
}
