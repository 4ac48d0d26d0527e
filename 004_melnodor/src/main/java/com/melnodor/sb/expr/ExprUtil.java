/*
 * Turns expression, alias and type text into trees, and then into unbound expressions and types.
 * makeParser wraps the StreamSQL lexer in ExpressionTokens, so the parser's expression rules read
 * the extra reserved words as names; each parse method turns parser failures into an ExprException
 * through syntaxError. TreeReader walks the parser's sibling chains into SBExpr objects and hands
 * function-literal signatures to IrTypeReader, which keeps schema names unresolved. TypeReader
 * instead resolves names at once through a SchemaProvider. The other static helpers bind
 * expression lists, classify projections, build schemas from named expressions, quote names and
 * strings, and generate run-time message code; the only shared state is a per-thread flag that
 * controls how names print.
 */
package com.melnodor.sb.expr;
import com.melnodor.sb.operator.TypecheckException;

import antlr.TokenStream;

import antlr.Token;

import com.melnodor.sb.ir.ReturnTypeIr;

import com.melnodor.sb.ir.ParentSchemaIr;

import com.melnodor.sb.ir.SchemaFieldIr;

import com.melnodor.sb.ir.SchemaFieldTypeIr;

import com.melnodor.sb.ir.SchemaIr;

import antlr.ASTFactory;
import antlr.LLkParser;
import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.TokenStreamRecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.gen.ExprTokenTypes;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.streamsql.gen.StreamSQLLexer;
import com.melnodor.sb.streamsql.gen.StreamSQLParser;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.TextLocation;
import com.melnodor.sb.util.Util;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Expression helpers: parsing expression and type text with the StreamSQL lexer and the
 * expression rules of the StreamSQL parser, turning the parser's expression trees into unbound
 * expressions, binding lists of expressions, and building schemas from expressions.
 */
public class ExprUtil implements ExprTokenTypes {

    /** What a projected expression is, see {@link #getExprType}. */
    public enum ProjectionType {
        /** A reference to a field of the table. */
        SIMPLE_FIELD_REFS,
        /** Any other expression without aggregates. */
        SIMPLE_EXPR,
        /** An expression that uses an aggregate function. */
        AGGREGATE
    }

    /**
     * The class has only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private ExprUtil() {
    }

    // ---- parsing ----

    public static SBExpr parseUnbound(String expr) throws ExprException {
        // Wraps the plain text as a LocatedString, so the overload below can locate its syntax
        // errors.
        return parseUnbound(LocatedString.wrap(expr));
    }

    /**
     * Parses expression text, such as "a + f(b) AS c", into an unbound expression located within
     * the location of expr.
     */
    public static SBExpr parseUnbound(LocatedString expr) throws ExprException {
        Location loc = expr.getLocation();
        StreamSQLParser parser = makeParser(expr.getString());
        // Each parser failure kind becomes one ExprException. TokenStreamRecognitionException
        // wraps a lexer's recognition error, so its position comes from e.recog. It must be caught
        // before TokenStreamException, its superclass, which has no position and so passes -1,
        // leaving the error at loc.
        try {
            parser.expr();
        } catch (RecognitionException e) {
            throw syntaxError(loc, expr, e.getLine(), e.getColumn(), e.getMessage(), e);
        } catch (TokenStreamRecognitionException e) {
            throw syntaxError(loc, expr, e.recog.getLine(), e.recog.getColumn(), e.recog.getMessage(), e);
        } catch (TokenStreamException e) {
            throw syntaxError(loc, expr, -1, -1, e.getMessage(), e);
        }
        // The parser's result is the first node of a sibling chain; toUnbound reads just the first
        // expression from it.
        return toUnbound(loc, parser.getAST());
    }

    /** Parses a comma-separated list of expressions, each possibly with an AS alias. */
    public static List<SBExpr> parseUnboundList(LocatedString exprs) throws ExprException {
        StreamSQLParser parser = makeParser(exprs.getString());
        Location loc = exprs.getLocation();
        try {
            parser.expr_list();
            // If expr_list returns with tokens still left, the first leftover token is reported as
            // unexpected, so trailing text is never dropped without an error.
            if (parser.LA(1) != EOF) {
                throw syntaxError(loc, exprs, parser.LT(1).getLine(), parser.LT(1).getColumn(),
                        Msg.format("unexpected \"{0}\"", parser.LT(1).getText()), null);
            }
        } catch (RecognitionException e) {
            throw syntaxError(loc, exprs, e.getLine(), e.getColumn(), e.getMessage(), e);
        } catch (TokenStreamException e) {
            throw syntaxError(loc, exprs, -1, -1, e.getMessage(), e);
        } catch (SSQLException e) {
            // The ExprException(LocatedItem, Throwable) constructor copies the message, and when
            // loc has no location it keeps the location the SSQLException carries.
            throw new ExprException(loc, e);
        }
        return toUnboundList(loc, parser.getAST());
    }

    /**
     * Parses an output field name as written after AS: a name, qualifier.name (a field of a
     * tuple field), or [prefix]*[suffix] for the fields a "*" stands for.
     */
    static AsTarget parseTarget(LocatedString name) throws ExprException {
        // A plain identifier needs no parsing; only forms with a dot or a star go through the
        // qualified_name rule.
        if (Util.isValidIdentifier(name.getString())) {
            return new NamedAsTarget(name);
        }
        Location loc = name.getLocation();
        StreamSQLParser parser = makeParser(name.getString());
        try {
            parser.qualified_name();
            if (parser.LA(1) != EOF) {
                throw syntaxError(loc, name, parser.LT(1).getLine(), parser.LT(1).getColumn(),
                        Msg.format("unexpected \"{0}\"", parser.LT(1).getText()), null);
            }
        } catch (RecognitionException e) {
            throw syntaxError(loc, name, e.getLine(), e.getColumn(), e.getMessage(), e);
        } catch (TokenStreamException e) {
            throw syntaxError(loc, name, -1, -1, e.getMessage(), e);
        }
        // qualified_name leaves its result as a chain of top-level siblings. They are collected
        // into a list so that target can look at the first node and recurse into the rest.
        List<AST> nodes = new ArrayList<AST>();
        for (AST n = parser.getAST(); n != null; n = n.getNextSibling()) {
            nodes.add(n);
        }
        // This reader has no node to read; it serves only for its target method and its location
        // and name helpers, with a null parent location.
        return new TreeReader(loc, null).target(nodes);
    }

    private static StreamSQLParser makeParser(String text) {
        StreamSQLLexer lexer = new StreamSQLLexer(new StringReader(text));
        // A tab counts as one column, so reported columns count characters rather than expanded
        // tab stops.
        lexer.setTabSize(1);
        StreamSQLParser parser = new StreamSQLParser(new ExpressionTokens(lexer));
        useLineAST(parser);
        return parser;
    }

    /**
     * The tokens of the expression language from those of the StreamSQL lexer: the words StreamSQL
     * reserves beyond those of the expression language ("offset", "size", "advance", ...) are
     * names in an expression.
     */
    private static final class ExpressionTokens implements TokenStream {
        /**
         * The StreamSQL lexer whose tokens are passed on, some of them retyped.
         */
        private final TokenStream in;

        ExpressionTokens(TokenStream in) {
            this.in = in;
        }

        @Override
        public Token nextToken() throws TokenStreamException {
            Token t = in.nextToken();
            // A token whose type number is above EXPONENT and whose text is a valid identifier is
            // retyped as IDENTIFIER. The text check leaves tokens with other text, such as
            // punctuation, alone. The token object itself is changed and then passed on.
            if (t.getType() > EXPONENT && t.getText() != null && Util.isValidIdentifier(t.getText())) {
                t.setType(IDENTIFIER);
            }
            return t;
        }
    }

    private static ExprException syntaxError(Location loc, LocatedString text, int line, int column,
            String detail, Throwable cause) {
        Location where = loc;
        // There are three cases. With a parser position and a real location, the position is
        // refined within loc. With a position but loc NOWHERE, a bare text location is built from
        // the line and column. With no position (-1 from a plain TokenStreamException), the error
        // stays at loc.
        if (line > 0 && loc != Location.NOWHERE) {
            where = loc.refineLocation(new TextLocation(null, line, column));
        } else if (line > 0) {
            where = new TextLocation(null, line, column);
        }
        return new ExprException(where, Msg.format("Syntax error in expression \"{0}\": {1}", text, detail), cause);
    }

    /**
     * Makes parser build {@link LineAST} nodes, which carry their source location.
     */
    public static void useLineAST(LLkParser parser) {
        // The filename is whatever the parser reports; each LineAST node the parser creates is
        // stamped with it.
        parser.setASTFactory(new LineASTFactory(parser.getFilename()));
    }

    /**
     * Makes walker build {@link LineAST} nodes for the given file.
     */
    public static void useLineAST(TreeParser walker, String filename) {
        walker.setASTFactory(new LineASTFactory(filename));
    }

    /**
     * setASTNodeClass makes the base factory create LineAST nodes by default, and create stamps
     * each one with the filename given at construction.
     */
    private static class LineASTFactory extends ASTFactory {
        private final String filename;

        LineASTFactory(String filename) {
            this.filename = filename;
            setASTNodeClass(LineAST.class);
        }

        @Override
        protected AST create(Class c) {
            AST ret = super.create(c);
            // create can still be asked for another node class; only LineAST nodes get a filename.
            if (ret instanceof LineAST) {
                ((LineAST) ret).setFilename(filename);
            }
            return ret;
        }
    }

    // ---- expression trees of the StreamSQL parser ----

    /**
     * The expression that starts at node ast: ast itself and the member, call and element parts
     * that follow it as siblings.
     */
    public static SBExpr toUnbound(AST ast) throws ExprException {
        // A null parent means the nodes carry their own file, so locations come from the nodes
        // alone.
        return toUnbound(null, ast);
    }

    /**
     * @param parent the location of the text the tree was parsed from (NOWHERE: the parts have no
     * location either), or null for a tree whose nodes carry their file
     */
    public static SBExpr toUnbound(Location parent, AST ast) throws ExprException {
        // Only the first expression is read, and any siblings after it are ignored; skipExpr finds
        // where they start.
        return new TreeReader(parent, ast).next();
    }

    /** The expressions that start at ast and at its following siblings, up to end of input. */
    public static List<SBExpr> toUnboundList(Location parent, AST ast) throws ExprException {
        TreeReader r = new TreeReader(parent, ast);
        List<SBExpr> ret = new ArrayList<SBExpr>();
        // Reading stops at the end of the chain or at an EOF token, whichever comes first.
        while (r.hasNext()) {
            ret.add(r.next());
        }
        return ret;
    }

    /** The first sibling after the expression that starts at ast, or null. */
    public static AST skipExpr(AST ast) throws ExprException {
        TreeReader r = new TreeReader(null, ast);
        // next() moves node past the expression and its trailing member, call and element parts,
        // so afterward node is the first unread sibling.
        r.next();
        return r.node;
    }

    /**
     * Reads expressions from a chain of sibling nodes. An operand of an operator node can span
     * several siblings: the parser leaves the member (DOT name), call (FUNCTIONCALL args RPAREN)
     * and element (LBRACKET index RBRACKET) parts after a primary expression as its siblings.
     */
    private static class TreeReader {
        /**
         * The location of the source text: NOWHERE for text that has no location, or null for
         * trees whose nodes carry their file.
         */
        private final Location parent;
        /**
         * The next unread sibling. next() moves it forward; readers built for children and
         * function bodies keep their own position.
         */
        private AST node;

        TreeReader(Location parent, AST node) {
            this.parent = parent;
            this.node = node;
        }

        boolean hasNext() {
            // An EOF token ends the chain just as null does, because top-level parser output can
            // end with one.
            return node != null && node.getType() != EOF;
        }

        private Location loc(AST n) {
            // parts of a text that has no location get none, not positions in no file
            return parent == Location.NOWHERE ? Location.NOWHERE : LocUtil.fromAST(parent, n);
        }

        private LocatedString name(AST n) {
            return new LocatedString(n.getText(), loc(n));
        }

        private List<SBExpr> children(AST n) throws ExprException {
            // Each child is read with a new reader that shares the parent location, so a child's
            // trailing parts join that child rather than the next one.
            TreeReader r = new TreeReader(parent, n.getFirstChild());
            List<SBExpr> ret = new ArrayList<SBExpr>();
            while (r.hasNext()) {
                ret.add(r.next());
            }
            return ret;
        }

        private List<SBExpr> children(AST n, int count) throws ExprException {
            List<SBExpr> ret = children(n);
            // A malformed tree, such as a binary operator node with one child, fails here at the
            // node's location instead of with an index error later.
            if (ret.size() != count) {
                throw new ExprException(loc(n), Msg.format("Malformed expression near \"{0}\"", n.getText()));
            }
            return ret;
        }

        SBExpr next() throws ExprException {
            if (!hasNext()) {
                throw new ExprException(parent, "Missing expression");
            }
            // The primary node is taken first. The loop then folds each following DOT,
            // FUNCTIONCALL or LBRACKET part onto ret from left to right, so a.b(c)[0] becomes
            // element(call(member(a, b), c), 0).
            AST start = node;
            node = node.getNextSibling();
            SBExpr ret = primary(start);
            // loc widens with superSet to cover every part read so far. It locates the call nodes
            // and the errors, while a member reference gets only its name's location.
            Location loc = loc(start);
            while (node != null) {
                int type = node.getType();
                if (type == DOT) {
                    AST member = node.getNextSibling();
                    node = member.getNextSibling();
                    loc = Location.superSet(loc, loc(member));
                    if (member.getType() == STAR) {
                        // "t.*" gives a star over the fields of the expression before the dot,
                        // while a bare "*" has a null base.
                        ret = new UnboundStar(ret, loc);
                    } else {
                        ret = new UnboundMemberReference(ret, name(member));
                    }
                } else if (type == FUNCTIONCALL) {
                    List<SBExpr> args = new ArrayList<SBExpr>();
                    node = node.getNextSibling();
                    // Arguments are read in turn until RPAREN. Each recursive next() on this same
                    // reader uses up one whole argument, including its own trailing parts, so
                    // f(a.b, g(c)) reads two arguments.
                    while (node != null && node.getType() != RPAREN) {
                        args.add(next());
                    }
                    // A null node means the chain ended before any RPAREN.
                    if (node == null) {
                        throw new ExprException(loc, "Missing \")\" in function call");
                    }
                    loc = Location.superSet(loc, loc(node));
                    node = node.getNextSibling();
                    ret = new UnboundFunctionCall(args, ret, loc);
                } else if (type == LBRACKET) {
                    node = node.getNextSibling();
                    // The index is a full expression, read by the same reader, and must be
                    // followed at once by RBRACKET.
                    SBExpr index = next();
                    if (node == null || node.getType() != RBRACKET) {
                        throw new ExprException(loc, "Missing \"]\" after list index");
                    }
                    loc = Location.superSet(loc, loc(node));
                    node = node.getNextSibling();
                    ret = new UnboundElementReference(ret, index);
                } else {
                    // Any other node, such as an operator or the RPAREN of an enclosing call, ends
                    // this expression and stays unread for the caller.
                    break;
                }
            }
            return ret;
        }

        private SBExpr primary(AST n) throws ExprException {
            Location loc = loc(n);
            String text = n.getText();
            // Operator nodes hold their operands as children, which children() reads; names and
            // literals are leaf nodes.
            switch (n.getType()) {
            case IDENTIFIER:
                return new UnboundFieldReference(name(n));
            case STAR:
                return new UnboundStar(null, loc);
            case INTEGER:
                return intLiteral(loc, text, false);
            case LONG:
                return longLiteral(loc, text, false);
            case DOUBLE:
                return new CDoubleValue(loc, Double.parseDouble(text));
            case STRING_LITERAL:
                // Only the first and last characters, the quotes, are removed; the text in between
                // is kept as the lexer gave it.
                return new CStringValue(loc, text.substring(1, text.length() - 1));
            case TOKEN_TRUE:
                return new CBoolLiteralValue(loc, true);
            case TOKEN_FALSE:
                return new CBoolLiteralValue(loc, false);
            case NULL:
                return new CNullValue(loc);
            case CAPTURENULL:
                // The captured name is the node's first child.
                return new UnboundCaptureNull(name(n.getFirstChild()));
            case LITERAL_LIST:
                return new UnboundListLiteral(loc, children(n));
            case IF:
                // An IF node must have exactly three children, or it is reported as malformed.
                return new UnboundOp(new ExprToken(IF), children(n, 3), loc, null, Precedence.BRANCH);
            case UNARY:
                return unary(n, loc);
            case OR:
                return binary(n, loc, Precedence.OR);
            case AND:
                return binary(n, loc, Precedence.AND);
            case NE:
                return binary(n, loc, Precedence.NEQ);
            case EQ:
            case EQ1:
            case EQ3:
                // EQ1 and EQ3 share EQ's precedence; binary() renames EQ1 to EQ but keeps EQ3's
                // own token type.
                return binary(n, loc, Precedence.EQ);
            case LANGLE:
            case LE:
            case RANGLE:
            case GE:
                return binary(n, loc, Precedence.REL);
            case PLUS:
            case MINUS:
                return binary(n, loc, Precedence.ADD);
            case TIMES:
            case DIV:
            case MOD:
                return binary(n, loc, Precedence.MULT);
            case GENERAL_INFIX: {
                List<SBExpr> args = children(n, 2);
                // "in", in any case, stays an operator; any other infix word becomes a call of the
                // function with that name on the two operands.
                if (text.equalsIgnoreCase("in")) {
                    return new UnboundOp(new ExprToken(GENERAL_INFIX, text), args, loc, null, Precedence.GENERAL_INFIX);
                }
                return new UnboundFunctionCall(args, name(n), loc);
            }
            case BETWEEN: {
                List<SBExpr> args = children(n, 3);
                // x BETWEEN a AND b is rewritten as x >= a AND x <= b. The same operand object for
                // x appears in both comparisons, and the Sugar keeps the name and all three
                // operands of the written form.
                SBExpr lower = new UnboundOp(new ExprToken(GE), args.get(0), args.get(1), loc, Precedence.REL);
                SBExpr upper = new UnboundOp(new ExprToken(LE), args.get(0), args.get(2), loc, Precedence.REL);
                return new UnboundOp(new ExprToken(AND), Arrays.asList(lower, upper), loc,
                        new Sugar("between", args.toArray(new SBExpr[3])), Precedence.AND);
            }
            case AS:
                return as(n, loc);
            case FUNCTION:
                return function(n, loc);
            case DOLLARCURLY:
                // A ${name} parameter still left in the text. Its name is the next sibling's text,
                // or empty when there is none.
                throw new ExprException(loc, Msg.format("Parameter reference ${{0}} was not replaced by a value",
                        n.getNextSibling() == null ? "" : n.getNextSibling().getText()));
            default:
                throw new ExprException(loc, Msg.format("Unexpected \"{0}\" in expression", text));
            }
        }

        /**
         * FUNCTION([AT CACHEABLE] [name] (schema | schemaName) [THEN type] LCURLY [body] RCURLY): a
         * function literal. The body is a sequence of expressions and @define(name = expr, ...)
         * definitions, separated by ";".
         */
        private SBExpr function(AST n, Location loc) throws ExprException {
            AST c = n.getFirstChild();
            boolean cacheable = false;
            // An AT first marks the literal cacheable; the AT node and the word after it are both
            // skipped.
            if (c.getType() == AT) {
                cacheable = true;
                c = c.getNextSibling().getNextSibling();
            }
            LocatedString fname = null;
            // A leading IDENTIFIER is the function's own name only when a schema definition or a
            // schema name follows it. In function f (x int) {...}, f is the name; in function
            // point {...}, point is the argument schema.
            if (c.getType() == IDENTIFIER && c.getNextSibling() != null
                    && (c.getNextSibling().getType() == SCHEMA_DEFINITION || c.getNextSibling().getType() == IDENTIFIER)) {
                fname = name(c);
                c = c.getNextSibling();
            }
            // The type reader shares this reader's locations. After argumentSchema its node is the
            // first node past the schema, and that node is copied back into c.
            IrTypeReader types = new IrTypeReader(this, c);
            SchemaIr args = types.argumentSchema();
            SchemaFieldTypeIr ret = null;
            c = types.node;
            // THEN introduces the declared return type, read by the same type reader.
            if (c != null && c.getType() == THEN) {
                types.node = c.getNextSibling();
                ret = types.type();
                c = types.node;
            }
            if (c == null || c.getType() != LCURLY) {
                throw new ExprException(loc, "Missing \"{\" in function literal");
            }
            List<SBExpr> body = new ArrayList<SBExpr>();
            // The body is read by a separate reader starting after LCURLY. Semicolons are skipped,
            // an AT starts an @define, and anything else is an expression; the loop stops at
            // RCURLY.
            TreeReader r = new TreeReader(parent, c.getNextSibling());
            while (r.node != null && r.node.getType() != RCURLY) {
                if (r.node.getType() == SEMICOLON) {
                    r.node = r.node.getNextSibling();
                } else if (r.node.getType() == AT) {
                    body.add(r.definitions());
                } else {
                    body.add(r.next());
                }
            }
            // The chain ran out before any RCURLY.
            if (r.node == null) {
                throw new ExprException(loc, "Missing \"}\" in function literal");
            }
            // An empty body gives a null body expression, not an empty UnboundFunctionBody.
            SBExpr bodyExpr = body.isEmpty() ? null : new UnboundFunctionBody(loc, body);
            return new UnboundFunctionLiteral(loc, fname, args, ret, bodyExpr, cacheable);
        }

        /** AT DEFINE LPAREN as_expr (COMMA as_expr)* RPAREN: local definitions of a function body. */
        private SBExpr definitions() throws ExprException {
            AST at = node;
            Location loc = loc(at);
            node = at.getNextSibling();
            if (node == null || node.getType() != DEFINE) {
                throw new ExprException(loc, "Expected @define in function body");
            }
            node = node.getNextSibling();
            if (node == null || node.getType() != LPAREN) {
                throw new ExprException(loc, "Missing \"(\" after @define");
            }
            node = node.getNextSibling();
            List<SBExpr> defs = new ArrayList<SBExpr>();
            while (node != null && node.getType() != RPAREN) {
                // Commas between definitions are skipped; each definition, such as y + 1 AS z, is
                // read by next() including its alias.
                if (node.getType() == COMMA) {
                    node = node.getNextSibling();
                    continue;
                }
                defs.add(next());
            }
            if (node == null) {
                throw new ExprException(loc, "Missing \")\" after @define");
            }
            // The location is widened to the closing RPAREN. Moving node past it lets the
            // function-body loop carry on with the next part.
            loc = Location.superSet(loc, loc(node));
            node = node.getNextSibling();
            return new UnboundDefExpr(loc, defs);
        }

        private SBExpr binary(AST n, Location loc, double precedence) throws ExprException {
            List<SBExpr> args = children(n, 2);
            // EQ1 is turned into EQ so that both spellings bind to the same operator; every other
            // type, EQ3 included, is kept.
            int type = n.getType() == EQ1 ? EQ : n.getType();
            return new UnboundOp(new ExprToken(type), args.get(0), args.get(1), loc, precedence);
        }

        private SBExpr unary(AST n, Location loc) throws ExprException {
            AST op = n.getFirstChild();
            // The operator node is the first child and its operand is the sibling after it.
            AST operand = op.getNextSibling();
            // A negative number is one literal, so that -2147483648 is an int
            if (op.getType() == MINUS && operand.getNextSibling() == null) {
                switch (operand.getType()) {
                case INTEGER:
                    return intLiteral(loc, operand.getText(), true);
                case LONG:
                    return longLiteral(loc, operand.getText(), true);
                case DOUBLE:
                    return new CDoubleValue(loc, -Double.parseDouble(operand.getText()));
                default:
                    break;
                }
            }
            // Otherwise the operand is read together with its trailing parts, so -a.b negates the
            // member, not a alone.
            SBExpr arg = new TreeReader(parent, operand).next();
            // The operator keeps its own token type, MINUS or any other unary operator.
            return new UnboundOp(new ExprToken(op.getType()), Collections.singletonList(arg), loc, null, Precedence.UNARY);
        }

        private SBExpr as(AST n, Location loc) throws ExprException {
            List<AST> nodes = new ArrayList<AST>();
            for (AST c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                nodes.add(c);
            }
            // the target is the last node, or [PREFIX] STAR [SUFFIX] at the end
            int start = nodes.size() - 1;
            // For e AS p*s the children are [e, PREFIX, STAR, SUFFIX]. start moves from SUFFIX
            // back to STAR at index 2, and then, because index 1 is PREFIX, to 1, so the target is
            // [PREFIX, STAR, SUFFIX].
            if (nodes.get(start).getType() == SUFFIX) {
                start--;
            }
            if (nodes.get(start).getType() == STAR && start > 0 && nodes.get(start - 1).getType() == PREFIX) {
                start--;
            }
            AsTarget target = target(nodes.subList(start, nodes.size()));
            // The source expression is read from the first child along with its trailing parts. It
            // must end exactly where the target begins, or extra nodes lie between them.
            TreeReader r = new TreeReader(parent, n.getFirstChild());
            SBExpr child = r.next();
            if (r.node != nodes.get(start)) {
                throw new ExprException(loc, Msg.format("Malformed alias near \"{0}\"", nodes.get(start).getText()));
            }
            // The alias is attached by the expression itself, so every kind of expression decides
            // how it takes a target.
            return child.createTargetedExpr(target);
        }

        /** The target of AS: a name, [prefix]*[suffix], or qualifier.target. */
        private AsTarget target(List<AST> nodes) throws ExprException {
            AST first = nodes.get(0);
            switch (first.getType()) {
            case IDENTIFIER:
                return new NamedAsTarget(name(first));
            case QUALIFIER: {
                List<AST> rest = new ArrayList<AST>();
                // The QUALIFIER node's first child is the qualifier name; its remaining children
                // form the inner target, read recursively, so a.b.c nests two QualifiedAsTargets.
                for (AST c = first.getFirstChild().getNextSibling(); c != null; c = c.getNextSibling()) {
                    rest.add(c);
                }
                return new QualifiedAsTarget(name(first.getFirstChild()), target(rest));
            }
            case PREFIX:
            case STAR: {
                // Prefix and suffix are each optional; a bare "*" leaves both null. The location
                // spans every node of the target.
                LocatedString prefix = null;
                LocatedString suffix = null;
                Location l = loc(first);
                for (AST c : nodes) {
                    l = Location.superSet(l, loc(c));
                    if (c.getType() == PREFIX) {
                        prefix = name(c);
                    } else if (c.getType() == SUFFIX) {
                        suffix = name(c);
                    }
                }
                return new StarTarget(l, prefix, suffix);
            }
            default:
                throw new ExprException(loc(first), Msg.format("Unexpected \"{0}\" after AS", first.getText()));
            }
        }
    }

    /**
     * Reads the trees of the field_type rule as IR (named schemas are looked up when the function
     * literal is bound).
     */
    private static class IrTypeReader {
        /**
         * The enclosing TreeReader supplies locations and names; node is the next unread node,
         * which function() reads and sets between calls.
         */
        private final TreeReader reader;
        AST node;

        IrTypeReader(TreeReader reader, AST node) {
            this.reader = reader;
            this.node = node;
        }

        private Location loc(AST n) {
            return reader.loc(n);
        }

        /** The argument schema of a function: a schema definition or a schema's name. */
        SchemaIr argumentSchema() throws ExprException {
            AST n = node;
            if (n == null) {
                throw new ExprException(reader.parent, "Missing argument schema of function");
            }
            // Each call uses up exactly one node: either an inline schema or the name of one.
            node = n.getNextSibling();
            if (n.getType() == SCHEMA_DEFINITION) {
                return schema(n);
            }
            if (n.getType() == IDENTIFIER) {
                return lookup(n);
            }
            throw new ExprException(loc(n), Msg.format("Unexpected \"{0}\" in function arguments", n.getText()));
        }

        private SchemaIr lookup(AST n) {
            // The schema is only named here, and is flagged to be looked up when the function
            // literal is bound.
            SchemaIr ret = new SchemaIr(reader.name(n));
            ret.lookup().set(Boolean.TRUE);
            return ret;
        }

        SchemaFieldTypeIr type() throws ExprException {
            AST n = node;
            if (n == null) {
                throw new ExprException(reader.parent, "Missing type");
            }
            node = n.getNextSibling();
            Location loc = loc(n);
            SchemaFieldTypeIr ret;
            SchemaIr tupleSchema = null;
            switch (n.getType()) {
            case AT:
                ret = new SchemaFieldTypeIr(loc, DataType.CAPTURE);
                // For a capture type, the name is the text of the node after AT. The method
                // returns before the THEN check, so a capture type never starts a function type.
                ret.captureName().set(node.getText());
                node = node.getNextSibling();
                return ret;
            case SCHEMA_DEFINITION:
                tupleSchema = schema(n);
                // tupleSchema is kept only for tuple types, because only those can be the argument
                // part of a function type.
                ret = SchemaFieldTypeIr.forTuple(tupleSchema);
                break;
            case IDENTIFIER:
                ret = named(n);
                // A name that named() reads as a tuple type is kept as a lookup, so a following
                // THEN can still make a function type from it.
                if (ret.getDataType() == DataType.TUPLE) {
                    tupleSchema = lookup(n);
                }
                break;
            default:
                throw new ExprException(loc, Msg.format("Unexpected \"{0}\" in type", n.getText()));
            }
            // The return type is read by a recursive call, so chains group to the right: (a int)
            // THEN (b int) THEN int is a function returning a function that returns int.
            if (node != null && node.getType() == THEN) {
                node = node.getNextSibling();
                if (tupleSchema == null) {
                    throw new ExprException(loc, "The arguments of a function type must be a schema");
                }
                SchemaFieldTypeIr returns = type();
                ret = SchemaFieldTypeIr.forFunction(tupleSchema, new ReturnTypeIr(returns, returns));
            }
            return ret;
        }

        private SchemaFieldTypeIr named(AST n) throws ExprException {
            String name = n.getText();
            Location loc = loc(n);
            AST arg = null;
            // After an LPAREN, node points at the argument; each branch below then leaves node on
            // the closing RPAREN.
            if (node != null && node.getType() == LPAREN) {
                arg = node.getNextSibling();
                node = arg;
            }
            DataType dt = DataType.forName(name);
            SchemaFieldTypeIr ret;
            if (dt == DataType.LIST) {
                if (arg == null) {
                    throw new ExprException(loc, "A list type needs its element type, as in list(int)");
                }
                // list(T) reads T recursively with type(), which can itself be a list or tuple
                // type.
                ret = SchemaFieldTypeIr.forList(type());
            } else if (dt != null && dt != DataType.TUPLE && dt != DataType.FUNCTION && dt != DataType.CAPTURE) {
                ret = new SchemaFieldTypeIr(loc, dt);
                if (arg != null) {
                    // A simple type skips exactly one argument node, such as the 20 in string(20).
                    node = arg.getNextSibling();
                }
            } else {
                // Unknown names and the tuple, function and capture type words become a tuple type
                // named by the text, which is resolved later.
                ret = SchemaFieldTypeIr.forTuple(name, loc);
            }
            if (arg != null) {
                // Once an LPAREN was seen, a matching RPAREN is required.
                if (node == null || node.getType() != RPAREN) {
                    throw new ExprException(loc, Msg.format("Missing \")\" in type {0}", name));
                }
                node = node.getNextSibling();
            }
            return ret;
        }

        /** SCHEMA(["extends" parent ...] "(" name type ... ")") */
        private SchemaIr schema(AST n) throws ExprException {
            SchemaIr ret = new SchemaIr(loc(n));
            IrTypeReader r = new IrTypeReader(reader, n.getFirstChild());
            // An optional EXTENDS list runs up to the LPAREN; each parent is either an inline
            // schema or a schema name.
            if (r.node.getType() == EXTENDS) {
                for (r.node = r.node.getNextSibling(); r.node.getType() != LPAREN; r.node = r.node.getNextSibling()) {
                    ret.parentSchemas().add(r.node.getType() == SCHEMA_DEFINITION
                            ? new ParentSchemaIr(loc(r.node), schema(r.node))
                            : new ParentSchemaIr(loc(r.node), reader.name(r.node)));
                }
            }
            // The LPAREN is skipped. Fields follow as a name node and then a type; commas are
            // skipped, and reading stops at RPAREN or at the end of the chain.
            r.node = r.node.getNextSibling();
            while (r.node != null && r.node.getType() != RPAREN) {
                if (r.node.getType() == COMMA) {
                    r.node = r.node.getNextSibling();
                    continue;
                }
                String name = r.node.getText();
                r.node = r.node.getNextSibling();
                ret.fields().add(new SchemaFieldIr(name, r.type()));
            }
            return ret;
        }
    }

    private static CExpr intLiteral(Location loc, String digits, boolean negative) throws ExprException {
        try {
            // The minus is put back before parsing, so only the signed value has to fit.
            // "2147483648" fails alone but passes as negative, and anything that does not fit gets
            // the range message instead of a NumberFormatException.
            return new CIntValue(loc, Integer.parseInt(negative ? "-" + digits : digits));
        } catch (NumberFormatException e) {
            throw new ExprException(loc, Msg.format(
                    "Integer {0}{1} is out of range; use a long (suffix L) or a double", negative ? "-" : "", digits));
        }
    }

    private static CExpr longLiteral(Location loc, String digits, boolean negative) throws ExprException {
        try {
            // Same as intLiteral for long: 9223372036854775808 fits only when negative.
            return new CLongValue(loc, Long.parseLong(negative ? "-" + digits : digits));
        } catch (NumberFormatException e) {
            throw new ExprException(loc, Msg.format("Long {0}{1} is out of range", negative ? "-" : "", digits));
        }
    }

    // ---- types ----

    /**
     * Parses a type as written in StreamSQL: a simple type name (int, string, ...), list(T), a
     * schema "(name type, ...)" for a tuple, a named schema, "@name" for a capture type, or
     * "(args) -> T" for a function.
     */
    public static CompleteDataType parseCompleteType(Location loc, String type, SchemaUtil.SchemaProvider provider)
            throws StreamBaseException {
        StreamSQLParser parser = makeParser(type);
        try {
            // The toplevel_field_type rule parses one whole type; its tree is then read by
            // TypeReader.
            parser.toplevel_field_type();
        } catch (RecognitionException e) {
            throw syntaxError(loc, LocatedString.wrap(type, loc), e.getLine(), e.getColumn(), e.getMessage(), e);
        } catch (TokenStreamException e) {
            throw syntaxError(loc, LocatedString.wrap(type, loc), -1, -1, e.getMessage(), e);
        }
        // Named schemas are resolved through provider as they are read, so an unknown name fails
        // here and not later.
        TypeReader r = new TypeReader(loc, provider, parser.getAST());
        return r.type();
    }

    /** Parses a schema written as "(name type, ...)". */
    public static Schema parseSchema(String schema) throws StreamBaseException {
        // With no provider, any schema name in the text fails as unknown; only inline schemas
        // work.
        return parseCompleteType(Location.NOWHERE, schema, null).getSchema();
    }

    /** Reads the trees of the field_type rule of the StreamSQL parser. */
    private static class TypeReader {
        private final Location loc;
        private final SchemaUtil.SchemaProvider provider;
        private AST node;

        TypeReader(Location loc, SchemaUtil.SchemaProvider provider, AST node) {
            this.loc = loc;
            this.provider = provider;
            this.node = node;
        }

        /**
         * Every error is placed at the one location given for the whole type text, since these
         * nodes are not mapped to positions.
         */
        private ExprException error(String message) {
            return new ExprException(loc, message);
        }

        CompleteDataType type() throws StreamBaseException {
            CompleteDataType ret;
            AST n = node;
            node = n.getNextSibling();
            switch (n.getType()) {
            case AT:
                // For a capture type, the name is the text of the node after AT; the method
                // returns before any THEN check.
                ret = CompleteDataType.forCapture(node.getText());
                node = node.getNextSibling();
                return ret;
            case SCHEMA_DEFINITION:
                ret = CompleteDataType.forTuple(schema(n));
                break;
            case IDENTIFIER:
                ret = named(n.getText());
                break;
            default:
                throw error(Msg.format("Unexpected \"{0}\" in type", n.getText()));
            }
            // As in IrTypeReader, only a tuple type can be followed by THEN; the recursive call
            // makes chains group to the right.
            if (node != null && node.getType() == THEN) {
                node = node.getNextSibling();
                if (ret.getDataType() != DataType.TUPLE) {
                    throw error("The arguments of a function type must be a schema");
                }
                ret = CompleteDataType.forFunction(ret.getSchema(), type());
            }
            return ret;
        }

        /** A type name, with its parenthesized argument if any. */
        private CompleteDataType named(String name) throws StreamBaseException {
            AST arg = null;
            // After an LPAREN, node points at the argument, and each branch leaves node on the
            // closing RPAREN.
            if (node != null && node.getType() == LPAREN) {
                arg = node.getNextSibling();
                node = arg;
            }
            DataType dt = DataType.forName(name);
            CompleteDataType ret;
            if (dt == DataType.LIST) {
                if (arg == null) {
                    throw error("A list type needs its element type, as in list(int)");
                }
                ret = CompleteDataType.forList(type());
            } else if (dt != null && dt != DataType.TUPLE && dt != DataType.FUNCTION && dt != DataType.CAPTURE) {
                ret = CompleteDataType.forSimpleType(dt);
                if (arg != null) {
                    // the length of a string, as in string(20), is no longer used
                    node = arg.getNextSibling();
                }
            } else {
                // Unknown names and the tuple, function and capture type words are looked up as
                // named schemas right away.
                ret = CompleteDataType.forTuple(namedSchema(name));
            }
            if (arg != null) {
                if (node == null || node.getType() != RPAREN) {
                    throw error(Msg.format("Missing \")\" in type {0}", name));
                }
                node = node.getNextSibling();
            }
            return ret;
        }

        /** SCHEMA(["extends" parent ...] "(" name type ... ")") */
        private Schema schema(AST n) throws StreamBaseException {
            List<Schema> parents = new ArrayList<Schema>();
            List<Schema.Field> fields = new ArrayList<Schema.Field>();
            TypeReader r = new TypeReader(loc, provider, n.getFirstChild());
            if (r.node.getType() == EXTENDS) {
                for (r.node = r.node.getNextSibling(); r.node.getType() != LPAREN; r.node = r.node.getNextSibling()) {
                    parents.add(r.node.getType() == SCHEMA_DEFINITION ? schema(r.node) : namedSchema(r.node.getText()));
                }
            }
            r.node = r.node.getNextSibling();
            // Each field is a name node followed by a type, read by type() on the child reader
            // until RPAREN.
            while (r.node.getType() != RPAREN) {
                String name = r.node.getText();
                r.node = r.node.getNextSibling();
                fields.add(new Schema.Field(name, r.type()));
            }
            Schema ret = new Schema(null, fields);
            // The schema is unnamed; with parents, SchemaUtil.createSchema combines the parent
            // schemas with these fields at loc.
            return parents.isEmpty() ? ret : SchemaUtil.createSchema(null, ret, parents, loc);
        }

        private Schema namedSchema(String name) throws StreamBaseException {
            // A null provider or an unknown name is reported as "Unknown type or schema".
            Schema s = provider == null ? null : provider.getNamedSchema(name);
            if (s == null) {
                throw error(Msg.format("Unknown type or schema \"{0}\"", name));
            }
            return s;
        }
    }

    // ---- binding ----

    /**
     * Binds expressions, expanding each into as many as it stands for (a "*" into fields).
     * @param isAgg the expressions must be aggregate expressions of ctxt, an AggregateContext
     */
    public static AggregateExpr[] bindExprs(List<? extends SBExpr> exprs, ExprContext ctxt, boolean isAgg)
            throws ExprException {
        List<AggregateExpr> ret = new ArrayList<AggregateExpr>();
        for (SBExpr e : exprs) {
            // One SBExpr can bind to several expressions, such as "*" to one per field; the order
            // of the input and of each expansion is kept.
            for (AggregateExpr bound : e.bindList(ctxt)) {
                // When isAgg is set, ctxt must be an AggregateContext, or the cast throws. Each
                // bound expression is checked one at a time, and the first one that fails stops
                // the binding.
                if (isAgg && !((AggregateContext) ctxt).isAggregateExpr(bound)) {
                    throw new ExprException(bound, Msg.format("{0} is not an aggregate expression", bound.getStringRep()));
                }
                ret.add(bound);
            }
        }
        return ret.toArray(new AggregateExpr[ret.size()]);
    }

    /** Parses a comma-separated projection and binds it, see {@link #bindExprs}. */
    public static AggregateExpr[] parseAndBindProjection(String projection, ExprContext ctxt, boolean isAgg)
            throws ExprException {
        // Syntax errors come from parseUnboundList before any binding starts.
        return bindExprs(parseUnboundList(LocatedString.wrap(projection)), ctxt, isAgg);
    }

    /**
     * Classifies expr: a reference to a field of schema, an aggregate, or another expression.
     * @param source the expression expr was bound from
     * @param ctxtOut when not empty, receives at [0] a context over schema for expr's field
     */
    public static ProjectionType getExprType(AggregateExpr expr, AggregateExpr source, Schema schema,
            ExprContext[] ctxtOut) {
        // The aggregate check comes first, so an aggregate over a field counts as AGGREGATE, not
        // as a field reference.
        if (AggregateContext.hasAnyAggregateExpr(expr)) {
            return ProjectionType.AGGREGATE;
        }
        TupleFieldRef ref = expr.getInnerFieldReference();
        // A simple field reference needs an inner field reference whose field is in schema, and an
        // unwrapped expression with no children, so an expression built on a field is SIMPLE_EXPR.
        if (ref != null && schema != null && schema.hasField(ref.getFieldName())
                && expr.getUnwrappedVersion().getChildCount() == 0) {
            // The field is registered only when ctxtOut has a non-null first element, with no
            // qualifier, using expr's tuple handle and the given schema.
            if (ctxtOut != null && ctxtOut.length > 0 && ctxtOut[0] != null) {
                ctxtOut[0].addFieldReferences(ref.getTupleHandle(), schema, null);
            }
            return ProjectionType.SIMPLE_FIELD_REFS;
        }
        return ProjectionType.SIMPLE_EXPR;
    }

    /** Marks a group-by expression, and what it wraps, constant in ctxt. */
    public static void markConstant(CExpr expr, AggregateContext ctxt) {
        // The wrapper is marked first, then its inner expression when that is a different CExpr;
        // an inner expression that is not a CExpr is left unmarked.
        ctxt.markVariableConstant(expr);
        AggregateExpr inner = expr.getUnwrappedVersion();
        if (inner instanceof CExpr && inner != expr) {
            ctxt.markVariableConstant((CExpr) inner);
        }
    }

    /** The expression expr wraps: a field reference for a (qualified) field, else the unwrapped expression. */
    public static AggregateExpr unwrap(CExpr expr) {
        AggregateExpr inner = expr.getUnwrappedVersion();
        // A member reference with a field inside, such as t.x, collapses to that TupleFieldRef;
        // anything else is returned as the unwrapped expression.
        if (inner instanceof BoundMemberReference && inner.getInnerFieldReference() != null) {
            return inner.getInnerFieldReference();
        }
        return inner;
    }

    public static <T extends AggregateExpr> AggregateExpr substitute(TupleHandle handle,
            Map<String, AggregateExpr> substitutes, T expr) throws ExprException {
        // Delegates to the expression, which replaces the fields of handle with the given
        // expressions.
        return expr.substitute(handle, substitutes);
    }

    /** The string expression as a timestamp, parsed at run time. */
    public static AggregateExpr forceTimestampConversion(AggregateExpr expr) throws ExprException {
        // "timestamp" is found in the standard functions with a new context over the builtin
        // environment, so none of the caller's names are visible to the lookup.
        return CStandardFunctions.get().find(expr.getLocation(), "timestamp",
                new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv()), new AggregateExpr[] { expr }, null);
    }

    // ---- schemas from expressions ----

    /** A schema with one field per expression, named after it. */
    public static Schema createSchema(AggregateExpr[] exprs) throws ExprException {
        // The schema is unnamed and has no location.
        return createSchema(null, Location.NOWHERE, exprs);
    }

    /**
     * A schema called schemaName with one field per expression, in order; each expression needs a
     * name, a type a field can have, and a name no other has.
     */
    public static Schema createSchema(String schemaName, Location loc, AggregateExpr[] exprs) throws ExprException {
        // Field names seen so far, used to catch duplicates in a single pass.
        Set<String> used = new HashSet<String>();
        List<Schema.Field> fields = new ArrayList<Schema.Field>(exprs.length);
        for (AggregateExpr expr : exprs) {
            LocatedString name = expr.getName();
            if (name == null) {
                throw new ExprException(expr.getLocation(), Msg.format(
                        "Expression \"{0}\" needs a name; name it with AS", expr.getStringRep()));
            }
            // createField returns null for a type that no field can hold, which is reported next.
            Schema.Field f = expr.getType().createField(name);
            if (f == null) {
                throw new ExprException(expr.getLocation(), Msg.format(
                        "Expression \"{0}\" has type {1}, which a field cannot have; convert it, as with int() or string()",
                        expr.getStringRep(), expr.getType().toStringExternal()));
            }
            // For [a AS x, b AS x], the second x fails, reported at the second expression's
            // location.
            if (!used.add(f.getName())) {
                throw new ExprException(expr.getLocation(), Msg.format("More than one field is named \"{0}\"", f.getName()));
            }
            fields.add(f);
        }
        return new Schema(schemaName, fields);
    }

    /**
     * A schema with one field per named expression.
     * @param ignoreNullTypes leave out expressions of null type instead of failing
     */
    public static Schema schemaFor(List<? extends AggregateExpr> exprs, boolean ignoreNullTypes)
            throws TypecheckException {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (AggregateExpr expr : exprs) {
            LocatedString name = expr.getName();
            if (name == null) {
                throw new TypecheckException(expr, Msg.format(
                        "Expression \"{0}\" needs a name; name it with AS", expr.getStringRep()));
            }
            // A type with no complete data type is skipped only when ignoreNullTypes is set;
            // otherwise it goes on to toField.
            if (ignoreNullTypes && expr.getType().createCompleteDataType() == null) {
                continue;
            }
            fields.add(expr.getType().toField(name));
        }
        return new Schema(null, fields);
    }

    /**
     * A schema with a field f0, f1, ... for each type.
     * @param ignoreNullTypes leave out types that a field cannot have instead of failing
     */
    public static Schema schemaFor(CType[] types, boolean ignoreNullTypes) throws TypecheckException {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (int i = 0; i < types.length; i++) {
            if (ignoreNullTypes && types[i].createCompleteDataType() == null) {
                continue;
            }
            // Field names follow positions in the input array, so skipped types leave gaps: three
            // types with the middle one skipped give fields f0 and f2.
            fields.add(types[i].toField("f" + i));
        }
        return new Schema(null, fields);
    }

    /** The schema of a list of named expressions, such as partition expressions. */
    public static Schema findSchema(List<? extends AggregateExpr> exprs) throws TypecheckException {
        // Nothing is skipped here, unlike schemaFor with ignoreNullTypes set.
        return schemaFor(exprs, false);
    }

    // ---- text ----

    private static final ThreadLocal<Boolean> handleExoticIdentifiers = new ThreadLocal<Boolean>();

    /**
     * While set, expressions print names that are not plain identifiers (reserved words, names
     * with spaces) in the #"name" form, so the text parses back.
     */
    public static void setIsHandleExoticIdentifiers(boolean handle) {
        // The flag is per thread, so setting it on one thread does not change how other threads
        // print; set it to false to end.
        handleExoticIdentifiers.set(handle);
    }

    public static boolean isHandleExoticIdentifiers() {
        // A thread that never set the flag reads null, which counts as false.
        return Boolean.TRUE.equals(handleExoticIdentifiers.get());
    }

    public static String handleExoticIdentifier(String name) {
        // Reserved words are quoted even when they are valid identifiers. With the flag set, a
        // name with a space, such as my field, prints as #"my field".
        if (isHandleExoticIdentifiers() && (SSQLUtil.isReservedWord(name) || !Util.isValidIdentifier(name))) {
            return "#" + quote(name);
        }
        return name;
    }

    /** The text of an alias after AS. */
    public static String createFieldAlias(String name) {
        // Names with a star or a dot are star patterns or qualified targets and are printed as
        // they are.
        if (name.indexOf('*') >= 0 || name.indexOf('.') >= 0) {
            return name;
        }
        return handleExoticIdentifier(name);
    }

    /** s as a double-quoted string literal of the expression language. */
    public static String quote(String s) {
        // The starting capacity leaves room for the two quotes around the text.
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\f':
                sb.append("\\f");
                break;
            default:
                if (c < ' ' || c > '~') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.append('"').toString();
    }

    /** The expressions' texts, comma-separated; null for null. */
    public static String toString(Object exprs) {
        if (exprs == null) {
            return null;
        }
        List<Object> items = new ArrayList<Object>();
        // Arrays are read by reflection, so primitive arrays work too; any other single object is
        // printed as one item.
        if (exprs.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(exprs); i++) {
                items.add(Array.get(exprs, i));
            }
        } else if (exprs instanceof Iterable) {
            for (Object o : (Iterable<?>) exprs) {
                items.add(o);
            }
        } else {
            items.add(exprs);
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : items) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            // An SBExpr prints its expression text; anything else, null elements included, goes
            // through String.valueOf.
            sb.append(o instanceof SBExpr ? ((SBExpr) o).getStringRep() : String.valueOf(o));
        }
        return sb.toString();
    }

    public static int parseInt(LocatedString s) throws ExprException {
        try {
            // The text is trimmed first, so " 42 " gives 42.
            return Integer.parseInt(s.getString().trim());
        } catch (NumberFormatException e) {
            throw new ExprException(s, Msg.format("\"{0}\" is not an integer", s), e);
        }
    }

    public static double parseDouble(LocatedString s) throws ExprException {
        try {
            // The text is trimmed first; Double.parseDouble also accepts forms such as "NaN" and
            // "Infinity".
            return Double.parseDouble(s.getString().trim());
        } catch (NumberFormatException e) {
            throw new ExprException(s, Msg.format("\"{0}\" is not a number", s), e);
        }
    }

    // ---- generated code ----

    /**
     * Makes res null when isNull holds, and returns the context for the code that computes res
     * otherwise.
     */
    public static GenerationContext genHandleNullCase(GenerationContext genCtxt, CG.Expr isNull, CVarDecl res) {
        // This emits if (isNull) { res = null } else { ... }; the caller writes the non-null
        // computation into the returned else context.
        GenerationContext nullCtxt = genCtxt.startIf(isNull);
        res.setNull(nullCtxt);
        return nullCtxt.addElse();
    }

    /**
     * Code that formats a message at run time; each argument is a CValue, generated code (a
     * CG.Expr) or a value known now.
     */
    public static CG.Expr msgFormat(CG.StmtContainer block, String format, Object... args) {
        // A container that is not a GenerationContext is wrapped in a new one, with null as the
        // second argument.
        GenerationContext genCtxt = block instanceof GenerationContext ? (GenerationContext) block
                : new GenerationContext(block, null);
        CG.Expr[] exprs = new CG.Expr[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            // A CValue's text comes from its type's string code, a CG.Expr goes through
            // String.valueOf at run time, and any other object is turned into a string literal
            // now.
            if (arg instanceof CValue) {
                exprs[i] = ((CValue) arg).getType().stringExpr((CValue) arg, genCtxt);
            } else if (arg instanceof CG.Expr) {
                exprs[i] = new CG.StaticMethodCall(String.class, "valueOf", (CG.Expr) arg);
            } else {
                exprs[i] = CG.literal(String.valueOf(arg));
            }
        }
        // The generated call passes the format and an Object[] of the argument strings to
        // Msg.format at run time.
        return new CG.StaticMethodCall(Msg.class, "format", CG.literal(format), new CG.NewArray(Object[].class, exprs));
    }

    // ---- StreamSQL errors ----

    public static Location extractLocation(StreamBaseException e) {
        // Never returns null: an exception without a location gives NOWHERE.
        return e.getLocation() == null ? Location.NOWHERE : e.getLocation();
    }

    /** Rethrows e, located at ast unless it has a location already. */
    public static void throwWithLocation(SSQLException e, AST ast) throws SSQLException {
        // maybeSetLocation leaves a location that e already has; the method always ends by
        // throwing e.
        e.maybeSetLocation(LocUtil.fromAST(ast));
        throw e;
    }
}
