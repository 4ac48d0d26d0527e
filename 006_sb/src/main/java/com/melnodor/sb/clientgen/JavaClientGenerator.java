/*
 * Builds the Java source of a standalone Swing client for a StreamBase server from command-line
 * stream specifications, and can optionally compile and run it. main parses options and arguments
 * into presentation items and builds the generator, which opens a client connection. It then calls
 * generate, closes the connection, and writes the file. generate makes one Generator per item;
 * each fetches its stream's schema and rewrites placeholder tokens in resource-bundle templates
 * with the stream name and variable names. The templates are appended in a fixed order. All
 * variable names pass through one shared set, so names stay distinct across every generator in a
 * run.
 */
package com.melnodor.sb.clientgen;

import com.melnodor.org.apache.commons.cli.CommandLine;
import com.melnodor.org.apache.commons.cli.Option;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.util.CLI;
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
 * A Java client generator for StreamBase.  Connects to the StreamBase
 * server to query for the appropriate schema and produces a Java file
 * that will connect to a StreamBase server, performs the queries given on the
 * command line, and displays data on a window.
 * <p>
 * The <tt>template</tt> resource bundle contains the templates that are
 * assembled into the generated Java file.
 */
public class JavaClientGenerator
{
	/**
	 * Each generator fetches its stream's schema through the enclosing instance's client at
	 * construction, so that connection must be open. A missing stream surfaces as a
	 * StreamBaseException out of generate. Subclasses return template fragments for three places
	 * in the output: component creation, field declarations and result handling.
	 */
	abstract class Generator
	{

		protected final PresentationItem item;
		protected final Schema schema;

		Generator(PresentationItem item) throws StreamBaseException
		{
			this.item = item;
			this.schema = client.getSchemaForStream(item.getStream());
		}

		abstract String generateCreateComponents();
		abstract String generateFieldsDecl();
		abstract String generateHandleResult();

		/**
		 * The base substitution turns any "ItemsInputStream" followed by one digit into the stream
		 * name. Subclasses call this first and then replace their own tokens, which use lower-case
		 * or upper-case forms that this pattern does not match.
		 */
		protected String subst(String string)
		{
			string = string.replaceAll("ItemsInputStream\\d", item.getStream());
			return string;
		}
	}


	/**
	 * Passes "BY_" plus the key field as the name extra so its names differ from a plain table on
	 * the same stream, e.g. stream Quotes keyed by Sym gives "Quotes_BY_Sym_Table", which becomes
	 * quotesBySymTable.
	 */
	class PinnedTableGenerator extends TableGenerator
	{
		PinnedTableGenerator(PinnedTablePresentationItem item) throws StreamBaseException
		{
			super(item, "BY_" + item.getField());
			// Check to make sure the field name exists
			schema.getField(item.getField());
		}

		/**
		 * The cast holds because the constructor accepts only this item type.
		 */
		private PinnedTablePresentationItem item()
		{
			return (PinnedTablePresentationItem) item;
		}

		/**
		 * The table substitutions run first, including the ByItemName tokens. ITEM_NAME is then
		 * replaced with the key field; the ByItemName tokens do not contain that upper-case token,
		 * so the two steps do not interfere.
		 */
		@Override
		protected String subst(String string)
		{
			string = super.subst(string);
			string = string.replaceAll("ITEM_NAME", item().getField());
			return string;
		}

		@Override
		String generateCreateComponents()
		{
			return subst(getTemplateString("createPinnedTable"));
		}
		@Override
		String generateFieldsDecl()
		{
			return subst(getTemplateString("pinnedTableField"));
		}
		@Override
		String generateHandleResult()
		{
			return subst(getTemplateString("handlePinnedTable"));
		}
	}


	/**
	 * Shows one field of a stream. The single widget variable comes from stream and field, e.g.
	 * "Quotes_lastPrice" splits into Quotes, last, Price and becomes quotesLastPrice.
	 */
	class SimpleGenerator extends Generator
	{
		private final String widgetVar;

		SimpleGenerator(SimplePresentationItem item) throws StreamBaseException
		{
			super(item);
			// The name is reserved once here because unique would hand out a new suffixed name on
			// every call. subst runs once per template, so all three fragments must share this
			// value.
			this.widgetVar = makeVariable(item.getStream() + "_" + item.getField());

			// sanity check that field exists
			schema.getField(item.getField());
		}

		private SimplePresentationItem item()
		{
			return (SimplePresentationItem) item;
		}

		@Override
		protected String subst(String string)
		{
			string = super.subst(string);
			string = string.replaceAll("ITEM_NAME", item().getField());
			string = string.replaceAll("itemsInputStream1ItemName", widgetVar);
			return string;
		}

		@Override
		String generateCreateComponents()
		{
			return subst(getTemplateString("createSimple"));
		}
		@Override
		String generateFieldsDecl()
		{
			return subst(getTemplateString("simpleField"));
		}
		@Override
		String generateHandleResult()
		{
			return subst(getTemplateString("handleSimple"));
		}
	}


	/**
	 * The table, model and field-list names are reserved once in the constructor so all fragments
	 * agree. With an empty extra, "Quotes__Table" collapses its underscores and yields
	 * quotesTable, and the static name becomes QUOTES_FIELDS.
	 */
	class TableGenerator extends Generator
	{
		private final String tableVar;
		private final String modelVar;
		protected final String fieldsVar;

		protected TableGenerator(TablePresentationItem item, String extra) throws StreamBaseException
		{
			super(item);
			this.tableVar = makeVariable(item.getStream() + "_" + extra + "_Table");
			this.modelVar = makeVariable(item.getStream() + "_" + extra + "_Model");
			this.fieldsVar = makeStaticVariable(item.getStream() + "_" + extra + "_FIELDS");
		}

		TableGenerator(TablePresentationItem item) throws StreamBaseException
		{
			this(item, "");
		}

		/**
		 * Emits one line per schema field, indented 32 spaces, wrapping tuple.getField(name) in
		 * checkNull with a trailing comma. It ends with a newline and 28 spaces, so the template
		 * text after the marker starts on its own indented line.
		 */
		private String generateFieldValueRefs()
		{
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < schema.getFieldCount(); i++) {
				out.append("\n" + spaces(32) + "checkNull(tuple.getField(\""
						+ schema.getField(i).getName() + "\")),");
			}
			out.append("\n" + spaces(28));
			return out.toString();
		}

		@Override
		protected String subst(String string)
		{
			string = super.subst(string);
			string = string.replaceAll("ItemsInputStream\\d", item.getStream());
			string = string.replaceAll("itemsInputStream\\dTable", tableVar);
			string = string.replaceAll("itemsInputStream\\dModel", modelVar);
			string = string.replaceAll("ITEMS_INPUT_STREAM\\d_TABLE_FIELDS", fieldsVar);
			// The comment markers in the template are replaced by code generated from the schema,
			// so the table columns follow the server's field order.
			string = string.replaceAll("/\\* fieldValues \\*/", generateFieldValueRefs());
			string = string.replaceAll("/\\* fieldNames \\*/", generateFieldNames());
			// The ByItemName forms let this same substitution serve the pinned-table templates.
			string = string.replaceAll("itemsInputStream\\dByItemNameTable", tableVar);
			string = string.replaceAll("itemsInputStream\\dByItemNameModel", modelVar);

			return string;
		}

		@Override
		String generateCreateComponents()
		{
			return subst(getTemplateString("createTable"));
		}
		/**
		 * Produces quoted names joined by ", ", e.g. "sym", "price". An empty schema gives an
		 * empty string.
		 */
		String generateFieldNames()
		{
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < schema.getFieldCount(); i++) {
				if (i != 0) out.append(", ");
				out.append("\"" + schema.getField(i).getName() + "\"");
			}
			return out.toString();
		}
		@Override
		String generateFieldsDecl()
		{
			return subst(getTemplateString("tableField"));
		}
		@Override
		String generateHandleResult()
		{
			return subst(getTemplateString("handleTable"));
		}
	}


	/**
	 * Carries only the stream name; generate maps it to a TableGenerator.
	 */
	static class TablePresentationItem extends PresentationItem
	{
		TablePresentationItem(final String stream)
		{
			super(stream);
		}
	}


	public static boolean isSystemEntity(String name) {
		return Util.isSystemEntity(name);
	}


    /**
     * Defaults are class Client, a URI from the environment, no package, no source root and the
     * FLATTEN capture strategy. Later options override earlier ones, e.g. -p followed by -u keeps
     * the -u URI.
     */
    public static void main(String[] args)
    {
		final String progname = "jsbclientgen";
        try {
            CLI parser = new CLI(progname
            ,   CLI.newArgOption(null, "package",   "Java package of generated client")
            ,   CLI.newArgOption(null, "class", "class name of client (default is client)")
            ,   CLI.newArgOption("p", null, "connect to server on port").argName("port")
            ,   CLI.newArgOption("u", null, "connect to server at URI").argName("uri")
            ,   CLI.newArgOption("d", null, "use directory as source root (defaults to none").argName("source root")
            ,   new Option(null, "run", false, null)
            ,   new Option(null, "nest", false, null)
            );
            parser.newHelpOptions()
                .commandLineSyntax("stream1 stream2...")
                .footer("stream can be\n"+
                        "    OutputStream.Field   show the value of the field Field\n"+
                        "                           of the most recent tuple on OutputStream\n"+
                        "    OutputStream         show a table of all tuples on OutputStream\n"+
                        "    OutputStream@Field   show a table of all tuples on OutputStream,\n"+
                        "                           keyed by the field Field\n"+
                        "\n"+
                        "If no streams are specified, display data from up to "+MAX_OUTPUT_STREAMS+" output streams.\n"
                      )
            ;

			String pkg = null;
			String clazz = "Client";
			StreamBaseURI uri = StreamBaseURI.fromEnvironment();
			File sourceRoot = null;
			boolean run = false;
			CaptureTransformStrategy strategy = CaptureTransformStrategy.FLATTEN;
			CommandLine cline = parser.parseOptions(args);
			for (Option option : cline.getOptions())
			{
				// Long-only options have no short name and are dispatched by long name. All others
				// are dispatched by their single-character id. Names not listed are ignored.
				if (null==option.getOpt())
				{
					switch (option.getLongOpt())
					{
					case "package":
						pkg = option.getValue();
						break;
					case "class":
						clazz = option.getValue();
						break;
				  	case "run":
						run = true;
				  		break;
					case "nest":
						strategy = CaptureTransformStrategy.NEST;
						break;
					}
				}
				else
				{
					switch (option.getId())
					{
					case 'p':
						// -p always targets localhost with container "default". A non-numeric port
						// throws NumberFormatException, which the generic catch reports before
						// exiting with status 1.
						uri = new StreamBaseURI("localhost", "default",
								Integer.parseInt(option.getValue()));
						break;
					case 'u':
						uri = new StreamBaseURI(option.getValue());
						break;
					case 'd':
						sourceRoot = new File(option.getValue());
						break;
					}
				}
			}
			args = cline.getArgs();
			// With no streams given, use the application's first output streams
			if (args.length==0)
			{
				// A separate short-lived connection lists the output streams; finally closes it
				// even when listing fails.
				StreamBaseClient client = new StreamBaseClient(uri);
				String[] outputStreams;
				try {
					outputStreams = client.listEntities(EntityType.OUTPUT_STREAMS, strategy);
				} finally {
					client.close();
				}
                // Sorting case-insensitively makes the choice of the first five streams
                // repeatable. System entities are skipped and do not count toward the cap.
                Arrays.sort(outputStreams, String.CASE_INSENSITIVE_ORDER);
				ArrayList<String> streams = new ArrayList<String>();
				// drop the leading module component from qualified names
				for (int i=0; i < outputStreams.length && streams.size() < MAX_OUTPUT_STREAMS; ++i)
				{
					if (!isSystemEntity(outputStreams[i]))
					{
						Msg.debug("generating stream: {0} ", outputStreams[i]);
						Path streamPath = new Path(outputStreams[i]);
						if (streamPath.isSingleComponent())
						{
							streams.add(outputStreams[i]);
						}
						else
						{
							streams.add(streamPath.getAllButFirstComponent().toString());
						}
					}
				}
				
				// Exits with status 1 instead of generating a client with nothing to show.
				if (streams.isEmpty())
				{
					Msg.error("No output streams available");
					System.exit(1);
				}

				args = streams.toArray(new String[0]);
			}

			PresentationItem[] items = new PresentationItem[args.length];
			// Group 1 is an optional "prefix:" plus a word, group 2 follows "@" and group 3
			// follows ".". For example "Quotes" gives a table, "Quotes@Sym" a keyed table, and
			// "ns:Quotes.Price" a single field of stream "ns:Quotes". The whole argument must
			// match, so "a.b.c" is rejected.
			final Pattern ARGUMENT_PATTERN = Pattern.compile("((?:\\w+:)?\\w+)(?:@(\\w+)|\\.(\\w+))?");
			for (int i = 0; i < args.length; i++)
			{
				Matcher matcher = ARGUMENT_PATTERN.matcher(args[i]);
				if (!matcher.matches())
				{
					Msg.error("Invalid argument " + args[i]);
					// usage exits the JVM, so the group lookups below never run on a failed match.
					usage(1);
				}

				String stream = matcher.group(1);
				String pinnedKey = matcher.group(2);
				String field = matcher.group(3);
				Msg.debug("arg[{0}] = stream: {1}, pinnedKey: {2}, field: {3}"
						, String.valueOf(i), stream, pinnedKey, field);
				if (pinnedKey != null) {
					items[i] = new PinnedTablePresentationItem(stream, pinnedKey);
				} else if (matcher.group(3) != null) {
					items[i] = new SimplePresentationItem(stream, field);
				} else {
					items[i] = new TablePresentationItem(stream);
				}
			}

			// The constructor opens a connection; finally closes it even when generate throws,
			// e.g. on an unknown stream or field.
			JavaClientGenerator generator = new JavaClientGenerator(uri, pkg, clazz, items);
			String out;
			try {
				out = generator.generate();
			} finally {
				generator.client.close();
			}
			// Without -d the file goes into the working directory. With -d, package dots become
			// directories, e.g. -d src --package a.b --class C writes src/a/b/C.java. Parent
			// directories are created only in the -d case.
			String filename = clazz + ".java";
			File outputFile;
			if (sourceRoot == null) {
				outputFile = new File(filename);
			} else {
				if (pkg == null) {
					outputFile = new File(sourceRoot, filename);
				} else {
					outputFile = new File(sourceRoot, pkg.replace('.', File.separatorChar)
																+ File.separatorChar + filename);
				}
				Util.mkdirs(outputFile.getParentFile());
			}
			FileWriter writer = new FileWriter(outputFile);
			writer.write(out);
			writer.close();

			System.out.println("Generated source into " + outputFile.getPath());

			if (run) {
				runGeneratedSource(pkg, clazz, uri, out, filename);
			}
        }
        catch (StreamBaseException e)
        {
			// Server errors print only their message, with detail at debug level. Any other
			// exception is reported whole; both exit with status 1.
			Msg.debug(e);
            Msg.error(e.getMessage());
			System.exit(1);
        }
        catch (Exception e)
        {
			Msg.error(e);
			System.exit(1);
        }
    }


	/**
	 * Writes the source again into a fresh temp directory named from the current time in
	 * milliseconds and shows it in a window. It compiles with this JVM's classpath and shows
	 * compiler output in a window on failure. Otherwise it runs the class with the temp directory
	 * first on the classpath and streambase.uri set to the chosen URI.
	 */
	private static void runGeneratedSource(String pkg, String clazz,
			StreamBaseURI uri, String out, String filename) throws IOException,
			InterruptedException
	{
		File tmpDir = new File(new File(System.getProperty("java.io.tmpdir")),
				"ClientGenerator-" + System.currentTimeMillis());
		tmpDir.mkdir();
		File tmpFile = new File(tmpDir, filename);
		FileWriter writer = new FileWriter(tmpFile);
		writer.write(out);
		writer.close();

		showString(filename, out);

		String javac = "javac";
		// When a C:\ root exists, the first top-level directory containing bin\javac.exe, in
		// listing order, supplies the compiler. Otherwise "javac" is resolved from PATH.
		File cDrive = new File("C:\\");
		if (cDrive.exists()) {
			File[] cDirs = cDrive.listFiles();
			for (int i = 0; i < cDirs.length; i++) {
				File lookJavac = new File(new File(cDirs[i], "bin"), "javac.exe");
				if (lookJavac.exists()) {
					javac = lookJavac.getCanonicalPath();
					break;
				}
			}
		}
		ArrayList<String> javacArgs = new ArrayList<String>();
		javacArgs.add(javac);
		javacArgs.add("-g");
		javacArgs.add("-classpath");
		javacArgs.add(System.getProperty("java.class.path"));
		javacArgs.add("-d");
		javacArgs.add(tmpDir.getCanonicalPath());
		javacArgs.add(tmpFile.getCanonicalPath());
		System.out.println("Running javac: " + javacArgs);
		Process process = Runtime.getRuntime().exec(javacArgs.toArray(new String[0]));
		// Error output comes first in the combined text, followed by standard output.
		final String results =
				drainReader(new InputStreamReader(process.getErrorStream())) + 
				drainReader(new InputStreamReader(process.getInputStream()));
		int status = process.waitFor();
		if (status != 0) {
			showString("Compilation Errors", results);
			return;
		}

		ArrayList<String> javaArgs = new ArrayList<String>();
		javaArgs.add("java");
		javaArgs.add("-Dstreambase.uri=" + uri);
		javaArgs.add("-classpath");
		javaArgs.add(tmpDir.getCanonicalPath() +
				File.pathSeparatorChar +
				System.getProperty("java.class.path"));
		javaArgs.add(pkg == null ? clazz : pkg + "." + clazz);
		System.out.println("Running java: " + javaArgs);
		// redirectErrorStream merges stderr into stdout, so the error-stream read returns at once
		// and all output arrives through the input stream. It is reported once the process closes
		// its output.
		process = new ProcessBuilder(javaArgs).redirectErrorStream(true).start();
		Msg.error(
				drainReader(new InputStreamReader(process.getErrorStream())) + 
				drainReader(new InputStreamReader(process.getInputStream())));
		process.waitFor();
	}


	private static void showString(final String title, final String data)
	{
        // The frame is built on the Swing event thread, which is also the only thread that touches
        // openWindows. Closing the last open window exits the JVM with status 0, so the windows
        // keep the program alive after main returns.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame(title);
                JTextPane text = new JTextPane();
                text.setText(data.replaceAll("\t", "    "));
                text.setEditable(false);
                JScrollPane scrollPane = new JScrollPane(text);

                scrollPane.setPreferredSize(new Dimension(800, 500));
                text.setCaretPosition(0);
                frame.getContentPane().add(scrollPane);
                frame.pack();
                frame.setLocation(10, 10);
                frame.setVisible(true);
                ++openWindows;
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e)
                    {
                        if (--openWindows == 0) {
                            System.exit(0);
                        }
                    }
                });
            }
        });
	}


	/**
	 * Reads until end of stream, blocking until the writer closes it, and ends each line with '\n'
	 * whatever the source line endings were. The reader is not closed here.
	 */
	private static String drainReader(Reader reader) throws IOException
	{
		BufferedReader br = new BufferedReader(reader);
		StringBuilder output = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			output.append(line).append('\n');
		}
		return output.toString();
	}


	/**
	 * Prints help to standard error, then exits with the given status. The program name comes from
	 * the streambase.commandname property and defaults to jsbclientgen.
	 */
	private static void usage(int exitstatus)
	{
		String progname = System.getProperty("streambase.commandname", "jsbclientgen");
		System.err.println(""
				+ "Usage:"
				+ "\n\n"
				+ progname + " [ OPTIONS ] [ STREAM1 STREAM2 ... ]"
				+ "\n\n"
				+ ""
				+ "\n"
				+ "Options:"
				+ "\n\n"
				+ "    -h | --help          display this help message" + "\n"
				+ "    -p PORT              connect to server on port PORT" + "\n"
				+ "    -u URI               connect to server at uri URI" + "\n"
				+ "    --package PACKAGE    use PACKAGE (defaults to none)" + "\n"
				+ "    --class CLASS        use class name CLASS (defaults to Client)" + "\n"
				+ "    -d DIR               use DIR as source root (defaults to none)" + "\n"
				+ "    --version            print version information and exit" + "\n"
				+ "\n"
				+ "STREAMn can be:"
				+ "\n\n"
				+ "    OutputStream.Field   show the value of the field Field" + "\n"
				+ "                           of the most recent tuple on OutputStream" + "\n"
				+ "    OutputStream         show a table of all tuples on OutputStream" + "\n"
				+ "    OutputStream@Field   show a table of all tuples on OutputStream," + "\n"
				+ "                           keyed by the field Field" + "\n"
				+ "\n"
				+ "If no streams are specified, display data from up to " + MAX_OUTPUT_STREAMS + " output streams." + "\n"
				);
		System.exit(exitstatus);

	}

	/**
	 * Caps only the streams chosen automatically when no stream arguments are given.
	 */
	private static final int MAX_OUTPUT_STREAMS = 5;

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle("com.melnodor.sb.clientgen.template");
	/**
	 * spaces(i) returns a prefix of this 64-space string, so i must be between 0 and 64 or
	 * substring throws. Callers use 32 and 28.
	 */
	private static final String SPACES ;
	static {
		StringBuilder spaces = new StringBuilder();
		for (int i = 0; i < 64; i++) {
			spaces.append(' ');
		}
		SPACES = spaces.toString();
	}
	private static int openWindows = 0;
	
	private static String getTemplateString(String key)
	{
		return RESOURCE_BUNDLE.getString(key);
	}

	private static String spaces(int i)
	{
		return SPACES.substring(0, i);
	}

	/**
	 * Splits at zero width between a digit and a letter and between a lower-case and an upper-case
	 * letter, and consumes runs of underscores. For example "tick2Price_x" gives tick2, Price and
	 * x; an all-capitals run such as "BY" stays whole.
	 */
	final Pattern SPLIT_COMPONENTS_PATTERN =
		Pattern.compile("(?<=[0-9])(?=[a-zA-Z])|(?<=[a-z])(?=[A-Z])|_+");
	/**
	 * Holds every name handed out by makeVariable and makeStaticVariable for the whole run, so
	 * camel-case and constant names are checked against each other case-sensitively.
	 */
	HashSet<String> variables = new HashSet<String>();

	private final String clazz;
	/**
	 * Opened in the constructor, used by every Generator constructor, and closed by main after
	 * generate.
	 */
	private StreamBaseClient client;
	private final PresentationItem[] items;
	private final String pkg;


	JavaClientGenerator(StreamBaseURI uri, String pkg, String clazz, PresentationItem[] items) throws StreamBaseException
	{
		this.pkg = pkg;
		this.clazz = clazz;
		this.items = items;
		client = new StreamBaseClient(uri);
	}


	/**
	 * Non-word characters become underscores before splitting, so "ns:Quotes" splits into ns and
	 * Quotes.
	 */
	private String[] getVariableComponents(String name) {
		name = name.replaceAll("\\W", "_");
		return SPLIT_COMPONENTS_PATTERN.split(name);
	}


	/**
	 * Joins the upper-cased parts with underscores, e.g. "Quotes_BY_Sym_FIELDS" becomes
	 * QUOTES_BY_SYM_FIELDS.
	 */
	private String makeStaticVariable(String base)
	{
		String[] parts = getVariableComponents(base);
		StringBuilder out = new StringBuilder();
		out.append(parts[0].toUpperCase());
		for (int i = 1; i < parts.length; i++) {
			out.append("_");
			out.append(parts[i].toUpperCase());
		}
		return unique(out.toString());
	}


	/**
	 * Lower-cases the first part and capitalizes each later part, giving camel case.
	 */
	private String makeVariable(String base)
	{
		String[] parts = getVariableComponents(base);
		StringBuilder out = new StringBuilder();
		out.append(parts[0].toLowerCase());
		for (int i = 1; i < parts.length; i++) {
			out.append(Character.toUpperCase(parts[i].charAt(0)));
			out.append(parts[i].substring(1).toLowerCase());
		}
		return unique(out.toString());
	}


	/**
	 * The first request gets the bare name; repeats get numeric suffixes starting at 2. For
	 * example, arguments "Quotes Quotes" yield quotesTable and quotesTable2.
	 */
	private String unique(String name)
	{
		if (variables.add(name)) {
			return name;
		}
		int i = 2;
		while (!variables.add(name + i)) {
			i++;
		}
		return (name + i);
	}


	/**
	 * Every generator is built before any text is assembled, so a bad stream or field fails before
	 * output exists. The TreeSet holds distinct stream names in sorted order, giving one
	 * subscription per stream even when several items show the same stream.
	 */
	String generate() throws StreamBaseException
	{
		Generator[] generators = new Generator[items.length];
		TreeSet<String> streams = new TreeSet<String>();
		boolean havePinnedItems = false;
		for (int i = 0; i < items.length; i++) {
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
			streams.add(items[i].getStream());
		}

		final StringBuilder out = new StringBuilder();

		out.setLength(0);
		// The order is top, component creation, utilities, the pinned-table helper only when a
		// keyed item exists, updateUI with each handler, endOfUpdateUI, field declarations, main,
		// subscriptions and end.
		out.append(getTemplateString("top"));
		for (int i = 0; i < generators.length; i++) {
			out.append(generators[i].generateCreateComponents());
		}
		out.append(getTemplateString("utilFuncs"));
		if (havePinnedItems) {
			out.append(getTemplateString("insertIntoPinnedTable"));
		}
		out.append(getTemplateString("updateUI"));
		for (int i = 0; i < generators.length; i++) {
			out.append(generators[i].generateHandleResult());
		}
		out.append(getTemplateString("endOfUpdateUI"));
		for (int i = 0; i < generators.length; i++) {
			out.append(generators[i].generateFieldsDecl());
		}
		out.append(getTemplateString("main"));
		for (String stream : streams) {
			// Only the literal "ItemsInputStream1" is replaced here, unlike the any-digit pattern
			// in Generator.subst.
			out.append(getTemplateString("subscription")
							.replaceAll("ItemsInputStream1", stream));
		}
		out.append(getTemplateString("end"));

		String ret = out.toString();
		String packageLine;
		if (pkg == null) {
			packageLine = "";
		} else {
			packageLine = "package " + pkg + ";";
		}
		// The template's own package line is swapped for the requested one, or removed when there
		// is none. Every occurrence of SampleClient, including inside longer words, becomes the
		// class name.
		ret = ret.replaceAll("package com\\.melnodor\\.sb\\.clientgen;", packageLine);
		ret = ret.replaceAll("SampleClient", clazz);
		// Removes whitespace, blank lines included, before an indented closing brace, e.g.
		// "f();\n\n\t}" becomes "f();\n\t}". An unindented brace is left alone.
		ret = ret.replaceAll("\\s+(\n[ \t]+})", "$1");
		// Collapses runs of blank or whitespace-only lines into one empty line, e.g. "a\n
		// \n\n\nb" becomes "a\n\nb".
		ret = ret.replaceAll("(\n|^)\\s+\n", "$1\n");
		return ret;
	}
}
