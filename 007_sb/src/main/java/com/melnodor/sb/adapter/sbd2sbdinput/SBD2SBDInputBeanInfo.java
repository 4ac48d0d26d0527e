/*
 * Describes the configurable properties of the SBD2SBDInput adapter so that a property editor can
 * list, label, restrict and group them. The single method builds one array of descriptors in a
 * fixed sequence. It starts with connection and authentication settings, then schema matching, a
 * capture transform strategy descriptor from the inherited helper, an explicit URI override, and
 * the port, latency and logging switches. It ends with ten blocks of stream settings. Each stream
 * block holds an upstream stream name, a filter expression and a schema, and its three descriptors
 * are put on a tab of their own through a shared UIHints object. Property names are read from
 * fields of a SharedPropertyNames.SBD2SBDInput instance, with one literal exception.
 */
package com.melnodor.sb.adapter.sbd2sbdinput;

import com.melnodor.sb.adapter.sbd2sbdcommon.Common;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.internal.SharedPropertyNames;
import com.melnodor.sb.operator.parameter.EnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

/**
 * Bean info for SBD2SBDInput that keeps no fields or state of its own and only overrides the
 * checked descriptor method of SBSimpleBeanInfo. Because nothing is cached, each call of that
 * method rebuilds the whole descriptor list from scratch.
 */
public class SBD2SBDInputBeanInfo extends SBSimpleBeanInfo {

    /**
     * Builds and returns the descriptor array. Each entry is a builder chain: the constructor
     * takes the property name and SBD2SBDInput.class as the owning bean class, and optional(),
     * setUIHints(), displayName() and description() refine it. IntrospectionException is declared
     * and never caught here. If any constructor or the capture transform helper throws, the
     * exception propagates and the caller gets no partial array.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {

        // Fresh holder of property names. Every descriptor below takes its name from a field of
        // this object through .name, except the event port entry, which passes the literal
        // EnableEventPort. A rename of that property on SBD2SBDInput therefore has to be matched
        // in that string by hand, since no field ties them together.
        SharedPropertyNames.SBD2SBDInput n = new SharedPropertyNames.SBD2SBDInput();
        
        // One hint object per tab, Stream1 through Stream10. All three descriptors of a stream
        // block are given the same object, so they land on the same tab. The seventeen connection,
        // matching, capture, URI, port and logging descriptors are built without any hints and
        // carry no tab setting from this method.
        UIHints h1 = UIHints.create().setTab("Stream1");
        // Tab numbers run one ahead of the property name suffixes. Tab Stream1 holds
        // UpStreamStream, FilterExpression and Schema with no suffix, and tab Stream2 holds
        // UpStreamStream1, FilterExpression1 and Schema1. Matching a tab to its names means
        // subtracting one from the tab number.
        UIHints h2 = UIHints.create().setTab("Stream2");
        UIHints h3 = UIHints.create().setTab("Stream3");
        UIHints h4 = UIHints.create().setTab("Stream4");
        UIHints h5 = UIHints.create().setTab("Stream5");
        UIHints h6 = UIHints.create().setTab("Stream6");
        UIHints h7 = UIHints.create().setTab("Stream7");
        UIHints h8 = UIHints.create().setTab("Stream8");
        UIHints h9 = UIHints.create().setTab("Stream9");
        // Following the offset through, tab Stream10 receives UpStreamStream9, FilterExpression9
        // and Schema9, the highest suffix used. Adding an eleventh stream would need a new hint,
        // three new descriptors using suffix 10, and matching fields in the name holder.
        UIHints h10 = UIHints.create().setTab("Stream10");
        // The array holds 47 entries: nine connection and authentication descriptors, one schema
        // matching, one capture transform, one explicit URI, five for ports, latency and logging,
        // and then ten stream blocks of three each. Within the stream blocks, only stream one's
        // UpStreamStream and Schema are built without optional(). Every other descriptor
        // constructed directly in this method calls it, so a first stream name and schema are the
        // least a configuration must supply. AuthnType and SchemaMatching restrict input to three
        // and two constants from Common, and LogLevel takes its choices from the Operator.LogLevel
        // Java enum.
        SBPropertyDescriptor[] description = {
             /*
              * Connection properties
              */
             new SBPropertyDescriptor(n.UpStreamHost.name, SBD2SBDInput.class).optional()
                 .displayName("Upstream host")
                 .description("Host name or IP address of the upstream application, or localhost if not specified"),
             new SBPropertyDescriptor(n.UpStreamPort.name, SBD2SBDInput.class).optional()
                 .displayName("Upstream port")
                 .description("TCP port number of the upstream application, or 10000 if not specified"),
             new SBPropertyDescriptor(n.UpStreamContainer.name, SBD2SBDInput.class).optional()
                 .displayName("Upstream container")
                 .description("Name of the container in the upstream application that contains the stream (defaults to \"default\")"),
             new SBPropertyDescriptor(n.ReconnectInterval.name, SBD2SBDInput.class).optional()
                 .displayName("Reconnect Interval (secs)")
                 .description("The period, in seconds, to wait between reconnect attempts, or zero to disable reconnection"),
             new SBPropertyDescriptor(n.useSSL.name, SBD2SBDInput.class).optional()
                 .displayName("Use SSL")
                 .description("Whether to use SSL-based communication to upstream SBD server"),
             new EnumPropertyDescriptor(n.AuthnType.name, SBD2SBDInput.class,
                         new String[] {Common.NO_AUTHN, Common.BASIC_AUTHN, Common.CLIENT_CERT_AUTHN})
                         .optional()
                         .displayName("Authentication type")
                         .description("The type of authentication to use when connecting to upstream SBD server"),
             new SBPropertyDescriptor(n.UserName.name, SBD2SBDInput.class).optional()
                         .displayName("User name")
                         .description("The name of the user to authenticate as"),
             new SBPropertyDescriptor(n.Keystore.name, SBD2SBDInput.class).optional()
                         .displayName("Keystore file pathname")
                         .description("The path name to the keystore file"),
             new SBPropertyDescriptor(n.Password.name, SBD2SBDInput.class).optional()
                         .displayName("Password")
                         .description("User password or keystore passphrase"),

             
             /*
              * configure schema matching
              */
             new EnumPropertyDescriptor(n.SchemaMatching.name, SBD2SBDInput.class, new String[] {
                     Common.STRICTNESS_TYPES_EXACT_MATCH,
                     Common.STRICTNESS_LOOSE,
             }).optional().displayName("Schema matching").description("How to handle non-matching schemas"),

             
             /*
              * configure capture transform strategy
              */
             createCaptureTransformStrategyDescriptor(),

             
             /*
              * configure URI with explicit property
              */
             new SBPropertyDescriptor(n.ExplicitURI.name, SBD2SBDInput.class).optional()
                 .displayName("Explicit URI (Advanced)")
                 .description("Explicit StreamBase URI (overrides location and security fields)"),

             
             /*
              * configure ports, latency and logging
              */
             new SBPropertyDescriptor("EnableEventPort", SBD2SBDInput.class).optional()
                            .displayName("Enable event port")
                            .description("Enable an output port that receives connection up/down events"),
             new SBPropertyDescriptor(n.ConnectOnInit.name, SBD2SBDInput.class).optional()
                          .displayName("Connect on adapter init")
                          .description("If true, the adapter connects during start-up. Otherwise it connects when a control tuple is received on its input port."),
             new SBPropertyDescriptor(n.EnableControlPort.name, SBD2SBDInput.class).optional()
                          .displayName("Enable control port")
                          .description("Enable a control port that has CONNECT, DISCONNECT, STATUS, etc. commands"),
             new SBPropertyDescriptor(n.LowLatency.name, SBD2SBDInput.class).optional()
                          .displayName("Low Latency")
                          .description("Should we optimize for low latency rather than throughput"),
             new JavaEnumPropertyDescriptor(n.LogLevel.name, SBD2SBDInput.class,
                       Operator.LogLevel.class).optional()
                       .displayName("Log Level")
                       .description("The log level used by the adapter. " +
                                    "Operates independently of the top-level StreamBase log level value."),
             
             
             /*
              * configure stream1
              */
             new SBPropertyDescriptor(n.UpStreamStream.name, SBD2SBDInput.class)
                         .setUIHints(h1)
                         .displayName("Upstream stream")
                         .description("Name of stream in upstream application to read from"),
            
            new SBPropertyDescriptor(n.FilterExpression.name, SBD2SBDInput.class)
                         .optional().setUIHints(h1)
                         .displayName("Filtered Subscribe Expression")
                         .description("If not empty, expression used for filtered subscribe"),             

             new SBPropertyDescriptor(n.Schema.name, SBD2SBDInput.class).setUIHints(h1)
                 .displayName("Schema")
                 .description("The output schema of this adapter"),

             /*
              * configure stream2
              */
             new SBPropertyDescriptor(n.UpStreamStream1.name, SBD2SBDInput.class).optional()
                        .setUIHints(h2)
                        .displayName("Upstream stream2")
                        .description("Name of stream in upstream application to read from"),
            
            new SBPropertyDescriptor(n.FilterExpression1.name, SBD2SBDInput.class)
                        .optional()
                        .setUIHints(h2)
                        .displayName("Filtered Subscribe Expression2")
                        .description("If not empty, expression used for filtered subscribe"),

             new SBPropertyDescriptor(n.Schema1.name, SBD2SBDInput.class).optional().setUIHints(h2)
                 .displayName("Schema2")
                 .description("The output schema of this adapter"),

             /*
              * configure stream3
              */
             new SBPropertyDescriptor(n.UpStreamStream2.name, SBD2SBDInput.class)
                         .optional()
                         .setUIHints(h3)
                         .displayName("Upstream stream3")
                         .description("Name of stream in upstream application to read from"),
            
            new SBPropertyDescriptor(n.FilterExpression2.name, SBD2SBDInput.class)
                        .optional().setUIHints(h3)
                        .displayName("Filtered Subscribe Expression3")
                        .description("If not empty, expression used for filtered subscribe"),
            
             new SBPropertyDescriptor(n.Schema2.name, SBD2SBDInput.class).optional().setUIHints(h3)
                 .displayName("Schema3")
                 .description("The output schema of this adapter"),

             /*
              * configure stream4
              */
             new SBPropertyDescriptor(n.UpStreamStream3.name, SBD2SBDInput.class).optional()
                        .setUIHints(h4)
                        .displayName("Upstream stream4")
                        .description("Name of stream in upstream application to read from"),
            
            new SBPropertyDescriptor(n.FilterExpression3.name, SBD2SBDInput.class)
                        .optional().setUIHints(h4)
                        .displayName("Filtered Subscribe Expression4")
                        .description("If not empty, expression used for filtered subscribe"),

             new SBPropertyDescriptor(n.Schema3.name, SBD2SBDInput.class).optional().setUIHints(h4)
                 .displayName("Schema4")
                 .description("The output schema of this adapter"),

              /*
               * configure stream5
               */
              new SBPropertyDescriptor(n.UpStreamStream4.name, SBD2SBDInput.class).optional()
                         .setUIHints(h5)
                         .displayName("Upstream stream5")
                         .description("Name of stream in upstream application to read from"),
             
             new SBPropertyDescriptor(n.FilterExpression4.name, SBD2SBDInput.class)
                         .optional().setUIHints(h5)
                         .displayName("Filtered Subscribe Expression5")
                         .description("If not empty, expression used for filtered subscribe"),

              new SBPropertyDescriptor(n.Schema4.name, SBD2SBDInput.class).optional().setUIHints(h5)
                  .displayName("Schema5")
                  .description("The output schema of this adapter"),

              /*
               * configure stream6
               */
              new SBPropertyDescriptor(n.UpStreamStream5.name, SBD2SBDInput.class).optional()
                         .setUIHints(h6)
                         .displayName("Upstream stream6")
                         .description("Name of stream in upstream application to read from"),
             
             new SBPropertyDescriptor(n.FilterExpression5.name, SBD2SBDInput.class)
                         .optional().setUIHints(h6)
                         .displayName("Filtered Subscribe Expression6")
                         .description("If not empty, expression used for filtered subscribe"),

              new SBPropertyDescriptor(n.Schema5.name, SBD2SBDInput.class).optional().setUIHints(h6)
                  .displayName("Schema6")
                  .description("The output schema of this adapter"),

              /*
               * configure stream7
               */
              new SBPropertyDescriptor(n.UpStreamStream6.name, SBD2SBDInput.class).optional()
                         .setUIHints(h7)
                         .displayName("Upstream stream7")
                         .description("Name of stream in upstream application to read from"),
             
             new SBPropertyDescriptor(n.FilterExpression6.name, SBD2SBDInput.class)
                         .optional().setUIHints(h7)
                         .displayName("Filtered Subscribe Expression7")
                         .description("If not empty, expression used for filtered subscribe"),

              new SBPropertyDescriptor(n.Schema6.name, SBD2SBDInput.class).optional().setUIHints(h7)
                  .displayName("Schema7")
                  .description("The output schema of this adapter"),

              /*
               * configure stream8
               */
              new SBPropertyDescriptor(n.UpStreamStream7.name, SBD2SBDInput.class).optional()
                         .setUIHints(h8)
                         .displayName("Upstream stream8")
                         .description("Name of stream in upstream application to read from"),
             
             new SBPropertyDescriptor(n.FilterExpression7.name, SBD2SBDInput.class)
                         .optional().setUIHints(h8)
                         .displayName("Filtered Subscribe Expression8")
                         .description("If not empty, expression used for filtered subscribe"),

              new SBPropertyDescriptor(n.Schema7.name, SBD2SBDInput.class).optional().setUIHints(h8)
                  .displayName("Schema8")
                  .description("The output schema of this adapter"),

              /*
               * configure stream9
               */
              new SBPropertyDescriptor(n.UpStreamStream8.name, SBD2SBDInput.class).optional()
                         .setUIHints(h9)
                         .displayName("Upstream stream9")
                         .description("Name of stream in upstream application to read from"),
             
             new SBPropertyDescriptor(n.FilterExpression8.name, SBD2SBDInput.class)
                         .optional().setUIHints(h9)
                         .displayName("Filtered Subscribe Expression9")
                         .description("If not empty, expression used for filtered subscribe"),

              new SBPropertyDescriptor(n.Schema8.name, SBD2SBDInput.class).optional().setUIHints(h9)
                  .displayName("Schema9")
                  .description("The output schema of this adapter"),

               /*
                * configure stream10
                */
               new SBPropertyDescriptor(n.UpStreamStream9.name, SBD2SBDInput.class).optional()
                          .setUIHints(h10)
                          .displayName("Upstream stream10")
                          .description("Name of stream in upstream application to read from"),
              
              new SBPropertyDescriptor(n.FilterExpression9.name, SBD2SBDInput.class)
                          .optional().setUIHints(h10)
                          .displayName("Filtered Subscribe Expression10")
                          .description("If not empty, expression used for filtered subscribe"),

               new SBPropertyDescriptor(n.Schema9.name, SBD2SBDInput.class).optional().setUIHints(h10)
                   .displayName("Schema10")
                   .description("The output schema of this adapter"),                 
        };

        // The array is created inside this call. Each caller therefore receives a new array whose
        // descriptors, apart from the one the capture transform helper supplies, are newly built.
        // Defaults quoted in the description texts, such as localhost, port 10000 or the default
        // container, are wording only: this method assigns no property values. The same holds for
        // the claim that the explicit URI overrides location and security fields.
        return(description);
    }
}
