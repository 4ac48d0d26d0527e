package com.melnodor.sb.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.melnodor.sb.StreamBaseException;

/**
 * Dotted name of an entity: container, module, stream, operator or field (for example
 * <code>default.module1.InputStream</code>). Each piece given to a constructor or to {@link #child} is split at its
 * dots, so a path is fully given by its string form; two paths are equal when their strings are.
 */
public final class Path implements Serializable, Comparable<Path> {
    private static final long serialVersionUID = 1L;

    public static final Path EMPTY_PATH = new Path("");

    private final List<String> components;
    private final String string;

    /**
     * @param path dotted name; null or "" gives the empty path
     */
    public Path(String path) {
        this(split(new ArrayList<String>(), path));
    }

    /**
     * Joins the given pieces, each a dotted name itself, into one path.
     */
    public Path(String... pieces) {
        this(join(new ArrayList<String>(), pieces));
    }

    private Path(List<String> components) {
        this.components = Collections.unmodifiableList(components);
        this.string = Util.join(".", components);
    }

    private static List<String> split(List<String> into, String path) {
        if (path != null && path.length() > 0) {
            into.addAll(Arrays.asList(path.split("\\.", -1)));
        }
        return into;
    }

    private static List<String> join(List<String> into, String... pieces) {
        for (String piece : pieces) {
            split(into, piece);
        }
        return into;
    }

    /**
     * @return whether a dotted name has a single component (no dot)
     */
    public static boolean isSingleComponent(String name) {
        return name.indexOf('.') < 0;
    }

    /**
     * @throws StreamBaseException if a component is empty (as in "a..b" or ".a")
     */
    public void validate() throws StreamBaseException {
        for (String c : components) {
            if (c.length() == 0) {
                throw new StreamBaseException(Msg.format("Invalid name \"{0}\": empty component", string));
            }
        }
    }

    /**
     * @return this path followed by the given names
     */
    public Path child(String... names) {
        List<String> l = new ArrayList<String>(components);
        return new Path(join(l, names));
    }

    /**
     * @return this path followed by the components of the other path
     */
    public Path child(Path other) {
        List<String> l = new ArrayList<String>(components);
        l.addAll(other.components);
        return new Path(l);
    }

    /**
     * @return this path followed by the given (dotted) relative path
     */
    public Path childPath(String relativePath) {
        return child(relativePath);
    }

    public String childString(String name) {
        return child(name).toString();
    }

    /**
     * @return the given parent followed by this path
     */
    public Path prependParent(String parent) {
        List<String> l = split(new ArrayList<String>(), parent);
        l.addAll(components);
        return new Path(l);
    }

    public List<String> getComponents() {
        return components;
    }

    public int getNumComponents() {
        return components.size();
    }

    public boolean isEmpty() {
        return components.isEmpty();
    }

    public boolean isSingleComponent() {
        return components.size() == 1;
    }

    /**
     * @return first component, null for the empty path
     */
    public String getFirstComponent() {
        return components.isEmpty() ? null : components.get(0);
    }

    /**
     * @return last component, null for the empty path
     */
    public String getLastComponent() {
        return components.isEmpty() ? null : components.get(components.size() - 1);
    }

    /**
     * @return path without its first component; empty for a path of at most one component
     */
    public Path getAllButFirstComponent() {
        return components.size() <= 1 ? EMPTY_PATH : new Path(new ArrayList<String>(components.subList(1, components.size())));
    }

    /**
     * @return the path of the enclosing entity: this path without its last component
     */
    public Path getParent() {
        return getAllButLastComponent();
    }

    /**
     * @return path without its last component; empty for a path of at most one component
     */
    public Path getAllButLastComponent() {
        return components.size() <= 1 ? EMPTY_PATH : new Path(new ArrayList<String>(components.subList(0, components.size() - 1)));
    }

    /**
     * @return whether prefix's components are the first components of this path
     */
    public boolean startsWith(Path prefix) {
        return prefix.components.size() <= components.size()
            && components.subList(0, prefix.components.size()).equals(prefix.components);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && string.equals(((Path) o).string);
    }

    @Override
    public int hashCode() {
        return string.hashCode();
    }

    @Override
    public int compareTo(Path o) {
        return string.compareTo(o.string);
    }

    @Override
    public String toString() {
        return string;
    }
}
