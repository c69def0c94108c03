/*
 * Stand-in for the provider's SIP (spear) and STUN (sonar) servers that the backend's server lists name (127.0.0.1:5060 and
 * 127.0.0.1:3478): each port takes TCP connections (closed at once), and the STUN port answers binding requests over UDP.
 * Also the web server of the app's connectivity check (NetworkUtil's captive-check hosts, which stubs/standin/hosts maps to
 * this machine) on port 80.
 */
package standin.backend;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class Peers {

	public static final int SIP_PORT = 5060;
	public static final int STUN_PORT = 3478;
	public static final int HTTP_PORT = 80;

	private static final List<Closeable> sOpen = new ArrayList<Closeable>();
	private static final List<Thread> sThreads = new ArrayList<Thread>();

	private Peers() {
	}

	/** Does nothing if they are running. */
	public static synchronized void start() throws IOException {
		if (!sOpen.isEmpty()) return;
		InetAddress host = InetAddress.getByName("127.0.0.1");
		for (int port : new int[] { SIP_PORT, STUN_PORT }) {
			final ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(host, port));
			sOpen.add(server);
			run(new Runnable() {
				@Override
				public void run() {
					try {
						while (true) server.accept().close();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			});
		}
		final HttpServer captive = HttpServer.create(new InetSocketAddress(host, HTTP_PORT), 0);
		captive.createContext("/network", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = "network_ok\n".getBytes("UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		captive.start();
		sOpen.add(new Closeable() {
			@Override
			public void close() {
				captive.stop(0);
			}
		});
		final DatagramSocket stun = new DatagramSocket(new InetSocketAddress(host, STUN_PORT));
		sOpen.add(stun);
		run(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[512];
				try {
					while (true) {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						stun.receive(packet);
						if (packet.getLength() < 20 || buffer[0] != 0 || buffer[1] != 1) continue;
						// Binding success response: same cookie and transaction id, no attributes.
						byte[] reply = new byte[20];
						// Unlike a standard STUN server, which puts an XOR-MAPPED-ADDRESS
						// attribute in its binding success response, this reply has no attributes
						// and a zero length field, so a client learns no mapped address from it;
						// only bytes 4 to 19, the cookie and transaction id, are copied from the
						// request so the client can match the reply.
						System.arraycopy(buffer, 4, reply, 4, 16);
						reply[0] = 0x01;
						reply[1] = 0x01;
						stun.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	public static synchronized void stop() {
		for (Closeable c : sOpen) {
			try {
				c.close();
			} catch (IOException e) {
				// already closed
			}
		}
		sOpen.clear();
		// A socket is released only once its blocked thread has left.
		for (Thread t : sThreads) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		sThreads.clear();
	}

	private static void run(Runnable r) {
		Thread t = new Thread(r, "standin-peer");
		t.setDaemon(true);
		t.start();
		sThreads.add(t);
	}
}
