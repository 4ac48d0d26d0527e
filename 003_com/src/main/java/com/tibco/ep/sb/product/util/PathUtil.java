package com.tibco.ep.sb.product.util;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File tree helpers for the product tools. Trees may be copied between file systems, for example
 * out of or into a zip file system.
 */
public class PathUtil {

	private PathUtil() {
	}

	/**
	 * @return the directory below which the tools make their temporary directories
	 */
	public static Path getTemporaryDirectoryRoot() {
		return Paths.get(System.getProperty("java.io.tmpdir"), "ep-" + System.getProperty("user.name", "user"));
	}

	/**
	 * Deletes the directory and everything below it.
	 */
	public static void deleteDirectoryTree(Path root) throws IOException {
		Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
				if (e != null) {
					throw e;
				}
				Files.delete(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Copies the tree below source to below destination, creating directories as needed.
	 */
	public static void copyDirectoryTree(Path source, Path destination, CopyOption... options) throws IOException {
		copyDirectoryTreeEx(source, destination, (s, d) -> true, (s, d) -> { }, options);
	}

	/**
	 * Copies the files below source that the predicate accepts to the same relative places below
	 * destination, then tells the consumer of each copy made.
	 *
	 * @param copyPredicate given each source file and its destination
	 * @param afterCopy given each source file and its copy
	 */
	public static void copyDirectoryTreeEx(final Path source, final Path destination,
			final BiPredicate<Path, Path> copyPredicate, final BiConsumer<Path, Path> afterCopy,
			final CopyOption... options) throws IOException {
		Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Path target = resolve(destination, source.relativize(file));
				if (copyPredicate.test(file, target)) {
					if (target.getParent() != null) {
						Files.createDirectories(target.getParent());
					}
					Files.copy(file, target, options);
					afterCopy.accept(file, target);
				}
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Resolves a relative path of one file system against a directory of another, name by name.
	 */
	private static Path resolve(Path directory, Path relative) {
		Path ret = directory;
		for (Path name : relative) {
			ret = ret.resolve(name.toString());
		}
		return ret;
	}

	/**
	 * Lets everyone read the file, where the file system has POSIX permissions.
	 */
	public static void setPathReadable(Path path) throws IOException {
		PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
		if (view != null) {
			Set<PosixFilePermission> permissions = view.readAttributes().permissions();
			permissions.add(PosixFilePermission.OWNER_READ);
			permissions.add(PosixFilePermission.GROUP_READ);
			permissions.add(PosixFilePermission.OTHERS_READ);
			view.setPermissions(permissions);
		}
	}

	/**
	 * @return the elements of the stream, sorted; the stream is closed
	 */
	public static <T extends Comparable<? super T>> List<T> newSortedListFromStream(Stream<T> stream) {
		try (Stream<T> s = stream) {
			return s.sorted().collect(Collectors.toList());
		}
	}
}
