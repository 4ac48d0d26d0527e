/*
 * Describes the configurable properties of RouterOperator for the property framework. Each
 * descriptor binds a property name to RouterOperator and gives it a display name. Enum-valued
 * settings such as the router policy, request type and queue full action use
 * JavaEnumPropertyDescriptor with the matching RouterOperator enum. The queue settings
 * (queueTuples, queueDepth, queueDepthPolicy and the status and control port switches) are grouped
 * onto a "Queue" tab through UIHints.
 */
package com.melnodor.sb.operator.router;

import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class RouterOperatorBeanInfo extends SBSimpleBeanInfo
{
    /**
     * These three names are package-private constants, so other classes in this package can refer
     * to the same property names instead of repeating the string literals.
     */
    static final String INPUT_FIELD_NAMES = "inputFieldNames";
    static final String AVAILABILITY_ZONE = "availabilityZone";
    static final String INPUT_ZONE_NAME = "inputZoneName";

    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
    throws IntrospectionException
    {
        // Only routerPolicy and requestType leave out .optional(); every other property here is
        // marked optional. All descriptions are empty strings, so the display name is the only
        // user-facing text.
        SBPropertyDescriptor p[] =
        {

         new JavaEnumPropertyDescriptor("routerPolicy",
                 RouterOperator.class,
                 RouterOperator.routerPolicyEnum.class)
             .displayName("Router Policy")
             .description(""),

         new JavaEnumPropertyDescriptor("requestType",
                 RouterOperator.class,
                 RouterOperator.requestTypeEnum.class)
             .displayName("Request Type")
             .description(""),

         new SBPropertyDescriptor("enableCompletionPort",
                 RouterOperator.class)
             .displayName("Enable Completion Port")
             .description("")
             .optional(),

         new SBPropertyDescriptor(AVAILABILITY_ZONE,
                 RouterOperator.class)
             .displayName("Availability Zone")
             .description("")
             .optional(),

         new SBPropertyDescriptor("outputHostField",
                 RouterOperator.class)
             .displayName("Output Schema Field Name that Contains Source Node")
             .description("")
             .optional(),

         new SBPropertyDescriptor(INPUT_ZONE_NAME,
                 RouterOperator.class)
             .displayName("Zone name from input tuple")
             .description("")
             .optional(),

         new SBPropertyDescriptor(INPUT_FIELD_NAMES,
                 RouterOperator.class)
             .displayName("Field names from input tuple")
             .description("")
             .optional(),

         new SBPropertyDescriptor("queueTuples",
                 RouterOperator.class)
             .displayName("Queue Tuples on Failure")
             .description("")
             .optional()
             .setUIHints(UIHints.create().setTab("Queue")),

         new SBPropertyDescriptor("queueDepth",
                 RouterOperator.class)
             .displayName("Maximum Number of Queued Tuples")
             .description("")
             .optional()
             .setUIHints(UIHints.create().setTab("Queue")),

         new JavaEnumPropertyDescriptor("queueDepthPolicy",
                 RouterOperator.class,
                 RouterOperator.queueDepthPolicyEnum.class)
             .displayName("Queue Full Action")
             .description("")
             .optional()
             .setUIHints(UIHints.create().setTab("Queue")),

         new SBPropertyDescriptor("enableQueueStatusPort",
                 RouterOperator.class)
             .displayName("Enable Queue Status Port")
             .description("")
             .optional()
             .setUIHints(UIHints.create().setTab("Queue")),

         new SBPropertyDescriptor("enableQueueControlPort",
                 RouterOperator.class)
             .displayName("Enable Queue Control Port")
             .description("")
             .optional()
             .setUIHints(UIHints.create().setTab("Queue"))
        };

        // A new descriptor array is built on each call, so a caller that changes the returned
        // array does not affect later calls.
        return p;
    }
}
