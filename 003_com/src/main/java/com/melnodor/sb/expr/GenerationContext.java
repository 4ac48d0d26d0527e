package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.ForEach;
import com.melnodor.sb.codegen.SkipForCodeGenComments;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.google.common.collect.Maps;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Provides a context for code generation. This class maintains 2 roles:
 * <ol>
 * <li>keep track of the current block into which the generated code will be
 * added,
 * <li>keeps track of the field values, in order to generate variable references
 * as necessary.
 * </ol>
 */
@SkipForCodeGenComments
public class GenerationContext
		implements CG.StmtContainer {

	private final GenerationContext parent;

	private final GenerationContext fieldsLookup;

	/**
	 * Property key for an expression referencing the runtime environment.
	 */
	public static final String RUNTIME_ENV = "RUNTIME_ENV";

	private final CG.StmtContainer block;

	private final CG.ClassDecl enclosingClass;

	private final CG.Stmt activeStatement;

	private Map<FieldKey, CValue> fields = null;

	private Map<String, Object> properties = null;

	private final CG.Expr captureManager;

	private final CG.Expr windowObj;

	private CG.Expr emittedBy;

	private CG.Expr oldest;

	private Map<HashHolder, CValue> cachedValues = null;

	private Set<AggregateExpr> incredValues;

	private boolean isParkingSpot;

	private CG.Expr moduleRef;
	
	private boolean generatingNestedTupleMethods = false;

	@SuppressWarnings("serial")
	public static class DereferenceNonExistentFieldException extends
			StreamBaseRuntimeException {

		public DereferenceNonExistentFieldException(String message) {
			super(message);
		}

	}

	/**
	 * This wraps an expression so that map keys compare by expression structure (exprHashCode and
	 * exprEquals), not by object identity. Two separately built but equal expressions therefore
	 * share one cached value.
	 */
	static class HashHolder {

		private final AggregateExpr expr;

		public HashHolder(AggregateExpr expr) {
			this.expr = expr;
		}

		@Override
		public int hashCode() {
			return expr.exprHashCode();
		}

		@Override
		public boolean equals(Object obj) {
			// The cast has no type check, so a map keyed by HashHolder must only ever be probed
			// with HashHolder keys.
			AggregateExpr o = ((HashHolder) obj).expr;
			return expr.exprEquals(o);
		}

		@Override
		public String toString() {
			return expr.getStringRep();
		}

	}

	/**
	 * Internal class used to bind a {@link TupleHandle} to a field name.
	 */
	private static final class FieldKey {

		private final TupleHandle handle;

		private final String name;

		FieldKey(TupleHandle handle, String name) {
			this.handle = handle;
			this.name = name;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (obj instanceof FieldKey) {
				FieldKey other = (FieldKey) obj;
				return handle.equals(other.handle) && name.equals(other.name);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// The hash is the sum of the handle and name hashes, and it must stay consistent with
			// equals.
			return handle.hashCode() + name.hashCode();
		}

		@Override
		public String toString() {
			return handle.toString() + '.' + name;
		}
	}

	public GenerationContext(GenerationContext parent, CG.StmtContainer block,
			CG.Stmt activeStatement, CG.ClassDecl enclosingClass,
			CG.Expr windowObj, CG.Expr captureManager) {
		this(parent, block, activeStatement, enclosingClass, windowObj, captureManager, false);
	}

	/**
	 * With inheritFieldsOnly the given context is used only to look up fields. The parent chain
	 * stays empty, so the enclosing class, window, capture manager, emitted-by, oldest window,
	 * cached values, properties, the cache setting and the module reference are not inherited. The
	 * module reference is left null until setModule is called.
	 */
	public GenerationContext(GenerationContext parent, CG.StmtContainer block,
			CG.Stmt activeStatement, CG.ClassDecl enclosingClass,
			CG.Expr windowObj, CG.Expr captureManager, boolean inheritFieldsOnly) {
		this.block = block;
		if (inheritFieldsOnly) {
			this.fieldsLookup = parent;
			this.parent = null;
		} else {
			this.fieldsLookup = null;
			this.parent = parent;
			// The module reference is copied when the context is created. Calling setModule on the
			// parent afterwards does not reach children that already exist.
			this.moduleRef = (parent != null) ? parent.getModule() : null;
		}
		this.windowObj = windowObj;
		this.enclosingClass = enclosingClass;
		this.activeStatement = activeStatement;
		this.captureManager = captureManager;
	}

	/**
	 * Creates the top-level {@code GenerationContext}.
	 * 
	 * @param block
	 *            The statement container into which generated code will be
	 *            placed.
	 * 
	 * @param enclosingClass
	 *            The class declaration in which code is being generated.
	 */

	public GenerationContext(CG.StmtContainer block, CG.ClassDecl enclosingClass) {
		this(null, block, null, enclosingClass, null, null);
	}

	/**
	 * Returns the Expr representing the reference to the current operator
	 * invoking methods in this context.
	 * 
	 * @return an Expr that is an operator method's "this" argument
	 */
	public CG.Expr getModule() {
		return this.moduleRef;
	}

	/**
	 * Sets the reference to the current operator invoking methods in this
	 * context.
	 * 
	 * @param newModule -
	 *            the expr referencing the module
	 */
	public void setModule(CG.Expr newModule) {
		this.moduleRef = newModule;
	}

	@Override
	public void add(CG.Stmt stmt) {
		block.add(stmt);
	}

	@Override
	public void insertFirst(CG.Stmt stmt) {
		this.block.insertFirst(stmt);
	}

	/**
	 * Get the enclosing class for this context
	 */
	public CG.ClassDecl getEnclosingClass() {
		if (enclosingClass != null) {
			return enclosingClass;
		}
		if (parent != null) {
			return (parent.getEnclosingClass());
		}
		return null;
	}

	/**
	 * The flag is inherited by every descendant and cannot be cleared once it is set.
	 */
	public boolean isGeneratingNestedTupleMethods() {
		if (generatingNestedTupleMethods) {
			return true;
		}
		if (parent != null) {
			return parent.isGeneratingNestedTupleMethods();
		}
		return false;
	}

	public void setGeneratingNestedTupleMethods() {
		this.generatingNestedTupleMethods = true;
	}

	/**
	 * Get the enclosing method for this context, if any
	 */
	public Optional<CG.MethodDecl> getEnclosingMethod() {
		if (block instanceof CG.MethodDecl) {
			return Optional.of((CG.MethodDecl) block);
		}
		if ((block instanceof GenerationContext)
				&& (((GenerationContext) block).block instanceof CG.MethodDecl)) {
			return Optional.of((CG.MethodDecl) ((GenerationContext) block).block);
		}
		if (parent != null) {
			return parent.getEnclosingMethod();
		}
		return Optional.empty();
	}

	/**
	 * Get the capture manager for this context
	 */
	public CG.Expr getCaptureManager() {
		if (captureManager != null) {
			return (captureManager);
		}
		if (parent != null) {
			return parent.getCaptureManager();
		}
		// Unlike getWindowObj, this never returns Java null. When no context has a capture manager
		// it returns the CG.Null expression, so callers can pass the result straight into
		// generated code.
		return CG.Null;
	}

	/**
	 * Get the window object for this context
	 */
	public CG.Expr getWindowObj() {
		if (windowObj != null) {
			return (windowObj);
		}
		if (parent != null) {
			return parent.getWindowObj();
		}
		return null;
	}

	/**
	 * Set the expression for the windows emitted by a closing window.
	 * 
	 * @param closedBy
	 */
	public void setEmittedBy(CG.Expr closedBy) {
		this.emittedBy = closedBy;
	}

	/**
	 * Get the emitted-by expression, looking up the parent contexts if it is
	 * not set here.
	 */
	public CG.Expr getEmittedBy() {
		if (emittedBy == null) {
			return (parent == null) ? null : parent.getEmittedBy();
		} else {
			return emittedBy;
		}
	}

	/**
	 * Set the expression for the oldest window.
	 * 
	 * @param oldest
	 */
	public void setOldestWindow(CG.Expr oldest) {
		this.oldest = oldest;
	}

	/**
	 * Get the oldest window expression, looking up the parent contexts if it
	 * is not set here.
	 */
	public CG.Expr getOldestWindow() {
		if (oldest == null) {
			return (parent == null) ? null : parent.getOldestWindow();
		} else {
			return oldest;
		}
	}

	/**
	 * Creates a sub context which outputs its statements to the new
	 * {@link #block}.
	 * 
	 * @param block
	 *            A new block into which we will write new statements.
	 * @return A new {@code GenerationContext} whose parent is {@code this}.
	 */
	public GenerationContext push(CG.StmtContainer block) {
		return new GenerationContext(this, block, null, null, null, null);
	}

	/**
	 * Creates a sub context with a new enclosing class.
	 * 
	 * @param classDecl
	 *            A new class declaration
	 * 
	 * @return A new {@code GenerationContext} whose parent is {@code this}.
	 */
	public GenerationContext pushClass(CG.ClassDecl classDecl) {
		// The new context keeps writing to the same block. Only the enclosing class changes.
		return new GenerationContext(this, block, null, classDecl, null, null);
	}

	/**
	 * Creates a sub context which belongs to a certain window object.
	 * 
	 * @param windowObj
	 *            the window object which contains this context's block
	 */
	public GenerationContext pushWindow(CG.Expr windowObj) {
		return new GenerationContext(this, block, null, null, windowObj, null);
	}

	/**
	 * Creates a sub context to push capture manager into.
	 * 
	 * @param captureManager
	 *            the capture manager var decl
	 */
	public GenerationContext pushCaptureManager(CG.Expr captureManager) {
		return new GenerationContext(this, block, null, null, null,
				captureManager);
	}

	/**
	 * Convenience for defining an array of fields.
	 * 
	 * @see #defineField(TupleHandle, String, CValue)
	 */
	public void defineFields(TupleHandle handle, TargetedSimpleExpr... exprs) {
		for (int i = 0; i < exprs.length; i++) {
			// Each value is calculated with this context after the earlier fields have been
			// defined. For fields a then b, b's calculation can already dereference a.
			defineField(handle, exprs[i].getName(),
					exprs[i].calculate(this));
		}
	}

	/**
	 * Convenience for defining an array of fields.
	 * 
	 * @see #defineField(TupleHandle, String, CValue)
	 */
	public void defineFields(TupleHandle handle, DataClassGen dcg,
			CG.Expr instance) {
		for (int i = 0; i < dcg.getValueCount(); i++) {
			defineField(handle, dcg.getSchema().getField(i).getName(),
					dcg.getValue(instance, i));
		}
	}

	/**
	 * Defines a new field.
	 * 
	 * @see #defineField(TupleHandle, String, CValue)
	 */
	public void defineField(TupleHandle handle, LocatedString name, CValue val) {
		defineField(handle, name.getString(), val);
	}

	/**
	 * Defines a new field. Sets up an index for this field by uniquely
	 * identifying the field with the name.
	 * 
	 * @param name
	 *            the name of the field.
	 * @param val
	 *            the assigned value.
	 */
	public void defineField(TupleHandle handle, String name, CValue val) {
		// The assertion only runs when assertions are enabled. A null handle would otherwise fail
		// later in FieldKey.hashCode.
		assert( handle != null );
		FieldKey field = new FieldKey(handle, name);
		getFields().put(field, val);
	}

	public void defineNullFields(TupleItem ti) {
		Schema s = ti.getSchema();
		int fieldCount = s.getFieldCount();
		for (int i = 0; i < fieldCount; i++) {
			Schema.Field field = s.getField(i);
			defineField(ti.getTupleHandle(), field.getName(), CUtil
					.toCType(field).createNullValue());
		}
	}

	public boolean hasField(TupleHandle handle, String name) {
		return hasField(new FieldKey(handle, name));
	}

	private boolean hasField(FieldKey key) {
		return ((fields != null) && fields.containsKey(key))
				|| ((parent != null) && parent.hasField(key))
				|| (fieldsLookup != null && fieldsLookup.hasField(key));
	}

	/**
	 * The NULL_HANDLE handle never reaches the field maps. It yields a null value of fieldType, so
	 * no fields need to be defined for it.
	 */
	public CValue dereferenceField(TupleHandle handle, String name, CType fieldType) {
		return (handle == TupleHandle.NULL_HANDLE) ? fieldType.createNullValue() : 
			dereferenceField(new FieldKey(handle, name));
	}

	/**
	 * Search order is this context, then the parent chain, then fieldsLookup. A definition here
	 * hides one with the same key further up. A key mapped to a null value counts as absent, so
	 * the search goes on upward. If no context has the key, this throws
	 * DereferenceNonExistentFieldException instead of returning null.
	 */
	private CValue dereferenceField(FieldKey key) {
		CValue value = (fields == null) ? null : fields.get(key);
		if (value != null) {
			return value;
		}
		if (parent != null) {
			return parent.dereferenceField(key);
		}
		if (fieldsLookup != null) {
			return fieldsLookup.dereferenceField(key);
		}
		throw new DereferenceNonExistentFieldException(Msg.format(
				"Attempted to dereference nonexistent field {0}.{1}",
				key.handle, key.name));
	}

	public CValue calculateWithForcedCaching(AggregateExpr expr) {
		return (calculateWithCaching(expr, true, true));
	}

	public CValue calculateWithCaching(AggregateExpr expr, boolean allowSimplify) {
		return (calculateWithCaching(expr, allowSimplify, false));
		
	}
	protected CValue getConstantValue(AggregateExpr expr) {
		return (null);
	}
	
	private boolean useCacheIfAvail = false;
	private boolean setHere = false;
	
	public void setUseCache(boolean b) {
		useCacheIfAvail = b;
		setHere = true;
	}
	/**
	 * When this context has not set the flag itself, the parent's answer is read once and stored
	 * here with setHere. Calling setUseCache on the parent after that is not seen by this context.
	 * A true set here always wins.
	 */
	public boolean useCacheIfAvailable() {
		if ( ! useCacheIfAvail && ! setHere) {
			if (parent != null) {
				useCacheIfAvail = parent.useCacheIfAvailable();
				setHere = true;
				return useCacheIfAvail;
			} 
			
			return false;
			
		} else {
			return useCacheIfAvail;
		}
	}
	
	/**
	 * A CValue is returned as-is and never cached. With useCacheIfAvailable, even a non-cacheable
	 * expression can be answered from the cache. A non-cacheable expression that is not forced is
	 * computed but not stored. Otherwise the result is stored in this context's map, so child
	 * contexts can reuse it but the parent and sibling contexts cannot.
	 */
	public CValue calculateWithCaching(AggregateExpr expr,
			boolean allowSimplify, boolean forcedCaching) {
		if (expr instanceof CValue) {
			return ((CValue) expr);
		}
		
		if (useCacheIfAvailable()) {
			CValue res = getCachedCalculation(expr);
			if ( res != null)
				return res;
		}
		
		if (! expr.isCacheable() && ! forcedCaching) {
			return (expr.calculateWithoutCaching(this, allowSimplify));
		}

		CValue res = getCachedCalculation(expr);
		if (res != null) return(res);
		
		res = (expr.calculateWithoutCaching(this, allowSimplify));
		if (cachedValues == null) {
			cachedValues = Maps.newHashMap();
		}
		cachedValues.put(new HashHolder(expr), res);
		return (res);
	}

	public void cache(AggregateExpr expr, CValue value) {
		if (cachedValues == null) {
			cachedValues = Maps.newHashMap();
		}
		HashHolder hash = new HashHolder(expr);
		cachedValues.put(hash, value);
	}

	/**
	 * The upward search stops at the first parking spot. Marks made inside a parking spot are
	 * therefore not seen by contexts above it. The set uses AggregateExpr's own equals, not the
	 * structural HashHolder comparison.
	 */
	private boolean hasBeebIncred(AggregateExpr expr) {
		return ((incredValues != null) && incredValues.contains(expr))
				|| (!isParkingSpot && (parent != null) && parent
						.hasBeebIncred(expr));
	}

	/**
	 * The mark is stored at the nearest parking spot, or at the root if the chain has none.
	 */
	private void setHasBeenIncred(AggregateExpr expr) {
		if (isParkingSpot || (parent == null)) {
			if (incredValues == null) {
				incredValues = new HashSet<>();
			}
			incredValues.add(expr);
		} else {
			parent.setHasBeenIncred(expr);
		}
	}
	

	public void setIsParkingSpot( boolean isParkingSpot) {
		this.isParkingSpot = isParkingSpot;
	}

	public boolean isParkingSpot() {
		return isParkingSpot;
	}
	
	/**
	 * Only the nearest parking spot's set is cleared. If the chain has no parking spot, nothing is
	 * cleared, and marks stored at the root stay in place.
	 */
	public void unmarkIncredNodes() {
		if (isParkingSpot ) {
			if (incredValues != null)
			incredValues.clear();
		} else {
			if (parent != null )
				parent.unmarkIncredNodes();
		}
	}

	/**
	 * The mark is recorded only after expr.incrOnce returns. If that call throws, the expression
	 * is not marked and will be incremented again on the next call.
	 */
	public void incrOnce(AggregateExpr expr) {
		if (hasBeebIncred(expr)) {
			return;
		}
		expr.incrOnce(this);
		setHasBeenIncred(expr);
	}

	/**
	 * When the COMMON_SUBEXPRESSION_ELIMINATION property is off this always returns null. Values
	 * are still stored by calculateWithCaching and cache, but they are never read back. The lookup
	 * walks parent contexts only, not fieldsLookup.
	 */
	public CValue getCachedCalculation(AggregateExpr expr) {
		if ( !CompilerProperties.getInstance().CODEGEN.COMMON_SUBEXPRESSION_ELIMINATION) {
			return null;
		}
		CValue res = Util.get(cachedValues, new HashHolder(expr));
		if ((res == null) && (parent != null)) {
			res = parent.getCachedCalculation(expr);
		}
		return (res);
	}

	/**
	 * Returns a variable which can contain the cached state of something
	 * specified by value. This has the effect of allowing the caller to utilize
	 * the context's block of the same scoping level of the new field
	 * declaration.
	 * 
	 * @param type
	 *            the type of the field
	 * @param value
	 *            the value for the field
	 */
	public CG.VarDecl addCachedState(Class type, CG.Expr value) {
		return (addCachedState(type, value, false));
	}

	/**
	 * Returns a variable which can contain the cached state of something
	 * specified by value. This has the effect of allowing the caller to utilize
	 * the context's block of the same scoping level of the new field
	 * declaration.
	 * 
	 * @param type
	 *            the type of the field
	 * @param value
	 *            the value for the field
	 * @param nullIfError
	 *            if true, the field is set to null when computing the value
	 *            fails
	 */
	public CG.VarDecl addCachedState(Class type, CG.Expr value,
			boolean nullIfError) {
		// If there is no enclosing class, the field declaration goes into the current block. When
		// nullIfError is set it cannot be final, because it is assigned in both the try and the
		// catch. If there is an enclosing class, the try/catch is moved into a uniquely named
		// create_<Type> method. The field can then stay final and be set from that method's
		// result.
		CG.FieldDecl field;
		CG.ClassDecl enclosingClass = getEnclosingClass();
		if (enclosingClass == null) {
			if (nullIfError) {
				block.add(field = new CG.FieldDecl(type, null, Modifier.PUBLIC));
				block.add(CG.wrapInTryCatch(field.assign(value),
						field.assign(CG.Null), true));
			} else {
				block.add((field = new CG.FieldDecl(type, null, Modifier.PUBLIC
						| Modifier.FINAL, value)));
			}
		} else {
			if (nullIfError) {
				CG.MethodDecl fooMethod = new CG.MethodDecl(CG.unique("create_"
						+ type.getSimpleName()), Modifier.PUBLIC
						| Modifier.FINAL, type);
				fooMethod.add(CG.wrapInTryCatch(new CG.Return(value),
						new CG.Return(CG.Null), true));
				enclosingClass.add(fooMethod);
				enclosingClass.add((field = new CG.FieldDecl(type, null,
						Modifier.PUBLIC | Modifier.FINAL,
						fooMethod.call(new CG.This()))));
			} else {
				enclosingClass.add((field = new CG.FieldDecl(type, null,
						Modifier.PUBLIC
								| Modifier.FINAL, value)));
			}
		}

		// The reference is qualified with a This of the enclosing class type, or with an untyped
		// This when there is no class.
		return (field.ref(new CG.This(
				(enclosingClass == null) ? null : enclosingClass.type)));
	}
	
	/**
	 * Tells whether the underlying statement container is empty.
	 */
	@Override
	public boolean isEmpty() {
		return this.block.isEmpty();
	}
	
	/**
	 * Returns the statements from the underlying StatementContainer in order.
	 */
	@Override
	public Collection<CG.Stmt> getStatements() {
		return this.block.getStatements();
	}

	/**
	 * Accept the visitor on the underlying StatementContainer.
	 */
	@Override
	public void accept(CG.StatementContainerVisitor v) {
		this.block.accept(v);
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		GenerationContext p = this;
		for (; p != null; p = p.parent) {
			builder.append("GenCtxt - ");
			builder.append(p.hashCode());
			builder.append(":\n");

			// Calling getFields here creates an empty field map on every context printed. The walk
			// follows the parent chain only, not fieldsLookup.
			for (Map.Entry<FieldKey, CValue> v : p.getFields().entrySet()) {
				builder.append(" "); builder.append(v.getKey());
				builder.append(" -> ");
				builder.append(v.getValue().getType().toStringExternal());
				builder.append("\n");
			}
			if (p.cachedValues != null)
				for (Map.Entry<HashHolder, CValue> v : p.cachedValues.entrySet()) {
					builder.append(" "); builder.append(v.getKey().hashCode());
					builder.append("\t"); builder.append(v.getKey());
					builder.append(" -> ");
					builder.append(v.getValue().getStringRep());
					builder.append("\n");
				}
		}
		return ((builder.toString()));
	}

	/**
	 * Append a line comment to the output.
	 * 
	 * @param c the comment to output
	 */
	@Override
	public void addComment(String c) {
		block.addComment(c);
	}

	/**
	 * Helper that creates a map for field values if there isn't one already.
	 * 
	 * @return the field map.
	 */
	private Map<FieldKey, CValue> getFields() {
		if (fields == null) {
			fields = new HashMap<>();
		}
		return (fields);
	}

	/*
	 * Statement helpers.
	 */
	/**
	 * This method adds the given 'for' loop to the container.
	 * 
	 * @param forStmt
	 *            the 'for' loop
	 * @return the generation context for the 'for' loop
	 */
	public GenerationContext startFor(CG.For forStmt) {
		// The loop is added to this block first. The child context then writes into the loop body,
		// with the loop as its active statement.
		add(forStmt);
		return new GenerationContext(this, forStmt, forStmt, null, null, null);
	}

	/**
	 * This method constructs a 'for' loop that goes from 0 to the length of the
	 * specified array.
	 * 
	 * @param array
	 *            the array to loop over
	 * @return the generation context for the 'for' loop
	 */
	public GenerationContext startFor(CG.Expr array) {
		CG.For forStmt = CG.For.fromArray(this, array);
		add(forStmt);
		return new GenerationContext(this, forStmt, forStmt, null, null, null);
	}

	/**
	 * This method constructs a 'for' loop with the specified starting and ending
	 * indexes, with the specified stepping direction. Then adds it to the container.
	 * 
	 * @param startIndex
	 *            an expr defining the value of the loop starting index
	 * @param endIndex
	 *            an expr defining the value of the loop ending index
	 * @param ascending - true if loop counts up, false if it counts down
	 * @return the generation context for the 'for' loop
	 */
	public GenerationContext startForCounter(CG.Expr startIndex,
			CG.Expr endIndex, boolean ascending) {
		CG.For forStmt = CG.For.forCounter(startIndex, endIndex, this, ascending);
		add(forStmt);
		return new GenerationContext(this, forStmt, forStmt, null, null, null);
	}

	/**
	 * This method constructs an ascending 'for' loop with the specified starting
	 * and ending indexes. Then adds it to the container.
	 * 
	 * @param startIndex
	 *            an expr defining the value of the loop starting index
	 * @param endIndex
	 *            an expr defining the value of the loop ending index
	 * @return the generation context for the 'for' loop
	 */
	public GenerationContext startForCounter(CG.Expr startIndex,
			CG.Expr endIndex) {
		return startForCounter(startIndex, endIndex, true);
	}

	/**
	 * This method constructs a 'foreach' loop with the variable set to the correct
	 * type, and adds to the container. 
	 *
	 * @param container - the container holding the elements to iterate over
	 * @param elementType - the type of those elements
	 * @return the generation context for the 'foreach' loop
	 */
	public GenerationContext startForEach(CG.Expr container,
			CG.Type elementType) {
		ForEach f = new ForEach(container, elementType);
		add(f);
		return new GenerationContext(this, f, f, null, null, null);
	}

	/**
	 * This method constructs a while loop with a Boolean test clause defined by
	 * 'condition' and adds it to the container.
	 * 
	 * @param condition
	 * @return the generation context corresponding to the while loop's block
	 */
	public GenerationContext startWhile(CG.Expr condition) {
		CG.While whileStmt = new CG.While(condition);
		add(whileStmt);
		return new GenerationContext(this, whileStmt, whileStmt, null, null,
				null);
	}

	/**
	 * This method constructs a 'cwhile' loop from a String corresponding to its
	 * conditional test. Then adds it to the Container.
	 * 
	 * @param expr
	 *            a String corresponding to its conditional test
	 * @param ctxt
	 *            the opcontext for the 'cwhile' loop
	 * @return the generation context corresponding to the while loop's block
	 */
	public GenerationContext startCWhile(String expr, ExprContext ctxt) {
		CWhile whileStmt = new CWhile(expr, ctxt);
		add(whileStmt);
		return new GenerationContext(this, whileStmt, whileStmt, null, null,
				null);
	}

	/**
	 * This method returns the array element of the for block currently in
	 * scope.
	 * 
	 * @return an expr that evaluates to the current element of the for loop
	 */
	public CG.Op.ArrayRef getForElement() {
		// This is valid only on the context returned by a startFor call. A context pushed inside
		// the loop, such as an if branch, has a different active statement.
		assert this.activeStatement instanceof CG.For;
		return ((CG.For) this.activeStatement).getElement();
	}

	/**
	 * This method returns the counter of the for block currently in
	 * scope.
	 * 
	 * @return an expr that evaluates to the counter of the for loop
	 */
	public CG.Expr getForCounter() {
		assert this.activeStatement instanceof CG.For;
		return ((CG.For) this.activeStatement).getCounter();
	}

	/**
	 * This method returns the loop variable of the for-each block currently in
	 * scope.
	 * 
	 * @return an expr that evaluates to the loop variable of the for-each loop
	 */
	public CG.Expr getForEachElement() {
		assert this.activeStatement instanceof ForEach;
		return ((ForEach) this.activeStatement).getVariable();
	}

	/**
	 * Ends a for block
	 * 
	 * @return the parent context
	 */
	public GenerationContext endFor() {
		assert this.activeStatement instanceof CG.For;
		// This only returns the parent context. The loop statement was already added to the block
		// by startFor.
		return this.parent;
	}

	/**
	 * Ends a for-each block
	 * 
	 * @return the parent context
	 */
	public GenerationContext endForEach() {
		assert this.activeStatement instanceof ForEach;
		return this.parent;
	}

	/**
	 * Ends a while block
	 * 
	 * @return the parent context
	 */
	public GenerationContext endWhile() {
		assert this.activeStatement instanceof CG.While;
		return this.parent;
	}

	/**
	 * Ends a cwhile block
	 * 
	 * @return the parent context
	 */
	public GenerationContext endCWhile() {
		assert this.activeStatement instanceof CWhile;
		return this.parent;
	}

	/**
	 * Constructs a variable declaration and adds it to the container.
	 */
	public CG.VarDecl addVariable(Class<?> variableClass, String name,
			CG.Expr value) {
		CG.VarDecl var = new CG.VarDecl(variableClass, name, value);
		add(var);
		return var;
	}

	/**
	 * Constructs a variable declaration and adds it to the container.
	 */
	public CG.VarDecl addVariable(CG.Type variableType, String name,
			CG.Expr value) {
		CG.VarDecl var = new CG.VarDecl(variableType, name, value);
		add(var);
		return var;
	}

	/**
	 * This method starts an 'if' statement and adds the 'if' to the container.
	 * The Block to which the conditional test is added is returned
	 * as the new scope to push generated statements into
	 * 
	 * @param condition
	 *            an expr defining the Boolean check to be used
	 * @return the generation context corresponding to the 'if' block
	 */
	public GenerationContext startIf(CG.Expr condition) {
		CG.If ifStmt = new CG.If();
		add(ifStmt);
		return new GenerationContext(this, ifStmt.addCondition(condition),
				ifStmt, null, null, null);
	}

	/**
	 * This method adds an 'else if' condition to the active 'if' statement.
	 * The Block to which the conditional test is added is returned
	 * as the new scope to push generated statements into.
	 * 
	 * @param condition
	 *            an expr defining the Boolean check to be used
	 * @return the generation context corresponding to the 'else if' block
	 */
	public GenerationContext addElseIf(CG.Expr condition) {
		// The new context takes this context's parent, not this context. Branches are therefore
		// siblings: fields and cached values defined in one branch are not visible in another.
		// endIf on any branch context returns the context that called startIf.
		assert (this.activeStatement instanceof CG.If);
		return new GenerationContext(this.parent,
				((CG.If) this.activeStatement).addCondition(condition),
				this.activeStatement,
				null, null, null);
	}

	/**
	 * This method adds an 'else' clause to the active 'if' statement.
	 * 
	 * The else Block is returned as the new scope to push generated
	 * statements into.
	 * 
	 * @return the generation context corresponding to the 'else' block
	 */
	public GenerationContext addElse() {
		assert (this.activeStatement instanceof CG.If);
		return new GenerationContext(this.parent,
				((CG.If) this.activeStatement).elseBlock,
				this.activeStatement,
				null, null, null);
	}

	/**
	 * Ends an 'if' block
	 * 
	 * @return the parent context
	 */
	public GenerationContext endIf() {
		assert (this.activeStatement instanceof CG.If);
		return this.parent;
	}

	/**
	 * This method starts a try block and adds the 'try' to the container.
	 * 
	 * @return the generation context corresponding to the 'try' block
	 */
	public GenerationContext startTry() {
		CG.Try tryStmt = new CG.Try();
		add(tryStmt);
		return new GenerationContext(this, tryStmt.block, tryStmt, null,
				null, null);
	}
	
	public GenerationContext startLockSync(CG.Expr obj) {
		CG.LockSynchronized lockSync = new CG.LockSynchronized(obj);
		add(lockSync);
		return new GenerationContext(this, lockSync, lockSync, null,
				null, null);
	}

	/** 
	 * End the lock synchronized block and return the parent context
	 */
	public GenerationContext endLockSync() {
		assert (this.activeStatement instanceof CG.LockSynchronized);
		return this.parent;
	}

	/**
	 * This method adds a catch block for the given exception to the try block.
	 * The Block to which the catch code is added is returned
	 * as the new scope to push generated statements into
	 * 
	 * @param exception
	 *            a VarDecl defining the exception in question
	 * @return the generation context corresponding to the catch block
	 */
	public GenerationContext addCatch(CG.VarDecl exception) {
		// As with addElseIf, the catch context is a sibling of the try body. Nothing defined in
		// the try body is visible inside the catch.
		assert (this.activeStatement instanceof CG.Try);
		return new GenerationContext(this.parent,
				((CG.Try) this.activeStatement).addCatch(exception),
				this.activeStatement, null, null, null);
	}

	/**
	 * include a finally block in the try.
	 * The Block to which the finally code is added is returned
	 * as the new scope to push generated statements into
	 * 
	 * @return the generation context corresponding to the finally block
	 */
	public GenerationContext addFinally() {
		assert (this.activeStatement instanceof CG.Try);
		return new GenerationContext(this.parent,
				((CG.Try) this.activeStatement).getFinallyBlock(),
				this.activeStatement, null, null, null);
	}

	/**
	 * This method accepts a list of expressions and promotes exceptions of
	 * type 'from' raised by those expressions to type 'to'.
	 * 
	 * @param from
	 *            the original exception type that is being promoted.
	 * @param to
	 *            the exception type it is promoted to.
	 * @param exprs
	 *            the exprs whose exceptions are promoted
	 */
	public void promoteException(Class<? extends Throwable> from,
			Class<? extends Throwable> to, CG.Expr... exprs) {
		// The active statement must be the try itself, as on the context returned by startTry or
		// addCatch.
		assert (this.activeStatement instanceof CG.Try);
		((CG.Try) this.activeStatement).promoteException(from, to, exprs);
	}

	/**
	 * Ends a try block
	 * 
	 * @return the parent context
	 */
	public GenerationContext endTry() {
		assert (this.activeStatement instanceof CG.Try);
		return this.parent;
	}

	/**
	 * A null stored value counts as unset, so setProperty(key, null) does not hide the parent's
	 * value.
	 */
	public Object getProperty(String key) {
		Object ret = (properties == null) ? null : properties.get(key);
		if (ret != null) {
			return ret;
		}
		if (parent != null) {
			return parent.getProperty(key);
		}
		return null;
	}

	public void setProperty(String key, Object value) {
		if (properties == null) {
			properties = new HashMap<>();
		}
		properties.put(key, value);
	}

	/**
	 * Returns an expr that references the runtime environment. Either it returns
	 * the expr set as the RUNTIME_ENV property, or a method call to getEnv()
	 * on the module reference.
	 */
	public CG.Expr getRuntimeEnv() {
		// The RUNTIME_ENV property, set here or on any parent, takes precedence over calling
		// getEnv on the module.
		if (getProperty(RUNTIME_ENV) != null) {
			return (CG.Expr) getProperty(RUNTIME_ENV);
		}
		return new CG.MethodCall(getModule(), "getEnv");
	}

	public CG.Expr getNowExpr() {
		return new CG.MethodCall(getModule(), "getTimeServiceTargetTimeAsTimestampLong");
	}

	public CG.Expr getTimeService() {
		return new CG.MethodCall(getModule(), "getTimeService");
	}

	@Override
	public void refactorStatement(
			com.melnodor.sb.codegen.RefactorContext context,
			CG.Type fnCastType, CG.Expr fnInstance, boolean hasFilterResult) {
		// The refactor context is passed on to the block.
		block.refactorStatement(context, fnCastType, fnInstance, hasFilterResult);
	}
}
