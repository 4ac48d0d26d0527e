/*
 * Specializes query-table generation so that the table is an inner class extending a supplied
 * RuntimeTableImpl subclass. generate runs the base generation and then adds a fillHiddenFields
 * override, into which each of the table's indexes writes its hidden-field code. genComparators
 * builds, for an ordered index, an array holding one comparator per key-prefix length.
 * registerAndInitializeTable extends the base registration with code that loads preloaded rows
 * from a classpath resource or inline text. That load is guarded at run time by a compiler
 * property.
 */
package com.melnodor.sb.qt.gen;

import static com.melnodor.sb.codegen.CG.Null;
import static com.melnodor.sb.codegen.CG.literal;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CG.Block;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.If;
import com.melnodor.sb.codegen.CG.InnerClassDecl;
import com.melnodor.sb.codegen.CG.MainClassDecl;
import com.melnodor.sb.codegen.CG.MethodCall;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.New;
import com.melnodor.sb.codegen.CG.NewArray;
import com.melnodor.sb.codegen.CG.StaticMethodCall;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr.PreloadedData;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableIndex;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Comparator;

public class ConcreteQueryTableGen extends QueryTableGen {
	/**
	 * Set only by addTableClassDeclaration; createFillHiddenFieldsMethod, genComparators and
	 * registerAndInitializeTable all dereference it, so that declaration must have run first.
	 */
	protected InnerClassDecl tableClass;
	private Class<? extends RuntimeTableImpl<?>> superClass;

	public ConcreteQueryTableGen(ItemGenerationContext itemGenCtxt,
			Relation relation, Class<? extends RuntimeTableImpl<?>> superClass) {
		super(itemGenCtxt, relation, RuntimeTable.class);
		this.superClass = superClass;
	}

	@Override
	public void generate() {
		super.generate();
		createFillHiddenFieldsMethod();
	}

	@Override
	public void addTableClassDeclaration() {
		tableClass = new InnerClassDecl(getContainingClass(), createName("TableClass"),
				1, superClass);
		getContainingClass().add(tableClass);
	}

	@Override
	protected Expr createNewTableExpr() {
		return null;
	}

	private void createFillHiddenFieldsMethod() {
		MethodDecl method = MethodDecl.override(RuntimeTableImpl.class, "fillHiddenFields");

		GenerationContext genCtxt = newGenerationContext(method, tableClass);

		// Every index appends to the same method; with no indexes the override is still added to
		// tableClass.
		for (TableIndex index : getAppTable().getIndexes()) {
			index.genFillHiddenFields(method, getRowDataClass(), getHiddenSchema(), genCtxt, null);
		}

		tableClass.add(method);
	}

	public Expr genComparators(TableIndex index) {
		// Hash indexes get a null array expression instead of comparators.
		if (index.getType() == IndexType.HASH)
			return Null;

		MainClassDecl mainClass = tableClass.getTopClassDecl().getMainClassDecl();
		ComparatorGen comparatorGen = new ComparatorGen(mainClass, getRowDataClass(),
				getAppTable().getHiddenSchema());

		// One slot for each prefix length from 0 through the key field count, so a two-field key
		// gives prefix(0), prefix(1) and prefix(2).
		Expr[] exprs = new Expr[index.getGenKeySchema().getFieldCount() + 1];
		OrderDefinition order = index.getOrder();
		for (int i = 0; i < exprs.length; i++) {
			Type comparatorType = comparatorGen.makeComparator(order.prefix(i));
			// Wherever makeComparator returns null for an empty order, the slot holds the shared
			// no-op comparator.
			exprs[i] = comparatorType == null ? ComparatorGen.getNoopComparatorExpr() : comparatorType.New();
		}

		return new NewArray(Type.forClass(Comparator.class).array(), exprs);
	}
	
	@Override
	protected void registerAndInitializeTable(StmtContainer initBlock) {
		// tableClass must already be declared, because the base registration runs before the
		// preload code below.
		assert tableClass != null;
		super.registerAndInitializeTable(initBlock);
		
		PreloadedData preloadData = getRelation().getPreloadedData();

		Expr reader = null;

		// EMPTY leaves only the base registration. Modes not listed here reach the load call with
		// reader still null.
		switch (preloadData.preloadMode().get()) {
		case EMPTY:
			return;
		case FILE:
			// getClass is called without a target, so the call runs on the generated instance. The
			// leading "/" makes the resource name resolve from the classpath root.
			Expr resolver = new MethodCall(null, "getClass");
			Expr initialDataStream = resolver.call("getResourceAsStream", literal("/"
					+ preloadData.fileForRows().get()));

			reader = new New(InputStreamReader.class, new Expr[]{initialDataStream});
			break;
		case TEXT:
			reader = new New(StringReader.class, new Expr[]{literal(preloadData.textForRows().get())});
			break;
		default:
			break;
		}

		If ifStmt = new If();

		Block ifLoad = ifStmt.addConditionNoOptimize(
				new StaticMethodCall(CompilerProperties.class, "getInstance")
					.field("MISC")
					.field("LOAD_INITIAL_DATA"));

		// The reader is passed together with the configured format and header-handling enum
		// constants, emitted as literals.
		ifLoad.add(getTableField().call("loadInitialData",
				reader,
				literal((Enum) preloadData.format().get()),
				CG.literal((Enum) preloadData.headerHandling().get())
				));

		// The whole guarded load is appended after the base registration code in initBlock.
		initBlock.add(ifStmt);
	}

	@Override
	public String toString() {
		return "ConcreteQueryTableGen [tableClass=" + tableClass + ", superClass=" + superClass + "]->"
				+ super.toString();
	}

}
