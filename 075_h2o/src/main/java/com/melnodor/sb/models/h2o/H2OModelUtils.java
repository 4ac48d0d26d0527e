/*
 * Compiles the Java source of a model at run time and returns an instance of its public class,
 * typed as GenModel. Regexes read the class name and package from the text. The system compiler
 * then compiles the source through a file manager that keeps each class file in a map keyed by
 * binary name instead of writing it to disk. A new class loader defines classes from that map, and
 * the named class is created with its no-argument constructor. A JDK is needed at run time, and
 * compile errors surface as a StreamBaseException carrying the diagnostics.
 */
package com.melnodor.sb.models.h2o;

import com.melnodor.sb.StreamBaseException;

import hex.genmodel.GenModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Turns the Java source of an H2O POJO model into a model instance: the source is compiled in
 * memory against the class path of the server and H2O's genmodel library, and its public model
 * class is loaded by a class loader of its own, so every load gets a fresh class.
 */
public class H2OModelUtils {
  /**
   * MULTILINE lets ^ match at the start of any line, so a package line that follows a header
   * comment is still found.
   */
  private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
  /**
   * The first match in the text wins, so a public class written earlier in the source, even inside
   * a comment, would be taken as the model class.
   */
  private static final Pattern MODEL_CLASS = Pattern.compile("public\\s+(?:final\\s+)?class\\s+(\\w+)");

  public static GenModel compileRuntimeModel(String javaSource) throws Exception {
    Matcher m = MODEL_CLASS.matcher(javaSource);
    if (!m.find()) {
      throw new StreamBaseException("The POJO source declares no public model class");
    }
    String simpleName = m.group(1);
    Matcher p = PACKAGE.matcher(javaSource);
    // For example, package ai.models and class Linear give ai.models.Linear; with no package line
    // the name is just Linear.
    String className = p.find() ? p.group(1) + "." + simpleName : simpleName;

    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    // On a runtime that lacks the compiler, getSystemJavaCompiler returns null.
    if (compiler == null) {
      throw new StreamBaseException("Compiling a POJO model needs the Java compiler of a JDK");
    }
    // Filled during compilation; nested and anonymous classes add their own entries, such as
    // Outer$1, which findClass can define later.
    final Map<String, ByteArrayOutputStream> classes = new HashMap<>();
    JavaFileManager files = new ForwardingJavaFileManager<JavaFileManager>(
        compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
      @Override
      public JavaFileObject getJavaFileForOutput(Location location, final String name, JavaFileObject.Kind kind,
          FileObject sibling) {
        // The URI only identifies the output; the bytes stay in memory.
        return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
          @Override
          public OutputStream openOutputStream() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            classes.put(name, bytes);
            return bytes;
          }
        };
      }
    };
    // The URI's file name matches the public class name, as javac requires.
    JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + simpleName + ".java"),
        JavaFileObject.Kind.SOURCE) {
      @Override
      public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return javaSource;
      }
    };
    // Appends the file system location of GenModel's jar or directory, so the source compiles
    // against genmodel even when that location is not on java.class.path.
    String classPath = System.getProperty("java.class.path") + File.pathSeparator
        + new File(GenModel.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    StringWriter diagnostics = new StringWriter();
    boolean compiled;
    try {
      // Diagnostics go to the StringWriter; -proc:none skips annotation processing and -nowarn
      // keeps warnings out of the error text.
      compiled = compiler.getTask(diagnostics, files, null, Arrays.asList("-classpath", classPath, "-proc:none", "-nowarn"),
          null, Collections.singletonList(source)).call();
    } finally {
      // The file manager is closed even if call throws; the compiled bytes are already in the map.
      files.close();
    }
    if (!compiled) {
      throw new StreamBaseException("Failed compiling POJO model " + className + ": " + diagnostics);
    }
    // The parent is GenModel's loader, so hex.genmodel types match those the caller casts to;
    // findClass only runs for names the parent cannot load.
    ClassLoader loader = new ClassLoader(GenModel.class.getClassLoader()) {
      @Override
      protected Class<?> findClass(String name) throws ClassNotFoundException {
        ByteArrayOutputStream bytes = classes.get(name);
        if (bytes == null) {
          throw new ClassNotFoundException(name);
        }
        byte[] b = bytes.toByteArray();
        return defineClass(name, b, 0, b.length);
      }
    };
    // A class that is not a GenModel fails the cast with a ClassCastException.
    return (GenModel) loader.loadClass(className).getDeclaredConstructor().newInstance();
  }
}
