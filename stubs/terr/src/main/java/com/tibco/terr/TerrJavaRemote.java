// Stand-in for the TERR Java API's TerrJavaRemote: a TERR engine in a process of its own. Here the engine is GNU R
// (the TERR home's bin/R when there is one, else R on the PATH), running the loop of engine.R; requests and replies
// travel over its standard input and output.
package com.tibco.terr;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TerrJavaRemote {
	private String terrHome;
	private String javaHome;
	private String javaOptions;
	private String engineParameters;
	private Map<String, String> environment = new HashMap<>();
	private int[] affinity;
	private TerrJava.OutputHandler outputHandler;
	private TerrJava.InputHandler inputHandler;

	private Process process;
	private OutputStream toEngine;
	private InputStream fromEngine;
	private final StringBuilder engineErrors = new StringBuilder();
	private String lastError = "";

	public void setTerrHome(String terrHome) {
		this.terrHome = terrHome;
	}

	/** The Java home the engine's Java (JAVA_HOME of the engine process) uses. */
	public void setJavaHome(String javaHome) {
		this.javaHome = javaHome;
	}

	/** Options of the Java the engine starts (JAVA_TOOL_OPTIONS of the engine process). */
	public void setJavaOptions(String javaOptions) {
		this.javaOptions = javaOptions;
	}

	/** Command-line parameters of the engine, separated by white space. */
	public void setEngineParameters(String engineParameters) {
		this.engineParameters = engineParameters;
	}

	public void setEnvironmentVariables(Map<String, String> environment) {
		this.environment = new HashMap<>(environment);
	}

	/** The processors the engine process may run on. */
	public void setAffinity(int[] affinity) {
		this.affinity = affinity;
	}

	public synchronized void setOutputHandler(TerrJava.OutputHandler outputHandler) {
		this.outputHandler = outputHandler;
	}

	public synchronized void setInputHandler(TerrJava.InputHandler inputHandler) {
		this.inputHandler = inputHandler;
	}

	public synchronized void startEngine() throws Exception {
		if (isEngineRunning()) {
			return;
		}
		Path script = Files.createTempFile("terr-engine", ".R");
		script.toFile().deleteOnExit();
		try (InputStream in = TerrJavaRemote.class.getResourceAsStream("engine.R")) {
			Files.write(script, in.readAllBytes());
		}
		List<String> command = new ArrayList<>();
		if (affinity != null && affinity.length > 0 && new File("/usr/bin/taskset").canExecute()) {
			StringBuilder cpus = new StringBuilder();
			for (int cpu : affinity) {
				cpus.append(cpus.length() > 0 ? "," : "").append(cpu);
			}
			command.addAll(Arrays.asList("/usr/bin/taskset", "-c", cpus.toString()));
		}
		File r = terrHome == null ? null : new File(new File(terrHome, "bin"), "R");
		command.add(r != null && r.canExecute() ? r.getPath() : "R");
		command.addAll(Arrays.asList("--no-echo", "--no-save", "--no-restore"));
		if (engineParameters != null && !engineParameters.trim().isEmpty()) {
			command.addAll(Arrays.asList(engineParameters.trim().split("\\s+")));
		}
		command.addAll(Arrays.asList("-f", script.toString()));
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment().putAll(environment);
		builder.environment().put("LANG", "C.UTF-8");
		if (javaHome != null) {
			builder.environment().put("JAVA_HOME", javaHome);
		}
		if (javaOptions != null) {
			builder.environment().put("JAVA_TOOL_OPTIONS", javaOptions);
		}
		process = builder.start();
		toEngine = process.getOutputStream();
		fromEngine = new BufferedInputStream(process.getInputStream());
		Process p = process;
		Thread errors = new Thread(() -> {
			try (InputStream err = p.getErrorStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = err.read(buf)) > 0;) {
					synchronized (engineErrors) {
						engineErrors.append(new String(buf, 0, n, StandardCharsets.UTF_8));
					}
				}
			} catch (IOException e) {
				// the engine has ended
			}
		}, "TERR engine errors");
		errors.setDaemon(true);
		errors.start();
		String[] ready = status(reply());
		if (!"Success".equals(ready[0])) {
			throw new Exception("TERR engine did not start: " + ready[1]);
		}
	}

	public synchronized void stopEngine() throws Exception {
		if (process == null) {
			return;
		}
		try {
			toEngine.close();
			if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor();
			}
		} finally {
			process = null;
		}
	}

	public boolean isEngineRunning() {
		Process p = process;
		return p != null && p.isAlive();
	}

	/** Interrupts the evaluation the engine is running. */
	public void interrupt() throws Exception {
		Process p = process;
		if (p != null && p.isAlive()) {
			new ProcessBuilder("kill", "-INT", Long.toString(p.pid())).start().waitFor();
		}
	}

	/**
	 * Runs a script; with interactive set, the values of its top-level expressions are printed, as at the console.
	 *
	 * @return an empty string on success, else the error message
	 */
	public synchronized String engineExecute(String script, boolean interactive) throws Exception {
		String[] status = status(request(interactive ? "I" : "X", null, script));
		return "Success".equals(status[0]) || "Quit".equals(status[0]) ? "" : status[1].isEmpty() ? status[0] : status[1];
	}

	/**
	 * Evaluates as the console does.
	 *
	 * @return Success, Quit (q() was called), EvaluationError, ParserError, IncompleteExpression or IncompleteString
	 */
	public synchronized String evaluateInteractive(String expression) throws Exception {
		return status(request("I", null, expression))[0];
	}

	/** @return the value of the expression: a string as it is, anything else as printed */
	public synchronized String evaluateToString(String expression) throws Exception {
		String[] reply = request("T", null, expression);
		if (!"V".equals(reply[0])) {
			throw new Exception(status(reply)[1]);
		}
		return reply[1];
	}

	public synchronized String getLastErrorMessage() {
		return lastError;
	}

	/** @return the variable of the session, or null when there is none */
	public synchronized TerrData getVariable(String name) throws Exception {
		String[] reply = request("G", name, "");
		if ("N".equals(reply[0])) {
			return null;
		}
		return decode(new Tokens(reply[1]));
	}

	public synchronized void setVariable(String name, TerrData data) throws Exception {
		String[] reply;
		if (data instanceof TerrByte && data.names == null) {
			byte[] bytes = ((TerrByte) data).data;
			reply = request("B", name, bytes == null ? new byte[0] : bytes);
		} else {
			StringBuilder r = new StringBuilder();
			if (data == null) {
				r.append("NULL");
			} else {
				data.appendR(r);
			}
			reply = request("S", name, r.toString());
		}
		String[] status = status(reply);
		if (!"Success".equals(status[0])) {
			throw new Exception(status[1]);
		}
	}

	private String[] request(String command, String name, String payload) throws Exception {
		return request(command, name, payload.getBytes(StandardCharsets.UTF_8));
	}

	private String[] request(String command, String name, byte[] payload) throws Exception {
		if (!isEngineRunning()) {
			throw new Exception("TERR engine is not running" + engineErrors());
		}
		send(command, name, payload);
		return reply();
	}

	private void send(String command, String name, byte[] payload) throws IOException {
		String header = command + " " + payload.length
				+ (name == null ? "" : " " + TerrData.hex(name.getBytes(StandardCharsets.UTF_8))) + "\n";
		toEngine.write(header.getBytes(StandardCharsets.US_ASCII));
		toEngine.write(payload);
		toEngine.flush();
	}

	/** Reads replies up to the one that answers the request, handing console output and input on the way. */
	private String[] reply() throws Exception {
		while (true) {
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			for (int b; (b = fromEngine.read()) != '\n';) {
				if (b < 0) {
					throw new Exception("TERR engine ended" + engineErrors());
				}
				header.write(b);
			}
			String[] h = header.toString(StandardCharsets.US_ASCII).split(" ");
			String text = new String(fromEngine.readNBytes(Integer.parseInt(h[1])), StandardCharsets.UTF_8);
			if ("O".equals(h[0])) {
				if (outputHandler != null) {
					outputHandler.write(text, false);
				} else {
					System.out.print(text);
				}
			} else if ("L".equals(h[0])) {
				if (outputHandler != null) {
					outputHandler.write(text, true);
				}
				String line = inputHandler == null ? null : inputHandler.readLine();
				send("L", null, (line == null ? "" : line).getBytes(StandardCharsets.UTF_8));
			} else {
				return new String[] { h[0], text };
			}
		}
	}

	/** @return the status and the error message of an "S" reply; the message becomes the last error */
	private String[] status(String[] reply) {
		int nl = reply[1].indexOf('\n');
		String[] status = { nl < 0 ? reply[1] : reply[1].substring(0, nl), nl < 0 ? "" : reply[1].substring(nl + 1) };
		if (!status[1].isEmpty()) {
			lastError = status[1];
		}
		return status;
	}

	private String engineErrors() {
		synchronized (engineErrors) {
			return engineErrors.length() == 0 ? "" : ": " + engineErrors.toString().trim();
		}
	}

	/** The tokens of a value that engine.R's .terr.enc wrote. */
	private static final class Tokens {
		private final String[] tokens;
		private int next = 0;

		Tokens(String text) {
			tokens = text.split(" ");
		}

		String next() {
			return tokens[next++];
		}

		int nextInt() {
			return Integer.parseInt(next());
		}

		String string() {
			String t = next();
			return "-".equals(t) ? null : new String(bytes(t), StandardCharsets.UTF_8);
		}

		String[] names(int n) {
			if ("0".equals(next())) {
				return null;
			}
			return strings(n);
		}

		String[] strings(int n) {
			String[] s = new String[n];
			for (int i = 0; i < n; i++) {
				s[i] = string();
			}
			return s;
		}

		static byte[] bytes(String hex) {
			byte[] b = new byte[(hex.length() - 1) / 2];
			for (int i = 0; i < b.length; i++) {
				b[i] = (byte) Integer.parseInt(hex.substring(1 + 2 * i, 3 + 2 * i), 16);
			}
			return b;
		}
	}

	private static TerrData decode(Tokens t) {
		String kind = t.next();
		if ("n".equals(kind)) {
			return null;
		}
		int n = t.nextInt();
		switch (kind) {
		case "D": {
			String[] names = t.strings(n);
			TerrData[] columns = new TerrData[n];
			for (int i = 0; i < n; i++) {
				columns[i] = decode(t);
			}
			return new TerrDataFrame(names, columns);
		}
		case "L": {
			String[] names = t.names(n);
			TerrData[] elements = new TerrData[n];
			for (int i = 0; i < n; i++) {
				elements[i] = decode(t);
			}
			return new TerrList(names, elements);
		}
		case "F": {
			String[] names = t.names(n);
			int[] codes = ints(t, n);
			return new TerrFactor(names, codes, (TerrString) decode(t));
		}
		case "r": {
			String[] names = t.names(n);
			return new TerrByte(names, Tokens.bytes(t.next()));
		}
		case "l": {
			String[] names = t.names(n);
			byte[] b = new byte[n];
			for (int i = 0; i < n; i++) {
				String v = t.next();
				b[i] = "NA".equals(v) ? (byte) -1 : (byte) Integer.parseInt(v);
			}
			return new TerrLogical(names, b);
		}
		case "i": {
			String[] names = t.names(n);
			return new TerrInteger(names, ints(t, n));
		}
		case "d": {
			String[] names = t.names(n);
			double[] d = new double[n];
			for (int i = 0; i < n; i++) {
				String v = t.next();
				d[i] = "NA".equals(v) ? TerrDouble.NA : "NaN".equals(v) ? Double.NaN : "Inf".equals(v)
						? Double.POSITIVE_INFINITY : "-Inf".equals(v) ? Double.NEGATIVE_INFINITY : Double.parseDouble(v);
			}
			return new TerrDouble(names, d);
		}
		default: {
			String[] names = t.names(n);
			return new TerrString(names, t.strings(n));
		}
		}
	}

	private static int[] ints(Tokens t, int n) {
		int[] v = new int[n];
		for (int i = 0; i < n; i++) {
			String s = t.next();
			v[i] = "NA".equals(s) ? Integer.MIN_VALUE : Integer.parseInt(s);
		}
		return v;
	}
}
