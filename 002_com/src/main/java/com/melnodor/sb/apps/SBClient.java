/*
 * Implements a command-line client that reads global options, takes the first remaining word as a
 * command, and runs the method of the same name that accepts a String and a List of Strings. init
 * must run first: it fills _command and _args, may redirect outStream to a file, and creates the
 * _client connection that every command uses. The enqueue commands read lines from standard input,
 * turn each into a tuple and send it to a stream. The dequeue commands subscribe to streams and
 * print each received tuple as CSV or JSON until the server returns no more results. close
 * releases the shared connection.
 */
package com.melnodor.sb.apps;

import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCSVOutputWriter;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.client.DequeueResult;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Command-line client base class; commands are dispatched to methods by name via reflection.
 */
class SBClient {

    /**
     * The values of lastOptionReceived in doDequeue: the last option read after a stream name.
     */
    static final int LASTOPT_ILLEGAL = 0;
    /**
     * LASTOPT_STREAM means no -w or -a has been read after the stream name yet; LASTOPT_WHERE and
     * LASTOPT_AS let the second look-ahead reject a repeated option.
     */
    static final int LASTOPT_WHERE = 1;
    static final int LASTOPT_AS = 2;
    static final int LASTOPT_STREAM = 3;

    /**
     * Set by init and matched against a method name in execute, so "status" runs status(String,
     * List).
     */
    protected String _command = "";
    /**
     * Every argument after the command word, including ones that start with "-"; init does not
     * parse them.
     */
    protected List<String> _args = new ArrayList<String>();
    /**
     * Null until init succeeds; close sets it back to null, so a second close does nothing.
     */
    protected StreamBaseClient _client;
    protected String _usage_command_name;
    /**
     * Defaults to standard output; init replaces it when -o is given, so command and usage output
     * go to that file.
     */
    protected PrintStream outStream = System.out;
    
    /**
     * The name is used only in the usage text.
     */
    SBClient(String usage_command_name) {
        _usage_command_name = usage_command_name;
    }

    /**
     * Close client connection.
     */
    public void close() throws StreamBaseException {
        // Any failure from the underlying close is rethrown wrapped, and _client keeps its value
        // in that case.
        try {
            if (_client != null) {
                _client.close();
                _client = null;
            }
        } catch (final StreamBaseException sbe) {
            throw new StreamBaseException("Unable to close ", sbe);
        }
    }

    /**
     * execute finds commands by method name, so this alias and dequeue both let "deq" and
     * "dequeue" reach doDequeue.
     */
    protected void deq(final String methodName, final List<String> argsList) throws StreamBaseException {
        doDequeue(methodName, argsList);
    }

    
    protected void dequeue(final String methodName, final List<String> argsList) throws StreamBaseException {
        doDequeue(methodName, argsList);
    }

    /**
     * Works in three phases: parse the options and stream names, subscribe to the chosen streams,
     * then print tuples until dequeue returns null. Only an exception or the end of results ends
     * the method.
     */
    private void doDequeue(final String methodName, final List<String> argsList) throws StreamBaseException {
        final List<String> args = new ArrayList<String>();
        boolean allStreams = false;
        boolean verbose = false;
        boolean printStreamName = true;
        boolean info = false;
        boolean header = false;
        boolean json = false;
        String nullString = "null";
        String predicate = "";
        String logical = "";
        String lastContainerName = null;
        boolean differentContainers = false;

        final List<String> _logical = new ArrayList<String>();
        final List<String> predicateList = new ArrayList<String>();
        char delim = ',';
        char quote = '\"';

        // predicate and logical are cleared for each argument, so a stream with no -w or -a stores
        // empty strings in the parallel lists.
        for (int i = 0; i < argsList.size(); ++i) {
            predicate = "";
            logical = "";

            String arg = argsList.get(i);
            // The option must be exactly three characters: "-d|" makes the delimiter '|', while
            // "-d" or "-d||" throws.
            if (arg.startsWith("-d")) {
                // delimiter
                if (arg.length() != 3) {
                    throw (new StreamBaseException(
                            "Illegal argument to dequeue expected delimiter -d<somechar>"));
                } else {
                    delim = arg.charAt(2);
                }
            } else if (arg.startsWith("-q")) {
                // quote character
                if (arg.length() != 3) {
                    throw (new StreamBaseException(
                            "Illegal argument to dequeue expected quote char -q<somechar>"));
                } else {
                    quote = arg.charAt(2);
                }
            } else if (arg.startsWith("-n")) {
                // null string
                nullString = arg.substring(2);
            } else if (arg.equals("--all")) {
                allStreams=true;
            } else if (arg.equals("--info")) {
                info=true;
            } else if (arg.equals("--header")) {
                header=true;
            } else if (arg.equals("--json")) {  
                json=true; 
            } else if (arg.equals("-v")) {
                verbose = true;
            } else if (!arg.startsWith("-")) {
                args.add(arg);

                // A stream name may be followed by at most one -w and one -a, in either order. If
                // another stream name follows, the value stays LASTOPT_STREAM and nothing is consumed.
                int lastOptionReceived = LASTOPT_STREAM;  // no where/as option received yet
                // Looks ahead one or two arguments for this stream's -w and -a. Any other dash
                // argument right after a stream name throws, so global options such as -v must
                // come before the first stream name. For example, "s1 -wx>1 -aL s2" at i=0 reads
                // predicate "x>1" and logical "L".
                if (i+1 < argsList.size()) {
                    String nextArg=argsList.get(i+1);
                    if (nextArg.startsWith("-w")) {
                        predicate=nextArg.substring(2);
                        lastOptionReceived=LASTOPT_WHERE;
                    } else if (nextArg.startsWith("-a")) {
                        logical=nextArg.substring(2);
                        lastOptionReceived=LASTOPT_AS;
                    } else if (nextArg.startsWith("-")) {
                        throw new StreamBaseException("Invalid option for stream");
                    }
                }
                // The second look-ahead runs only if the first one found -w or -a; if the next
                // argument is another stream name, nothing more is read.
                if (i+2 < argsList.size() && lastOptionReceived!=LASTOPT_STREAM) {
                    String arg2=argsList.get(i+2);
                    if (arg2.startsWith("-w")) {
                        if (lastOptionReceived==LASTOPT_WHERE) {
                            throw new StreamBaseException("Invalid option for stream (2 'where' options)");
                        }
                        predicate=arg2.substring(2);
                    } else if (arg2.startsWith("-a")) {
                        if (lastOptionReceived==LASTOPT_AS) {
                            throw new StreamBaseException("Invalid option for stream (2 'as' options)");
                        }
                        logical=arg2.substring(2);
                    } else if (arg2.startsWith("-")) {
                        throw new StreamBaseException("Invalid option for stream");
                    }
                }

                // predicateList and _logical receive exactly one entry for each stream name in
                // args, so index i in all three lists refers to the same stream.
                predicateList.add(predicate);
                // Each non-empty option skips one argument. In the "s1 -wx>1 -aL s2" example, i
                // moves from 0 to 2, and the loop increment then lands on "s2".
                if (predicate.length()>0) {
                    //the next arg was an option, so we use it now and then skip it 
                    i++;
                }
                _logical.add(logical);
                if (logical.length()>0) {
                    //the next arg was an option, so we use it now and then skip it 
                    i++;
                }
                
            } else {
                 throw new StreamBaseException("Invalid option");                
            }


        }

        String[] streams;
        String[] predicates;
        String[] logicals;
        
        boolean argvSubscribes = false;
        // With --all, every stream listed with flags value 1 is used. System streams are set to
        // null rather than removed, so the three arrays keep the same length and indexes.
        if (allStreams) {
            streams = _client.listEntities(EntityType.STREAM, 1);
            predicates = new String[streams.length];
            logicals = new String[streams.length];
            
            for (int i = 0; i < streams.length; ++i) {
                if (Util.isSystemEntity(streams[i])) {
                    streams[i] = null;
                }        
                predicates[i] = null;    
                logicals[i] = null;    
            }
        } else if (args.size() == 0) {
            streams = _client.listEntities(EntityType.OUTPUT_STREAMS,
                                           1);
            predicates = new String[streams.length];
            logicals = new String[streams.length];

            for (int i = 0; i < streams.length; ++i) {
                if (Util.isSystemEntity(streams[i])) {
                    streams[i] = null;
                }
                predicates[i] = null;    
                logicals[i] = null;    
            }
        } else {
            // Only the named streams are used. Their predicates and logicals come from the
            // parallel lists, whose entries are never null.
            streams = args.toArray(new String[args.size()]);
            predicates = predicateList.toArray(new String[args.size()]);
            logicals = _logical.toArray(new String[args.size()]);
            argvSubscribes = true;
        }

        // The length counts every array entry, including ones nulled as system streams. So with
        // --all or the default list, --header throws whenever more than one stream was listed.
        if (streams.length > 1 && header) {
            throw (new StreamBaseException("--header is only valid with a single stream"));
        }

        if (header && verbose) {
            throw (new StreamBaseException("--header is only valid without -v"));
        }
        // delim, quote, verbose and nullString set how each tuple is written to outStream.
        final TupleCSVOutputWriter csvWriter = new TupleCSVOutputWriter(
                outStream, delim, quote, verbose, nullString, null, true, null);

        try {
            if (verbose) {
                csvWriter.write("Streams: {");
            }
            int numSubscribes = 0;
            // numSubscribes counts only non-null entries. Under -v it decides when a ", "
            // separator goes before a stream name.
            for (int i = 0; i < streams.length; ++i) {
                if (streams[i] != null) {  // null means a system stream that is skipped
                    if (verbose && numSubscribes != 0) {
                        csvWriter.write(", ");
                    }
                    ++numSubscribes;
                    
                    StreamProperties props;
                    // A missing or empty predicate gives a plain subscription by stream name.
                    if (predicates[i] == null || predicates[i].length()==0) {
                        props = _client.subscribe(streams[i]);
                        if (verbose) {
                            csvWriter.write(streams[i]);
                        }
                    } else {
                        // A predicate comes only from the argument path, where logicals[i] is a
                        // string, possibly empty. If no -a was given, the stream name itself
                        // becomes the logical name.
                        if (logicals[i].length() > 0) {
                            logical = logicals[i];
                        } else {
                            logical = streams[i];
                        }
                        props = _client.subscribe(streams[i], logical, predicates[i]);
                        if (verbose) {
                            csvWriter.write(streams[i] + " as " + logical + " where " + predicates[i]);
                        }
                    }
                    // Remembers the first container name seen. Any later subscription from a
                    // different container sets differentContainers, so printed rows then use
                    // qualified stream names to tell them apart.
                    if (props != null) {
                        if (Util.isEmpty(lastContainerName)) {
                            lastContainerName = props.getContainerName(); 
                        } else if (! lastContainerName.equals(props.getContainerName())) {
                            differentContainers = true; 
                        }
                    }
                }

            }
            if (verbose) {
                csvWriter.write("}");
                csvWriter.println();
            }
            // Throws when nothing was subscribed, for example when every listed stream was a
            // system stream.
            if (numSubscribes == 0) {
                throw (new StreamBaseException("no streams to subscribe to"));
            }
            if (info) {
                Util.sleep(200); // short pause before reporting the subscriptions
                // The notice goes to standard error, so it does not mix with the tuple rows on
                // outStream.
                System.err.println("*" + quote + quote + " Subscribed to all streams");
            }
            // With exactly one stream named on the command line, rows have no stream-name prefix.
            // "deq s1" prints bare rows, while "deq s1 s2" prints "s1,..." and "s2,...". With the
            // default list, names are printed even for a single stream.
            if (argvSubscribes && numSubscribes == 1) {
                printStreamName = false;
            }
            if (header) {
                // The header check above allows at most one array entry, and numSubscribes is
                // non-zero, so streams[0] is the stream that was subscribed.
                Schema schema = _client.getStreamProperties(streams[0]).getSchema();
                for (int i = 0; i < schema.getNumFields(); ++i) {
                    if (i != 0) {
                        csvWriter.write(delim);
                    }
                    csvWriter.writeQuotedValue(schema.getField(i).getName(), false);
                }
                csvWriter.println();
            }

            // Output is flushed only when no result is ready right away. Rows buffered during a
            // burst therefore appear before dequeue blocks, without a flush on every tuple. A null
            // result ends the command.
            while (true) {
                if (! _client.canDequeue()) {
                    csvWriter.flush();
                }    
                final DequeueResult r = _client.dequeue();
                if (r == null) {
                    return;
                }
                String streamName = null;
                for (final Tuple t : r) {
                	// Under -v the prefix is "name: "; otherwise it is the name followed by the
                	// delimiter. For example, stream s1 with ',' gives "s1," before the tuple.
                	if (printStreamName || verbose) {
                        streamName = differentContainers ? r.getStreamProperties().getQualifiedName() : r.getStreamName(); 
                        csvWriter.write(streamName);
                        if (verbose) {
                            csvWriter.write(": ");
                        } else {
                            csvWriter.write(delim);
                        }
                	}
                    // In JSON mode each tuple is written as one JSON string followed by its own
                    // line break.
                    if (json) {
                    	csvWriter.write(TupleUtil.toJSONString(t));
                    	csvWriter.println();
                    } else {
                    	csvWriter.write(t);
                    }
                    
                }
            }
        } catch (final IOException ioe) {
            // IOException from the writer is rethrown unchecked, because the method declares only
            // StreamBaseException.
            throw (new RuntimeException(ioe));
        }
    }

    /**
     * Prints one server description for each argument, in order; with no arguments it prints
     * nothing.
     */
    protected void describe(final String method, final List<String> args) throws StreamBaseException {
        for (int i = 0; i < args.size(); ++i) {
            outStream.println(_client.describe(args.get(i)));
        }
    }

    /**
     * Sets only the named fields, by name, from fieldValues starting at offset; other fields keep
     * the values from schema.createTuple. For example, names [a,b] with tokens [s1,1,2], offset 1
     * and length 2 pass both checks, and a gets "1" while b gets "2".
     */
    private Tuple createTuple(Schema schema,
                              String fieldNames[],
                              String fieldValues[],
                              int offset,
                              int length,
                              CSV.FormatInfo csvFormat)
        throws TupleException
    {
        final Tuple tuple = schema.createTuple();
        
                
        if (fieldNames.length != fieldValues.length-offset) {
            throw (new TupleException("Number of Field Names: " + fieldNames.length
                                      + " inconsistent with number of field values: " + (fieldValues.length-offset)));        
        }
        if (fieldNames.length != length) {
            throw (new TupleException("Number of Field Names: " + fieldNames.length
                                      + " inconsistent with given length: " + length));        
        }
        for (int i = 0; i < fieldNames.length; ++i) {
            TupleUtil.setField(tuple,
                               schema.getField(fieldNames[i]),
                               fieldValues[i+offset],
                               csvFormat);
        }
        return tuple;
    }

    /**
     * Alias so that both "enq" and "enqueue" reach doEnqueue through execute.
     */
    protected void enq(final String methodName, final List<String> argsList) throws StreamBaseException {
        doEnqueue(methodName, argsList);
    }

    protected void enqueue(final String methodName, final List<String> argsList) throws StreamBaseException {
        doEnqueue(methodName, argsList);
    }
    
    /**
     * Options are read until the first argument that matches none of them. That argument is taken
     * as the stream name, and any arguments after it are ignored. Without a stream name,
     * streamProps stays null and each input line must start with its own stream name.
     */
    private void doEnqueue(final String methodName, final List<String> argsList) throws StreamBaseException {
        StreamProperties streamProps = null;
        char delim = ',';
        char quote = '\"';
        String nullString = "null";
        String[] fieldList = null;
        boolean connectionLess = false;
        boolean json = false;

        for (int i = 0; i < argsList.size(); ++i) {
            final String arg = argsList.get(i);
            if (arg.startsWith("-d")) {
                // delimiter
                if (arg.length() != 3) {
                    throw (new StreamBaseException(
                            "Illegal argument to dequeue expected delimiter -d<somechar>"));
                } else {
                    delim = arg.charAt(2);
                }
            } else if (arg.startsWith("-q")) {
                // quote character
                if (arg.length() != 3) {
                    throw (new StreamBaseException(
                            "Illegal argument to dequeue expected quote char -q<somechar>"));
                } else {
                    quote = arg.charAt(2);
                }
            } else if (arg.startsWith("-n")) {
                // null string
                nullString = arg.substring(2);
            } else if (arg.startsWith("-f")) {
                // The field list is always parsed with '"' and ',', whatever -d and -q set, so
                // "-fa,b" names fields a and b.
                fieldList = CSV.readCSVLine(arg.substring(2), '"', ',');                
            } else if (arg.equals("-c")) {
                connectionLess = true;
            } else if (arg.equals("--json")) {
                // json 
                json = true;
            } else {
                streamProps = _client.getStreamProperties(argsList.get(i));
                break;
            }
        }
        final CSV.FormatInfo csvFormat = new CSV.FormatInfo(quote, delim, nullString, null);
        final BufferedReader reader = new BufferedReader(
                new InputStreamReader(System.in));
        String line;
        // The connectionless setting is applied once, before the first line is read.
        _client.enableConnectionlessEnqueue(connectionLess);
        try {
            int lineNum = 1;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                // On Windows, a line whose first character has code 4 (Ctrl-D) ends the input. The
                // line is not empty here, so chars[0] exists.
                if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0) {
                    char [] chars = line.toCharArray();
                    if (chars[0] == 4) {
                        // Terminate on ^D
                        return;
                    }
                }

                // without a stream argument, each line names its own stream
                StreamProperties lineProps = streamProps;
                Tuple tuple;
                // With a stream argument, the whole line is JSON. Otherwise the text before the
                // first delimiter is the stream name and the rest is JSON; for example, with ','
                // the line "s1,{...}" goes to s1. The name cannot contain the delimiter, but the
                // JSON can.
                if (json) {
                    String jsonString;

                    if (lineProps != null) {
                        jsonString = line;
                    } else {
                        int delimIndex = line.indexOf(delim);
                        if (delimIndex < 0) {
                            throw (new StreamBaseException("Line: " + lineNum
                                    + " has no Stream Name"));
                        }    
                        String streamName = line.substring(0, delimIndex);    
                        lineProps = _client.getStreamProperties(streamName);
                        jsonString = line.substring(delimIndex + 1);
                    }
                    tuple = lineProps.getSchema().createTuple();
                    TupleUtil.setTupleFromJSON(tuple, jsonString);
                } else {
                    // Without a stream argument, the first token is the stream name and is
                    // skipped. "s1,1,2" gives tokens [s1,1,2], offset 1 and length 2, and stream
                    // properties are looked up again for each such line.
                    final String[] toks = CSV.readCSVLine(line, quote, delim);
                    int offset = 0;
                    int length = toks.length;
                    if (lineProps == null) {
                        if (toks.length == 0) {
                            throw (new StreamBaseException("Line: " + lineNum + " has no Stream Name"));
                        }
                        String streamName = toks[0];
                        ++offset;
                        --length;
                        lineProps = _client.getStreamProperties(streamName);
                    }
                    // Without -f, fields are filled by position from the tokens. With -f,
                    // createTuple matches them by name and requires exactly one token for each
                    // listed field.
                    if (fieldList == null) {
                        tuple = lineProps.getSchema().createTuple(toks, offset, length, csvFormat);
                    } else {
                        tuple = createTuple(lineProps.getSchema(), fieldList, toks, offset, length, csvFormat);                    
                    }
                }
                _client.enqueue(lineProps, tuple);
                lineNum++;
            }
        } catch (IOException e) {
            // Only read errors from standard input are wrapped here; enqueue and parse failures
            // propagate as thrown.
            throw new StreamBaseException("Unable to enqueue", e);
        }
    }

    /**
     * Looks up a method named after the command with parameters (String, List), searching
     * superclasses as well. "list" therefore reaches list(String, List) and never list(int,
     * String).
     */
    protected void execute() throws StreamBaseException {
        try {
            final Method method = getMethod(getClass(), _command, new Class[] { _command
                    .getClass(), List.class });
            // Methods whose modifiers are exactly private, such as doDequeue and doEnqueue, are
            // treated as unknown commands, so they cannot be run directly by name.
            if (method.getModifiers() == Modifier.PRIVATE)
                throw (new NoSuchMethodException());
            method.invoke(this, new Object[] { _command, _args });
        } catch (final NoSuchMethodException nsme) {
            throw (new StreamBaseException(
                    "Illegal Argument: unknown command: " + _command));
        } catch (final java.lang.IllegalAccessException iae) {
            throw new StreamBaseException(iae);
        } catch (final java.lang.reflect.InvocationTargetException ite) {
            // Unwraps the reflection wrapper so callers see the command's own StreamBaseException
            // or runtime exception. Anything else is wrapped.
            final Throwable cause = ite.getCause();
            if (cause instanceof StreamBaseException) {
                throw ((StreamBaseException) cause);
            }
            if (cause instanceof RuntimeException) {
                throw ((RuntimeException) cause);
            }
            throw new StreamBaseException(ite);
        }
    }

    /**
     * Throws unless the list holds exactly arg_count arguments.
     */
    protected void expectArgs(int arg_count, List<String> args) throws StreamBaseException {
        if (arg_count != args.size()) {
            throw (new StreamBaseException("Expecting: " + arg_count
                    + " argument(s) but got: " + args.size()));
        }
    }

    /**
     * The bounds are inclusive. An upper bound of Integer.MAX_VALUE means no limit and selects the
     * "at least" message: (1, MAX_VALUE) with zero arguments reports "at least: 1".
     */
    protected void expectArgs(int lowerbound, int upperbound, List<String> args) throws StreamBaseException {
        if (args.size() >= lowerbound && args.size() <= upperbound) {
            return;
        }
        if (upperbound == Integer.MAX_VALUE) {
            throw (new StreamBaseException("Expecting: at least: " + lowerbound
                    + " argument(s) but got: " + args.size()));
        }
        throw (new StreamBaseException("Expecting: between: " + lowerbound
                + " and " + upperbound + " argument(s) but got: " + args.size()));
    }

    /**
     * Simple Reflection method to descend class hierarchy looking for the
     * indicated method. Required to work-around private method hierarchy.
     */
    private Method getMethod(final Class clazz, final String method, final Class[] params)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        try {
            Msg.debug("looking for method: {0}", method);
            return clazz.getDeclaredMethod(method, params);
        } catch (final NoSuchMethodException nsme) {
            final Class superClass = clazz.getSuperclass();
            if (superClass != null) {
                return (getMethod(superClass, method, params));
            }
            throw (nsme);
        }
    }

    /**
     * Returns false when no command should run: after --version, after help, or when no command
     * word is left. Options must come before the command, because the first argument that matches
     * none of them becomes the command. For -u and -p, whichever appears last sets the URI.
     */
    boolean init(String[] args) throws StreamBaseException {
        String urls = null;
        int optind = 0;
        for (; optind < args.length; ++optind) {
            if (args[optind].equals("--version")) {
                outStream.println(StreamBaseClient.getVersion());
                return false;
            } else if ((args[optind].startsWith("-h"))
                    || (args[optind].startsWith("--help"))) {
                usage();
                return false;
            } else if (args[optind].startsWith("-u")) {
                urls = args[optind].substring(2);
            } else if (args[optind].startsWith("-p")) {
                try {
                    // -p builds a localhost URI with the given port; a port that is not a number
                    // is reported as a URIException.
                    urls = (new StreamBaseURI(
                                                "localhost", "", 
                                                Integer.parseInt(args[optind].substring(2)))).toString();
                } catch (NumberFormatException e) {
                    throw new URIException(args[optind].substring(2),
                            "invalid port number");
                }
            } else if (args[optind].startsWith("-o")) {
                try {
                    // The file is opened with a buffer. The shutdown hook closes it at JVM exit so
                    // buffered output reaches the file.
                    this.outStream = new PrintStream(new BufferedOutputStream(
                            new FileOutputStream(args[optind].substring(2))));
                    Thread shutdownHook = new Thread() {
                        @Override
                        public void run() {
                            Util.close(outStream);
                        }
                    };
                    Runtime.getRuntime().addShutdownHook(shutdownHook);
                } catch (FileNotFoundException e) {
                    throw new StreamBaseException(e);
                }
            } else {
                break;
            }
        }
        if (optind >= args.length) {
            usage();
            return false;
        }
        // Without -u or -p, the URI comes from the environment.
        if (urls == null) {
            urls = StreamBaseURI.fromEnvironment().toString();
        }

        _command = args[optind++];
        while (optind < args.length) {
            _args.add(args[optind++]);
        }
        // The connection is created only after parsing succeeds, so --version, help and usage
        // errors never connect.
        _client = new StreamBaseClient(urls);

        return true;
    }

    /**
     * Prints one "type<TAB>name" line for each entity. Known type names are shown in EntityType's
     * display form; unrecognised ones are printed as given.
     */
    protected void list(final int flags, final String type) throws StreamBaseException {

        final String[] result = _client.listEntities(type, flags);
        String displayType = type;
        EntityType enType = EntityType.forName(type);
        if (enType != null) {
            displayType = enType.toString();
        }        
        for (int i = 0; i < result.length; ++i) {
            outStream.println(displayType + "\t" + result[i]);
        }
    }    
    
    /**
     * Switch letters can be combined: "-cm" gives flags 1|2 = 3. Each type is listed as soon as it
     * is read, so switches affect only the types that come after them. In "list stream -c schema",
     * stream is listed with flags 0 and schema with 1.
     */
    protected void list(final String method, final List<String> args) throws StreamBaseException {
        boolean noargs = true;
        int flags = 0;
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i).toString().startsWith("-")) {
                String arg = args.get(i);
                for (int index = 1; index < arg.length(); index++) {
                    switch (arg.charAt(index)) {
                    case 'a':
                        // no-op, kept for backwards compatibility
                        break;
                    case 'c':
                        flags |= 1;
                        break;
                    case 'm':
                        flags |= 2;
                        break;
                    default:
                        throw new StreamBaseException("Invalid switch -" + arg.charAt(index));
                    }
                }
            } else {
                noargs = false;
                String type = args.get(i).toString();
                list(flags, type);
            }
        }
        // If no type was named, including when only switches were given, five standard entity
        // types are listed with the accumulated flags.
        if (noargs) {
            list(flags, EntityType.CONTAINER.toString());
            list(flags, EntityType.STREAM.toString());
            list(flags, EntityType.SCHEMA.toString());
            list(flags, EntityType.OPERATOR.toString());
            list(flags, EntityType.WINDOW_SPEC.toString());
        }
    }

    /**
     * Accepts no arguments, "--verbose" alone, or "--operators" with an optional container name;
     * any other combination throws. Without a name, containerName stays empty.
     */
    protected void status(final String method, final List<String> args) throws StreamBaseException {
        boolean verbose = false;
        boolean operators = false;
        String containerName = "";

        if (args.size() == 1 && "--verbose".equals(args.get(0))) {
            verbose = true;
        } else if ((args.size() > 0) && ("--operators".equals(args.get(0)))) {
            operators = true;
            if (args.size() == 2) {
                containerName = args.get(1);
            } else if (args.size() != 1) {
                throw new StreamBaseException(
                        "Illegal status arguments. usage: " +
                        "status [--verbose]|[--operators [containerName]]");
            }

        } else {
            if (args.size() != 0) {
                throw new StreamBaseException(
                        "Illegal status arguments. usage: " +
                        "status [--verbose]|[--operators [containerName]]");                
            }
        }
        String[] results = (String[])null;
        if (operators) {
            results = _client.operatorStatus(containerName);
        } else {
            results = _client.status(verbose);
        }
        for (int i = 0; i < results.length; ++i) {
            outStream.println(results[i]);
        }
    }
    
    protected void typecheck(final String method, final List<String> args) throws StreamBaseException {
        boolean full = false;
        String filename;
        if (args.size() == 1) {
            filename = args.get(0);
        } else if (args.size() == 2 && "--full".equals(args.get(0))) {
            full = true;
            filename = args.get(1);
        } else {
            throw new StreamBaseException("Illegal typecheck arguments. usage: typecheck [--full] <file.sbapp>");
        }

        File file = new File(filename);
        String application;
        try {
            application = Util.readFile(file).toString();
        } catch (FileNotFoundException e) {
            throw new StreamBaseException(Msg.format("Unable to open file: {0}", file.getAbsolutePath()), e);
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("Error reading file: {0}", file.getAbsolutePath()), e);
        }
        StreamProperties[] streams = _client.typecheck(application, full);
        for (int i = 0; i < streams.length; ++i) {
            outStream.println("stream " + streams[i]);
        }
    }

    protected void commandLineUsage() {
    	outStream.println("Usage: " + _usage_command_name + " [-uStreamBase-URI|-pPORT|-oOutputFile] command [command-args]");
    }
    
    /**
     * Printed to outStream, so after -o the usage text goes to that file.
     */
    protected void usage() {
        commandLineUsage();
        outStream.println(" StreamBase-URI: sb://host[:port][/container], default: sb://localhost:10000/default");
        outStream.println(" Commands: ");
        outStream.println("     status [--verbose]|[--operators [containerName]]");
        outStream.println("     typecheck [--full] <file.sbapp>");
        outStream.println("        typecheck network with provided application");
        outStream.println("     enqueue|enq [-d<delimiter>|-q<quotechar>|-n<null>|-f<field1>,<field2>,...] <stream>");
        outStream.println("        read tuples from stdin, enqueue them to stream");
        outStream.println("     dequeue|deq [-d<delmiter>|-q<quotechar>|-n<null>|-v|--all|--info|--header]");
        outStream.println("             [ <stream1> [-a<logicalstream1> -w'<predicate>'] [ <stream2> ... ] ]");
        outStream.println("        subscribe to named streams (or all output streams, if none are given,");
        outStream.println("        or absolutely all streams if \"--all\" is given)");
        outStream.println("     list [-a|c|m] [entity-type]");
        outStream.println("        list the entities in the server");
        outStream.println("            -a no-op (maintained for backwards compatibility)");
        outStream.println("            -c to include container name in entity name (off by default)");
        outStream.println("            -m to include all sub-modules (off by default)");
        outStream.println("     describe <entity-name>");
        outStream.println("     version");
    }

    /**
     * Ignores its arguments; the "version" command prints the same text as the --version option.
     */
    protected void version(String method, List<String> args) throws StreamBaseException {
        outStream.println(StreamBaseClient.getVersion());
    }

}
