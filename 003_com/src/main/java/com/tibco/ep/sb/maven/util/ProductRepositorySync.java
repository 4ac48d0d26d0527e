/*
 * Decides whether the Maven artifact ZIPs of an installation must be merged into a target
 * repository. If so, it copies their contents into a staging repository and describes a
 * wagon:merge-maven-repos run from that staging directory into the target. Each ZIP is opened as a
 * ZIP file system whose root is either compared with the target or copied. The staging area lives
 * in a lazily created temporary directory that close deletes, so staged files must be used before
 * closing.
 */
package com.tibco.ep.sb.maven.util;

import com.tibco.ep.sb.product.util.PathUtil;
import com.tibco.ep.sb.product.util.SDKManager;
import com.tibco.ep.sb.product.util.TemporaryDirectory;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ProductRepositorySync implements AutoCloseable {

	private final SDKManager.Installation installation;
	private final RepositoryLocation targetRepository;
	private final TemporaryDirectory temporaryDirectory;
	private final Optional<List<String>> productsOption;
	/**
	 * When false, which is the default, each selected ZIP is treated as needing an update and is
	 * copied whole, without inspecting the target.
	 */
	boolean checkForUpdates = false;

	/**
	 * Describes where a repository lives: every location has a URI, and only file: URIs also get a
	 * local Path, which is used for existence checks.
	 */
	public static class RepositoryLocation {
		private final Optional<Path> path;
		private final URI uri;

		public RepositoryLocation(Path path) {
			uri = path.toUri();
			this.path = Optional.of(path);
		}

		public RepositoryLocation(URI uri) {
			this.uri = uri;
			if (uri.getScheme().equals("file")) {
				path = Optional.of(Paths.get(uri));
			} else {
				path = Optional.empty();
			}
		}

		public URI getUri() {
			return uri;
		}

		public boolean isPathPresent() {
			return path.isPresent();
		}

		public Path getPath() {
			// Throws NoSuchElementException for a non-file location, so check isPathPresent first.
			return path.get();
		}
	}

	public ProductRepositorySync(SDKManager.Installation installation, Optional<List<String>> productsOption,
			Path targetRepository, Path temporaryDirectoryRoot) {
		this(installation, productsOption, new RepositoryLocation(targetRepository), temporaryDirectoryRoot);
	}

	public ProductRepositorySync(SDKManager.Installation installation, Optional<List<String>> productsOption,
			URI targetRepository, Path temporaryDirectoryRoot) {
		this(installation, productsOption, new RepositoryLocation(targetRepository), temporaryDirectoryRoot);
	}

	public ProductRepositorySync(SDKManager.Installation installation, Optional<List<String>> productsOption,
			RepositoryLocation targetRepository, Path temporaryDirectoryRoot) {
		this.installation = installation;
		this.productsOption = productsOption;
		this.targetRepository = targetRepository;
		temporaryDirectory = new TemporaryDirectory(temporaryDirectoryRoot, "pr");
	}

	public void setCheckForUpdates(boolean check) {
		this.checkForUpdates = check;
	}

	public Optional<MavenLaunchParameters> getSyncMavenLaunchParameters(Map<String, String> launchProperties)
			throws IOException {
		List<Path> pathList = installation.listProductArtifactZips(productsOption);
		if (!pathList.isEmpty()) {
			// Each ZIP with something to add is copied into this single staging repository.
			// Files.createDirectory fails if R already exists, so this method expects one call per
			// instance.
			Path newRepository = temporaryDirectory.getDirectory().resolve("R");
			boolean needsAction = false;
			Files.createDirectory(newRepository);
			for (Path artifactZip : pathList) {
				if (prepareRepositoryUpdateFromZip(artifactZip, newRepository)) {
					needsAction = true;
				}
			}
			// The result is empty when no ZIP is selected or none needs copying, so callers can
			// skip launching Maven.
			if (needsAction) {
				return Optional.of(new MavenLaunchParameters("product-artifact-sync", launchProperties,
						Arrays.asList("wagon:merge-maven-repos"), newRepository.toUri(), targetRepository.getUri()));
			}
		}
		return Optional.empty();
	}

	private boolean prepareRepositoryUpdateFromZip(Path artifactZip, Path newRepository) throws IOException {
		// The copy happens inside the try because paths from the ZIP file system stop working once
		// it is closed.
		try (FileSystem zipFS = FileSystems.newFileSystem(artifactZip, (ClassLoader) null)) {
			Path repoInZip = zipFS.getPath("/");
			return prepareRepositoryUpdate(repoInZip, newRepository);
		}
	}

	private boolean prepareRepositoryUpdate(Path artifactDirectory, Path newRepository) throws IOException {
		boolean needsUpdate = needsRepositoryUpdate(artifactDirectory);
		if (needsUpdate) {
			PathUtil.copyDirectoryTree(artifactDirectory, newRepository, StandardCopyOption.COPY_ATTRIBUTES);
		}
		return needsUpdate;
	}

	public boolean needsRepositoryUpdate() throws IOException {
		List<Path> pathList = installation.listProductArtifactZips(productsOption);
		if (!pathList.isEmpty()) {
			for (Path artifactZip : pathList) {
				if (needsRepositoryUpdateFromZip(artifactZip)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean needsRepositoryUpdateFromZip(Path artifactZip) throws IOException {
		try (FileSystem zipFS = FileSystems.newFileSystem(artifactZip, (ClassLoader) null)) {
			Path repoInZip = zipFS.getPath("/");
			return needsRepositoryUpdate(repoInZip);
		}
	}

	private boolean needsRepositoryUpdate(Path artifactDirectory) throws IOException {
		// A one-element array lets the anonymous visitor below set the flag, since the locals it
		// captures must be effectively final.
		boolean[] needsUpdate = new boolean[] { false };
		// A non-file target cannot be inspected, so it always counts as needing an update.
		if (!targetRepository.isPathPresent()) {
			needsUpdate[0] = true;
		} else {
			Path targetRepositoryPathActual = targetRepository.getPath();
			if (!Files.exists(targetRepositoryPathActual) || !checkForUpdates) {
				// Target repository is missing or no check was requested, so everything
				// gets copied
				needsUpdate[0] = true;

			} else {
				Files.walkFileTree(artifactDirectory, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
						if (MavenUtil.isInterestingArtifactPath(file) && !Files.exists(targetRepositoryPathActual
								.resolve(artifactDirectory.relativize(file).toString()))) {
							needsUpdate[0] = true;
							// One missing artifact is enough, so the walk stops early.
							return FileVisitResult.TERMINATE;
						}
						return FileVisitResult.CONTINUE;
					}
				});
			}
		}
		return needsUpdate[0];
	}

	@Override
	public void close() {
		temporaryDirectory.close();
	}

	/**
	 * Returns the same lazily created temporary directory that holds the staging repository, so
	 * close deletes it too.
	 */
	public Path getSafeMavenNoProjectDirectory() throws IOException {
		return temporaryDirectory.getDirectory();
	}

}
