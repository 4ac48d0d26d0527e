/*
 * Holds a parsed pattern query: template, optional WHERE predicate, window type and size, storage
 * method, polling interval, optional target list and order field. It builds the query as streams
 * through AppBuilder. implement adds sequence ids and a __WINDOW_ORDER__ field to every input,
 * splits inputs used under several aliases, and plans the normalized template with the predicate.
 * It then strips or replaces the output fields and connects the result to the output stream.
 * printStreamSQL renders the query as SELECT ... FROM PATTERN ... WITHIN text.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.AppUtil;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.typecheck.AppBuilder;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class Pattern {
  private final Template template;
  private final ParsedPredicate predicate;
  private final Loc<WindowTypes> windowType;
  private final LocatedString windowSize;
  private final StorageMethod storageMethod;
  private final Interval pollingInterval;
  private final PatternTargetList targets;
  private final Schema outputSchema;
  private final LocatedString orderFieldName;

  public Pattern(Template template,
                 ParsedPredicate predicate,
                 Loc<WindowTypes> windowType,
                 LocatedString windowSize,
                 StorageMethod storageType,
                 Interval pollingInterval,
                 PatternTargetList targets,
                 LocatedString orderFieldName) {
    this.template = template;
    this.predicate = predicate;
    this.windowType = windowType;
    this.windowSize = windowSize;
    this.storageMethod = storageType;
    this.pollingInterval = pollingInterval;
    this.targets = targets;
    // With a target list the output schema is the list's schema; without one it is the template's
    // own output, the delta-join form. It is null when both are null.
    if (targets == null) {
      outputSchema = (template == null ? null : template.getOutputSchema());
    } else {
      outputSchema = targets.getSchema();
    }
    this.orderFieldName = orderFieldName;
  }

  /**
   * Implements this pattern in the given AppBuilder by connecting the streams
   * of the given input ports to the given output stream.
   */
  public void implementByPort(List<InputPort> inputs,
                              Stream outputStream,
                              AppBuilder builder) throws StreamBaseException {
    List<Stream> inputStreams = new ArrayList<>();
    // Streams come from the ports, but the ports themselves are passed as the items that key each
    // InputStreamRef, index for index.
    for (InputPort input : inputs) {
      inputStreams.add(input.getStream());
    }
    implement(inputStreams, inputs, outputStream, builder);
  }

  public void implementByStream(List<Stream> inputStreams,
                                Stream outputStream,
                                AppBuilder builder) throws StreamBaseException {
    // Each stream serves both as input and as its own key item.
    implement(inputStreams, inputStreams, outputStream, builder);
  }

  private void implement(List<Stream> inputStreams,
                         List<? extends TupleItem> items,
                         Stream outputStream,
                         AppBuilder builder) throws StreamBaseException {
    // getStorageType must be non-null here; its non-deprecated form is used for the sequence ids.
    StorageMethod meth = getStorageType().getNonDeprecated();
    Stream pollingStream = null;
    List<Stream> sequencedInputStreams;
    switch (Loc.unwrap(windowType)) {
      case TIME:{
        sequencedInputStreams = builder.addSequenceId(inputStreams, "__SEQ_ID__", meth);
        break;
      }
      case VALUE:{
        // For VALUE windows the sequencer also receives the order field, polling interval and an
        // elapsed-field name.
        sequencedInputStreams = builder.addSequenceId(inputStreams, "__SEQ_ID__",
                                                      Loc.unwrap(orderFieldName),
                                                      pollingInterval,
                                                      orderFieldName + "__ELAPSED__",
                                                      meth);
        // The returned list has one extra entry after the inputs, used as the polling stream.
        // Example: with 2 inputs, indexes 0 and 1 are the inputs and index 2 is polling.
        pollingStream = sequencedInputStreams.get(inputStreams.size());
        break;
      }
      default:{
        // Any other window type fails with a type-check error at the window clause, naming the
        // type in lowercase.
        throw new TypecheckException(windowType, 
                                     Msg.format("Unsupported window type {0}",
                                           windowType.getValue().name()
                                                     .toLowerCase()));
      }
    }

    Map<InputStreamRef, Stream> streamMap = new HashMap<>();
    for (int i = 0; i < inputStreams.size(); i++) {
      // Index i of sequencedInputStreams must match index i of items, or streams would be keyed to
      // the wrong input.
      Stream sequencedStream = sequencedInputStreams.get(i);
      AppBuilder.MapBuilder windowOrderAdder = new AppBuilder.MapBuilder(builder, sequencedStream);
      // The now() stamp is the order field that getOrderField reports for TIME windows.
      windowOrderAdder.addField("__WINDOW_ORDER__", "now()");
      
      // For VALUE windows the user's order field must exist on every sequenced input. The error
      // points at the order-field text.
      if (Loc.equalsValue(windowType, WindowTypes.VALUE) && 
          ! sequencedStream.getSchema().hasField(orderFieldName)) {
        throw new TypecheckException(orderFieldName, 
                                     Msg.format("Can not find a field named {0} in stream {1}",
                                           orderFieldName,
                                           sequencedStream.getName()));
      }
      
      Stream sequencedAndOrderedStream = windowOrderAdder.createStream();
      // Store by InputStreamRef so we can remap after doing the map
      streamMap.put(new InputStreamRef(items.get(i)), sequencedAndOrderedStream);
    }
    // If there are multiple aliases for a given input stream, we need
    // to split it.
    // First, collect all the aliases per stream.
    Map<InputStreamRef, List<String>> aliasesByStreamRef = new HashMap<>();
    List<StreamTemplate> streamTemplates = template.getStreamTemplates();
    for (StreamTemplate templ : streamTemplates) {
      // Each stream template must refer to exactly one input. Only the assert checks this; get(0)
      // takes the first item.
      assert templ.getInputStreamItems().size() == 1;
      InputStreamRef ref = templ.getInputStreamItems().get(0);
      if (! aliasesByStreamRef.containsKey(ref)) {
        aliasesByStreamRef.put(ref, new LinkedList<String>());
      }
      aliasesByStreamRef.get(ref).add(templ.getAlias());
    }
    // Next, split it up if necessary
    Map<AliasedInputStreamRef, Stream> streamsByAlias = new HashMap<>();
    for (InputStreamRef s : aliasesByStreamRef.keySet()) {
      List<String> aliases = aliasesByStreamRef.get(s);
      // One alias reuses the stream directly. With n aliases, splitStream gives n streams and
      // alias i gets split[i]. Example: an input used as x and y yields two copies, in the order
      // its templates were listed.
      if (aliases.size() == 1) {
        streamsByAlias.put(new AliasedInputStreamRef(s, aliases.get(0)), streamMap.get(s));
      } else {
        List<Stream> split = builder.splitStream(streamMap.get(s), aliases.size());
        for (int i = 0; i < aliases.size(); i++) {
          streamsByAlias.put(new AliasedInputStreamRef(s, aliases.get(i)), split.get(i));
        }
      }
    }
    TemplatePlanContext ctxt = new TemplatePlanContext(this, builder, streamsByAlias, pollingInterval);
    // A polling stream exists only for VALUE windows.
    if (pollingStream != null) {
      ctxt.setPollingStream(pollingStream);
    }
    // Planning uses the normalized copy. The unnormalized template is kept for logging and for
    // printStreamSQL.
    Template t = template.normalize();
    Msg.debug("Original template: {0} Normalized template: {1}",
              template,
              t);
    t.getAliases(); // force an early check
    Stream resultsStream = t.plan(ctxt, predicate);
    
    for (AppQueryTable qt : ctxt.getStreamCacheQueryTables()) {
      // The query tables the context created while planning are marked to be truncated on
      // shutdown.
      qt.setTruncateOnShutdown(true);
    }
    
    Stream resultsStreamWithoutGeneratedFields = createFinalStream(builder, ctxt, resultsStream);
    
    builder.connectStreams(resultsStreamWithoutGeneratedFields, outputStream);
  }

  private Stream createFinalStream(
      AppBuilder builder,
      TemplatePlanContext ctxt,
      Stream resultsStream) throws TypecheckException {
    AppBuilder.MapBuilder mapBuilder = new AppBuilder.MapBuilder(builder, resultsStream);
    if (targets == null) {
      // Delta join
      for (Schema.Field field: resultsStream.getSchema().getFields()) {
        // Matched by suffix, so prefixed copies of the generated sequence and order fields are
        // dropped as well.
        if (field.getName().endsWith("__SEQ_ID__") ||
            field.getName().endsWith("__WINDOW_ORDER__")) {
          mapBuilder.removeField(field.getName());
        } else if (field.getName().equals(ctxt.getPollingTimeField())) {
          mapBuilder.removeField(field.getName());
        }
      }
    } else {
      // remove all fields.  We know that the expressions in target are
      // in the target order.  the targets.getRewrittenExprs(stream) 
      // gets the exprs rewritten for the stream and the targets.getSchema()
      // gets the output schema.
      mapBuilder.removeAllFields();
      CExprList exprs = targets.getRewrittenExprs(resultsStream);
      Schema s = targets.getSchema();
      // Field i of the target schema takes rewritten expression i; the assert requires their data
      // types to match.
      for (int i = 0; i < exprs.size(); i++) {
        CExpr e = exprs.get(i);
        Schema.Field f = s.getField(i);
        assert e.getType().getDataType().equals(f.getDataType());
        mapBuilder.addField(f.getName(), e);
      }
    }
    return mapBuilder.createStream();
  }

  WindowTypes getWindowType() {
    return Loc.unwrap(windowType);
  }
  String getWindowSize() {
    return Loc.unwrap(windowSize);
  }

  StorageMethod getStorageType() {
    return storageMethod;
  }

  public void printTargetList(SQLRep rep, Operator operator) throws NoSQLRepException {
    if (targets == null) {
      printDeltaTargetList(rep, operator);
    } else {
      targets.printSQL(rep, operator);
    }
  }

  private void printDeltaTargetList(SQLRep rep, Operator operator) {
    boolean first = true;
    for (Schema.Field f : getOutputSchema().getFields()) {
      if (first) {
        first = false;
      } else {
        rep.print(", ");
      }
      // all delta quantities must be from input streams, and have names
      // of the form <alias_name>_<field_name>.  check that now.
      String name = f.getName();
      // Only the first underscore splits the name. Example: "x_price" gives alias "x" and field
      // "price" and prints as <stream of x>.price AS x_price.
      int underscore = name.indexOf('_');
      assert underscore >= 0;
      String alias = name.substring(0, underscore);
      String field = name.substring(underscore+1);
      printInputNameForStreamSQL(rep, operator, alias);
      rep.print(".").print(field).print(" AS ").print(name);
    }
  }

  /**
   * Matches a whole alias such as "input2", capturing the number.
   */
  protected static java.util.regex.Pattern INPUT_NUM_PATTERN =
    java.util.regex.Pattern.compile("input(\\d+)");

  private static void printInputNameForStreamSQL(SQLRep rep, Operator operator, String streamAlias) {
    Matcher m = INPUT_NUM_PATTERN.matcher(streamAlias);
    if (! m.matches()) {
      rep.printStreamName(streamAlias);
    } else {
      // Input numbers start at 1 while operator inputs start at 0, so "input2" prints the stream
      // of getInput(1). Any other alias is printed as written.
      int num = Integer.parseInt(m.group(1));
      rep.printStreamName(operator.getInput(num-1).getStream());
    }
  }

  public void printStreamSQL(SQLRep rep, Operator operator) throws NoSQLRepException {
    rep.print("SELECT ");
    printTargetList(rep, operator);
    rep.println();
    rep.print("FROM PATTERN ");
    template.printStreamSQL(rep, operator);
    rep.print(" WITHIN ");
    // TIME windows end with " TIME"; VALUE windows end with " ON <field>". A WHERE line using the
    // predicate's original expression follows when a predicate exists.
    rep.print(windowSize);
    switch (Loc.unwrap(windowType)) {
      case TIME: {
        rep.print(" TIME");
        break;
      }
      case VALUE: {
        rep.print(" ON ");
        rep.printIdentifier(orderFieldName.getValue());
        break;
      }
      default: {
        throw new NoSQLRepException("Unrecognized window type");
      }
    }
    if (predicate != null) {
      rep.println().print("WHERE ").print(predicate.getOriginalExpr(), operator);
    }
  }
  public Schema getOutputSchema() {
    return outputSchema;
  }

  /**
   * The alias is used to construct the name of the order field as it appears
   * in the stream.
   */
  public String getOrderField(String streamAlias) {
    // The name is mangled with the stream alias; TIME uses the generated __WINDOW_ORDER__ field
    // and VALUE uses the user's order field. Other types throw an unchecked exception, not a
    // type-check error.
    switch (Loc.unwrap(windowType)) {
      case TIME: {
        return AppUtil.mangleFieldName(streamAlias, "__WINDOW_ORDER__");
      }
      case VALUE: {
        assert orderFieldName != null;
        return AppUtil.mangleFieldName(streamAlias, Loc.unwrap(orderFieldName));
      }
      default: {
        throw new RuntimeException(Msg.format("Unsupported window type {0}", windowType));
      }
    }
  }
  
  /**
   * @return the default order field name for this window type
   */
  public String getOrderField() {
    // Same choice as getOrderField(String), but the name is not mangled with an alias.
    switch (Loc.unwrap(windowType)) {
      case TIME: {
        return "__WINDOW_ORDER__";
      }
      case VALUE: {
        assert orderFieldName != null;
        return Loc.unwrap(orderFieldName);
      }
      default: {
        throw new RuntimeException(Msg.format("Unsupported window type {0}", windowType));
      }
    }
  }

}
