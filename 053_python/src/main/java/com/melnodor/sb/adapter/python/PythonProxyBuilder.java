/*
 * Configures and launches a Python child process running the bundled worker.py and connects to it
 * over a loopback socket. Setters collect the executable, working directory, arguments,
 * environment and output mode. build() then opens a listening socket, starts the process with the
 * port in _SERVER_PORT, delivers the script through stdin or a temp file, and waits for the child
 * to connect before wrapping the socket and the process in a PythonProxyImpl.
 */
package com.melnodor.sb.adapter.python;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PythonProxyBuilder {

  /**
   * Copies a child's output stream to a logger line by line, so captured pipes are drained and the
   * child does not block when a pipe buffer fills.
   */
  private static class Stream2LogThread extends Thread {

    private final InputStream stream;
    private final Logger logger;

    public Stream2LogThread(InputStream stream, Logger logger, String name) {
      super(name);
      this.stream = stream;
      this.logger = logger;
    }

    @Override
    public void run() {
      // Ends at end of stream, and also ends quietly on any read error.
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
        String line;
        while ((line = reader.readLine()) != null) {
          logger.info(line);
        }
      } catch (Throwable e) {
        /* Fallthrough */
      }
    }
  }

  public static PythonProxyBuilder newBuilder() {
    return new PythonProxyBuilder();
  }

  /**
   * Defaults that PythonInstanceConfigLoader reads through the getters and keeps when a setting is
   * absent.
   */
  private String name = "Python";
  private String executable = "python";
  private String workingDir = ".";
  private boolean useTempFile = false;
  private boolean captureOutput = false;
  private Map<String, String> environment = new HashMap<>();
  private List<String> arguments = new LinkedList<>();
  private Logger logger = LoggerFactory.getLogger(this.getClass());

  public PythonProxyBuilder setExecutable(String executable) {
    this.executable = executable;
    return this;
  }

  public PythonProxyBuilder setName(String name) {
    this.name = name;
    return this;
  }

  public PythonProxyBuilder setWorkingDir(String workingDir) {
    this.workingDir = workingDir;
    return this;
  }

  public PythonProxyBuilder addEnvVariable(String name, String value) {
    this.environment.put(name, value);
    return this;
  }

  public PythonProxyBuilder addArgument(String value) {
    this.arguments.add(value);
    return this;
  }

  public PythonProxyBuilder setUseTempFile(boolean useTempFile) {
    this.useTempFile = useTempFile;
    return this;
  }

  public PythonProxyBuilder setLogger(Logger logger) {
    this.logger = logger;
    return this;
  }

  public PythonProxyBuilder setCaptureOutput(boolean captureOutput) {
    this.captureOutput = captureOutput;
    return this;
  }

  public String getExecutable() {
    return executable;
  }

  public String getWorkingDir() {
    return workingDir;
  }

  public boolean useTempFile()
  {
    return useTempFile;
  }

  public boolean isCaptureOutput() {
    return captureOutput;
  }

  /**
   * Picks how the child gets worker.py. It is read from a copied file when useTempFile is set, and
   * otherwise the child reads it from stdin, which pushScript fills after start.
   */
  private ProcessBuilder prepareProcess() throws Exception {
    if(useTempFile) {
      return prepareProcessWithTmpFile();
    } else {
      return prepareProcessWithStdin();
    }
  }

  /**
   * Each call creates a fresh temp directory and a fresh copy of worker.py.
   */
  private ProcessBuilder prepareProcessWithTmpFile() throws Exception {
    Path tempDir = Files.createTempDirectory("sb-python-");
    tempDir.toFile().deleteOnExit();
    Path workerPy = tempDir.resolve("worker.py");
    try (InputStream in = PythonProxyBuilder.class.getResourceAsStream("resources/worker.py")) {
      Files.copy(in, workerPy);
    }
    // deleteOnExit runs in reverse order of registration, so worker.py is removed before its
    // directory, which is then empty and can be deleted.
    workerPy.toFile().deleteOnExit();
    List<String> args = new LinkedList<>();
    args.add(this.executable);
    args.addAll(this.arguments);
    // The command is the executable, the user arguments, then the script path; for example python,
    // -u, <tmp>/worker.py.
    args.add(workerPy.toString());
    ProcessBuilder builder = new ProcessBuilder(args);
    builder.directory(new File(this.workingDir));
    // ProcessBuilder's environment starts as a copy of this JVM's, so configured variables are
    // added to it or override it.
    for (Map.Entry<String, String> e : environment.entrySet()) {
      builder.environment().put(e.getKey(), e.getValue());
    }
    builder.redirectInput(ProcessBuilder.Redirect.PIPE);
    // With capture on, stdout and stderr are pipes that build() hands to Stream2LogThread.
    // Otherwise they go straight to this JVM's console.
    if (captureOutput) {
      builder.redirectOutput(ProcessBuilder.Redirect.PIPE);
      builder.redirectError(ProcessBuilder.Redirect.PIPE);
    } else {
      builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
      builder.redirectError(ProcessBuilder.Redirect.INHERIT);
    }
    return builder;
  }

  private ProcessBuilder prepareProcessWithStdin() throws Exception {
    List<String> args = new LinkedList<>();
    args.add(this.executable);
    args.addAll(this.arguments);
    // '-' tells the interpreter to read the main script from stdin, e.g. python -u - for arguments
    // [-u].
    args.add("-");
    ProcessBuilder builder = new ProcessBuilder(args);
    builder.directory(new File(this.workingDir));
    for (Map.Entry<String, String> e : environment.entrySet()) {
      builder.environment().put(e.getKey(), e.getValue());
    }
    builder.redirectInput(ProcessBuilder.Redirect.PIPE);
    if (captureOutput) {
      builder.redirectOutput(ProcessBuilder.Redirect.PIPE);
      builder.redirectError(ProcessBuilder.Redirect.PIPE);
    } else {
      builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
      builder.redirectError(ProcessBuilder.Redirect.INHERIT);
    }
    return builder;
  }

  private void pushScript(Process process) throws Exception {
    if(useTempFile) {
      return;
    }
    // Closing stdin at the end of the try block sends end-of-file, which lets the interpreter
    // start running what it read.
    try (OutputStream stdin = process.getOutputStream();
         InputStream stream = PythonProxyBuilder.class.getResourceAsStream("resources/worker.py");) {
      byte[] buf = new byte[8192];
      int len;
      while ((len = stream.read(buf)) >= 0) {
        if (len == 0) {
          continue;
        }
        stdin.write(buf, 0, len);
      }
    }
  }

  public PythonProxy build() {
    try {
      // Port 0 takes any free port; the backlog is 1 and the socket binds to loopback only, since
      // only the one child should connect.
      ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      try {
        ProcessBuilder builder = prepareProcess();
        // Set after prepareProcess, so it overrides a configured variable of the same name.
        builder.environment().put("_SERVER_PORT", Integer.toString(serverSocket.getLocalPort()));
        Process process = builder.start();
        // Readers start before pushScript so the child's output is being drained while the script
        // is written.
        if (this.captureOutput) {
          new Stream2LogThread(process.getInputStream(),
              LoggerFactory.getLogger(this.logger.getName() + ".stdout"),
              this.name + ".stdout").start();
          new Stream2LogThread(process.getErrorStream(),
              LoggerFactory.getLogger(this.logger.getName() + ".stderr"),
              this.name + ".stderr").start();
        }
        pushScript(process);
        // Wait for connection
        Socket socket;
        try {
          // This blocks until the child process connects, for at most a minute.
          serverSocket.setSoTimeout(60000);
          // Waits at most 60000 ms, i.e. 60 seconds, for the child to connect.
          socket = serverSocket.accept();
        } catch (SocketTimeoutException ste) {
          // The child is killed on timeout, and the exception is wrapped unchecked below.
          process.destroy();
          throw new Exception("Timeout waiting for connection");
        }
        return new PythonProxyImpl(socket, process, this.name);
      } finally {
        // Only the listening socket closes here; the accepted socket stays open for the proxy.
        serverSocket.close();
      }
    } catch (RuntimeException e) {
      // Unchecked exceptions pass through, and any other Throwable is wrapped in a
      // RuntimeException.
      throw e;
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }
}
