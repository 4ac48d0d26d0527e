/*
 * Describes the configurable properties of SBD2SBDOutput as a list of property descriptors, each
 * naming a property of that class. Property names come from SharedPropertyNames.SBD2SBDOutput,
 * except the event port flag, which uses a literal name. Each property is marked optional except
 * the downstream stream name, and the capture transform strategy descriptor, which comes from an
 * inherited helper. Two properties accept only a fixed set of strings taken from Common constants,
 * and the log level takes values of Operator.LogLevel.
 */
package com.melnodor.sb.adapter.sbd2sbdoutput;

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
 * Supplies the whole property list through getPropertyDescriptorsChecked, which may throw
 * IntrospectionException while building descriptors.
 */
public class SBD2SBDOutputBeanInfo extends SBSimpleBeanInfo {
    /**
     * Builds a new descriptor array on every call, so no state is kept between calls.
     */
    public SBPropertyDescriptor[]
            getPropertyDescriptorsChecked() throws IntrospectionException {
        // The same names object supplies the downstream port property name that the adapter's
        // typecheck uses in its range error.
        SharedPropertyNames.SBD2SBDOutput names = 
        	new SharedPropertyNames.SBD2SBDOutput();
        // Authentication type is limited to the no-auth, basic and client-certificate constants,
        // and schema matching to exact-match and loose. The maximum enqueue buffer size entry is
        // marked deprecated and has no display name or description. The additional streams list is
        // placed on its own Additional Streams tab.
        SBPropertyDescriptor p[] = {
                new SBPropertyDescriptor(names.DownStreamHost.name,
                        SBD2SBDOutput.class)
                        .optional()
                        .displayName("Downstream host")
                        .description(
                            "Host name or IP address of the downstream application, or localhost if not specified"),
                new SBPropertyDescriptor(names.DownStreamPort.name,
                        SBD2SBDOutput.class)
                        .optional()
                        .displayName("Downstream port")
                        .description(
                            "TCP port number of the downstream application, or 10000 if not specified"),
                new SBPropertyDescriptor(names.DownStreamStream.name,
                        SBD2SBDOutput.class)
                        .displayName("Downstream stream")
                       .description(
                            "Name of stream in downstream application to write to"),
                new SBPropertyDescriptor(names.DownStreamContainer.name,
                        SBD2SBDOutput.class)
                        .optional()
                        .displayName("Downstream container")
                        .description(
                            "Name of the container in the downstream application that contains the stream (defaults to \"default\")"),
                new SBPropertyDescriptor(names.ReconnectInterval.name,
                        SBD2SBDOutput.class)
                        .optional()
                        .displayName("Reconnect interval (secs)")
                        .description(
                            "The period, in seconds, to wait between reconnect attempts, or zero to disable reconnection"),
                new SBPropertyDescriptor(names.EnqueueBufferSize.name, SBD2SBDOutput.class)
						.optional()
                		.displayName("Enqueue buffer size (tuples)")
                		.description("The number of tuples to enqueue before tuples are sent to downstream sbd"),
                new SBPropertyDescriptor(names.MaxEnqueueBufferSize.name, SBD2SBDOutput.class)
						.optional()
                		.deprecated(),
                new SBPropertyDescriptor(names.EnqueueFlushInterval.name, SBD2SBDOutput.class)
				        .optional()
				        .displayName("Enqueue flush interval (msecs)")
                		.description("The flush interval of the enqueue buffer in milliseconds"),
                new SBPropertyDescriptor(names.useSSL.name, SBD2SBDOutput.class)
                		.optional()
		  				.displayName("Use SSL")
		  				.description(
  		          		  "Whether to use SSL-based communication to downstream SBD server"),
  		          new EnumPropertyDescriptor(
  		        		  names.AuthnType.name, SBD2SBDOutput.class, 
  		          	      new String[]{Common.NO_AUTHN, Common.BASIC_AUTHN, Common.CLIENT_CERT_AUTHN}).optional()
  		          		.displayName("Authentication type")
  		          		.description(
  		          			"The type of authentication to use when connecting to downstream SBD server"),
  		          new SBPropertyDescriptor(names.UserName.name, SBD2SBDOutput.class)
  		          		.optional()
		  				.displayName("User name")
		  				.description(
  		          		  "The name of the user to authenticate as"),
  		          new SBPropertyDescriptor(names.Keystore.name, SBD2SBDOutput.class)
  		          		.optional()
		  				.displayName("Keystore file pathname")
		  				.description("The path name to the keystore file"),
  		          new SBPropertyDescriptor(names.Password.name, SBD2SBDOutput.class)
  		          		.optional()
		  				.displayName("Password")
		  				.description("User password or keystore passphrase"),
  		          new EnumPropertyDescriptor(
  		        		  names.SchemaMatching.name, SBD2SBDOutput.class,
	          	      	  new String[]{Common.STRICTNESS_TYPES_EXACT_MATCH, Common.STRICTNESS_LOOSE}).optional()
	          	      	  	.displayName("Schema matching")
	          	      	  	.description(
	          	      	  	  "How to handle non-matching schemas"),
                createCaptureTransformStrategyDescriptor(),
  		          new SBPropertyDescriptor(names.ExplicitURI.name, SBD2SBDOutput.class)
  		          		.optional()
		  				.displayName("Explicit URI (Advanced)")
		  				.description(
  		          		  "Explicit StreamBase URI (overrides location and security fields)"),
  		          new SBPropertyDescriptor("EnableEventPort", SBD2SBDOutput.class)
		  				.optional()
		  				.displayName("Enable event port")
		  				.description("Enable an output port that receives connection up/down events"),
		  		  new SBPropertyDescriptor(names.ConnectOnInit.name, SBD2SBDOutput.class)
		  				.optional()
		  				.displayName("Connect on adapter init")
		  				.description("If true, the adapter connects during start-up. Otherwise it connects when a control tuple is received on its input port."),
		  		  new SBPropertyDescriptor(names.EnableControlPort.name, SBD2SBDOutput.class)
		  				.optional()
		  				.displayName("Enable control port")
		  				.description("Enable a control port that has CONNECT, DISCONNECT, STATUS, etc. commands"),
                  new SBPropertyDescriptor(names.LowLatency.name, SBD2SBDOutput.class)
                        .optional()
                        .displayName("Low Latency")
                        .description("Should we optimize for low latency rather than throughput"),
                    new JavaEnumPropertyDescriptor(names.LogLevel.name, SBD2SBDOutput.class, Operator.LogLevel.class).optional()
                        .displayName("Log Level")
                        .description("The log level used by the adapter. Operates independently of the top-level StreamBase" +
                        		" log level value."),

  		          new SBPropertyDescriptor(names.AdditionalDownStreamStreams.name, SBD2SBDOutput.class)
                        .optional()
                        .setUIHints(UIHints.create().setTab("Additional Streams"))
                        .displayName("Additional Downstream streams")
                        .description(
                            "List of additional streams in downstream application to write to")
        };
        // The literal EnableEventPort name matches isEnableEventPort and setEnableEventPort on the
        // adapter, while the other names rely on SharedPropertyNames values matching the adapter's
        // accessors.
        return p;
    }
}
