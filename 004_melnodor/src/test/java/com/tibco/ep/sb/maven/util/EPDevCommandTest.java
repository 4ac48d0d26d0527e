/*
 * Runs the epdev command-line entry point in a child JVM against a temporary installation, then
 * checks its exit codes, its output and the files it leaves. Before each test, installation()
 * builds that installation: a settings file that points the local repository at a temporary folder
 * with offline mode on, a product artifact zip holding the client jar, and a jdk link to the
 * running Java home. epdev() starts the command with that home and stores its stdout and stderr in
 * the out and err fields, which the tests then inspect. The Maven test is skipped unless mvn is on
 * the PATH and the needed plugins are in the user's repository.
 */
package com.tibco.ep.sb.maven.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.melnodor.sb.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * epdev (EPDevCommand.main, in a JVM of its own) on an installation whose product artifact zip holds
 * this project's client jar: "install maven" and "deploy maven" merge it into the local repository a
 * settings file names (Maven runs offline), the clean verbs remove this project's artefacts, its
 * maker's, or everything.
 */
public class EPDevCommandTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Repository-relative path of the client jar. It is the entry name inside the artifact zip and
     * also the path checked after install and deploy, so the command must keep it unchanged.
     */
    private static final String JAR = "com/melnodor/sb/002_com/1.0-SNAPSHOT/002_com-1.0-SNAPSHOT.jar";

    private File home;
    private File repo;
    private File settings;
    /**
     * Bytes of the client jar as written into the zip; the install and deploy results are compared
     * with them byte for byte.
     */
    private byte[] jar;
    /**
     * Stdout and stderr of the most recent epdev() call, replaced on each call.
     */
    private String out;
    private String err;

    @Before
    public void installation() throws Exception {
        home = tmp.newFolder("home");
        // The repo folder is only named in the settings and not created here, so install must
        // create it and clean-all can be checked by its absence.
        repo = new File(tmp.getRoot(), "repo");
        settings = tmp.newFile("settings.xml");
        Files.write(settings.toPath(), ("<settings><localRepository>" + repo + "</localRepository><offline>true</offline></settings>")
            .getBytes(StandardCharsets.UTF_8));
        // Where the Version class was loaded from: a packaged jar, or a classes directory when the
        // client has not been packaged yet.
        Path built = Paths.get(Version.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File zip = new File(home, "sdk/maven/product-artifact/sb-10.5.0-artifacts.zip");
        zip.getParentFile().mkdirs();
        if (Files.isDirectory(built)) {
            // a reactor build that has not packaged the client yet: its class folder as a jar
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream j = new ZipOutputStream(b); Stream<Path> files = Files.walk(built)) {
                // Each regular file becomes one entry, named by its path relative to the class
                // folder; directories get no entries of their own.
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    j.putNextEntry(new ZipEntry(built.relativize(f).toString()));
                    j.write(Files.readAllBytes(f));
                }
            }
            jar = b.toByteArray();
        } else {
            jar = Files.readAllBytes(built);
        }
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry(JAR));
            z.write(jar);
        }
        // The installation's jdk entry is a symbolic link to the running JVM's home, so the file
        // system must allow symbolic links.
        Files.createSymbolicLink(new File(home, "jdk").toPath(), Paths.get(System.getProperty("java.home")));
    }

    /**
     * Starts EPDevCommand.main in a new JVM with this test's class path and streambase.home set to
     * the temporary home. It waits up to 300 seconds, stores the output and returns the exit code.
     * Each call writes to new temporary files, so out and err only hold that call's output.
     */
    private int epdev(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dstreambase.home=" + home, "-cp", System.getProperty("java.class.path"), EPDevCommand.class.getName()));
        cmd.addAll(Arrays.asList(args));
        File o = tmp.newFile();
        File e = tmp.newFile();
        Process p = new ProcessBuilder(cmd).redirectOutput(o).redirectError(e).start();
        // A timeout fails here, before exitValue() is called; exitValue() would throw on a process
        // that is still running.
        assertTrue(p.waitFor(300, TimeUnit.SECONDS));
        out = new String(Files.readAllBytes(o.toPath()), StandardCharsets.UTF_8);
        err = new String(Files.readAllBytes(e.toPath()), StandardCharsets.UTF_8);
        return p.exitValue();
    }

    @Test
    public void productArtifactsAreInstalledAndDeployedThroughMaven() throws Exception {
        // Maven runs offline on the plugins of the user's local repository (skipped when the wagon and
        // archetype plugins are not there); only the merge goes to the temporary one
        Path userRepo = Paths.get(System.getProperty("user.home"), ".m2", "repository");
        // The first file named mvn that is executable, searching the PATH folders in order; null
        // when there is none.
        Path mvn = Stream.of(System.getenv("PATH").split(File.pathSeparator)).map(d -> Paths.get(d, "mvn"))
            .filter(Files::isExecutable).findFirst().orElse(null);
        assumeTrue(mvn != null && Files.isDirectory(userRepo.resolve("org/codehaus/mojo/wagon-maven-plugin"))
            && Files.isDirectory(userRepo.resolve("org/apache/maven/plugins/maven-archetype-plugin")));
        // The Maven home is two levels above the real mvn file once links are resolved, so
        // /opt/maven/bin/mvn gives /opt/maven.
        String mavenHome = mvn.toRealPath().getParent().getParent().toString();
        // Plugins come from the user's repository through maven.repo.local, while the settings
        // file names the temporary repo that receives the merge.
        String[] maven = { "-s", settings.getPath(), "--maven-home", mavenHome, "-Dmaven.repo.local=" + userRepo };

        // The first install names repo explicitly through -Drepository, and it must copy the jar
        // and write an archetype catalog.
        assertEquals(0, epdev(concat(maven, "-Drepository=" + repo, "install", "maven")));
        assertTrue(out, out.contains("Finding product Maven artifacts to install into " + repo) && out.contains("Done with installation."));
        assertArrayEquals(jar, Files.readAllBytes(new File(repo, JAR).toPath()));
        assertTrue(new File(repo, "archetype-catalog.xml").isFile());

        // Without -Drepository the settings' local repository is the same repo, which already
        // holds the artifacts, so the command must report that nothing changed.
        assertEquals(0, epdev(concat(maven, "install", "maven")));
        assertTrue(out, out.contains("Local repository is up to date."));

        File dest = new File(tmp.getRoot(), "dest");
        // The output names the destination as a file URI, so the expected text is built from the
        // URI form of the path.
        String destUri = dest.toPath().toUri().toString();
        assertEquals(0, epdev(concat(maven, "deploy", "maven", dest.getPath())));
        assertTrue(out, out.contains("Maven artifacts are in " + destUri) && out.contains("Done with deployment."));
        assertArrayEquals(jar, Files.readAllBytes(new File(dest, JAR).toPath()));
    }

    @Test
    public void cleanRemovesThisProjectsItsMakersOrAllArtifacts() throws Exception {
        // Three folders: this project's group, a sibling under the same parent, and one outside
        // it. Each gets a one-byte file so none is empty.
        for (String d : new String[] { "com/melnodor/sb/002_com", "com/melnodor/other", "org/other" }) {
            new File(repo, d).mkdirs();
            Files.write(new File(repo, d + "/x.jar").toPath(), new byte[1]);
        }
        // clean removes the whole group folder, not only the 002_com artifact, and leaves the
        // sibling folder in place.
        assertEquals(0, epdev("-s", settings.getPath(), "clean", "maven"));
        assertFalse(new File(repo, "com/melnodor/sb").exists());
        assertTrue(new File(repo, "com/melnodor/other/x.jar").exists());
        assertEquals(0, epdev("-s", settings.getPath(), "clean-tibco", "maven"));
        assertFalse(new File(repo, "com/melnodor").exists());
        assertTrue(new File(repo, "org/other/x.jar").exists());
        // clean-all deletes the repository folder itself.
        assertEquals(0, epdev("-s", settings.getPath(), "clean-all", "maven"));
        assertFalse(repo.exists());
        // Cleaning when nothing is left still exits 0, and stderr names the folder it would have
        // removed.
        assertEquals(0, epdev("-s", settings.getPath(), "clean", "maven"));
        assertTrue(err, err.contains("Nothing to clean under " + new File(repo, "com/melnodor/sb")));
    }

    @Test
    public void badSettingsAndCommandsAreRefused() throws Exception {
        File none = new File(tmp.getRoot(), "none.xml");
        assertEquals(1, epdev("-s", none.getPath(), "install", "maven"));
        assertEquals("No Maven user settings at " + none, err.trim());
        assertEquals(1, epdev("-s", settings.getPath(), "frob", "maven"));
        assertTrue(err, err.startsWith("No command frob maven") && err.contains("install maven:"));
        assertEquals(1, epdev("-s", settings.getPath(), "deploy", "maven"));
        assertTrue(err, err.startsWith("deploy maven expects a destination"));
        assertEquals(1, epdev("-s", settings.getPath(), "install", "maven", "extra"));
        assertTrue(err, err.startsWith("No parameters expected for install maven"));
    }

    private static String[] concat(String[] a, String... b) {
        List<String> l = new ArrayList<String>(Arrays.asList(a));
        l.addAll(Arrays.asList(b));
        return l.toArray(new String[0]);
    }
}
