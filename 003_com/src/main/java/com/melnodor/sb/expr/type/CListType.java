/*
 * Generates Java source for list-typed values, where a list is held as one array per
 * representation class of its element type and element i of the list is slot i across all of those
 * arrays. Instances are cached per thread by element type and obtained through forType; outside
 * the buffer readers, lengths come from the first array, and elements are walked with loops from
 * createElementLoop while each element is handed to the element type. Conversions go to and from
 * java.util.List objects or plain arrays, where a compatible array can serve as the first
 * component without copying, and to and from a byte buffer laid out as byte length, element count,
 * null bitmask and then the non-null elements. The same arrays also serve comparison, hashing,
 * string forms, copying, index normalization with bounds checks, and element-wise capture mapping.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.mapper.NestToRawMappingExpr;
import com.melnodor.sb.expr.mapper.RawToNestMappingExpr;
import com.melnodor.sb.expr.util.BitOpsGen;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.TupleString;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* 
  We repesent lists using multiple arrays. Given a list whose element type
  is represented by the Java classes J_1, J_2, ..., J_n, the list will be
  represented with CType J_1[] J_2[] ... J_n[].  
 */
public class CListType extends CParameterizedRepType {

    /**
     * Four bytes for the element-count field; the buffer reader adds this to the list's start
     * offset to reach the count, which sits right after the byte-length field.
     */
    private final static int SIZE_OF_LENGTH_IN_ELEMENTS = 4;

    /**
     * Lvalue for one element of a list: it reads and writes slot elementIndex of the list's
     * component arrays, limited to the window from startOff up to endOff so that a sub-field of a
     * multi-class element can be addressed on its own.
     */
    public class CBasicArrayRef extends CLValue {

        private final CG.Expr elementIndex;
        private final CValue value;
        /**
         * startOff and endOff bound the window of component arrays this reference covers; endOff
         * is exclusive.
         */
        private final int startOff;
        private final int endOff;

        public CBasicArrayRef(Location loc, CValue value, CG.Expr elementIndex) {
            // A whole-element reference spans every component array, from 0 up to the list value's
            // class count.
            this(loc, CListType.this.getElementType(), value, elementIndex, 0, value.getType().getClassCount());
        }

        private CBasicArrayRef(Location loc, CType type, CValue value,
                CG.Expr elementIndex, int startOff, int endOff) {
            super(loc, type);
            assert elementIndex != null;
            this.value = value;
            this.elementIndex = elementIndex;
            this.startOff = startOff;
            this.endOff = endOff;
        }

        @Override
        public CG.Stmt assignImpl(int i, CG.Expr expr) {
            // Component i of this window maps to array startOff + i of the list, so the generated
            // statement is arrays[startOff + i][elementIndex] = expr.
            return new CG.Op.ArrayRef(value.componentRefs()[startOff + i], elementIndex).assign(expr);
        }

        @Override
        public CLValue createSubDecl(CG.StmtContainer block, CType forField, int refOffset, boolean assert_) {
            // With assert_ set, a runtime not-null assertion for this element goes into block
            // before the sub-reference is returned.
            if (assert_) {
                assertNotNull(block, refOffset);
            }
            // The sub-reference shares the list and index but narrows the window to the field's
            // classes; e.g. startOff 1, refOffset 2 and a field with 2 classes give arrays 3 and
            // 4, a window from 3 up to 5.
            return new CBasicArrayRef(getLocation(), forField, value, elementIndex, refOffset + startOff,
                    startOff + refOffset + forField.getClassCount());
        }

        @Override
        public CG.Expr componentRef(int i) {
            // Only indexes inside the window are valid, and this is checked only when assertions
            // are enabled.
            assert i < (endOff - startOff);
            return new CG.Op.ArrayRef(value.componentRefs()[startOff + i], elementIndex);
        }

        @Override
        protected String getStringRepImpl() {
            return "<internally-generated expression; insufficient " + "information present to stringify>";
        }

        @Override
        public boolean exprEquals(TypedExpr other) {
            // Internally-generated expression, compared by identity only.
            return this == other;
        }

        @Override
        public boolean isExprEquivalent(TypedExpr other) {
            return exprEquals(other);
        }

        @Override
        public boolean isList() {
            return true;
        }

        /**
         * Collects the index variables used to reach this element in the order they appear in the
         * array expression: if the list's component ref is arr[i][j] and this element's index is
         * k, the result is [i, j, k]. Only the first component ref that is an array reference is
         * walked, and elementIndex must be a VarDecl or the cast fails.
         */
        public List<CG.VarDecl> getIndexes() {
            List<CG.VarDecl> indexes = new ArrayList<CG.VarDecl>();
            for (CG.Expr expr : this.value.componentRefs()) {
                if (expr instanceof CG.Op.ArrayRef) {
                    getNestedIndexes((CG.Op.ArrayRef) expr, indexes);
                    break;
                }
            }
            // last is outer most index
            indexes.add((CG.VarDecl) this.elementIndex);
            return indexes;
        }

        private void getNestedIndexes(CG.Op.ArrayRef expr, List<CG.VarDecl> indexes) {
            // Recurses down the left side first so indexes are added in the order they are
            // applied; for arr[i][j] it adds i, then j.
            if (expr.getLeft() instanceof CG.Op.ArrayRef) {
                getNestedIndexes((CG.Op.ArrayRef) expr.getLeft(), indexes);
                indexes.add(expr.getRight());
            } else {
                indexes.add(expr.getRight());
            }
        }

        @Override
        public void assertNotNull(CG.StmtContainer block, int refOffset) {
            // A null block means no check is emitted; otherwise the generated assert fails with
            // DEFAULT_MSG when this element is null.
            if (block != null) {
                block.add(new CG.Assert(CG.Op.NOT(nullExpr()), DEFAULT_MSG));
            }
        }
    }

    /**
     * Literal form of the element-count offset, used in generated buffer-reading code.
     */
    private static final CG.Expr SIZE_OF_LENGTH_IN_ELEMENTS_EXPR =
            CG.literal(SIZE_OF_LENGTH_IN_ELEMENTS);

    /**
     * Four bytes for the leading byte-length field; a list's full size in the buffer is that
     * field's value plus these 4 bytes.
     */
    private static final int SIZE_OF_LENGTH_IN_BYTES = 4;

    private static final CG.Expr SIZE_OF_LENGTH_IN_BYTES_EXPR =
            CG.literal(SIZE_OF_LENGTH_IN_BYTES);

    /**
     * Type of each element; its class count sets how many component arrays a list value has.
     */
    private final CType elementCType;
    /**
     * Schema-level form of the element type, built once in the constructor and wrapped by
     * createCompleteDataType.
     */
    private final CompleteDataType elementType;
    /**
     * Array class of the element's value class, filled on the first call to getValueClass.
     */
    private Class<?> valueClass;


    // Per-thread cache of list types, keyed by element type.
    private static ThreadLocal<Map<CType, CListType>> listTypeCache =
            new ThreadLocal<Map<CType, CListType>>() {
                // Each thread starts with an empty map, so list types built on different threads
                // are distinct objects that still compare equal through equals.
                @Override
                protected synchronized Map<CType, CListType> initialValue() {
                    return new HashMap<CType, CListType>();
                }
            };

    protected CListType(CType elementCType) {
        // The representation classes are the array classes of the element's classes, so an element
        // with classes A and B gives a list represented as A[] and B[].
        super(List.class, DataType.LIST, listClassesFor(elementCType));
        this.elementCType = elementCType;
        // Computed eagerly; a null result trips the assertion when assertions are enabled.
        elementType = elementCType.createCompleteDataType();
        assert (elementType != null);
    }

    // One array class per representation class of the element type.
    private static Class<?>[] listClassesFor(CType elementType) {
        // Each array class is resolved through the code generator's type model; if that fails, a
        // RuntimeException stops construction of the type.
        Class<?>[] ret = new Class[elementType.getClassCount()];
        for (int i = 0; i < ret.length; i++) {
            Class<?> ec = elementType.getClass(i);
            try {
                ret[i] = CG.Type.forClass(ec).array().toClass();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(Msg.format("Could not find java.lang.Class "
                        + "for an array of {0}, this shouldn''t happen", ec));
            }
        }

        return ret;
    }

    public static CListType forType(CType elementType) {
        // The map lookup uses the element type's equals and hashCode, so equal element types on
        // one thread share a single list type.
        CListType cType = listTypeCache.get().get(elementType);
        
        if (cType == null) {
            // First request for this element type on this thread: build it and remember it.
            cType = new CListType(elementType);
            listTypeCache.get().put(elementType, cType);
        }

        return cType;
    }

    @Override
    public Class<?> getJavaObjectClass() {
        return List.class;
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.ListEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getListEvalCache";
    }

    @Override
    public Class<?> getValueClass() {
        // Array.newInstance with length 1 only serves to obtain the array class; e.g. an element
        // value class Integer yields Integer[].class.
        if (this.valueClass == null)
            this.valueClass = Array.newInstance(elementCType.getValueClass(), 1).getClass();

        return this.valueClass;
    }

    @Override
    public CG.Expr toJavaObjectFlat(CG.StmtSequence decls, CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo, CG.Expr cond) {
        // Same as toExternalExpressionFlat; promoteExceptionsTo is not passed on.
        return toExternalExpressionFlat(decls, value, genCtxt, cond);
    }

    @Override
    public CValue fromJavaObject(GenerationContext block, CG.Expr expr,
            Class<? extends Throwable> promoteExceptionsTo) {
        // Result variable; each branch below assigns it, or the generated code throws.
        CVarDecl var = new CVarDecl(this, block);
        // A statically known array type converts straight away, with no runtime type test.
        if (expr.getType().isArray()) {
            var.assignFrom(block, fromExternalExpression(block, expr, promoteExceptionsTo));
        } else {
            try {
                // A static type that is a List subtype also needs no runtime test; if its class
                // cannot be loaded, the failure is logged at debug level and the runtime test path
                // below is used.
                if (List.class.isAssignableFrom(expr.getType().toClass())) {
                    var.assignFrom(block, fromExternalExpression(block, expr, promoteExceptionsTo));
                    return var;
                }
            } catch (ClassNotFoundException e) {
                Msg.debug(e);
            }

            // With no decisive static type, generated code tests instanceof List first, then
            // whether the object's class is an array, casting it to this type's value class, and
            // throws EvalException naming the object's class for anything else.
            block = block.startIf(new CG.Op.InstanceOf(expr, getJavaObjectClass()));
            var.assignFrom(block, fromExternalExpression(block, new CG.Cast(getJavaObjectClass(), expr),
                    promoteExceptionsTo));
            block = block.addElseIf(CG.chainMethodCalls(expr, "getClass", "isArray"));
            var.assignFrom(block, fromExternalExpression(block, new CG.Cast(getValueClass(), expr),
                    promoteExceptionsTo));
            block = block.addElse();
            block.add(new CG.Throw(EvalException.class,
                    "Type of object ''{0}'' doesn''t conform with StreamBase type ''{1}''", expr.call("getClass")
                            .call("getSimpleName"), CG.literal(toStringExternal())));
        }
        return var;
    }

    @Override
    protected CG.Expr compareToExprImplWithReturn(CValue a, CValue b, GenerationContext genCtxt) {
        // Lexicographic comparison: element pairs are compared up to the shorter length, stopping
        // at the first non-zero result; if every compared pair is equal, the shorter list is less.
        // E.g. [1,2] against [1,2,3] gives -1, while [1,5] against [1,2,3] returns the element
        // result from index 1.
        CG.VarDecl aLength = createLengthInElementsDecl(a, genCtxt);
        CG.VarDecl bLength = createLengthInElementsDecl(b, genCtxt);

        CG.VarDecl res = new CG.VarDecl(int.class, null, CG.literal(0));
        genCtxt.add(res);

        // This variable will be needed because the loop may terminate because of either
        // running out of elements from one list or by finding an element pair that
        // does not compare equal, in whice case, action will have to be taken to
        // determine which list is greater than the other.
        CG.VarDecl resIsZero = new CG.VarDecl(CG.Type.BOOLEAN, CG.unique("resIsZero"),
                CG.BOOL_FALSE);
        // resIsZero becomes true once an element pair compares unequal; the loop condition negates
        // it, so the loop ends right after the first difference.
        genCtxt.add(resIsZero);

        CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT);
        genCtxt.add(elementIndex);

        // The bound is the smaller of the two lengths, so no index past either list is read.
        CG.For elementLoop =
                createElementLoop(elementIndex, CG.Op.MATHMIN(aLength, bLength), genCtxt, CG.Op.NOT(resIsZero));
        {
            CValue aRef = getElementValue(a, elementIndex);
            CValue bRef = getElementValue(b, elementIndex);

            // The element comparison code is generated inside the loop body through a pushed
            // context.
            CG.Expr part = aRef.compareToExprWithReturn(bRef, genCtxt.push(elementLoop));

            elementLoop.add(res.assign(part));

            // The then branch stays empty; only a non-zero res reaches the else branch, which
            // stops the loop.
            CG.If elementIfStmt = new CG.If();
            elementLoop.add(elementIfStmt);

            elementIfStmt.addCondition(CG.Op.EQ_0(res));
            elementIfStmt.elseBlock.add(resIsZero.assign(CG.BOOL_TRUE));
        }

        // When res is 0 every compared pair matched, so the lengths decide: -1 when a is shorter,
        // 0 when equal, 1 when a is longer; otherwise res from the first differing pair is the
        // result.
        return new CG.Op.Ternary(CG.Op.EQ_0(res), new CG.Op.Ternary(CG.Op.LT(aLength, bLength), CG.literal(-1),
                new CG.Op.Ternary(CG.Op.EQ(aLength, bLength), CG.literal(0), CG.literal(1))), res);
    }

    /**
     * Same loop as compareToExprImplWithReturn, differing only in calling compareToExpr on each
     * element pair.
     */
    @Override
    protected CG.Expr compareToExprImpl(CValue a, CValue b, GenerationContext genCtxt) {

        CG.VarDecl aLength = createLengthInElementsDecl(a, genCtxt);
        CG.VarDecl bLength = createLengthInElementsDecl(b, genCtxt);

        CG.VarDecl res = new CG.VarDecl(int.class, null, CG.literal(0));
        genCtxt.add(res);

        // This variable will be needed because the loop may terminate because of either
        // running out of elements from one list or by finding an element pair that
        // does not compare equal, in whice case, action will have to be taken to
        // determine which list is greater than the other.
        CG.VarDecl resIsZero = new CG.VarDecl(CG.Type.BOOLEAN, CG.unique("resIsZero"),
                CG.BOOL_FALSE);
        genCtxt.add(resIsZero);

        CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT);
        genCtxt.add(elementIndex);

        CG.For elementLoop =
                createElementLoop(elementIndex, CG.Op.MATHMIN(aLength, bLength), genCtxt, CG.Op.NOT(resIsZero));
        {
            CValue aRef = getElementValue(a, elementIndex);
            CValue bRef = getElementValue(b, elementIndex);

            CG.Expr part = aRef.compareToExpr(bRef, genCtxt.push(elementLoop));

            elementLoop.add(res.assign(part));

            CG.If elementIfStmt = new CG.If();
            elementLoop.add(elementIfStmt);

            elementIfStmt.addCondition(CG.Op.EQ_0(res));
            elementIfStmt.elseBlock.add(resIsZero.assign(CG.BOOL_TRUE));

        }

        return new CG.Op.Ternary(CG.Op.EQ_0(res), new CG.Op.Ternary(CG.Op.LT(aLength, bLength), CG.literal(-1),
                new CG.Op.Ternary(CG.Op.EQ(aLength, bLength), CG.literal(0), CG.literal(1))), res);
    }

    @Override
    public CValue createNullValue() {
        // Null list value: each component is a null cast to the matching array class, so generated
        // code sees a typed null such as (A[]) null.
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
            @Override
            public CG.Expr componentRef(int i) {
                return new CG.Cast(CListType.this.getClass(i), CG.Null);
            }
            @Override
            public String getStringRepImpl() {
                // The nulllist(...) form wraps the element type's own null representation.
                return Msg.formatSourceCode("nulllist({0})",
                        CListType.this.getElementType().createNullValue().getStringRep());
            }
        };
    }

    @Override
    public CValue fromExternalExpression(GenerationContext block, CG.Expr expr) {
        // No exception promotion is requested by this overload.
        return fromExternalExpression(block, expr, null);
    }
    
    @Override
    public CValue fromExternalExpressionFlat(GenerationContext block, CG.StmtContainer decls, CG.Expr expr,
        Class<? extends Throwable> promoteExceptionsTo) {
        CVarDecl decl = new CVarDecl(Location.NOWHERE, this, block);
        // Zero copy is attempted (last argument true), so a compatible array expression can become
        // the first component directly.
        getDataFromListHelperFlat(block, decls, decl, expr, promoteExceptionsTo, true);
        return decl;        
    }

    @Override
    public CValue fromExternalExpression(GenerationContext block, CG.Expr expr,
            Class<? extends Throwable> promoteExceptionsTo) {
        CVarDecl decl = new CVarDecl(Location.NOWHERE, this, block);
        // Zero copy is attempted here as well; the tuple-reading paths below pass false.
        getDataFromListHelper(block, decl, expr, promoteExceptionsTo, true);
        return decl;
    }

    @Override
    protected void getDataFromTupleImpl(GenerationContext genCtxt, CG.Expr tuple, CG.Expr field, CLValue decl,
            Class<? extends Throwable> promoteExceptionsTo) {
        // The tuple's list is read once into a local so the null test, size call and element reads
        // share one evaluation.
        CG.VarDecl list = new CG.VarDecl(CG.Type.LIST, null, tuple.call("getList", field));
        genCtxt.add(list);
        // The local has List type, so the length comes from size(); zero copy is disabled here.
        getDataFromListHelper(genCtxt, decl, list, promoteExceptionsTo, false);
    }

    @Override
    public final void getDataFromTupleFlat(GenerationContext ctxt, CG.StmtContainer decls, CG.Expr tuple,
            CG.Expr field, CLValue decl, Class<? extends Throwable> promoteExceptionsTo, CG.Expr cond) {
        doGetDataFromTupleFlat(ctxt, decls, tuple, field, decl, promoteExceptionsTo, cond);
    }
    
    @Override
    protected void getDataFromTupleFlatImpl(GenerationContext ctxt, CG.StmtContainer decls, CG.Expr parentTuple,
            CG.Expr parentField, CLValue decl, Class<? extends Throwable> promoteExceptionsTo, CG.Expr cond) {
        // All reading happens inside if (cond), so nothing is fetched from the tuple when the
        // condition is false.
        ctxt = ctxt.startIf(cond);
        CG.VarDecl list = new CG.VarDecl(CG.Type.LIST, null, parentTuple.call("getList", parentField));
        ctxt.add(list);
        getDataFromListHelperFlat(ctxt, decls, decl, list, promoteExceptionsTo, false);
        ctxt = ctxt.endIf();
    }

    @Override
    public final boolean isList() {
        return true;
    }

    /**
     * Overload for code generator types; a type whose class cannot be loaded counts as not
     * compatible.
     */
    public static boolean plainAndCompatibleArrays(CG.Type listType, CType cListType) {
        try {
            return plainAndCompatibleArrays(listType.toClass(), cListType);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * True when type is an array whose layout lets it serve as the first component without
     * copying: for a non-list element, the element must support zero copy and the component class
     * must equal its value class; nested lists recurse one array level per list level, e.g. X[][]
     * against list(list(e)). A non-array type or a non-list cListType gives false.
     */
    public static boolean plainAndCompatibleArrays(Class<?> type, CType cListType) {
        if (cListType.isList() && type.isArray()) {
            CType elementType = ((CListType) cListType).getElementType();
            Class<?> elementClass = type.getComponentType();
            return !elementType.isList() ?
                    (elementType.supportZeroCopy() && elementClass.equals(elementType.getValueClass())) :
                    plainAndCompatibleArrays(elementClass, (CListType) elementType);

        } else {
            return false;
        }
    }

    @Override
    protected boolean supportZeroCopy() {
        // A list supports zero copy only when its element type does.
        return elementCType.supportZeroCopy();
    }

    private void getDataFromListHelperFlat(GenerationContext genCtxt, CG.StmtContainer decls, CLValue decl,
        CG.Expr list, Class<? extends Throwable> promoteExceptionsTo, boolean attempZeroCopy) {
        // A null input yields a null list; the else branch holds the whole conversion.
        genCtxt = genCtxt.startIf(list.isNull());
        decl.setNull(genCtxt);
        genCtxt = genCtxt.addElse();
        // Without a static type, zero copy is never attempted.
        boolean typeIsKnown = list.getType() != null;
        boolean isPlainArray = attempZeroCopy && typeIsKnown && plainAndCompatibleArrays(list.getType(), this);
        // if we know that it is a plain array we can reference array directly,
        // otherwise one of the paths is list, and we call size()
        CG.VarDecl lengthInElements = new CG.VarDecl(CG.Type.INT,
                null, !isPlainArray && (!typeIsKnown || !list.getType().isArray()) ? list.call("size") :
                        list.field("length"));
        // The length comes from size() unless the expression is known to be an array, compatible
        // or not, in which case the array's length field is read.
        genCtxt.add(lengthInElements);
        if (isPlainArray) {
            // Zero copy: the input array itself becomes component 0 rather than a copy; the
            // remaining components get fresh arrays of the same length.
            genCtxt.add(decl.assign(0, list));
            for (int i = 1; i < this.elementCType.getClassCount(); ++i) {
                CG.Type et = CG.Type.forClass(this.elementCType.getClass(i));
                genCtxt.add(decl.assign(i, new CG.NewArray(et, lengthInElements)));
            }
            CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT);
            genCtxt.add(elementIndex);
            CG.For elementLoop = createElementLoop(elementIndex, lengthInElements, genCtxt);
            GenerationContext elementLoopGenCtxt = genCtxt.push(elementLoop);
            // The element type fills each element's remaining components while reading from the
            // shared array.
            this.elementCType.getDataFromInternalListFlat(elementLoopGenCtxt, decls, decl, list, elementIndex,
                promoteExceptionsTo);
        } else {
            // General path: allocate every component array and let the element type read each
            // element from the external list or array.
            generateNewArrays(decl, lengthInElements, genCtxt);
            CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT);
            genCtxt.add(elementIndex);
            CG.For elementLoop = createElementLoop(elementIndex, lengthInElements, genCtxt);
            GenerationContext elementLoopGenCtxt = genCtxt.push(elementLoop);
            this.elementCType.getDataFromExternalListFlat(elementLoopGenCtxt, decls, decl, list, elementIndex,
                promoteExceptionsTo);
        }
        genCtxt = genCtxt.endIf();
    }

    /**
     * Non-flat counterpart of getDataFromListHelperFlat; the steps match, except that the element
     * type is called without a separate declaration container.
     */
    private void getDataFromListHelper(GenerationContext genCtxt, CLValue decl, CG.Expr list,
            Class<? extends Throwable> promoteExceptionsTo, boolean attempZeroCopy) {
        genCtxt = genCtxt.startIf(list.isNull());
        decl.setNull(genCtxt);

        genCtxt = genCtxt.addElse();

        boolean typeIsKnown = list.getType() != null;
        boolean isPlainArray = attempZeroCopy && typeIsKnown && plainAndCompatibleArrays(list.getType(), this);
        // if we know that it is a plain array we can reference array direclty,
        // otherwise one of the paths is list, and we call size()
        CG.VarDecl lengthInElements = new CG.VarDecl(CG.Type.INT,
                null, !isPlainArray && (!typeIsKnown || !list.getType().isArray()) ? list.call("size") :
                        list.field("length"));
        genCtxt.add(lengthInElements);

        if (isPlainArray) {
            genCtxt.add(decl.assign(0, list));
            for (int i = 1; i < this.elementCType.getClassCount(); ++i) {
                CG.Type et = CG.Type.forClass(this.elementCType.getClass(i));
                genCtxt.add(decl.assign(i, new CG.NewArray(et, lengthInElements)));
            }
            CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT);
            genCtxt.add(elementIndex);
            CG.For elementLoop = createElementLoop(elementIndex, lengthInElements, genCtxt);
            GenerationContext elementLoopGenCtxt = genCtxt.push(elementLoop);
            this.elementCType.getDataFromInternalList(elementLoopGenCtxt,
                    decl, list, elementIndex, promoteExceptionsTo);
        } else {
            generateNewArrays(decl, lengthInElements, genCtxt);
            CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT);
            genCtxt.add(elementIndex);
            CG.For elementLoop = createElementLoop(elementIndex, lengthInElements, genCtxt);
            GenerationContext elementLoopGenCtxt = genCtxt.push(elementLoop);
            this.elementCType.getDataFromExternalList(elementLoopGenCtxt, decl, list, elementIndex,
                    promoteExceptionsTo);
        }
        genCtxt = genCtxt.endIf();
    }

    // A buffered list starts with its total length in bytes, followed by its length in
    // elements, a null mask and the elements. The byte length lets a reader jump over
    // the whole list without reading each element.
    @Override
    protected CG.Expr getDataFromBufferImpl(GenerationContext block, ByteOpGenerator bog, CG.VarDecl foffset,
            CLValue decl) {
        // read the total byte-length
        CG.VarDecl lengthInBytes = new CG.VarDecl(CG.Type.INT,
                null, bog.getPrimitive(CG.Type.INT, foffset));
        // lengthInBytes counts everything after its own field, so the method's result,
        // lengthInBytes + 4, is the list's full size measured from foffset.
        lengthInBytes.setFinal();
        block.add(lengthInBytes);

        // read the length in elements
        CG.VarDecl lengthInElements = new CG.VarDecl(CG.Type.INT,
                null, bog.getPrimitive(CG.Type.INT,
                        CG.Op.ADD(foffset, SIZE_OF_LENGTH_IN_ELEMENTS_EXPR)));
        lengthInElements.setFinal();
        block.add(lengthInElements);

        // The null mask follows the two length fields.
        CG.VarDecl offsetToNullMask = new CG.VarDecl(CG.Type.INT, null,
                CG.Op.ADD(foffset, CG.literal(SIZE_OF_LENGTH_IN_BYTES +
                        SIZE_OF_LENGTH_IN_ELEMENTS)));
        // E.g. with foffset 100, the byte length is at 100, the element count at 104 and the null
        // mask at 108.
        block.add(offsetToNullMask);

        // The elements start at the next word boundary after the null mask.
        CG.VarDecl nullMaskSize = new CG.VarDecl(CG.Type.INT, null, BitOpsGen.bytesRequiredForBits(lengthInElements));
        // The mask holds one bit per element, tested by element index in the loop below.
        block.add(nullMaskSize);
        CG.VarDecl offsetToElement = new CG.VarDecl(CG.Type.INT, null,
                BitOpsGen.roundToWord(CG.Op.ADD(offsetToNullMask, nullMaskSize)));
        // offsetToElement starts after the rounded mask and then advances by each non-null
        // element's size, so elements are read back to back.
        block.add(offsetToElement);

        // Actual reading can start here.
        generateNewArrays(decl, lengthInElements, block);

        CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT);
        block.add(elementIndex);

        CG.For elementLoop = createElementLoop(elementIndex, lengthInElements, block);
        {
            block = block.push(elementLoop);
            // Lvalue into slot elementIndex of the freshly allocated arrays.
            CLValue arrayRef = getElementLValue(decl, elementIndex);
            
            // check the null mask for nullity
            arrayRef.setNull(block);
            // The element is set null first and only overwritten when its mask bit is set, so null
            // elements take no bytes in the buffer.
            final CG.Expr notNullCond = BitOpsGen.testBit(bog.getArray(), offsetToNullMask, elementIndex);
            block = block.startIf(notNullCond);
            // fill in the offset to the element
            CG.Expr length = elementCType.getDataFromBufferImpl(block, bog, offsetToElement, arrayRef);            
            // The element reader returns how many bytes it used, which moves offsetToElement on to
            // the next element.
            block.add(new CG.Op.PlusAssign(offsetToElement, length));
            block = block.endIf();
        }

        // jump to the end of the bytes that belong to the list
        return CG.Op.ADD(lengthInBytes, SIZE_OF_LENGTH_IN_BYTES_EXPR);
    }

    /**
     * Flat variant of getDataFromBufferImpl: each local is declared in decls with value 0 and
     * assigned in block, so the declarations sit outside the conditional code; an element is read
     * only when condition holds and its mask bit is set.
     */
    @Override
    protected CG.Expr getDataFromBufferFlatImpl(CG.StmtSequence decls, GenerationContext outerBlock,
        GenerationContext block, ByteOpGenerator bog, CG.VarDecl foffset, CLValue decl, CG.Expr condition)  {
        // read the total byte-length
        CG.VarDecl lengthInBytes = new CG.VarDecl(CG.Type.INT, null, CG.literal(0));
        decls.add(lengthInBytes);
        block.add(lengthInBytes.assign(bog.getPrimitive(CG.Type.INT, foffset)));

        // read the length in elements
        CG.VarDecl lengthInElements = new CG.VarDecl(CG.Type.INT, null, CG.literal(0));
        decls.add(lengthInElements);
        block.add(lengthInElements.assign(bog.getPrimitive(CG.Type.INT,
            CG.Op.ADD(foffset, SIZE_OF_LENGTH_IN_ELEMENTS_EXPR))));

        // The null mask follows the two length fields.
        CG.VarDecl offsetToNullMask = new CG.VarDecl(CG.Type.INT, null,
            CG.literal(0));
        decls.add(offsetToNullMask);
        block.add(offsetToNullMask.assign(CG.Op.ADD(foffset, CG.literal(
            SIZE_OF_LENGTH_IN_BYTES + SIZE_OF_LENGTH_IN_ELEMENTS))));

        // The elements start at the next word boundary after the null mask.
        CG.VarDecl nullMaskSize = new CG.VarDecl(CG.Type.INT, null, CG.literal(0));
        decls.add(nullMaskSize);
        block.add(nullMaskSize.assign(BitOpsGen.bytesRequiredForBits(lengthInElements)));
        CG.VarDecl offsetToElement = new CG.VarDecl(CG.Type.INT, null, CG.literal(0));
        decls.add(offsetToElement);
        block.add(offsetToElement.assign(BitOpsGen.roundToWord(CG.Op.ADD(offsetToNullMask, nullMaskSize))));

        // Actual reading can start here.
        generateNewArrays(decl, lengthInElements, block);

        CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT, null, CG.literal(0));
        // Declared in decls with 0; createElementLoop resets it to 0 on entry to the loop.
        decls.add(elementIndex);

        CG.For elementLoop = createElementLoop(elementIndex, lengthInElements, block);
        {
            block = block.push(elementLoop);
            CLValue arrayRef = getElementLValue(decl, elementIndex);
            
            // check the null mask for nullity
            arrayRef.setNull(block);
            // One flag per element, declared in decls, combines the parent condition with the
            // element's mask bit and is also passed down as the element's own condition.
            CG.VarDecl notNull = new CG.VarDecl(CG.Type.BOOLEAN, null, CG.literal(false));
            decls.add(notNull);
            CG.Expr newCondition = CG.Op.AND(condition,
                    BitOpsGen.testBit(bog.getArray(), offsetToNullMask, elementIndex));
            block.add(notNull.assign(newCondition));
            block = block.startIf(notNull);
            // fill in the offset to the element
            CG.Expr length = 
            elementCType.getDataFromBufferFlatImpl(decls, block, block, bog, offsetToElement, arrayRef, notNull);
            block.add(new CG.Op.PlusAssign(offsetToElement, length));
            block = block.endIf();
        }

        // jump to the end of the bytes that belong to the list
        return CG.Op.ADD(lengthInBytes, SIZE_OF_LENGTH_IN_BYTES_EXPR);
    }

    /**
     * Hoisting variant: locals go into varDecls and writing statements into notNullBlock. Layout
     * written: a 4-byte byte length, a 4-byte element count, a null mask rounded to a word, then
     * each non-null element. E.g. with M mask bytes and E element bytes, the stored byte length is
     * 4 + M + E and a reader skips 8 + M + E bytes in all.
     */
    @Override
    protected void putDataToBufferImpl(CG.StmtContainer block, CG.StmtSequence varDecls, DataOutputGen dataGen,
            CValue value, CG.Block notNullBlock, CG.Expr parentIsNotNull) {
        assert (value.getType().equals(this));
        // We'll first write empty place-holder bytes for amount of bytes in the list. To
        // do that, we mark the position.
        final CG.VarDecl lengthInBytesPlaceholder = dataGen.prepareMarker(varDecls, notNullBlock);
        // The -1 is overwritten later with the real byte length once the end position is known.
        notNullBlock.add(dataGen.writeInt(CG.literal(-1)));

        // Mark the start
        final CG.VarDecl startMarker = dataGen.prepareMarker(varDecls, notNullBlock);

        // Write the length in elements
        CG.VarDecl lengthInElements = createLengthInElementsDecl(varDecls, value, notNullBlock);
        notNullBlock.add(dataGen.writeInt(lengthInElements));

        // Mark the beginning of the bit mask.
        final CG.VarDecl nullMaskMarker = dataGen.prepareMarker(varDecls, notNullBlock);

        // decide the size of the null mask in bytes based on length in elements
        // and advance by that
        notNullBlock.add(dataGen.advanceInternalPosition(
                BitOpsGen.roundToWord(BitOpsGen.bytesRequiredForBits(lengthInElements))));

        // The mask bytes are only skipped above; bits are set or cleared per element as the loop
        // runs.
        final CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT, null, CG.literal(0));
        varDecls.add(elementIndex);
        final CG.For elementLoop = createElementLoop(elementIndex, lengthInElements, notNullBlock);
        {
            // Write the value if not null, and record its nullity in the null mask.
            final CValue element = this.getElementValue(value, elementIndex);
            final CG.If ifElementIsNotNull = new CG.If();
            elementLoop.add(ifElementIsNotNull);

            final CG.Block isNotNullBlock = ifElementIsNotNull.addCondition(new CG.Op.Not(element.nullExpr()));
            // Non-null element: set its bit and write its bytes right after the previous element.
            isNotNullBlock.add(BitOpsGen.setBit(dataGen.getBytes(), nullMaskMarker, elementIndex));
            elementCType.putDataToBufferImpl(isNotNullBlock, varDecls, dataGen, element, isNotNullBlock,
                parentIsNotNull);

            final CG.Block elseBlock = ifElementIsNotNull.elseBlock;
            // Null element: clear its bit and write nothing.
            elseBlock.add(BitOpsGen.unsetBit(dataGen.getBytes(), nullMaskMarker, elementIndex));
        }

        // Position after the last element; end minus start is the size written into the length
        // field.
        final CG.VarDecl endMarker = dataGen.prepareMarker(notNullBlock);

        // Return to the place-holder, and write the actual byte length
        dataGen.restoreMarker(notNullBlock, lengthInBytesPlaceholder);
        // startMarker sits right after the length field, so that field's own 4 bytes are not
        // counted.
        notNullBlock.add(dataGen.writeInt(CG.Op.SUBSTRACT(endMarker.ref(), startMarker.ref())));

        // go to the end of the list
        dataGen.restoreMarker(notNullBlock, endMarker);
    }

    /**
     * Same layout as the hoisting variant above, with locals declared directly in block.
     */
    @Override
    protected void putDataToBufferImpl(CG.StmtContainer block, DataOutputGen dataGen, CValue value) {
        assert (value.getType().equals(this));

        // We'll first write empty place-holder bytes for amount of bytes in the list. To
        // do that, we mark the position.
        final CG.VarDecl lengthInBytesPlaceholder = dataGen.prepareMarker(block);
        block.add(dataGen.writeInt(CG.literal(-1)));

        // Mark the start
        final CG.VarDecl startMarker = dataGen.prepareMarker(block);

        // Write the length in elements
        CG.VarDecl lengthInElements = createLengthInElementsDecl(value, block);
        block.add(dataGen.writeInt(lengthInElements));

        // Mark the beginning of the bit mask.
        final CG.VarDecl nullMaskMarker = dataGen.prepareMarker(block);

        // decide the size of the null mask in bytes based on length in elements
        // and advance by that
        block.add(dataGen.advanceInternalPosition(
                BitOpsGen.roundToWord(BitOpsGen.bytesRequiredForBits(lengthInElements))));

        final CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT);
        block.add(elementIndex);
        final CG.For elementLoop = createElementLoop(elementIndex, lengthInElements, block);
        {
            // Write the value if not null, and record its nullity in the null mask.
            final CValue element = this.getElementValue(value, elementIndex);
            final CG.If ifElementIsNotNull = new CG.If();
            elementLoop.add(ifElementIsNotNull);

            final CG.Block isNotNullBlock = ifElementIsNotNull.addCondition(new CG.Op.Not(element.nullExpr()));
            isNotNullBlock.add(BitOpsGen.setBit(dataGen.getBytes(), nullMaskMarker, elementIndex));
            elementCType.putDataToBufferImpl(isNotNullBlock, dataGen, element);

            final CG.Block elseBlock = ifElementIsNotNull.elseBlock;
            elseBlock.add(BitOpsGen.unsetBit(dataGen.getBytes(), nullMaskMarker, elementIndex));
        }

        final CG.VarDecl endMarker = dataGen.prepareMarker(block);

        // Return to the place-holder, and write the actual byte length
        dataGen.restoreMarker(block, lengthInBytesPlaceholder);
        block.add(dataGen.writeInt(CG.Op.SUBSTRACT(endMarker.ref(), startMarker.ref())));

        // go to the end of the list
        dataGen.restoreMarker(block, endMarker);
    }

    @Override
    public void putDataToTupleFlat(CG.StmtSequence decls, GenerationContext outer, GenerationContext inner,
        CG.Expr parentTuple, CG.Expr parentField, CValue cValue, Class<? extends Throwable> promoteExceptionsTo,
        CG.Expr cond) {
        // The tuple receives a new ArrayList, or null for a null list.
        inner.add(parentTuple.call("setList", parentField, toExternalExpressionFlat(decls, cValue,
            inner, cond)));
    }

    @Override
    protected void putDataToTupleImpl(GenerationContext block, CG.Expr tuple, CG.Expr field, CValue value,
            Class<? extends Throwable> promoteExceptionsTo) {
        // Non-flat counterpart: the tuple receives the ArrayList from toExternalExpression, or
        // null for a null list.
        block.add(tuple.call("setList", field, toExternalExpression(value, block, promoteExceptionsTo)));
    }

    @Override
    public String getClassName(int i) {
        // Class names come straight from the element type, indexed the same way as the component
        // arrays.
        return elementCType.getClassName(i);
    }

    @Override
    public CG.Type getExternalExpressionType() {
        return CG.Type.forClass(List.class);
    }

    @Override
    public CG.Expr hashExprImplFlat(CG.StmtContainer outerBlock, CG.StmtContainer block, CValue val,
            CG.Expr parentNotNullExpr) {
        // Valid only when refactoring code generation is allowed; the assertion message is
        // outerBlock.
        assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING : outerBlock;

        // Polynomial hash over the elements, h = h * 67 + elementHash; e.g. two elements with
        // hashes 3 and 5 give (0 * 67 + 3) * 67 + 5 = 206.
        CG.VarDecl hash = new CG.VarDecl(int.class, null, CG.literal(0));
        block.add(hash);

        CG.VarDecl lengthInElements = createLengthInElementsDecl(val, block);
        CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT);
        block.add(elementIndex);

        CG.For elementLoop = createElementLoop(elementIndex, lengthInElements, block);
        CValue element = getElementValue(val, elementIndex);
        elementLoop.add(hash.assign(CG.Op.ADD(CG.Op.MULTIPLY(hash, _ARBITRARY_SMALL_PRIME_NUMBER),
            element.hashExprFlat(elementLoop, elementLoop, parentNotNullExpr))));

        return hash;
    }

    /**
     * Non-flat version of the same hash fold.
     */
    @Override
    protected CG.Expr hashExprImpl(CG.StmtContainer block, CValue val) {
        CG.VarDecl hash = new CG.VarDecl(int.class, null, CG.literal(0));
        block.add(hash);

        CG.VarDecl lengthInElements = createLengthInElementsDecl(val, block);
        CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT);
        block.add(elementIndex);

        CG.For elementLoop = createElementLoop(elementIndex, lengthInElements, block);
        CValue element = getElementValue(val, elementIndex);
        elementLoop.add(hash.assign(CG.Op.ADD(CG.Op.MULTIPLY(hash, _ARBITRARY_SMALL_PRIME_NUMBER),
                element.hashExpr(elementLoop))));

        return hash;
    }

    @Override
    public boolean isAddable() {
        return false;
    }

    @Override
    protected CG.Expr nullExprImpl(CValue decl) {
        // A list whose element type is NULL is always null.
        if (elementCType.equals(CType.NULL)) {
            return CG.literal(true);
        }
        assert (getClassCount() > 0);
        // Nullity is read from the first component array only; setNull clears all of them, keeping
        // them consistent.
        return decl.componentRef(0).isNull();
    }

    @Override
    public void setNull(CG.StmtContainer block, CLValue value) {
        // Assigns null to every component array.
        for (int i = 0; i < this.getClassCount(); i++) {
            block.add(value.assign(i, CG.Null));
        }
    }

    @Override
    public void setNullWithoutInitializing(CG.StmtContainer block, CLValue value) {
        setNull(block, value);
    }


    @Override
    protected CG.Expr stringExprImpl(CValue decl, GenerationContext genCtxt) {
        // Builds "null" for a null list, otherwise "[" then the elements joined by ',' then "]",
        // each element passed through TupleString.appendField with false.
        CG.VarDecl stringBuilder = new CG.VarDecl(StringBuilder.class, null,
                new CG.New(StringBuilder.class));
        genCtxt.add(stringBuilder);
        CG.If ifNull = new CG.If().addTo(genCtxt);
        GenerationContext nullCtxt = genCtxt.push(ifNull.addCondition(this.nullExpr(decl)));

        // handle NULL lists
        nullCtxt.add(stringBuilder.call("append", CG.literal("null")));

        genCtxt = genCtxt.push(ifNull.elseBlock);
        genCtxt.add(stringBuilder.call("append", CG.literal('[')));

        CG.VarDecl lengthInElements = this.createLengthInElementsDecl(decl, genCtxt);
        CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT);
        genCtxt.add(elementIndex);
        CG.For elementLoop = createElementLoop(elementIndex, lengthInElements, genCtxt);
        GenerationContext elementLoopCtxt = genCtxt.push(elementLoop);

        CValue element = getElementValue(decl, elementIndex);

        CG.If ifFirst = new CG.If();
        ifFirst.addTo(elementLoop);

        // A comma goes before every element except index 0, so a two-element list reads [e0,e1].
        CG.Block isNotFirstBlock = ifFirst.addCondition(CG.Op.NOT(CG.Op.EQ_0(elementIndex)));

        isNotFirstBlock.add(
                stringBuilder.call("append", CG.literal(',')));

        elementLoop.add(
                new CG.StaticMethodCall(TupleString.class, "appendField",
                        stringBuilder, element.stringExpr(elementLoopCtxt), CG.literal(false)));

        // The closing bracket is added in the non-null branch after the loop.
        genCtxt.add(
                stringBuilder.call("append", CG.literal(']')));
        return stringBuilder.call("toString");
    }

    @Override
    public CG.Expr toExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo, Class<?> targetType) {
        // A target class that is a compatible plain array receives component 0 itself with no
        // copy; anything else becomes a new ArrayList.
        if (plainAndCompatibleArrays(targetType, this)) {
            return value.componentRef(0);
        } else {
            return doToExternalExpression(value, genCtxt, promoteExceptionsTo, targetType);
        }
    }
    
    @Override
    public CG.Expr toExternalExpressionFlat(CG.StmtSequence decls, CValue value, GenerationContext outerBlock,
            CG.Expr cond) {
        return doToExternalExpressionFlat(decls, value, outerBlock, null, null, cond);
    }

    /**
     * Builds a new ArrayList sized to the list length, adding null for null elements and the flat
     * external form of each other element; a null list gives a null reference.
     */
    private CG.Expr doToExternalExpressionFlat(CG.StmtSequence decls, CValue value, GenerationContext genCtxt,
        Class<? extends Throwable> promoteExceptionsTo, Class<?> elementTargetType, CG.Expr cond) {
        assert value.getType() == this;
        CG.Type listType = CG.Type.forClass(ArrayList.class);
        CG.VarDecl list = listType.VarDecl(null);
        genCtxt.add(list);
        // check for NULL
        CG.If ifNull = new CG.If();
        genCtxt.add(ifNull);
        ifNull.addCondition(value.nullExpr()).add(list.assign(CG.Null));
        genCtxt = genCtxt.push(ifNull.elseBlock);
        CG.VarDecl lengthInElements = createLengthInElementsDecl(value, genCtxt);
        genCtxt.add(list.assign(new CG.New(listType, lengthInElements)));
        CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT);
        genCtxt.add(elementIndex);
        CG.For elementLoop = createElementLoop(elementIndex, lengthInElements, genCtxt);
        genCtxt = genCtxt.push(elementLoop);
        CValue element = getElementValue(value, elementIndex);
        CG.If ifNullElement = new CG.If();
        genCtxt.add(ifNullElement);
        ifNullElement.addCondition(element.nullExpr()).add(list.call("add", CG.Null));
        CG.Expr ext = element.toExternalListElementFlat(decls, genCtxt.push(ifNullElement.elseBlock),
                promoteExceptionsTo, cond);
        ifNullElement.elseBlock.add(list.call("add", ext));
        return list.ref();
    }
    
    @Override
    public CG.Expr toExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo, ParameterizedType targetType) {
        if (targetType.getRawType().getClass().isArray()) {
            assertTypes(value.getType(), targetType.getRawType().getClass());
            return value.componentRef(0);
        }
        // Exactly one type argument is accepted; any other count throws
        // UnsupportedOperationException.
        Type[] ps = targetType.getActualTypeArguments();
        if (ps.length != 1) {
            throw new UnsupportedOperationException("Multi-parameter type is not supported yet");
        }

        // Parameterized, wildcard and type-variable arguments give no element target class; any
        // other argument is cast to Class and used as the element target.
        if (ps[0] instanceof ParameterizedType) {
            return doToExternalExpression(value, genCtxt, promoteExceptionsTo, null);
        } else if (ps[0] instanceof WildcardType || ps[0] instanceof TypeVariable) {
            return doToExternalExpression(value, genCtxt, promoteExceptionsTo, null);
        } else {
            return doToExternalExpression(value, genCtxt, promoteExceptionsTo, (Class<?>) ps[0]);
        }
    }

    /**
     * Throws AssertionError, regardless of the assertion setting, when targetClass does not match
     * type under areSameTypes.
     */
    private void assertTypes(CType type, Class<?> targetClass) {
        assert type == this;
        if (!areSameTypes(type, targetClass)) {
            throw new AssertionError(type.toString() + " is not compatible with " + targetClass);
        }
    }

    /**
     * Like areSameTypes but with unwrapOne set: cType itself, not its element type, is matched
     * against the Java array component or type argument, at the top level only.
     */
    public static boolean elementTypeOf(CType cType, Type javaType) {
        return areSameTypes(cType, javaType, true, false);
    }

    public static boolean areSameTypes(CType cType, Type javaType) {
        return areSameTypes(cType, javaType, false, false);
    }

    /**
     * Matching rules: for a list cType, an array matches on its component, a parameterized List
     * matches when its argument is a wildcard, a type variable, or matches the element with
     * autoboxing allowed, and raw List subclasses and Object always match. For a non-list cType
     * and a Class, Object matches, otherwise the external type must be equal, or with autoboxing
     * the boxed form of a primitive; e.g. an int element matches List<Integer>. Other pairs log at
     * debug level and give false.
     */
    private static boolean areSameTypes(CType cType, Type javaType, boolean unwrapOne, boolean autoBoxing) {
        if (cType.isList()) {
            if (javaType instanceof GenericArrayType) {
                // Recursion uses the two-argument form, so unwrapOne and autoBoxing both reset to
                // false at nested levels.
                return areSameTypes(unwrapOne ? cType : ((CListType) cType).getElementType(),
                        ((GenericArrayType) javaType).getGenericComponentType());
            } else if (javaType instanceof ParameterizedType) {
                ParameterizedType paramType = (ParameterizedType) javaType;
                Type innerType;
                // Only the first type argument is examined.
                return (paramType.getRawType() instanceof Class) && List.class.isAssignableFrom((Class<?>) paramType.getRawType())
                        && (((innerType = paramType.getActualTypeArguments()[0]) instanceof WildcardType) || (innerType instanceof TypeVariable) ||
                                areSameTypes(unwrapOne ? cType : ((CListType) cType).getElementType(), innerType, false, true));
            } else if (javaType instanceof Class) {
                Class<?> clazz = (Class<?>) javaType;
                if (Object.class.equals(javaType)) {
                    // special case
                    return true;
                }
                if (clazz.isArray()) {
                    return areSameTypes(unwrapOne ? cType : ((CListType) cType).getElementType(), clazz.getComponentType());
                } else if (List.class.isAssignableFrom(clazz)) {
                    return true;
                }
            }
        } else if (javaType instanceof Class) {
            if (Object.class.equals(javaType)) {
                // special case
                return true;
            }
            CG.Type javaCgType = CG.Type.forClass((Class<?>) javaType);
            CG.Type cgType = cType.getExternalExpressionType();
            return cgType.equals(javaCgType) ||
                    (autoBoxing && cgType.isPrimitive() && cgType.getObjectType().equals(javaCgType));
        }
        Msg.debug("Unexpected arguments CTYPE: {0} vs Type: {1}", cType, javaType);
        return false;
    }

    @Override
    public CG.Expr toExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo) {
        return doToExternalExpression(value, genCtxt, promoteExceptionsTo, null);
    }

    /**
     * Non-flat twin of doToExternalExpressionFlat; elementTargetType, when given, selects the
     * element conversion aimed at that Java class.
     */
    private CG.Expr doToExternalExpression(CValue value, GenerationContext genCtxt,
            Class<? extends Throwable> promoteExceptionsTo, Class<?> elementTargetType) {
        assert value.getType() == this;
        CG.Type listType = CG.Type.forClass(ArrayList.class);
        CG.VarDecl list = listType.VarDecl(null);
        genCtxt.add(list);

        // check for NULL
        CG.If ifNull = new CG.If();
        genCtxt.add(ifNull);
        ifNull.addCondition(value.nullExpr()).add(list.assign(CG.Null));
        genCtxt = genCtxt.push(ifNull.elseBlock);
        CG.VarDecl lengthInElements = createLengthInElementsDecl(value, genCtxt);
        genCtxt.add(list.assign(new CG.New(listType, lengthInElements)));
        CG.VarDecl elementIndex = new CG.VarDecl(CG.Type.INT);
        genCtxt.add(elementIndex);
        CG.For elementLoop = createElementLoop(elementIndex, lengthInElements, genCtxt);
        genCtxt = genCtxt.push(elementLoop);
        CValue element = getElementValue(value, elementIndex);
        CG.If ifNullElement = new CG.If();
        genCtxt.add(ifNullElement);
        ifNullElement.addCondition(element.nullExpr()).add(list.call("add", CG.Null));
        CG.Expr ext = elementTargetType == null ? element.toExternalListElement(genCtxt.push(ifNullElement.elseBlock), promoteExceptionsTo) :
            element.toExternalListElement(genCtxt.push(ifNullElement.elseBlock), promoteExceptionsTo, elementTargetType);
        ifNullElement.elseBlock.add(list.call("add", ext));
        return list.ref();
    }

    @Override
    public boolean equals(Object other) {
        // Two list types are equal when their element types are, whichever thread's cache built
        // them.
        return other instanceof CListType
                && ((CListType) other).getElementType().equals(getElementType());
    }

    @Override
    public String toString() {
        return "list(" + this.elementCType + ")";
    }

    @Override
    public CValue zero() {
        // The zero value of a list is the null value.
        return CValue.NULL;
    }

    public void generateArrayCopy(CG.StmtContainer block, CValue src, CG.Expr srcPos,
            CLValue dst, CG.Expr dstPos, CG.Expr length) {
        generateArrayCopy(block, src, srcPos, dst, dstPos, length, CG.literal(1));
    }

    /**
     * Copies length source slots from srcPos into dst from dstPos. A step of 1 on a type needing
     * no normalization uses one array copy per component; otherwise a loop reads every incr-th
     * source element into consecutive destination slots. E.g. srcPos 0, length 6 and incr 2 copy
     * source 0, 2, 4 to dstPos, dstPos+1, dstPos+2.
     */
    public void generateArrayCopy(CG.StmtContainer block, CValue src, CG.Expr srcPos,
            CLValue dst, CG.Expr dstPos, CG.Expr length, CG.Expr incr) {
        assert dst.getType().equals(this);
        assert src.getType().equals(this);
        CListType srcType = (CListType) src.getType();
        // If the increment is 1 and the list type does not need normalizing
        // use fast array copy
        if (incr instanceof CG.Literal && ((CG.Literal) incr).intValue() == 1
                && !srcType.needsNormalization()) {
            for (int i = 0; i < elementCType.getClassCount(); ++i) {
                block.add(new CG.ArrayCopy(src.componentRef(i), srcPos,
                        dst.componentRef(i), dstPos, length));
            }
        } else {
            // Write element by element
            CG.VarDecl srcOffset = new CG.VarDecl(CG.Type.INT, null, srcPos);
            block.add(srcOffset);
            CG.VarDecl dstOffset = new CG.VarDecl(CG.Type.INT, null, dstPos);
            block.add(dstOffset);
            CG.VarDecl i = new CG.VarDecl(CG.Type.INT, null, CG.literal(0));
            // i counts source positions, so for a positive incr the loop runs ceil(length / incr)
            // times.
            CG.For loop = new CG.For(i, CG.Op.LT(i, length), new CG.Op.PlusAssign(i, incr));
            block.add(loop);
            // Copy the values.
            CLValue copyRef = getElementLValue(dst, dstOffset);
            copyRef.assignFrom(loop, srcType.getElementValue(src, srcOffset));
            // Increment the counters.
            loop.add(CG.Op.PREINCR(dstOffset));
            loop.add(new CG.Op.PlusAssign(srcOffset, incr));
        }
    }

    /**
     * Negative indexes count from the end: with length 5, -1 becomes 4 and 2 stays 2, while -6
     * becomes -1, which the bounds checks reject.
     */
    public CG.Expr normalizeIndex(CValue list, CG.Expr index) {
        assert list.getType().equals(this);
        return CG.Op.TERNARY(CG.Op.LT_0(index), CG.Op.ADD(getLength(list), index), index);
    }

    /**
     * Adds to ifStmt a branch that throws EvalException when normalizedIndex is negative or at or
     * past the length; with allowLength, an index equal to the length also passes. The message
     * shows actualIndex, the index before normalization.
     */
    public void checkBounds(CG.If ifStmt, CValue list,
            CG.Expr normalizedIndex, CG.Expr actualIndex, boolean allowLength) {
        CG.Block outOfBounds =
                ifStmt.addCondition(CG.Op.OR(
                        CG.Op.LT_0(normalizedIndex),
                        allowLength ? CG.Op.GT(normalizedIndex, getLength(list))
                            : CG.Op.GTE(normalizedIndex, getLength(list))));
        outOfBounds.add(new CG.Throw(EvalException.class,
                new CG.MsgFormat("Index out of bounds: given index " +
                        "\"{0}\" for a list of length \"{1}\"", actualIndex, getLength(list))));
    }
    
    /**
     * Same check as checkBounds, emitted as an if block in genCtxt.
     */
    public void doCheckBoundsExpr(GenerationContext genCtxt, CValue list,
            CG.Expr normalizedIndex, CG.Expr actualIndex, boolean allowLength) {
        genCtxt = genCtxt.startIf(
                CG.Op.OR(
                        CG.Op.LT_0(normalizedIndex),
                        allowLength ? CG.Op.GT(normalizedIndex, getLength(list))
                            : CG.Op.GTE(normalizedIndex, getLength(list))));
        genCtxt.add(new CG.Throw(EvalException.class,
                new CG.MsgFormat("Index out of bounds: given index " +
                        "\"{0}\" for a list of length \"{1}\"", actualIndex, getLength(list))));
        genCtxt = genCtxt.endIf();
    }
    

    /**
     * One new array per element class, each with lengthInElements slots.
     */
    public void generateNewArrays(CLValue decl, CG.Expr lengthInElements, CG.StmtContainer block) {
        for (int i = 0; i < this.elementCType.getClassCount(); ++i) {
            CG.Type et = CG.Type.forClass(this.elementCType.getClass(i));
            block.add(decl.assign(i, new CG.NewArray(et, lengthInElements)));
        }
    }

    public CType getElementType() {
        return elementCType;
    }

    public CG.Expr getLength(CValue list) {
        // A list of NULL elements has constant length 0; otherwise the length is that of the first
        // component array.
        if (this.elementCType.equals(CType.NULL)) {
            return CG.literal(0);
        }

        return new CG.Length(list.componentRef(0));
    }

    public CLValue getElementLValue(CValue value, CG.Expr elementIndex) {
        // A whole-element reference; getElementValue hands back the same object as a value.
        return new CBasicArrayRef(value.getLocation(), value, elementIndex);
    }

    public CValue getElementValue(CValue value, CG.Expr elementIndex) {
        return getElementLValue(value, elementIndex);
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forList(this.elementType);
    }

    public static CG.For createElementLoop(CG.VarDecl elementIndex, CG.Expr lengthInElements,
            CG.StmtContainer block) {
        return createElementLoop(elementIndex, lengthInElements, block, null);
    }

    public static CG.For createElementLoop(CG.VarDecl elementIndex, CG.Expr lengthInElements,
            CG.StmtContainer block, CG.Expr additionalCond) {
        // Emits for (idx = 0; [additionalCond &&] idx < len; ++idx), testing the extra condition
        // before the bound on each pass, and adds the loop to block so callers only fill in its
        // body.
        final CG.For elementLoop =
                new CG.For(elementIndex.assign(CG.literal(0)), additionalCond == null ?
                        CG.Op.LT(elementIndex, lengthInElements):
                        CG.Op.AND(additionalCond, CG.Op.LT(elementIndex, lengthInElements)),
                        new CG.Op.PreIncr(elementIndex));
        block.add(elementLoop);
        return elementLoop;
    }

    /**
     * Final int local holding the list's length, computed once so loops and later uses do not
     * repeat it.
     */
    public CG.VarDecl createLengthInElementsDecl(CValue list, CG.StmtContainer block) {
        final CG.VarDecl lengthInElements = new CG.VarDecl(
                CG.Type.INT, null, getLength(list));
        lengthInElements.setFinal();
        block.add(lengthInElements);
        return lengthInElements;
    }

    /**
     * Hoisting variant: declared with 0 in decls and assigned in block.
     */
    public CG.VarDecl createLengthInElementsDecl(CG.StmtSequence decls, CValue list, CG.StmtContainer block) {
        final CG.VarDecl lengthInElements = new CG.VarDecl(
                CG.Type.INT, null, CG.literal(0));
        decls.add(lengthInElements);
        block.add(lengthInElements.assign(getLength(list)));
        return lengthInElements;
    }


    @Override
    public CValue coerceFrom(CValue value) {
        // The same type, or a null value, needs no wrapping; any other source must already be a
        // list type, or the cast below throws ClassCastException.
        if (value.getType().equals(this)) {
            return value;
        }
        if (value.getType() instanceof CNullType) {
            return this.createNullValue();
        }
        // present the list value as a list of this element type
        return new CValue(value.getLocation(),
                new CCoercedListType((CListType) value.getType(), getElementType())) {

            // The coerced value shares the source's component arrays and string form; no data is
            // copied.
            @Override
            public CG.Expr componentRef(int i) {
                return value.componentRef(i);
            }

            @Override
            protected String getStringRepImpl() {
                return value.getStringRep();
            }
        };
    }

    @Override
    public CValue fieldMap(CValue value, Set<SchemaUtil.CoercionOptions> options, CapturedSchemas schemaMap,
            GenerationContext genCtxt) {
        // Non-list sources are handled as plain coercions.
        if (!value.getType().isList()) {
            return coerceFrom(value);
        }
        CListType destType = this, srcType = (CListType) value.getType();
        SchemaUtil.CoercionOptions captureOpt = SchemaUtil.CoercionOptions.findCaptureOption(options);
        boolean hasCapture = SchemaUtil.hasCapture(destType.createCompleteDataType())
                || SchemaUtil.hasCapture(value.getType().createCompleteDataType());
        // Without a capture option, or without a capture type on either side, element-wise mapping
        // is not needed.
        if (captureOpt == null || !hasCapture) {
            return coerceFrom(value);
        }
        //if here, have a capture coercion to apply element by element
        CG.VarDecl elementIndex = new CG.VarDecl(int.class);
        genCtxt.add(elementIndex);
        CVarDecl result = new CVarDecl(value.getLocation(), destType, genCtxt);
        // The result arrays take the source's length, so each mapped element lands at the same
        // index.
        generateNewArrays(result, srcType.getLength(value), genCtxt);
        GenerationContext loop = genCtxt.push(createElementLoop(elementIndex,
                srcType.getLength(value), genCtxt));
        CValue elementValue = srcType.getElementValue(value, elementIndex), resValue;
        //now do the transform for the element
        switch (captureOpt) {
        // Flat and raw capture conversions are left to the element type's own fieldMap.
        case CAPTURE_FLAT_TO_RAW:
        case CAPTURE_RAW_TO_FLAT:
            resValue = getElementType().fieldMap(elementValue, options, schemaMap, loop);
            break;
        case CAPTURE_NEST_TO_RAW:
            // Nest to raw: a capture element is mapped through the capture's schema; otherwise the
            // element must be a tuple, which maps itself.
            if (destType.getElementType() instanceof CCaptureType) {
                String captureName = ((CCaptureType) destType.getElementType()).getName();
                NestToRawMappingExpr n2r = new NestToRawMappingExpr(captureName,
                        schemaMap.get(captureName), elementValue);
                resValue = n2r.calculate(loop);
            } else {
                assert (destType.getElementType() instanceof CTupleType) : destType.getElementType();
                resValue = getElementType().fieldMap(elementValue, options, schemaMap, loop);
            }
            break;
        case CAPTURE_RAW_TO_NEST:
            // Raw to nest mirrors the case above, keyed on the source element type.
            if (srcType.getElementType() instanceof CCaptureType) {
                String captureName = ((CCaptureType) srcType.getElementType()).getName();
                RawToNestMappingExpr r2n = new RawToNestMappingExpr(schemaMap.get(captureName), elementValue);
                resValue = r2n.calculate(loop);
            } else {
                assert (srcType.getElementType() instanceof CTupleType) : srcType.getElementType();
                resValue = getElementType().fieldMap(elementValue, options, schemaMap, loop);
            }
            break;
        default:
            throw new RuntimeException("Unhandled capture type: " + captureOpt);
        }
        // Runs inside the loop, storing each mapped element at its index.
        getElementLValue(result, elementIndex).assignFrom(loop, resValue);
        return result;
    }


    @Override
    protected void assignImpl(CG.StmtContainer block, CLValue dest, CValue src) {
        // Types needing no normalization use the inherited assignment; otherwise the arrays are
        // rebuilt below.
        if (!src.getType().needsNormalization()) {
            super.assignImpl(block, dest, src);
            return;
        }
        CG.If cond = new CG.If();
        block.add(cond);
        block = cond.addCondition(src.nullExpr());
        setNull(block, dest);
        block = cond.elseBlock;
        CG.Expr len = getLength(src);
        // Fresh arrays of the source length, then generateArrayCopy, which copies element by
        // element because the source needs normalization.
        generateNewArrays(dest, len, block);
        generateArrayCopy(block, src, CG.literal(0), dest, CG.literal(0), len);
    }

    @Override
    public boolean needsNormalization() {
        // A list needs normalization exactly when its elements do.
        return getElementType().needsNormalization();
    }


    public CG.Expr primitiveValueArrayRef(CValue cval, Class<?> toClass) {
        // Returns the first component array itself; toClass must be its class, which is checked
        // only under assertions.
        assert getClass(0).equals(toClass);
        return cval.componentRef(0);
    }

    /**
     * Multiplier in the element hash fold.
     */
    private static final CG.Expr _ARBITRARY_SMALL_PRIME_NUMBER = CG.literal(67);
}
