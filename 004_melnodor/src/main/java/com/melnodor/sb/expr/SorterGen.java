package com.melnodor.sb.expr;

import static com.melnodor.sb.codegen.CG.literal;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.CallSuper;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.InnerClassDecl;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.New;
import com.melnodor.sb.codegen.CG.Return;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.codegen.CG.TopClassDecl;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.expr.type.CBoolType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.expr.SorterBase;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Md5Helper;

import java.lang.reflect.Modifier;

/**
 * Generates a sort implementation for a CListType value.
 * 
 */
public class SorterGen {
    private final CListType listType;
    private final CFieldDecl field;
    private final InnerClassDecl sorterClass;
    private final String uniqueID;
    private CFieldDecl cmpFunctionField;

    /**
     * The generated ID is used both as the property key that caches a SorterGen on the top class
     * and as the name of the generated inner class. This yields one sorter class per list type,
     * top class and comparator combination.
     */
    private static final String SORTER_CLASS_KEY_PREFIX = "SORTER_KEY_";

    /**
     * Generate code to sort a copy of an array.
     * 
     * @param genCtxt The generation context
     * @param v   The array to sort
     * @param ascending   generates an ascending order sort if true.  Generates 
     *                    a descending order sort otherwise.
     */
    public static CValue sort(GenerationContext genCtxt, CValue v, CValue ascending) {
        return sort(genCtxt, v, ascending, null);
    }

    /**
     * Generate code to sort a copy of an array.
     * 
     * @param genCtxt The generation context
     * @param v   The array to sort
     * @param ascending   generates an ascending order sort if true.  Generates 
     *                    a descending order sort otherwise.
     * @param cmpFunction   the comparator function 
     */

    public static CValue sort(GenerationContext genCtxt, CValue v, CValue ascending, CExpr cmpFunction) {
        assert ascending.getType() instanceof CBoolType;
        assert v.getType().isList() : "expected list but got " + v;
        CListType listType = (CListType) v.getType();

        // Copy the value to a new array
        CVarDecl temp = new CVarDecl(listType, genCtxt);

        // Allocate new arrays
        listType.generateNewArrays(temp, listType.getLength(v),
                                   genCtxt);

        // Copies every element, starting at index 0 in both arrays. Because of this copy, sorting
        // leaves the caller's list untouched.
        listType.generateArrayCopy(genCtxt,
                                   v, literal(0),
                                   temp, literal(0),
                                   listType.getLength(v));

        return inplaceSort(genCtxt, temp, ascending, cmpFunction);
    }

    /**
     * Generate code to sort an array in place
     * 
     * @param genCtxt
     *            The generation context
     * @param v
     *            The array or list to sort
     * @param ascending
     *            generates an ascending order sort if true. Generates a
     *            descending order sort otherwise.
     */
    public static CValue inplaceSort(GenerationContext genCtxt, CValue v, CValue ascending) {
        return SorterGen.inplaceSort(genCtxt, v, ascending, null);
    }

    /**
     * Generate code to sort an array in place
     * 
     * @param genCtxt
     *            The generation context
     * @param v
     *            The array or list to sort
     * @param ascending
     *            generates an ascending order sort if true. Generates a
     *            descending order sort otherwise.
     * @param cmpFunction
     *            the comparator function
     */

    public static CValue inplaceSort(GenerationContext genCtxt, CValue v, CValue ascending, CExpr cmpFunction) {
        assert ascending.getType() instanceof CBoolType;
        assert v.getType().isList() : "expected list but got " + v;
        CListType listType = (CListType) v.getType();

        final TopClassDecl topClassDecl = genCtxt.getEnclosingClass().getTopClassDecl();

        // The key is an MD5 digest of the list type, the top class and the comparator, each as
        // text. A null comparator contributes "null", so call sites with the same type and
        // comparator text share one class.
        final String property = SorterGen.generateUniqueID(listType, topClassDecl, cmpFunction);

        SorterGen sorter = (SorterGen)topClassDecl.getProperty(property);

        // The class is built only on first use, because building it again would add a second inner
        // class with the same name.
        if(sorter == null) {
            sorter = new SorterGen(listType, topClassDecl, cmpFunction);
            topClassDecl.setProperty(property, sorter);
        }

        // Create sorter class
        VarDecl s = new VarDecl(sorter.getType(), null, new New(sorter.getType(), ascending.toExternalExpression(genCtxt)));
        genCtxt.add(s);

        // Variable for length
        VarDecl len = new VarDecl(int.class, null, listType.getLength(v));
        genCtxt.add(len);

        // Then assign the array
        CLValue toSort = sorter.field.select(s.ref());
        // This must precede the sort call, because swapImpl and compareImpl read the elements
        // through this field.
        toSort.assignFrom(genCtxt, v);
        // cmpFunction is part of the class key, so a non-null cmpFunction here always finds a
        // class that declares cmpFunctionField.
        if(cmpFunction != null) {
            CLValue compareFunctionReference = sorter.cmpFunctionField.select(s.ref()); 
            compareFunctionReference.assignFrom(genCtxt, cmpFunction.calculate(genCtxt));
        }

        // And sort!
        genCtxt.add(s.call("sort", literal(0), len));

        // The returned value is the sorter's field, which holds the same array assigned from v,
        // now reordered.
        return toSort;
    }

    private CG.Type getType() {
        return sorterClass.type;
    }

    /**
     * A hex digest keeps the class name a fixed length however long the type text is.
     */
    private static String getMD5(final String seed) {
        final Md5Helper md5 = new Md5Helper();
        md5.update(seed);
        return md5.toHexString();
    }

    public static String generateUniqueID(final CListType type, final TopClassDecl topClass, final CExpr cmpFunc) {
        return AppGenUtil.mangleWithPrefix(SORTER_CLASS_KEY_PREFIX, getMD5(type.toString() +
                                                                                topClass + cmpFunc));
    }

    public String getUniqueID() {
        return uniqueID;
    }

    private SorterGen(final CListType type, final TopClassDecl topClass, final CExpr cmpFunction) {
        this.listType = type;

        // Outer class
        sorterClass = new InnerClassDecl(topClass, uniqueID = generateUniqueID(type, topClass, cmpFunction), Modifier.PUBLIC | Modifier.STATIC, SorterBase.class);
        topClass.add(sorterClass);
        
        VarDecl reverse = new VarDecl(boolean.class);
        // The constructor has one boolean parameter, which it passes straight to the SorterBase
        // constructor.
        MethodDecl ctor = new MethodDecl(sorterClass.name, Modifier.PUBLIC, (Class<?>) null, new VarDecl[] {reverse});
        ctor.add(new CallSuper(reverse));
        sorterClass.add(ctor);

        // Add in the array data
        field = new CFieldDecl(Location.NOWHERE, type, Modifier.PUBLIC);
        field.add(sorterClass);                

        if(cmpFunction != null) {
            cmpFunctionField = new CFieldDecl(Location.NOWHERE, cmpFunction.getType(), Modifier.PUBLIC);
            cmpFunctionField.add(sorterClass);
        }

        // Add in the methods
        genSwapMethod();
        genCompareMethod();
    }

    /**
     * Generates swapImpl(l, r), which exchanges two elements through a temporary variable of the
     * element type.
     */
    private void genSwapMethod() {
        VarDecl l = new VarDecl(int.class, "l");
        VarDecl r = new VarDecl(int.class, "r");
        MethodDecl res = new MethodDecl("swapImpl", Modifier.PUBLIC, void.class, new VarDecl[] {l, r});
        sorterClass.add(res);

        // Add the temporary variable
        GenerationContext resCtxt = new GenerationContext(res, sorterClass);
        CVarDecl temp = new CVarDecl(Location.NOWHERE, listType.getElementType(), resCtxt);

        CLValue lhs = listType.getElementLValue(field.select(new This()), l);
        CLValue rhs = listType.getElementLValue(field.select(new This()), r);
        temp.assignFrom(resCtxt, lhs);
        lhs.assignFrom(resCtxt, rhs);
        rhs.assignFrom(resCtxt, temp);
    }

    /**
     * Generates compareImpl(l, r). Without a comparator it uses the element type's own comparison.
     * With one, it calls the comparator on (element l, element r) and casts the result to int.
     * EvalException is declared because either path can fail at run time.
     */
    private void genCompareMethod() {
        VarDecl l = new VarDecl(int.class, "l");
        VarDecl r = new VarDecl(int.class, "r");
        MethodDecl res = new MethodDecl("compareImpl", Modifier.PUBLIC, int.class, new VarDecl[] {l, r});
        sorterClass.add(res);
        res.addThrows(EvalException.class);

        GenerationContext resCtxt = new GenerationContext(res, sorterClass);
        CValue lhs = listType.getElementValue(field.select(new This()), l);
        CValue rhs = listType.getElementValue(field.select(new This()), r);        
        Expr compareToExpr = null;
        if(cmpFunctionField == null) {
            compareToExpr = lhs.compareToExpr(rhs, resCtxt);
        } else {
            final CValue[] args = new CValue[] {lhs, rhs};
            final CFunctionCallExpr fCall = new CFunctionCallExpr(Location.NOWHERE, cmpFunctionField.selectThis(), args);
            compareToExpr = new CG.Cast(CG.Type.INT, fCall.calculate(resCtxt).toExternalExpression(resCtxt));
        }
        resCtxt.add(new Return(compareToExpr));
    }
}
