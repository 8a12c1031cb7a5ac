package listener;

import com.alvonia.insight.speedtest.common.test.TestTCPPing;

public interface TcpPingListener {

	/**
	 * pingTime is the round trip of ping number pingNumber (from 0) in ms.
	 */
	void reportPingTime(TestTCPPing test, int pingNumber, long pingTime);
}
