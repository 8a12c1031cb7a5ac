package com.pritavex.sdk.framework;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runs the UDP reflector test and the download/upload test. Probes are sent on the calling thread
 * and replies are received on a Looper thread. Results go into the returned Bundle and into
 * TuningParams.
 */
class QoSHelper {

	private static final String TAG = "TTQoSHelperFunctions";
	/**
	 * These locks are static, so every instance shares them, unlike the instance monitor used by
	 * runTest.
	 */
	private static final Object receiveLock = new Object();
	private static final Object threadLock = new Object();
	private static final Object stopLock = new Object();
	private static final Object requestLock = new Object();

	private volatile Thread receiverThread;
	private DatagramSocket socket = null;
	private volatile boolean hasResults = false;
	private volatile Bundle results;
	private Handler looperHandler;

	private class ReceiverTask implements Runnable {

		private int packetCount;
		private int packetDelay;
		
		/**
		 * Constructs a new worker to receive the reflected probe packets.
		 * @param packetCount the number of packets sent; at most twice as many are received
		 * @param delay the number of seconds to wait before timing out
		 */
		protected ReceiverTask(int packetCount, int delay) {
			this.packetCount = packetCount;
			this.packetDelay = delay;
		}
	
		@Override
		public void run() {
			// Looper.prepare must come before new Handler(), which binds to this thread's Looper.
			Looper.prepare();
			
			// Keep a handle on the Handler tied to this looper
			looperHandler = new Handler();

			// Blocks until the packets arrive, the deadline passes or a receive fails; only then
			// is results set.
			Bundle received = receivePackets(socket, this.packetCount, this.packetDelay);
			// A receiver that was already stopped publishes nothing and does not enter the loop.
			if (receiverThread != Thread.currentThread()) {
				return;
			}
			results = received;
			long[] times = results.getLongArray("TIME");
			// An empty receive yields the single element 0, so true means at least one packet came
			// back.
			hasResults = (times != null && times[0] != 0);
			// Keeps the thread alive until stopReceiver quits this Looper.
			Looper.loop();
		}
	}
	
	/**
	 * Base converter from array of bytes to array of ints
	 */
	private static int[] bytesToInts(ArrayList<Byte> inInts) {
		// An empty list yields {0}, never an empty array, and callers test element 0 for that
		// case. Bytes are signed, so values lie in -128..127.
		int[] intsOut = new int[inInts.size()];
	
		if (inInts.size() <= 0) {
			intsOut = new int[] {0};
		}
		else {
			Iterator<Byte> iter = inInts.iterator();
			for (int i = 0; i < intsOut.length; i++) {
				intsOut[i] = iter.next().intValue();
			}
		}
		
		return intsOut;
	}

	/**
	 * Base converter from array of longs to array of longs
	 */
	private static long[] longsToArray(ArrayList<Long> inLongs) {
		// An empty list yields {0} here too.
		long[] longsOut = new long[inLongs.size()];
	
		if (inLongs.size() <= 0) {
			longsOut = new long[] {0};
		}
		else {
			Iterator<Long> iter = inLongs.iterator();
			for (int i = 0; i < longsOut.length; i++) {
				longsOut[i] = iter.next().longValue();
			}
		}
		
		return longsOut;
	}

	/**
	 * Base converter from array of ints to array of ints
	 */
	private static int[] integersToArray(ArrayList<Integer> inInts) {
		int[] intsOut = new int[inInts.size()];
	
		if (inInts.size() <= 0) {
			intsOut = new int[] {0};
		}
		else {
			Iterator<Integer> iter = inInts.iterator();
			for (int i = 0; i < intsOut.length; i++) {
				intsOut[i] = iter.next().intValue();
			}
		}
		
		return intsOut;
	}
	
	/**
	 * Creates a Bundle that represents an empty result set for a reflector client-server test.
	 * @param isCompleted the value stored under the result-valid key
	 * @param isError true to fill in error values instead of default values
	 * @return a Bundle representing an empty result set
	 */
	static Bundle createEmptyResults(boolean isCompleted, boolean isError) {
		Bundle ret = new Bundle();

		double defaultVal;
		
		if (isError) {
			defaultVal = QosKeys.getErrorValue();
		} else {
			defaultVal = QosKeys.getDefaultValue();
		}
		
		// isCompleted goes only to result-valid. Test-completed is always false here.
		ret.putBoolean(QosKeys.getResultValidKey(), isCompleted);
		
		// Reflector-Specific Data
		ret.putBoolean(QosKeys.getTestCompletedKey(), false);
		ret.putDouble(QosKeys.getJitterAverageKey(), defaultVal);
		ret.putDouble(QosKeys.getJitterMaxKey(), defaultVal);
		ret.putDouble(QosKeys.getJitterMinKey(), defaultVal);
		ret.putDouble(QosKeys.getLatencyAverageKey(), defaultVal);
		ret.putDouble(QosKeys.getLatencyMaxKey(), defaultVal);
		ret.putDouble(QosKeys.getLatencyMinKey(), defaultVal);
		// The packets-sent count stores the int cast of defaultVal, so any fraction is truncated.
		ret.putInt(QosKeys.getPacketsSentKey(), (int) defaultVal);
		ret.putDouble(QosKeys.getPacketsLostKey(), defaultVal);
		ret.putDouble(QosKeys.getLossPercentKey(), defaultVal);
		ret.putDouble(QosKeys.getPacketsDuplicatedKey(), defaultVal);
		ret.putDouble(QosKeys.getPacketsReceivedKey(), defaultVal);
		ret.putDouble(QosKeys.getLossWithDuplicatesKey(), defaultVal);
		ret.putString(QosKeys.getServerHostKey(), "");
		ret.putString(QosKeys.getServerIpKey(), "");
		
		return ret;
	}
	
	/**
	 * Creates a Bundle that represents an empty result set for a download and upload test.
	 * @param isCompleted the value stored under the result-valid key
	 * @param isError true to fill in error values instead of default values
	 * @return a Bundle representing an empty result set
	 */
	static Bundle createEmptyDownloadResults(boolean isCompleted, boolean isError) {
		Bundle ret = new Bundle();

		double defaultVal;
		
		// Only the error case writes the test-completed key; a non-error bundle omits it.
		if (isError) {
			defaultVal = QosKeys.getErrorValue();

			// Download Test-Specific Data
			ret.putBoolean(QosKeys.getTestCompletedKey(), false);
		} else {
			defaultVal = QosKeys.getDefaultValue();
		}
		
		// Generic Data (not reflector-specific or test-specific)
		ret.putString(QosKeys.getExtraAKey(), "");
		ret.putString(QosKeys.getExtraBKey(), "");
		ret.putString(QosKeys.getExtraCKey(), "");
		ret.putString(QosKeys.getExtraDKey(), "");
		ret.putBoolean(QosKeys.getResultValidKey(), isCompleted);
		
		// Download Test-Specific Data
		ret.putDouble(QosKeys.getDownloadSpeedKey(), defaultVal);
		ret.putDouble(QosKeys.getUploadSpeedKey(), defaultVal);
		
		return ret;
	}

	static void resetMetrics() {
		// Sets every reflector metric to the error value so figures from an earlier run are not
		// left in place. setWeightA and setWeightB, used by the speed test, are not touched.
		TuningParams.setWeightC(QosKeys.getErrorValue());
		TuningParams.setWeightD(QosKeys.getErrorValue());
		TuningParams.setWeightE(QosKeys.getErrorValue());
		TuningParams.setWeightF(QosKeys.getErrorValue());
		TuningParams.setWeightG(QosKeys.getErrorValue());
		TuningParams.setWeightH(QosKeys.getErrorValue());
		TuningParams.setBatchSizeLimit(QosKeys.getErrorValue());
		TuningParams.setSampleCount(QosKeys.getErrorValue());
		TuningParams.setWeightK(QosKeys.getErrorValue());
		TuningParams.setTimeoutLimit(QosKeys.getErrorValue());
		TuningParams.setRetryCount(QosKeys.getErrorValue());
		TuningParams.setWeightL(QosKeys.getErrorValue());
	}
	
	/**
	 * Sends a series of UDP packets to be reflected to a client.
	 * @param socket the DatagramSocket endpoint
	 * @param destAddr the host name or IP address of the packet destination
	 * @param repetitions the number of packets to send
	 * @param packetSize the byte length of the send buffer
	 * @param gapDelay the number of ms to wait between each send operation
	 * @return an array of nanosecond values that each represent the time of a packet transmission, with the first element set to 0 if an error occurred 
	 */
	private long[] sendProbes(DatagramSocket socket, String destAddr, int repetitions, int packetSize, int gapDelay) {
		long[] sendTimes = new long[repetitions];
		try {
			InetAddress destAddress = InetAddress.getByName(destAddr);
			byte pktId = 0x00;
			byte[] sendData = new byte[packetSize];
			for(int i = 0; i < sendTimes.length; i++) {
				sendData[0] = pktId;
				// Each datagram carries only byte 0 of sendData, the sequence number, and goes to
				// port 10050.
				DatagramPacket sendPkt = new DatagramPacket(sendData, 1, destAddress, 10050);
				// The timestamp is taken just before send.
				long sendTime = System.nanoTime();
				socket.send(sendPkt);
				sendTimes[i] = sendTime;
				// The sequence number wraps around as a signed byte
				pktId++;
				// gapDelay is in milliseconds.
				Thread.sleep(gapDelay);
			}
		} catch (IOException e) {
			// Element 0 set to 0 marks the failure, though later elements may still hold times.
			sendTimes[0] = 0;
		} catch (Exception e) {
			sendTimes[0] = 0;
		}
		
		return sendTimes;
	}
	
	/**
	 * Receives probe packets from the server in response to the {@link #sendProbes(DatagramSocket, String, int, int, int)} method. 
	 * @param receiver the DatagramSocket endpoint
	 * @param expectedPackets the number of packets that were sent; at most twice as many are received
	 * @param timeoutSeconds the number of seconds to wait before timing out
	 * @return a Bundle containing:
	 * <ol>
	 * <li>The server DNS name and IP address as Strings, empty if no packet was received</li>
	 * <li>The int number of packets that were received</li>
	 * <li>The long[] nanosecond timestamps of the moment each packet was received</li>
	 * <li>The int[] of packet sequence numbers, in order of arrival</li>
	 * </ol>
	 */
	private Bundle receivePackets(DatagramSocket receiver, int expectedPackets, long timeoutSeconds) {	
		// Twice the sent count leaves room for duplicates, so 10 probes allow up to 20 reads.
		int maxRecv = expectedPackets * 2;
		final Bundle resultsBundle = new Bundle();
		int packetsRecv = 0;
		byte[] buffer = new byte[1];
		DatagramPacket receivePkt = new DatagramPacket(buffer, 1);
		ArrayList<Long> times = new ArrayList<Long>();
		ArrayList<Byte> packets = new ArrayList<Byte>();
		
		long start = System.currentTimeMillis();
		long end = start + (timeoutSeconds * 1000);
		for (int i = 0; i < maxRecv; i++) {
			
			// The deadline is checked only between reads. A blocked read can overrun it by up to
			// the socket timeout, which runTest sets to 2000 ms.
			if (System.currentTimeMillis() >= end) {
				break;
			}
			
			try {
				// A timeout or a closed socket throws and ends the loop with what was gathered.
				// The one-byte buffer keeps only the first byte of each reply.
				receiver.receive(receivePkt);
				// Every failure breaks out of the loop, so i always equals the list size here and
				// add(i, ...) appends.
				times.add(i, System.nanoTime());
				packets.add(i, buffer[0]);
				packetsRecv++;
			} catch(Exception e) {
				break;
			}
		}
		
		long[] timesUS = longsToArray(times);
		int[] pnums = bytesToInts(packets);
		
		String dnsName = "";
		String serverIP = "";
		
		resultsBundle.putString("SERVER DNS", dnsName);
		resultsBundle.putString("SERVER IP", serverIP);
		
		// The address is that of the last packet received. With none received it stays null and
		// both strings stay empty.
		if (receivePkt.getAddress() != null) {
			dnsName = receivePkt.getAddress().getHostName();
			serverIP = receivePkt.getAddress().getHostAddress();
			resultsBundle.putString("SERVER DNS", dnsName);
			resultsBundle.putString("SERVER IP", serverIP);
		}
		
		resultsBundle.putInt("PACKETS RETURNED", packetsRecv);
		resultsBundle.putLongArray("TIME", timesUS);
		resultsBundle.putIntArray("PACKET NUMBERS", pnums);
		
		return resultsBundle;
	}
	
	/**
	 * Begins a QoS test against the desired server 
	 * @param params the test parameters
	 * @param targetServer the IP address or hostname of the server to perform the test against
	 * @return a Bundle containing the test results
	 */
	synchronized Bundle runTest(TestParams params, String targetServer) {
		Bundle result = new Bundle();
		
		try {
			hasResults = false;
			socket = new DatagramSocket();
			// Bounds each blocking receive on the receiver thread to 2 s.
			socket.setSoTimeout(2000);
			
			// The receiver starts before the first probe because replies arrive while later probes
			// are still being sent.
			startReceiver(Integer.parseInt(params.getPacketCount()), Integer.parseInt(params.getWaitTime()));
			
			long[] start = sendProbes(socket, targetServer, Integer.parseInt(params.getPacketCount()),
					Integer.parseInt(params.getPacketSize()), Integer.parseInt(params.getPacketDelay()));
			
			if (start[0] != 0) {
				// waitTime, in seconds, bounds both this wait and the receiver's own deadline.
				long end = System.currentTimeMillis() + (Integer.parseInt(params.getWaitTime()) * 1000);	
				while(!hasResults) {
					long now = System.currentTimeMillis();
					// If isCollectionPaused() returns true, the wait is abandoned and an error bundle
					// is returned with result-valid set to that value.
					if (now >= end || TestConfiguration.isCollectionPaused()) {
						start[0] = 0;
						
						stopReceiver();
						
						resetMetrics();
						
						result = createEmptyResults(TestConfiguration.isCollectionPaused(), true);
						return result;
					}
					
					// Object.wait releases this instance's monitor and polls every 20 ms.
					wait(20);
				}
				
				stopReceiver();
				// Cleared so the next run waits for its own results.
				hasResults = false;
				
				long[] endTimes = results.getLongArray("TIME");

				boolean error = true;
				
				if (endTimes != null) {
					if (endTimes[0] != 0) {
						error = false;
					}
				}
				
				if(!error) {
					String serverIP = results.getString("SERVER IP");
					int[] pnums = results.getIntArray("PACKET NUMBERS");
					
					// Replaced after reading so the next run cannot reuse these arrays.
					results = new Bundle();
					
					result = calculateServerResponseMeasures(params, endTimes, start, pnums);

					if (result == null) {
						resetMetrics();
						result = createEmptyResults(false, true);
					}
					
					result.putString(QosKeys.getServerHostKey(), targetServer);
					result.putString(QosKeys.getServerIpKey(), serverIP);
					// On this path the bundle carries result-valid false and test-completed true.
					result.putBoolean(QosKeys.getResultValidKey(), false);
					result.putBoolean(QosKeys.getTestCompletedKey(), true);
				}
				else {
					resetMetrics();
					result = createEmptyResults(false, true);
				}
			} else {
				stopReceiver();
				result = createEmptyResults(false, true);
			}
		} catch (Exception e) {
			// an error Bundle is returned on failure
			LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, getClass().getName(), "runTest failed: " + 
					e.getMessage(), e);
			resetMetrics();
			result = createEmptyResults(false, true);
		}
		finally {
			stopReceiver();
			// Closing the socket also ends any receive still blocked on it.
			if(socket != null && !socket.isClosed()) {
				socket.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Calculates stats for a QoS speed test
	 * @param params the test parameters
	 * @param times the nanosecond abs. time timestamps of each received packet
	 * @param send the nanosecond timestamps of each sent packet
	 * @param pnums the sequence numbers of the response packets
	 * @return a bundle of stats resulting from the test analysis, or null if it failed
	 */
	private Bundle calculateServerResponseMeasures(TestParams params, long[] times, 
			long[] send, int[] pnums) {
		synchronized(receiveLock) {
			try {
				double avgJitter = QosKeys.getErrorValue();
				double maxJitter = QosKeys.getErrorValue();
				double minJitter = QosKeys.getErrorValue();
				double avgLatency = QosKeys.getErrorValue();
				double maxLatency = QosKeys.getErrorValue();
				double minLatency = QosKeys.getErrorValue();
				long previousLatency = 0;
				long nextLatency = 0;
				long nextJitter = 0;
				long jitterSum = 0;
				int jitterCount = 0;
				long jitterMinTemp = 0;
				long jitterMaxTemp = 0;
                boolean isFirstPacket = true;
                boolean isFirstJitterPacket = true;
                long latencySum = 0;
                int latencyCount = 0;
                long latencyMinTemp = 0;
                long latencyMaxTemp = 0;
                int outOfOrder = 0;
                int packetsLost;
                double percentLoss;
                int packetsDuplicated = 0;
                int packetsReceived;
                double percentLossWithDuplicated;

				// Duplicate sequence numbers are dropped first, so each packet is counted once.
				Bundle result1 = collectReceived(times, pnums);
				long[] collectedTimes = result1.getLongArray("ReceivedTimes");
				int[] collectedNums = result1.getIntArray("ReceivedPackets");

				if (collectedTimes == null || collectedNums == null) {
					return null;
				}

				for (int i = 0; i < collectedTimes.length; i++) {
					// First packet
                    if (isFirstPacket) {
                        isFirstPacket = false;
                        int index = collectedNums[i];
                        // outOfOrder tracks the last sequence number seen.
                        outOfOrder = index;
                        // One-way latency is half the round trip in ns. Sent at 1000000 and
                        // received at 9000000 gives 4000000 ns, reported later as 4.0 ms.
                        previousLatency = (collectedTimes[i] - send[index]) / 2;
                        latencySum = previousLatency;
                        latencyCount++;
                        latencyMinTemp = previousLatency;
                        latencyMaxTemp = previousLatency;
                    }
					// No packet loss
                    else if ((outOfOrder + 1) == collectedNums[i]) {
                        // Only a reply whose number follows the previous one gives a jitter
                        // sample, the absolute change in one-way latency.
                        outOfOrder++;
                        nextLatency = (collectedTimes[i] - send[collectedNums[i]]) / 2;
                        nextJitter = Math.abs(nextLatency - previousLatency);

						if (isFirstJitterPacket) {
	                    	isFirstJitterPacket = false;
	                    	jitterMinTemp = nextJitter;
	                    	jitterMaxTemp = nextJitter;
	                    }

						jitterSum += nextJitter;
						jitterCount++;
						latencySum += nextLatency;
						latencyCount++;

						if (nextLatency < latencyMinTemp) {
	                        latencyMinTemp = nextLatency;
	                    }
											
						if (nextLatency > latencyMaxTemp) {
	                        latencyMaxTemp = nextLatency;
	                    }
											
						if (nextJitter < jitterMinTemp) {
	                        jitterMinTemp = nextJitter;
	                    }
											
						if (nextJitter > jitterMaxTemp) {
	                        jitterMaxTemp = nextJitter;
	                        previousLatency = nextLatency;
	                    } else {
	                        previousLatency = nextLatency;
	                    }
					}
					// There is a packet loss
                    else {
                        // A gap or reordering counts the latency but takes no jitter sample, and
                        // packetsDuplicated is incremented.
                        outOfOrder = collectedNums[i];
                        nextLatency = (collectedTimes[i] - send[collectedNums[i]]) / 2;
                        latencySum += nextLatency;
                        latencyMinTemp = nextLatency < latencyMinTemp ? nextLatency : latencyMinTemp;
                        latencyMaxTemp = nextLatency > latencyMaxTemp ? nextLatency : latencyMaxTemp;
                        latencyCount++;
                        previousLatency = nextLatency;
                        packetsDuplicated++;
                    }
				}

				// With no jitter samples, the jitter fields keep the error value.
				if (jitterCount != 0) {
					// The sum is divided as longs first, truncating to whole ns (7 over 2 gives 3
					// ns), and then converted to ms.
					avgJitter = ((double)(jitterSum / jitterCount)) / 1E06;
					maxJitter = (double)jitterMaxTemp / 1E06;
					minJitter = (double)jitterMinTemp / 1E06;
				}

				if (latencyCount != 0) {
					avgLatency = ((double)(latencySum / latencyCount)) / 1E06;
					maxLatency = (double)latencyMaxTemp / 1E06;
					minLatency = (double)latencyMinTemp / 1E06;
				}

				int packetCount = Integer.parseInt(params.getPacketCount());
				// Each unique reply counts once in latencyCount, so 20 sent and 18 unique received
				// gives 2 lost, 10.0 percent.
				packetsLost = packetCount - latencyCount;
				percentLoss = (double) (packetsLost * 100) / packetCount;
				packetsReceived = packetsLost + packetsDuplicated;
				percentLossWithDuplicated = (double) (packetsReceived * 100) / packetCount;
				
				//Set the newly determined QoS & tuning param values
				TuningParams.setWeightC(avgJitter);
				TuningParams.setWeightD(maxJitter);	
				TuningParams.setWeightE(minJitter);
				TuningParams.setWeightF(avgLatency);
				TuningParams.setWeightG(maxLatency);
				TuningParams.setWeightH(minLatency);
				TuningParams.setBatchSizeLimit(packetCount);
				TuningParams.setSampleCount(packetsLost);
				TuningParams.setWeightK(percentLoss);
				TuningParams.setTimeoutLimit(packetsDuplicated);
				TuningParams.setRetryCount(packetsReceived);
				TuningParams.setWeightL(percentLossWithDuplicated);

				Bundle results = new Bundle();
				
				// putExtra QoS data into Bundle
				results.putDouble(QosKeys.getJitterAverageKey(), avgJitter);
				results.putDouble(QosKeys.getJitterMaxKey(), maxJitter);
				results.putDouble(QosKeys.getJitterMinKey(), minJitter);
				results.putDouble(QosKeys.getLatencyAverageKey(), avgLatency);
				results.putDouble(QosKeys.getLatencyMaxKey(), maxLatency);
				results.putDouble(QosKeys.getLatencyMinKey(), minLatency);
				results.putInt(QosKeys.getPacketsSentKey(), packetCount);
				results.putDouble(QosKeys.getPacketsLostKey(), packetsLost);
				results.putDouble(QosKeys.getLossPercentKey(), percentLoss);
				results.putDouble(QosKeys.getPacketsDuplicatedKey(), (double) packetsDuplicated);
				results.putDouble(QosKeys.getPacketsReceivedKey(), (double) packetsReceived);
				results.putDouble(QosKeys.getLossWithDuplicatesKey(), percentLossWithDuplicated);
		
				return results;
			} catch (Exception e) {
				// Any exception is logged and null returned, and runTest then reports an error
				// bundle.
				LoggerRegistry.logToSink(LogLevel.WARNING.maxCode, getClass().getName(), "calculateServerResponseMeasures failed: " + 
						e.getMessage(), e);
			}
			return null;
		}
	}
	
	/**
	 * Accepts the raw data from a QoS speed test and eliminates any duplicate packets received
	 * @param times the nanosecond timestamps of each packet
	 * @param pnums the sequence numbers of each packet
	 * @return a Bundle containing an array of timestamps, packet sequence numbers, and a count of the packets removed as duplicates
	 */
	private Bundle collectReceived(long[] times, int[] pnums) {
		// Keeps the first arrival of each sequence number with its timestamp, so numbers {0,1,1,2}
		// give {0,1,2} and one duplicate. times must be at least as long as pnums.
		int duplicates = 0;
		ArrayList<Integer> pList = new ArrayList<Integer>();
		ArrayList<Integer> tempPnums = new ArrayList<Integer>();
		ArrayList<Long> tempTimes = new ArrayList<Long>();
		int count = 0;
		
		for (int i : pnums) {
			if(!pList.contains(i)) {
				pList.add(i);
				tempPnums.add(i);
				tempTimes.add(times[count]);
			}
			else {
				duplicates++;
			}
			count++;
		}
		
		int[] pnumsOut = integersToArray(tempPnums);
		long[] timesOut = longsToArray(tempTimes);
		Bundle res = new Bundle();
		res.putLongArray("ReceivedTimes", timesOut);
		res.putIntArray("ReceivedPackets", pnumsOut);
		res.putInt("NumberOfDuplicates", duplicates);
		
		return res;
	}

	/**
     * Starts a thread on which all of the receive operations will be processed.
	 * @param packetCount the number of packets sent
	 * @param packetDelay the number of seconds to wait before timing out
     */
	private void startReceiver(int packetCount, int packetDelay) {
        synchronized (threadLock) {
            try {
                // A thread already running is left alone, so new packetCount and delay values are
                // ignored until stopReceiver clears it.
                if (receiverThread == null) {
                	receiverThread = new Thread(new ReceiverTask(packetCount, packetDelay));
                	receiverThread.setName("TURec-t-0");
                	receiverThread.start();
                }
            } catch (InternalError ex) {
                // Creation failures are logged and swallowed. runTest then waits until its
                // deadline and returns an error bundle.
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, TAG,
                        "InternalError while creating SR test thread.", null);
            } catch (OutOfMemoryError oom) {
                LoggerRegistry.logToSink(LogLevel.WARNING.minCode, TAG,
                        "OOM while creating SR test thread.", null);
            }
        }
    }
		
	/**
	 * Cancels the ReceiverTask thread and any tied Looper
	 */
	private void stopReceiver() {
		synchronized(stopLock) {
	        if (receiverThread != null) {
	        	Thread oldThread = receiverThread;
	            // The field is cleared first so a later startReceiver creates a new thread.
	            receiverThread = null;
	            oldThread.interrupt();
	            
	            if (looperHandler != null) {
	        		// Quitting the Looper ends Looper.loop so the receiver thread can exit.
	        		looperHandler.getLooper().quit();
	        	}
	        }
    	}
	}
	
	Bundle runBothDirections(Context context, TestParams params, String[] url) {
		// The static lock lets only one speed test run at a time across all instances.
		synchronized (requestLock) {
			Bundle result = new Bundle();
			
			TestSizeSettings sizeSettings = new TestSizeSettings(ConnectionTypes.fromCode(Integer.parseInt(params.getTypeIndex())));
			// url needs at least two entries: a download base, to which the size label is
			// appended, and the upload target.
			String downloadUrl = url[0] + sizeSettings.getLabel();
			String pingUrl = url[1];
			boolean isContinuous = ConnectionTypes.fromCode(Integer.parseInt(params.getTypeIndex())) == 
					ConnectionTypes.CONTINUOUS_TEST;
			
			// Durations arrive in seconds and are passed on in ms.
			Bundle downloadResults = NetworkSpeedTester.downloadTest(context, downloadUrl, 
					Integer.parseInt(params.getDuration()) * 1000, isContinuous);

			// A null from either test gives an error bundle with result-valid true.
			if(downloadResults == null) {
				result = createEmptyDownloadResults(true, true);
				return result;
			}
			
			// Upload runs only after the download succeeded.
			Bundle uploadResults = NetworkSpeedTester.uploadTest(sizeSettings.getCount(), pingUrl, 
					context, Integer.parseInt(params.getDownloadDuration()) * 1000, 
					isContinuous);
			
			if(uploadResults == null) {
				result = createEmptyDownloadResults(true, true);
				return result;
			}
			
			TuningParams.setWeightA(downloadResults.getDouble(QosKeys.getDownloadSpeedKey()));
			TuningParams.setWeightB(uploadResults.getDouble(QosKeys.getUploadSpeedKey()));
			
			result.putAll(downloadResults);
			// Upload values overwrite download values on any shared key.
			result.putAll(uploadResults);
			result.putBoolean(QosKeys.getResultValidKey(), false);
			result.putBoolean(QosKeys.getTestCompletedKey(), true);
			
			return result;
		}
	}
}
