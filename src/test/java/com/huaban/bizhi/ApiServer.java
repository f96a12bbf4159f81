/*
 * Runs the Python script as a child process from the working directory, sharing this JVM's output.
 * It waits until the port accepts a TCP connection, and start does nothing while the process is
 * alive.
 */
package com.huaban.bizhi;

import java.io.File;
import java.net.Socket;

/** Starts and stops the API server stand-in (stubs/server/api_server.py) on the port the manifest names. */
public final class ApiServer {
	public static final int PORT = 8090;
	private static Process _process;

	public static synchronized void start() throws Exception {
		if (_process != null && _process.isAlive()) return;
		_process = new ProcessBuilder("python3", "stubs/server/api_server.py", String.valueOf(PORT))
				.directory(new File(System.getProperty("user.dir"))).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(ApiServer::stop));
		// Polls up to 100 times at 100 ms, about 10 s, and returns without error if the port never
		// opens.
		for (int i = 0; i < 100 && !isUp(); i++) Thread.sleep(100);
	}

	public static synchronized void stop() {
		if (_process == null) return;
		_process.destroy();
		try { _process.waitFor(); } catch (InterruptedException e) { }
		_process = null;
	}

	private static boolean isUp() {
		try (Socket s = new Socket("127.0.0.1", PORT)) { return true; } catch (Exception e) { return false; }
	}
}
