/*
 * Holds the state used while splitting generated method bodies into smaller methods. Each context
 * describes one nesting level: its containing class, the variables and exceptions in scope, and a
 * name formed by joining sub-names with underscores. push creates child levels that share the
 * parent's collections and inherit its fake stack, packed variables and limits. Several setters
 * (setPackedVars, setFakeStackClass, setRefactored, notifyStackAdded) walk up the parent chain so
 * ancestors see the same state, and getUniqueID counts only at the root. createSubMethodContext
 * starts a fresh root for an extracted static method, and addToClass places extracted methods into
 * numbered holder classes shared through CurrentLocation.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.codegen.CG.Block;
import com.melnodor.sb.codegen.CG.Break;
import com.melnodor.sb.codegen.CG.Breakable;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.Continue;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.FieldRef;
import com.melnodor.sb.codegen.CG.InnerClassDecl;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.Stmt;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.codegen.CG.TopClassDecl;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.codegen.CG.VarsContainer;
import com.melnodor.sb.google.common.collect.Sets;
import com.melnodor.sb.runtime.CompilerProperties;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * A context object that contains information about the various states of
 * refactoring
 */
public class RefactorContext
{
    /**
     * Object that keeps track of the refactoring state across multiple
     * refactorings (multiple hierarchies)
     * 
     */
    public static class CurrentLocation
    {
        /**
         * addToClass starts a new holder class only once the count exceeds this value, so each
         * holder class receives up to 51 methods (counts 0 through 50 still add to the current
         * class).
         */
        private static final int MAX_MEMBERs = 50;
        /**
         * Suffix for holder class names, incremented per class created, giving rootName_0,
         * rootName_1 and so on.
         */
        private int uniqueId = 0;
        private final String rootName;
        /**
         * Null until the first addToClass call; after that it is the holder currently being
         * filled.
         */
        private TopClassDecl currentClass = null;
        private int currentCount;

        public CurrentLocation(String r)
        {
            this.rootName = r;
        }

    }

    /**
     * Empty set of exceptions.
     */
    public static final Set<Type> EMPT_EXCEPTION = new HashSet<Type>(0);
    private final ClassDecl containingClass;
    private final ClassDecl topLevelClass;
    /**
     * Maps a type to a reference to its temp field; created lazily in getTempVar and passed by
     * reference to children and sub-method contexts.
     */
    private Map<Type, VarDecl> tempVars;
    private final Set<Type> exceptions;
    private final VarDecl[] vars;
    private final RefactorContext parent;
    private final List<TopClassDecl> newClassDecls;
    private final CurrentLocation currentLocation;
    /**
     * Shared by reference with children through populateInheritableFields; if it is still null at
     * push time, a child that later adds creates its own list that the parent does not see.
     */
    private List<VarsContainer> waitingToRefactor;
    private final int modifiers;
    private final String name;
    /**
     * When true, pushParent and popParent do nothing.
     */
    private final boolean alreadyChecked;
    /**
     * Nesting depth: 1 for a root, plus 1 for each push.
     */
    private final int nLevel;
    private VarDecl earlyReturnFlag;
    private VarDecl packedVars;
    private TopClassDecl fakeStackClass;
    private boolean stackClassAdded = false;
    private Block topLevel;
    private String topLevelUniqueName = null;
    private boolean hasRefactored = false;
    private boolean hasReturn = false;
    private VarDecl[] params = null;
    private Expr[] actualArgs = null;
    private boolean addedArtificialReturn = false;
    /**
     * Only the root's counter is used; getUniqueID delegates up the chain.
     */
    private int uniqueID;
    /**
     * -1 means no value has been stored yet, so checkForOverride falls back to STATEMENTS_LIMIT.
     */
    private int maximumStatements = -1;
    /**
     * Stack of enclosing statements with the innermost first, maintained by pushParent and
     * popParent and read by handleTermination.
     */
    private LinkedList<Stmt> parents;

    /**
     * Root context: no parent, arguments or name, level 1, with an explicit top-level class.
     */
    public RefactorContext(List<TopClassDecl> newClasses, CurrentLocation location,
        ClassDecl clazz, int mods, final ClassDecl topLevelClass)
    {
        this(newClasses, location, null, clazz, EMPT_EXCEPTION, null, null, false, null, null, mods,
            1, topLevelClass);
    }

    /**
     * Root without a top-level class; getTopLevelClass on this context or its children finds none,
     * so it returns null and its assertion fails when assertions are enabled.
     */
    public RefactorContext(List<TopClassDecl> newClasses, CurrentLocation location,
        ClassDecl clazz, int mods)
    {
        this(newClasses, location, null, clazz, EMPT_EXCEPTION, null, null, false, null, null, mods,
            1, null);
    }

    /**
     * Fields not set here (params, actualArgs, waiting list, packed vars and the rest) start at
     * their defaults; push and createSubMethodContext copy whatever they need afterwards.
     */
    private RefactorContext(List<TopClassDecl> newDecls, CurrentLocation currentLocation,
        RefactorContext par, ClassDecl clazz, Set<Type> excp, VarDecl[] args, String name,
        boolean twice, VarDecl flag, Map<Type, VarDecl> temp, int mod, int nLevels,
        final ClassDecl topLevelClass)
    {
        this.parent = par;
        this.containingClass = clazz;
        this.exceptions = excp;
        this.vars = args;
        this.name = name;
        this.alreadyChecked = twice;
        this.earlyReturnFlag = flag;
        this.tempVars = temp;
        this.modifiers = mod;
        this.nLevel = nLevels;
        this.newClassDecls = newDecls;
        this.currentLocation = currentLocation;
        this.topLevelClass = topLevelClass;
    }

    /**
     * Create a topmost node for a new set of sub refactorings.
     */
    public RefactorContext createSubMethodContext(TopClassDecl newClassD, String name)
    {
        // A null parent makes the result a new root. Its variables are the parameters computed for
        // this context, so the enclosing method's receiver and locals become the sub-method's
        // inputs. It is marked already checked and static, and it shares this context's
        // exceptions, early-return flag and temp vars.
        RefactorContext ret = new RefactorContext(this.newClassDecls, this.currentLocation, null,
            newClassD, this.exceptions, computeSubMethodParams(Modifier.isStatic(getModifiers())),
            name, true, this.earlyReturnFlag, this.tempVars, this.modifiers
                | java.lang.reflect.Modifier.STATIC, 1, getTopLevelClass());
        // Copied by hand because populateInheritableFields is not called for a new root.
        ret.maximumStatements = this.maximumStatements;
        return ret;
    }

    public RefactorContext push(String subName, boolean checked)
    {
        // Name example: parent "m" with subName "loop" gives "m_loop"; a parent with a null name
        // gives "loop". Variables are unchanged, so the cached params and actual arguments are
        // copied and the child produces the same signature.
        RefactorContext ret = new RefactorContext(this.newClassDecls, this.currentLocation, this,
            this.containingClass, this.exceptions, this.vars, name == null ? subName : name + "_"
                + subName, checked, this.earlyReturnFlag, this.tempVars, this.modifiers,
            this.nLevel + 1, null);
        populateInheritableFields(ret);
        ret.actualArgs = this.actualArgs;
        ret.params = this.params;
        return ret;
    }

    /**
     * Exceptions are unioned and variables are appended through combine. Cached params are not
     * copied, so the child computes its own signature including the extra variables.
     */
    public RefactorContext push(VarDecl[] extraVars, Set<Type> extraExceptions, String subName)
    {
        RefactorContext ret = new RefactorContext(this.newClassDecls, this.currentLocation, this,
            this.containingClass, Sets.union(this.exceptions, extraExceptions), combine(vars, extraVars),
            this.name == null ? subName : this.name + "_" + subName, this.alreadyChecked,
            this.earlyReturnFlag, this.tempVars, this.modifiers, this.nLevel + 1, null);
        populateInheritableFields(ret);
        return ret;
    }

    public ClassDecl getTopLevelClass()
    {
        // A context created with its own class answers directly; otherwise the nearest ancestor
        // that has one supplies it.
        if (this.topLevelClass != null) {
            return this.topLevelClass;
        }
        ClassDecl top = null;
        RefactorContext context = this.parent;
        while (context != null) {
            if (context.topLevelClass != null) {
                top = context.topLevelClass;
                break;
            }
            context = context.parent;
        }

        assert top != null : this;
        return top;
    }

    /**
     * kid.parent is this, so setFakeStackClass and setPackedVars on the kid also write the same
     * values back into this context and every ancestor above it.
     */
    private void populateInheritableFields(RefactorContext kid)
    {
        kid.setFakeStackClass(this.fakeStackClass);
        kid.setPackedVars(this.packedVars);
        kid.setTop(this.topLevelUniqueName, this.topLevel);
        kid.hasRefactored = this.hasRefactored;
        kid.waitingToRefactor = this.waitingToRefactor;
        kid.parents = this.parents;
        kid.stackClassAdded = this.stackClassAdded;
        kid.maximumStatements = this.maximumStatements;
    }

    /**
     * Returns null when both are null, the non-null array when only one is given (the same
     * instance, not a copy), and otherwise a new array with args first; for example [a, b] plus
     * [c] gives [a, b, c].
     */
    private static VarDecl[] combine(VarDecl[] args, VarDecl[] extra)
    {
        VarDecl[] ret = null;
        if (args != null || extra != null) {
            if (args == null || extra != null) {
                if (extra == null || args != null) {
                    ret = new VarDecl[args.length + extra.length];
                    for (int i = 0; i < args.length; i++) {
                        ret[i] = args[i];
                    }
                    int i = 0;
                    int j = args.length;
                    while (i < extra.length) {
                        ret[j] = extra[i];
                        i++;
                        j++;
                    }

                } else {
                    ret = extra;
                }
            } else {
                ret = args;
            }
        }
        return ret;
    }

    public ClassDecl getContainingClass()
    {
        return this.containingClass;
    }

    public Set<Type> getThrows()
    {
        return this.exceptions;
    }

    public VarDecl[] args()
    {
        return this.vars;
    }

    public void setPackedVars(VarDecl vars)
    {
        // Propagates to every ancestor so the whole chain refers to the same packed-variables
        // object.
        this.packedVars = vars;
        if (this.parent != null) {
            this.parent.setPackedVars(vars);
        }
    }

    public VarDecl getPackedVars()
    {
        return this.packedVars;
    }

    public boolean fakeStackAdded()
    {
        return this.stackClassAdded;
    }

    public void addFakeStack()
    {
        // Requires that fakeStackClass was set beforehand; the class is added to the shared output
        // list exactly once.
        assert !this.stackClassAdded : "expect the class to not have been added";
        this.newClassDecls.add(this.fakeStackClass);
        notifyStackAdded();
    }

    /**
     * Clears the cached params and arguments on this context and every ancestor, so the next
     * computeSubMethodParams or computeSubMethodArgs rebuilds them with the extra packed-variables
     * parameter. Children are not updated.
     */
    private void notifyStackAdded()
    {
        this.stackClassAdded = true;
        this.params = null;
        this.actualArgs = null;
        if (this.parent != null) {
            this.parent.notifyStackAdded();
        }
    }

    /**
     * Resets only this context; ancestors and cached params are left unchanged.
     */
    public void clearStackAdded()
    {
        this.stackClassAdded = false;
    }

    public void setFakeStackClass(TopClassDecl f)
    {
        this.fakeStackClass = f;
        if (this.parent != null) {
            this.parent.setFakeStackClass(f);
        }
    }

    public TopClassDecl getFakeStackClass()
    {
        return this.fakeStackClass;
    }

    public String getName()
    {
        return this.name == null ? "" : this.name;
    }

    /**
     * @return the unique name set for the top level block
     */
    public String getNameWithSignature()
    {
        return this.topLevelUniqueName;
    }

    /**
     * The result is cached, so the static flag matters only on the first call; later calls return
     * the same array whatever flag they pass.
     */
    public VarDecl[] computeSubMethodParams(boolean staticMethod)
    {
        if (this.params == null) {
            doCreateParams(staticMethod);
        }
        return this.params;
    }

    public Expr[] computeSubMethodArgs(boolean isStaticMethod)
    {
        if (this.params == null) {
            doCreateParams(isStaticMethod);
        }
        return this.actualArgs;
    }

    /** @return __instanceVar_ */
    public static String getInstanceVarName()
    {
        return "__" + "instanceVar" + "_";
    }

    /** @return __outerInstanceVar__ */
    public static String getOuterVarName()
    {
        return "__" + "outer" + "Instance" + "Var__";
    }

    /**
     * Inside an inner class that has no field with the variable's name, the value is reached
     * through the outer-instance field of the passed expression; in every other case the
     * expression is returned unchanged.
     */
    public Expr getRefactoredInstance(Expr passed, VarDecl var)
    {
        Expr ret = passed;
        if (this.getContainingClass() instanceof InnerClassDecl
            && !((InnerClassDecl) getContainingClass()).hasField(var.getNameIfDefined())) {
            ret = new FieldRef(passed, getOuterVarName());
        }
        return ret;
    }

    private VarDecl createInstanceVar(Expr passed)
    {
        return new VarDecl(getContainingClass().type, getInstanceVarName(), passed).setFinal();
    }

    private Expr createThisExpr()
    {
        return new This(getContainingClass().type);
    }

    /**
     * Example: for a non-static method with two variables and the fake stack added, the length is
     * 1 + 2 + 1 = 4. params becomes [instanceVar, copy of a, copy of b, copy of packedVars] and
     * actualArgs becomes [this, a, b, packedVars], so the two arrays line up index by index.
     */
    private void doCreateParams(boolean isStaticMethod)
    {
        // parameter declarations and the matching actual arguments are built
        // in parallel
        this.params = new VarDecl[(isStaticMethod ? 0 : 1)
            + (vars == null ? 0 : vars.length) + (fakeStackAdded() ? 1 : 0)];
        this.actualArgs = new Expr[this.params.length];
        int i = 0;
        if (!isStaticMethod) {
            // Declared with no initializer because it serves as a parameter; the matching argument
            // is this, typed as the containing class.
            this.params[i] = createInstanceVar(null);
            this.actualArgs[i++] = createThisExpr();
        }
        if (vars != null) {
            for (VarDecl decl : vars) {
                // Each parameter is a final copy of the declaration, while the argument is the
                // original variable from the caller's scope.
                this.params[i] = decl.copyDeclaration().setFinal();
                this.actualArgs[i] = decl;
                i++;
            }
        }
        if (fakeStackAdded()) {
            this.params[i] = getPackedVars().copyDeclaration().setFinal();
            this.actualArgs[i] = getPackedVars();
        }
    }

    public RefactorContext setTop(String uniqueueName, Block b)
    {
        this.topLevelUniqueName = uniqueueName;
        this.topLevel = b;
        return this;
    }

    public Block getTop()
    {
        return this.topLevel;
    }

    public void addToWaitingList(VarsContainer vc)
    {
        // The list is created lazily here, so it is shared with parents only if it existed before
        // they pushed this context.
        if (this.waitingToRefactor == null) {
            this.waitingToRefactor = new LinkedList<VarsContainer>();
        }
        this.waitingToRefactor.add(vc);
    }

    /**
     * Each waiting container rewrites its locals against this context. setRefactored then empties
     * the list and marks this context and all its ancestors as refactored, even when no containers
     * were waiting.
     */
    public void refactorVarsOnWaiters()
    {
        if (this.waitingToRefactor != null && !this.waitingToRefactor.isEmpty()) {
            for (VarsContainer vc : this.waitingToRefactor) {
                vc.refactorLocalVars(this);
            }
        }
        setRefactored();
    }

    public boolean hasRefactored()
    {
        return this.hasRefactored;
    }

    public void setRefactored()
    {
        this.hasRefactored = true;
        if (this.waitingToRefactor != null) {
            this.waitingToRefactor.clear();
        }
        if (this.parent != null) {
            this.parent.setRefactored();
        }
    }

    public int getUniqueID()
    {
        // Delegates to the root, so IDs are unique across the whole chain; the post-increment
        // hands out 0, 1, 2 and so on.
        if (this.parent != null) {
            return this.parent.getUniqueID();
        }
        return uniqueID++;
    }

    public boolean donePreAnalysis()
    {
        return this.alreadyChecked;
    }

    /**
     * On first use this creates a public boolean field initialised to false in the fake stack
     * class and refers to it through the packed variables, adding the fake stack if it is not
     * already present. The flag is cached only on this context; children receive it only if they
     * are pushed afterwards. fakeStackClass and packedVars must already be set.
     */
    public VarDecl getEarlyReturnFlag()
    {
        if (this.earlyReturnFlag == null) {
            FieldDecl field = new FieldDecl(Type.BOOLEAN, CG.unique("early"),
                java.lang.reflect.Modifier.PUBLIC, CG.BOOL_FALSE);
            getFakeStackClass().add(field);
            this.earlyReturnFlag = field.ref(getPackedVars());
            if (!fakeStackAdded()) {
                addFakeStack();
            }
        }
        return this.earlyReturnFlag;
    }

    /**
     * One field per type, named from the type's last component (for example a type ending in Tuple
     * gives temp_Tuple). It is stored in the fake stack class, and later requests for the same
     * type return the same reference.
     */
    public VarDecl getTempVar(Type returnType)
    {
        VarDecl ret;
        if (this.tempVars == null) {
            this.tempVars = new HashMap<Type, VarDecl>();
            ret = null;
        } else {
            ret = this.tempVars.get(returnType);
        }
        if (ret == null) {
            FieldDecl field = new FieldDecl(returnType, "temp_" + returnType.getLastComponent(),
                java.lang.reflect.Modifier.PUBLIC, null);
            getFakeStackClass().add(field);
            ret = field.ref(getPackedVars());
            this.tempVars.put(returnType, ret);
        }
        return ret;
    }

    public int getModifiers()
    {
        return this.modifiers;
    }

    public void setHasReturn()
    {
        this.hasReturn = true;
    }

    public boolean hasReturn()
    {
        return this.hasReturn;
    }

    public void pushParent(Stmt p)
    {
        if (this.alreadyChecked) {
            return;
        }
        if (this.parents == null) {
            this.parents = new LinkedList<Stmt>();
        }
        // Added at the front, so index 0 is always the innermost enclosing statement.
        this.parents.addFirst(p);
    }

    public void popParent(Stmt p)
    {
        if (this.alreadyChecked) {
            return;
        }
        // Pops must mirror pushes in reverse order; the assertion checks that the removed
        // statement is the one passed in.
        Stmt removed = this.parents.removeFirst();
        assert removed == p : "expecting " + p + " at top of stack but saw " + removed;
    }

    /**
     * Scans from the innermost statement outward for the first Breakable that terminateThis
     * accepts. It marks the termination statement and every statement between it and that
     * Breakable to stay in their parents, while the Breakable itself is left unmarked. If nothing
     * matches, a RefactorException is thrown.
     */
    public void handleTermination(Stmt st)
    {
        assert st instanceof Break || st instanceof Continue;
        ListIterator<Stmt> it = this.parents.listIterator();
        while (it.hasNext()) {
            Stmt p = it.next();
            if (p instanceof Breakable && ((Breakable) p).terminateThis(st)) {
                st.markStayInParent();
                // Calling previous after next returns that same element, so the loop below then
                // visits only the statements nested inside it.
                Stmt prev = it.previous();
                assert prev == p;
                while (it.hasPrevious()) {
                    it.previous().markStayInParent();
                }
                return;
            }
        }
        throw new RefactorException("termination statement not enclosed by legal construct", st);
    }

    public int getLevelCount()
    {
        return this.nLevel;
    }

    public boolean hasArtificialReturn()
    {
        return this.addedArtificialReturn;
    }

    public RefactorContext setHasArtificialReturn(boolean flag)
    {
        this.addedArtificialReturn = flag;
        return this;
    }

    /**
     * Stores the result, so a later call with no name override falls back to this value rather
     * than the global limit.
     */
    public int getMaximumNumberOfStatements()
    {
        this.maximumStatements = checkForOverride();
        return this.maximumStatements;
    }

    /**
     * Looks up "Class.method" first, then the bare method name. A factor found in either lookup
     * divides the global limit, for example 1000 / 4 gives 250 using integer division. Without a
     * match, any stored positive limit is used, or else STATEMENTS_LIMIT.
     */
    private int checkForOverride()
    {
        String className = getContainingClass().type.getName();
        String methName = getName();
        Integer factor = CompilerProperties.getInstance().CODEGEN.BROKEN_METHOD_NAMES
            .get(className + "." + methName);
        if (factor != null) {
            return CompilerProperties.getInstance().CODEGEN.STATEMENTS_LIMIT / factor;
        }
        factor = CompilerProperties.getInstance().CODEGEN.BROKEN_METHOD_NAMES.get(methName);
        if (factor != null) {
            return CompilerProperties.getInstance().CODEGEN.STATEMENTS_LIMIT / factor;
        }
        return this.maximumStatements > 0 ? this.maximumStatements
            : CompilerProperties.getInstance().CODEGEN.STATEMENTS_LIMIT;
    }

    public void addToDecls(TopClassDecl decl)
    {
        this.newClassDecls.add(decl);
    }

    /**
     * Holder classes go in the package of the original top class and are named rootName_id. The
     * holder and its counter live in the shared CurrentLocation, so every context using that
     * location fills the same class.
     */
    public TopClassDecl addToClass(ClassDecl orig, MethodDecl method)
    {
        if (this.currentLocation.currentClass == null
            || this.currentLocation.currentCount > CurrentLocation.MAX_MEMBERs) {
            this.currentLocation.currentClass = new TopClassDecl(
                Type.forName(orig.getTopClassDecl().type.getPackage() + "."
                    + this.currentLocation.rootName + "_" + this.currentLocation.uniqueId++),
                java.lang.reflect.Modifier.PUBLIC, null);
            this.currentLocation.currentCount = 0;
            this.newClassDecls.add(this.currentLocation.currentClass);
        }

        this.currentLocation.currentClass.add(method);
        ++this.currentLocation.currentCount;
        return this.currentLocation.currentClass;
    }

    /**
     * Includes the parent's toString, so the output expands the entire ancestor chain.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("RefactorContext [containingClass=");
        builder.append(this.containingClass);
        builder.append(", tempVars=");
        builder.append(this.tempVars);
        builder.append(", exceptions=");
        builder.append(this.exceptions);
        builder.append(", vars=");
        builder.append(Arrays.toString(this.vars));
        builder.append(", parent=");
        builder.append(this.parent);
        builder.append(", newClassDecls=");
        builder.append(this.newClassDecls);
        builder.append(", currentLocation=");
        builder.append(this.currentLocation);
        builder.append(", waitingToRefactor=");
        builder.append(this.waitingToRefactor);
        builder.append(", modifiers=");
        builder.append(this.modifiers);
        builder.append(", name=");
        builder.append(this.name);
        builder.append(", alreadyChecked=");
        builder.append(this.alreadyChecked);
        builder.append(", nLevel=");
        builder.append(this.nLevel);
        builder.append(", earlyReturnFlag=");
        builder.append(this.earlyReturnFlag);
        builder.append(", packedVars=");
        builder.append(this.packedVars);
        builder.append(", fakeStackClass=");
        builder.append(this.fakeStackClass);
        builder.append(", stackClassAdded=");
        builder.append(this.stackClassAdded);
        builder.append(", topLevel=");
        builder.append(this.topLevel);
        builder.append(", topLevelUniqueName=");
        builder.append(this.topLevelUniqueName);
        builder.append(", hasRefactored=");
        builder.append(this.hasRefactored);
        builder.append(", hasReturn=");
        builder.append(this.hasReturn);
        builder.append(", params=");
        builder.append(Arrays.toString(this.params));
        builder.append(", actualArgs=");
        builder.append(Arrays.toString(this.actualArgs));
        builder.append(", addedArtificialReturn=");
        builder.append(this.addedArtificialReturn);
        builder.append(", uniqueID=");
        builder.append(this.uniqueID);
        builder.append(", maximumStatements=");
        builder.append(this.maximumStatements);
        builder.append(", parents=");
        builder.append(this.parents);
        builder.append("]");
        return builder.toString();
    }
}
