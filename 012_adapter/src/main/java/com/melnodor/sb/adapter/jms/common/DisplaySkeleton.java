/*
 * Prints a sample configuration file for the reader or writer adapter to standard output. The
 * single argument picks the resource path, a missing or unknown argument prints usage to standard
 * error, and the resource is loaded from the classpath and copied line by line.
 */
package com.melnodor.sb.adapter.jms.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Output an example/skeleton property file for this adapter
 *
 */
public class DisplaySkeleton {

	public static void main(String[] args) {

		if (args.length < 1) {
			// no args
			System.err.println("\nInvalid number of arguments\n");
			usage();
			return;
		}
		String resourceLocation = null;
		// The match ignores case, so "Reader" and "READER" pick the same file.
		if (args[0].equalsIgnoreCase("reader")) {
			resourceLocation = "config/reader/skeleton.sbconf";
		} else if (args[0].equalsIgnoreCase("writer")) {
			resourceLocation = "config/writer/skeleton.sbconf";
		} else {
			// arg specified but it was invalid
			System.err.println("\nInvalid argument: '" + args[0] + "'\n");
			usage();
			return;
		}

		// The resource is looked up through the class loader, which returns null when the path is
		// absent from the classpath; that case is handled just below.
		InputStream inputStream = DisplaySkeleton.class.getClassLoader().getResourceAsStream(resourceLocation);
		if (inputStream == null) {
			System.err.println("Unable to locate skeleton configuration file '" + resourceLocation + "'");
			return;
		}
		final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String line = null;
		try {
			// Copies the file to standard output one line at a time until readLine returns null at
			// end of stream.
			while ( (line = bufferedReader.readLine()) != null) {
				System.out.println(line);
			}
		} catch (IOException e) {
			System.err.println("Error reading internal skeleton file");
			return;
		}
		return;
	}

	private static void usage() {
		System.err.println("Usage: java -jar jmsadapter.jar {reader|writer}\n");
		System.err.println("  reader -- print to stdout a sample config file for the JMS Reader Adapter");
		System.err.println("  writer -- print to stdout a sample config file for the JMS Writer Adapter");
		System.err.println("\n");
	}
}
