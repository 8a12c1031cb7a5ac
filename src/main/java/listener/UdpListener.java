package listener;

import com.alvonia.insight.speedtest.common.progress.udp.ProgressUDPStatusSlot;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPFixedGeneric;

public interface UdpListener {

	/**
	 * One status slot of a UDP direction, in slot order: packets the client received (upload
	 * false) or the server received (upload true).
	 */
	void reportUdpStatusSlot(TestUDPFixedGeneric test, boolean upload, ProgressUDPStatusSlot slot);
}
