package com.melnodor.sb.codegen;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;

/**
 * Tool to assist in performing code generation through JANINO's AST classes.
 * Statements and expressions are kept separate so that they can be refactored
 * before being converted into the corresponding JANINO AST.
 */
public final class CG {
	public static final Expr Null;
	static final Map<Type, Expr> m;
	public static class CtorMethodDecl extends MethodDecl {
		public CtorMethodDecl(ClassDecl classDecl, int modifier,
				VarDecl... arguments) {
			// A null return type and the class's simple name as the method name make this a
			// constructor. refactor() skips it.
			super(classDecl.type.getLastComponent(), modifier, (Type) null, false, arguments);
		}
	}

	/**
	 * The <code>null</code> literal.
	 */
	public static final class Null extends Expr {
		public Null() {
			super(Type.NULL);
		}

		/**
		 * The null literal is never wrapped in a cast, since it already converts to any reference
		 * type.
		 */
		@Override
		protected Expr toType(Type type) {
			return this;
		}

		@Override
		public String toString() {
			return "null";
		}

		@Override
		public Java.Rvalue createRValue(OptimizationContext opCtxt) {
			return new Java.NullLiteral(location, "null");
		}

		@Override
		public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
		}
	}

	/**
	 * Implemented by expressions that can be the target of an assignment.
	 */
	public interface Assignable {
		Stmt assign(Expr value);
	}

	/**
	 * An element that can be added to a class declaration.
	 */
	public interface ClassPart {
		public void addToDeclaration(Java.AbstractTypeDeclaration decl,
				OptimizationContext opCtxt) throws CompileException;
	}

	/**
	 * Our abstraction of a class declaration; its parts are kept in the order
	 * they were added.
	 */
	public static abstract class ClassDecl implements Annotateable {
		/**
		 * A part that adds nothing to the declaration, used to hold a slot.
		 */
		private static ClassPart PLACEHOLDER = new ClassPart() {
			public void addToDeclaration(Java.AbstractTypeDeclaration decl,
					OptimizationContext optCtxt) throws CompileException {
			}
		};
		/**
		 * The location is captured when the class declaration is created. addComment() has an
		 * effect only when it is a StackFrameLocations.
		 */
		protected final Location location = JaninoUtil.getLocation();
		protected final int modifiers;
		public final Type superclass;
		public final Type type;
		protected final Set<Type> interfaces = new HashSet<>(2);
		private final List<ClassPart> elements = new ArrayList<>(6);
		private final Map<String, Object> properties = new HashMap<>(2);
		private final boolean isStatic;
		public ClassDecl(Type type, int modifiers) {
			// No superclass means Object, at nesting depth 0.
			this(type, modifiers, null, 0);
		}
		public ClassDecl(Type type, int modifiers, Type superclass, int nestingDepth) {
			this.type = type;
			this.modifiers = modifiers;
			this.isStatic = Modifier.isStatic(modifiers);
			this.superclass = (superclass != null) ? superclass : Type.OBJECT;
			this.nestingDepth = nestingDepth;
			// slots for the instance and outer reference fields, filled in by
			// refactor() when needed
			elements.add(PLACEHOLDER);
			// Slots 0 and 1 are reserved here so that refactor() can replace them by index.
			// Nothing may be inserted ahead of them, or refactor() would overwrite a real part,
			// which its asserts catch only when assertions are enabled.
			elements.add(PLACEHOLDER);
		}
		void refactor(LinkedList<TopClassDecl> newClassDecls, RefactorContext.CurrentLocation curLoc) {
			// Refactoring must be enabled in the compiler properties. This is checked only when
			// assertions are enabled.
			assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING: toString();
			Msg.debug("Refactoring class " + getName() + ((getDescription() == null) ? "" : (" | " + getDescription())));
			// This loops over a snapshot, so parts added to elements while methods are refactored
			// are not visited in this pass and do not disturb the iteration.
			List<ClassPart> before = new ArrayList<>(elements);
			boolean hasRefactored = false;
			for (ClassPart cp : before) {
				// Constructors are not refactored, and a refactored inner class does not set
				// hasRefactored for this class.
				if ((cp instanceof MethodDecl) && !(cp instanceof CtorMethodDecl)) {
					MethodDecl m = (MethodDecl) cp;
					RefactorContext ctxt = new RefactorContext(newClassDecls, curLoc, this, m.modifiers, this);
					m.refactor(ctxt);
					hasRefactored |= ctxt.hasRefactored();
				} else if (cp instanceof CMethodDecl) {
					MethodDecl m = ((CMethodDecl) cp).getMethod();
					RefactorContext ctxt = new RefactorContext(newClassDecls, curLoc, this, m.modifiers, this);
					m.refactor(ctxt);
					hasRefactored |= ctxt.hasRefactored();
				} else if (cp instanceof ClassDecl) {
					ClassDecl innerClazz = (ClassDecl)cp;
					Msg.debug("Refactoring inner class " + innerClazz.toString() + ((description == null)? "" : (" | " + description)));
					((ClassDecl) cp).refactor(newClassDecls, curLoc);
				}
			}
			// The instance field goes in slot 0 only when at least one method was refactored. Slot
			// 1 gets an outer reference that points at the enclosing instance for a non-static
			// inner class, or back at this class for a top class. A static inner class leaves slot
			// 1 as the placeholder, which emits nothing.
			if (hasRefactored) {
				ClassPart old = elements.set(0,
						new FieldDecl(type, RefactorContext.getInstanceVarName(),
								Modifier.PUBLIC, new This()));
				// A second refactor() that refactors anything trips this assert, because slot 0 is
				// no longer the placeholder.
				assert old == PLACEHOLDER : "expected PLACEHOLDER but got " + old;
				if (!isStatic && this instanceof InnerClassDecl) {
					old = elements
							.set(1, new FieldDecl(((InnerClassDecl) this).outer.type,
									RefactorContext.getOuterVarName(), Modifier.PUBLIC,
									new This(((InnerClassDecl) this).outer.type)));
					assert old == PLACEHOLDER : "expected PLACEHOLDER but got " + old;
				} else if (this instanceof TopClassDecl) {
					old = elements.set(1,
							new FieldDecl(type, RefactorContext.getOuterVarName(), Modifier.PUBLIC, new This()));
					assert old == PLACEHOLDER : "expected PLACEHOLDER but got " + old;
				}
			}
		}
		public final String getName() {
			return type.getName();
		}
		public String getDescription() {
			return description;
		}
		public boolean hasField(String fieldName) {
			for (ClassPart p : elements) {
				// Objects.equals lets hasField(null) match a field declared without a name.
				if (p instanceof FieldDecl && Objects.equals(((FieldDecl) p).getNameIfDefined(), fieldName)) {
					return true;
				}
			}
			return false;
		}
		
		public boolean hasMethod(String methodName) {
			for (ClassPart p : elements) {
				// Matches by name only, so any overload counts. Constructors count under the
				// class's simple name.
				if (p instanceof MethodDecl && Objects.equals(((MethodDecl) p).name, methodName)) {
					return true;
				}
			}
			return false;
		}
		/**
		 * Any object is allowed; clients must cast to proper type.
		 * 
		 * @param key key associated with property
		 * @return value associated with key
		 */
		public Object getProperty(final String key) {
			return this.properties.get(key);
		}
		public void setProperty(final String key, final Object value) {
			this.properties.put(key, value);
		}
		public boolean containsProperty(final String key) {
			return this.properties.containsKey(key);
		}
		public void addAll(final List<? extends ClassPart> parts) {
			for (final ClassPart p : parts) {
				add(p);
			}
		}
		/**
		 * Adds a method declaration that must belong to this class.
		 * 
		 * @param part
		 */
		public void add(final CMethodDecl part) {
			assert part.getEnclosingClass() == this;
			add((ClassPart)part);
		}
		public final void add(final ClassPart part) {
			assert part!= null;
			// fields in interfaces must be static and final
			if (isInterface() && part instanceof FieldDecl) {
				final FieldDecl p = (FieldDecl) part;
				// Interface fields are rejected unless they are both static and final. The check
				// reads the modifiers directly, not isFinal().
				if (!p.isStatic() || ((p.modifiers & Modifier.FINAL) == 0)) {
					throw new RuntimeException(MessageFormat.format("Non-constants like {0} are not allowed in interfaces like {1}",p.getNameIfDefined(), type.name));
				}
			}
			if (part instanceof CtorMethodDecl) {
				// If several constructors are added, the last one is the one recorded.
				ctorMethodDecl = (CtorMethodDecl) part;
			}
			// Duplicates are detected with equals, and only when assertions are enabled.
			assert !elements.contains(part) : "item "  + part + " already added to class " + type;
			elements.add(part);
		}
		public void add(final ClassPart[] parts) {
			for (final ClassPart part : parts) {
				add(part);
			}
		}
		public ClassDecl addImplements(final Class<?> type) {
			interfaces.add(Type.forClass(type));
			return this;
		}
		public ClassDecl addImplements(final Type type) {
			interfaces.add(type);
			return this;
		}
		public boolean isInterface() {
			return Modifier.isInterface(modifiers);
		}

		/**
		 * Returns the top class of the hierarchy that this class belongs to.
		 */
		public abstract TopClassDecl getTopClassDecl();
		protected Java.AbstractTypeDeclaration createTypeDeclaration(
				OptimizationContext opCtxt) throws CompileException {
			final Java.AbstractTypeDeclaration res = createTypeDeclarationImpl(opCtxt);
			// Parts are emitted in insertion order. The placeholders contribute nothing.
			for (final ClassPart cp : elements) {
				cp.addToDeclaration(res, opCtxt);
			}
			return res;
		}

		protected abstract Java.AbstractTypeDeclaration createTypeDeclarationImpl(
				OptimizationContext opCtxt) throws CompileException;
		/**
		 * Optional descriptive text about this class.
		 */
		private String description = null;

		/**
		 * Adds a description to this class.
		 *
		 * @param desc
		 *          String describing this class.
		 */
		public void setDescription(String desc) {
			description = desc;
		}

		/**
		 * Adds a comment to the stack frame location of this class, if it has one.
		 * 
		 * @param comment
		 */
		public void addComment(String comment) {
			if (location instanceof JaninoUtil.StackFrameLocations) {
				final JaninoUtil.StackFrameLocations loc = (JaninoUtil.StackFrameLocations) location;
				loc.addComment(comment);
			}
		}
		protected final int nestingDepth;
		public static final int NOMINAL_MAX_CLASS_NESTING = 4;
		public MethodDecl addSuperConstructorCall() {
			Class<?> superClass;
			try {
				superClass = superclass.toClass();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("Can't create a superconstructor because superclass doesn't exist");
			}
			Constructor<?>[] constructors = superClass.getConstructors();
			// getConstructors() returns only public constructors. Zero public constructors or
			// several of them both end up here.
			if (constructors.length != 1) {
				throw new IllegalArgumentException("Can't create a superconstructor because there is more than one super class constructor");
			}
			Constructor<?> c = constructors[0];
			Class<?>[] types = c.getParameterTypes();
			// Reflection lists the enclosing instance as the first constructor parameter of a
			// non-static member class, so that parameter is dropped. For example, a constructor
			// (Outer, int) yields a single int argument.
			int startIndex = (superClass.isMemberClass() && (superClass.getModifiers() & Modifier.STATIC) == 0) ? 1 : 0;
			VarDecl[] args = new VarDecl[types.length -  startIndex];
			for (int i = startIndex; i < types.length; i++) {
				args[i - startIndex] = new VarDecl(types[i]);
			}
			// The name is the class's simple name and the return type is null, which makes this a
			// constructor. It is a plain MethodDecl, not a CtorMethodDecl, so getCtorMethodDecl()
			// does not return it and refactor() treats it like an ordinary method.
			MethodDecl constructor = new MethodDecl(this.type.getLastComponent(), Modifier.PUBLIC, (Type)null, false, args);
			for (Class<?> exType : c.getExceptionTypes()) {
				constructor.addThrows(exType);
			}
			add(constructor);
			// The same VarDecls serve as both the constructor parameters and the super(...)
			// arguments, passing each value straight through.
			constructor.add(new CallSuper(args));
			return constructor;
		}
		private CtorMethodDecl ctorMethodDecl;
		private static final String _METHOD_PROPERTY_PREFIX = "_method";
		/**
		 * Methods are registered in the same properties map under "_method" plus the name.
		 * Registering the same name again replaces the earlier entry.
		 */
		public void addAndRegisterMethod(MethodDecl method) {
			add(method);
			setProperty(_METHOD_PROPERTY_PREFIX + method.name, method);
		}
		public void addAndRegisterMethod(String forceName, MethodDecl method) {
			add(method);
			setProperty(_METHOD_PROPERTY_PREFIX + forceName, method);
		}
		/**
		 * Returns null when nothing is registered under that name.
		 */
		public MethodDecl getRegisteredMethod(String methodName) {
			return (MethodDecl) getProperty(_METHOD_PROPERTY_PREFIX + methodName);
		}
		
		public CtorMethodDecl getCtorMethodDecl() {
			return ctorMethodDecl;
		}
		private final List<Type> annos = new LinkedList<Type>();
		@Override
		public void addAnnotation(Class<? extends Annotation> clazz) {
			annos.add(Type.forClass(clazz));
		}
		public List<Type> getAnnotations() {
			return annos;
		}
	}

	public static class Comment extends Stmt {
		@Override
		public String toString() {
			return "EMPTY_STATEMENT";
		}

		private Comment() {
		}

		public Comment(String c) {
			// The comment is attached to this statement, which itself emits only an empty
			// statement.
			addComment(c);
		}

		@Override
		public Java.BlockStatement createBlockStatement(
				OptimizationContext opCtxt) {
			return new Java.EmptyStatement(location);
		}

		@Override
		public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
			refactored();
		}
	}

	public abstract static class Expr extends Stmt {
		public static final Expr[] EMPTY_EXPR_ARRAY = new Expr[0];
		protected Expr() {
			this((Type) null);
		}

		protected Expr(Class<?> clazz) {
			this(Type.forClass(clazz));
		}

		protected Expr(Type type) {
			this.type = type;
		}

		@Override
		public String toString() {
			return "CG.Expr " + (type == null ? "<unknown-type>" : type);
		}

		/**
		 * Creates a method call to execute on the given object reference.
		 * 
		 * @param methodName
		 *          Name of the method to call.
		 * @param parameters
		 *          List of parameters for the method.
		 */
		public MethodCall call(String methodName, Expr... parameters) {
			return new MethodCall(this, methodName, parameters);
		}
		public Op.ArrayRef arrayElement(Expr index) {
			return new Op.ArrayRef(this, index);
		}
		/**
		 * Creates a new reference to the field.
		 * 
		 * @param fieldName
		 *          Name of field we are accessing.
		 */
		public FieldRef field(String fieldName) {
			return new FieldRef(this, fieldName);
		}
		protected Expr greaterThan(Expr expr) {
			return new Op.GT(this, expr);
		}
		protected Expr greaterThanOrEqual(Expr expr) {
			return new Op.GTE(this, expr);
		}
		protected Expr lessThan(Expr expr) {
			return new Op.LT(this, expr);
		}
		protected Expr lessThanOrEqual(Expr expr) {
			return new Op.LTE(this, expr);
		}
		protected Expr preIncr() {
			return new Op.PreIncr(this);
		}
		protected Expr preDecr() {
			return new Op.PreDecr(this);
		}
		protected Expr negate() {
			return new Op.Not(this);
		}
		protected Expr toType(Type type) {
			return new Cast(type, this);
		}
		public Expr removeParenthesis() {
			return this;
		}

		public Expr isNotNull() {
			return new Op.NotEqual(this, CG.Null);
		}
		public Expr isNull() {
			return isEqualTo(CG.Null);
		}
		protected Expr isEqualTo(Expr right) {
			return new Op.Equal(this, right);
		}
		/**
		 * Converts this expression into the equivalent object type expression. If
		 * its type is primitive then the expression is wrapped, otherwise this
		 * expression is returned.
		 */
		public Expr toObject() {
			// A primitive expression is wrapped in a New of its object type, for example to pass
			// it where an Object is expected.
			if (getType()!=null && getType().isPrimitive()) {
				return new New((getType().getObjectType()), this);
			} else {
				return this;
			}
		}

		public Type getType() {
			return type;
		}

		public static Type[] getTypes(Expr[] exprs) {
			int exprsLen;
			if ((exprsLen=exprs.length)==0) {
				// Empty input returns the shared Type.NO_TYPES. An element is null when its
				// expression's type is unknown.
				return Type.NO_TYPES;
			} else {
				final Type[] types = new Type[exprsLen];
				for(int i=0; i<exprsLen; ++i) {
					types[i] = exprs[i].getType();
				}
				return types;
			}
		}
		/**
		 * Casts this expression to the given type, unless it already has that
		 * type.
		 *
		 * @param cgType
		 *          Type we need to cast to.
		 */
		public Expr cast(Type cgType) {
			// Types are compared by identity, so an equal but distinct Type instance still
			// produces a cast.
			if (getType() == cgType) {
				return this;
			} else {
				return new Cast(cgType, this);
			}
		}
		/**
		 * This overload always casts.
		 */
		public Expr cast(Class clazz) {
			return new Cast(clazz, this);
		}
		/**
		 * @param newFirst new argument prepended to args
		 * @param args existing array of arguments to copy into new array
		 * @return new array of length +1 with newFirst first then args
		 */
		static Expr[] prepend(Expr newFirst, Expr[] args) {
			// For example, prepend(a, [b, c]) returns [a, b, c].
			Expr[] result = new Expr[args.length + 1];
			result[0] = newFirst;
			System.arraycopy(args, 0, result, 1, args.length);
			return result;
		}
		private final Type type;
		public abstract Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException;
		/**
		 * Defaults to the rvalue of this expression.
		 */
		public Java.ArrayInitializerOrRvalue createArrayInitializerOrRvalue(
				OptimizationContext opCtxt) throws CompileException {
			return createRValue(opCtxt);
		}
		/**
		 * Only assignable expressions override this. Any other expression used as a target fails
		 * when the AST is built.
		 */
		public Java.Lvalue createLValue(OptimizationContext opCtxt) throws CompileException {
			throw new RuntimeException(Msg.format("Illegal LValue: {0}", getClass()));
		}
		@Override
		public Java.BlockStatement createBlockStatement(
				OptimizationContext opCtxt) throws CompileException {
			// An expression used as a statement is emitted as an expression statement.
			return new Java.ExpressionStatement(createRValue(opCtxt));
		}
		public abstract void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic);
	}
	public static class FieldDecl extends VarDecl implements ClassPart, Assignable, Annotateable {
		public static final FieldDecl[] EMPTY_FIELD_DECL_ARRAY = new FieldDecl[0];
		private int modifiers;
		public FieldDecl(Class<?> clazz, String name, int modifier) {
			this(clazz, name, modifier, null);
		}
		public FieldDecl(Class<?> clazz, String name, int modifier, Expr value) {
			this(Type.forClass(clazz), name, modifier, value);
		}
		public FieldDecl(Type type, String name, int modifier) {
			this(type, name, modifier, null);
		}
		public FieldDecl(Type type, String name, int modifier, Expr value) {
			super(type, name, value);
			// A null name is permitted. A name must be a valid identifier without ':', and this is
			// checked only when assertions are enabled.
			assert name == null || (Util.isValidIdentifier(name) && !name.contains(":")) : MessageFormat.format("\"{0}\" is not a valid field", name);
			this.modifiers = modifier;
		}
		@Override
		public FieldDecl copyDeclaration() {
			// Only the type, name and modifiers are copied. The initial value and the annotations
			// are not.
			return new FieldDecl(getType(), getNameIfDefined(), modifiers);
		}
		public Stmt assign(final Expr object, final Expr expr) {
			assert object != null;
			return new Stmt() {
				@Override
				public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
					// The statement marks itself refactored before descending. Subexpressions
					// already refactored elsewhere are skipped, so shared nodes are processed
					// once.
					refactored();
					if (!object.isRefactored()) {
						object.refactorStatement(context, type, ins, isStatic);
					}
					if (!expr.isRefactored()) {
						expr.refactorStatement(context, type, ins, isStatic);
					}
				}
				@Override
				public Java.BlockStatement createBlockStatement(
						OptimizationContext opCtxt) throws CompileException {
					return new Java.ExpressionStatement(
							new Java.Assignment(location, createLValue(object, opCtxt), "=",
									expr.createRValue(opCtxt)));
				}
			};
		}
		public Stmt assign(final Type staticClass, final Expr expr) {
			return new Stmt() {
				@Override
				public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
					refactored();
					if (!expr.isRefactored()) {
						expr.refactorStatement(context, type, ins, isStatic);
					}
				}
				@Override
				public Java.BlockStatement createBlockStatement(
						OptimizationContext opCtxt) throws CompileException {
					return new Java.ExpressionStatement(
							new Java.Assignment(location, createLValue(staticClass, opCtxt),
									"=", expr.createRValue(opCtxt)));
				}
			};
		}
		@Override
		public Java.Lvalue createLValue(OptimizationContext opCtxt) throws CompileException {
			// When refactoring has set a redirected instance, the field is reached through it
			// rather than by its bare name.
			if (getRedirectedInstance() != null) {
				return createLValue(getRedirectedInstance(), opCtxt);
			} else {
				return new Java.AmbiguousName(location, new String[] { getNameIfDefined() });
			}
		}
		public Java.Lvalue createLValue(Expr object, OptimizationContext opCtxt) throws CompileException {
			return new Java.FieldAccessExpression(location, object.createRValue(opCtxt), getNameIfDefined());
		}
		public Java.Lvalue createLValue(Type type, OptimizationContext opCtxt) throws CompileException {
			return new Java.FieldAccessExpression(location, type.getFullyQualifiedTypeName(opCtxt), getNameIfDefined());
		}
		public VarDecl ref(final Expr object) {
			assert object != null: "ref object is null";
			// With assertions disabled, a null object still fails here instead of producing a
			// broken field access.
			if (object==null) {
				throw new UnsupportedOperationException("obj is null");
			} else {
				// The returned expression reads and writes object.name. The name comes from the
				// enclosing FieldDecl.
				return new VarDecl(type) {
					@Override
					public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
						return createLValue(opCtxt);
					}
					@Override
					public void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic) {
						refactored();
						if (!object.isRefactored()) {
							object.refactorStatement(context, type, ins, isStatic);
						}
					}
					@Override
					public Java.Lvalue createLValue(OptimizationContext opCtxt) throws CompileException {
						return new Java.FieldAccessExpression(location, object.createRValue(opCtxt), FieldDecl.this.getNameIfDefined());
					}
				};
			}
		}
		boolean isStatic() {
			return Modifier.isStatic(modifiers);
		}
		@Override
		public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt) throws CompileException {
			assert decl instanceof Java.AbstractClassDeclaration;
			final Java.AbstractClassDeclaration cdecl = (Java.AbstractClassDeclaration) decl;
			// isFinal() can be true from the VarDecl side even when modifiers lacks FINAL, so
			// FINAL is added here in that case.
			final Java.FieldDeclaration field = new Java.FieldDeclaration(location, null, JaninoUtil.convertModifiersAndAnotations(isFinal() ? (modifiers | Modifier.FINAL) : modifiers, annos, opCtxt, location),
					JaninoUtil.convertType(type, opCtxt),
					new Java.VariableDeclarator[] { super
							.getVariableDeclarator(opCtxt) });
			cdecl.addFieldDeclaration(field);
		}
		public Op.ArrayRef arrayElement(Expr object, Expr index) {
			assert object != null;
			return new Op.ArrayRef(ref(object), index);
		}

		@Override
		public boolean isFinal() {
			return super.isFinal() || Modifier.isFinal(modifiers);
		}
		private final List<Type> annos = new LinkedList<Type>();
		@Override
		public void addAnnotation(Class<? extends Annotation> clazz) {
			annos.add(Type.forClass(clazz));
		}
		public List<Type> getAnnotations() {
			return annos;
		}
	}
	public static class FieldRef extends Expr implements Assignable {
		public FieldRef(String fieldName) {
			this((Expr) null, fieldName);
		}
		public FieldRef(Type type, String fieldName) {
			this.staticallyContainingType = type;
			this.fieldName = fieldName;
		}
		/**
		 * Creates a reference to the named field of the given object; a null
		 * object is bound to the reference given during refactoring.
		 */
		public FieldRef(Expr object, String fieldName) {
			this.expr = object;
			this.fieldName = fieldName;
		}
		public Expr getObject() {
			return expr;
		}
		public String getName() {
			return fieldName;
		}
		@Override
		public void refactorStatement(RefactorContext context, Type type, Expr reference, boolean isStatic) {
			refactored();
			// An unqualified reference is bound to the reference supplied by refactoring. If there
			// is no object and no reference, expr is null here.
			if (expr == null && reference != null) {
				// bind an unqualified field to the given reference
				expr = reference;
			} else {
				expr.refactorStatement(context, type, reference, isStatic);
			}
		}
		@Override
		public Stmt assign(final Expr value) {
			return new Stmt(){
				@Override
				public void refactorStatement(RefactorContext context, Type type, Expr reference, boolean isStatic) {
					refactored();
					if (expr == null && reference != null) {
						expr = reference;
					} else if (!expr.isRefactored()) {
						expr.refactorStatement(context, type, reference, isStatic);
					}
					if (!value.isRefactored()) {
						value.refactorStatement(context, type, reference, isStatic);
					}
				}
				@Override
				public Java.BlockStatement createBlockStatement(
						OptimizationContext opCtxt) throws CompileException {
					return new Java.ExpressionStatement(new Java.Assignment(location, createLValue(opCtxt), "=", value.createRValue(opCtxt)));
				}
			};
		}
		@Override
		public Java.Rvalue createRValue(OptimizationContext opCtxt) throws CompileException {
			return createLValue(opCtxt);
		}
		@Override
		public Java.Lvalue createLValue(OptimizationContext opCtxt) throws CompileException {
			final Java.Lvalue lValue;
			// A static containing type takes precedence over expr. A bare name is emitted only
			// when both are absent, and Janino resolves it.
			if (expr == null && this.staticallyContainingType == null) {
				lValue = new Java.AmbiguousName(location, new String[] { fieldName });
			} else if (this.staticallyContainingType == null){
				lValue = new Java.FieldAccessExpression(location, expr.createRValue(opCtxt), fieldName);
			} else {
				lValue = new Java.FieldAccessExpression(location, staticallyContainingType.getFullyQualifiedTypeName(opCtxt), fieldName);
			}
			return lValue;
		}
		@Override
		public Op.ArrayRef arrayElement(Expr index) {
			return new Op.ArrayRef(this, index);
		}
		private Expr expr;
		private Type staticallyContainingType;
		private final String fieldName;
	}
	public static final class CallSuper extends CallConstructor {
		public CallSuper(Expr... args) {
			super(args);
		}

		@Override
		public Java.ConstructorInvocation createBlockStatement(
				OptimizationContext opCtxt) throws CompileException {
			// This emits an unqualified super(...) call with the converted arguments.
			return new Java.SuperConstructorInvocation(location, null,
					JaninoUtil.convertToRvalues(args, opCtxt));
		}
	}
	/**
	 * Annotations are kept as types in the order they were added.
	 */
	private interface Annotateable {
		public void addAnnotation(Class<? extends Annotation> clazz);
		public List<Type> getAnnotations();
	}
}
