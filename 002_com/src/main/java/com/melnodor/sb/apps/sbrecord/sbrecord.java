/*
 * Records every input stream of a StreamBase server to files from the command line. main turns the
 * options into a URI, a recording name and an output directory, checks them, connects a
 * StreamBaseClient and hands it to Record, whose run loop blocks until the recording ends. Help,
 * version, conflicting or unknown options and a missing name exit with status 0; a bad port, a bad
 * URI or a failed connection exit with status 1.
 */
package com.melnodor.sb.apps.sbrecord;

import com.melnodor.ext.gnu.getopt.Getopt;
import com.melnodor.ext.gnu.getopt.LongOpt;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.util.Msg;

import java.io.File;

/**
 * records data from SB server into CSV files
 * 
 */
public class sbrecord {
	/** Global streambase client */
	static StreamBaseClient client;

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {
		// Each long option maps to the same character as its short form, so --uri and -u, for
		// example, reach the same case below.
		final LongOpt[] longopts = new LongOpt[6];

		StreamBaseURI uri = StreamBaseURI.DEFAULT_URI;
		String name = ""; //$NON-NLS-1$
		String outdir = "." + File.separator; //$NON-NLS-1$
		// Set by the first URI or port given, so any second one of either kind is rejected.
		boolean foundup = false;

		longopts[0] = new LongOpt("version", LongOpt.NO_ARGUMENT, null, 'v'); //$NON-NLS-1$
		longopts[1] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'); //$NON-NLS-1$
		longopts[2] = new LongOpt("uri", LongOpt.REQUIRED_ARGUMENT, null, 'u'); //$NON-NLS-1$
		longopts[3] = new LongOpt("port", LongOpt.REQUIRED_ARGUMENT, null, 'p'); //$NON-NLS-1$
		longopts[4] = new LongOpt("name", LongOpt.REQUIRED_ARGUMENT, null, 'n'); //$NON-NLS-1$
		longopts[5] = new LongOpt("outdir", LongOpt.REQUIRED_ARGUMENT, null, //$NON-NLS-1$
				'o');

		// A trailing colon marks an option that takes a value, so u, p, n and o read g.getOptarg()
		// while v and h take none.
		final Getopt g = new Getopt("sbrecord", args, "vhu:p:n:o:", longopts); //$NON-NLS-1$ //$NON-NLS-2$
		// With Getopt's own messages off, an unrecognised option lands in the default case, which
		// prints the syntax.
		g.setOpterr(false); // We'll do our own error handling
		// With no arguments, parsing is skipped, so the empty-name check below prints help and
		// exits.
		if (args.length != 0) {
			try {
				int c;
				while ((c = g.getopt()) != -1) {
					switch (c) {
					case 'v':
						printVersion();
						System.exit(0);
						break;
					case 'h':
						printHelp();
						System.exit(0);
						break;
					case 2:
						if (foundup) {
							Msg
									.notice("--uri and --port parameters are mutually exclusive"); //$NON-NLS-1$
							System.exit(0);
						}
						foundup = true;
						uri = new StreamBaseURI(g.getOptarg());
						break;
					case 3:
						if (foundup) {
							Msg
									.notice("--uri and --port parameters are mutually exclusive"); //$NON-NLS-1$
							System.exit(0);
						}
						foundup = true;
						uri = new StreamBaseURI("localhost", //$NON-NLS-1$
								Integer.parseInt(g.getOptarg()));
						break;
					case 4:
						name = g.getOptarg();
						break;
					case 5:
						outdir = g.getOptarg();
						break;
					case 0:
						printVersion();
						System.exit(0);
						break;
					case 1:
						printHelp();
						System.exit(0);
						break;
					case 'u':
						if (foundup) {
							Msg
									.notice("uri (-u) and port (-p) parameters are mutually exclusive"); //$NON-NLS-1$
							System.exit(0);
						}
						foundup = true;
						uri = new StreamBaseURI(g.getOptarg());
						break;
					case 'p':
						if (foundup) {
							Msg
									.notice("uri (-u) and port (-p) parameters are mutually exclusive"); //$NON-NLS-1$
							System.exit(0);
						}
						foundup = true;
						// A port alone always targets localhost, e.g. -p 10000 connects to
						// localhost on port 10000; non-numeric text throws NumberFormatException,
						// which is caught below.
						uri = new StreamBaseURI("localhost", //$NON-NLS-1$
								Integer.parseInt(g.getOptarg()));
						break;
					case 'n':
						name = g.getOptarg();
						break;
					case 'o':
						outdir = g.getOptarg();
						break;
					default:
						Msg
								.notice("An illegal option was used.  The valid syntax is:"); //$NON-NLS-1$
						printHelp();
						System.exit(0);
					}
				}
			} catch (NumberFormatException e) {
				Msg.debug(e);
				Msg.error("Unable to parse port#: {0}", e); //$NON-NLS-1$
				System.exit(1);
			} catch (URIException e) {
				Msg.debug(e);
				Msg.error("Unable to parse URI: {0}", e); //$NON-NLS-1$
				System.exit(1);
			}
		}

		// Output paths are built by plain concatenation, so without the separator an outdir of
		// "data" and a name of "run1" would give "datarun1.sbrec" rather than a file inside data.
		if (!outdir.endsWith(File.separator)) {
			outdir += File.separator;
		}

		// A recording name is required because it prefixes every output file name.
		if ("".equals(name)) { //$NON-NLS-1$
			Msg
					.notice("The record session must be named explicitly using the --name option."); //$NON-NLS-1$
			printHelp();
			System.exit(0);
		}

		try {
			// Any StreamBaseException while connecting is reported as the server not running at
			// that URI, with exit status 1.
			client = new StreamBaseClient(uri);
		} catch (StreamBaseException e) {
			Msg.error("StreamBase server is not running on " + uri + ".  Exiting."); //$NON-NLS-1$
			System.exit(1);
		}

		try {
			// begin recording
			Record recorder = new Record(client, name, outdir);
			System.out.println("Connected to StreamBase server, ready to receive data."); //$NON-NLS-1$
			recorder.run();
		} catch (Exception e) {
			Msg.debug(e);
			Msg.error("Error starting recorder.  Exiting: {0}", e); //$NON-NLS-1$
		}
	}

	public static void printVersion() {
		// Prints the client library's version string for both -v and --version.
		System.out.println(StreamBaseClient.getVersion());
	}

	/**
	 * Prints help (command line args)
	 */
	private static void printHelp() {
		System.out.println("Usage:"); //$NON-NLS-1$
		System.out.println("    sbrecord -h"); //$NON-NLS-1$
		System.out.println("    sbrecord --help"); //$NON-NLS-1$
		System.out.println("        Display this help message and exit"); //$NON-NLS-1$
		System.out.println("    sbrecord [OPTION]..."); //$NON-NLS-1$
		System.out.println("        Start recording for all input streams"); //$NON-NLS-1$
		System.out.println(""); //$NON-NLS-1$
		System.out.println("Options:"); //$NON-NLS-1$
		System.out.println("    -u or --uri URI"); //$NON-NLS-1$
		System.out.println("        connect to server at URI (defaults to " //$NON-NLS-1$
				+ StreamBaseURI.DEFAULT_URI + ")"); //$NON-NLS-1$
		System.out.println("    -p or --port PORT"); //$NON-NLS-1$
		System.out
				.println("        connect to server at URI sb://localhost:PORT"); //$NON-NLS-1$
		System.out
				.println("    NOTE:  URI and PORT variables are mutually exclusive"); //$NON-NLS-1$
		System.out.println("    --name RECORDNAME"); //$NON-NLS-1$
		System.out
				.println("        use this name to identify record session (file)"); //$NON-NLS-1$
		System.out.println("    --outdir FILESYSTEMPATH"); //$NON-NLS-1$
		System.out
				.println("        location of recorded data, path must exist and be writeable"); //$NON-NLS-1$
		System.out
				.println("        optional parameter, defaults to current working directory"); //$NON-NLS-1$
		System.out.println("    --version"); //$NON-NLS-1$
		System.out.println("        print version information and exit"); //$NON-NLS-1$
	}
}
