package com.tibco.ep.sb.product.util;

import com.melnodor.sb.client.StreamBaseClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * Locates parts of a product installation and reads properties files stored next to this class.
 */
public class SDKManager {

	// Splits an artifact ZIP name into product, version and artifact category
	public static final String artifactZipCategorizeRegex = "^(\\p{ASCII}.+)-(\\p{Digit}+\\.\\p{Digit}+\\.\\p{Digit}+(-(SNAPSHOT|ENGR\\p{Digit}+|HF\\p{Digit}+))?)-(.*?artifacts)\\.zip$";

	/**
	 * The version string for Java 8.
	 */
	public static String getPreferredJavaSpecificationVersion() {
		return "1.8";
	}

	public Collection<String> getKnownTIBCOEPProductCodes() {
		return Arrays.asList("str", "sb-hp-fix");
	}

	public static class Installation {

		private final Path root;

		public Installation(Path root) {
			this.root = root;
		}

		public Path getRoot() {
			return root;
		}

		public Path getMavenProductArtifactDirectory() {
			return root.resolve("sdk/maven/product-artifact");
		}

		/**
		 * List the product artifact ZIPs included in the installation.
		 * 
		 * @param products an optional list of products for which to include artifacts
		 * @return a sorted list of the artifact ZIPs
		 * @throws IOException if the artifact directory cannot be listed
		 */
		public List<Path> listProductArtifactZips(Optional<List<String>> products) throws IOException {
			String lookSuffix = "-artifacts.zip";
			return listProductRepositoryFilesWithSuffix(products, lookSuffix);
		}

		/**
		 * With no list, every file passes. With a list, names are matched by the prefix
		 * "product-", so product "sb" also matches "sb-hp-fix-1.0.0-artifacts.zip". An empty list
		 * matches nothing.
		 */
		private Predicate<Path> getProductRepositoryFilter(Optional<List<String>> products) {
			if (!products.isPresent()) {
				return path -> true;
			}
			return path -> products.get().stream()
					.anyMatch(product -> path.getFileName().toString().startsWith(product + "-"));
		}

		public List<Path> listProductRepositoryFilesWithSuffix(Optional<List<String>> products, String nameSuffix)
				throws IOException {
			Predicate<Path> productPathFilter = getProductRepositoryFilter(products);
			// The artifact directory must exist, or Files.list throws IOException.
			return PathUtil.newSortedListFromStream(Files.list(getMavenProductArtifactDirectory()).filter(
					productPathFilter)
					.filter(p -> p.getFileName().toString().endsWith(nameSuffix)));
		}

		public Path getMavenHome() {
			return root.resolve("sdk/mvn");
		}

		public Path getBundledJDKHome() {
			return root.resolve("jdk");
		}

		/**
		 * <p>
		 * If the JVM launched this program is Java 8, use that, otherwise use the
		 * bundled Java 8 JDK.
		 *
		 * @return a Path for the JDK home directory to use
		 */
		public Path getJDKHome() {
			// Only a running spec version of exactly "1.8" is considered. Any other, such as "11",
			// selects the bundled JDK.
			if (!getPreferredJavaSpecificationVersion()
					.equals(System.getProperty("java.vm.specification.version"))) {
				return getBundledJDKHome();
			}
			// Is the default JVM a JDK or a JRE?
			// When ${java.home} is a JDK, it should contain a JRE sub-directory
			Path javaHome = Paths.get(System.getProperty("java.home"));
			if (Files.isDirectory(javaHome.resolve("jre"))) {
				// It is a JDK
				return javaHome;
			}
			// For example, java.home "/opt/jdk/jre" gives "/opt/jdk". The parent is not checked to
			// be a JDK.
			if (javaHome.endsWith("jre")) {
				// Assume we can simply go up one level to the JRE's enclosing JDK
				return javaHome.getParent();
			}
			return getBundledJDKHome();
		}

	}

	private Properties getPropertiesFromResource(String resourceName) {
		// The resource name is resolved relative to this class's package. IOException is rethrown
		// as InternalException.
		try (InputStream inputStream = SDKManager.class.getResourceAsStream(resourceName)) {
			Properties properties = new Properties();
			properties.load(inputStream);
			return properties;
		} catch (IOException e) {
			throw new InternalException(e);
		}
	}

	public String getMavenProperty(String property) {
		// The resource is read again on every call, with nothing cached.
		return getPropertiesFromResource("maven-projects.properties").getProperty(property);
	}

	/**
	 * Get product version properties from a resource collocated with this class.
	 */
	public Properties getProductVersionProperties() {
		return getPropertiesFromResource("product-version.properties");
	}

	public static void main(String[] args) {
		new SDKManager().reportVersions(System.out);
	}

	private void reportVersions(PrintStream out) {
		Properties pp = getProductVersionProperties();
		// MessageFormat prints a missing key as "null" rather than failing.
		out.println(MessageFormat.format("TIBCO StreamBase (product) {0}, build {1}", pp.get("publicversion"),
				pp.get("timestamp")));
		out.println(StreamBaseClient.getVersion());
	}

}
