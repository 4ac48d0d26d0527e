package com.melnodor.sb.eventflow;

import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

/**
 * This class finds Java classes in a
 * given (non-jar) package.
 * <p>
 * E.g.: ClassesFinder.findClasses("com.melnodor.sb.operator", Operator.class);
 * 
 */
public class ClassesFinder {

    /**
     * ASCII for '.'.
     */
    private static final char DOT = '.';

    /**
     * ASCII for '/'.
     */
    private static final char SLASH = '/';

    /**
     * '.class' extension.
     */
    private static final String DOT_CLASS = ".class";

    /**
     * This method finds all the classes that belong to the given package and implement or extend
     * the target class or interface. The classes are searched with the classLoader of the input
     * target.
     * 
     * @param packageName The name of the package from which all the classes must be retrieved, cannot be null
     * @param target The target class, cannot be null
     * @return Collection A list of the classes found, or null if the package resources cannot be read
     */
    public static final <E> Collection<Class<? extends E>> findClasses(String packageName, Class<E> target) {
        // Uses the target's loader both to list resources and to load candidates. A bootstrap
        // class has a null loader, so target must not be one.
        ClassLoader classLoader = target.getClassLoader();
        String packagePath = packageName.replace(DOT, SLASH);
        Enumeration<URL> resources;
        try {
            resources = classLoader.getResources(packagePath);
        } catch (IOException e) {
            Msg.debug("Cannot get resources from path: " + packagePath);
            // Returns null rather than an empty list, so callers must check for null.
            return null;
        }
        List<Class<? extends E>> classes = new LinkedList<>();
        while (resources.hasMoreElements()) {
            // URL.getFile gives a filesystem path only for file: URLs. A jar entry yields a path
            // that is neither a directory nor a .class file, so it adds nothing.
            File file = new File(resources.nextElement().getFile());
            classes.addAll(find(classLoader, file, packageName, target));
        }
        return classes;
    }

    /**
     * Return a list of suitable classes found in the specified file.
     * 
     * @param loader the class loader to load the classes
     * @param file A File instance
     * @param scannedPackage The name of the package from which all the classes must be retrieved
     * @param target The target class
     * @return A list of suitable classes found in the given file (package), possibly empty
     */
    private static final <E> Collection<Class<? extends E>> find(ClassLoader loader, File file, String scannedPackage,
            Class<E> target) {
        List<Class<? extends E>> classes = new LinkedList<>();
        String name = file.getName();
        if (file.isDirectory()) {
            // Subdirectories are searched as subpackages of the scanned package.
            for (File nestedFile : file.listFiles()) {
                String nestedPackage = nestedFile.isDirectory() ? scannedPackage + DOT + nestedFile.getName()
                        : scannedPackage;
                classes.addAll(find(loader, nestedFile, nestedPackage, target));
            }
        } else if (name.endsWith(DOT_CLASS)) {
            // File.getName holds no slash, so startIndex is 0. Example: Foo$Bar.class becomes
            // <package>.Foo$Bar, so nested classes are included.
            int startIndex = name.lastIndexOf(SLASH) + 1;
            int endIndex = name.lastIndexOf(DOT);
            String className = scannedPackage + DOT + name.substring(startIndex, endIndex);
            try {
                Class<?> candidate = loader.loadClass(className);
                // The target itself, abstract classes and interfaces all pass this test if they
                // sit in the package.
                if (target.isAssignableFrom(candidate)) {
                    // The unchecked cast is backed by the isAssignableFrom test just above.
                    classes.add((Class<? extends E>) candidate);
                }
            } catch (ClassNotFoundException ignore) {
            }
        }
        return classes;
    }
}
