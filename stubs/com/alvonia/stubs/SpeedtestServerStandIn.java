package com.alvonia.stubs;

import com.alvonia.engine.UdpSlots;
import com.alvonia.insight.speedtest.common.msg.responses.ResponseBinary;
import com.alvonia.insight.speedtest.common.progress.ProgressMessageEnvelope;
import com.alvonia.insight.speedtest.common.progress.tcp.ProgressTCPRemoteStats;
import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestMessageEnvelope;
import com.alvonia.insight.speedtest.common.test.TestServer;
import com.alvonia.insight.speedtest.common.test.TestTCPGeneric;
import com.alvonia.insight.speedtest.common.test.TestTCPGenericFixedDuration;
import com.alvonia.insight.speedtest.common.test.TestTCPGenericFixedSize;
import com.alvonia.insight.speedtest.common.test.TestTCPPing;
import com.alvonia.insight.speedtest.common.progress.udp.ProgressUDPStatusSlot;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPFixedGeneric;
import com.alvonia.insight.utils.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the speed-test control and test servers (the product's servers can't be had): one
 * TCP port on a loopback address serves both, one JSON message a line.
 * - Control: a TestMessageEnvelope without uuid is a test request; it is answered with the same
 *   test, this server as its test server and a new uuid and sign.
 * - Test: a TestMessageEnvelope with uuid and sign registers that test; the answer is a
 *   ResponseBinary. Each test socket then sends the uuid as its first line. A TCP ping socket
 *   echoes every byte; a download socket gets zero bytes for measureLength ms or until the
 *   payloadsize bytes of the test are sent; upload sockets are read to their end, after which the
 *   control connection gets a ProgressMessageEnvelope with the bytes received per
 *   reportingInterval.
 * - UDP: the UDP port of the same number takes the uuid of a registered UDP test as a datagram;
 *   pkgDown packets then go back to its sender, and pkgUp packets from it are counted per status
 *   slot. When the client ends its control output, each slot is sent as a ProgressMessageEnvelope.
 * Point the SDK at it with InsightConfig.P3ST_CONTROL_SERVER()/P3ST_CONTROL_PORT() = its host and
 * getPort().
 */
public class SpeedtestServerStandIn implements Closeable {

	private final ServerSocket server;
	private final DatagramSocket udp;
	private final Map<SocketAddress, Session> udpClients = new ConcurrentHashMap<SocketAddress, Session>();
	private final Map<String, TestInterface> offered = new ConcurrentHashMap<String, TestInterface>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	public SpeedtestServerStandIn(String loopbackHost) throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName(loopbackHost));
		udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(loopbackHost), server.getLocalPort()));
		start(new Runnable() {
			@Override
			public void run() {
				receiveUdp();
			}
		});
		start(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						start(new Runnable() {
							@Override
							public void run() {
								handle(socket);
							}
						});
					} catch (IOException e) {
						// closed
					}
				}
			}
		});
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
		udp.close();
	}

	private void receiveUdp() {
		DatagramPacket packet = new DatagramPacket(new byte[64 * 1024], 64 * 1024);
		while (!udp.isClosed()) {
			try {
				udp.receive(packet);
				long now = System.currentTimeMillis();
				final SocketAddress client = packet.getSocketAddress();
				final Session session = sessions.get(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
				if (session != null && session.test instanceof TestUDPFixedGeneric) {
					final TestUDPFixedGeneric test = (TestUDPFixedGeneric) session.test;
					if (test.pkgUp != null) {
						session.udpUp = new UdpSlots(now, test.pkgUp);
						udpClients.put(client, session);
					}
					if (test.pkgDown != null) {
						start(new Runnable() {
							@Override
							public void run() {
								try {
									UdpSlots.send(udp, client, test.pkgDown);
								} catch (Exception e) {
									// closed
								}
							}
						});
					}
				} else if (udpClients.containsKey(client)) {
					udpClients.get(client).udpUp.add(now, packet);
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void handle(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			String line = readLine(in);
			if (line.startsWith("{")) {
				TestMessageEnvelope envelope = JsonUtils.fromJson(line, TestMessageEnvelope.class);
				if (envelope == null) {
					send(socket, new ResponseBinary());
					socket.close();
				} else if (uuid(envelope.msg) == null) {
					offer(socket, envelope.msg);
				} else {
					register(socket, envelope.msg);
					Session session = sessions.get(uuid(envelope.msg));
					if (session != null && session.test instanceof TestUDPFixedGeneric) {
						session.endUdp(in);
					}
				}
			} else {
				Session session = sessions.get(line);
				if (session == null) {
					socket.close();
				} else {
					session.serve(socket);
				}
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	private void offer(Socket socket, TestInterface test) throws IOException {
		TestServer testServer = new TestServer();
		testServer.ips = new String[]{socket.getLocalAddress().getHostAddress()};
		testServer.port = getPort();
		String uuid = UUID.randomUUID().toString();
		String sign = UUID.randomUUID().toString();
		if (test instanceof TestTCPPing) {
			((TestTCPPing) test).server = testServer;
			((TestTCPPing) test).uuid = uuid;
			((TestTCPPing) test).sign = sign;
		} else if (test instanceof TestTCPGeneric) {
			((TestTCPGeneric) test).server = testServer;
			((TestTCPGeneric) test).uuid = uuid;
			((TestTCPGeneric) test).sign = sign;
		} else if (test instanceof TestUDPFixedGeneric) {
			((TestUDPFixedGeneric) test).server = testServer;
			((TestUDPFixedGeneric) test).uuid = uuid;
			((TestUDPFixedGeneric) test).sign = sign;
		} else {
			send(socket, new ResponseBinary());
			socket.close();
			return;
		}
		offered.put(uuid, test);
		send(socket, TestMessageEnvelope.wrap(test));
		socket.close();
	}

	private void register(Socket control, TestInterface test) throws IOException {
		TestInterface known = offered.remove(uuid(test));
		ResponseBinary response = new ResponseBinary();
		response.successfull = known != null && sign(known).equals(sign(test));
		if (response.successfull) {
			sessions.put(uuid(known), new Session(known, control));
		}
		send(control, response);
	}

	private static String uuid(TestInterface test) {
		if (test instanceof TestUDPFixedGeneric) {
			return ((TestUDPFixedGeneric) test).uuid;
		}
		return test instanceof TestTCPPing ? ((TestTCPPing) test).uuid : ((TestTCPGeneric) test).uuid;
	}

	private static String sign(TestInterface test) {
		if (test instanceof TestUDPFixedGeneric) {
			return ((TestUDPFixedGeneric) test).sign;
		}
		return test instanceof TestTCPPing ? ((TestTCPPing) test).sign : ((TestTCPGeneric) test).sign;
	}

	private static void send(Socket socket, Object message) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((JsonUtils.toJson(message) + "\n").getBytes("UTF-8"));
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b == -1) {
				throw new IOException("Connection closed");
			}
			line.write(b);
		}
		return line.toString("UTF-8");
	}

	private static void start(Runnable runnable) {
		Thread thread = new Thread(runnable, "SpeedtestServerStandIn");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * One registered test and its sockets.
	 */
	private static class Session {
		final TestInterface test;
		final Socket control;
		long remaining;
		int openSockets;
		long firstByte;
		long lastByte;
		final List<Long> received = new ArrayList<Long>();
		volatile UdpSlots udpUp;

		Session(TestInterface test, Socket control) {
			this.test = test;
			this.control = control;
			if (test instanceof TestTCPGenericFixedSize) {
				remaining = ((TestTCPGenericFixedSize) test).payloadsize;
			}
			openSockets = test instanceof TestTCPGeneric ? Math.max(1, ((TestTCPGeneric) test).testSockets) : 1;
		}

		/**
		 * Waits for the end of the client's control output, then sends the upload slots.
		 */
		void endUdp(InputStream control) throws IOException {
			while (control.read() != -1) {
				// the client sends nothing more
			}
			if (udpUp != null) {
				for (ProgressUDPStatusSlot slot : udpUp.getSlots()) {
					send(this.control, ProgressMessageEnvelope.wrap(slot));
				}
			}
			this.control.close();
		}

		void serve(Socket socket) throws IOException {
			if (test instanceof TestTCPPing) {
				echo(socket);
			} else if (((TestTCPGeneric) test).isUpload()) {
				receive(socket);
			} else {
				sendData(socket);
			}
		}

		private void echo(Socket socket) throws IOException {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
				out.flush();
			}
			socket.close();
		}

		private void sendData(Socket socket) throws IOException {
			byte[] buf = new byte[16 * 1024];
			long until = test instanceof TestTCPGenericFixedDuration ? System.currentTimeMillis() + ((TestTCPGenericFixedDuration) test).measureLength : Long.MAX_VALUE;
			OutputStream out = socket.getOutputStream();
			try {
				while (System.currentTimeMillis() < until) {
					int n = buf.length;
					if (test instanceof TestTCPGenericFixedSize) {
						synchronized (this) {
							n = (int) Math.min(n, remaining);
							remaining -= n;
						}
						if (n <= 0) {
							break;
						}
					}
					out.write(buf, 0, n);
				}
			} finally {
				socket.close();
			}
		}

		private void receive(Socket socket) throws IOException {
			byte[] buf = new byte[64 * 1024];
			InputStream in = socket.getInputStream();
			int n;
			int interval = Math.max(1, ((TestTCPGeneric) test).reportingInterval);
			while ((n = in.read(buf)) != -1) {
				synchronized (this) {
					long now = System.currentTimeMillis();
					if (firstByte == 0) {
						firstByte = now;
					}
					lastByte = now;
					int slot = (int) ((now - firstByte) / interval);
					while (received.size() <= slot) {
						received.add(0L);
					}
					received.set(slot, received.get(slot) + n);
				}
			}
			socket.close();
			synchronized (this) {
				if (--openSockets > 0) {
					return;
				}
				ProgressTCPRemoteStats stats = new ProgressTCPRemoteStats();
				stats.startTime = firstByte;
				stats.endTime = lastByte;
				stats.stats = new long[received.size()];
				for (int i = 0; i < stats.stats.length; i++) {
					stats.stats[i] = received.get(i);
				}
				send(control, ProgressMessageEnvelope.wrap(stats));
			}
		}
	}
}
