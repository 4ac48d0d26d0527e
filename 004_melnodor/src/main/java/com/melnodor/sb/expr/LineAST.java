/*
 * An ANTLR tree node that records the source range of its token with a file name, and reports line
 * and column from that range or else from its first child.
 */
package com.melnodor.sb.expr;

import antlr.CommonAST;
import antlr.Token;

import com.melnodor.sb.util.TextLocation;

public class LineAST extends CommonAST {

    private TextLocation location;
    /**
     * Read when the location is built, so setFilename must come before initialize for the name to
     * appear in it.
     */
    private String filename;

    @Override
    public void initialize(Token tok) {
        super.initialize(tok);
        this.setLocationFrom(tok);
    }

    public void setLocationFrom(Token tok) {
        // End column is the start column plus the token text length: a token at column 5 with text
        // abc ends at 8, and null text ends where it starts.
        int endColumn = tok.getColumn()+(tok.getText() == null ? 0 : tok.getText().length());
        this.location = new TextLocation(filename, tok.getLine(), tok.getColumn(),
                tok.getLine(), endColumn);
    }

    public void setLocation(TextLocation location) {
        this.location = location;
    }

    public TextLocation getLocation() {
        return location;
    }

    /**
     * Recursively widens this node's location to cover every descendant's tree location.
     */
    public TextLocation getTreeLocation() {
        TextLocation ret = location;
        for (LineAST child = (LineAST) getFirstChild(); child != null; child = (LineAST) child.getNextSibling())
            ret = TextLocation.superSet(ret, child.getTreeLocation());
        return ret;
    }

    @Override
    public int getLine() {
        // Without its own location the node asks its first child, and reports 0 when it has
        // neither.
        if (location != null)
            return location.getLine();
        if (getFirstChild() != null)
            return getFirstChild().getLine();
        return 0;
    }

    @Override
    public int getColumn() {
        if (location != null)
            return location.getColumn();
        if (getFirstChild() != null)
            return getFirstChild().getColumn();
        return 0;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

}
