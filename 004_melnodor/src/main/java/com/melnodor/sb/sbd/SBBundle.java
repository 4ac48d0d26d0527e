package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.MultipleModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Version;
import com.melnodor.sb.util.Xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parse an application and configuration file, finds the libraries and java jars that support
 * that application, and create a bundle containing them in a single .sbbundle jar file.
 */
public class SBBundle {

	public final static String BUNDLE_HOME_PROPERTY = "streambase.bundle.home";

	public final static String BUNDLE_EXTENSION = ".sbbundle";

	/** the bundle version */
	public final static String BUNDLE_VERSION = "StreamBase-Bundle-Version";
	public final static String THIS_BUNDLER_VERSION = "2.1";
	/** the time the bundle was created */
	public final static String BUNDLE_CREATE_DATE = "StreamBase-GenerationDate";
	/** the StreamBase version of the bundle */
	public final static String STREAMBASE_VERSION = "StreamBase-Version";

	private final File bundlePath;
	private SBDConf initialConfiguration;

	private String[] ignoreList = null;

	private boolean overWriteBundle;

	private AppParseContext parseContext = null;

	private String deployFileText;

	private boolean includeCompiled = false;

	// User specified resources which need to be included in the bundle to support
	//    runtime use of these resources.
	private List<Pair<File, IPath>> requiredResources = new ArrayList<Pair<File, IPath>>() ;


	/**
	 *
	 * @param deployOrAppFile Path to the deploy or app file to include in the bundle.  May be null if the configuration file references (includes) the application.
	 * @param confPath Path to the configuration file that should be in the bundle (also should identify the application)
	 * @param bundleFile The name of the bundle to create.
	 * @param ignoreList Names of applications or subdirectories to exclude from the aplication bundle.
	 * @param types The typecheck environment (TypecheckEnv) used to parse the application; a new one is created if null.
	 * @param overWrite if true, the same name as the bundlePath is already in use, overwrite it
	 * @throws StreamBaseException if there is a problem reading the configuration or deploy file
	 */
	public SBBundle(File deployOrAppFile, File confPath, File bundleFile, String[] ignoreList, TypecheckEnv types, boolean overWrite) throws StreamBaseException{
		this.bundlePath = bundleFile;

		if(confPath != null) {
			this.initialConfiguration = new SBDConf(confPath);
		}
		else {
			// A null configuration path falls back to the shared empty configuration, so
			// initialConfiguration is never null.
			this.initialConfiguration = SBDConf.EMPTY_CONF;
		}

		if (types == null) {
			types = new TypecheckEnv();
		}

		ModuleResolver mr;
		if(deployOrAppFile != null) {
			try {
				deployFileText = Util.readAll(deployOrAppFile);
			} catch (IOException ex) {
				throw new StreamBaseException(ex);
			}
			// The configuration resolver is listed first, so modules it knows take precedence over
			// files found next to the deploy or application file.
			mr = new MultipleModuleResolver(new ConfFileResolver(initialConfiguration),
																			new FileModuleLocator(deployOrAppFile.getAbsoluteFile().getParentFile()));
		}
		else {
			mr = new ConfFileResolver(initialConfiguration);
		}
		this.overWriteBundle = overWrite;
		this.ignoreList = ignoreList;
		this.parseContext = new AppParseContext(mr, types, initialConfiguration);
	}

	public SBBundle(File deployOrAppFile, File confPath, File bundleFile, String[] ignoreList, boolean overWrite) throws StreamBaseException, IOException{
		this(deployOrAppFile, confPath, bundleFile, ignoreList, null, overWrite);
	}

	private static String SINGLE_APP_DEPLOY_TEXT =
		"<deploy>\n" +
		"\t<runtime>\n"+
		"\t\t<application container=\"default\" module=\"{0}\"/>\n"+
		"\t</runtime>\n"+
		"</deploy>";

	/**
	 * Only the file name is substituted, so "apps/Main.sbapp" produces module="Main.sbapp".
	 */
	private String getDeployForSingleApp(File app) {
		return MessageFormat.format(SINGLE_APP_DEPLOY_TEXT, app.getName());
	}

	public void setApp(String app) throws StreamBaseException {
		// An application and a deploy file are mutually exclusive. Calling this twice also fails,
		// because the first call sets deployFileText.
		if (deployFileText != null) {
			throw new StreamBaseException("Specify an application or a deploy file, but not both");
		}
		File appFile = new File(app);
		deployFileText = getDeployForSingleApp(appFile);
		Msg.info(deployFileText);
		// The generated deploy text names only the file, not its path, so this locator for the
		// application's directory is what lets the module be found.
		parseContext.appendModuleResolver("Resolver for app specified on the command line",
				new FileModuleLocator(appFile.getAbsoluteFile().getParentFile()));
	}

	public String getConf() throws StreamBaseException {
		JarFile jf = null;
		InputStream is = null;
		try {
			jf = new JarFile(bundlePath);

			ZipEntry entry = jf.getEntry("bundle.sbconf");
			if (entry == null) {
				throw new StreamBaseException(Msg.format("Error no config file found in Bundle {0}", this.bundlePath));
			}
			is = jf.getInputStream(entry);
			// The entry bytes are decoded with the platform default charset.
			return new String(Util.drainStream(is));
		} catch (FileNotFoundException e) {
			throw new StreamBaseException(Msg.format("Bundle {0} could not be opened", this.bundlePath), e);
		} catch (IOException e) {
			throw new StreamBaseException(Msg.format("Error opening Bundle {0}", this.bundlePath), e);
		}finally{
			// Both the stream and the jar are closed on every path, including the exceptions
			// thrown above.
			Util.close(is);
			Util.close(jf);
		}
	}

	public void replaceConf(String confPath) throws IOException, StreamBaseException {
		String newConfString = Util.readAll(new File(confPath));

		File inFile = bundlePath;
		File oldFile = new File(bundlePath + ".old");
		File tmpFile = new File(bundlePath + ".new");

		// A stale ".new" file from an earlier run must be removed first, or the rename into place
		// below could not be trusted to install this run's output.
		if (tmpFile.exists() && !tmpFile.delete()) {
			throw new StreamBaseException(Msg.format("Could not delete temporary file {0}", tmpFile.getPath()));
		}

		// The whole new bundle is written to the temporary file before either rename. A failure
		// while copying leaves the original bundle untouched.
		JarFile bundleIn = new JarFile(inFile);
		JarOutputStream bundleOut = null;
		try {
			bundleOut = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)));
			Enumeration<JarEntry> entries = bundleIn.entries();
			while(entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				// Every entry except the configuration is copied unchanged. The configuration
				// entry is replaced by the new file's text, even if that text is empty.
				if (entry.getName().equals("bundle.sbconf")) {
					bundleOut.putNextEntry(new ZipEntry("bundle.sbconf"));
					bundleOut.write(newConfString.getBytes());
				}
				else {
					JarEntry outEntry = new JarEntry(entry);
					outEntry.setCompressedSize(-1);
					bundleOut.putNextEntry(outEntry);
					Util.drainStream(bundleIn.getInputStream(entry),bundleOut);
				}
			}
		} finally {
			Util.close(bundleIn);
			Util.close(bundleOut);
		}

		// The original is moved aside before the new file takes its name. If the second rename
		// fails, both copies are still on disk under the names given in the message.
		if (!inFile.renameTo(oldFile)) {
			throw new StreamBaseException(
					Msg.format("Problem renaming the orignal file {0} to {1}, "+
							"leaving the temporary bundle {2} behind",
							inFile.getPath(), oldFile.getPath(), tmpFile.getPath()));
		}

		if (!tmpFile.renameTo(inFile)) {
			throw new StreamBaseException(
					Msg.format("Problem renaming to orignal file name {0}, "+
							"leaving the original bundle in {1} and the new temporary bundle in {2}",
							inFile.getPath(), oldFile.getPath(), tmpFile.getPath()));
		}
		// best effort: the old bundle is removed when the JVM exits
		oldFile.deleteOnExit();
	}

	/**
	 * @param includeCompiled if true, the bundle will include compiled code.
	 */
	public void setIncludeCompiledCode(boolean includeCompiled){
		this.includeCompiled = includeCompiled;
	}


	public void makeBundle(IProgressMonitor monitor) throws StreamBaseException,  InterruptedException{

		if(Msg.debug()) {
			Msg.debug("Making bundle with config file: {0}", this.initialConfiguration.getUnmodifiedConf().serialize());
		}
		RuntimeEnv env = new RuntimeEnv(initialConfiguration, parseContext.getTypecheckEnv());
		int options = 0xe;
		if(includeCompiled) {
			options |= 1;
		}

		SBARGenerator sbarGen = new SBARGenerator(env, parseContext, new Params(), new Params(), options);

		if (this.ignoreList != null) {
			sbarGen.addIgnore(Arrays.asList(ignoreList));
		}
		// Required resources are handed to the generator only when at least one was added.
		if (!this.requiredResources.isEmpty()) {
			sbarGen.addRequiredResourcesToInclude(this.requiredResources);
		}

		final File bundleFile = bundlePath;
		// The extension check ignores case, so "X.SBBUNDLE" is accepted. It runs before any
		// existing file is deleted.
		if (!bundleFile.getName().toLowerCase().endsWith(BUNDLE_EXTENSION)) {
			throw new StreamBaseException(Msg.format("Bundle name \"{0}\" must end with \"" + BUNDLE_EXTENSION + "\"", bundleFile.getName()));
		}

		// An existing bundle is deleted only when overwriting was requested. Otherwise creation
		// stops before anything is written.
		if (bundleFile.exists()) {
			if (this.overWriteBundle) {
				if (!bundleFile.delete()) {
					throw new StreamBaseException(
							Msg.format("Could not overwrite bundle file: {0}",
									this.bundlePath));
				}
			} else {
				throw new StreamBaseException(
						Msg.format("The bundle file can not already exist: {0}",
								this.bundlePath));
			}
		}

		String name = bundleFile.getName();
		RuntimeConf runtimeConf = null;
		// Deploy text, whether read from a file or generated by setApp, takes precedence over the
		// runtime section of the configuration.
		if (this.deployFileText != null) {
			runtimeConf =  new DeployConf(this.deployFileText, this.initialConfiguration);
		}
		else {
			runtimeConf = this.initialConfiguration;
		}

		sbarGen.create(name, null, runtimeConf, 6, bundleFile, new ProgressMonitorWithWarnings(monitor));

	}



	/**
	 * Writes a translated config file to the specified stream and returns a List<String> of paths to jars and class folders
	 * referenced by the java-vm section, which must be added to the bundle.
	 * 
	 * @param configuration The configuration file to translate.
	 * @param bundleOut output stream to write configuration to.
	 * @return List<String> of class and jar paths.
	 * @throws IOException
	 * @throws StreamBaseException
	 */
	public static List<String> writeTranslatedConf(SBDConf configuration, OutputStream bundleOut) throws IOException,  StreamBaseException {
		if(Msg.debug()) {
			Msg.debug("Translating config file");
		}
		if(Msg.debug2()) {
			Msg.debug2("Config file contents prior to translation: {0}", configuration.getUnmodifiedConf().serialize());
		}
		// Sections are written in a fixed order: global, runtime, java-vm, then every remaining
		// module copied as is.
		bundleOut.write(new String("<?xml version=\"1.0\"?>\n").getBytes());
		bundleOut.write(new String("<streambase-configuration>\n\n").getBytes());
		// <global>
		doGlobal(configuration, bundleOut);
		// <runtime>
		doRuntime(configuration, bundleOut);
		// <java-vm> ("jar" and "dir" elements)
		List<String> jarsAndClassFolders = doJVM(configuration, bundleOut);
		// All other modules except "global", "runtime", and "java-vm"
		HashSet<String> omitList = new HashSet<String>();
		// These three sections were already written above in translated form, so they must not be
		// copied a second time.
		omitList.add("global");
		omitList.add("runtime");
		omitList.add("java-vm");
		NodeList nodeList = configuration.getUnmodifiedConf().getClonedElement().getChildNodes();
		for (int i=0; i<nodeList.getLength(); i++) {
			Node topNode = nodeList.item(i);
			if (topNode ==  null) {
				break;
			}
			Node node = topNode;
			if (node == null) {
				break;
			}
			if (!omitList.contains(node.getNodeName())) {
				copyModule(configuration, bundleOut, node);
			}
		}
		bundleOut.write(new String("</streambase-configuration>\n").getBytes());
		return jarsAndClassFolders;
	}

	/**
	 * Copy runtime{} section from configuration to the bundle.conf file that's being written to bundleOut by
	 * removing the application {} and container-connections {} sub-elements.
	 * 
	 * @param configuration runtime{} section from the original .sbconf.
	 * @param bundleOut output bundle.conf stream.
	 * @throws StreamBaseException
	 * @throws IOException
	 */
	private static void doRuntime(SBDConf configuration, OutputStream bundleOut) throws StreamBaseException, IOException {
		Element runtimeElement;
		// With no runtime module, an empty <runtime> element is written, so the section is always
		// present.
		if (!configuration.getUnmodifiedConf().hasModule("runtime")) { // pick up default
			runtimeElement = Xml.newDocument().createElement("runtime");
		}
		else {
			// Get the runtime module
			runtimeElement = configuration.getUnmodifiedConf().getModuleTag(Xml.REQUIRED, "runtime").getClonedElement();
			// remove all of the <application> and <container-connections> from the module
			List<Element> elementsToRemove = new ArrayList<Element>();
			for(Element child : Xml.elementsIter(runtimeElement)){
				String nodeName = child.getNodeName();
				if("application".equals(nodeName) || "container-connections".equals(nodeName)){
					elementsToRemove.add(child);
				}
			}
			for(Element elementToRemove : elementsToRemove){
				runtimeElement.removeChild(elementToRemove);
			}
		}
		String runtimeSection = Xml.serialize(runtimeElement, true);
		bundleOut.write(runtimeSection.getBytes());
	}

	/**
	 * Copy the global{} section from configuration to the bundle.conf file that's being written to bundleOut,
	 * and also add some other elements needed for bundling.
	 * 
	 * @param configuration
	 * @param bundleOut
	 * @throws StreamBaseException
	 * @throws IOException
	 */
	private static void doGlobal(SBDConf configuration, OutputStream bundleOut) throws StreamBaseException, IOException {
		ConfTag sTag = configuration.getUnmodifiedConf().getModuleTag(Xml.NOT_REQUIRED, "global");
		bundleOut.write(new String("<global>\n").getBytes());
		// The bundle's own search directories are always written first. Any module-search or
		// operator-resource-search entries in the source configuration are dropped below.
		bundleOut.write(new String("    <module-search directory=\"modules\"/>\n").getBytes());
		bundleOut.write(new String("    <operator-resource-search directory=\"resources\"/>\n").getBytes());
		if (sTag != null) {
			NodeList runtimeTagChildren =  sTag.getClonedElement().getChildNodes();
			for (int i=0; i<runtimeTagChildren.getLength(); i++) {
				if ("module-search".equals(runtimeTagChildren.item(i).getNodeName())) {
					// ignore, added above
				}
				else if ("operator-resource-search".equals(runtimeTagChildren.item(i).getNodeName())) {
					// ignore, added above
				}
				else if ("plugin".equals(runtimeTagChildren.item(i).getNodeName())) {
					Msg.warn(Msg.format("Bundling native libraries not currently supported: {0}",
							runtimeTagChildren.item(i).toString()));
					copyOrDropNode(bundleOut, runtimeTagChildren.item(i), 1);
				}
				else {
					copyOrDropNode(bundleOut, runtimeTagChildren.item(i), 1);
				}
			}
		}
		bundleOut.write(new String("</global>\n\n").getBytes());
	}

	/**
	 * Copy the java-vm{} section from configuration to the bundle.conf file that's being written to bundleOut,
	 * with the following changes:
	 * 
	 * 1)  Update "jar" elements to reflect paths in the java-resources folder of the bundle.
	 * 
	 * 2)  Remove "dir" elements and create a single entry that references the java-resources folder.
	 * @param configuration
	 * @param bundleOut
	 * @return a list of class directories and jar files to add to the bundle.
	 * @throws StreamBaseException
	 * @throws IOException
	 */
	private static List<String> doJVM(SBDConf configuration, OutputStream bundleOut) throws StreamBaseException, IOException {
		ConfTag sTag = configuration.getUnmodifiedConf().getModuleTag(Xml.NOT_REQUIRED, "java-vm");
		ArrayList<String> copyList = new ArrayList<String>();
		Map<String, String> bundleResourceMap = new HashMap<String, String>();
		// Without a java-vm module, no section is written and the returned list is empty.
		if (sTag != null) {
			bundleOut.write(new String("<java-vm>\n").getBytes());
			NodeList runtimeTagChildren =  sTag.getClonedElement().getChildNodes();
			boolean needDirPathEntry = false;
			for (int i=0; i<runtimeTagChildren.getLength(); i += 1) {
				if ("jar".equals(runtimeTagChildren.item(i).getNodeName())) {
					Node fileNode = runtimeTagChildren.item(i).getAttributes().getNamedItem("file");
					String filePath = fileNode.getNodeValue();
					// Jars are flattened into java-resources by base name, so "/a/lib/x.jar"
					// becomes "java-resources/x.jar".
					String fileName = getBaseName(filePath);
					// The map keeps the first path seen for each base name and serves only to
					// detect a second path with the same name.
					if (bundleResourceMap.get(fileName) != null) {
						String path = bundleResourceMap.get(fileName);
						if (!path.equals(filePath)) {
							Msg.warn(
									Msg.format("The same jar file name referenced from two " +
											"different paths is not supported: {0}, {1}",
											filePath, path));
						}
					} else {
						bundleResourceMap.put(fileName, filePath);
					}
					bundleOut.write(new String(
							"    <jar file=\"" +
							"java-resources" +
							"/" + fileName + "\"/>\n").getBytes());
					copyList.add(filePath);
					// Any jar also requires the single java-resources dir entry written after the
					// loop.
					needDirPathEntry = true;
					// only one <dir> element in the bundle
				} else if ("dir".equals(runtimeTagChildren.item(i).getNodeName())) {
					Node dirNode = runtimeTagChildren.item(i).getAttributes().getNamedItem("path");
					String fName = dirNode.getNodeValue();
					// Empty directories are not added.
					File f = new File(ConfFile.expandEnvironmentVariables(fName,
							configuration.getEnvironmentVariableSubstitutions()));
					// The check uses the expanded path, while the copy list receives the path as
					// written. A missing or empty directory adds nothing.
					if (f.isDirectory() && f.listFiles().length > 0) {
						copyList.add(fName);
						needDirPathEntry = true;
					}
				} else {
					copyOrDropNode(bundleOut, runtimeTagChildren.item(i), 1);
				}
			}

			// dir path
			if (needDirPathEntry) {
				bundleOut.write(new String(
						"    <dir path=\"" +
						"java-resources" +
						"\"/>\n").getBytes());
			}
			bundleOut.write(new String("</java-vm>\n\n").getBytes());
		}
		return copyList;
	}

	/**
	 * Copy an entire module to the bundle.conf file being written to bundleOut.
	 * 
	 * @param configuration
	 * @param bundleOut
	 * @param node
	 * @throws StreamBaseException
	 */
	private static void copyModule(SBDConf configuration, OutputStream bundleOut, Node node) throws StreamBaseException {
		String section = node.getNodeName();
		ConfTag stag = configuration.getUnmodifiedConf().getModuleTag(Xml.NOT_REQUIRED, section);
		// A section name with no matching module tag writes nothing.
		if (stag != null) {
			try {
				bundleOut.write(new String("<" + section + ">\n").getBytes());
				NodeList runtimeTagChildren =  stag.getClonedElement().getChildNodes();
				for (int i=0; i<runtimeTagChildren.getLength(); i++) {
					copyOrDropNode(bundleOut, runtimeTagChildren.item(i), 1);
				}
				bundleOut.write(new String("</" + section + ">\n\n").getBytes());
			}
			catch (IOException e) {
				throw new StreamBaseException(Msg.format("Bundle error copying section {0}", section), e);
			}
		}
	}

	/**
	 * recurse through an xml tree
	 */
	private static boolean copyOrDropNode(OutputStream bundleOut, Node node, int depth) throws IOException{
		// comments are dropped
		if ("#comment".equals(node.getNodeName())) {
			return false;
		}
		// text (blank lines between elements)
		if ("#text".equals(node.getNodeName())) {
			return false;
		}
		String pName = node.getNodeName();

		NamedNodeMap att = node.getAttributes();
		StringBuffer attList = new StringBuffer();
		for (int i=0; i<att.getLength(); i++) {
			Node thisNode = att.item(i);
			String name = thisNode.getNodeName();
			String value = thisNode.getNodeValue();
			// Attribute values are escaped for XML; attribute names are written unchanged.
			String quotedValue = Xml.xmlEscape(value);
			attList.append(name+"=\""+quotedValue+"\" ");
		}
		// Each level of depth indents by four spaces, so depth 2 gives eight.
		StringBuffer indent = new StringBuffer();
		for (int i=0; i<depth; i++) {
			indent.append("    ");
		}
		String nvs = attList.toString();

		NodeList nodeList = node.getChildNodes();
		// An element with no child nodes is written self-closing. For example, <dir path="x"/> at
		// depth 1 becomes four spaces followed by <dir path="x"  />.
		if (nodeList.getLength() > 0) {
			bundleOut.write(Msg.format("{0}<{1} {2} >\n", indent, pName, nvs).getBytes());
		}
		else {
			bundleOut.write(Msg.format("{0}<{1} {2} />\n", indent, pName, nvs).getBytes());
		}
		for (int i=0; i<nodeList.getLength(); i++) {
			Node topNode = nodeList.item(i);
			if (topNode ==  null) {
				break;
			}
			Node childNode = topNode;
			if (childNode ==  null) {
				break;
			}
			copyOrDropNode(bundleOut, childNode, depth+1);
		}
		if (nodeList.getLength() > 0) {
			bundleOut.write(Msg.format("{0}</{1}>\n", indent, pName).getBytes());
		}
		return true;
	}

	static void validateBundle(Manifest man) throws StreamBaseException {
		validateBundle(man, false);
	}

	static void validateBundle(Manifest man, boolean overrideVersionChecking) throws StreamBaseException {
		if (man == null) {
			throw new StreamBaseException("No MANIFEST found in bundle");
		}
		Attributes att = man.getMainAttributes();
		if (att == null) {
			throw new StreamBaseException("No main attributes found in MANIFEST");
		}
		String mv = att.getValue(Attributes.Name.MANIFEST_VERSION);
		String bv = att.getValue(BUNDLE_VERSION);
		String createdBy = att.getValue("Created-By");
		String sv = att.getValue(STREAMBASE_VERSION);
		String cd = att.getValue(BUNDLE_CREATE_DATE);

		// Verify bundles StreamBase version at runtime
		if(Version.VERSION.equals("no.version.defined")) {
			Msg.warn("StreamBase version unknown; unable to verify bundle StreamBase version compatibility");
		}
		else {
			// Only major.minor is compared, so a server at 7.1.4 accepts a bundle built with 7.1.0
			// but rejects one built with 7.2.0.
			String majorMinorVersion = Version.VERSION.substring(0, Version.VERSION.lastIndexOf('.'));//turn 1.2.3 into 1.2
			if(null == sv) {
				Msg.warn("Problem parsing StreamBase version from bundle manifest");
			}
			else {
				String bundleMajorMinorVersion = sv.substring(0, sv.lastIndexOf('.'));
				if(!majorMinorVersion.equals(bundleMajorMinorVersion)) {
					String errMsg = Msg.format("Version mismatch. This is StreamBase version {0}, but " +
							"the bundle is built with version {1}", Version.VERSION, sv);
					// The override turns a major.minor mismatch into a warning. The bundle-format
					// check below has no such override.
					if(!overrideVersionChecking) {
						throw new StreamBaseException(errMsg);
					}
					Msg.warn(errMsg);
				}
			}
		}

		// Verify bundle version
		if(null == bv) {
			Msg.warn("Problem parsing bundle version from bundle manifest");
		}
		else {
			// The bundle format version must match exactly. There is no ordering, so "2.0" and
			// "2.2" are both rejected by a "2.1" bundler.
			if(!bv.equals(THIS_BUNDLER_VERSION)){
				throw new StreamBaseException(
						Msg.format("Bundle version is {0}, but this server supports version {1}", bv,
								THIS_BUNDLER_VERSION));
			}
		}
		Msg.debug(Msg.format("Bundle info: Manifest-Version: {0}, Bundle-Version: {1}, Created-By: {2}, StreamBase-Version {3}, Bundle-CreateDate: {4}",
				new Object[] {mv, bv, createdBy, sv, cd}));
	}

	private static String getBaseName(String path) {
		return new File(path).getName();
	}

	/**
	 * Resources are appended to those already added, and duplicates are kept.
	 */
	public void includeRequiredResources(List<Pair<File, IPath>> additionalResources) {
		this.requiredResources.addAll(additionalResources);
	}

}
