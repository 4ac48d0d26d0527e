/*
 * Drives a Python child process over a socket. Each setVariable, getVariable and execute call
 * becomes one request frame and one response frame. Every request passes through three
 * single-thread executors in turn: the writer sends the frame, the reader parses the reply, and
 * the dispatcher completes the future returned to the caller. Because each executor runs its tasks
 * in submission order, replies are matched to requests purely by their order on the stream. The
 * termination future is shared state: once close or an I/O failure completes it, every write or
 * read step not yet started fails with IllegalStateException.
 */
package com.melnodor.sb.adapter.python;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PythonProxyImpl implements PythonProxy {
    private static final Logger logger = LoggerFactory.getLogger(PythonProxyImpl.class);

    /**
     * Closed by close; closing it makes a read blocked on istream fail, which lets the reader
     * executor finish.
     */
    private final Socket socket;
    /**
     * Child process that close destroys; exposed through getEngine.
     */
    private final Process engine;
    /**
     * Buffered at 64 KiB, so nothing reaches the peer until a write step calls flush, which each
     * write step does after its frame.
     */
    private final DataOutputStream ostream;
    private final DataInputStream istream;
    private final ExecutorService reader;
    private final ExecutorService writer;
    private final ExecutorService dispatcher;
    /**
     * Completed normally by close or exceptionally by an I/O failure in a request; ensureAlive
     * checks it around every step.
     */
    private final CompletableFuture<Void> termination = new CompletableFuture<>();

    /**
     * Worker threads are named after name, e.g. "py1" gives "py1.Reader", "py1.Writer" and
     * "py1.Dispatcher".
     */
    public PythonProxyImpl(Socket socket, Process engine, String name) throws IOException {
        this.socket = socket;
        this.engine = engine;
        ostream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 65536));
        istream = new DataInputStream(socket.getInputStream());
        reader = Executors.newSingleThreadExecutor(r -> new Thread(r, name + ".Reader"));
        writer = Executors.newSingleThreadExecutor(r -> new Thread(r, name + ".Writer"));
        dispatcher = Executors.newSingleThreadExecutor(r -> new Thread(r, name + ".Dispatcher"));
    }

    @Override
    public CompletableFuture<Object> setVariable(String name, Object value) {
        return submit(
            () -> {
                try {
                    // The value is pickled into memory first, so a value that fails to pickle
                    // throws before any byte of the frame reaches ostream, and the stream stays
                    // aligned for later requests.
                    ByteArrayOutputStream pickled = new ByteArrayOutputStream();
                    DataOutputStream pickledStream = new DataOutputStream(pickled);
                    PythonSerDe.writePickle(pickledStream, value);
                    pickledStream.flush();
                    // Frame layout: type byte S, the length-prefixed name, then the raw pickle
                    // bytes with no length of their own.
                    PythonSerDe.writeFrameType(ostream, "S");
                    PythonSerDe.writeString(ostream, name);
                    pickled.writeTo(ostream);
                    ostream.flush();
                } catch (IOException e) {
                    throw new RuntimeException("Failed setting variable: " + name, e);
                } catch (Throwable e) {
                    throw new RuntimeException("Failed setting variable: " + name, e);
                }
            }
            ,
            () -> {
                try {
                    String frameType = PythonSerDe.readFrameType(istream);
                    // Only N is accepted; any other type, E included, becomes an IOException,
                    // which submit treats as a broken stream and terminates the proxy.
                    switch (frameType) {
                        case "N":
                            return null;
                        default:
                            throw new IOException("Unexpected frameType: " + frameType);
                    }
                } catch (IOException e) {
                    throw new RuntimeException("Failed setting variable: " + name, e);
                } catch (Throwable e) {
                    throw new RuntimeException("Failed setting variable: " + name, e);
                }
            }
        );
    }

    @Override
    public CompletableFuture<Object> getVariable(String name) {
        return submit(
            () -> {
                try {
                    // Frame layout: type byte G followed by the length-prefixed variable name.
                    PythonSerDe.writeFrameType(ostream, "G");
                    PythonSerDe.writeString(ostream, name);
                    ostream.flush();
                } catch (IOException e) {
                    throw new RuntimeException("Failed getting variable: " + name, e);
                } catch (Throwable e) {
                    throw new RuntimeException("Failed getting variable: " + name, e);
                }
            }
            ,
            () -> {
                try {
                    String frameType = PythonSerDe.readFrameType(istream);
                    switch (frameType) {
                        // V carries the pickled value; E carries an error message from the peer,
                        // which fails only this call because the wrapped cause is not an
                        // IOException.
                        case "V":
                            return PythonSerDe.readPickle(istream);
                        case "E":
                            throw new RuntimeException(PythonSerDe.readString(istream));
                        default:
                            throw new IOException("Unexpected frameType: " + frameType);
                    }
                } catch (IOException e) {
                    throw new RuntimeException("Failed getting variable: " + name, e);
                } catch (Throwable e) {
                    throw new RuntimeException("Failed getting variable: " + name, e);
                }
            }
        );
    }

    @Override
    public CompletableFuture<Object> execute(String script) {
        return submit(
            () -> {
                try {
                    // Frame layout: type byte X followed by the script as a length-prefixed UTF-8
                    // string.
                    PythonSerDe.writeFrameType(ostream, "X");
                    PythonSerDe.writeString(ostream, script);
                    ostream.flush();
                } catch (IOException e) {
                    throw new RuntimeException("Failed executing script", e);
                } catch (Throwable e) {
                    throw new RuntimeException("Failed executing script", e);
                }
            }
            ,
            () -> {
                try {
                    String frameType = PythonSerDe.readFrameType(istream);
                    // N means the script finished with no result; E fails this call but leaves the
                    // proxy alive, while any other type terminates it.
                    switch (frameType) {
                        case "N":
                            return null;
                        case "E":
                            throw new RuntimeException(PythonSerDe.readString(istream));
                        default:
                            throw new IOException("Unexpected frameType: " + frameType);
                    }
                } catch (IOException e) {
                    throw new RuntimeException("Failed executing script", e);
                } catch (Throwable e) {
                    throw new RuntimeException("Failed executing script", e);
                }
            }
        );
    }

    /**
     * The read step is queued on reader only when its write completes, and writes complete in
     * submission order on the single writer thread, so replies are read in the order requests were
     * sent. If the write step throws, the read step is skipped.
     */
    private CompletableFuture<Object> submit(Runnable writeOp, Supplier<Object> readOp) {
        try {
            return CompletableFuture.runAsync(
                () -> {
                    // Checked before the write so queued requests fail fast after termination, and
                    // after it so a write that overlapped termination is not followed by a read.
                    this.<Void>ensureAlive();
                    try {
                        writeOp.run();
                    } finally {
                        this.<Void>ensureAlive();
                    }
                },
                writer
            ).thenApplyAsync(
                v -> {
                    this.<Object>ensureAlive();
                    try {
                        return readOp.get();
                    } finally {
                        this.<Object>ensureAlive();
                    }
                },
                reader
            ).exceptionally(
                x -> {
                    // x is normally a CompletionException whose cause is the RuntimeException
                    // thrown by a step, with the IOException possibly one level deeper. Only I/O
                    // failures, such as end of stream or an unexpected frame type, terminate the
                    // proxy; a peer error or a failed termination check does not.
                    Throwable cause = x.getCause();
                    if (cause instanceof IOException
                            || (cause != null && cause.getCause() instanceof IOException)) {
                        terminate(x);
                    }
                    // Rethrown so the returned future still fails with the same exception after
                    // termination is recorded.
                    throw (RuntimeException)x;
                }
            ).handleAsync(
                (r, x) -> { if (x != null) throw (RuntimeException)x; else return r; },
                dispatcher
            );
        } catch (RejectedExecutionException ree) {
            // runAsync hands the write step to writer at once, so after close has shut it down a
            // new call fails here synchronously instead of returning a future.
            throw new IllegalStateException("Child process instance terminated");
        }
    }

    @Override
    public void close() {
        // Completing termination first makes queued steps fail at ensureAlive instead of using the
        // socket being closed; if an I/O failure already completed it exceptionally, that outcome
        // is kept.
        terminate();
        try {
            socket.close();
        } catch (IOException e) {
            logger.error("Failed closing the socket", e);
        }
        engine.destroy();
        // Queued tasks still run after shutdown but fail at ensureAlive; writer and then reader
        // each get up to 10 seconds, while dispatcher is not awaited.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.error("Failed waiting for writer tasks to complete");
            }
        } catch (InterruptedException e) {
            logger.error("Failed waiting for writer tasks to complete");
            // Restores the interrupt flag and carries on with the remaining shutdown steps.
            Thread.currentThread().interrupt();
        }
        reader.shutdown();
        try {
            if (!reader.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.error("Failed waiting for reader tasks to complete");
            }
        } catch (InterruptedException e) {
            logger.error("Failed waiting for reader tasks to complete");
            Thread.currentThread().interrupt();
        }
        dispatcher.shutdown();
    }


    @Override
    public CompletableFuture<Void> getTerminationStatus() {
        return termination;
    }

    /**
     * Throws once termination is done, whether normally or exceptionally; the null return carries
     * no value.
     */
    private <T> T ensureAlive() {
        if (termination.isDone()) {
            throw new IllegalStateException("Child process instance terminated");
        }
        return null;
    }

    private void terminate() {
        termination.complete(null);
    }

    /**
     * Records the failure cause; has no effect if termination is already done.
     */
    private void terminate(Throwable x) {
        termination.completeExceptionally(x);
    }

    public Process getEngine() {
        return engine;
    }

}
