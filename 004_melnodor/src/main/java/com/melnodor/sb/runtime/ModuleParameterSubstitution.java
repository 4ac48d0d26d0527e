package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.ModuleParameterBindingsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.TextLocation;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Substitutes module parameter references in module text.
 * 
 */
public class ModuleParameterSubstitution {

    private final RunnableText module;
    private final Params containerScopeParams;
    private final Params moduleScopeParams;
    private final AppParseContext ctxt;

    public ModuleParameterSubstitution(RunnableText module, Params containerScopeParams, Params moduleScopeParams,
            AppParseContext ctxt) {
        this.module = module;
        this.containerScopeParams = containerScopeParams;
        this.moduleScopeParams = moduleScopeParams;
        this.ctxt = ctxt;
    }

    /**
     * Substitutes the module parameter references in the module text, which may be
     * either XML or EPL, and returns the expanded text.
     */
    public RunnableText expandModuleParameterReferences(IProgressMonitor mon) throws StreamBaseException {
        CharSequence moduleText = module.getText();
        boolean isXml = App.isXML(moduleText);

        LocatedStringMap confFileParams = ctxt.getTypecheckEnv().getOperatorParameters();

        // We add module-scope params definitions and values, as well as container-scope
        // definitions, along with the .conf file parameters.

        // Find known module parameters with default values
        ModuleParameters moduleParams;
        // Parse the unexpanded module only to read its parameter definitions. A failed parse is
        // logged and replaced by an empty definition set, so any module-scope binding then fails
        // the check below as unrecognized.
        try {
            App unexpandedApp = App.doCreate(module, ctxt, new ModuleParseContext(containerScopeParams, moduleScopeParams,
                    ModuleParseContext.InterfaceMode.FOR_IMPLEMENTS, 0), true,
            mon);
            moduleParams = unexpandedApp.getParameterDefinitions();
        } catch (StreamBaseException e) {
            Msg.debug2(Msg.format("Ignored error while extracting module parameters: {0}", e));
            moduleParams = new ModuleParameters();
        }

        // Check for invalid parameters
        for (LocatedString paramName : moduleScopeParams.paramNames()) {
            // Every module-scope binding must name a declared parameter. Names are matched with
            // Util.equalsWithCase through getParameter.
            if (moduleParams.getParameter(paramName.getString()) == null)
                throw new TypecheckException(paramName, Msg.format("Unrecognized module parameter: \"{0}\", valid parameters: {1}", paramName, moduleParams.getParameterNames()));
        }

        LocatedStringMap params = new LocatedStringMap();

        // Make a table of values to use when substituting module parameters.
        ModuleParameterBindingsIr bindings = new ModuleParameterBindingsIr(confFileParams, new LocatedStringMap(
                containerScopeParams.getMap()), moduleParams.getDefaultParameterValues(), new LocatedStringMap(
                moduleScopeParams.getMap()));
        // populate fills params from four sources: .conf file parameters, container-scope values,
        // declared defaults and module-scope values. ModuleParameterBindingsIr decides which one
        // wins when a name repeats.
        bindings.populate(params);

        // The filename is used only to locate errors in the text.
        CharSequence output = doSubstitution(moduleText, isXml, moduleParams, params, module.getFilename());

        return new RunnableText(output, module.getFilename());
    }

    public static CharSequence doSubstitution(CharSequence in, boolean isXml, ModuleParameters moduleParams,
            LocatedStringMap params, String filename) throws TypecheckException {
        String input = in.toString();

        int idx = 0;
        int escapeAt = -1;
        int numSquote = 0;
        int numDquote = 0;
        StringBuilder output = new StringBuilder(input.length());
        while (idx < input.length()) {
            char ch = input.charAt(idx);
            switch (ch) {
            case '\\':
                // A backslash marks the next character as escaped. A second backslash right after
                // it clears the mark, so a double backslash escapes nothing. The backslash itself
                // is still copied to the output.
                escapeAt = escapeAt == -1 ? idx : -1;
                break;
            case '"':
                if (escapeAt == -1)
                    numDquote++;
                break;
            case '\'':
                if (escapeAt == -1)
                    numSquote++;
                break;
            case '/': // comment, skip
                if (!isXml && !inQuote(numDquote, numSquote) && isChar(input, idx + 1, '*')) {
                    idx = flushTo(input, idx, output, "*/");
                    continue;
                }
                break;
            case '-': // comment, skip
                if (!isXml && !inQuote(numDquote, numSquote) && isChar(input, idx + 1, '-')) {
                    // A -- comment runs up to and including the next newline.
                    idx = flushTo(input, idx, output, "\n");
                    continue;
                }
                break;
            case '$':
                // $ wants to be unescaped
                if (escapeAt == -1 && isChar(input, idx + 1, '{')) {
                    // The name ends at the first '}' after "${". Without a '}', the '$' is copied
                    // as plain text.
                    int paramEnd = input.indexOf("}", idx + 2);
                    if (paramEnd != -1) {
                        // The end index is exclusive. For "${a}" at index 0: paramEnd is 3, the
                        // end is 4 and the name is "a".
                        int replacementEndIdx = paramEnd + 1;
                        idx = replaceParam(isXml, inQuote(numDquote, numSquote), idx, replacementEndIdx, input, output, params, moduleParams, filename);
                        // The replacement is appended, not rescanned, so a value containing ${...}
                        // or quotes is never expanded and never changes the quote counts.
                        escapeAt = -1;
                        continue;
                    }
                }
                break;
            }

            // If we've moved beyond the escaped character, it's not escaping anything.
            if (escapeAt != idx)
                escapeAt = -1;
            output.append(ch);
            idx++;
        }
        return output;

    }

    /**
     * Quote state is the parity of unescaped quote counts, each kind counted separately.
     */
    private static boolean inQuote(int numDquote, int numSquote) {
        return numDquote % 2 != 0 || numSquote % 2 != 0;
    }

    /**
     * Lookup order is the bound value, then the declared default, then an error. Returns the index
     * just past the '}' so the scan resumes there.
     */
    private static int replaceParam(boolean isXml, boolean inQuote, int start, int end, String input,
            StringBuilder output, LocatedStringMap params, ModuleParameters moduleParams, String filename)
            throws TypecheckException {
        String paramName = input.substring(start + 2, end - 1); // delete ${}
        LocatedString locatedValue = params.get(paramName);
        String value = locatedValue == null ? null : locatedValue.getString();
        if (value == null) {
            // If there was no hit in the params and we don't know about this
            // param either, kick this out
            if (moduleParams.getParameter(paramName) == null) {
                // A name that is undeclared and not a valid identifier gets a different message
                // from a well-formed but undefined name.
                if (!Util.isValidIdentifier(paramName)) {
                    // String may be junky if the parameter had newlines in it. Limit
                    // the length pessimistically if we think there's a newline.
                    int nlidx = paramName.indexOf("\r\n") != -1 ? paramName.indexOf("\r\n") : paramName.indexOf("\n");
                    // The name is cut at its first line break, so "a\nb" is reported as "a...".
                    // "\r\n" is checked first so a trailing '\r' is not kept.
                    if (nlidx != -1)
                        paramName = paramName.substring(0, nlidx) + "...";

                    throw new TypecheckException(TextLocation.locationInString(filename, input, start, end), Msg.format(
                            "Invalid parameter reference: \"{0}\"", paramName));
                }
                throw new TypecheckException(TextLocation.locationInString(filename, input, start, end), Msg.format(
                        "Reference to undefined parameter: \"{0}\"", paramName));
            }

            // We do know about this param, grab its default from the definition
            value = moduleParams.getParameter(paramName).getDefaultValue();
        }

        // XML text is always XML-escaped. EPL values inside quotes get their quotes escaped, and
        // anything else is inserted raw.
        if (isXml)
            output.append(Xml.xmlEscape(value));
        else if (inQuote)
            output.append(Util.escapeQuotes(value));
        else
            output.append(value);
        return end;
    }

    private static boolean isChar(CharSequence input, int idx, char ch) {
        return idx < input.length() && input.charAt(idx) == ch;
    }

    /**
     * Returns the index just past tok, or the input length when tok is absent. For "a--b\nc" from
     * 1 with "\n", that is 5.
     */
    private static int indexOf(String input, int idx, String tok) {
        int next = input.indexOf(tok, idx);
        if (next == -1) {
            next = input.length();
        } else {
            next += tok.length(); // Move beyond the delimiter.
        }

        return next;
    }

    /**
     * Copies input from idx through the end of tok and returns where scanning resumes. Callers
     * skip the normal append because this already wrote the text.
     */
    private static int flushTo(String input, int idx, StringBuilder output, String tok) {
        int next = indexOf(input, idx, tok);
        output.append(input, idx, next); // copy the comment to the output
        return next;
    }

}
