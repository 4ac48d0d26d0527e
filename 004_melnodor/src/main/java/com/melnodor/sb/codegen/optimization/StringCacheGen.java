/*
 * Generates expressions for cached string constants. A string that fits within MAX_LIMIT becomes a
 * single literal; a longer one is split into chunks, each cached as its own constant, and rejoined
 * at run time.
 */
package com.melnodor.sb.codegen.optimization;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.JaninoUtil;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java.AmbiguousName;
import org.codehaus.janino.Java.MethodInvocation;
import org.codehaus.janino.Java.Rvalue;
import org.codehaus.janino.Java.StringLiteral;

public class StringCacheGen extends ConstantCacheGen<String> {

    private static final int MAX_LIMIT = 32767;
    /**
     * Leaves room for the two quote characters put back around each chunk, so every quoted chunk
     * stays within MAX_LIMIT.
     */
    private static final int MAX_LEN = MAX_LIMIT - 2;

    public StringCacheGen(final String pkgName)
            throws CompileException {
        super(pkgName, "Strings");
    }

    @Override
    protected Class<String> getStorageClass() {
        return String.class;
    }

    @Override
    public int compare(final String o1, final String o2) {
        return o1.compareTo(o2);
    }

    @Override
    protected int bytecodeSizeForItem(final String item) {
        // Counts roughly one unit per MAX_LIMIT-sized chunk: a 70000-character string gives 70000
        // / 32767 + 1 = 3.
        return ((item.length() / MAX_LIMIT) + 1);
    }

    @Override
    protected String makeFieldNameImpl(final String item) {
        return item;
    }

    @Override
    protected String doc(final String item) {
        return null;
    }

    @Override
    protected Rvalue makeFieldValue(final Location location, final String item) {
        // Items are already in quoted source form, which is why short ones go straight into a
        // StringLiteral and long ones have their first and last characters stripped before
        // chunking.
        if (item.length() <= MAX_LIMIT)
            return new StringLiteral(location, item);

        final String str = item.substring(1, item.length() - 1);

        final List<Rvalue> parts = new ArrayList<>();
        for (int idx = 0; idx < str.length();) {
            int end = Math.min(str.length(), idx + MAX_LEN);

            // Make sure we don't end in the middle of an escape sequence
            if (str.charAt(end-1) == '\\') {
                final int nSlash = nSlash(str, end-1);
                if (nSlash % 2 == 0)
                    --end;
            }

            parts.add(getRvalueForConstant(location, '"' + str.substring(idx, end) + '"'));
            idx = end;
        }

        // The chunks are rejoined at run time by calling join on the util class with an
        // empty-string literal first and the array of chunk constants second.
        return new MethodInvocation(location, new AmbiguousName(location, com.melnodor.sb.util.Util.class.getCanonicalName().split("\\.")),
                "join", new Rvalue[] {
                    new StringLiteral(location, "\"\""),
                    JaninoUtil.convertToInitializedArray(location, null, CG.Type.STRING_ARRAY,
                        parts.toArray(new Rvalue[parts.size()]))
                });
    }

    /**
     * Return the number of slashes seen prior to idx by walking backwards.
     */
    private static int nSlash(final String str, final int idx) {
        int nSlash = 0;
        for (int i = idx-1; i >= 0 && str.charAt(i) == '\\'; --i)
            ++nSlash;
        return nSlash;
    }
}
