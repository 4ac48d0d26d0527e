package com.melnodor.sb.expr;

import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A class that builds a target list for a Gather
 * using the old Gather operator parameters.
 * 
 * There are two modes of operation:
 * <ol>
 *   <li>Delta mode: each input <code>inputN</code> gets a qualifier
 *     with its delta prefix (or an empty prefix if none was given)
 *     that selects all of its fields.</li>
 *   <li>Non-delta mode: the entries of <code>explicitExprs</code> are
 *     included as the field mapping.</li>
 * </ol>
 *
 * @param <T> Any checked exception that {@link #buildTargetList(Proxy)} might throw.
 */
public class PreRugglesLegacyGatherTargetListBuilder<T extends Exception> extends TargetListBuilder<T> {

    private final NamedValueMapIr explicitExprs;
    private final Loc<Boolean> deltaMode;
    private final List<LocatedString> deltaPrefixes;
    private final int inputCount;
    
    /**
     * Configures an instance to compute an old-fashioned gather field mapping.
     * @param inputCount Count of the number of inputs for this Gather.
     * @param deltaMode True iff this Gather was created with delta-mode set.
     * @param deltaPrefixes List of prefixes to use for the input streams
     * in delta mode.
     * @param explicitExprs An explicit field map used when not in delta mode.
     */
    public PreRugglesLegacyGatherTargetListBuilder(int inputCount, Loc<Boolean> deltaMode, List<LocatedString> deltaPrefixes, NamedValueMapIr explicitExprs) {
        this.inputCount = inputCount;
        this.explicitExprs = explicitExprs;
        this.deltaMode = deltaMode;
        this.deltaPrefixes = deltaPrefixes;
    }
    
    /** Computes a final field mapping (stored in result) based on the
     *  {@link #deltaMode}, {@link #deltaPrefixes}, and
     *  {@link #explicitExprs} passed into the builder's constructor.
     *  @param result A mutable {@link TargetListBuilder.Proxy} to hold
     *  the effects of this method.
     *  @return Validation messages if the inputs were questionable.
     */
    public List<TypecheckException> buildTargetList(Proxy<T> result) throws T {
        List<TypecheckException> errors = new ArrayList<TypecheckException>();
        
        // deltaMode must be non-null and hold a value, since it is unboxed here.
        if (deltaMode.getValue()) {
            for (int i = 0; i < inputCount; i++) {
                // Inputs beyond the end of deltaPrefixes get an empty prefix located at deltaMode.
                // Example: inputCount 3 with prefixes [a_, b_] gives input3 an empty prefix.
                // Prefixes past inputCount are ignored.
                LocatedString prefix = (i < deltaPrefixes.size())
                    ? deltaPrefixes.get(i)
                    : LocatedString.wrap("", deltaMode);
                // Qualifier names are 1-based (input1 through inputN), and each takes its location
                // from its prefix.
                LocatedString id = LocatedString.wrap("input" + (i + 1), prefix);
                // An illegal prefix is reported, but its qualifier is still added.
                if (!Util.isValidIdentifier(prefix, true)) {
                    errors.add(new TypecheckException(prefix, MessageFormat.format("The prefix {0} is not a legal StreamBase identifier", prefix)));
                }

                result.addQualifier(id, prefix, null, EventFlowXmlConstants.TargetListParams.Selection.ALL, Collections.<QualifierModifier>emptyList());
            }
        } else {
            // explicitExprs is read only outside delta mode, and deltaPrefixes only inside it.
            for (Map.Entry<LocatedString, LocatedString> e: explicitExprs.entrySet()) {
                result.addExtraExpression(EventFlowXmlConstants.TargetListParams.Action.INCLUDE, e.getKey(), e.getValue());
            }
        }
        
        return errors;
    }
}
