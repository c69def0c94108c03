/*
 * Sends packetsToSend requests one at a time to the first stored sonar server, waiting for each
 * reply before sending the next, then turns the count of replies into a loss percentage.
 * bindingRequest builds each request and awaitReply matches a reply to it. Any IOException ends
 * the test and is returned in the result, and the socket is closed once opened.
 */
package be.mt.cherry.util;

import android.content.Context;

import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.SonarServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

/**
 * Measures UDP packet loss towards the first sonar (STUN) server: each packet is a STUN binding
 * request, and a reply carrying its transaction id within a second counts as received. Blocks.
 */
public class UdpTestUtil {

	private static final int STUN_PORT = 3478;
	private static final int REPLY_TIMEOUT = 1000;
	private static final int HEADER_LENGTH = 20;

	public static UdpTestResult runTest(Context context, int packetsToSend) {
		UdpTestResult result = new UdpTestResult();
		DatagramSocket socket = null;
		try {
			List<SonarServer> servers = new DatabaseAccess<SonarServer>(context, SonarServer.class).getAll();
			// An empty server table is reported like a network failure, through result.exception.
			if (servers.isEmpty()) {
				throw new IOException("no sonar server");
			}
			String url = servers.get(0).url;
			InetSocketAddress server = new InetSocketAddress(SipUtils.getHost(url), SipUtils.getPort(url, STUN_PORT));
			socket = new DatagramSocket();
			int received = 0;
			for (int i = 0; i < packetsToSend; i++) {
				byte[] request = bindingRequest(i);
				socket.send(new DatagramPacket(request, request.length, server));
				if (awaitReply(socket, request)) {
					received++;
				}
			}
			// Example: 10 sent and 7 answered give 30.0; with packetsToSend 0 the double division
			// yields NaN.
			result.packetLoss = 100.0 * (packetsToSend - received) / packetsToSend;
		} catch (IOException e) {
			result.exception = e;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return result;
	}

	/** Type 0x0001, length 0, the magic cookie, then a 12-byte transaction id. */
	private static byte[] bindingRequest(int sequence) {
		byte[] request = new byte[HEADER_LENGTH];
		request[1] = 0x01;
		request[4] = 0x21;
		request[5] = 0x12;
		request[6] = (byte) 0xA4;
		request[7] = 0x42;
		// Bytes 8 to 15 take the nanoTime value lowest byte first, and byte 19 takes the low byte
		// of sequence, so consecutive requests differ even if two timestamps match; bytes 16 to 18
		// stay 0.
		long id = System.nanoTime();
		for (int i = 8; i < 16; i++) {
			request[i] = (byte) (id >>> (8 * (i - 8)));
		}
		request[19] = (byte) sequence;
		return request;
	}

	/** Late replies to earlier requests are skipped until this one's deadline. */
	private static boolean awaitReply(DatagramSocket socket, byte[] request) throws IOException {
		long deadline = System.currentTimeMillis() + REPLY_TIMEOUT;
		byte[] buffer = new byte[512];
		while (true) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			// The timeout shrinks to the time left, so stray packets cannot stretch one wait past
			// REPLY_TIMEOUT.
			socket.setSoTimeout((int) left);
			DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(reply);
			} catch (SocketTimeoutException e) {
				return false;
			}
			// A reply counts when its bytes 8 to 19 equal the request's; shorter packets are
			// skipped.
			if (reply.getLength() >= HEADER_LENGTH
					&& Arrays.equals(Arrays.copyOfRange(buffer, 8, HEADER_LENGTH), Arrays.copyOfRange(request, 8, HEADER_LENGTH))) {
				return true;
			}
		}
	}
}
