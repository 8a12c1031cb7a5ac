package com.alvonia.engine;

import com.alvonia.insight.speedtest.common.progress.udp.ProgressUDPStatusSlot;
import com.alvonia.insight.speedtest.common.test.udp.UdpPackageSettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * The packets of one UDP direction. A packet holds its sequence number and its send time (ms) in
 * its first 16 bytes. The receiving side counts packets per status slot of the direction's
 * interval, from its start, with the jitter as the change of transit time between packets.
 */
public class UdpSlots {

	private final long start;
	private final int interval;
	private final ProgressUDPStatusSlot[] slots;
	private long lastTransit = Long.MIN_VALUE;

	public UdpSlots(long start, UdpPackageSettings settings) {
		this.start = start;
		interval = Math.max(1, settings.interval);
		slots = new ProgressUDPStatusSlot[settings.slots];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new ProgressUDPStatusSlot();
		}
	}

	public synchronized void add(long arrival, DatagramPacket packet) {
		int index = (int) ((arrival - start) / interval);
		if (index < 0 || index >= slots.length || packet.getLength() < 16) {
			return;
		}
		long transit = arrival - ByteBuffer.wrap(packet.getData(), packet.getOffset() + 8, 8).getLong();
		ProgressUDPStatusSlot slot = slots[index];
		if (slot.pkgsReceived == 0) {
			slot.firstPkgTime = arrival;
		}
		slot.lastPkgTime = arrival;
		slot.pkgsReceived++;
		if (lastTransit != Long.MIN_VALUE) {
			slot.jitterSum += Math.abs(transit - lastTransit);
			slot.jitterPkgCnt++;
		}
		lastTransit = transit;
	}

	public synchronized ProgressUDPStatusSlot[] getSlots() {
		ProgressUDPStatusSlot[] copy = new ProgressUDPStatusSlot[slots.length];
		for (int i = 0; i < slots.length; i++) {
			copy[i] = new ProgressUDPStatusSlot();
			copy[i].firstPkgTime = slots[i].firstPkgTime;
			copy[i].lastPkgTime = slots[i].lastPkgTime;
			copy[i].pkgsReceived = slots[i].pkgsReceived;
			copy[i].jitterSum = slots[i].jitterSum;
			copy[i].jitterPkgCnt = slots[i].jitterPkgCnt;
		}
		return copy;
	}

	/**
	 * Sends rate packets a second for slots * interval ms.
	 */
	public static void send(DatagramSocket socket, SocketAddress to, UdpPackageSettings settings) throws IOException, InterruptedException {
		long start = System.currentTimeMillis();
		long end = start + (long) settings.slots * settings.interval;
		byte[] buf = new byte[Math.max(16, settings.packageSize)];
		for (long seq = 0; ; seq++) {
			long due = start + seq * 1000 / Math.max(1, settings.rate);
			if (due >= end) {
				return;
			}
			long wait = due - System.currentTimeMillis();
			if (wait > 0) {
				Thread.sleep(wait);
			}
			ByteBuffer.wrap(buf).putLong(seq).putLong(System.currentTimeMillis());
			socket.send(new DatagramPacket(buf, buf.length, to));
		}
	}
}
