package listener;

import com.alvonia.insight.speedtest.common.test.TestTCPGeneric;

public interface TcpTransferListener {

	/**
	 * Bytes this side moved in sample sampleNumber (from 0).
	 */
	void reportTcpLocalStats(TestTCPGeneric test, int sampleNumber, long bytesTransferred);

	void reportTcpStarttime(TestTCPGeneric test, long startTime);

	void reportTcpEndtime(TestTCPGeneric test, long endTime);

	/**
	 * Bytes the server received per reporting interval between its first and last byte.
	 */
	void reportTcpRemoteStats(TestTCPGeneric test, int errorCode, long startTime, long endTime, long[] stats);
}
