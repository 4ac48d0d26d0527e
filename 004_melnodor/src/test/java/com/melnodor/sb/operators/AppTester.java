package com.melnodor.sb.operators;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.ByteArrayContainerDescriptor;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.StreamTargetImpl;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Path;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the operator tests: runs a small application (StreamSQL text, EventFlow XML text or a
 * resource beside the test class) as container "default" of a container manager in the test's
 * JVM, enqueues rows to its input streams and collects what its streams carry, as text.
 */
public abstract class AppTester {

    protected RuntimeEnv env;
    protected ContainerManager cm;
    protected Container app;

    @Before
    public void startManager() throws Exception {
        env = new RuntimeEnv(conf(), new TypecheckEnv());
        cm = new ContainerManager(env, ContainerManager.createSystemSBAR(env));
        cm.getSystemContainer().start();
    }

    @After
    public void stopManager() {
        if (cm != null) {
            cm.shutdown(true);
        }
    }

    /** The server configuration the applications run with. */
    protected SBDConf conf() throws Exception {
        return SBDConf.EMPTY_CONF;
    }

    /** The text of a resource beside the test class. */
    protected String resource(String name) throws Exception {
        try (InputStream in = getClass().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Loads the application (typecheck, generate, compile, instantiate), not started yet. */
    protected Container load(String text) throws Exception {
        app = cm.addContainer(new ByteArrayContainerDescriptor("default", text,
            App.isXML(text) ? "default.sbapp" : "default.ssql"), null, null, null);
        return app;
    }

    /** Records each tuple the stream of the loaded application carries, as text. */
    protected List<String> tap(String stream) throws Exception {
        return tap(app.getModule(), stream);
    }

    /** Records each tuple the stream of the module (e.g. the system container's) carries, as text. */
    protected List<String> tap(final MainModule m, String stream) throws Exception {
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        m.getStreamConnections(stream, CaptureTransformStrategy.FLATTEN).addStreamTarget(new StreamTargetImpl(new Path("tap"))
        {
            @Override
            public void enqueue(DataClassBase dc) {
                try {
                    got.add(dc.serializeToTuple(null, CaptureManager.findCaptureManager(m)).toString());
                } catch (Exception e) {
                    got.add(e.toString());
                }
            }

            @Override
            public DataClassBase newDataClass() {
                return null;
            }
        });
        return got;
    }

    /** Enqueues rows (field values in schema order) to an input stream of the application. */
    protected void enqueue(String stream, Object[]... rows) throws Exception {
        StreamInfo info = cm.getStreamInfo(new Path("default." + stream), CaptureTransformStrategy.FLATTEN);
        Schema s = info.getProps().getSchema();
        for (Object[] row : rows) {
            Tuple t = s.createTuple();
            for (int i = 0; i < row.length; i++) {
                t.setField(i, row[i]);
            }
            info.getEnqueuer().externalEnqueue(t, 0, null);
        }
        app.drain();
    }

    /** Waits up to 10 s until the list holds at least n entries; returns it. */
    protected static List<String> await(List<String> got, int n) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (got.size() < n && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return got;
    }

    protected static Object[] row(Object... values) {
        return values;
    }
}
