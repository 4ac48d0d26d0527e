package com.melnodor.sb.codegen;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.CG.Assert;
import com.melnodor.sb.codegen.CG.CallSuper;
import com.melnodor.sb.codegen.CG.ClassDecl;
import com.melnodor.sb.codegen.CG.CtorMethodDecl;
import com.melnodor.sb.codegen.CG.EnumRef;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.FieldDecl;
import com.melnodor.sb.codegen.CG.InnerClassDecl;
import com.melnodor.sb.codegen.CG.MethodCall;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.New;
import com.melnodor.sb.codegen.CG.Op;
import com.melnodor.sb.codegen.CG.Return;
import com.melnodor.sb.codegen.CG.Stmt;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.This;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.runtime.HeapObjectPool;
import com.melnodor.sb.runtime.ManagedObjectPool;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.Pool.Concurrent;

/**
 * Common utility class that generates allocations from an object pool for a
 * given type of object (class). This is a class used only during compilation
 * time (to suppress java object allocations in a module which uses pools in the
 * "object pool" case).
 */
public class ObjectPoolGenerator
{
    /**
     * Class that receives the generated pool inner class, the pool field and the constructor
     * assignment.
     */
    private final ClassDecl m_enclosingClass;
    private final Type m_type;
    private final FieldDecl m_poolField; // null if caching is off

    /**
     * Instantiate new ObjectPoolGenerator.
     * 
     * @param genContext
     *        context whose shutdown block deletes the pool.
     * @param enclosingClass
     *        class that is enclosing this object pool (one for each enclosing
     *        class).
     * @param enclosingObjRef
     *        The reference to the instance of the enclosing class from which
     *        the pooled items are inner-instantiated.
     * @param typeToPool
     *        class of objects being pooled.
     * @param typeToPoolIsManaged
     *        whether the pooled type is managed; selects ManagedObjectPool
     *        instead of HeapObjectPool.
     * @param uniquePoolName
     *        name of the pool class in enclosingClass - must be unique within
     *        the given enclosingClass.
     * @param poolingOn
     *        whether pooling is enabled. If it is not enabled, allocation uses
     *        new and free only clears the reference.
     * @param concurrent
     *        concurrency mode passed to the pool.
     */
    public ObjectPoolGenerator(ItemGenerationContext genContext, ClassDecl enclosingClass,
        Expr enclosingObjRef, Type typeToPool, boolean typeToPoolIsManaged, String uniquePoolName,
        boolean poolingOn, Concurrent concurrent)
    {
        m_enclosingClass = enclosingClass;
        m_type = typeToPool;
        if (poolingOn) {

            // Managed pooled types get a ManagedObjectPool superclass; all others get a
            // HeapObjectPool.
            Class<?> constructorParameter = typeToPoolIsManaged ? ManagedObjectPool.class
                : HeapObjectPool.class;
            // add an inner class in the enclosing class representing the pool
            // for
            // this given type.
            InnerClassDecl poolClass = new InnerClassDecl(m_enclosingClass, uniquePoolName, 0,
                constructorParameter);
            enclosingClass.add(poolClass);

            // add constructor for the pool
            VarDecl poolName = new VarDecl(java.lang.String.class, "name");
            VarDecl moduleDecl = new VarDecl(Module.class, "module");
            VarDecl concurrentDecl = new VarDecl(Concurrent.class, "concurrency");

            CtorMethodDecl ctor = new CtorMethodDecl(poolClass, 0, poolName, moduleDecl,
                concurrentDecl);
            poolClass.add(ctor);

            // add an call to the superclass constructor, supplying it info
            Expr typeToPoolExpr = typeToPool.toClassExpr();
            // The super call passes the pooled type's class literal along with the constructor's
            // three parameters.
            ctor.add(new CallSuper(poolName, moduleDecl, concurrentDecl, typeToPoolExpr));

            // add an implementation of newItem() that instantiates the pooled
            // type from the enclosing instance.

            MethodDecl atomAlloc = new MethodDecl("newItem", 1, m_type);
            // the partition string of the pool
            MethodCall getPartitionStringRef = new MethodCall("getPartitionString");
            // newItem() asks for a unique item path first and then builds the item as an inner
            // instance of enclosingObjRef, passing that path and the pool's partition string.
            VarDecl uniqueNameRef = new VarDecl(Type.STRING, "uniquePath", new MethodCall(
                "getUniqueItemPath"));
            atomAlloc.add(uniqueNameRef);
            // create the item from the enclosing instance with the unique path
            // and partition string.
            New createItem = new New(enclosingObjRef, m_type, uniqueNameRef, getPartitionStringRef);

            atomAlloc.add(new Return(createItem));

            poolClass.add(atomAlloc);
            // a field of the enclosing class that holds the pool instance
            m_poolField = new FieldDecl(poolClass.type, AppGenUtil.mangleUnique("pool_"
                + uniquePoolName), 0);
            // The field is final, so its only assignment is the one added to the enclosing class
            // constructor next. It is built from uniquePoolName, the enclosing instance and the
            // concurrency enum constant.
            m_poolField.setFinal();
            m_enclosingClass.add(m_poolField);

            // for the field in the class constructor that will hold the pool
            // instance, do the new operation
            m_enclosingClass.getCtorMethodDecl().add(
                m_poolField.assign(poolClass.type.New(CG.literal(uniquePoolName), new This(),
                    new EnumRef(concurrent))));

            // delete the pool on shutdown
            MethodCall closePool = new MethodCall(m_poolField.ref(), "delete");
            // Every pool created here is deleted by the context's shutdown block.
            genContext.getShutdownBlock().add(closePool);

        } else {
            // if no object pooling, this remains null, and we degrade to
            // allocating with
            // "new" and make free only clear the reference
            m_poolField = null;
        }
    }

    /**
     * Return the given object to the pool (if pooling is on) and null out the
     * expression.
     */
    public void free(StmtContainer body, Expr tuple)
    {
        free(body, new This(), tuple);
    }

    /**
     * The add to the pool must come before the null assignment. Otherwise the generated code would
     * hand null to the pool. With pooling off, only the null assignment is emitted.
     */
    public void free(StmtContainer body, Expr pool, Expr tuple)
    {
        if (m_poolField != null)
            body.add(m_poolField.ref(pool).call("add", tuple));

        // set the expression to null so dead memory isn't referenced from
        // another Object
        body.add(new Op.Assign(tuple, CG.Null));

    }

    /**
     * Generate code in the container that returns all items of a list to the
     * pool. Does nothing if pooling is off.
     * 
     * @param container
     *        block to put the statement in that will free the items in list
     * @param listExpr
     *        expression for the list of items to free.
     */
    public void freeAll(StmtContainer container, Expr listExpr)
    {
        freeAll(container, new This(), listExpr);
    }

    /**
     * Unlike free(), this does not null out listExpr.
     */
    public void freeAll(StmtContainer container, Expr instance, Expr listExpr)
    {
        if (m_poolField != null)
            container.add(m_poolField.ref(instance).call("addAll", listExpr));

    }

    /**
     * Generate a declaration for the new instance and allocate a new instance
     * of the given type from the pool.
     * 
     * @param body
     *        container to put the allocation statement into.
     * @param returnAllOnTxnComplete
     *        true to get the instance from the pool with auto delete.
     * @return expression for the declared and alloc'ed instance of our type.
     */
    public Expr alloc(StmtContainer body, boolean returnAllOnTxnComplete)
    {
        return alloc(body, new This(), returnAllOnTxnComplete);
    }

    /**
     * The allocation is always bound to a new local declaration, and that declaration is the
     * expression callers use afterwards. The pooled get result is cast to the pooled type.
     */
    public Expr alloc(StmtContainer body, Expr instance, boolean returnAllOnTxnComplete)
    {
        Expr newNode;
        if (m_poolField == null) {

            newNode = m_type.New();

        } else {

            // With returnAllOnTxnComplete set, the generated code calls getWithAutoDelete instead
            // of get.
            String getterName = returnAllOnTxnComplete ? "getWithAutoDelete" : "get";
            newNode = m_poolField.ref(instance).call(getterName).cast(m_type);
        }

        VarDecl newInstance = new VarDecl(m_type, null, newNode);
        newInstance.addTo(body);

        return newInstance;
    }

    /**
     * @return whether pooling is enabled
     */
    public boolean cacheOn()
    {
        return m_poolField != null;
    }

    /**
     * Generate an assertion that calls isNoOverlap on the pool with the given
     * expression.
     */
    public Stmt assertNoOverlap(Expr instance, Expr listOfExprs)
    {
        // Call this only when cacheOn() is true, because m_poolField is dereferenced without a
        // null check.
        MethodCall doCompatablityCheck = m_poolField.ref(instance).call("isNoOverlap", listOfExprs);
        return new Assert(doCompatablityCheck);
    }

}
