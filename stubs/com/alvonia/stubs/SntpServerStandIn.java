package com.alvonia.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for an NTP server (the SDK's reference time asks a public pool, which can't be reached
 * here): a small SNTP server (RFC 4330) on a loopback address and UDP port 123. It answers each
 * client request with its clock, which is this machine's clock moved by the offset given, as
 * receive and transmit timestamps. Point the SDK at it with InsightSettings.setNtpServer(host).
 */
public class SntpServerStandIn implements Closeable {

	private static final long SECONDS_1900_TO_1970 = 2208988800L;

	private final DatagramSocket socket;
	private final long offsetMillis;

	public SntpServerStandIn(String loopbackHost, long offsetMillis) throws IOException {
		this.offsetMillis = offsetMillis;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(loopbackHost), 123));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}
		}, "SntpServerStandIn");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		byte[] buf = new byte[48];
		while (!socket.isClosed()) {
			try {
				DatagramPacket request = new DatagramPacket(buf, buf.length);
				socket.receive(request);
				long received = System.currentTimeMillis() + offsetMillis;
				if (request.getLength() < 48 || (buf[0] & 0x7) != 3) {
					continue;
				}
				int version = (buf[0] >> 3) & 0x7;
				byte[] reply = new byte[48];
				reply[0] = (byte) ((version << 3) | 4);
				reply[1] = 1;
				System.arraycopy(buf, 40, reply, 24, 8);
				writeTimestamp(reply, 32, received);
				writeTimestamp(reply, 40, System.currentTimeMillis() + offsetMillis);
				socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
			} catch (IOException e) {
				// closed
			}
		}
	}

	private static void writeTimestamp(byte[] buf, int offset, long millis) {
		long seconds = millis / 1000 + SECONDS_1900_TO_1970;
		long fraction = (millis % 1000) * 0x100000000L / 1000;
		for (int i = 0; i < 4; i++) {
			buf[offset + i] = (byte) (seconds >> (24 - 8 * i));
			buf[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
