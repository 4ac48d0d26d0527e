package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a pre-MassAve Query operator insert/update field mapping into a
 * Target List and an optional follow-up Expressions list that has the
 * same effect as the old legacy mapping.
 *
 * @param <T> Any checked exception that {@link #buildTargetList(Proxy)} might throw.
 */
public class PreMassAveLegacyQueryInsertUpdateBuilder<T extends Exception> extends TargetListBuilder<T> {

    private final LinkedHashMap<LocatedString, LocatedString> valueMap;
    private final LinkedHashMap<LocatedString, LocatedString> keyMap;
    private final Schema inputSchema;
    private final Location location;
    private final boolean canSpecifyKeyFields;

    /**
     * The constructor to call if you need to convert a very old INSERT
     * UPDATE targetList to a SQL style field map.
     * @param location A reasonable Location to associate with newly-created
     * map features.
     * @param oldInsertUpdateTargetList The original value field map.
     * @param keyMap The original key field map.
     * @param inputSchema The schema of the input stream of records
     * being inserted or used to update records.
     * @param canSpecifyKeyFields If false, key fields that exist in the
     * input stream count as directly mapped from the input stream.
     */
    public PreMassAveLegacyQueryInsertUpdateBuilder(Location location, ParamMap oldInsertUpdateTargetList, ParamMap keyMap, Schema inputSchema, boolean canSpecifyKeyFields) {
        try {
            this.location = location;
            // toMap may throw a checked TypecheckException. Here it surfaces as an unchecked
            // RuntimeException at construction.
            this.valueMap = oldInsertUpdateTargetList.toMap();
            this.keyMap = keyMap.toMap();
            this.canSpecifyKeyFields = canSpecifyKeyFields;
            this.inputSchema = inputSchema;
        } catch (TypecheckException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * errors is never added to, so this always returns an empty list. doInputSection removes
     * entries from valueMap, so a second call sees only the mappings left over from the first.
     */
    @Override
    public List<TypecheckException> buildTargetList(Proxy<T> result) throws T {
        final List<TypecheckException> errors = new ArrayList<TypecheckException>();

        doInputSection(result);
        // This must run after doInputSection, which removes direct mappings from valueMap so they
        // are not emitted twice.
        doAdditionalExpressions(result);
        
        return errors;
    }

    /**
     * Returns the keys of all mappings in the given map that copy the
     * input stream field of the same name, either as "name" or as
     * "input.name".
     *
     * @param mapping The map being examined.
     * @return The keys of the direct mappings.
     * @throws T The only exceptions we can have here are the ones we throw.
     */
    private List<LocatedString> findDirectMappings(Map<LocatedString, LocatedString> mapping) throws T {
        final List<LocatedString> directMappings = new ArrayList<LocatedString>();
        for (Map.Entry<LocatedString, LocatedString> entry: mapping.entrySet()) {
            LocatedString key = entry.getKey();
            LocatedString value = entry.getValue();

            // An entry with an empty value never counts as a direct mapping.
            if (Util.isEmpty(value)) 
                continue;
            
            String toMatch =  "input." + LocatedString.unwrap(key);
            
            // "name -> name" counts only if the input schema has that field. "name -> input.name"
            // counts even with no schema.
            if ((Util.equals(key, value) && inputSchema != null && inputSchema.hasField(value))
                    || toMatch.equals(LocatedString.unwrap(value))) {
                directMappings.add(key);
            }
        }

        return directMappings;
    }


    /**
     * Adds the "input" qualifier. Its selection is all fields if every
     * input stream field is directly mapped, otherwise none; in the
     * latter case each direct mapping is emitted as an explicit
     * expression. Direct mappings are removed from valueMap either way.
     *
     * @param result The proxy receiving the qualifier and expressions.
     * @throws T The only exceptions we can have here are the ones we throw.
     */
    private void doInputSection(Proxy<T> result) throws T {
        List<LocatedString> directMappings = findDirectMappings(valueMap);
        
        int fieldsIncluded = directMappings.size();
        
        // When key fields cannot be specified, key fields present in the input count as included.
        // Example: schema {k, a}, keyMap {k}, valueMap {a -> a} gives 2 of 2 included, so ALL.
        if ( !canSpecifyKeyFields && inputSchema != null ) {
            for (LocatedString key: keyMap.keySet()) {
                if ( this.inputSchema.hasField(key) ) {
                    fieldsIncluded++;
                }
            }
        }

        EventFlowXmlConstants.TargetListParams.Selection selection;
        
        // If all fields are not returned directly, then select none.
        //
        if (inputSchema == null || fieldsIncluded < inputSchema.getFieldCount() ) {
            selection = EventFlowXmlConstants.TargetListParams.Selection.NONE;
            for (LocatedString key: directMappings) {
                // The generated expression takes its location from the key.
                result.addExtraExpression(EventFlowXmlConstants.TargetListParams.Action.SET, key, LocatedString.wrap("input." + key, key));
                valueMap.remove(key);
            }
        } else {
            // Every input field is already selected by ALL, so direct mappings need no expressions
            // of their own.
            selection = EventFlowXmlConstants.TargetListParams.Selection.ALL;
            for (LocatedString key: directMappings) {
                valueMap.remove(key);
            }
        }
        
        result.addQualifier(LocatedString.wrap("input", location), null, null, selection, Collections.<QualifierModifier>emptyList());
    }

    /**
     * Emits SET expressions for each item left in valueMap. At this
     * point, the only things left in that map should be
     * user-specified field mappings that should be specified
     * explicitly.
     *
     * @param result The proxy receiving the expressions.
     * @throws T The only exceptions we can have here are the ones we throw.
     */
    private void doAdditionalExpressions(Proxy<T> result) throws T {
        for (Map.Entry<LocatedString, LocatedString> entry: valueMap.entrySet()) {
            result.addExtraExpression(EventFlowXmlConstants.TargetListParams.Action.SET, entry.getKey(), entry.getValue());
        }
    }
}
