/*
 * Fake devices for the tests, each bound to its own loopback address so several can use port 5577
 * at once. A Tcp listener accepts on a daemon thread and serves each connection on a thread of its
 * own. Every serving thread appends to one shared buffer under that buffer's lock. Http hands each
 * request to the JDK server's handler. Tests open both kinds in try-with-resources, so close frees
 * the address before a later test binds it again.
 */
package com.norrivo.ledlightmusiccontrol;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * The tests' own loopback listeners: a TCP one on port 5577 that records what it takes, answers
 * each read with what the reply function gives (null: nothing) and counts its connections, and an
 * HTTP one on port 80 that records each path and answers 200.
 */
class Devices {

	static class Tcp implements AutoCloseable {
		private final ServerSocket server = new ServerSocket();
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();
		private final List<Socket> open = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Only the accepting thread writes this; volatile lets a test thread see the latest count.
		 */
		volatile int accepted;
		private final Thread accept;

		Tcp(String ip, Function<byte[], byte[]> reply) throws Exception {
			// Set before bind, so that rebinding an address that an earlier test's listener just
			// closed is not refused while its old connections linger.
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(ip, 5577));
			accept = new Thread(() -> {
				try {
					while (true) {
						// The loop ends only when this throws, which close() causes by closing the
						// server socket.
						Socket socket = server.accept();
						open.add(socket);
						accepted++;
						new Thread(() -> serve(socket, reply)).start();
					}
				} catch (Exception closed) {
				}
			});
			// Daemon, so a listener that is never closed does not keep the JVM running.
			accept.setDaemon(true);
			accept.start();
		}

		private void serve(Socket socket, Function<byte[], byte[]> reply) {
			try (Socket s = socket; InputStream in = s.getInputStream()) {
				byte[] buffer = new byte[256];
				int n;
				// read gives -1 once the app closes its end. A frame here is whatever one read
				// returned, not one app frame, so the reply function may see two app frames joined
				// or one split.
				while ((n = in.read(buffer)) > 0) {
					byte[] frame = java.util.Arrays.copyOf(buffer, n);
					// One buffer serves every connection, in arrival order.
					synchronized (received) {
						received.write(frame);
					}
					byte[] answer = reply.apply(frame);
					if (answer != null)
						s.getOutputStream().write(answer);
				}
			} catch (Exception closed) {
			}
			// Runs after try-with-resources has closed the socket, so open() counts only
			// connections still being served.
			open.remove(socket);
		}

		/** The connections that the app holds open. */
		int open() {
			return open.size();
		}

		byte[] received() {
			synchronized (received) {
				return received.toByteArray();
			}
		}

		/** Stops listening and drops each connection, as a device that restarts. */
		@Override
		public void close() throws Exception {
			server.close();
			// the port is free once the accepting thread has left
			accept.join();
			// Iterating a synchronizedList needs its lock. Each closed socket makes its serving
			// thread's read throw; that thread's remove then waits for this loop to finish.
			synchronized (open) {
				for (Socket socket : open)
					socket.close();
			}
		}
	}

	static class Http implements AutoCloseable {
		private final HttpServer server;
		final List<String> paths = Collections.synchronizedList(new ArrayList<>());

		Http(String ip) throws Exception {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(ip), 80), 0);
			server.createContext("/", exchange -> {
				paths.add(exchange.getRequestURI().getPath());
				// The length 2 matches the "OK" body below.
				exchange.sendResponseHeaders(200, 2);
				exchange.getResponseBody().write("OK".getBytes());
				exchange.close();
			});
			server.start();
		}

		@Override
		public void close() {
			// Delay 0 stops without waiting for exchanges in progress.
			server.stop(0);
		}
	}
}
