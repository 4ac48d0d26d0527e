package com.melnodor.sb.convert;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A buffer in which an application, or a part of one, is written as StreamSQL text. Lines are
 * indented by the current indentation; names that are not plain identifiers are quoted; parts
 * that have no StreamSQL form are recorded as warnings (and written as comments).
 */
public class SQLRep implements CharSequence {
    private static final int INDENT = 4;
    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z_0-9]*");

    /**
     * Rewrites the text of an expression before it is printed.
     */
    public interface StringProcessor {
        String process(String text);
    }

    /**
     * Replaces whole words: each even entry of the array by the entry after it. Words inside
     * string literals are left alone.
     */
    public static class WordSubstitutor implements StringProcessor {
        private final String[] pairs;

        public WordSubstitutor(String[] pairs) {
            this.pairs = pairs;
        }

        @Override
        public String process(String text) {
            StringBuilder sb = new StringBuilder();
            Matcher m = WORD.matcher(text);
            int last = 0;
            while (m.find()) {
                if (insideLiteral(text, m.start()))
                    continue;
                sb.append(text, last, m.start());
                String word = m.group();
                for (int i = 0; i + 1 < pairs.length; i += 2) {
                    if (pairs[i].equals(word)) {
                        word = pairs[i + 1];
                        break;
                    }
                }
                sb.append(word);
                last = m.end();
            }
            return sb.append(text.substring(last)).toString();
        }

        private static boolean insideLiteral(String text, int pos) {
            char quote = 0;
            for (int i = 0; i < pos; i++) {
                char c = text.charAt(i);
                if (quote != 0 && c == '\\')
                    i++;
                else if (quote == 0 && (c == '\'' || c == '"'))
                    quote = c;
                else if (c == quote)
                    quote = 0;
            }
            return quote != 0;
        }
    }

    /**
     * Applies its processors in order.
     */
    public static class CompoundStringProcessor implements StringProcessor {
        private final StringProcessor[] processors;

        public CompoundStringProcessor(StringProcessor... processors) {
            this.processors = processors;
        }

        @Override
        public String process(String text) {
            for (StringProcessor p : processors) {
                if (p != null)
                    text = p.process(text);
            }
            return text;
        }
    }

    private final StringBuilder buf = new StringBuilder();
    private final List<String> warnings = new ArrayList<String>();
    private int indent = 0;
    private boolean lineStart = true;

    public static String getTableName(AppQueryTable table) {
        return SSQLUtil.maybeQuoteIdentifier(table.getName());
    }

    public static String mangleStreamName(Stream stream) {
        return mangleStreamName(stream.getName());
    }

    public static String mangleStreamName(CharSequence name) {
        return SSQLUtil.maybeQuoteIdentifier(name.toString());
    }

    /**
     * Appends the text; a new line starts with the indentation.
     */
    public SQLRep print(CharSequence text) {
        String s = String.valueOf(text);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (lineStart && c != '\n') {
                for (int j = 0; j < indent; j++)
                    buf.append(' ');
                lineStart = false;
            }
            buf.append(c);
            if (c == '\n')
                lineStart = true;
        }
        return this;
    }

    public SQLRep print(Object o) {
        return o instanceof CExpr ? print((CExpr) o) : print(String.valueOf(o));
    }

    public SQLRep print(CExpr expr) {
        return print(expr.getStringRep());
    }

    public SQLRep print(CExpr expr, Operator op) {
        return print(expr, op, null, null);
    }

    /**
     * Prints the expression, as the processor rewrites it; with a schema of one field, the
     * expression is named after that field.
     */
    public SQLRep print(CExpr expr, Operator op, Schema schema, StringProcessor processor) {
        String text = expr.getStringRep();
        if (processor != null)
            text = processor.process(text);
        print(text);
        if (schema != null && schema.getFieldCount() == 1 && !(expr instanceof TargetedExpr))
            print(" AS ").printIdentifier(schema.getField(0).getName());
        return this;
    }

    public SQLRep print(List<? extends CExpr> exprs, Operator op) {
        return print(exprs, op, null, null, null);
    }

    public SQLRep print(List<? extends CExpr> exprs, Operator op, Schema schema) {
        return print(exprs, op, schema, null, null);
    }

    /**
     * Prints the expressions separated by commas, each rewritten by both processors; with a
     * schema, expression i is named after field i.
     */
    public SQLRep print(List<? extends CExpr> exprs, Operator op, Schema schema, StringProcessor processor,
            StringProcessor processor2) {
        StringProcessor both = new CompoundStringProcessor(processor, processor2);
        for (int i = 0; i < exprs.size(); i++) {
            if (i > 0)
                print(", ");
            CExpr expr = exprs.get(i);
            print(both.process(expr.getStringRep()));
            if (schema != null && i < schema.getFieldCount() && !(expr instanceof TargetedExpr))
                print(" AS ").printIdentifier(schema.getField(i).getName());
        }
        return this;
    }

    public SQLRep println() {
        return print("\n");
    }

    public SQLRep println(CharSequence text) {
        return print(text).println();
    }

    /**
     * Ends the current line, unless nothing has been written on it yet.
     */
    public SQLRep startLine() {
        return lineStart ? this : println();
    }

    public SQLRep increaseIndent() {
        return increaseIndent(INDENT);
    }

    public SQLRep increaseIndent(int amount) {
        indent += amount;
        return this;
    }

    public SQLRep decreaseIndent() {
        return decreaseIndent(INDENT);
    }

    public SQLRep decreaseIndent(int amount) {
        indent = Math.max(0, indent - amount);
        return this;
    }

    public SQLRep printIdentifier(String name) {
        return print(SSQLUtil.maybeQuoteIdentifier(name));
    }

    public SQLRep printStringLiteral(String text) {
        return print(ExprUtil.quote(text));
    }

    public SQLRep printStreamName(Stream stream) {
        return print(mangleStreamName(stream));
    }

    public SQLRep printStreamName(CharSequence name) {
        return print(mangleStreamName(name));
    }

    public SQLRep printTableName(AppQueryTable table) {
        return print(getTableName(table));
    }

    /**
     * FROM and the operator's input streams, separated by commas.
     */
    public SQLRep printFrom(Operator op) {
        return printFrom(op, null);
    }

    /**
     * FROM and the operator's input streams, input i named by alias i when aliases are given.
     */
    public SQLRep printFrom(Operator op, List<String> aliases) {
        print("FROM ");
        for (int i = 0; i < op.getInputCount(); i++) {
            if (i > 0)
                print(", ");
            printStreamName(op.getInput(i).getStream());
            if (aliases != null && i < aliases.size())
                print(" AS ").printIdentifier(aliases.get(i));
        }
        return this;
    }

    /**
     * INTO and the operator's output streams, separated by commas.
     */
    public SQLRep printInto(Operator op) {
        print("INTO ");
        for (int i = 0; i < op.getOutputCount(); i++) {
            if (i > 0)
                print(", ");
            printStreamName(op.getOutput(i).getStream());
        }
        return this;
    }

    public SQLRep printTargetList(TargetList targets, Operator op) throws NoSQLRepException {
        try {
            return print(targets.getStringRep());
        } catch (ExprException e) {
            throw new NoSQLRepException(op, e.getMessage());
        }
    }

    /**
     * An interval expression as written (its text), an interval as its value.
     */
    public SQLRep printIntervalExpr(Object interval) {
        if (interval instanceof IntervalExpr)
            return print(((IntervalExpr) interval).getExprString().getString());
        return print(interval instanceof Interval ? ((Interval) interval).toSQLRep() : String.valueOf(interval));
    }

    /**
     * The type as a StreamSQL field type: a type name, list(element), a schema name or field
     * list for a tuple, @name for a capture, (arguments) -> result for a function.
     */
    public SQLRep printFieldType(CompleteDataType type) {
        switch (type.getDataType()) {
        case TUPLE:
            Schema schema = type.getSchema();
            if (!Util.isEmpty(schema.getName()) && !Util.isAutoGeneratedAnonymousSchemaName(schema.getName()))
                return printIdentifier(schema.getName());
            return printSchema(schema);
        case LIST:
            print("list(");
            printFieldType(type.getElementType());
            return print(")");
        case CAPTURE:
            return print("@").printIdentifier(((CompleteDataType.CaptureType) type).getCaptureName());
        case FUNCTION:
            printSchema(type.getArgumentSchema() != null ? type.getArgumentSchema() : new Schema(null, new Schema.Field[0]));
            print(" -> ");
            return printFieldType(type.getReturnType());
        default:
            return print(type.getDataType().getName());
        }
    }

    /**
     * The fields of the schema as (name type, ...).
     */
    public SQLRep printSchema(Schema schema) {
        print("(");
        for (int i = 0; i < schema.getFieldCount(); i++) {
            if (i > 0)
                print(", ");
            printIdentifier(schema.getField(i).getName()).print(" ");
            printFieldType(schema.getField(i).getCompleteDataType());
        }
        return print(")");
    }

    public SQLRep printNamedSchemaDecl(Schema schema) {
        print("CREATE SCHEMA ").printIdentifier(schema.getName()).print(" ");
        return printSchema(schema).println(";");
    }

    public SQLRep printNamedTableSchemaDecl(String name, TableSchema tableSchema) {
        print("CREATE TABLE SCHEMA ").printIdentifier(name).print(" ");
        printSchema(tableSchema.getSchema());
        for (TableIndex index : tableSchema.getIndexes()) {
            print(index.isPrimary() ? " PRIMARY KEY (" : " SECONDARY KEY (");
            Schema keys = index.getKeySchema();
            for (int i = 0; i < keys.getFieldCount(); i++) {
                if (i > 0)
                    print(", ");
                printIdentifier(keys.getField(i).getName());
            }
            print(") USING ").print(index.getType().toString().toUpperCase());
        }
        return println(";");
    }

    /**
     * Module parameters as (name = value, ...); nothing for no parameters.
     */
    public SQLRep printLocatedStringParams(Map<LocatedString, LocatedString> params) {
        if (params == null || params.isEmpty())
            return this;
        print(" (");
        boolean first = true;
        for (Map.Entry<LocatedString, LocatedString> e : params.entrySet()) {
            if (!first)
                print(", ");
            first = false;
            printIdentifier(e.getKey().getString()).print(" = ").printStringLiteral(LocatedString.unwrap(e.getValue()));
        }
        return print(")");
    }

    /**
     * A statement's parameters as WITH PARAMETERS (name = 'value', ...); nothing for no parameters.
     */
    public SQLRep printWithParameters(Map<String, String> params) {
        if (params == null || params.isEmpty())
            return this;
        print(" WITH PARAMETERS (");
        boolean first = true;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!first)
                print(", ");
            first = false;
            printIdentifier(e.getKey()).print(" = ").printStringLiteral(e.getValue());
        }
        return print(")");
    }

    /**
     * Records a warning about the current statement and writes it as a comment line.
     */
    public SQLRep addLineWarning(String message) {
        warnings.add(message);
        return startLine().print("-- WARNING: ").println(message);
    }

    /**
     * Records a warning and writes it as a comment in the text.
     */
    public SQLRep warn(String message) {
        warnings.add(message);
        return print("/* WARNING: " + message.replace("*/", "* /") + " */");
    }

    public int getWarningCount() {
        return warnings.size();
    }

    public String getAllWarnings() {
        return Util.join("\n", warnings);
    }

    @Override
    public String toString() {
        return buf.toString();
    }

    @Override
    public int length() {
        return buf.length();
    }

    @Override
    public char charAt(int index) {
        return buf.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return buf.subSequence(start, end);
    }
}
