/*
 * Generates a separate top-level Comparator class for each non-empty ordering and registers it as
 * associated with the main class. The generated compare casts both objects to the schema's data
 * class. It then goes through the order elements in sequence and compares the matching field
 * values. It returns the first nonzero result, negated for descending elements, or 0 when every
 * field ties. A shared no-op comparator is also exposed, both as an object and as a generated
 * static reference.
 */
package com.melnodor.sb.qt.gen;

import static com.melnodor.sb.codegen.CG.literal;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG.Expr;
import com.melnodor.sb.codegen.CG.If;
import com.melnodor.sb.codegen.CG.MainClassDecl;
import com.melnodor.sb.codegen.CG.MethodDecl;
import com.melnodor.sb.codegen.CG.Op;
import com.melnodor.sb.codegen.CG.Return;
import com.melnodor.sb.codegen.CG.StaticVarRef;
import com.melnodor.sb.codegen.CG.StmtContainer;
import com.melnodor.sb.codegen.CG.TopClassDecl;
import com.melnodor.sb.codegen.CG.Type;
import com.melnodor.sb.codegen.CG.VarDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.OrderDefinition.OrderElement;
import com.melnodor.sb.runtime.MetaDataEntry;

import java.util.Comparator;

/**
 * Generates {@link Comparator} classes according to an ordering and a
 * schema for the table values.  Note that the type of the objects being
 * compared must be the {@link com.melnodor.sb.dataclass.DataClass DataClass}
 * implementation from the {@link Schema} passed in.
 */
public class ComparatorGen {
	private final MainClassDecl mainClass;
	private final DataClassGen valueClass;
	private final Schema schema;

	public ComparatorGen(MainClassDecl mainClass, DataClassGen valueClass, Schema schema) {
		this.mainClass = mainClass;
		this.valueClass = valueClass;
		this.schema = schema;
	}

	public static Expr getNoopComparatorExpr() {
		return new StaticVarRef(NoopComparator.class, "INSTANCE");
	}

	public static Comparator getNoopComparator() {
		return NoopComparator.INSTANCE;
	}


	public Type makeComparator(OrderDefinition order) {
		// An empty ordering produces no class; genComparators substitutes the no-op comparator
		// when this returns null.
		if (order.isEmpty())
			return null;

		Type type = Type.unique(mainClass.type.getPackage(), "Comparator");
		TopClassDecl compClass = new TopClassDecl(type, 1, mainClass);
		compClass.addImplements(Comparator.class);
		mainClass.addAssociatedCompilable(compClass);

		VarDecl o1 = new VarDecl(Object.class, "o1");
		VarDecl o2 = new VarDecl(Object.class, "o2");

		MethodDecl comp = new MethodDecl("compare", 1, int.class, new VarDecl[]{o1, o2});
		compClass.add(comp);

		GenerationContext compCtxt = new GenerationContext(comp, compClass);
		Type valueType = valueClass.getType();
		VarDecl v1 = valueType.VarDecl("v1", o1.cast(valueType)).addTo(compCtxt);
		VarDecl v2 = valueType.VarDecl("v2", o2.cast(valueType)).addTo(compCtxt);
		VarDecl ret = Type.INT.VarDecl("ret").addTo(compCtxt);

		for (OrderElement element : order.getElements()) {
			String fieldName = element.getField();
			if (element.isMetadata()) {
				// Metadata elements carry an alias, which is translated to the schema field name
				// before the index lookup.
				fieldName = MetaDataEntry.getFieldNameForAlias(fieldName);
			}
			int fieldIndex = schema.getFieldIndex(fieldName);
			// Checked only when assertions are enabled; otherwise a negative index is passed
			// straight to getValue.
			assert fieldIndex >= 0 : "get field name " + fieldName;
			Direction direction = element.getDirection();
			CValue value1 = valueClass.getValue(v1.ref(), fieldIndex);
			CValue value2 = valueClass.getValue(v2.ref(), fieldIndex);

			// The result is stored in ret so that the nonzero test and the possible negation reuse
			// one comparison.
			compCtxt.add(ret.assign(value1.compareToExpr(value2, compCtxt)));

			If ifNotEqual = new If();
			compCtxt.add(ifNotEqual);
			StmtContainer notEqualBlock = ifNotEqual.addCondition(new Op.NotEqual(ret.ref(), literal(0)));

			// With fields a ascending and b descending, if a ties and b compares as 1, compare
			// returns -1.
			if (direction == Direction.DESCENDING)
				notEqualBlock.add(new Return(new Op.UMinus(ret.ref())));
			else
				notEqualBlock.add(new Return(ret.ref()));
		}

		// Reached only when every ordered field compared equal.
		compCtxt.add(new Return(literal(0)));

		return type;
	}
}
