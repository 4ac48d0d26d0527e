package com.melnodor.sb.ir.visitor;

import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.util.IrUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Predicate;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A utility class for searching Ir trees for Ir nodes matching some criteria.
 */
public class LookupVisitorIr {

    /**
     * Searches the given haystack Ir tree for the needle Ir node.
     * @return the first parent of the given type of which this Ir object is a part
     */
    public static <T extends IrObj> T lookup(IrObj needle, IrObj hayStack, Class<T> clazzParent) {
        // Matches by reference identity through createEquals, so an equal but distinct object is
        // not found. Returns null when the needle is not in the tree.
        return lookup(hayStack, clazzParent, createEquals(needle));
    }
    
    public static <T extends IrObj> T lookup(IrObj needle, IrObj hayStack, SchemaIrProvider ddlIrProvider, Class<T> clazzParent) {
        // Named schema references are followed through the provider, so the needle can also be
        // found inside referenced schemas.
        return lookup(hayStack, clazzParent, ddlIrProvider, createEquals(needle));
    }

    /**
     * Searches the given hayStack Ir tree for the items matching the predicate. 
     * @return the first parent of the given type that is part of an Ir object matching the predicate
     */
    public static <T extends IrObj> T lookup(IrObj hayStack, Class<T> clazzParent, Predicate<IrObj> predicate) {
        // With a null provider, named schema references are not followed.
        return lookup(hayStack, clazzParent, null, predicate);
    }

    /**
     * Searches the given hayStack Ir tree for the items matching the predicate. 
     * @return the first parent of the given type that is part of an Ir object matching the predicate
     */    
    public static <T extends IrObj> T lookup(IrObj hayStack, Class<T> clazzParent
                    , SchemaIrProvider ddlIrProvider, Predicate<IrObj> predicate) {
        // The search ends by throwing FoundItException at the first match in visit order. Null
        // means the traversal finished without a match.
        Visitor<T> visitor = new Visitor<T>(clazzParent, ddlIrProvider, predicate);
        try {
            hayStack.visit(visitor);
        } catch (FoundItException e) {
            return (T) e.getFoundItem();
        }
        return null;
    }

    /**
     * Searches the given hayStack Ir tree for the items matching the predicate. 
     * @param clazzParent The class to match.  If null, the object will be matched.
     * @return the first parent of the given type that is part of an Ir object matching the predicate
     */
    public static <T extends IrObj> T lookup(IrObj hayStack, Class<T> clazzParent
                    , SchemaIrProvider ddlIrProvider, Predicate<IrObj> predicate, Deque<IrObj> visitStack) {
        // The caller's deque is used directly. A match skips the pops of all enclosing acceptBase
        // calls, so afterwards the deque still holds the ancestors of the matched node.
        Visitor<T> visitor = new Visitor<T>(clazzParent, ddlIrProvider, predicate, visitStack);
        try {
            hayStack.visit(visitor);
        } catch (FoundItException e) {
            return (T) e.getFoundItem();
        }
        return null;
    }

    public static Predicate<IrObj> createEquals(final IrObj needle) {
        return new Predicate<IrObj>() {
            @Override
            public boolean evaluate(IrObj object) {
                // Reference comparison, not equals.
                return needle == object;
            }
        };
    }

    private static class Visitor<T extends IrObj> extends BaseVisitorIr<FoundItException> {
        private final Class<T> clazzParent;
        private final Predicate<IrObj> predicate;
        private final Deque<IrObj> stack;
        private final SchemaIrProvider provider;
        
        public Visitor(Class<T> clazzParent, SchemaIrProvider ddlIrProvider, Predicate<IrObj> predicate) {
            this(clazzParent, ddlIrProvider, predicate, new ArrayDeque<IrObj>());
        }

        public Visitor(Class<T> clazzParent, SchemaIrProvider ddlIrProvider, Predicate<IrObj> predicate
                            , Deque<IrObj> stack) {
            this.clazzParent = clazzParent;
            this.provider = ddlIrProvider;
            this.predicate = predicate;
            this.stack = stack;
        }

        @Override
        public void acceptBase(BaseIr baseIr) throws FoundItException {
            // Pushed before testing, so the stack always mirrors the path from the root to this
            // node.
            stack.push(baseIr);
            if ( predicate.evaluate(baseIr) ) {
                // Popping the match first means, when clazzParent is set, only its ancestors are
                // candidates, never the matched node itself.
                IrObj pop = stack.pop(); // our predicate matched, pop ourself off
                // A null clazzParent returns the matched node itself.
                if (clazzParent == null) {
                    throw new FoundItException(pop);
                } else {
                    throw new FoundItException(IrUtil.bottomItemOfType(clazzParent, stack));
                }
            }
            super.acceptBase(baseIr);
            // Only reached when no match was thrown below, which keeps pushes and pops paired on a
            // normal return.
            stack.pop();
        }

        @Override
        public void acceptSchemaRef(SchemaReferenceIr ref) throws FoundItException {
            // The reference's own children are searched before the referenced schema.
            super.acceptSchemaRef(ref);
            if ( provider != null && ref.isNamed() )  {
                SchemaIr referencedSchema = provider.getSchemaIr(ref.getSchemaName());
                // delay resolve has failed
                if (referencedSchema != null) {
                    // Cycle check uses the current path only. A schema reached from two unrelated
                    // places is searched twice, and a match inside it reports a parent from the
                    // referring path.
                    if (!stack.contains(referencedSchema)) {
                        referencedSchema.visit(this);
                    }
                    else {
                        // Circular schema reference.  We can't be accurate anyway for predicate matching
                        // so just warn here and move on.
                        Msg.warn("Circular reference detected for {0}", referencedSchema);
                    }
                }
            }
        }
    }
    
    /**
     * Checked exception used only to unwind the traversal and carry the result.
     */
    private static class FoundItException extends Exception {
        private final IrObj foundItem;
        
        public FoundItException(IrObj foundItem) {
            this.foundItem = foundItem;
        }

        public IrObj getFoundItem() {
            return foundItem;
        }
    }

}
