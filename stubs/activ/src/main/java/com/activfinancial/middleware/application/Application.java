// Stand-in for the ACTIV middleware's application: its settings and the thread delivering its clients' callbacks.
package com.activfinancial.middleware.application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Application {
    private final Settings settings;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ACTIV application");
        t.setDaemon(true);
        return t;
    });

    public Application(Settings settings) {
        this.settings = settings;
    }

    public Settings getSettings() {
        return settings;
    }

    public void startThread() {
        thread.execute(() -> { });
    }

    /** The application's end point; terminating it stops the application's thread. */
    public final class ManagedEndPoint {
        public void terminate() {
            thread.shutdown();
        }
    }

    public ManagedEndPoint getManagedEndPoint() {
        return new ManagedEndPoint();
    }

    /** Ends the application's thread once the callbacks posted so far have run. */
    public void postDiesToThreads() {
        thread.shutdown();
    }

    /** Runs a callback on the application's thread (dropped once the application has ended). */
    public void post(Runnable callback) {
        if (!thread.isShutdown()) {
            thread.execute(callback);
        }
    }
}
