/*
 * Starts and stops a separate JVM that runs the stub backend's single source file, and checks
 * whether its port accepts connections. start does nothing while something already listens on the
 * port. stop finds the stub among this JVM's child processes. Both read the port from
 * qspider.server, which must be set to a URI with an explicit port.
 */
package com.pribevia.app;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Runs stubs/QspiderBackend.java, the backend's replacement, as its own process on the port of
 * -Dqspider.server, storing in -Dqspider.stubData.
 */
public class StubBackend {
	public static final File DATA = new File(System.getProperty("qspider.stubData", "target/stub-data"));

	public static synchronized void start() throws Exception {
		int port = URI.create(System.getProperty("qspider.server")).getPort();
		// Anything already listening counts as a running stub, so the data folder is kept and no
		// second process starts.
		if (listening(port)) return;
		String java = System.getProperty("java.home") + "/bin/java";
		// A new stub starts on an empty folder, so no test finds what an earlier run stored.
		if (DATA.exists()) {
			try (Stream<Path> paths = Files.walk(DATA.toPath())) {
				// Reverse order deletes files before the folders that hold them, since a folder
				// can only be deleted once it is empty.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		DATA.mkdirs();
		// Java runs the source file directly with the JSON jar on the class path. The port and
		// data folder are its arguments, and all its output goes to stub.log.
		Process process = new ProcessBuilder(java, "-cp", "target/stub-lib/json.jar", "stubs/QspiderBackend.java", String.valueOf(port), DATA.getPath())
				.redirectErrorStream(true).redirectOutput(new File(DATA, "stub.log")).start();
		// The hook ends the stub when this JVM exits, even if stop is never called.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// Waits up to 300 × 100 ms, about 30 s, for the port to open, and returns whether or not
		// it ever does.
		for (int i = 0; i < 300 && !listening(port); i++) Thread.sleep(100);
	}

	public static synchronized void stop() throws Exception {
		int port = URI.create(System.getProperty("qspider.server")).getPort();
		// Each Robolectric sandbox has its own copy of this class, so the stub is found as a child process.
		ProcessHandle.current().children()
				.filter(p -> p.info().commandLine().orElse("").contains("QspiderBackend"))
				.forEach(ProcessHandle::destroy);
		// Waits up to about 10 s for the port to close.
		for (int i = 0; i < 100 && listening(port); i++) Thread.sleep(100);
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
