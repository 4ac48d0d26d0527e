/*
 * Generates the Java source of a Swing client program for a StreamBase server, writes it to a file
 * and can optionally compile and run it. The main method turns options and stream arguments into
 * presentation items; with no stream arguments it picks output streams listed by the server. Each
 * item gets a generator that reads its stream's schema through the shared client and fills
 * placeholders in resource-bundle templates. The generate method concatenates template sections in
 * a fixed order. All variable names come from one shared set, so names stay distinct across
 * generators.
 */
package com.melnodor.sb.clientgen;

import com.melnodor.ext.gnu.getopt.Getopt;
import com.melnodor.ext.gnu.getopt.LongOpt;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * Creates a program that subscribes to one or more streams in a
 * StreamBase server and displays the results in a table or as a
 * simple value.
 */
public class JavaClientGenerator {
	/**
	 * Instances of this class display an attribute of the most
	 * recent tuple on a StreamBase stream.
	 */
	class SimpleGenerator extends Generator {
		/**
		 * Camel-case widget variable built from stream and field; for example, stream Quotes with
		 * field last_price gives quotesLastPrice, or quotesLastPrice2 if that name is already
		 * taken.
		 */
		private final String widgetVar;

		SimpleGenerator(SimplePresentationItem item) throws StreamBaseException {
			super(item);
			widgetVar = makeVariable(item.getStream() + "_" + item.getField());
			schema.getField(item.getField()); // throws exception if not present
		}

		private SimplePresentationItem item() {
			return (SimplePresentationItem) item;
		}

		@Override
		protected String subst(String string) {
			string = super.subst(string);
			// Runs after the base substitution, so the stream placeholder is already replaced
			// before the field name and widget variable are filled in.
			string = string.replaceAll("ITEM_NAME", item().getField());
			string = string.replaceAll("itemsInputStream1ItemName", widgetVar);
			return string;
		}

		@Override
		String generateCreateComponents() {
			return subst(getTemplateString("createSimple"));
		}

		@Override
		String generateFieldsDecl() {
			return subst(getTemplateString("simpleField"));
		}

		@Override
		String generateHandleResult() {
			return subst(getTemplateString("handleSimple"));
		}
	}

	/**
	 * Instances of this class show all the tuples from a particular
	 * stream in a table.
	 */
	class TableGenerator extends Generator {

		private final String tableVar;
		private final String modelVar;
		protected final String fieldsVar;

		/**
		 * The prefix only shapes the variable names. With an empty prefix, "Quotes__Table" splits
		 * on the underscore run into Quotes and Table, giving quotesTable and QUOTES_FIELDS; the
		 * prefix "BY_symbol" gives quotesBySymbolTable.
		 */
		protected TableGenerator(TablePresentationItem item, String prefix) throws StreamBaseException {
			super(item);
			tableVar = makeVariable(item.getStream() + "_" + prefix + "_Table");
			modelVar = makeVariable(item.getStream() + "_" + prefix + "_Model");
			fieldsVar = makeStaticVariable(item.getStream() + "_" + prefix + "_FIELDS");
		}

		TableGenerator(TablePresentationItem item) throws StreamBaseException {
			this(item, "");
		}

		/**
		 * Emits one checkNull(tuple.getField("name")), line per schema field, indented 32 spaces,
		 * in schema order. It ends with a newline and 28 spaces so the template's closing token
		 * lines up. An empty schema yields only that last newline and indent.
		 */
		private String generateFieldValueRefs() {
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < schema.getFieldCount(); ++i) {
				out.append("\n" + spaces(32) + "checkNull(tuple.getField(\"" + schema.getField(i).getName() + "\")),");
			}
			out.append("\n" + spaces(28));
			return out.toString();
		}

		@Override
		protected String subst(String string) {
			string = super.subst(string);
			string = string.replaceAll("ItemsInputStream\\d", item.getStream());
			// The numbered table, model and field-list placeholders all map to this generator's
			// own unique names. This lets several tables share one template without their
			// variables clashing.
			string = string.replaceAll("itemsInputStream\\dTable", tableVar);
			string = string.replaceAll("itemsInputStream\\dModel", modelVar);
			string = string.replaceAll("ITEMS_INPUT_STREAM\\d_TABLE_FIELDS", fieldsVar);
			// The marker comments in the template are replaced with the per-field value
			// expressions and the quoted name list built from the schema.
			string = string.replaceAll("/\\* fieldValues \\*/", generateFieldValueRefs());
			string = string.replaceAll("/\\* fieldNames \\*/", generateFieldNames());
			string = string.replaceAll("itemsInputStream\\dByItemNameTable", tableVar);
			string = string.replaceAll("itemsInputStream\\dByItemNameModel", modelVar);
			return string;
		}

		@Override
		String generateCreateComponents() {
			return subst(getTemplateString("createTable"));
		}

		/**
		 * Builds a comma-separated list of quoted field names; for example, fields a and b give
		 * "a", "b". It returns an empty string for a schema with no fields.
		 */
		String generateFieldNames() {
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < schema.getFieldCount(); ++i) {
				if (i != 0)
					out.append(", ");
				out.append("\"" + schema.getField(i).getName() + "\"");
			}
			return out.toString();
		}

		@Override
		String generateFieldsDecl() {
			return subst(getTemplateString("tableField"));
		}

		@Override
		String generateHandleResult() {
			return subst(getTemplateString("handleTable"));
		}
	}

	/**
	 * Instances of this class show all the tuples from a particular
	 * stream in a table, keyed by a particular field.
	 */
	class PinnedTableGenerator extends TableGenerator {
		PinnedTableGenerator(PinnedTablePresentationItem item) throws StreamBaseException {
			// The key field becomes part of the variable names, so a pinned table and a plain
			// table on the same stream get different names.
			super(item, "BY_" + item.getField());
			schema.getField(item.getField()); // throws exception if not present
		}

		private PinnedTablePresentationItem item() {
			return (PinnedTablePresentationItem) item;
		}

		@Override
		protected String subst(String string) {
			// ITEM_NAME is replaced last, after all table substitutions, with the key field name.
			return super.subst(string).replaceAll("ITEM_NAME", item().getField());
		}

		@Override
		String generateCreateComponents() {
			return subst(getTemplateString("createPinnedTable"));
		}

		@Override
		String generateFieldsDecl() {
			return subst(getTemplateString("pinnedTableField"));
		}

		@Override
		String generateHandleResult() {
			return subst(getTemplateString("handlePinnedTable"));
		}
	}

	/**
	 * Base for the per-item code producers. Construction fetches the stream's schema through the
	 * outer class's client, so that client must still be open. The three abstract methods each
	 * return the fragment for one section of the output, and generate calls them in a fixed order.
	 */
	abstract class Generator {
		protected final PresentationItem item;
		protected final Schema schema;

		Generator(PresentationItem item) throws StreamBaseException {
			this.item = item;
			schema = client.getSchemaForStream(item.getStream());
		}

		abstract String generateCreateComponents();

		abstract String generateFieldsDecl();

		abstract String generateHandleResult();

		// Replaces all occurrences of ItemsInputStreamN with the item's
		// stream name in a string
		protected String subst(String string) {
			return string.replaceAll("ItemsInputStream\\d", item.getStream());
		}
	}

	/**
	 * Shows all the tuples from a stream in a table.
	 */
	static class TablePresentationItem extends PresentationItem {
		TablePresentationItem(String stream) {
			super(stream);
		}
	}

	/**
	 * Loaded once when the class is initialised; asking for a key the bundle lacks throws
	 * MissingResourceException.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.melnodor.sb.clientgen.template");
	/**
	 * Holds 64 spaces so that spaces(n) can return a prefix; any n above 64 throws
	 * StringIndexOutOfBoundsException.
	 */
	private static final String SPACES;
	static {
		StringBuilder spaces = new StringBuilder();
		for (int i = 0; i < 64; ++i)
			spaces.append(' ');
		SPACES = spaces.toString();
	}

	/**
	 * Caps only the streams chosen automatically when no stream arguments are given.
	 */
	private static final int MAX_OUTPUT_STREAMS = 5;

	/**
	 * Exit the program by returning to the command line prompt when
	 * there are no open data browser windows.
	 */
	static int openWindows = 0;

	public static void main(String[] args) {
		try {
			// Long-only options use codes from 65536 upward, beyond the char range, so they cannot
			// collide with the short option letters.
			LongOpt[] longopts = { new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h'),
					new LongOpt("package", LongOpt.REQUIRED_ARGUMENT, null, 65536),
					new LongOpt("class", LongOpt.REQUIRED_ARGUMENT, null, 65537),
					new LongOpt("version", LongOpt.NO_ARGUMENT, null, 65539),
					new LongOpt("run", LongOpt.NO_ARGUMENT, null, 65538), };

			String pkg = null;
			String clazz = "Client";
			// Default connection from the environment. A later -p or -u replaces it, and the last
			// one given wins.
			StreamBaseURI uri = StreamBaseURI.fromEnvironment();
			File sourceRoot = null;
			boolean run = false;

			Getopt g = new Getopt(JavaClientGenerator.class.getName(), args, "hp:u:d:", longopts);
			int c;
			while ((c = g.getopt()) != -1) {
				switch (c) {
				case 'p':
					// -p always targets localhost with the "default" container part. A non-numeric
					// port throws NumberFormatException, which the general catch reports before
					// exiting with status 1.
					uri = new StreamBaseURI("localhost", "default", Integer.parseInt(g.getOptarg()));
					break;
				case 'u':
					uri = new StreamBaseURI(g.getOptarg());
					break;
				case 'd':
					sourceRoot = new File(g.getOptarg());
					break;
				case 'h':
					usage(0);
					break;
				case 65536:
					pkg = g.getOptarg();
					break;
				case 65537:
					clazz = g.getOptarg();
					break;
				case 65538:
					run = true;
					break;
				case 65539:
					System.out.println(StreamBaseClient.getVersion());
					System.exit(0);
				default:
					usage(1);
					break;
				}
			}
			// getOptind is the index of the first non-option argument; everything from there on is
			// treated as a stream specification.
			String[] newArgs = new String[args.length - g.getOptind()];
			System.arraycopy(args, g.getOptind(), newArgs, 0, args.length - g.getOptind());
			args = newArgs;

			if (args.length == 0) {
				StreamBaseClient client = new StreamBaseClient(uri);
				String[] outputStreams;
				// The listing connection is closed even when listing fails.
				try {
					outputStreams = client.listEntities(EntityType.OUTPUT_STREAMS);
				} finally {
					client.close();
				}
				// Sorting case-insensitively makes the automatic choice the alphabetically first
				// non-system streams.
				Arrays.sort(outputStreams, String.CASE_INSENSITIVE_ORDER);
				ArrayList<String> streams = new ArrayList<String>();

				// System entities are skipped without counting toward the cap, so up to five user
				// streams are still collected.
				for (int i = 0; i < outputStreams.length && streams.size() < MAX_OUTPUT_STREAMS; ++i) {
					if (!Util.isSystemEntity(outputStreams[i])) {
						
						Msg.debug("generating stream: {0} ", outputStreams[i]);
						
						Path p = new Path(outputStreams[i]);
						// Multi-component paths are added without their first component;
						// single-component names are kept as listed.
						if (p.isSingleComponent()){
							streams.add(outputStreams[i]);
						} else {
							streams.add(p.getAllButFirstComponent().toString());
						}	
					}
				}
				if (streams.isEmpty()) {
					Msg.error("No output streams available");
					System.exit(1);
				}
				args = streams.toArray(new String[0]);
			}

			PresentationItem[] items = new PresentationItem[args.length];
			// Accepts an optional "prefix:" and a name, then optionally @key or .field. For
			// example, "Quotes@symbol" gives a pinned table keyed on symbol, "Quotes.last" gives a
			// simple value, and "app:Quotes" gives a plain table.
			final Pattern ARGUMENT_PATTERN = Pattern.compile("((?:\\w+:)?\\w+)(?:@(\\w+)|\\.(\\w+))?");
			for (int i = 0; i < args.length; ++i) {
				Matcher matcher = ARGUMENT_PATTERN.matcher(args[i]);
				// usage exits the program, so a non-matching argument never reaches the group
				// lookups.
				if (!matcher.matches()) {
					Msg.error("Invalid argument " + args[i]);
					usage(1);
				}
				String stream = matcher.group(1);
				String pinnedKey = matcher.group(2);
				String field = matcher.group(3);

				Msg.debug("arg[{0}] = stream: {1}, pinnedKey: {2}, field: {3}", String.valueOf(i) , stream, pinnedKey , field);
				
				if (pinnedKey != null) {
					items[i] = new PinnedTablePresentationItem(stream, pinnedKey);
				} else if (matcher.group(3) != null) {
					items[i] = new SimplePresentationItem(stream, field);
				} else {
					items[i] = new TablePresentationItem(stream);
				}
			}

			// The generator opens its own connection, which the finally block closes whether or
			// not generation succeeds.
			JavaClientGenerator generator = new JavaClientGenerator(uri, pkg, clazz, items);
			String out;
			try {
				out = generator.generate();
			} finally {
				generator.client.close();
			}

			String filename = clazz + ".java";
			File outputFile;
			// Without -d the file goes to the current directory. With -d and package com.x, it
			// goes to DIR/com/x/Client.java, and any missing directories are created.
			if (sourceRoot == null) {
				outputFile = new File(filename);
			} else {
				if (pkg == null) {
					outputFile = new File(sourceRoot, filename);
				} else {
					outputFile = new File(sourceRoot, pkg.replace('.', File.separatorChar) + File.separatorChar
							+ filename);
				}
				outputFile.getParentFile().mkdirs();
			}
			// FileWriter encodes the text with the platform default charset.
			FileWriter writer = new FileWriter(outputFile);
			writer.write(out);
			writer.close();

			System.out.println("Generated source into " + outputFile.getPath());

			if (run) {
				runGeneratedSource(pkg, clazz, uri, out, filename);
			}
		} catch (StreamBaseException e) {
			Msg.debug(e);
			Msg.error(e.getMessage());
			System.exit(1);
		} catch (Exception e) {
			Msg.error(e);
			System.exit(1);
		}
	}

	/**
	 * Writes the source into a timestamped temp directory, shows it in a window, then compiles it
	 * there against the current classpath. If compilation fails, the errors are shown in a window;
	 * otherwise it runs the class with streambase.uri set and the temp directory placed ahead of
	 * the current classpath.
	 */
	private static void runGeneratedSource(String pkg, String clazz, StreamBaseURI uri, String out, String filename)
			throws IOException, InterruptedException {
		File tmpDir = new File(new File(System.getProperty("java.io.tmpdir")), "ClientGenerator-"
				+ System.currentTimeMillis());
		tmpDir.mkdir();

		File tmpFile = new File(tmpDir, filename);
		FileWriter writer = new FileWriter(tmpFile);
		writer.write(out);
		writer.close();

		showString(filename, out);

		// Look for javac in the bin directory of any top-level directory
		// of C:\, just for Windows
		String javac = "javac";
		File cDrive = new File("C:\\");
		// The first C:\<dir>\bin\javac.exe found in listFiles order is used; otherwise javac is
		// resolved from the PATH.
		if (cDrive.exists()) {
			File[] cDirs = cDrive.listFiles();
			for (int i = 0; i < cDirs.length; ++i) {
				File lookJavac = new File(new File(cDirs[i], "bin"), "javac.exe");
				if (lookJavac.exists()) {
					javac = lookJavac.getCanonicalPath();
					break;
				}
			}
		}
		ArrayList<String> args = new ArrayList<String>();
		args.add(javac);
		args.add("-g");
		args.add("-classpath");
		args.add(System.getProperty("java.class.path"));
		args.add("-d");
		args.add(tmpDir.getCanonicalPath());
		args.add(tmpFile.getCanonicalPath());
		System.out.println("Running javac: " + args);
		Process process = Runtime.getRuntime().exec(args.toArray(new String[0]));
		// Reads the compiler's error output to its end before its normal output, and returns both
		// combined with errors first.
		String results = drainReader(new InputStreamReader(process.getErrorStream()))
				+ drainReader(new InputStreamReader(process.getInputStream()));

		// A nonzero compiler status stops here, so the program is run only after a clean compile.
		int status = process.waitFor();
		if (status != 0) {
			showString("Compilation Errors", results);
			return;
		}

		args.clear();
		args.add("java");
		args.add("-Dstreambase.uri=" + uri);
		args.add("-classpath");
		args.add(tmpDir.getCanonicalPath() + File.pathSeparatorChar + System.getProperty("java.class.path"));
		// Uses the fully qualified class name when a package was given, matching the package line
		// written by generate.
		args.add(pkg == null ? clazz : pkg + "." + clazz);
		System.out.println("Running java: " + args);
		process = new ProcessBuilder(args).redirectErrorStream(true).start();
		results = drainReader(new InputStreamReader(process.getErrorStream()))
				+ drainReader(new InputStreamReader(process.getInputStream()));
		// The program's whole combined output is reported through Msg.error once the stream
		// closes, whatever its content.
		Msg.error(results);
		process.waitFor();
	}

	/**
	 * Displays the given text in a read-only, scrollable window. The
	 * program exits when the last such window is closed.
	 * 
	 * @param title The window title.
	 * @param data The text to display.
	 */
	private static void showString(final String title, final String data) {
		// Building the window on the event dispatch thread keeps every update of openWindows on
		// that single thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame(title);
				JTextPane text = new JTextPane();
				// Tabs become four spaces for display only; the written file keeps its tabs.
				text.setText(data.replaceAll("\t", "    "));
				text.setEditable(false);

				JScrollPane scrollPane = new JScrollPane(text);
				scrollPane.setPreferredSize(new Dimension(800, 500));

				// Resetting the caret makes the window open scrolled to the top instead of the end
				// of the text.
				text.setCaretPosition(0);
				frame.getContentPane().add(scrollPane);
				frame.pack();
				frame.setLocation(10, 10);
				frame.setVisible(true);
				++openWindows;
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						if (--openWindows == 0) {
							System.exit(0);
						}
					}
				});
			}
		});
	}

	/**
	 * Reads until end of stream, blocking until the source closes, and ends every line, including
	 * the last, with '\n'.
	 */
	private static String drainReader(Reader reader) throws IOException {
		BufferedReader br = new BufferedReader(reader);
		StringBuilder output = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null)
			output.append(line).append('\n');
		return output.toString();
	}

	/**
	 * Prints to standard error and always exits with the given status. The command name comes from
	 * the streambase.commandname property, falling back to jsbclientgen.
	 */
	private static void usage(int exitStatus) {
		System.err.println("Usage:\n\n" + System.getProperty("streambase.commandname", "jsbclientgen")
				+ " [ OPTIONS ] [ STREAM1 STREAM2 ... ]\n" + "\n" + "\nOptions:\n" + "\n"
				+ "    -h | --help          display this help message\n"
				+ "    -p PORT              connect to server on port PORT\n"
				+ "    -u URI               connect to server at uri URI\n"
				+ "    --package PACKAGE    use PACKAGE (defaults to none)\n"
				+ "    --class CLASS        use class name CLASS (defaults to Client)\n"
				+ "    -d DIR               use DIR as source root (defaults to none)\n"
				+ "    --version            print version information and exit\n" + "\n" + "STREAMn can be:\n" + "\n"
				+ "    OutputStream.Field   show the value of the field Field\n"
				+ "                           of the most recent tuple on OutputStream\n"
				+ "    OutputStream         show a table of all tuples on OutputStream\n"
				+ "    OutputStream@Field   show a table of all tuples on OutputStream,\n"
				+ "                           keyed by the field Field\n" + "\n"
				+ "If no streams are specified, display data from up to " + MAX_OUTPUT_STREAMS
				+ " output streams.\n");
		System.exit(exitStatus);
	}

	private static String getTemplateString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}

	private static String spaces(int i) {
		return SPACES.substring(0, i);
	}

	/**
	 * One connection is shared by the schema lookups of every generator; main closes it after
	 * generate returns.
	 */
	private StreamBaseClient client;
	private final String pkg;
	private final String clazz;
	private final PresentationItem[] items;
	/**
	 * Splits at a digit followed by a letter, at a lowercase letter followed by an uppercase one,
	 * and at runs of underscores. For example, "lastPrice_2Day" gives last, Price, 2 and Day.
	 */
	final Pattern SPLIT_COMPONENTS_PATTERN = Pattern.compile("(?<=[0-9])(?=[a-zA-Z])|(?<=[a-z])(?=[A-Z])|_+");
	/**
	 * Every name handed out, both static and instance, goes in here, so the order in which
	 * generators are built decides which names get numeric suffixes.
	 */
	HashSet<String> variables = new HashSet<String>();

	JavaClientGenerator(StreamBaseURI uri, String pkg, String clazz, PresentationItem[] items)
			throws StreamBaseException {
		this.pkg = pkg;
		this.clazz = clazz;
		this.items = items;
		this.client = new StreamBaseClient(uri);
	}

	private String[] getVariableComponents(String base) {
		// Non-word characters become underscores first, so "app:Quotes" splits into app and
		// Quotes.
		base = base.replaceAll("\\W", "_");
		return SPLIT_COMPONENTS_PATTERN.split(base);
	}

	/**
	 * Upper-snake name; for example, "Quotes_BY_symbol_FIELDS" gives QUOTES_BY_SYMBOL_FIELDS.
	 */
	private String makeStaticVariable(String base) {
		String[] c = getVariableComponents(base);
		StringBuilder out = new StringBuilder();
		out.append(c[0].toUpperCase());
		for (int i = 1; i < c.length; ++i) {
			out.append("_");
			out.append(c[i].toUpperCase());
		}
		return unique(out.toString());
	}

	/**
	 * Camel-case name: the first component is lowercased and each later one is capitalised, so
	 * "Quotes_BY_symbol_Table" gives quotesBySymbolTable.
	 */
	private String makeVariable(String base) {
		String[] c = getVariableComponents(base);
		StringBuilder out = new StringBuilder();
		out.append(c[0].toLowerCase());
		for (int i = 1; i < c.length; ++i) {
			out.append(Character.toUpperCase(c[i].charAt(0)));
			out.append(c[i].substring(1).toLowerCase());
		}
		return unique(out.toString());
	}

	// Return str if it hasn't been used as a variable yet, otherwise
	// str followed by the smallest number from 2 up that is still unused
	private String unique(String str) {
		if (variables.add(str))
			return str;
		int i = 2;
		while (!variables.add(str + i))
			++i;
		return str + i;
	}

	String generate() throws StreamBaseException {
		// Builds all generators first; any unknown stream or missing field throws here, before any
		// output is assembled.
		Generator[] generators = new Generator[items.length];
		TreeSet<String> streams = new TreeSet<String>();
		boolean havePinnedItems = false;
		for (int i = 0; i < items.length; ++i) {
			if (items[i] instanceof SimplePresentationItem) {
				generators[i] = new SimpleGenerator((SimplePresentationItem) items[i]);
			} else if (items[i] instanceof PinnedTablePresentationItem) {
				havePinnedItems = true;
				generators[i] = new PinnedTableGenerator((PinnedTablePresentationItem) items[i]);
			} else if (items[i] instanceof TablePresentationItem) {
				generators[i] = new TableGenerator((TablePresentationItem) items[i]);
			} else {
				throw new UnsupportedOperationException("Presentation item type: "
						+ items[i].getClass().getName());
			}
			// The sorted set gives one subscription per distinct stream, even when several items
			// use the same stream.
			streams.add(items[i].getStream());
		}
		StringBuilder out = new StringBuilder();

		// Creation of the widgets
		out.setLength(0);
		out.append(getTemplateString("top"));
		for (int i = 0; i < generators.length; ++i) {
			out.append(generators[i].generateCreateComponents());
		}

		// Utility functions
		out.append(getTemplateString("utilFuncs"));
		// The pinned-table helper template is included only when at least one item needs it.
		if (havePinnedItems) {
			out.append(getTemplateString("insertIntoPinnedTable"));
		}

		// Body of the result handler
		out.append(getTemplateString("updateUI"));
		for (int i = 0; i < generators.length; ++i) {
			out.append(generators[i].generateHandleResult());
		}
		out.append(getTemplateString("endOfUpdateUI"));

		// Fields for the results
		for (int i = 0; i < generators.length; ++i) {
			out.append(generators[i].generateFieldsDecl());
		}

		// Main
		out.append(getTemplateString("main"));
		for (String s : streams) {
			// Subscriptions are emitted in alphabetical stream order.
			out.append(getTemplateString("subscription").replaceAll("ItemsInputStream1", s));
		}
		out.append(getTemplateString("end"));

		String ret = out.toString();
		String packageLine;
		if (pkg == null)
			packageLine = "";
		else
			packageLine = "package " + pkg + ";";
		// Replaces the template's own package declaration with the requested one, or removes it
		// when no package was given.
		ret = ret.replaceAll("package com\\.melnodor\\.sb\\.clientgen;", packageLine);

		ret = ret.replaceAll("SampleClient", clazz);

		// Remove whitespace before closing braces and on blank lines
		ret = ret.replaceAll("\\s+(\n[ \t]+})", "$1");
		// Clears lines that hold only whitespace. Because \s+ also spans newlines, a run of
		// several such lines collapses into one empty line.
		ret = ret.replaceAll("(\n|^)\\s+\n", "$1\n");
		return ret;
	}
}
