/*
 * Chooses a value source for each tuple from other fields of that same tuple. The field's
 * conditional cases are tried in model order. The first case whose conditions all hold hands
 * generation to its own distribution, with the same tuple and context. A configured null string
 * lets a case value stand for a null field.
 */
package com.melnodor.sb.feedsim.distributions;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.feedsim.model.FeedSim.CaseEnumNameAndValue;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCase;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.util.Msg;

import java.text.MessageFormat;

import org.eclipse.emf.common.util.EList;

public class ConditionalDistribution extends Distribution {

    /**
     * A case value equal to this string matches only a null field. If it is never set, no case
     * value counts as null, so a null field satisfies only match-any conditions.
     */
    private String fNullString;
    
    public void setNullString(String nullString) {
        fNullString = nullString;
    }

    /**
     * A conditional case field is hierarchical in nature.  It evaluates to 
     * one of several different sub-distributions depending on the values of 
     * other fields in the same tuple.  This method picks the first case
     * matching the current tuple and delegates to that case's distribution.
     * 
     * {@inheritDoc}
     */
    @Override
    public Object generateFieldValue(Tuple topLevelTuple,
                                     FeedSimCmdLineGenerationContext ctxt) {
        EList<ConditionalFieldCase> cases =
            getField().getDistribution().getConditionalCases().getCases();
        // The first matching case wins, so a later case that overlaps an earlier one is never
        // reached for those tuples.
        for (ConditionalFieldCase aCase : cases) {
            if (matchesCase(topLevelTuple, aCase)) {
                FieldDistribution dist = aCase.getDistribution();
                // The case's model distribution must carry a Distribution here, or the cast throws
                // ClassCastException.
                Distribution casesSbDist = (Distribution) dist.getSBDistribution();
                return casesSbDist.generateFieldValue(topLevelTuple, ctxt);
            }
        }
        // With no matching case the field is left null rather than failing generation.
        Msg.warn("Conditional feedsim field unexpectedly has no matching case");
        return null;
    }
    
    /**
     * Every condition must hold. A case with an empty condition list matches any tuple, so it
     * works as a catch-all when placed last.
     */
    private boolean matchesCase(Tuple topLevelTuple, ConditionalFieldCase aCase) {
        EList<CaseEnumNameAndValue> namesAndValues = aCase.getNamesAndValues();
        for (CaseEnumNameAndValue nameAndValue : namesAndValues) {
            if (!matchesNameAndValue(topLevelTuple, nameAndValue))
                return false;
        }
        return true;
    }
    
    private boolean matchesNameAndValue(Tuple topLevelTuple,
                                        CaseEnumNameAndValue nameAndValue) {
        if (nameAndValue.isMatchAnyValue())
            return true;
        String fieldName = nameAndValue.getName();
        String valueToMatchAsString = nameAndValue.getValue();
        Object actualFieldValue = null;
        try {
            // A null field becomes null here so that it is compared against the null string below.
            if (topLevelTuple.isNull(fieldName))
                actualFieldValue = null;
            else 
                actualFieldValue = topLevelTuple.getField(fieldName);
        } catch (TupleException e) {
            // An unknown field name fails only this case. The loop then moves on to the next case
            // instead of throwing.
            Msg.warn(MessageFormat.format("Conditional feedsim field didn''t find a field named \"{0}\"", fieldName));
            return false;
        }
        
        // The null string is checked before any parsing, so it never has to be a valid number or
        // boolean.
        boolean valueToMatchIsNull = valueToMatchAsString.equals(fNullString);
        
        if (actualFieldValue == null)
            return valueToMatchIsNull;
        if (valueToMatchIsNull)
            return false;
        
        // Case values are strings, parsed to the field's runtime type. For example, "007" matches
        // int 7, while "7.0" is an invalid int and only logs a warning.
        if (actualFieldValue instanceof Integer) {
            int actualIntFieldValue = (Integer) actualFieldValue;
            try {
                int intValueToMatch = Integer.parseInt(valueToMatchAsString);
                return (intValueToMatch == actualIntFieldValue);
            } catch (NumberFormatException e) {
                Msg.warn(MessageFormat.format("Conditional feedsim case for field \"{0}\" is an invalid int: \"{1}\"", fieldName, valueToMatchAsString));
                return false;
            }
        } else if (actualFieldValue instanceof String) {
            return valueToMatchAsString.equals((String) actualFieldValue);
        } else if (actualFieldValue instanceof Boolean) {
            boolean actualBooleanFieldValue = (Boolean) actualFieldValue;
            boolean booleanValueToMatch;
            // Only the exact lowercase "true" or "false" is accepted, so "TRUE" is rejected as
            // invalid.
            if (valueToMatchAsString.equals("true"))
                booleanValueToMatch = true;
            else if (valueToMatchAsString.equals("false"))
                booleanValueToMatch = false;
            else {
                Msg.warn(MessageFormat.format("Conditional feedsim case for field \"{0}\" is an invalid bool: \"{1}\"", fieldName, valueToMatchAsString));
                return false;
            }
            return booleanValueToMatch == actualBooleanFieldValue;
        } else if (actualFieldValue instanceof Long) {
            long actualLongFieldValue = (Long) actualFieldValue;
            try {
                long longValueToMatch = Long.parseLong(valueToMatchAsString);
                return (longValueToMatch == actualLongFieldValue);
            } catch (NumberFormatException e) {
                Msg.warn(MessageFormat.format("Conditional feedsim case for field \"{0}\" is an invalid long: \"{1}\"", fieldName, valueToMatchAsString));
                return false;
            }
        } else if (actualFieldValue instanceof Double) {
            double actualDoubleFieldValue = (Double) actualFieldValue;
            try {
                double doubleValueToMatch = Double.parseDouble(valueToMatchAsString);
                // This is exact double equality. "0.3" does not match a field holding 0.1+0.2.
                return doubleValueToMatch == actualDoubleFieldValue;
            } catch (NumberFormatException e) {
                Msg.warn(MessageFormat.format("Conditional feedsim case for field \"{0}\" is an invalid double: \"{1}\"", fieldName, valueToMatchAsString));
                return false;
            }
        } else {
            // Fields of any type not tested above can never satisfy a condition.
            Msg.warn(MessageFormat.format("Conditional feedsim case depends on field \"{0}\" which is of an unsupported type for cases", fieldName));
            return false;
        }
    }
}
