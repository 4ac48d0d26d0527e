/*
 * Produces tuple comparators and hashers at runtime. Each call emits a uniquely named holder
 * class, fills it with a generated type for the requested ordering or key fields, compiles it, and
 * instantiates that type through the class loader that the compilation returns. Both factories
 * generate against the shared data class of the schema. Any compile failure is rethrown unchecked.
 */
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

import java.lang.reflect.Modifier;
import java.util.Comparator;

public class ComparatorFactory {

  public static Comparator<DataClassBase> createComparator(Schema schema, OrderDefinition order) {
    CG.MainClassDecl mainClass = new CG.MainClassDecl(CG.Type.unique("comparators", "ComparatorHolder"), Modifier.PUBLIC);
    DataClassGen dataClass = DataClassCache.createSharedDataClass(schema);
    ComparatorGen gen = new ComparatorGen(mainClass, dataClass, schema);

    CG.Type type = gen.makeComparator(order);
    Comparator<DataClassBase> ret;
    // A null type means the ordering produced no code, so the comparator from getNoopComparator is
    // used and nothing is compiled.
    if (type == null) {
      ret = ComparatorGen.getNoopComparator();
    } else {
      ret = (Comparator<DataClassBase>) compileAndInstantiate(mainClass, type);
    }
    return ret;
  }

  public static Hasher<DataClassBase> createHasher(Schema schema, Schema keyFields) {
    CG.MainClassDecl mainClass = new CG.MainClassDecl(CG.Type.unique("comparators", "ComparatorHolder"), Modifier.PUBLIC);
    DataClassGen dataClass = DataClassCache.createSharedDataClass(schema);
    HasherGen gen = new HasherGen(mainClass, dataClass, schema);

    CG.Type type = gen.makeHasher(keyFields);
    return (Hasher<DataClassBase>) compileAndInstantiate(mainClass, type);
  }

  private static Object compileAndInstantiate(CG.MainClassDecl mainClass, CG.Type type) {
    AppGenResults genResults = new AppGenResults();
    genResults.addCompilableArtifact(mainClass);

    // Compilations still pending in the shared bin-dir manager are completed before this artifact
    // is compiled.
    BinDirManager.getManager().finishAllCompilations();
    try {
      ClassLoader loader = genResults.compile().getClassLoader();
      // The generated type is instantiated with its no-argument constructor, found through the
      // loader that the compilation returned.
      return Util.newInstanceForClass(loader, type.getName(), new Object[0]);
    } catch (CompilationException e) {
      throw new RuntimeException("Exception while compiling ", e);
    } catch (StreamBaseException e) {
      throw new RuntimeException("Exception while compiling ", e);
    }
  }
}
