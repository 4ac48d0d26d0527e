/*
 * Builds a per-operator time profile from statistics rows and prints the operators ordered by
 * their share of total time, as CSV or HTML. The rows come either live, by subscribing to a
 * server's statistics stream, or from a comma-separated file. main parses the options, creates the
 * formatter and a FlatProfile, registers a shutdown hook that prints the final report, and then
 * runs accumulateStats or readStats. Both readers update the shared stats map through getOpStat. A
 * daemon PrintThread can print snapshots of that map at a fixed interval, while only the final
 * print closes the output.
 */
package com.melnodor.sb.apps;

import com.melnodor.ext.gnu.getopt.Getopt;
import com.melnodor.ext.gnu.getopt.LongOpt;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.util.Msg;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlatProfile {

	private static final String CYCLE = "cycle";
	private static final String WHAT = "what";
	private static final String NAME = "name";
	private static final String INDEX = "index";
	private static final String VALUE = "value";
	private static final String STATUS = "status";
	private static final String TIME = "time";
	/**
	 * The "what" values below choose which OpStat field a row updates; rows with any other value
	 * are ignored.
	 */
	private static final String STATS_STREAM = "system.statv2";
	private static final String TOTAL_PROFILE_MS = "btph";
	private static final String OP_PROFILE_MS = "bprh";
	private static final String OP_SIZE = "size";
	
	/**
	 * Keyed by operator name; every access synchronizes on this map because the reading thread and
	 * PrintThread both use it.
	 */
	private Map<String, OpStat> stats = new HashMap<String, OpStat>();
	private OutputFormat output;

	private FlatProfile(OutputFormat of, long sleepTime) {
		output = of;
		// sleepTime is in milliseconds; zero or negative means only the shutdown hook prints.
		if (sleepTime > 0) {
			PrintThread pt = new PrintThread(sleepTime);
			pt.start();
		}
	}

	/**
	 * Dequeues batches until dequeue returns null. Each repeated value for an operator replaces
	 * the earlier one, because the setters overwrite rather than add.
	 */
	private void accumulateStats(StreamBaseURI uri) throws StreamBaseException {
		StreamBaseClient client = null;
		try {
			client = new StreamBaseClient(uri);
			client.subscribe(STATS_STREAM);
			DequeueResult dr;

			while ((dr = client.dequeue()) != null) {
				for (Tuple t : dr) {
					// Rows missing any of the three fields carry nothing to record.
					if (t.isNull(WHAT) || t.isNull(NAME) || t.isNull(VALUE))
						continue;
					String what = t.getString(WHAT);
					String name = t.getString(NAME);
					long val = t.getLong(VALUE);
					if (TOTAL_PROFILE_MS.equals(what))
						getOpStat(name).setTotalTime(val);
					else if (OP_PROFILE_MS.equals(what))
						getOpStat(name).setOpTime(val);
					else if (OP_SIZE.equals(what)) 
						getOpStat(name).setSize(val);
				}
			}
		} finally {
			// A failure while closing is swallowed so it cannot hide an exception thrown by the
			// dequeue loop.
			if (client != null)
				try {
					client.close();
				} catch (StreamBaseException e) {
				}
		}
	}

	/**
	 * Each line needs at least five fields: field 1 is the kind, field 2 the operator name and
	 * field 4 the value. For example, "a,size,filter1,b,42" sets filter1's size to 42. A value
	 * that is not a number throws NumberFormatException to the caller, and an IOException is
	 * logged, leaving whatever was read so far.
	 */
	private void readStats(String fileName) {
		BufferedReader in = null;

		try {
			in = new BufferedReader(new FileReader(fileName));
			String line;
			while((line = in.readLine()) != null) {
			    String[] fields = line.split(",");
			    if (fields.length < 5) {
			        continue;
			    }
			    String what = fields[1];
			    String name = fields[2];
			    String sval = fields[4];
			    
			    // split never yields null, so this skips an empty value or the literal text null.
			    if (sval == null || sval.length() == 0 || "null".equalsIgnoreCase(sval)) {
			        continue;
			    }
			    
			    if (TOTAL_PROFILE_MS.equals(what))
			        getOpStat(name).setTotalTime(Long.parseLong(sval));
			    else if (OP_PROFILE_MS.equals(what))
			        getOpStat(name).setOpTime(Long.parseLong(sval));
			    else if (OP_SIZE.equals(what)) 
			        getOpStat(name).setSize(Long.parseLong(sval));
			}
			
		} catch (IOException e) {
			Msg.error(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Passes the live map itself, which the overload recognises by identity as the final print and
	 * so closes the output.
	 */
	private void printStats() throws IOException {
		printStats(stats);
	}
	
	/**
	 * Because rows are ordered by percentage rather than by operator time, the first row with no
	 * operator time ends the table.
	 */
	private void printStats(Map<String, OpStat> operatorStats) throws IOException {
		Comparator<OpStat> cmpPercent = new Comparator<OpStat>() {
			public int compare(OpStat o1, OpStat o2) {
				return Double.compare(o2.getPercentTime(), o1.getPercentTime());
			}
		};
		try {
			List<OpStat> statList = new ArrayList<OpStat>();
			statList.addAll(operatorStats.values());
			Collections.sort(statList, cmpPercent);
			output.printHeaders(OpStat.getColumnNames());
			for (OpStat s : statList) {
				if (s.getOpTime() <= 0) break;
				output.printRow(s.getColumns());
			}
			output.printFooter();
		} finally {
			// Closes the output after the final print, even if printing fails. Standard output is
			// never closed.
			if (operatorStats == stats)
				output.close();
		}
	}

	/**
	 * Creates the entry on first sight of a name, so the kinds of value for one operator may
	 * arrive in any order.
	 */
	private OpStat getOpStat(String name) {
		synchronized (stats) {
			OpStat s = stats.get(name);
			if (s == null) {
				s = new OpStat(name);
				stats.put(name, s);
			}
			return s;
		}
	}

	/**
	 * Copies each entry so the printer can sort and format stable values while the reader keeps
	 * updating the originals.
	 */
	private Map<String, OpStat> cloneStats() {
		synchronized (stats) {
			Map<String, OpStat> copy = new HashMap<String, OpStat>();
			for (OpStat s : stats.values())
				copy.put(s.getName(), s.Clone());
			return copy;
		}
	}

	/**
	 * size stays -1 until a size row arrives, and getColumns then shows N/A.
	 */
	static class OpStat implements Cloneable {
		long opTime;
		long totalTime;
		long size = -1;
		String name;

		OpStat(String name) {
			this.name = name;
		}

		public String toString() {
			return Msg.format("{0}: {1}, {2}, {3}. {4}", name,
					getPercentTime(), opTime, totalTime, size);
		}

		/**
		 * The percentage keeps up to two decimals; opTime 250 with totalTime 1000 gives "25", and
		 * 1 of 3 gives "33.33".
		 */
		public String[] getColumns() {
			return new String[] {
					name,
					MessageFormat.format("{0,number,###.##}", getPercentTime()),
					MessageFormat.format("{0,number,###,###,###}", opTime),
					(size >= 0? MessageFormat.format("{0,number,###,###,###}", size) : "N/A")
			};
		}

		public static String[] getColumnNames() {
			return new String [] {
					"Operator Name",
					"Percent Time",
					"Operator Time (ms)",
					"Operator Size"
			};
		}

		public OpStat Clone() {
			try {
				return (OpStat) clone();
			} catch (CloneNotSupportedException e) {
				Msg.error(e);
				return null;
			}
		}

		/**
		 * Identity is the name alone, which matches the map key.
		 */
		public boolean equals(Object obj) {
			if (!(obj instanceof OpStat))
				return false;
			OpStat that = (OpStat) obj;
			return this.name.equals(that.name);
		}
		
		public int hashCode() {
			return this.name.hashCode();
		}

		/**
		 * opTime 30 and totalTime 120 give 25.0. A zero total returns 0 instead of dividing.
		 */
		public double getPercentTime() {
		    if (totalTime == 0) return 0.0;
		    
			return ((double) opTime / (double) totalTime) * 100;
		}

		public long getOpTime() {
			return opTime;
		}

		public void setOpTime(long opTime) {
			this.opTime = opTime;
		}

		public long getTotalTime() {
			return totalTime;
		}

		public void setTotalTime(long totalTime) {
			this.totalTime = totalTime;
		}
		
		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	interface OutputFormat {
		void printHeaders(String[] columnNames) throws IOException;
		void printRow(String[] columns) throws IOException;
		void printFooter() throws IOException;
		void close();
	}

	/**
	 * -F is matched against these lowercase constant names. Each constant holds its own output
	 * stream, which starts as standard output.
	 */
	enum Format {
		csv(CSVOutput.class),
		html(HTMLOutput.class);

		private PrintStream out = System.out;
		private Class<? extends OutputFormat> formatClass;

		Format(Class<? extends OutputFormat> fc) {
			formatClass = fc;
		}
		
		/**
		 * Needs a public constructor taking a PrintStream, which both formatter classes declare.
		 */
		public OutputFormat makeFormatter() throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		    return formatClass.getConstructor(PrintStream.class).newInstance(out);
		}
		
		public void setOutput(PrintStream ps) {
			out = ps;
		}
	}

	/**
	 * Prints no headers or footer, only one line per operator with ", " between columns.
	 */
	static class CSVOutput implements OutputFormat {
		PrintStream out;

		public CSVOutput(PrintStream ps) {
			out = ps;
		}

		public void printHeaders(String[] columnNames) throws IOException {
		}

		public void printRow(String[] columns) throws IOException {
			boolean firstColumn = true;
			for (String s : columns) {
				if (!firstColumn)
					out.print(", ");
				firstColumn = false;
				out.print(s);
			}
			out.println();
		}

		public void printFooter() throws IOException {
		}

		/**
		 * Standard output is left open so later writes to the console still work.
		 */
		public void close() {
			if (out != null && out != System.out)
				out.close();
		}
	}

	static class HTMLOutput implements OutputFormat {
		PrintStream out;

		public HTMLOutput(PrintStream ps) {
			out = ps;
		}

		/**
		 * Writes the page start and a header row of th cells taken from OpStat.getColumnNames();
		 * the footer closes the table and page.
		 */
		public void printHeaders(String[] columnNames) throws IOException {
			out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
			out.println("<html> <head>");
			out.println("<title>SBD Operator Profile</title>");
			out.println("<h1>SBD Operator Profile</h1>");
			out.println("<p>" + new Date() + "</p>");

			out.println("</head>");
			out.println("<body>");
			out.println("<table border=\"1\" cellpadding=\"5\" cellspacing=\"2\">");
			printRow(OpStat.getColumnNames(), "th");
		}

		public void printFooter() throws IOException {
			out.println("</table>");
			out.println("<hr>");
			out.println("</body> </html>");
		}

		public void printRow(String[] columns) throws IOException {
			printRow(columns, "td");
		}
		
		public void printRow(String[] columns, String colTag) throws IOException {
			out.println("  <tr align=\"right\">");
			for (String c : columns)
				out.print("<" + colTag + ">" + c + "</" + colTag + ">");
			out.println();
			out.println("  </tr>");
		}

		public void close() {
			if (out != null && out != System.out)
				out.close();
		}
	}

	/**
	 * A daemon thread, so it never keeps the JVM alive. It sleeps and then prints a snapshot,
	 * forever; an interrupt only cuts the wait short.
	 */
	class PrintThread extends Thread {
		long sleepTime;
		PrintThread(long st) {
			sleepTime = st;
			setDaemon(true);
		}
		
		public void run() {
			while (true) {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {}
				try {
					printStats(cloneStats());
				} catch (IOException e) {
					Msg.error(e);
				}
			}
		}
	}

	/**
	 * Exits with status 1 in every case, including an explicit -h.
	 */
	private static void help() {
		System.out.println("Usage: sbprofile [-u sburi | -p port | -s file] [-F csv|html] [-i Nsec] [-o outfile]\n" +
				"    -u sburi                      StreamBase URI\n" + 
				"    -p port                       Equivalent to '-u sb://localhost:<port>/'\n" +
				"    -s statfile                   input stats filename\n" + 
				"Exactly one of -u, -p, and -s options must be present.\n" +
				"    -F or --format csv or html    Output format, csv is the default\n" +
				"    -o or --outfile filename      Filename to send output to (default is stdout)\n" +
				"    -i Nseconds                   Print profile output every Nseconds, otherwise print\n" +
				"                                  on program exit.\n" +
				"    -h or --help");
		System.exit(1);
	}

	public static void main(String[] args) {
		LongOpt[] longoptions = new LongOpt[] {
				new LongOpt("format", LongOpt.REQUIRED_ARGUMENT, null, 'F'),
				new LongOpt("outfile", LongOpt.REQUIRED_ARGUMENT, null, 'o'),
				new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
		};
		// A letter followed by a colon takes an argument.
		Getopt g = new Getopt("sbprofile", args, "u:s:F:o:p:hi:", longoptions);
		int c;

		StreamBaseURI uri = null;
		String statFileName = null;
		Format format = Format.csv;
		long sleepTime = -1;
		while ((c = g.getopt()) != -1) {
			switch (c) {
			case 'u':
				try {
					uri = new StreamBaseURI(g.getOptarg());
				} catch (URIException e) {
					Msg.error("Invalid uri: {0}", g.getOptarg());
					help();
				}
				break;
			case 's':
				statFileName = g.getOptarg();
				break;
			case 'p':
				try {
					int port = Integer.parseInt(g.getOptarg());
					uri = new StreamBaseURI("localhost", port);
				} catch (NumberFormatException e) {
					Msg.error(Msg.format("Bad port number: {0}", g.getOptarg()));
					help();
				}
				break;
			case 'F':
				String fmt = g.getOptarg();
				try {
				    format = Format.valueOf(fmt);
				} catch (IllegalArgumentException e) {
					Msg.error(Msg.format("Unknown format {0}, only csv and html are valid formats", fmt));
					help();
				}
				break;
			case 'o':
				try {
					// The stream is set on whichever format was chosen so far. With "-o f -F
					// html", the file goes to the csv constant and the HTML is printed to standard
					// output.
					format.setOutput(new PrintStream(g.getOptarg()));
				} catch (FileNotFoundException e) {
					// If the file cannot be opened, the error is logged and output stays on
					// standard output.
					Msg.error(e);
				}
				break;
			case 'h':
				help();
				break;
			case 'i':
				// Seconds become milliseconds: -i 5 gives 5000.
				sleepTime = Long.parseLong(g.getOptarg()) * 1000;
				break;
			default:
				Msg.error(Msg.format("Unrecognized option {0}", g.getOptarg()));
				help();
			}
		}

		try {
			FlatProfile prof = new FlatProfile(format.makeFormatter(), sleepTime);

			final FlatProfile p = prof;
			// Registered before reading starts, so stopping a live subscription with an interrupt
			// still prints the report. Because this comes before the checks below, exiting through
			// help() also runs the hook and prints a report with no rows.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						p.printStats();
					} catch (IOException e) {
						Msg.error(e);
					}
				}
			});

			if (uri != null && statFileName != null) {
				Msg.error("The -s option cannot be used with -u or -p");
				help();
			}

			// With no source given, the default server is used.
			if (uri == null && statFileName == null) {
				uri = StreamBaseURI.DEFAULT_URI;
			}

			if (uri != null) {
				prof.accumulateStats(uri);
			} else if (statFileName != null) {
				prof.readStats(statFileName);
			} else {
				Msg.error("Either \"-u uri\", or \"-s statFileName\" must be on the command line");
				help();
			}
		} catch (Exception e) {
			// Errors from reflective construction arrive wrapped, so the wrapped cause's message
			// is shown when there is one.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			System.out.println(cause.getMessage());
			Msg.debug(e);
			System.exit(1);
		}
	}
}
