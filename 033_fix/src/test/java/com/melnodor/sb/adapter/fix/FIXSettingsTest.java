/*
 * Checks that loading an application with a badly configured FIX adapter fails with a specific
 * message. box writes a one-box application as XML text, TestApp.typecheckError loads it and
 * returns the failure text, and each assertion looks for a phrase in that text.
 */
package com.melnodor.sb.adapter.fix;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Settings the FIX adapters refuse when an application loads or starts.
 */
public class FIXSettingsTest {

	/**
	 * Adds a stream In with the string fields MsgType and Foo, plus a java box of the given class.
	 * params come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
	 * params[i + 1].
	 */
	private static String box(String javaClass, String... params) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><modify version=\"1\"><add>"
				+ "<stream name=\"In\"><schema><field name=\"MsgType\" type=\"string\"/>"
				+ "<field name=\"Foo\" type=\"string\"/></schema></stream>"
				+ "<box name=\"B\" type=\"java\">");
		// Only a class in an output package gets In wired to input port 1; input classes get no
		// input stream.
		if (javaClass.contains(".output.")) {
			b.append("<input port=\"1\" stream=\"In\"/>");
		}
		b.append("<param name=\"javaclass\" value=\"").append(javaClass).append("\"/>");
		for (int i = 0; i < params.length; i += 2) {
			b.append("<param name=\"").append(params[i]).append("\" value=\"").append(params[i + 1]).append("\"/>");
		}
		return b.append("</box></add></modify>").toString();
	}

	@Test
	public void settingsTheAdaptersRefuse() throws Exception {
		String output = "com.melnodor.sb.adapter.fix.output.LavaFXOutput";
		// With no parameters at all, the output class names the missing fixConfigFile, while the
		// input class says a configuration file must be given.
		String msg = TestApp.typecheckError(box(output));
		assertTrue(msg, msg.contains("fixConfigFile"));
		msg = TestApp.typecheckError(box("com.melnodor.sb.adapter.fix.input.LavaFXInput"));
		assertTrue(msg, msg.contains("A FIX configuration file must be given"));
		msg = TestApp.typecheckError(box(output, "fixConfigFile", "x.cfg", "fixEngine", "FIX Antenna"));
		assertTrue(msg, msg.contains("The FIX Antenna FIX engine is not installed"));
		msg = TestApp.typecheckError(box("com.melnodor.sb.adapter.fix.input.LavaFXInput", "isLinkedToAdapter", "true"));
		assertTrue(msg, msg.contains("The name of the output adapter to link to must be given"));

		// The venue exists only to supply a port for configuration text without Username and
		// Password; it is stopped in the finally block once the text is written.
		FixAcceptor venue = new FixAcceptor("trader", "s3cret", "CLIENT3");
		String noCredentials;
		try {
			noCredentials = FIXAdaptersTest.config("nocredentials.cfg", venue.clientConfig("CLIENT3", false));
		} finally {
			venue.stop();
		}
		msg = TestApp.typecheckError(box("com.melnodor.sb.adapter.fix.output.CurrenexOutput", "fixConfigFile",
				noCredentials));
		assertTrue(msg, msg.contains("needs the Username and Password settings"));
		// the input schema's Foo is no FIX field
		msg = TestApp.typecheckError(box(output, "fixConfigFile", noCredentials));
		assertTrue(msg, msg.contains("Field Foo is not a field of the FIX data dictionary"));
		// The same configuration with an application dictionary that cannot be found fails on the
		// dictionary instead.
		msg = TestApp.typecheckError(box(output, "fixConfigFile", noCredentials, "appDataDictionary", "Nowhere.xml"));
		assertTrue(msg, msg.contains("Application data dictionary Nowhere.xml not found"));
		// A configuration path that does not exist is reported by name.
		msg = TestApp.typecheckError(box(output, "fixConfigFile", "missing.cfg"));
		assertTrue(msg, msg.contains("FIX configuration file missing.cfg not found"));
	}
}
