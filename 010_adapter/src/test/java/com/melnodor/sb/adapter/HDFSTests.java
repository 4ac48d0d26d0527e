package com.melnodor.sb.adapter;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.unittest.SBServerManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

/**
 * The HDFS of the tests (a NameNode and a DataNode in the test's JVM, on loopback, keeping their data in a folder) and
 * the test applications of src/test/resources, loaded into an embedded server with @NAME@ tokens replaced.
 */
public final class HDFSTests {
    private HDFSTests() {
    }

    public static MiniDFSCluster startHdfs(File dir) throws Exception {
        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(dir, "hdfs").getAbsolutePath());
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        cluster.waitActive();
        return cluster;
    }

    /**
     * @return a Hadoop configuration file naming the HDFS as the default file system
     */
    public static File coreSite(File dir, MiniDFSCluster cluster) throws Exception {
        return write(dir, "core-site.xml", "<?xml version=\"1.0\"?><configuration>"
                + "<property><name>fs.defaultFS</name><value>" + cluster.getURI() + "</value></property></configuration>");
    }

    /**
     * @param tokens pairs of a token name and its value
     */
    public static void load(SBServerManager server, String resource, File dir, String container, Object... tokens)
            throws Exception {
        String text;
        try (InputStream in = HDFSTests.class.getResourceAsStream("/" + resource)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < tokens.length; i += 2) {
            text = text.replace("@" + tokens[i] + "@", String.valueOf(tokens[i + 1]));
        }
        File app = write(dir, container + "-" + resource, text);
        server.loadApp(app.getAbsolutePath(), container);
    }

    /**
     * Loads an application that must fail to load.
     * @return the messages of the failure and its causes, one a line
     */
    public static String loadFails(SBServerManager server, String resource, File dir, String container,
            Object... tokens) throws Exception {
        try {
            load(server, resource, dir, container, tokens);
        } catch (StreamBaseException e) {
            StringBuilder messages = new StringBuilder();
            for (Throwable t = e; t != null; t = t.getCause()) {
                messages.append(t.getMessage()).append('\n');
            }
            return messages.toString();
        }
        throw new AssertionError(container + " loaded");
    }

    public static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
