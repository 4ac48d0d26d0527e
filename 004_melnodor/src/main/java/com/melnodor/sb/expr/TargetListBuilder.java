package com.melnodor.sb.expr;

import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * Builds a target list from the settings of an operator, such as the legacy parameters of
 * operators written before target lists.
 *
 * @param <T> the checked exception the builder, or the target list it fills, may throw
 */
public abstract class TargetListBuilder<T extends Exception> {

    /**
     * The target list being built.
     */
    public interface Proxy<T extends Exception> {
        /**
         * Adds a section taking fields of the input called qualifier, renamed with prefix and
         * suffix, changed by modifiers.
         */
        void addQualifier(LocatedString qualifier, LocatedString prefix, LocatedString suffix, Selection selection,
                List<QualifierModifier> modifiers) throws T;

        /** Adds a change of the output field called field, with expression for all but REMOVE. */
        void addExtraExpression(Action action, LocatedString field, LocatedString expression) throws T;
    }

    /**
     * @return the problems found; the target list is built from what is usable
     */
    public abstract List<TypecheckException> buildTargetList(Proxy<T> result) throws T;
}
