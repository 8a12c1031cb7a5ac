/*
 * Runs one speed test on a background thread per start call and reports everything through five
 * listeners. Engine states and messages go to EngineListener, per-test states and errors to
 * TestReportListener, and measurements to the ping, transfer and UDP listeners. Every socket the
 * engine opens goes into one shared list, so stop can end any blocking read or write by closing
 * them all. The volatile stopped flag then lets the engine thread tell a stop-induced IOException
 * from a real failure and report ABORTED instead of ERROR. Transfer workers run on their own
 * threads and publish byte counts through AtomicLong counters, which the engine thread samples
 * once per reporting interval.
 */
package com.alvonia.engine;

import com.alvonia.engine.state.EngineDetailedState;
import com.alvonia.engine.state.EngineState;
import com.alvonia.engine.state.TestState;
import com.alvonia.engine.test.TestConfig;
import com.alvonia.insight.speedtest.common.msg.responses.ResponseBinary;
import com.alvonia.insight.speedtest.common.progress.ProgressMessageEnvelope;
import com.alvonia.insight.speedtest.common.progress.tcp.ProgressTCPRemoteStats;
import com.alvonia.insight.speedtest.common.progress.udp.ProgressUDPStatusSlot;
import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestMessageEnvelope;
import com.alvonia.insight.speedtest.common.test.TestServer;
import com.alvonia.insight.speedtest.common.test.TestTCPGeneric;
import com.alvonia.insight.speedtest.common.test.TestTCPGenericFixedDuration;
import com.alvonia.insight.speedtest.common.test.TestTCPGenericFixedSize;
import com.alvonia.insight.speedtest.common.test.TestTCPPing;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPFixedGeneric;
import com.alvonia.insight.utils.JsonUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import listener.TcpPingListener;
import listener.TcpTransferListener;
import listener.TestReportListener;
import listener.UdpListener;

/**
 * Runs one speed test on its own thread. It sends the requested test to the control server and
 * gets it back with the test server, uuid and sign filled in. At the test server it registers
 * the test on a control connection (one JSON message a line), opens the test sockets (each sends
 * the uuid as its first line), then runs a TCP ping (one byte echoed per ping) or a TCP download
 * or upload (for measureLength ms or payloadsize bytes). An upload ends with the server's
 * received-bytes statistics as a progress message. A UDP test sends the uuid as a datagram to the
 * server's UDP port of the same number, then receives (pkgDown) and sends (pkgUp) packets; when
 * the client ends its control output, the server answers with its upload status slots.
 */
public class SpeedtestEngine {

	private final EngineConfig config;
	private final EngineListener engineListener;
	private final TestReportListener testListener;
	private final TcpPingListener pingListener;
	private final TcpTransferListener transferListener;
	private final UdpListener udpListener;

	/**
	 * Holds every socket opened by connect or runUdp and is guarded by synchronizing on the list
	 * itself. It is never emptied, so each later closeSockets call reaches every socket opened so
	 * far.
	 */
	private final List<Closeable> sockets = new ArrayList<Closeable>();
	/**
	 * Set by stop and never cleared. It is read by the engine thread and the worker threads to
	 * classify exceptions, hence volatile.
	 */
	private volatile boolean stopped;
	/**
	 * Written by a download worker thread and read by the engine thread only after report has
	 * joined all workers. If several workers fail, it keeps the last failure written.
	 */
	private volatile IOException downloadError;
	private Thread thread;

	public SpeedtestEngine(EngineConfig config, EngineListener engineListener, TestReportListener testListener, TcpPingListener pingListener, TcpTransferListener transferListener, UdpListener udpListener) {
		this.config = config;
		this.engineListener = engineListener;
		this.testListener = testListener;
		this.pingListener = pingListener;
		this.transferListener = transferListener;
		this.udpListener = udpListener;
	}

	public void start(final TestInterface request) {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				runEngine(request);
			}
		}, "SpeedtestEngine");
		thread.start();
	}

	/**
	 * Closes every socket and waits for the engine thread, which then reports ABORTED.
	 */
	public void stop() throws InterruptedException {
		// The flag is set before closing, so a connect racing with stop either sees the flag under
		// the list lock and throws, or registers its socket in time to be closed here. Call stop
		// from a thread other than the engine thread, because joining the current thread never
		// returns. Before start, thread is null, so only the flag and the close take effect, and a
		// later start ends as ABORTED.
		stopped = true;
		closeSockets();
		if (thread != null) {
			thread.join();
		}
	}

	private void runEngine(TestInterface request) {
		engineListener.engineStateChanged(EngineState.RUNNING);
		TestInterface test;
		try {
			engineListener.engineReportDetailedState(EngineDetailedState.CONTROL_CONNECTING);
			Socket control = connect(config.controlServer, config.controlPort);
			BufferedReader controlIn = reader(control);
			engineListener.engineReportDetailedState(EngineDetailedState.CONTROL_REQUEST);
			send(control, TestMessageEnvelope.wrap(request));
			TestMessageEnvelope reply = JsonUtils.fromJson(controlIn.readLine(), TestMessageEnvelope.class);
			// The control server answers with a single JSON line, and that connection is closed
			// right away; the test itself runs against the test server named in the reply.
			control.close();
			// A missing reply, message or test server is reported as UNSUPPORTED_TEST, not as a
			// connection failure.
			if (reply == null || reply.msg == null || reply.msg.getTestServer() == null) {
				engineListener.engineReportMessage(EngineErrorCode.UNSUPPORTED_TEST, "No test for " + request.getTestType());
				engineListener.engineStateChanged(EngineState.ERROR);
				return;
			}
			test = reply.msg;
		} catch (IOException e) {
			// Closes the half-open control connection. end then reports ABORTED if stop caused the
			// failure, and otherwise CONNECTION_FAILED with the exception text followed by ERROR.
			closeSockets();
			end(EngineErrorCode.CONNECTION_FAILED, e);
			return;
		}

		// The listener sees the filled-in test before any connection to the test server is made;
		// returning false ends the run as ABORTED.
		if (!engineListener.runForegroundTests(new TestConfig[]{new TestConfig(test)})) {
			engineListener.engineStateChanged(EngineState.ABORTED);
			return;
		}
		try {
			runTest(test);
			engineListener.engineStateChanged(EngineState.END);
		} catch (ProtocolException e) {
			// ProtocolException is an IOException, so it has to be caught first. It carries its
			// own code, REGISTRATION_FAILED or PROTOCOL_ERROR, and is reported even after a stop.
			testListener.testReportError(test, e.code, e.getMessage());
			engineListener.engineStateChanged(EngineState.ERROR);
		} catch (IOException e) {
			// An I/O failure after stop is the expected result of the closed sockets, so no error
			// is reported and the state becomes ABORTED.
			if (!stopped) {
				testListener.testReportError(test, EngineErrorCode.CONNECTION_FAILED, String.valueOf(e));
			}
			engineListener.engineStateChanged(stopped ? EngineState.ABORTED : EngineState.ERROR);
		} catch (InterruptedException e) {
			engineListener.engineStateChanged(EngineState.ABORTED);
		} finally {
			closeSockets();
		}
	}

	private void end(EngineErrorCode code, Exception e) {
		if (stopped) {
			engineListener.engineStateChanged(EngineState.ABORTED);
		} else {
			engineListener.engineReportMessage(code, String.valueOf(e));
			engineListener.engineStateChanged(EngineState.ERROR);
		}
	}

	private void runTest(TestInterface test) throws IOException, InterruptedException {
		TestServer server = test.getTestServer();
		testListener.testReportState(test, TestState.CONNECT);
		// Only the first address in ips is used; the control socket and every data socket connect
		// to that same host and port.
		Socket control = connect(server.ips[0], server.port);
		BufferedReader controlIn = reader(control);
		testListener.testReportState(test, TestState.REGISTER);
		send(control, TestMessageEnvelope.wrap(test));
		ResponseBinary response = JsonUtils.fromJson(controlIn.readLine(), ResponseBinary.class);
		// Registration has to succeed before any data socket opens; a refusal ends the test with
		// REGISTRATION_FAILED.
		if (response == null || !response.successfull) {
			throw new ProtocolException(EngineErrorCode.REGISTRATION_FAILED, "Test server refused the test");
		}

		testListener.testReportState(test, TestState.SETUP_SOCKETS);
		if (test instanceof TestUDPFixedGeneric) {
			runUdp((TestUDPFixedGeneric) test, control, controlIn);
			testListener.testReportState(test, TestState.FINISHED);
			return;
		}
		// A generic TCP test opens testSockets connections, with a minimum of one: 0 or a negative
		// value gives 1. A ping test always opens one.
		int count = test instanceof TestTCPGeneric ? Math.max(1, ((TestTCPGeneric) test).testSockets) : 1;
		String uuid = test instanceof TestTCPGeneric ? ((TestTCPGeneric) test).uuid : ((TestTCPPing) test).uuid;
		List<Socket> data = new ArrayList<Socket>();
		for (int i = 0; i < count; i++) {
			Socket socket = connect(server.ips[0], server.port);
			// The uuid line is written before any measured traffic, so it never counts toward the
			// transfer totals.
			socket.getOutputStream().write((uuid + "\n").getBytes("UTF-8"));
			data.add(socket);
		}

		testListener.testReportState(test, TestState.RUNNING);
		if (test instanceof TestTCPPing) {
			runPing((TestTCPPing) test, data.get(0));
		} else if (((TestTCPGeneric) test).isUpload()) {
			runUpload((TestTCPGeneric) test, data, controlIn);
		} else {
			runDownload((TestTCPGeneric) test, data);
			// A download worker cannot throw to this thread, so the failure it recorded (a read
			// timeout, or any failure after stop) is rethrown here once report has joined the
			// workers.
			if (downloadError != null) {
				throw downloadError;
			}
		}
		testListener.testReportState(test, TestState.FINISHED);
	}

	private void runUdp(final TestUDPFixedGeneric test, Socket control, BufferedReader controlIn) throws IOException, InterruptedException {
		final DatagramSocket udp = new DatagramSocket();
		synchronized (sockets) {
			sockets.add(udp);
		}
		// Limits each receive to 100 ms, so the receive loop checks its deadline at least that
		// often even when no packets arrive.
		udp.setSoTimeout(100);
		final InetSocketAddress server = new InetSocketAddress(test.server.ips[0], test.server.port);
		byte[] hello = test.uuid.getBytes("UTF-8");
		udp.send(new DatagramPacket(hello, hello.length, server));
		long start = System.currentTimeMillis();
		testListener.testReportState(test, TestState.RUNNING);

		Thread sender = null;
		if (test.pkgUp != null) {
			sender = startWorker(new Runnable() {
				@Override
				public void run() {
					try {
						UdpSlots.send(udp, server, test.pkgUp);
					} catch (Exception ignored) {
						// stop() closed the socket
					}
				}
			});
		}
		if (test.pkgDown != null) {
			UdpSlots down = new UdpSlots(start, test.pkgDown);
			// Receiving stops 500 ms after the planned end of the download slots: 20 slots of 50
			// ms started at time T run the loop until T + 1500. The long cast keeps slots times
			// interval from overflowing an int.
			long end = start + (long) test.pkgDown.slots * test.pkgDown.interval + 500;
			DatagramPacket packet = new DatagramPacket(new byte[64 * 1024], 64 * 1024);
			while (System.currentTimeMillis() < end) {
				try {
					udp.receive(packet);
					down.add(System.currentTimeMillis(), packet);
				} catch (SocketTimeoutException e) {
					// no packet within 100 ms
				}
			}
			// Download slots are reported only once the receive window has closed. false marks the
			// slots measured here, and true below marks those the server reports.
			for (ProgressUDPStatusSlot slot : down.getSlots()) {
				udpListener.reportUdpStatusSlot(test, false, slot);
			}
		}
		if (sender != null) {
			// The sender is joined before shutdownOutput, so the control stream is not ended while
			// upload packets are still going out.
			sender.join();
			// leaves the last packets time to arrive before the server counts them
			Thread.sleep(200);
			control.shutdownOutput();
			String line;
			// Reads status lines until the server closes the control connection. Any other message
			// type ends the test with PROTOCOL_ERROR, and silence longer than the socket timeout
			// surfaces as a SocketTimeoutException.
			while ((line = controlIn.readLine()) != null) {
				ProgressMessageEnvelope progress = JsonUtils.fromJson(line, ProgressMessageEnvelope.class);
				if (progress == null || !(progress.msg instanceof ProgressUDPStatusSlot)) {
					throw new ProtocolException(EngineErrorCode.PROTOCOL_ERROR, "Unexpected message from the test server");
				}
				udpListener.reportUdpStatusSlot(test, true, (ProgressUDPStatusSlot) progress.msg);
			}
		}
	}

	private void runPing(TestTCPPing test, Socket socket) throws IOException, InterruptedException {
		OutputStream out = socket.getOutputStream();
		InputStream in = socket.getInputStream();
		for (int i = 0; i < test.pings; i++) {
			long start = System.nanoTime();
			// Each ping byte is the low seven bits of the ping's index, so the bytes repeat every
			// 128 pings: ping 130 sends 2.
			out.write(i & 0x7F);
			out.flush();
			// A wrong byte, or the end of stream (-1), fails with PROTOCOL_ERROR; a read that
			// outlasts the socket timeout throws instead.
			if (in.read() != (i & 0x7F)) {
				throw new ProtocolException(EngineErrorCode.PROTOCOL_ERROR, "Ping " + i + " was not echoed");
			}
			// The round-trip time is rounded to whole milliseconds: 2,400,000 ns gives 2.
			pingListener.reportPingTime(test, i, Math.round((System.nanoTime() - start) / 1e6));
			// There is no pause after the last ping, so the test lasts the round trips plus
			// pingInterval ms between each pair of pings.
			if (i + 1 < test.pings) {
				Thread.sleep(test.pingInterval);
			}
		}
	}

	private void runDownload(final TestTCPGeneric test, List<Socket> data) throws InterruptedException {
		final AtomicLong counter = new AtomicLong();
		List<Thread> workers = new ArrayList<Thread>();
		for (final Socket socket : data) {
			workers.add(startWorker(new Runnable() {
				@Override
				public void run() {
					byte[] buf = new byte[64 * 1024];
					try {
						InputStream in = socket.getInputStream();
						int n;
						// For a size-limited download the worker ends when the server closes its
						// stream; a timed download ends when report closes the sockets.
						while ((n = in.read(buf)) != -1) {
							counter.addAndGet(n);
						}
					} catch (IOException e) {
						// the socket was closed at the end of a timed test or by stop()
						if (stopped || e instanceof SocketTimeoutException) {
							downloadError = e;
						}
					}
				}
			}));
		}
		report(test, counter, workers);
	}

	private void runUpload(final TestTCPGeneric test, List<Socket> data, BufferedReader controlIn) throws IOException, InterruptedException {
		final AtomicLong counter = new AtomicLong();
		// remaining is a byte budget shared by all workers and is set only for size-limited tests;
		// until is a deadline set only for duration-limited tests.
		final AtomicLong remaining = new AtomicLong(test instanceof TestTCPGenericFixedSize ? ((TestTCPGenericFixedSize) test).payloadsize : Long.MAX_VALUE);
		final long until = test instanceof TestTCPGenericFixedDuration ? System.currentTimeMillis() + ((TestTCPGenericFixedDuration) test).measureLength : Long.MAX_VALUE;
		List<Thread> workers = new ArrayList<Thread>();
		for (final Socket socket : data) {
			workers.add(startWorker(new Runnable() {
				@Override
				public void run() {
					byte[] buf = new byte[16 * 1024];
					try {
						OutputStream out = socket.getOutputStream();
						while (System.currentTimeMillis() < until) {
							// Each worker claims a full buffer before it writes, then writes only
							// what was left. With payloadsize 40000 and 16384-byte buffers, the
							// claims see 40000, 23616 and 7232 left and write 16384, 16384 and
							// 7232 bytes, exactly 40000 in total. The next claim sees a negative
							// value and stops.
							long left = remaining.getAndAdd(-buf.length);
							if (left <= 0) {
								break;
							}
							int n = (int) Math.min(buf.length, left);
							out.write(buf, 0, n);
							counter.addAndGet(n);
						}
						socket.shutdownOutput();
					} catch (IOException ignored) {
						// stop() closed the socket
					}
				}
			}));
		}
		report(test, counter, workers);
		// The statistics line is read only after report has joined every worker, so all upload
		// data has been written by then.
		ProgressMessageEnvelope progress = JsonUtils.fromJson(controlIn.readLine(), ProgressMessageEnvelope.class);
		if (progress == null || !(progress.msg instanceof ProgressTCPRemoteStats)) {
			throw new ProtocolException(EngineErrorCode.PROTOCOL_ERROR, "No upload statistics from the test server");
		}
		ProgressTCPRemoteStats stats = (ProgressTCPRemoteStats) progress.msg;
		transferListener.reportTcpRemoteStats(test, 0, stats.startTime, stats.endTime, stats.stats);
	}

	/**
	 * Reports the bytes moved in each reporting interval until the workers end, or for a timed
	 * test until measureLength ms have passed (the last interval may be shorter).
	 */
	private void report(TestTCPGeneric test, AtomicLong counter, List<Thread> workers) throws InterruptedException {
		long start = System.currentTimeMillis();
		transferListener.reportTcpStarttime(test, start);
		long end = test instanceof TestTCPGenericFixedDuration ? start + ((TestTCPGenericFixedDuration) test).measureLength : Long.MAX_VALUE;
		// A reporting interval below 1 ms is treated as 1, so the sampling loop always moves
		// forward.
		int interval = Math.max(1, test.reportingInterval);
		boolean done = false;
		for (int sample = 0; !done; sample++) {
			// Sample boundaries fall on whole intervals from start and are capped at end. With
			// interval 250 and measureLength 1000 they fall at start + 250, 500, 750 and 1000, and
			// the last one sets done.
			long next = Math.min(start + (long) (sample + 1) * interval, end);
			done = waitWorkers(workers, next) || next == end;
			long bytes = counter.getAndSet(0);
			// A final sample is reported only if it moved bytes or is the first sample, so a test
			// that ends exactly on a boundary adds no empty sample.
			if (!done || bytes > 0 || sample == 0) {
				transferListener.reportTcpLocalStats(test, sample, bytes);
			}
		}
		transferListener.reportTcpEndtime(test, Math.min(System.currentTimeMillis(), end));
		// A timed download can only end by closing its sockets, and this also closes the control
		// connection. Uploads stop at their own deadline and still need the control connection for
		// the statistics line.
		if (end != Long.MAX_VALUE && !test.isUpload()) {
			closeSockets();
		}
		for (Thread worker : workers) {
			worker.join();
		}
	}

	/**
	 * Waits until the time given or until every worker has ended; true in the latter case.
	 */
	private static boolean waitWorkers(List<Thread> workers, long until) throws InterruptedException {
		for (Thread worker : workers) {
			long wait = until - System.currentTimeMillis();
			if (wait > 0) {
				worker.join(wait);
			}
			// The wait returns false as soon as one worker is still alive at the deadline. It
			// returns true only when all workers have ended, which can happen before until and so
			// makes the last interval shorter.
			if (worker.isAlive()) {
				long rest = until - System.currentTimeMillis();
				if (rest > 0) {
					// Sleeping out the rest of the time keeps the next sample on its boundary even
					// when the first workers ended early.
					Thread.sleep(rest);
				}
				return false;
			}
		}
		return true;
	}

	private static Thread startWorker(Runnable runnable) {
		Thread thread = new Thread(runnable, "SpeedtestEngineSocket");
		thread.start();
		return thread;
	}

	private Socket connect(String host, int port) throws IOException {
		Socket socket = new Socket();
		synchronized (sockets) {
			// The check runs under the same lock that closeSockets takes, so each new socket is
			// either refused or sure to be closed by stop.
			if (stopped) {
				throw new IOException("Engine stopped");
			}
			sockets.add(socket);
		}
		// config.timeoutMs bounds both the connect and every later blocking read on the socket.
		socket.connect(new InetSocketAddress(host, port), config.timeoutMs);
		socket.setSoTimeout(config.timeoutMs);
		return socket;
	}

	private static BufferedReader reader(Socket socket) throws IOException {
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
	}

	private static void send(Socket socket, Object message) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((JsonUtils.toJson(message) + "\n").getBytes("UTF-8"));
		out.flush();
	}

	private void closeSockets() {
		synchronized (sockets) {
			for (Closeable socket : sockets) {
				try {
					socket.close();
				} catch (IOException ignored) {
					// already closed
				}
			}
		}
	}

	/**
	 * A subtype of IOException, so runTest's throws clause covers it; runEngine reports its code
	 * instead of CONNECTION_FAILED.
	 */
	private static class ProtocolException extends IOException {
		final EngineErrorCode code;

		ProtocolException(EngineErrorCode code, String message) {
			super(message);
			this.code = code;
		}
	}
}
