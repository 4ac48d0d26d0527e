/*
 * Describes TerrGeneral's editable properties to the StreamBase tooling. It starts from the base
 * descriptors, inserts the default script at position 2, and appends three table properties: two
 * on the Initialize tab and one on the AMS tab. Each parameter-name constant must match a
 * TerrGeneral getter/setter pair (rdataObjects, initVariables, defaultScript, amsArtifacts). Each
 * table's column names describe the row layout TerrGeneral reads.
 */
package com.melnodor.sb.operator.terr;

import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BeanInfo class that contains metadata about TerrGeneral
 */
public class TerrGeneralBeanInfo extends TerrBaseBeanInfo {

    /** the Init StudioTab name (group) for related properties */
    public static final String TERR_INIT_TAB = "Initialize";

    /** the parameter name for default script */
    public static final String DEFAULT_SCRIPT_PARAMETER_NAME = "defaultScript";

    /** the display name for default script */
    public static final String DEFAULT_SCRIPT_DISPLAY_NAME = "Default Script";

    /** the description for the default script property */
    public static final String DEFAULT_SCRIPT_DESCRIPTION = "The default script to execute.  If a script is passed into the input port it will override this value except when doing init requests.";

    /** the parameter name for R Data Objects */
    public static final String RDATA_OBJECTS_PARAMETER_NAME = "rdataObjects";

    /** the display names for R Data Objects */
    public static final String RDATA_OBJECTS_DISPLAY_NAME = "Initialize Objects";

    /** the description for R Data Objects property */
    public static final String RDATA_OBJECTS_DESCRIPTION = "The R data objects to load into each TERR instance at startup";

    /** the initVariables parameter name */
    public static final String INIT_VARIABLES_PARAMETER_NAME = "initVariables";

    /** the initVariables display name */
    public static final String INIT_VARIABLES_DISPLAY_NAME = "Initialize Variables";

    /** the initVariables description */
    public static final String INIT_VARIABLES_DESCRIPTION = "The variables to set for each instance of TERR at startup";

    /** the amsArtifacts parameter name */
    public static final String AMS_ARTIFACTS_PARAMETER_NAME = "amsArtifacts";

    /** the amsArtifacts display name */
    public static final String AMS_ARTIFACTS_DISPLAY_NAME = "Artifacts";

    /** the amsArtifacts description */
    public static final String AMS_ARTIFACTS_DESCRIPTION = "This is the list of artifacts to use from the AMS system."
            + "\nThe first value of the path is the project name followed by the full path to the artifact use a '/' separator "
            + "with an optional @version at the end, if @version is not specified then latest is assumed."
            + "\nExample 'project/path1/path2/artifact@1'";

    @Override
    protected Class<?> getTerrClass() {
        // Every descriptor below is bound to this class, so the property names resolve against
        // TerrGeneral's accessors.
        return TerrGeneral.class;
    }

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
            throws IntrospectionException {
        // add additional properties to the base properties
        final SBPropertyDescriptor[] parentDescriptors =
                super.getPropertyDescriptorsChecked();
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList to allow the
        // insert and appends below.
        final List<SBPropertyDescriptor> parentProps =
                Arrays.asList(parentDescriptors);
        // The default script is inserted at index 2, so the parent must supply at least two
        // descriptors. Later parent entries shift down by one, and the remaining properties go at
        // the end in the order written.
        final ArrayList<SBPropertyDescriptor> descriptors =
                new ArrayList<SBPropertyDescriptor>(parentProps);

        // default script
        descriptors
                .add(2,
                        new SBPropertyDescriptor(DEFAULT_SCRIPT_PARAMETER_NAME,
                                getTerrClass())
                                .displayName(DEFAULT_SCRIPT_DISPLAY_NAME)
                                .description(DEFAULT_SCRIPT_DESCRIPTION)
                                .optional()
                                .setUIHints(UIHints.create().setNumLines(10)));

        // The two columns map to rdataObjects[x][0] (file) and rdataObjects[x][1] (object name) in
        // TerrGeneral.
        descriptors
                .add(new SBPropertyDescriptor(RDATA_OBJECTS_PARAMETER_NAME,
                        getTerrClass())
                        .displayName(RDATA_OBJECTS_DISPLAY_NAME)
                        .description(RDATA_OBJECTS_DESCRIPTION)
                        .optional()
                        .setUIHints(
                                UIHints.create()
                                        .setTab(TERR_INIT_TAB)
                                        .setTableColumnNames(
                                                new String[] { "File", "Name" })));

        // Rows of name and data, which TerrGeneral.typecheck converts into the terrVars tuple.
        descriptors
                .add(new SBPropertyDescriptor(INIT_VARIABLES_PARAMETER_NAME,
                        getTerrClass())
                        .displayName(INIT_VARIABLES_DISPLAY_NAME)
                        .description(INIT_VARIABLES_DESCRIPTION)
                        .optional()
                        .setUIHints(
                                UIHints.create()
                                        .setTab(TERR_INIT_TAB)
                                        .setTableColumnNames(
                                                new String[] { "Name", "Data" })));

        // The first column's header shows the "project/path@version" form that TerrGeneral splits
        // at '@'. The second column gives the name used when the artifact is loaded.
        descriptors
                .add(new SBPropertyDescriptor(AMS_ARTIFACTS_PARAMETER_NAME,
                        getTerrClass())
                        .displayName(AMS_ARTIFACTS_DISPLAY_NAME)
                        .description(AMS_ARTIFACTS_DESCRIPTION)
                        .optional()
                        .setUIHints(
                                UIHints.create()
                                        .setTab("AMS")
                                        .setTableColumnNames(
                                                new String[] {
                                                        "Project/Path[@version]",
                                                        "Name" })));

        // Passing a zero-length array lets toArray allocate an array of the right size, preserving
        // the insertion order.
        return descriptors.toArray(new SBPropertyDescriptor[0]);
    }
}
