/*
 * Rewrites unbound expressions so that they use new names for schema fields, named schemas,
 * constants and dynamic variables. Callers first register renamings with the refactor methods;
 * expression nodes then call back into the refactor methods for field, member, element and
 * function-call references while their children are rewritten. A field of a registered schema
 * becomes a RefactorExpr that keeps the old and new field side by side. Later member or element
 * accesses on it are resolved against the old schema and printed with the new names.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.streamsql.SSQLUtil;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RefactorContext
{
    /**
     * Keyed by qualifier. Each pair is (original, refactor), and a field found at index i in the
     * original is renamed to the field at index i in the refactor.
     */
    private final Map<String,Pair<Schema,Schema>> qualifiedSchemas;
    /**
     * Keyed by the original schema name, which is the name a function call must use to be matched.
     */
    private final Map<String,Pair<Schema,Schema>> namedSchemas;
    /**
     * Both keys and values are stored in wrapped identifier form.
     */
    private final Map<String,String> constants;
    private final Map<String,String> dynamicVariables;
    
    public RefactorContext() {
        qualifiedSchemas = new HashMap<String, Pair<Schema,Schema>>();
        namedSchemas = new HashMap<String, Pair<Schema,Schema>>();
        constants = new HashMap<String, String>();
        dynamicVariables = new HashMap<String, String>();
    }
    
    @Override
    public String toString() {
        // Only qualified schemas appear; named schemas, constants and variables are left out.
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String,Pair<Schema,Schema>> e : qualifiedSchemas.entrySet()) {
            sb.append(e.getKey()).append(": ");
            sb.append(e.getValue().first.toHumanString());
            sb.append(" -> ");
            sb.append(e.getValue().second.toHumanString());
            sb.append("\n");
        }
        return sb.toString();
    }
    
    public void refactorSchema(String qualifier, Schema original, Schema refactor) {
        // The field-type check guards the index pairing that the lookups use.
        if(!original.sameFieldTypes(refactor)) {
            throw new IllegalArgumentException("schemas must have identical field types to be valid for refactoring");
        }
        // Registering the same qualifier again replaces the earlier pair.
        qualifiedSchemas.put(qualifier, Pair.create(original, refactor));
    }
    
    public void refactorNamedSchema(Schema original, Schema refactor) {
        if(!original.sameFieldTypes(refactor)) {
            throw new IllegalArgumentException("schemas must have identical field types to be valid for refactoring");
        }
        if(Util.isEmpty(original.getName()) || Util.isEmpty(refactor.getName())) {
            throw new IllegalArgumentException("Named schemas must have names");
        }
        // The key is the name exactly as the schema holds it, without wrapIdentifier.
        namedSchemas.put(original.getName(), Pair.create(original, refactor));
    }
    
    /**
     * These schemas have no fields, so a matching function call gets only its name changed and
     * none of its arguments are renamed.
     */
    public void refactorNamedSchema(String original, String refactor) {
        original = wrapIdentifier(original);
        refactor = wrapIdentifier(refactor);
        Schema originalSchema = new Schema(original, Collections.<Field>emptyList());
        Schema refactorSchema = new Schema(refactor, Collections.<Field>emptyList());
        namedSchemas.put(original,  Pair.create(originalSchema, refactorSchema));
    }
    
    public void refactorConstant(String original, String refactor) {
        if(Util.isEmpty(original) || Util.isEmpty(refactor)) {
            throw new IllegalArgumentException("Constants must have names");
        }
        original = wrapIdentifier(original);
        refactor = wrapIdentifier(refactor);
        constants.put(original, refactor);
    }
    
    public void refactorDynamicVariable(String original, String refactor) {
        if(Util.isEmpty(original) || Util.isEmpty(refactor)) {
            throw new IllegalArgumentException("Dynamic Variables must have names");
        }
        original = wrapIdentifier(original);
        refactor = wrapIdentifier(refactor);
        dynamicVariables.put(original, refactor);
    }
    
    /**
     * Stands for a reference whose field is already mapped, keeping the old field for lookups and
     * the new field for output.
     */
    private static class RefactorExpr extends UnboundExpr
    {
        private final Field oldField;
        private final Field newField;
        private final SBExpr qualifier;
        private final SBExpr subscript;
        
        public RefactorExpr(SBExpr qualifier, SBExpr subscript, Field o, Field r)
            throws ExprException
        {
            super(Location.NOWHERE, Util.filterNull(qualifier, subscript));
            this.oldField = o;
            this.newField = r;
            this.qualifier = qualifier;
            this.subscript = subscript;
        }
    
        @Override
        protected AggregateExpr constructBoundVersion(ExprContext ctxt,
                List<AggregateExpr> boundChildren) throws ExprException
        {
            // Binding always throws, so a tree holding this node can be used only for its string
            // form or copied.
            throw new RuntimeException("Cannot bind a refactor!");
        }
    
        /**
         * For example, qualifier q, new field name b and subscript 0 give "q.b[0]"; aliases are
         * ignored.
         */
        @Override
        protected String getStringRepImpl(LocatedStringMap aliases)
        {
            StringBuilder sb = new StringBuilder();
            if(qualifier != null) {
                sb.append(qualifier.getStringRep());
                sb.append(".");
            }
            sb.append(newField.getName());
            if(subscript != null) {
                sb.append("[");
                sb.append(subscript.getStringRep());
                sb.append("]");
            }
            return sb.toString();
        }
    
        @Override
        public SBExpr copyWithDifferentChildren(List<SBExpr> children)
                throws ExprException
        {
            // Returns itself unchanged and ignores the new children.
            return this;
        }
        
        /**
         * If the old field has a nested schema (x, y) and the new one has (u, v), then ".y" is
         * found at index 1 and prints as "parent.v". An unknown name stays a plain member
         * reference on this node, so the prefix is still printed with its new name.
         */
        public SBExpr extendFieldReference(LocatedString name) throws ExprException {
            Schema original = oldField.getSchema();
            Schema refactor = newField.getSchema();
            int i = original != null ? original.getFieldIndex(name) : -1;
            if(i != -1) {
                return new RefactorExpr(this, null, original.getField(i), refactor.getField(i));
            }
            return new UnboundMemberReference(this, name);
        }
        
        public SBExpr extendElementReference(SBExpr subscript) throws ExprException {
            CompleteDataType oldType = oldField.getElementType();
            CompleteDataType newType = newField.getElementType();
            // Keeps the qualifier and field names, replaces any earlier subscript, and narrows
            // both fields to their element types.
            return new RefactorExpr(qualifier, subscript, new Field(oldField.getName(), oldType), new Field(newField.getName(), newType));
        }

    }
    
    /**
     * The checks run in order: fields of qualified schemas first, in HashMap order, so the first
     * schema found with that field name wins. Then come qualifier names, then constants, then
     * dynamic variables; a name found in none of them is returned unchanged.
     */
    public SBExpr refactorFieldReference(UnboundFieldReference ref) throws ExprException {
        String fieldName = ref.getName().getString();
        for(Pair<Schema,Schema> p : qualifiedSchemas.values()) {
            Schema original = p.first;
            Schema refactor = p.second;
            int i = original.getFieldIndex(fieldName);
            if(i != -1) {
                return new RefactorExpr(null, null, original.getField(i), refactor.getField(i));
            }
        }
        
        // A reference naming a qualifier refactors the whole tuple
        if(qualifiedSchemas.containsKey(fieldName)) {
            Pair<Schema,Schema> p = qualifiedSchemas.get(fieldName);
            // Treating the whole schema as one tuple field lets a later "qualifier.field" be
            // resolved through extendFieldReference.
            return new RefactorExpr(null, null, Schema.createTupleField(fieldName, p.first), Schema.createTupleField(fieldName, p.second));
        }
        
        // Constants are checked before dynamic variables, so a name registered as both becomes the
        // constant's new name.
        if(constants.containsKey(fieldName)) {
            String newName = constants.get(fieldName);
            return new UnboundFieldReference(LocatedString.wrap(newName));
        }
        if(dynamicVariables.containsKey(fieldName)) {
            String newName = dynamicVariables.get(fieldName);
            return new UnboundFieldReference(LocatedString.wrap(newName));
        }
        
        return ref;
    }
    
    public SBExpr refactorMemberReference(UnboundMemberReference ref) throws ExprException {
        // The child is rewritten first, so a chain such as a.b.c resolves from left to right.
        SBExpr r = ref.getChild(0).refactor(this);
        
        if(r instanceof RefactorExpr) {
            RefactorExpr refactored = (RefactorExpr)r;
            return refactored.extendFieldReference(ref.getName());
        }
        // A child that was not mapped is rebuilt with its rewritten form.
        return new UnboundMemberReference(r, ref.getName());
    }
    
    public SBExpr refactorElementReference(UnboundElementReference ref) throws ExprException {
        SBExpr src = ref.getChild(0).refactor(this);
        // The index is rewritten on its own and is not checked against any schema.
        SBExpr idx = ref.getChild(1).refactor(this);
        
        if(src instanceof RefactorExpr) {
            RefactorExpr refactored = (RefactorExpr)src;
            return refactored.extendElementReference(idx);
            
        }
        return ref.copyWithDifferentChildren(Arrays.asList(src, idx));
    }

    public SBExpr refactorFunctionCall(UnboundFunctionCall unboundFunctionCall) throws ExprException
    {
        Location loc = unboundFunctionCall.getLocation();
        LocatedString functionName = unboundFunctionCall.getFunctionName();
        
        // A null result means the call does not name a registered schema.
        Pair<Schema,Schema> refactor = namedSchemas.get(functionName.getValue());
        // Child 0 is the function expression and children 1 onward are the arguments.
        SBExpr refactoredFunction = unboundFunctionCall.getChild(0).refactor(this);
        // We adjust the refactored aliased field names to be the appropriate refactored name. We do nothing with other refactored expressions
        List<SBExpr> args = new ArrayList<>();
        for(SBExpr e : unboundFunctionCall.getChildren().subList(1, unboundFunctionCall.getChildren().size())) {
            SBExpr r = e.refactor(this);
            
            if(refactor != null) {
                // We only adjust the argument by the refactored name if it
                // names a field of the named schema
                LocatedString leafName = null;
                // For example, with S(a, b) mapped to T(x, y), the argument "1 as b" has leaf name
                // b at index 1 and is rebuilt as its inner expression named "x".
                if(r instanceof TargetedExpr) {
                    TargetedExpr t = (TargetedExpr)r;
                    if(t.isExplicitlyNamed()) {
                        leafName = t.getTarget().getLeafName();
                    }
                }
                else if(r instanceof UnboundAs) {
                    UnboundAs as = (UnboundAs)r;
                    leafName = as.getName();
                }
                
                int fieldIndex = refactor.first.getFieldIndex(leafName);
                if(fieldIndex != -1) {
                    String newName = refactor.second.getField(fieldIndex).getName();
                    // The name is replaced on the inner expression, child 0, rather than by
                    // wrapping the named expression again.
                    r = r.getChild(0).createNamedExpr(newName);
                }
            }
            
            args.add(r);
        }

        TypecheckEnv env = TypecheckEnv.getBuiltinTypecheckEnv();
        
        if(refactor == null) {
            // Without a matching named schema, only the rewritten function and arguments are used.
            return new UnboundFunctionCall(args, refactoredFunction, loc);
        }
        
        // The rewritten function expression is dropped and replaced by a builtin named after the
        // refactor schema.
        return new UnboundFunctionCall(args, new CBuiltinFunction(LocUtil.wrap(refactor.second.getName()), env.getStandardFunctions()), loc);
    }

    private String wrapIdentifier(String id) {
        // Plain identifiers that are not reserved words are returned unchanged; all others go
        // through wrapExoticIdentifier.
        if(!SSQLUtil.isReservedWord(id) && Util.isValidIdentifier(id)) {
            return id;
        }
        else {
            return Util.wrapExoticIdentifier(id);
        }
    }

}
