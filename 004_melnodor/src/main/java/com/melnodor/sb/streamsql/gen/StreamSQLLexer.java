package com.melnodor.sb.streamsql.gen;

import antlr.ANTLRHashString;
import antlr.CharScanner;
import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.LexerSharedInputState;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import java.io.Reader;
import java.util.Hashtable;

/**
 * Lexer for StreamSQL, in the form of an ANTLR 2 lexer: it hands StreamSQLParser the token types
 * of StreamSQLLexerTokenTypes, each token carrying its text, line and column.
 * <ul>
 * <li>Identifiers are a letter or '_' followed by letters, digits, '_' and ':'. Keywords are
 * identifiers found in the literals table (the parser's quoted token names), matched without
 * regard to case. '#' followed by a string literal is a quoted identifier; its text keeps the
 * '#' and the quotes, and the parser strips them.</li>
 * <li>Numbers: decimal, octal (leading 0), hex (0x) and binary (0b) integers are INTEGER, or LONG
 * with an 'L' suffix; their text is the decimal value without suffix. A number with a fraction or
 * an exponent is DOUBLE and keeps its text.</li>
 * <li>String literals are quoted with ' or " and may span lines. Java escapes (\b \t \n \f \r
 * \" \' \\ and &#92;uXXXX) are decoded; the text is the decoded contents inside the quote
 * character that opened the literal.</li>
 * <li>&&, || and ! are AND, OR and NOT; -> is THEN (function types, patterns); => is ARROW (stream
 * consumers). Whitespace and comments (//, -- and /* ... *&#47;) are skipped.</li>
 * </ul>
 */
public class StreamSQLLexer extends CharScanner implements StreamSQLLexerTokenTypes, TokenStream {

    /** Keyword text and token type, as in StreamSQLParser._tokenNames. */
    private static final Object[][] KEYWORDS = {
        { "as", AS }, { "define", DEFINE }, { "or", OR }, { "and", AND }, { "between", BETWEEN },
        { "not", NOT }, { "true", TOKEN_TRUE }, { "false", TOKEN_FALSE }, { "null", NULL },
        { "if", IF }, { "then", THEN }, { "else", ELSE }, { "function", FUNCTION },
        { "cacheable", CACHEABLE }, { "extends", EXTENDS }, { "advance", ADVANCE },
        { "always", ALWAYS }, { "apply", APPLY }, { "asc", ASC }, { "bsort", BSORT }, { "by", BY },
        { "create", CREATE }, { "constant", CONSTANT }, { "declare", DECLARE },
        { "default", DEFAULT }, { "delete", DELETE }, { "desc", DESC }, { "duplicate", DUPLICATE },
        { "error", ERROR }, { "every", EVERY }, { "except", EXCEPT }, { "foreach", FOREACH },
        { "from", FROM }, { "gather", GATHER }, { "group", GROUP }, { "having", HAVING },
        { "heartbeat", HEARTBEAT }, { "implements", IMPLEMENTS }, { "import", IMPORT },
        { "index", INDEX }, { "input", INPUT }, { "insert", INSERT }, { "into", INTO },
        { "join", JOIN }, { "limit", LIMIT }, { "lock", LOCK }, { "lockset", LOCKSET },
        { "key", KEY }, { "materialized", MATERIALIZED }, { "merge", MERGE },
        { "metronome", METRONOME }, { "offset", OFFSET }, { "on", ON }, { "order", ORDER },
        { "outer", OUTER }, { "output", OUTPUT }, { "parallel", PARALLEL },
        { "parameters", PARAMETERS }, { "partition", PARTITION }, { "pattern", PATTERN },
        { "primary", PRIMARY }, { "secondary", SECONDARY }, { "predicate", PREDICATE },
        { "private", PRIVATE }, { "public", PUBLIC }, { "replace", REPLACE },
        { "returning", RETURNING }, { "schema", SCHEMA }, { "select", SELECT }, { "set", SET },
        { "size", SIZE }, { "slack", SLACK }, { "stream", STREAM }, { "table", TABLE },
        { "timeout", TIMEOUT }, { "truncate", TRUNCATE }, { "tuples", TUPLES }, { "union", UNION },
        { "unlock", UNLOCK }, { "update", UPDATE }, { "using", USING }, { "where", WHERE },
        { "window", WINDOW }, { "with", WITH }, { "within", WITHIN }, { "valid", VALID },
        { "vjoin", VJOIN }
    };

    public StreamSQLLexer(Reader in) {
        this(new LexerSharedInputState(in));
    }

    public StreamSQLLexer(LexerSharedInputState state) {
        super(state);
        caseSensitiveLiterals = false;
        setCaseSensitive(true);
        literals = new Hashtable();
        for (Object[] keyword : KEYWORDS) {
            literals.put(new ANTLRHashString((String) keyword[0], this), keyword[1]);
        }
    }

    public Token nextToken() throws TokenStreamException {
        for (;;) {
            resetText();
            try {
                try {
                    final int type = token();
                    if (type == Token.SKIP) {
                        continue;
                    }
                    final Token token = makeToken(type);
                    if (type != Token.EOF_TYPE) {
                        token.setText(getText());
                    }
                    return token;
                } catch (RecognitionException e) {
                    throw new TokenStreamRecognitionException(e);
                }
            } catch (CharStreamException e) {
                if (e instanceof CharStreamIOException) {
                    throw new TokenStreamIOException(((CharStreamIOException) e).io);
                }
                throw new TokenStreamException(e.getMessage());
            }
        }
    }

    /**
     * Reads one token into the text buffer and returns its type, or Token.SKIP for whitespace and
     * comments.
     */
    private int token() throws RecognitionException, CharStreamException, TokenStreamException {
        final char c = LA(1);
        switch (c) {
        case EOF_CHAR:
            uponEOF();
            return Token.EOF_TYPE;
        case ' ':
        case '\t':
        case '\f':
        case '\r':
        case '\n':
            whitespace();
            return Token.SKIP;
        case '*':
            consume();
            return TIMES;
        case ',':
            consume();
            return COMMA;
        case '@':
            consume();
            return AT;
        case '(':
            consume();
            return LPAREN;
        case ')':
            consume();
            return RPAREN;
        case ';':
            consume();
            return SEMICOLON;
        case '[':
            consume();
            return LBRACKET;
        case ']':
            consume();
            return RBRACKET;
        case '{':
            consume();
            return LCURLY;
        case '}':
            consume();
            return RCURLY;
        case '+':
            consume();
            return PLUS;
        case '%':
            consume();
            return MOD;
        case '.':
            if (isDigit(LA(2))) {
                return number();
            }
            consume();
            return DOT;
        case '=':
            consume();
            if (LA(1) == '=') {
                consume();
                return EQ;
            }
            if (LA(1) == '>') {
                consume();
                return ARROW;
            }
            return EQ1;
        case '<':
            consume();
            if (LA(1) == '=') {
                consume();
                if (LA(1) == '>') {
                    consume();
                    return EQ3;
                }
                return LE;
            }
            return LANGLE;
        case '>':
            consume();
            if (LA(1) == '=') {
                consume();
                return GE;
            }
            return RANGLE;
        case '!':
            // CLIKE_NOT
            consume();
            if (LA(1) == '=') {
                consume();
                return NE;
            }
            return NOT;
        case '&':
            // CLIKE_AND
            consume();
            match('&');
            return AND;
        case '|':
            // CLIKE_OR
            consume();
            match('|');
            return OR;
        case '-':
            if (LA(2) == '-') {
                lineComment();
                return Token.SKIP;
            }
            consume();
            if (LA(1) == '>') {
                // THEN_ARROW
                consume();
                return THEN;
            }
            return MINUS;
        case '/':
            if (LA(2) == '/') {
                lineComment();
                return Token.SKIP;
            }
            if (LA(2) == '*') {
                blockComment();
                return Token.SKIP;
            }
            consume();
            return DIV;
        case '$':
            consume();
            match('{');
            return DOLLARCURLY;
        case '"':
        case '\'':
            string();
            return STRING_LITERAL;
        case '#':
            // quoted identifier: the '#' stays in the text
            consume();
            if (LA(1) != '"' && LA(1) != '\'') {
                throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
            }
            final String hash = getText();
            string();
            replaceText(hash + getText());
            return IDENTIFIER;
        default:
            if (isDigit(c)) {
                return number();
            }
            if (isIdentifierStart(c)) {
                do {
                    consume();
                } while (isIdentifierStart(LA(1)) || isDigit(LA(1)) || LA(1) == ':');
                return testLiteralsTable(IDENTIFIER);
            }
            throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
        }
    }

    private void whitespace() throws CharStreamException {
        for (;;) {
            switch (LA(1)) {
            case ' ':
            case '\t':
            case '\f':
                consume();
                break;
            case '\r':
                consume();
                if (LA(1) == '\n') {
                    consume();
                }
                newline();
                break;
            case '\n':
                consume();
                newline();
                break;
            default:
                return;
            }
        }
    }

    /** SL_COMMENT: from // or -- to the end of the line. */
    private void lineComment() throws CharStreamException {
        while (LA(1) != '\n' && LA(1) != '\r' && LA(1) != EOF_CHAR) {
            consume();
        }
    }

    /** ML_COMMENT: from /* to the next *&#47;; the lines it spans are counted. */
    private void blockComment() throws RecognitionException, CharStreamException {
        match("/*");
        while (!(LA(1) == '*' && LA(2) == '/')) {
            final char c = LA(1);
            if (c == EOF_CHAR) {
                throw new RecognitionException("unterminated comment", getFilename(), getLine(), getColumn());
            }
            consume();
            if (c == '\n' || (c == '\r' && LA(1) != '\n')) {
                newline();
            }
        }
        match("*/");
    }

    /**
     * STRING_LITERAL: leaves the quote character, the decoded contents and the quote character in
     * the text buffer.
     */
    private void string() throws RecognitionException, CharStreamException {
        final char quote = LA(1);
        final StringBuilder contents = new StringBuilder();
        consume();
        for (;;) {
            final char c = LA(1);
            if (c == quote) {
                consume();
                break;
            }
            if (c == EOF_CHAR) {
                throw new RecognitionException("unterminated string literal", getFilename(), getLine(), getColumn());
            }
            if (c == '\\') {
                contents.append(escapedChar());
                continue;
            }
            consume();
            contents.append(c);
            // NEWLINE_IN_STRING
            if (c == '\n' || (c == '\r' && LA(1) != '\n')) {
                newline();
            }
        }
        replaceText(quote + contents.toString() + quote);
    }

    /** ESCAPED_CHAR: a backslash escape, returned decoded. */
    private char escapedChar() throws RecognitionException, CharStreamException {
        match('\\');
        final char c = LA(1);
        switch (c) {
        case 'b':
            consume();
            return '\b';
        case 't':
            consume();
            return '\t';
        case 'n':
            consume();
            return '\n';
        case 'f':
            consume();
            return '\f';
        case 'r':
            consume();
            return '\r';
        case '"':
        case '\'':
        case '\\':
            consume();
            return c;
        case 'u':
            do {
                consume();
            } while (LA(1) == 'u');
            int value = 0;
            for (int i = 0; i < 4; i++) {
                final int digit = Character.digit(LA(1), 16);
                if (digit < 0) {
                    throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
                }
                consume();
                value = value * 16 + digit;
            }
            return (char) value;
        default:
            throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
        }
    }

    /**
     * INTEGER, LONG or DOUBLE. Integers of any radix get their decimal value as text; a double
     * keeps its text.
     */
    private int number() throws RecognitionException, CharStreamException {
        final int line = getLine();
        final int column = getColumn();
        int radix = 10;
        String digits;
        if (LA(1) == '0' && (LA(2) == 'x' || LA(2) == 'X' || LA(2) == 'b' || LA(2) == 'B')) {
            // HEX_INTEGER_LITERAL, BIN_INTEGER_LITERAL
            radix = (LA(2) == 'x' || LA(2) == 'X') ? 16 : 2;
            consume();
            consume();
            final int start = text.length();
            while (Character.digit(LA(1), radix) >= 0) {
                consume();
            }
            digits = getText().substring(start);
        } else {
            // DEC_INTEGER_LITERAL, OCT_INTEGER_LITERAL, or the mantissa of a DOUBLE
            while (isDigit(LA(1))) {
                consume();
            }
            boolean isDouble = false;
            if (LA(1) == '.' && !isIdentifierStart(LA(2)) && LA(2) != '.') {
                isDouble = true;
                consume();
                while (isDigit(LA(1))) {
                    consume();
                }
            }
            if ((LA(1) == 'e' || LA(1) == 'E')
                && (isDigit(LA(2)) || ((LA(2) == '+' || LA(2) == '-') && isDigit(LA(3))))) {
                // EXPONENT
                isDouble = true;
                consume();
                if (LA(1) == '+' || LA(1) == '-') {
                    consume();
                }
                while (isDigit(LA(1))) {
                    consume();
                }
            }
            if (isDouble) {
                return DOUBLE;
            }
            digits = getText();
            if (digits.length() > 1 && digits.charAt(0) == '0') {
                radix = 8;
                digits = digits.substring(1);
            }
        }
        // LITERAL_SUFFIX
        final boolean isLong = LA(1) == 'l' || LA(1) == 'L';
        if (isLong) {
            consume();
        }
        if (radix == 10) {
            // the decimal digits as written; their range is checked where the value is used
            replaceText(digits);
        } else {
            try {
                replaceText(isLong ? Long.toString(Long.parseUnsignedLong(digits, radix))
                               : Integer.toString(Integer.parseUnsignedInt(digits, radix)));
            } catch (NumberFormatException e) {
                throw new RecognitionException("invalid number \"" + getText() + "\"", getFilename(), line, column);
            }
        }
        return isLong ? LONG : INTEGER;
    }

    /** Replaces the token text, keeping the token's start line and column (unlike setText). */
    private void replaceText(String s) {
        text.setLength(0);
        text.append(s);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isIdentifierStart(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
    }
}
