package com.melnodor.sb.expr;

import com.melnodor.sb.expr.gen.ExprParser;

import java.util.HashMap;

/**
 * Hashable ANTLR token.
 */
public class ExprToken {
    private final int token;
    private final String custom;

    public ExprToken(int token) {
        this.token = token;
        this.custom = null;
    }

    public ExprToken(int token, String custom) {
        this.token = token;
        this.custom = custom;
    }

    @Override
    public boolean equals(Object o) {
        // Tokens are equal when they have the same number and both lack custom text or have
        // custom text that is compared ignoring case.
        return o != null
                && o instanceof ExprToken
                && ((ExprToken)o).token == this.token
                && ((this.custom == null) ? ((ExprToken)o).custom == null
                        : this.custom.equalsIgnoreCase(((ExprToken)o).custom));
    }

    @Override
    public int hashCode() {
        if (custom == null) {
            return token;
        }
        else {
            // Lower-casing keeps the hash consistent with the case-insensitive equals: "IN" and
            // "in" hash alike.
            return token + custom.toLowerCase().hashCode()*17;
        }
    }

    /**
     * TEXT maps parser tokens to their operator or keyword text; UNTEXT is its reverse.
     */
    private static final HashMap<ExprToken,String> TEXT = new HashMap<ExprToken,String>();
    private static final HashMap<String,ExprToken> UNTEXT = new HashMap<String,ExprToken>();
    static {
        TEXT.put(new ExprToken(27), "||");
        TEXT.put(new ExprToken(28), "&&");
        TEXT.put(new ExprToken(29), "!=");
        TEXT.put(new ExprToken(30), "==");
        TEXT.put(new ExprToken(32), "<=>");
        TEXT.put(new ExprToken(33), "<");
        TEXT.put(new ExprToken(34), "<=");
        TEXT.put(new ExprToken(35), ">");
        TEXT.put(new ExprToken(36), ">=");
        TEXT.put(new ExprToken(38), "+");
        TEXT.put(new ExprToken(39), "-");
        TEXT.put(new ExprToken(17), "*");
        TEXT.put(new ExprToken(40), "/");
        TEXT.put(new ExprToken(41), "%");
        TEXT.put(new ExprToken(44), "!");
        TEXT.put(new ExprToken(48), "true");
        TEXT.put(new ExprToken(49), "false");
        TEXT.put(new ExprToken(24), "(");
        TEXT.put(new ExprToken(25), ")");
        TEXT.put(new ExprToken(50), "null");
        TEXT.put(new ExprToken(51), "if");
        TEXT.put(new ExprToken(52), "then");
        TEXT.put(new ExprToken(53), "else");
        TEXT.put(new ExprToken(21), ",");
        TEXT.put(new ExprToken(19), ".");
        TEXT.put(new ExprToken(37), "between");
        // The only entry with custom text, so it matches the "in" keyword and not every token of
        // that number.
        TEXT.put(new ExprToken(14, "in"), "in");

        /* Build the reverse lookup from text to token. */
        for (ExprToken tok : TEXT.keySet()) {
            // Every text is mapped once, so the reverse lookup is one-to-one.
            UNTEXT.put(TEXT.get(tok), tok);
        }
    }

    public String getTokenName() {
        // token must be a valid index into the parser's token names, or this throws
        // ArrayIndexOutOfBoundsException.
        return ExprParser._tokenNames[token];
    }

    @Override
    public String toString() {
        // Falls back from mapped text to custom text, then to the parser's token name.
        String text = TEXT.get(this);
        if (text == null) {
            text = custom;
        }
        if (text == null) {
            text = getTokenName();
        }
        return text;
    }

    /**
     * Reverse lookup of a token by its operator or keyword text.
     * 
     * @param op the operator or keyword text, e.g. "&&"
     * @return the matching token, or null if there is none
     */
    public static ExprToken forString(String op) {
        return UNTEXT.get(op);
    }
}
