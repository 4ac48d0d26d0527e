package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.gen.ComparatorGen;
import com.melnodor.sb.qt.gen.HasherGen;
import com.melnodor.sb.util.Util;

import java.util.Comparator;

/**
 * A factory for creating comparators that operate on tuples using external {@link OrderDefinition}.
 * 
 */
public class ComparatorFactory {

	/**
	 * Create a {@link Comparator} that orders {@link Tuple}s by a subset of their fields. NOTE: The returned comparator MUST be
	 * imposing a total ordering in order for it to be stored in a Set or Map. It must return 0 if and only if the two objects are equal.
	 * 
	 * @param schema
	 *            a schema containing all the fields that may be compared
	 * @param order
	 *            {@link OrderDefinition} that specifies the which fields and which direction
	 * @return a comparator of {@link Tuple}s
	 */
	@SuppressWarnings("unchecked")
	public static Comparator<DataClassBase> createComparator(Schema schema, OrderDefinition order) {

		// Each call generates and compiles a separately named holder class, so every comparator
		// costs a full compilation.
		final CG.MainClassDecl mainClass = new CG.MainClassDecl(CG.Type.unique("comparators", "ComparatorHolder"), 1); // unique
		final DataClassGen dataClass = DataClassCache.createSharedDataClass(schema);
		final ComparatorGen gen = new ComparatorGen(mainClass, dataClass, schema);
		final CG.Type type = gen.makeComparator(order);
		final Comparator<DataClassBase> ret;
		// Comparators kept in a Set or Map must give a total order. The no-op comparator treats
		// all rows as equal, so such a collection would keep only one row.
		if (type == null) {
			// No fields in the order definition, in which case any two rows in the table "are the same"
			ret = ComparatorGen.getNoopComparator();
		} else {
			ret = (Comparator<DataClassBase>) compileAndInstantiate(mainClass, type);
		}
		return ret;
	}

	/**
	 * Create a hasher for {@link Tuple}s that operates on a subset of their fields.
	 * 
	 * @param schema
	 *            a schema containing all the fields that may be hashed
	 * @param keyFields
	 *            {@link Schema} that contains all of the fields to be hashed
	 * @return a hasher over the key fields
	 */
	@SuppressWarnings("unchecked")
	public static Hasher<DataClassBase> createHasher(Schema schema, Schema keyFields) {
		final CG.MainClassDecl mainClass = new CG.MainClassDecl(CG.Type.unique("comparators", "ComparatorHolder"), 1);// unique
		final DataClassGen dataClass = DataClassCache.createSharedDataClass(schema);
		final HasherGen gen = new HasherGen(mainClass, dataClass, schema);
		final CG.Type type = gen.makeHasher(keyFields);

		// Unlike createComparator, there is no null check on the generated type here.
		return (Hasher<DataClassBase>) compileAndInstantiate(mainClass, type);
	}

	/**
	 * Compiles the generated holder class and returns a new instance of the named type, loaded
	 * through the compile result's own class loader.
	 */
	private static Object compileAndInstantiate(CG.MainClassDecl mainClass, CG.Type type) {
		final AppGenResults genResults = new AppGenResults();
		genResults.addCompilableArtifact(mainClass);
		// Pending compilations are finished before this artifact is compiled.
		BinDirManager.getManager().finishAllCompilations();
		try {
			final ClassLoader loader = genResults.compile().getClassLoader();
			return Util.newInstanceForClass(loader, type.getName());
		} catch (CompilationException e) { // should never happen
			throw new RuntimeException("Exception while compiling ", e);
		} catch (StreamBaseException e) { // should never happen
			throw new RuntimeException("Exception while compiling ", e);
		}
	}
}
