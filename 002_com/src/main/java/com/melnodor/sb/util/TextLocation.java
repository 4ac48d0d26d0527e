package com.melnodor.sb.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Source location in terms of file, line and column.
 */
public final class TextLocation extends Location
{
    /**
     * endLine and endColumn hold -1 when the location has no end.
     */
    private final String file;
    private final int line;
    private final int column;
    private final int endLine;
    private final int endColumn;

    /**
     * Construct a location given a file (or null), a line
     * and a column.
     */
    public TextLocation(String file, int line, int column)
    {
        // -1 for both end values makes hasEnd() false.
        this(file, line, column, -1, -1);
    }

    /**
     *  Construct a location given a file (or null), and starting and ending lines and columns.
     */
    public TextLocation(String file, int line, int column, int endLine, int endColumn)
    {
        this.file = file;
        this.line = line;
        this.column = column;
        this.endLine = endLine;
        this.endColumn = endColumn;
    }

    /**
     * Create a source location within a string, given that string's document or file, and start and
     * end character offsets.  The offsets are zero-based, i.e. the first characters has offset 0.
     */
    public static TextLocation locationInString(final String file, final String string,
                                          final int startIndex, final int endIndex)
    {
        // ^ matches and zero-length sequence at the beginning of (every) line
        Pattern caretPattern = Pattern.compile("^", Pattern.MULTILINE);
        // In MULTILINE mode "^" matches at offset 0 and right after each line terminator, so each
        // match is the start of a line.
        Matcher caret = caretPattern.matcher(string);

        int startLine = 0;
        int startLinePos = 0;

        int endLine = 0;
        int endLinePos = 0;

        // Counts the line starts at or before the start offset and strictly before the end offset,
        // and remembers the last such start to derive the column. For "ab\ncd" with offsets 4 and 5, starts are 0 and 3,
        // giving 2:2:2:3.
        while (caret.find()) {
            // caret.end() == the position after the caret
            int currentLinePos = caret.end();

            if (currentLinePos <= startIndex) {
                startLine++;
                startLinePos = currentLinePos;
            }

            if (currentLinePos < endIndex) {
                endLine++;
                endLinePos = currentLinePos;
            }
        }
        // Columns are 1-based in all ASTs, not 0-based like offsets
        return new TextLocation(file, startLine, startIndex - startLinePos + 1,
                                endLine, endIndex - endLinePos + 1);
    }

    /**
     * @return the file that this location is in, or null if there was none
     */
    public String getFile()
    {
        return file;
    }

    /**
     * @return the line that this location is in
     */
    public int getLine()
    {
        return line;
    }

    /**
     * @return the column that this location is in
     */
    public int getColumn()
    {
        return column;
    }

    /**
     * @return true if this has both a meaningful start and end point
     * i.e. it is a range spanning a non-singular extent
     */
    public boolean hasEnd()
    {
        // Either value being -1 counts as no end. The constructor does not check that both are set
        // together.
        return (endLine != -1 && endColumn != -1);
    }

    /**
     * @return the endLine of this range, or -1 if there is none
     */
    public int getEndLine()
    {
        return endLine;
    }

    /**
     * @return the endColumn of this range, or -1 if there is none
     */
    public int getEndColumn()
    {
        return endColumn;
    }

    /**
     * Return a string representation of this location.  The form is an optional file followed by
     * colon-separated line:column, followed by endLine:endColumn if this location has an end.
     * @return a string representation of this location
     */
    public String toString()
    {
        StringBuilder out = new StringBuilder();
        if (file != null) {
            out.append(file).append(":");
        }
        out.append(line).append(":").append(column);

        if (hasEnd()) {
            out.append(":").append(endLine);
            out.append(":").append(endColumn);
        }

        return out.toString();
    }

    /**
     * Return a string representation of this location.
     */
    public String toHumanReadableString()
    {
        if (file == null) {
            // The human-readable form never includes the end of a range.
            return Msg.format("At line {0}, column {1}", new Integer(line), new Integer(column));
        } else {
            return Msg.format("In file {0}, at line {1}, column {2}",
                              file, new Integer(line), new Integer(column));
        }
    }

    /**
     * Return true if two locations are equal, i.e. they have the same
     * filename, line, column, end line and end column.
     */
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if ( ! (obj instanceof TextLocation)) return false;
        TextLocation other = (TextLocation)obj;
        // Compares the end fields too, so a point and a range starting at the same place are not
        // equal.
        return     (file == null ? other.file == null : file.equals(other.file))
                && line == other.line && column == other.column
                && endLine == other.endLine && endColumn == other.endColumn;
    }

    public int hashCode()
    {
        // Leaves out the end fields, which stays consistent with equals. With no file, line 3 and
        // column 5 give (3 << 16) ^ 5 = 196613.
        return ((file == null ? 0 : file.hashCode()) ^ (line << 16) ^ column);
    }

    protected TextLocation expandToInclude(Location other)
    {
        // Only an assertion. With assertions off, a non-TextLocation argument fails with
        // ClassCastException on the cast.
        assert other instanceof TextLocation;
        return TextLocation.superSet(this, (TextLocation)other);
    }

    /**
     * @return the least upper bound of both a and b based on their
     * position in the text stream.  That is, a location containing both a
     * and b, but no code not between a and b
     */
    public static TextLocation superSet(TextLocation a, TextLocation b)
    {
        // A null side returns the other unchanged, and two nulls return null.
        if (a == null) return b;
        if (b == null) return a;

        assert (a.getFile() == null ? b.getFile() == null :
                a.getFile().equals(b.getFile()));
        // Both must have an end. A -1 end would lose every max comparison below and be silently
        // replaced by the other end.
        assert (a.hasEnd() && b.hasEnd());

        int line;
        int column;

        // The earlier line wins together with its own column. Columns are compared only on the
        // same line, so 2:10 and 3:1 start at 2:10.
        if (a.getLine() < b.getLine()) {
            line = a.getLine();
            column = a.getColumn();
        } else if (a.getLine() > b.getLine()) {
            line = b.getLine();
            column = b.getColumn();
        } else {
            assert (a.getLine() == b.getLine());
            line = a.getLine();
            column = Math.min(a.getColumn(), b.getColumn());
        }

        int endLine;
        int endColumn;

        // The later end line wins together with its own end column. Only on the same end line is
        // the larger column taken.
        if (a.getEndLine() > b.getEndLine()) {
            endLine = a.getEndLine();
            endColumn = a.getEndColumn();
        } else if (a.getEndLine() < b.getEndLine()) {
            endLine = b.getEndLine();
            endColumn = b.getEndColumn();
        } else {
            assert a.getEndLine() == b.getEndLine();
            endLine = a.getEndLine();
            endColumn = Math.max(a.getEndColumn(), b.getEndColumn());
        }

        // The file is taken from a; the assertion above requires b to share it.
        return new TextLocation(a.getFile(), line, column, endLine, endColumn);
    }

    /**
     * Return the location within this location defined by the given start offset and length
     * (relative to this location's start column, not to the file this was created from).
     *
     * @param startOffset the start offset of this location
     * @param length the length of the substring of this location
     *
     * @return the region
     */
    public TextLocation subLocation(final int startOffset, final int length)
    {
        // Offsets are added to the start column. For 4:10:4:30, subLocation(2, 5) gives 4:12:4:17.
        int ncStart = getColumn() + startOffset;
        int ncEnd = getColumn() + startOffset + length;
        int nlStart = getLine(), nlEnd = getEndLine();

        // A location without an end has endLine -1, which differs from its line, so it also takes
        // this branch and yields no end.
        if (nlStart != nlEnd) {
            // a location spanning several lines yields a sub-location without an end
            ncEnd = -1;
            nlEnd = -1;
        }

        return new TextLocation(getFile(), nlStart, ncStart, nlEnd, ncEnd);
    }

    /**
     * Return the location that inner, a line:column location within the text that starts at this location
     * (both 1-based), has in this location's file.
     */
    public TextLocation refineLocation(TextLocation inner)
    {
        int nLine = line + inner.getLine() - 1;
        int nColumn = inner.getLine() == 1 ? column + inner.getColumn() - 1 : inner.getColumn();
        int nEndLine = -1, nEndColumn = -1;
        if (inner.hasEnd()) {
            nEndLine = line + inner.getEndLine() - 1;
            nEndColumn = inner.getEndLine() == 1 ? column + inner.getEndColumn() - 1 : inner.getEndColumn();
        }
        return new TextLocation(file != null ? file : inner.getFile(), nLine, nColumn, nEndLine, nEndColumn);
    }

    public TextLocation withLocationReference(Location reference)
    {
        TextLocation ret = new TextLocation(file, line, column, endLine, endColumn);
        ret.refersTo = reference;
        return ret;
    }
}
