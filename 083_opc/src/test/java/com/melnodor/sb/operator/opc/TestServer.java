package com.melnodor.sb.operator.opc;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.unittest.SBServerManager;
import com.melnodor.sb.unittest.ServerManagerFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs a test application (a resource beside the tests) in the embedded server with a server configuration (a
 * resource too, or none).
 */
final class TestServer {
	private TestServer() {
	}

	static String text(String resource) throws Exception {
		try (InputStream in = TestServer.class.getResourceAsStream(resource)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static SBServerManager start(String confResource, String app) throws Exception {
		SBServerManager server;
		if (confResource == null) {
			server = ServerManagerFactory.getEmbeddedServer();
		} else {
			File f = File.createTempFile("test", ".sbconf");
			f.deleteOnExit();
			Files.write(f.toPath(), text(confResource).getBytes(StandardCharsets.UTF_8));
			server = ServerManagerFactory.getEmbeddedServer(f.getPath());
		}
		server.startServer();
		try {
			server.loadAppString(app, "default");
			server.startContainers();
		} catch (StreamBaseException e) {
			server.shutdownServer();
			throw e;
		}
		return server;
	}

	/** The messages (with their causes') of the failure loading the application gives. */
	static String refusal(String confResource, String app) throws Exception {
		try {
			start(confResource, app).shutdownServer();
		} catch (StreamBaseException e) {
			StringBuilder messages = new StringBuilder();
			for (Throwable t = e; t != null; t = t.getCause()) {
				messages.append(t.getMessage()).append('\n');
			}
			return messages.toString();
		}
		throw new AssertionError("the application loaded");
	}
}
