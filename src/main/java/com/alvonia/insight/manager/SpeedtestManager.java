/*
 * Runs network measurements on Android and turns their callbacks into stored result records.
 * startSpeedtest clears the shared point and sample lists, creates a result object of the matching
 * type and starts a SpeedtestEngine. The engine calls back into this same object for engine, test,
 * TCP ping, TCP transfer and UDP events; those callbacks fill the lists and timing fields. At END
 * or ERROR, engineStateChanged computes statistics, records end-of-test device state, saves the
 * result and notifies the listener. ICMP pings run apart from this on an AsyncTask that starts the
 * system ping command, while NetworkSampler threads record radio and WiFi snapshots during upload
 * and UDP tests.
 */
package com.alvonia.insight.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import listener.TestReportListener;
import listener.TcpPingListener;
import listener.TcpTransferListener;
import listener.UdpListener;

import com.alvonia.engine.EngineConfig;
import com.alvonia.engine.EngineErrorCode;
import com.alvonia.engine.EngineListener;
import com.alvonia.engine.SpeedtestEngine;
import com.alvonia.engine.state.EngineDetailedState;
import com.alvonia.engine.state.EngineState;
import com.alvonia.engine.state.TestState;
import com.alvonia.engine.test.TestConfig;
import com.alvonia.insight.InsightConfig;
import com.alvonia.insight.InsightCore;
import com.alvonia.insight.InsightSettings;
import com.alvonia.insight.controller.BatteryController;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.controller.LocationController;
import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.QuestionAnswerPair;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.enums.FileTypes;
import com.alvonia.insight.enums.IpVersions;
import com.alvonia.insight.enums.LtrCriteriaTypes;
import com.alvonia.insight.enums.MeasurementTypes;
import com.alvonia.insight.enums.SpeedtestEndStates;
import com.alvonia.insight.json.LtrCriteria;
import com.alvonia.insight.results.BandwidthResult;
import com.alvonia.insight.results.LatencyResult;
import com.alvonia.insight.results.P3TestResult;
import com.alvonia.insight.results.UdpThroughputResult;
import com.alvonia.insight.results.speedtest.MeasurementPointLatency;
import com.alvonia.insight.results.speedtest.MeasurementPointThroughput;
import com.alvonia.insight.results.speedtest.MeasurementPointUdpThroughput;
import com.alvonia.insight.speedtest.ISpeedtestListener;
import com.alvonia.insight.speedtest.MeasurementPointUtils;
import com.alvonia.insight.speedtest.SpeedtestEngineError;
import com.alvonia.insight.speedtest.SpeedtestEngineStatus;
import com.alvonia.insight.speedtest.common.progress.udp.ProgressUDPStatusSlot;
import com.alvonia.insight.speedtest.common.test.TestEnum;
import com.alvonia.insight.speedtest.common.test.TestInterface;
import com.alvonia.insight.speedtest.common.test.TestServer;
import com.alvonia.insight.speedtest.common.test.TestTCPGeneric;
import com.alvonia.insight.speedtest.common.test.TestTCPGenericFixedDuration;
import com.alvonia.insight.speedtest.common.test.TestTCPGenericFixedSize;
import com.alvonia.insight.speedtest.common.test.TestTCPPing;
import com.alvonia.insight.speedtest.common.test.udp.TestUDPFixedGeneric;
import com.alvonia.insight.timeserver.TimeServer;
import com.alvonia.insight.utils.AirportUtils;
import com.alvonia.insight.utils.JsonUtils;
import com.alvonia.insight.utils.LtrIdUtils;
import com.alvonia.insight.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * One instance takes every callback role: startSpeedtest passes this object to the engine five
 * times, so all per-run fields below are shared by engine, test and sampler callbacks.
 */
public class SpeedtestManager implements TestReportListener, TcpPingListener, TcpTransferListener, UdpListener, EngineListener {
	/**
	 * Connection timeout handed to each EngineConfig; 10 * 1000 ms gives ten seconds.
	 */
	private int timeoutMs = 10 * 1000;
	/**
	 * elapsedRealtime stamp taken at CONTROL_CONNECTING and subtracted at CONTROL_REQUEST to give
	 * ConnectingTimeControlServer.
	 */
	private long controlConnectStart;
	/**
	 * elapsedRealtime stamp taken at CONNECT and subtracted at REGISTER to give
	 * ConnectingTimeTestServerControl.
	 */
	private long testServerConnectStart;
	/**
	 * Start time reported by the engine; reportTcpEndtime subtracts it from the engine's end time
	 * to get MeasurementDuration.
	 */
	private long tcpStartTime;
	/**
	 * Stamp taken at SETUP_SOCKETS; the RUNNING state subtracts it to get
	 * ConnectingTimeTestServerSockets.
	 */
	private long socketSetupStart;
	
	/**
	 * Planned run length in ms. It is pings times interval for TCP ping, measureLength for
	 * fixed-duration TCP, 0 for fixed-size TCP, and the longer direction for UDP. It is passed to
	 * every listener status call.
	 */
	private long testDuration;
	/**
	 * Reporting interval of a TCP test in ms; each throughput point covers one interval, and it is
	 * the divisor in totalSampleCount.
	 */
	private int sampleInterval;
	/**
	 * Denominator for progress: the ping count for TCP ping, otherwise testDuration divided by
	 * sampleInterval and rounded up.
	 */
	private int totalSampleCount;
	/**
	 * Running x-position of the next point; reset to 0 per test and advanced once per ping or TCP
	 * sample.
	 */
	private long cumulativeTime;
	/**
	 * Byte total for the run: summed from local samples for downloads, and rebuilt from the
	 * server's per-interval counts for uploads.
	 */
	private long bytesTransferred;
	
	/**
	 * Per-direction UDP slot length and slot count, taken from pkgDown and pkgUp; the counts bound
	 * the counted NetworkSampler loops.
	 */
	private int udpDownInterval;
	private int udpUpInterval;
	private int udpDownSampleCount;
	private int udpUpSampleCount;
	
	/**
	 * Pause between TCP pings; added to each ping time when cumulativeTime advances.
	 */
	private int pingInterval;
	
	/**
	 * Address family of the control server; pickServerAddress keeps only test-server addresses of
	 * this family, and it treats Unknown as IPv4.
	 */
	private IpVersions ipVersion = IpVersions.Unknown;
	
	private SpeedtestEngine engine;
	/**
	 * Result of the current run. startSpeedtest replaces it, and so does a finished ICMP task.
	 * engineStateChanged and reportPingTime also lock on it so that stats are not computed while
	 * points are added.
	 */
	private P3TestResult testResult;
	private InsightSettings settings;
	private ISpeedtestListener listener;
	
	/**
	 * Copied into the result as an array by saveResults; startPingTest replaces it with an empty
	 * list.
	 */
	private ArrayList<QuestionAnswerPair> questionAnswers;
	/**
	 * Latency points from reportPingTime; engineStateChanged turns them into TCP ping stats.
	 */
	private ArrayList<MeasurementPointLatency> pingPoints;
	/**
	 * Download points are added live by reportTcpLocalStats; upload points are built in one pass
	 * by reportTcpRemoteStats from server counts.
	 */
	private ArrayList<MeasurementPointThroughput> downloadPoints;
	private ArrayList<MeasurementPointThroughput> uploadPoints;
	/**
	 * UDP status slots in arrival order, one list per direction; saveResults turns slot i into the
	 * point for the i-th interval.
	 */
	private ArrayList<ProgressUDPStatusSlot> udpDownSlots;
	private ArrayList<ProgressUDPStatusSlot> udpUpSlots;
	
	/**
	 * Radio and WiFi snapshots taken by dataSampler at sampleInterval steps during TCP and FTP
	 * uploads, later matched to upload points by time range.
	 */
	private ArrayList<RadioInfo> radioSamples;
	private ArrayList<WifiInfo> wifiSamples;
	
	/**
	 * Per-direction snapshot lists for UDP, filled by udpDownSampler and udpUpSampler and matched
	 * to slots in saveResults.
	 */
	private ArrayList<RadioInfo> udpDownRadioSamples;
	private ArrayList<RadioInfo> udpUpRadioSamples;
	private ArrayList<WifiInfo> udpDownWifiSamples;
	private ArrayList<WifiInfo> udpUpWifiSamples;
	
	private BatteryController batteryController;
	private LocationController locationController;
	private Context context; 
	
	/**
	 * Background samplers for the current run; each is stopped by clearing its running flag, and
	 * some callbacks also join them.
	 */
	private NetworkSampler dataSampler;
	private NetworkSampler udpDownSampler;
	private NetworkSampler udpUpSampler;
	
	/**
	 * Handle kept so stopEngine can cancel a running ICMP ping task.
	 */
	private AsyncTask<Void, Void, LatencyResult> icmpTask;
	
	/**
	 * Set per test so that the first reportPingTime sets cumulativeTime to 0 instead of adding to
	 * it.
	 */
	private boolean firstRun = true;
	/**
	 * Test type of the running P3ST test; engineStateChanged uses it to choose which statistics to
	 * compute at the end.
	 */
	private TestEnum currentTestType;
	private String projectId;
	
	/**
	 * Metadata that saveResults copies into each result; the empty-string defaults are stored when
	 * nothing is set.
	 */
	private String meta = "";
	private String questionnaireName;
	private String campaignId = "";
	private String imsi = "";
	private String imei = "";
	private String customerId = "";
	private String sequenceId = "";
	
	
	/**
	 * Log tag used by the ICMP task when the ping run throws.
	 */
	public static final String TAG = SpeedtestManager.class.getSimpleName();
	
	/**
	 * Create a new SpeedtestManager instance
	 * @param sListener
	 * @param sContext
	 */
	public SpeedtestManager(ISpeedtestListener sListener, Context sContext) {	
		// A null listener is rejected at once, so later listener calls always have a target.
		if (sListener == null) {
			throw new IllegalArgumentException("ISpeedtestListener is NULL");
		}		
		listener = sListener;		
		context = sContext;
		
		// The project id and the settings GUID are stamped into every result this manager creates.
		InsightConfig rConfig = InsightCore.getInsightConfig();
		projectId = rConfig.PROJECT_ID();
		
		settings = new InsightSettings(context);
		
		// Builds the controllers and lists once; later runs clear the lists instead of
		// reallocating them.
		initCollections(context, rConfig);		
	}
	
	/**
	 * Creates the controllers and empty collections, and reads device identifiers when the
	 * configuration asks for them.
	 */
	private void initCollections(Context sContext, InsightConfig sConfig) {
		// Get controllers
		locationController = new LocationController(context);
		// Both controllers are built from the context field, which the constructor has already
		// set.
		batteryController = new BatteryController(context);
		
		// Every list is allocated here, so the clear() calls in startSpeedtest never meet null.
		questionAnswers = new ArrayList<QuestionAnswerPair>();
		pingPoints = new ArrayList<MeasurementPointLatency>();
		downloadPoints = new ArrayList<MeasurementPointThroughput>();
		uploadPoints = new ArrayList<MeasurementPointThroughput>();
		udpDownSlots = new ArrayList<ProgressUDPStatusSlot>();
		udpUpSlots = new ArrayList<ProgressUDPStatusSlot>();
		radioSamples = new ArrayList<RadioInfo>();
		wifiSamples = new ArrayList<WifiInfo>();
		
		udpDownRadioSamples = new ArrayList<RadioInfo>();
		udpUpRadioSamples = new ArrayList<RadioInfo>();
		udpDownWifiSamples = new ArrayList<WifiInfo>();
		udpUpWifiSamples = new ArrayList<WifiInfo>();
		
		// These telephony calls need the phone-state permission; when the flag is off, imei and
		// imsi stay empty strings.
		if (sConfig.BANDWDITH_TEST_MANAGER_GET_IMEI_IMSI()) {
			TelephonyManager mTelephonyManager = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
			imei = StringUtils.getCleanString(mTelephonyManager.getDeviceId());
			imsi = StringUtils.getCleanString(mTelephonyManager.getSubscriberId());
		}
	}
	
	/**
	 * Does nothing when there is no location controller.
	 */
	public void stopLocationListening() {
		if (locationController != null) {
			locationController.stopListening();
		}
	}
	
	/**
	 * Starts location updates in the requested mode, but a fixed WiFi SSID forces RailNet mode
	 * instead.
	 */
	public void startLocationListening(LocationController.ProviderMode sMode) {
		if (locationController != null) {
			// Use RailNet mode on the ICE on-board WiFi
			if (InsightCore.getWifiController().getWifiInfo().WifiSSID.equals("Telekom_ICE")) {
				// The SSID match overrides whatever sMode the caller passed.
				locationController.startListening(LocationController.ProviderMode.RailNet);
			} else {
				locationController.startListening(sMode);
			}
		}
	}
	
	/**
	 * Stored only; it reaches a result when saveResults runs, so it must be set before a test
	 * ends.
	 */
	public void setMeta(String sMeta) {
		meta = sMeta;
	}
	
	/**
	 * Cleaned and copied into the result when saveResults runs.
	 */
	public void setQuestionnaireName(String sQuestionnaireName) {
		questionnaireName = sQuestionnaireName;
	}
	
	/**
	 * Cancels a pending ICMP task without interrupting it and stops the engine. The ping loop only
	 * ends once it next checks isCancelled between pings.
	 */
	public void stopEngine() {
		if (icmpTask != null) {
			icmpTask.cancel(false);
		}
				
		// engine.stop runs on its own thread, but join below blocks the caller until it returns;
		// any exception is only printed.
		Thread stopThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (engine != null) {
						engine.stop();	
					}					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		stopThread.start();
		try {
			stopThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Retrieves information about the test server from test configurations.
	 * @param sTestConfigs
	 */
	private void applyTestServer(TestInterface[] sTestConfigs) {
		// The IP version comes from the control server address, not from the test server, and it
		// is recorded even when no test server is known.
		InsightConfig config = InsightCore.getInsightConfig();
		ipVersion = resolveIpVersion(config.P3ST_CONTROL_SERVER());
		testResult.IpVersion = ipVersion;
		
		// With no tests or no server, Server stays unset while IpVersion is already filled in.
		if (sTestConfigs == null || sTestConfigs.length == 0) {
			return;
		}
		// Only the first test's server is read; the others are assumed to share it.
		TestServer testServer = sTestConfigs[0].getTestServer();
		if (testServer == null) {
			return;
		}
		// The chosen entry is the original string from the list, not the resolved address.
		testResult.Server = pickServerAddress(testServer.ips);			
	}
	
	/**
	 * Resolves a name or literal. A failed lookup gives Unknown, an IPv6 address gives IPv6, and
	 * any other resolved address counts as IPv4.
	 */
	private IpVersions resolveIpVersion(String sAddress) {
		InetAddress address;
		try {
			address = InetAddress.getByName(sAddress);
		} catch (UnknownHostException e) {
			return IpVersions.Unknown;
		}
		if (address instanceof Inet6Address) {
			return IpVersions.IPv6;			
		}
		else {
			return IpVersions.IPv4;
		}
	}
	
	/**
	 * Returns the first address in list order whose resolved family matches ipVersion, or "" when
	 * none match or the list is null. Example: a list holding an IPv6 literal and then an IPv4
	 * literal, with ipVersion IPv4, returns the second entry.
	 */
	private String pickServerAddress(String[] sAddresses) {
	    if (sAddresses == null) {
	        return "";
	    }
	    String result = "";

	    for (String address : sAddresses) {
	        InetAddress resolved;
	        
	        try {
	        	resolved = InetAddress.getByName(address);
	        } catch (UnknownHostException e) {
	        	// Omit address if it cannot be resolved
	        	e.printStackTrace();
	        	continue;
	        }

	        // Unknown falls into the else branch, so it behaves like IPv4 here.
	        if (ipVersion == IpVersions.IPv6) {
	            if (resolved instanceof Inet6Address) {
	                result = address;
	                break;
	            }
	        } else {
	            if (resolved instanceof Inet4Address) {
	                result = address;
	                break;
	            }
	        }

	    }

	    return result;
	}
	
	
	/**
	 * Copies the shared metadata into testResult and writes it to the database under the file type
	 * that matches its class. It does nothing when there is no result.
	 */
	private void saveResults() {
	    if (testResult != null) {
	    	// Set meta
	    	testResult.Meta = meta;
	    	// Campaign ID
	    	testResult.CampaignId = campaignId;
	    	// The metadata is stamped at save time, so setters called during a run still reach
	    	// this result.
	    	testResult.SequenceID = sequenceId;
	    	// Customer ID
	    	testResult.CustomerID = customerId;
	    	// IMEI
	    	testResult.IMEI = imei;
	    	// IMSI
	    	testResult.IMSI = imsi;
	    	// Questionnaire answers
	    	testResult.QuestionAnswerList = questionAnswers.toArray( new QuestionAnswerPair[questionAnswers.size()]);
	    	// Questionnaire name
	    	testResult.QuestionnaireName = StringUtils.getCleanString(questionnaireName);
	    	
	    	// Save to database
	    	if (testResult instanceof BandwidthResult) {
	    		// The instanceof chain picks the file type: BWR for bandwidth, LTR for latency and
	    		// UTR for UDP.
	    		InsightCore.getDatabaseHelper().saveResult(FileTypes.BWR, testResult);
	    	}
	    	else if (testResult instanceof LatencyResult) {
	    		InsightCore.getDatabaseHelper().saveResult(FileTypes.LTR, testResult);
	    	}
	    	else if (testResult instanceof UdpThroughputResult) {
	    		// UDP down
	    		ArrayList<MeasurementPointUdpThroughput> udpDownPoints = new ArrayList<MeasurementPointUdpThroughput>();
	    		// Slot i covers [i*interval, (i+1)*interval); startRange is advanced before the
	    		// point is created, so the point is stamped at the slot's end. Example: interval
	    		// 500 with 3 slots gives stamps 500, 1000 and 1500.
	    		int startRange = 0;
	    		for (int i = 0; i < udpDownSlots.size(); ++i) {
	    			RadioInfo rRadio = MeasurementPointUtils.getRadioInfoForRange(startRange, udpDownInterval, udpDownRadioSamples);
	    			WifiInfo rWifi = MeasurementPointUtils.getWifiInfoForRange(startRange, udpDownInterval, udpDownWifiSamples);
	    			ProgressUDPStatusSlot rSlot = udpDownSlots.get(i);
	    			startRange += udpDownInterval;
	    			// The download direction uses the client package size and the upload loop
	    			// below uses the server size; the slot supplies packet count, first and last
	    			// packet times, and jitter sums.
	    			udpDownPoints.add(MeasurementPointUtils.createUdpThroughputPoint(rSlot.firstPkgTime, rSlot.lastPkgTime, ((UdpThroughputResult)testResult).MeasurementPackageSizeClient, rSlot.pkgsReceived, rSlot.jitterSum, rSlot.jitterPkgCnt, rRadio, rWifi, startRange));
	    		}	    		
	    		((UdpThroughputResult)testResult).calculateClientStats(udpDownPoints);
	    		
	    		// UDP up
	    		ArrayList<MeasurementPointUdpThroughput> udpUpPoints = new ArrayList<MeasurementPointUdpThroughput>();
	    		// The range restarts at 0 because the upload samples form a separate timeline from
	    		// the download ones.
	    		startRange = 0;
	    		for (int i = 0; i < udpUpSlots.size(); ++i) {
	    			RadioInfo rRadio = MeasurementPointUtils.getRadioInfoForRange(startRange, udpUpInterval, udpUpRadioSamples);
	    			WifiInfo rWifi = MeasurementPointUtils.getWifiInfoForRange(startRange, udpUpInterval, udpUpWifiSamples);
	    			ProgressUDPStatusSlot rSlot = udpUpSlots.get(i);
	    			startRange += udpUpInterval;
	    			udpUpPoints.add(MeasurementPointUtils.createUdpThroughputPoint(rSlot.firstPkgTime, rSlot.lastPkgTime, ((UdpThroughputResult)testResult).MeasurementPackageSizeServer, rSlot.pkgsReceived, rSlot.jitterSum, rSlot.jitterPkgCnt, rRadio, rWifi, startRange));
	    		}
	    		
	    		((UdpThroughputResult)testResult).calculateServerStats(udpUpPoints);
	    		
	    		// Client and server stats are both computed before the single UTR save.
	    		InsightCore.getDatabaseHelper().saveResult(FileTypes.UTR, testResult);	
	    	}
	    }
	}
	
	// --------------------------------------------------------------------------
	// MARK: ICMP Ping tests
	// --------------------------------------------------------------------------
	public void startPingTest(String sServer, int sCount, int sInterval, int sTimeoutMs, int sPackageSize) {
		// Same as the full overload, with the saved-criteria host ordering turned off.
		startPingTest(sServer, sCount, sInterval, sTimeoutMs, sPackageSize, false);
	}
	
	/**
	 * Runs on the thread pool executor, so it can overlap other AsyncTasks; the task is kept in
	 * icmpTask so stopEngine can cancel it.
	 */
	public void startPingTest(String sServer, int sCount, int sInterval, int sTimeoutMs, int sPackageSize, boolean sUseCriteria) {
		questionAnswers = new ArrayList<QuestionAnswerPair>();
		// Start ping test
		icmpTask = new IcmpPingTask(sServer, sCount, sInterval, sTimeoutMs, sPackageSize, sUseCriteria).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	// --------------------------------------------------------------------------
	// MARK: P3ST tests
	// --------------------------------------------------------------------------
	/**
	 * Starts a P3ST test: the engine asks the control server for the given test, runs it against
	 * the test server it names and reports through this manager, which stores the result as LTR
	 * (TCP ping), BWR (TCP download or upload) or UTR (UDP).
	 */
	public void startSpeedtest(TestInterface sTest) {
		// Every run-scoped field and list is reset first, so leftover points from an earlier test
		// cannot leak into this result.
		currentTestType = sTest.getTestType();
		firstRun = true;
		cumulativeTime = 0;
		bytesTransferred = 0;
		pingPoints.clear();
		downloadPoints.clear();
		uploadPoints.clear();
		radioSamples.clear();
		wifiSamples.clear();
		udpDownSlots.clear();
		udpUpSlots.clear();
		udpDownRadioSamples.clear();
		udpUpRadioSamples.clear();
		udpDownWifiSamples.clear();
		udpUpWifiSamples.clear();
		// The long cast keeps pings * interval from overflowing int; for example, 10 pings at 1000
		// ms give 10000.
		if (sTest instanceof TestTCPPing) {
			pingInterval = ((TestTCPPing) sTest).pingInterval;
			totalSampleCount = ((TestTCPPing) sTest).pings;
			testDuration = (long) totalSampleCount * pingInterval;
			testResult = new LatencyResult(projectId, settings.getGuid());
		} else if (sTest instanceof TestUDPFixedGeneric) {
			TestUDPFixedGeneric rTest = (TestUDPFixedGeneric) sTest;
			UdpThroughputResult rResult = new UdpThroughputResult(projectId, settings.getGuid());
			testDuration = 0;
			if (rTest.pkgDown != null) {
				udpDownInterval = rTest.pkgDown.interval;
				udpDownSampleCount = rTest.pkgDown.slots;
				rResult.MeasurementPackageSizeClient = rTest.pkgDown.packageSize;
				testDuration = (long) udpDownInterval * udpDownSampleCount;
			}
			if (rTest.pkgUp != null) {
				udpUpInterval = rTest.pkgUp.interval;
				udpUpSampleCount = rTest.pkgUp.slots;
				rResult.MeasurementPackageSizeServer = rTest.pkgUp.packageSize;
				testDuration = Math.max(testDuration, (long) udpUpInterval * udpUpSampleCount);
			}
			testResult = rResult;
		} else {
			// Any test that is neither TCP ping nor UDP must be a TestTCPGeneric, or this cast
			// throws ClassCastException.
			TestTCPGeneric rTest = (TestTCPGeneric) sTest;
			sampleInterval = rTest.reportingInterval;
			testDuration = rTest instanceof TestTCPGenericFixedDuration ? ((TestTCPGenericFixedDuration) rTest).measureLength : 0;
			// Ceiling division; reportingInterval must be non-zero. Example: 10500 ms at 1000 ms
			// gives (10500 + 999) / 1000 = 11. Fixed-size tests have duration 0, so the count is
			// 0.
			totalSampleCount = (int) ((testDuration + sampleInterval - 1) / sampleInterval);
			testResult = new BandwidthResult(projectId, settings.getGuid());
		}
		InsightConfig rConfig = InsightCore.getInsightConfig();
		// A fresh engine is built per test, and this object is registered for all five callback
		// roles.
		engine = new SpeedtestEngine(new EngineConfig(rConfig.P3ST_CONTROL_SERVER(), rConfig.P3ST_CONTROL_PORT(), timeoutMs), this, this, this, this, this);
		engine.start(sTest);
	}

	/**
	 * Keeps only the most recent error; END later treats any non-OK value as a failed run.
	 */
	@Override
	public void engineReportMessage(EngineErrorCode sErrorCode, String sMessage) {
		testResult.TestErrorReason = MeasurementPointUtils.toSpeedtestEngineError(sErrorCode);		
	}

	/**
	 * Handles terminal engine states: it stops the samplers, computes statistics, records end
	 * state, saves and notifies the listener. It holds the testResult lock for the whole update.
	 */
	@Override
	public void engineStateChanged(EngineState sState) {
		synchronized(testResult) {
			// Clearing the flags only asks the samplers to stop; they exit at their next loop
			// check and are not joined here.
			if (sState == EngineState.ERROR || sState == EngineState.END || sState == EngineState.ABORTED) {
				if (dataSampler != null) {
					if (dataSampler.running) {
						dataSampler.running = false;
					}
				}
				if (udpDownSampler != null) {
					if (udpDownSampler.running) {
						udpDownSampler.running = false;
					}
				}
				if (udpUpSampler != null) {
					if (udpUpSampler.running) {
						udpUpSampler.running = false;
					}
				}

			}

			if ((sState == EngineState.ERROR) || (sState == EngineState.END)) {
				// Stats are computed for both ERROR and END, so a failed run still stores whatever
				// was measured.
				if (currentTestType == TestEnum.TEST_TCPPING) {
					((LatencyResult)testResult).calculateStats(pingPoints);
				}
				// Download stats are built from the live points; upload stats were already
				// computed in reportTcpRemoteStats.
				if (currentTestType == TestEnum.TEST_TCPDOWNLOAD || currentTestType == TestEnum.TEST_TCPDOWNLOAD_SIZE || currentTestType == TestEnum.TEST_FTPDOWNFILESIZE || currentTestType == TestEnum.TEST_FTPDOWNPERIOD) {
					if (!downloadPoints.isEmpty()) {
						if (currentTestType == TestEnum.TEST_TCPDOWNLOAD || currentTestType == TestEnum.TEST_FTPDOWNPERIOD) {
							// The last sample of a fixed-duration run can be shorter than an
							// interval. Example: 10500 ms at 1000 ms leaves 500 ms, so 62500 bytes
							// are rated as 8*62500/0.5 = 1000000 and Delta becomes 10500.
							long residualSampleDuration = testDuration % sampleInterval;
							if (residualSampleDuration != 0) {
								MeasurementPointThroughput rPoint = downloadPoints.get(downloadPoints.size() - 1);
								rPoint.ThroughputRate = (int)((8 * rPoint.BytesTransmitted) / (residualSampleDuration / 1000.0));
								rPoint.Delta = testDuration;
							}
						}
						else if (currentTestType == TestEnum.TEST_TCPDOWNLOAD_SIZE || currentTestType == TestEnum.TEST_FTPDOWNFILESIZE) {
							MeasurementPointThroughput rPoint = downloadPoints.get(downloadPoints.size() - 1);
							long remaining;
							// The time left in the last slice is MeasurementDuration minus the
							// full intervals before it. Example: 3400 ms with 4 points at 1000 ms
							// gives 3400 - 4000 + 1000 = 400, which is in range, so the rate uses
							// 0.4 s and Delta 3400.
							remaining = ((BandwidthResult) testResult).MeasurementDuration - (downloadPoints.size() * sampleInterval);
							remaining += sampleInterval;
							if (remaining > 0 && remaining <= sampleInterval) {
								rPoint.ThroughputRate = (int)((8 * rPoint.BytesTransmitted) / (remaining / 1000.0));
								rPoint.Delta = ((BandwidthResult) testResult).MeasurementDuration;
							}
						}						
					}
					((BandwidthResult)testResult).calculateStats(downloadPoints);
					((BandwidthResult)testResult).BytesTransmitted = bytesTransferred;
				}
			}
			
			// ERROR always saves the result with end-of-test device state and passes the recorded
			// error reason to the listener.
			if (sState == EngineState.ERROR) {
				// Get end measurements
				testResult.BatteryInfoOnEnd = batteryController.getBatteryInfo();
				// End snapshots are taken here because the FINISHED test state, which also records
				// them, may never have been reached.
				testResult.LocationInfoOnEnd = locationController.getLastLocationInfo();
				testResult.MemoryInfoOnEnd = DeviceController.getMemoryInfo(context);
				testResult.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
				testResult.TimeInfoOnEnd = TimeServer.getTimeInfo();
				testResult.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
				testResult.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();
				saveResults();
				if (listener != null) {
					listener.onTestStatusChanged(SpeedtestEngineStatus.ERROR, testResult.TestErrorReason, testDuration);
				}
				
			}
			else if (sState == EngineState.END) {
				// END with a recorded error is saved as a failure; this overrides the Success flag
				// that FINISHED may have set.
				if (!(testResult.TestErrorReason == SpeedtestEngineError.OK)) {
					testResult.BatteryInfoOnEnd = batteryController.getBatteryInfo();
					testResult.LocationInfoOnEnd = locationController.getLastLocationInfo();
					testResult.MemoryInfoOnEnd = DeviceController.getMemoryInfo(context);
					testResult.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
					testResult.TimeInfoOnEnd = TimeServer.getTimeInfo();
					testResult.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
					testResult.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();
					testResult.Success = false;
					saveResults();
					if (listener != null) {
						listener.onTestStatusChanged(SpeedtestEngineStatus.ERROR, testResult.TestErrorReason, testDuration);
					}
				}
				else {
					// A clean END keeps the Success and end data set at FINISHED and marks the end
					// state as Finish.
					testResult.TestEndState = SpeedtestEndStates.Finish;
					saveResults();
					if (listener != null) {
						listener.onTestStatusChanged(SpeedtestEngineStatus.END, SpeedtestEngineError.OK, testDuration);
					}
				}
			}
			else if (sState == EngineState.ABORTED) {
				// An aborted run is not saved; only the listener hears about it.
				if (listener != null) {
					listener.onTestStatusChanged(SpeedtestEngineStatus.ABORTED, SpeedtestEngineError.OK, testDuration);
				}
			}
			
		}

	}

	/**
	 * Only the two control-server steps are handled; together they yield the control-server
	 * connect time.
	 */
	@Override
	public void engineReportDetailedState(EngineDetailedState sState) {
		
		if (sState == EngineDetailedState.CONTROL_CONNECTING) {
			testResult.TestEndState = SpeedtestEndStates.ConnectingToControlServer;
			if (listener != null) {
				listener.onTestStatusChanged(SpeedtestEngineStatus.CONNECT_CONTROL, SpeedtestEngineError.OK, testDuration);
			}
			
			// Taken after the listener call, so the listener's own time is not counted in the
			// connect time.
			controlConnectStart = SystemClock.elapsedRealtime();
		}
		else if (sState == EngineDetailedState.CONTROL_REQUEST) {
			testResult.TestEndState = SpeedtestEndStates.ConnectedToControlServer;
			
			if (listener != null) {
				listener.onTestStatusChanged(SpeedtestEngineStatus.REQUEST, SpeedtestEngineError.OK, testDuration);
			}
			
			testResult.ConnectingTimeControlServer = SystemClock.elapsedRealtime() - controlConnectStart;
		}

	}

	/**
	 * The engine's configuration updates are ignored.
	 */
	@Override
	public void engineUpdateConfig(EngineConfig sConfig) {
		// Not used
	}


	/**
	 * Converts the configs to test interfaces only to fill in the server and IP version of the
	 * result. It always returns true.
	 */
	@Override
	public boolean runForegroundTests(TestConfig[] testConfigs) {
		TestInterface[] testInterfaces = new TestInterface[testConfigs.length];
		for (int i = 0;i < testConfigs.length; ++i) {
			testInterfaces[i] = testConfigs[i].getTestInterface();
		}
		applyTestServer(testInterfaces);

		return true;
	}
	
	/**
	 * Same mapping as engineReportMessage; the last error reported wins.
	 */
	@Override
	public void testReportError(TestInterface sTestInterface, EngineErrorCode sErrorCode, String sMessage) {
		testResult.TestErrorReason = MeasurementPointUtils.toSpeedtestEngineError(sErrorCode);
	}

	/**
	 * Follows one test through its states. It times the test-server connect (CONNECT to REGISTER)
	 * and the socket setup (SETUP_SOCKETS to RUNNING), takes start and end snapshots, and starts
	 * or stops the samplers.
	 */
	@Override
	public void testReportState(TestInterface sTestInterface, TestState sState) {
		TestEnum testType = sTestInterface.getTestType();

		if (sState == TestState.CONNECT) {
			testResult.TestEndState = SpeedtestEndStates.ConnectingToTestServer;
			if (listener != null) {
				listener.onTestStatusChanged(SpeedtestEngineStatus.CONNECT, SpeedtestEngineError.OK, testDuration);
			}
			
			testServerConnectStart = SystemClock.elapsedRealtime();
		}

		if (sState == TestState.REGISTER) {
			testResult.TestEndState = SpeedtestEndStates.ConnectedToTestServer;
			testResult.ConnectingTimeTestServerControl = SystemClock.elapsedRealtime() - testServerConnectStart;
			// Runs without a null check; the constructor already guarantees a listener.
			listener.onTestStatusChanged(SpeedtestEngineStatus.REGISTER, SpeedtestEngineError.OK, testDuration);
		}
		
		if (sState == TestState.SETUP_SOCKETS) {			
			socketSetupStart = SystemClock.elapsedRealtime();
		}
		

		if (sState == TestState.RUNNING) {
			// Assumes SETUP_SOCKETS came before RUNNING; otherwise socketSetupStart still holds an
			// earlier run's value or 0.
			testResult.ConnectingTimeTestServerSockets = SystemClock.elapsedRealtime() - socketSetupStart;
			if (listener != null) {
				listener.onTestStatusChanged(SpeedtestEngineStatus.RUN, SpeedtestEngineError.OK, testDuration);
			}
		}
		else if (sState == TestState.FINISHED) {
			
			// FINISHED marks success and takes the end snapshots; engineStateChanged may still
			// reset Success to false at END.
			testResult.Success = true;
			testResult.TimeInfoOnEnd = TimeServer.getTimeInfo();
			testResult.BatteryInfoOnEnd = batteryController.getBatteryInfo();
			testResult.LocationInfoOnEnd = locationController.getLastLocationInfo();
			testResult.MemoryInfoOnEnd = DeviceController.getMemoryInfo(context);
			testResult.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
			testResult.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
			testResult.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();
			
			testResult.TestEndState = SpeedtestEndStates.TestEnd;
		}

		if (testType == TestEnum.TEST_TCPPING) {

			// For TCP ping, the start snapshot is taken at RUNNING, after socket setup.
			// TimeInfoOnStart must be set before the LtrId, which is built from it and the GUID.
			if (sState == TestState.RUNNING) {
				testResult.TestEndState = SpeedtestEndStates.TestStart;
				testResult.TimeInfoOnStart = TimeServer.getTimeInfo();
				testResult.BatteryInfoOnStart = batteryController.getBatteryInfo();
				testResult.LocationInfoOnStart = locationController.getLastLocationInfo();
				testResult.MemoryInfoOnStart = DeviceController.getMemoryInfo(context);
				testResult.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
				testResult.TrafficInfoOnStart = DeviceController.getTrafficInfo();
				testResult.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();
				testResult.DeviceInfo = DeviceController.getDeviceInfo(context);
				
				((LatencyResult)testResult).LtrId = LtrIdUtils.createLtrId(testResult.TimeInfoOnStart, testResult.GUID);
			}
			
		} 
		else {
			// Other tests take the start snapshot at SETUP_SOCKETS, so socket setup falls inside
			// their measured window.
			if (sState == TestState.SETUP_SOCKETS) {
				testResult.TestEndState = SpeedtestEndStates.TestStart;
				testResult.TimeInfoOnStart = TimeServer.getTimeInfo();
				testResult.BatteryInfoOnStart = batteryController.getBatteryInfo();
				testResult.LocationInfoOnStart = locationController.getLastLocationInfo();
				testResult.MemoryInfoOnStart = DeviceController.getMemoryInfo(context);
				testResult.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
				testResult.TrafficInfoOnStart = DeviceController.getTrafficInfo();
				testResult.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();
				testResult.DeviceInfo = DeviceController.getDeviceInfo(context);
				
				if (listener != null) {
					listener.onTestStatusChanged(SpeedtestEngineStatus.INIT, SpeedtestEngineError.OK, testDuration);	
				}					
			}
		}

		// Uploads need parallel sampling because their points are built afterwards from server
		// counts; download points read radio state live in reportTcpLocalStats.
		if (testType == TestEnum.TEST_TCPUPLOAD || testType == TestEnum.TEST_TCPUPLOAD_SIZE) {
			if (sState == TestState.RUNNING) {
				dataSampler = new NetworkSampler(testType, totalSampleCount, sampleInterval, radioSamples, wifiSamples);
				dataSampler.start();	
			}			
		}
		else if (testType == TestEnum.TEST_FTPUPFILESIZE || testType == TestEnum.TEST_FTPUPPERIOD) {
			if (sState == TestState.RUNNING) {
				dataSampler = new NetworkSampler(testType, totalSampleCount, sampleInterval, radioSamples, wifiSamples);
				dataSampler.start();
			}
		}
		else if (testType == TestEnum.TEST_UDP_FIXEDRECEIVEDATA || testType == TestEnum.TEST_UDP_FIXEDSENDDATA || testType == TestEnum.TEST_UDP_FIXEDTIMEFRAME) {
			// One sampler per configured UDP direction, each with that direction's slot count and
			// interval.
			if (sState == TestState.RUNNING) {
				if (((TestUDPFixedGeneric) sTestInterface).pkgDown != null) {
					udpDownSampler = new NetworkSampler(testType, udpDownSampleCount, udpDownInterval, udpDownRadioSamples, udpDownWifiSamples);
					udpDownSampler.start();	
				}
				if (((TestUDPFixedGeneric) sTestInterface).pkgUp != null){	
					udpUpSampler = new NetworkSampler(testType, udpUpSampleCount, udpUpInterval, udpUpRadioSamples, udpUpWifiSamples);
					udpUpSampler.start();
				}			
			}
			else if (sState == TestState.FINISHED) {
				// At FINISHED, fixed-data UDP samplers run until stopped, so their flag is cleared
				// first. A fixed-timeframe sampler is left to finish its counted loop, and join
				// blocks this thread until it does.
				if (udpDownSampler != null) {
					if (udpDownSampler.running) {
						try {
							if (sTestInterface.getTestType() == TestEnum.TEST_UDP_FIXEDSENDDATA || sTestInterface.getTestType() == TestEnum.TEST_UDP_FIXEDRECEIVEDATA) {
								udpDownSampler.running = false;
							}
							udpDownSampler.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// Same stop-and-join rule as for the download sampler.
				if (udpUpSampler != null) {
					if (udpUpSampler.running) {
						try {
							if (sTestInterface.getTestType() == TestEnum.TEST_UDP_FIXEDSENDDATA || sTestInterface.getTestType() == TestEnum.TEST_UDP_FIXEDRECEIVEDATA) {
								udpUpSampler.running = false;
							}
							udpUpSampler.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}			
			}	
		}
		

	}
	
	/**
	 * Adds one latency point per TCP ping and reports progress capped at 1. Example: sPingNumber 3
	 * of 10 gives 0.4.
	 */
	@Override
	public void reportPingTime(TestTCPPing sTestInterface, int sPingNumber, long sPingTime) {
		float progress = ((sPingNumber + 1) / (float)totalSampleCount);
		if (progress > 1) {
			progress = 1;
		}
		// The first ping starts the cumulative time at its own delay
		if (firstRun) {
			// Offsetting by -(interval + time) makes the first point land at 0. Example: interval
			// 1000 with pings of 30 and 40 ms gives positions 0 and 1040.
			cumulativeTime = -pingInterval - sPingTime;
			firstRun = false;
		} 
		cumulativeTime += pingInterval + sPingTime;
		

		// Get time and generate a measurement point
		MeasurementPointLatency point = MeasurementPointUtils.createLatencyPoint(sPingTime, InsightCore.getRadioController().getRadioInfoForDefaultDataSim(), cumulativeTime);
		// A null point is dropped, and no progress is reported for it.
		if (point != null) {
			// Locked so the add cannot race engineStateChanged computing stats over the same list.
			synchronized(testResult) {
				pingPoints.add(point);
			}
			if (listener != null) {
				listener.onPingProgress(progress, (int) sPingTime);
			}
		} 
	}
	
	/**
	 * Handles one local TCP sample: it updates the byte total and progress, and stores a download
	 * point stamped at the next interval boundary.
	 */
	@Override
	public void reportTcpLocalStats(TestTCPGeneric sTestInterface, int sSampleNumber, long sBytesTransferred) {
		// Calculate progress
		float progress = 0;
		bytesTransferred += sBytesTransferred;
		// Duration tests measure progress by sample count and size tests by bytes. Example:
		// 5000000 of 20000000 bytes gives 0.25; any other type reports 0.
		if (sTestInterface.getTestType() == TestEnum.TEST_TCPDOWNLOAD || sTestInterface.getTestType() == TestEnum.TEST_TCPUPLOAD) {
			progress = ((sSampleNumber + 1) / (float)totalSampleCount);
		}									
		else if (sTestInterface.getTestType() == TestEnum.TEST_TCPDOWNLOAD_SIZE || sTestInterface.getTestType() == TestEnum.TEST_TCPUPLOAD_SIZE) {
			progress = (float) bytesTransferred / ((TestTCPGenericFixedSize) sTestInterface).payloadsize;
		}		
		if (progress > 1) {
			progress = 1;
		}
		
		long updateInterval = sampleInterval;
		RadioInfo rRadioInfo = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
		WifiInfo rWifiInfo = InsightCore.getWifiController().getWifiInfo();
		// Time advances by a full interval per sample, not by measured time, so the points fall at
		// 1000, 2000 and so on; the last one is corrected at END.
		cumulativeTime += sampleInterval;
		MeasurementPointThroughput point = MeasurementPointUtils.createThroughputPoint(sBytesTransferred, updateInterval, rRadioInfo, rWifiInfo, cumulativeTime);
		
		if (point != null) {
			// Only TCP download points are stored; local upload samples serve only for progress,
			// since upload points come from the server counts.
			if (sTestInterface.getTestType() == TestEnum.TEST_TCPDOWNLOAD || sTestInterface.getTestType() == TestEnum.TEST_TCPDOWNLOAD_SIZE) {
				// Add point to point collection where TCP download results are stored
				downloadPoints.add(point);
			}						
			if (listener != null) {
				listener.onTransferProgress(progress, point.ThroughputRate);
			}
		}				
	}
	
	@Override
	public void reportTcpEndtime(TestTCPGeneric sTestInterface, long sEndTime) {
		// Fixed-duration upload is left out here; its duration comes from the server times in
		// reportTcpRemoteStats.
		if (sTestInterface.getTestType() == TestEnum.TEST_TCPDOWNLOAD || sTestInterface.getTestType() == TestEnum.TEST_TCPDOWNLOAD_SIZE || sTestInterface.getTestType() == TestEnum.TEST_TCPUPLOAD_SIZE) {
			// Set test duration
			((BandwidthResult) testResult).MeasurementDuration = (int) (sEndTime - tcpStartTime);
		}
	}
	
	/**
	 * Saves the engine start time, which reportTcpEndtime later subtracts.
	 */
	@Override
	public void reportTcpStarttime(TestTCPGeneric sTestInterface, long sStartTime) {
		// Log start time for further measurements
		tcpStartTime = sStartTime;
	}
	
	/**
	 * Builds the upload points from the server's per-interval byte counts, after stopping the
	 * upload sampler. With fewer than two counts, it only stops the sampler.
	 */
	@Override
	public void reportTcpRemoteStats(TestTCPGeneric sTestInterface, int sErrorCode, long startTime, long endTime, long[] sStats) {
		if (sStats == null || sStats.length < 2) {
			if (dataSampler != null) {
				// Fixed-size upload samplers run until stopped, so their flag is cleared; a
				// counted sampler is only joined until its loop ends.
				try {
					if (sTestInterface.getTestType() == TestEnum.TEST_TCPUPLOAD_SIZE) {
						dataSampler.running = false;
					}					
					dataSampler.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}
		}		
		else {
			// Upload duration comes from the server's times and is kept only when it is positive.
			if (sTestInterface.getTestType() == TestEnum.TEST_TCPUPLOAD || sTestInterface.getTestType() == TestEnum.TEST_TCPUPLOAD_SIZE) {
				// Set test duration for upload tests
				if (endTime > startTime) {
					((BandwidthResult) testResult).MeasurementDuration = (int) (endTime - startTime);
				}
				// Stop data sampler
				if (dataSampler != null) {
					try {
						if (sTestInterface.getTestType() == TestEnum.TEST_TCPUPLOAD_SIZE) {
							dataSampler.running = false;
						}
						dataSampler.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// The byte total is reset so it equals the server's count rather than the local
				// one.
				int startRange = 0;
				bytesTransferred = 0;
				// For each item in the stats array generate a measurement point
				for (int i = 0; i < sStats.length; ++i) {
					
					// Point i covers [i*interval, (i+1)*interval) and is stamped at the range's
					// end. Example: 3 counts at 1000 ms give points at 1000, 2000 and 3000, each
					// with the snapshot sampled for that range.
					RadioInfo rRadio = MeasurementPointUtils.getRadioInfoForRange(startRange, sampleInterval, radioSamples);
					WifiInfo rWifi = MeasurementPointUtils.getWifiInfoForRange(startRange, sampleInterval, wifiSamples);
					uploadPoints.add(MeasurementPointUtils.createThroughputPoint(sStats[i], sampleInterval, rRadio, rWifi, startRange + sampleInterval));
					startRange += sampleInterval;
					bytesTransferred += sStats[i];
				}

				if (!uploadPoints.isEmpty()) {
					if (currentTestType == TestEnum.TEST_TCPUPLOAD) {
						long residualSampleDuration = testDuration % sampleInterval;
						if (residualSampleDuration != 0) {
							MeasurementPointThroughput rPoint = uploadPoints.get(uploadPoints.size() - 1);
							rPoint.ThroughputRate = (int)((8 * rPoint.BytesTransmitted) / (residualSampleDuration / 1000.0));
							rPoint.Delta = testDuration;
						}
					}
					else if (currentTestType == TestEnum.TEST_TCPUPLOAD_SIZE) {
						// Same last-slice correction as for download, written differently.
						// Example: 3400 ms with 4 points gives -600, which is in (-1000, 0], so it
						// becomes 400.
						MeasurementPointThroughput rPoint = uploadPoints.get(uploadPoints.size() - 1);
						long remaining;
						remaining = ((BandwidthResult) testResult).MeasurementDuration - (uploadPoints.size() * sampleInterval);
						if (remaining <= 0 && remaining > -sampleInterval) {
							remaining += sampleInterval;
							rPoint.ThroughputRate = (int)((8 * rPoint.BytesTransmitted) / (remaining / 1000.0));
							rPoint.Delta = ((BandwidthResult) testResult).MeasurementDuration;
						}
					}						
				}
				// Calculate stats for the measurement points
				((BandwidthResult)testResult).calculateStats(uploadPoints);
				((BandwidthResult)testResult).BytesTransmitted = bytesTransferred;
			}
		}
	}

	/**
	 * Only collects slots per direction in arrival order; saveResults turns them into points.
	 */
	@Override
	public void reportUdpStatusSlot(TestUDPFixedGeneric sTestInterface, boolean sUpload, ProgressUDPStatusSlot sSlot) {
		if (sUpload) {
			udpUpSlots.add(sSlot);
		} else {
			udpDownSlots.add(sSlot);
		}
	}

	// --------------------------------------------------------------------------
	// MARK: Ping engine
	// --------------------------------------------------------------------------
	private class IcmpPingTask extends AsyncTask<Void, Void, LatencyResult> {
		/**
		 * pingCount, pauseMs, pingTimeoutMs and packetSize become the ping command's -c, -i, -W
		 * and -s values.
		 */
		private int pingCount;
		private int pauseMs;
		private int pingTimeoutMs;
		private int packetSize;
		/**
		 * Starts as the requested host and is replaced by each candidate in turn, so it holds the
		 * host tried last.
		 */
		private String address;
		/**
		 * Configured host list and ordering mode, read from settings in the constructor.
		 */
		private String[] addresses;
		private LtrCriteriaTypes criteriaType;
		/**
		 * When false, only the requested host is pinged.
		 */
		private boolean sortCriteria;
		
		
		/**
		 * Pings candidate hosts one after another and stops at the first run with at least one
		 * parsed reply. Returns that host's result, the last one tried, or null if cancelled
		 * before starting or if no candidates exist.
		 */
		protected LatencyResult runPingTests(Void... params) {
			if(!isCancelled()) {				
				LatencyResult aResult = null;
				
				// Select the ping criteria
				List<LtrCriteria> rCriteria;
				// Without criteria, CTItem mode gives a one-entry list holding just the requested
				// address.
				if (sortCriteria)
					rCriteria = selectCriteria(addresses, criteriaType, address);
				else
					rCriteria = selectCriteria(addresses, LtrCriteriaTypes.CTItem, address);
				
				for (int i = 0; i < rCriteria.size(); i++)  {					
					// Save the start time
					long startTime = SystemClock.elapsedRealtime();
					// uptimeMillis leaves out deep sleep and elapsedRealtime includes it, so the
					// two durations show how much of the run the device slept.
					long startTimeNoSleep = SystemClock.uptimeMillis();
					
					// Calculate total tests on this server / host
					LtrCriteria ltrCriteria = rCriteria.get(i);
					// The counter is kept on the criteria object, which is persisted after the
					// loop when criteria are used.
					ltrCriteria.totalTests++;
					
					address = ltrCriteria.address;
				
					ArrayList<MeasurementPointLatency> aPoints = new ArrayList<MeasurementPointLatency>();
					
					// Generate new IPing result
					aResult = new LatencyResult(projectId, settings.getGuid());
					
					// Get additional measurement informations
					aResult.BatteryInfoOnStart 	= batteryController.getBatteryInfo();
					// A fresh result is built per candidate, so a failed host's data does not
					// carry over to the next one.
					aResult.LocationInfoOnStart = locationController.getLastLocationInfo();
					aResult.ScreenStateOnStart	= DeviceController.getScreenState(context);
					
					// Set measurement type
					aResult.MeasurementType = MeasurementTypes.IPING;
					// Get time info
					aResult.TimeInfoOnStart = TimeServer.getTimeInfo();
					// Generate unique ID for the IPing test result
					aResult.LtrId = LtrIdUtils.createLtrId(aResult.TimeInfoOnStart, aResult.GUID);	
					// Get current memory state
					aResult.MemoryInfoOnStart = DeviceController.getMemoryInfo(context);
					// Get current radio state
					aResult.RadioInfoOnStart = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
					// Get current traffic state
					aResult.TrafficInfoOnStart = DeviceController.getTrafficInfo();
					// Get current WIFI information
					aResult.WifiInfoOnStart = InsightCore.getWifiController().getWifiInfo();
					// Get device information
					aResult.DeviceInfo = DeviceController.getDeviceInfo(context);
					
					// pauseMs here is the value after the 200 ms floor applied in the constructor.
					aResult.Pings = pingCount;
					aResult.Pause = pauseMs;
					
					// Preset for address
					aResult.Server = address;
					
					// ICMP variables
					String hostAddress = this.address;
					// A resolved IPv6 address switches to ping6; if lookup fails, the original
					// string is passed to plain ping.
					String pingCommand = "ping";
					
					try {
						InetAddress ia = InetAddress.getByName(this.address);
						hostAddress = ia.getHostAddress();
						if ( ia instanceof Inet6Address){
							pingCommand = "ping6";
						}
					} catch (UnknownHostException e2) {
						e2.printStackTrace();
						pingCommand = "ping";
					}
					
					// Each argument is passed separately so the address cannot add options
					String[] icmpPing = { pingCommand, "-i", String.valueOf(pauseMs / 1000.0), "-W", String.valueOf(pingTimeoutMs / 1000.0), "-c", String.valueOf(pingCount), "-s", String.valueOf(packetSize), hostAddress };
					
					
					// Success means at least one reply line was parsed; successfulPings counts
					// them.
					int successfulPings = 0;
					boolean aSuccess = false;
					
					BufferedReader in = null;
					Process p = null;
					try {
						if (listener != null) {
							// The listener's duration estimate is count × timeout, for example 10
							// × 2000 = 20000.
							listener.onTestStatusChanged(SpeedtestEngineStatus.PING, SpeedtestEngineError.OK, pingCount * pingTimeoutMs);
						}						
						// The interval and timeout go in seconds. Example: pauseMs 500 becomes
						// "0.5" and a 2000 ms timeout becomes "2.0".
						p = Runtime.getRuntime().exec(icmpPing);
						in = new BufferedReader(new InputStreamReader(
								p.getInputStream()));
						
						// First line contains test information  
						in.readLine();
						
						// Point Delta is measured from here, after the header line has been read.
						long pingTestBeginTime = SystemClock.elapsedRealtime();
						
						// Perform pings
						for (int k = 0; k < pingCount; k++) {
							// Check if test was cancelled
							if (isCancelled()) {
								// Cancellation returns null. AsyncTask then calls onCancelled
								// instead of onPostExecute, so the listener gets no END or ABORTED
								// from this task.
								in.close();
								return null;
							}
							
							// Get line
							String aPingOut = in.readLine();
							
							// Create measurement point
							MeasurementPointLatency aPoint = new MeasurementPointLatency();
							// Calculate delta of request
							aPoint.Delta = SystemClock.elapsedRealtime() - pingTestBeginTime;
							// Each point copies the radio connection, network type and level at
							// the time its line is read.
							RadioInfo tempRadio = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
							// Copy supported radio values
							aPoint.ConnectionType = tempRadio.ConnectionType;
							aPoint.NetworkType = tempRadio.NetworkType;
							aPoint.RxLev = tempRadio.RXLevel;						
	
							// Parse ping result
							if (!"".equals(aPingOut) && aPingOut != null) {
								// A reply line with 8 or 9 space-separated tokens has its time in
								// the next-to-last token. Example: "64 bytes from host: icmp_seq=1
								// ttl=57 time=12.3 ms" has 8 tokens; index 6 holds time=12.3,
								// which rounds to 12.
								String[] tokens = aPingOut.split(" ");
								int index = -1;
								if (tokens.length == 8 || tokens.length == 9) {
									index = tokens.length - 2;
								}
								if ( index == 6 || index == 7) {
									aPoint.Rtt = (int) Math.round(Double.parseDouble(tokens[index].replace("time=", "")));								
									aSuccess = true;
									successfulPings++;
									
									if (listener != null) {
										// Progress uses k before the increment, so the first reply
										// reports 0; an Rtt of -1 is shown as 0.
										listener.onPingProgress((float)k / (float)pingCount, aPoint.Rtt == -1 ? 0 : aPoint.Rtt);
									}
								}
							}
							// The point is added even when the line did not parse, so lost or
							// timed-out pings still take a slot in the stats.
							aPoints.add(aPoint);
						}
						in.close();
					} catch (Exception e) {
						// Any failure while running or reading ping is only logged; the result is
						// still built from the points gathered so far.
						Log.e(TAG, "IcmpTestAsyncTask: " + e.getMessage());
						e.printStackTrace();
					} finally {
						// Runs on every exit, including the cancel return, so the stream is closed
						// and the ping process is destroyed.
						if (in != null) {
							try {
								in.close();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						if (p != null) {
							p.destroy();
						}
					}
	
					// Set end state of measurement 
					aResult.TestEndState = SpeedtestEndStates.Finish;
					// Set error reason
					aResult.TestErrorReason = SpeedtestEngineError.OK;
	
					// Mark the result as successful if any ping succeeded
					aResult.Success = aSuccess;
					// Save number of successful pings
					aResult.SuccessfulPings = successfulPings;
					
					// The end state and error are set to Finish and OK whether or not any reply
					// came back; Success carries the real outcome.
					if (aPoints.size() > 0) {
						aResult.calculateStats(aPoints);
						// calcRatShare reads the MeasurementPoints field as it stands after
						// calculateStats.
						aResult.calcRatShare(aResult.MeasurementPoints);
					} 
					
					aResult.BatteryInfoOnEnd = batteryController.getBatteryInfo();
					aResult.LocationInfoOnEnd = locationController.getLastLocationInfo();
					aResult.ScreenStateOnEnd = DeviceController.getScreenState(context);
					aResult.MemoryInfoOnEnd = DeviceController.getMemoryInfo(context);
					aResult.RadioInfoOnEnd = InsightCore.getRadioController().getRadioInfoForDefaultDataSim();
					// Get time info
					aResult.TimeInfoOnEnd = TimeServer.getTimeInfo();
					aResult.TrafficInfoOnEnd = DeviceController.getTrafficInfo();
					aResult.WifiInfoOnEnd = InsightCore.getWifiController().getWifiInfo();		
					long endTime = SystemClock.elapsedRealtime();
					long endTimeNoSleep = SystemClock.uptimeMillis();				
					// Both durations span from candidate start to after the end snapshots.
					aResult.DurationOverallNoSleep = (endTimeNoSleep - startTimeNoSleep);
					aResult.DurationOverall = (endTime - startTime);

					// Get airport code
					aResult.AirportCode = AirportUtils.getAirportCode(this.address);
	
					// The first host with any reply ends the search; later hosts are not tried.
					if (aSuccess) {
						ltrCriteria.successfulTests++;
						break;
					}					
				}
				
				// Save the criteria; a run without them holds only the given address
				if(sortCriteria && criteriaType != LtrCriteriaTypes.CTItem)
					saveCriteria(rCriteria);
				
				// When configured, location is blanked only on the returned result, after the
				// loop.
				if (InsightCore.getInsightConfig().CLEAR_LTR_LOCATION_INFO()) {
					if (aResult != null) {
						aResult.LocationInfoOnStart = new LocationInfo();
						aResult.LocationInfoOnEnd = new LocationInfo();
					}
				}
				
	
				// null here means the criteria list was empty, so no host was tried.
				return aResult;	
			}
			else {
				return null;
			}
		}

		@Override
		protected LatencyResult doInBackground(Void... params) {
			return runPingTests(params);
		}
		
		
		/**
		 * Replaces the manager's testResult with the ping result and saves it as LTR through
		 * saveResults. A null result is reported as ABORTED.
		 */
		protected void onPingTestFinished(LatencyResult result)	{
			super.onPostExecute(result);
			if (result != null) {
				testResult = result;
				SpeedtestManager.this.saveResults();
				if (listener != null) {
					listener.onTestStatusChanged(SpeedtestEngineStatus.END, SpeedtestEngineError.OK, 0);
				}				
			}
			else {
				if (listener != null) {
					listener.onTestStatusChanged(SpeedtestEngineStatus.ABORTED, SpeedtestEngineError.OK, 0);
				}
			}
		}
		
		@Override
		protected void onPostExecute(LatencyResult result) {
			onPingTestFinished(result);
		}
		
		/**
		 * Runs on the caller's thread and notifies CONNECT before the task starts. The pause has a
		 * floor of 200 ms, so for example 100 becomes 200.
		 */
		public IcmpPingTask(String sAddress, int sCount, int sPause, int sTimeoutMs, int sPackageSize, boolean sUseCriteria) {
			address = sAddress;
			pingCount = sCount;
			pauseMs = sPause;
			pingTimeoutMs = sTimeoutMs;
			packetSize = sPackageSize;
			sortCriteria = sUseCriteria;
			if (pauseMs < 200) {
				pauseMs = 200;
			}
			// pingTimeoutMs is already assigned at this point, so the estimate uses the real
			// timeout.
			if (listener != null) {
				listener.onTestStatusChanged(SpeedtestEngineStatus.CONNECT, SpeedtestEngineError.OK, sCount * pingTimeoutMs);
			}
			
			InsightSettings settings = InsightCore.getInsightSettings();
			addresses = settings.getLtrServers();
			// Enum.valueOf throws IllegalArgumentException if the stored name matches no constant.
			criteriaType = LtrCriteriaTypes.valueOf(settings.getLtrCriteriaType());
		}
		
		/**
		 * Stores each criteria entry as its toString text, replacing the saved set. selectCriteria
		 * parses them back with JsonUtils.fromJson, so the two formats must match.
		 */
		private void saveCriteria(List<LtrCriteria> sCriteria) {
			Set<String> criteria = new HashSet<String>();
			for (LtrCriteria ltrCriteria : sCriteria) {
				criteria.add(ltrCriteria.toString());
			}
			InsightCore.getInsightSettings().setLtrCriteria(criteria);
		}
		
		/**
		 * Returns the host order for a run. It starts from the configured addresses, swaps in
		 * saved criteria with the same address so their counters carry over, then orders them by
		 * mode. Saved entries whose address is no longer configured are dropped.
		 */
		private List<LtrCriteria> selectCriteria(String[] sAddresses, LtrCriteriaTypes sCriteriaType, String givenAddress) {
			List<LtrCriteria> result = new LinkedList<LtrCriteria>();
			
			// Load saved criteria
			List<LtrCriteria> rCriteriaList = new LinkedList<LtrCriteria>();
			// Entries that fail to parse are skipped.
			Set<String> rCriteriaSet = InsightCore.getInsightSettings().getLtrCriteria();
			
			if (rCriteriaSet != null) {
				for (String rCriteriaString : rCriteriaSet) {
					LtrCriteria rCriteria = JsonUtils.fromJson(rCriteriaString, LtrCriteria.class);
					
					if (rCriteria != null) {
						rCriteriaList.add(rCriteria);
					}					
				}
			}
			
			List<LtrCriteria> queue = new LinkedList<LtrCriteria>();
			
			// sAddresses is read here in every mode, including CTItem, so it must not be null.
			for (String rAddress : sAddresses) {
				LtrCriteria ltrCriteria = new LtrCriteria();
				ltrCriteria.address = rAddress;
				queue.add(ltrCriteria);
			}
			
			for (LtrCriteria rCriteria : rCriteriaList) {
				for (int i = 0; i < sAddresses.length; i++) {
					if (sAddresses[i].equals(rCriteria.address)) {
						// Duplicate configured addresses all receive the same saved object, so the
						// counters are shared between them.
						queue.set(i, rCriteria);
					}
				}
			}
			
			switch(sCriteriaType) {
				// CTItem ignores the queue and pings only the given address with fresh counters.
				case CTItem: 
					LtrCriteria ltrCriteria = new LtrCriteria();
					ltrCriteria.address = givenAddress;
					result.add(ltrCriteria);
					break;
				case NoChange: 
					result = queue;
					break;
				// Seeded from nanoTime, so each run gets a different order.
				case Random:
					Collections.shuffle(queue, new Random(System.nanoTime()));
					result = new LinkedList<LtrCriteria>(queue);
					break;
				case FullSuccessful:
					// Ascending order: the hosts with the fewest successful tests come first.
					// Collections.sort is stable, so ties keep the configured order.
					Collections.sort(queue, new Comparator<LtrCriteria>() {
						@Override
						public int compare(LtrCriteria lhs, LtrCriteria rhs) {
							return compareSuccessfulTests(lhs, rhs);
						}
						
						public int compareSuccessfulTests(LtrCriteria lhs, LtrCriteria rhs) {
							return lhs.successfulTests - rhs.successfulTests;
						}
					});
					result = new LinkedList<LtrCriteria>(queue);
					break;
				case TotalTests:
					// Ascending order: the least-tested hosts come first, with ties kept in
					// configured order.
					Collections.sort(queue, new Comparator<LtrCriteria>() {
						@Override
						public int compare(LtrCriteria lhs, LtrCriteria rhs) {
							return compareTotalTests(lhs, rhs);
						}

						public int compareTotalTests(LtrCriteria lhs, LtrCriteria rhs) {
							return lhs.totalTests - rhs.totalTests;
						}
					});
					result = new LinkedList<LtrCriteria>(queue);
					break;
				// An unhandled mode leaves the list empty, so runPingTests tries no host.
				default:
					break;				
			}			
			
			return result;
		}
	}

	
	// --------------------------------------------------------------------------
	// MARK: Radio, WiFi sampler
	// --------------------------------------------------------------------------
	
	private class NetworkSampler extends Thread {
		
		/**
		 * Bound for the counted loop in run(); the open-ended modes ignore it.
		 */
		private int sampleCount;
		private int intervalMs;
		private TestEnum testType;
		
		/**
		 * These lists belong to the manager; the sampler only appends to them.
		 */
		ArrayList<RadioInfo> radioInfos;
		ArrayList<WifiInfo> wifiInfos;
		/**
		 * volatile so a flag cleared by a callback thread is seen by this loop.
		 */
		public volatile boolean running = true;
		
		
		public NetworkSampler(TestEnum testType, int sSamples, int sIntervalMs, ArrayList<RadioInfo> sRadioInfos, ArrayList<WifiInfo> sWifiInfos) {
			this.testType = testType;
			intervalMs = sIntervalMs;
			sampleCount = sSamples;
			radioInfos = sRadioInfos;
			wifiInfos = sWifiInfos;
		}

		@Override
		public void run() {
			// Fixed-size and fixed-data types have no known length, so they sample until running
			// is cleared. Other types take up to sampleCount snapshots, one per interval.
			if (testType == TestEnum.TEST_TCPUPLOAD_SIZE || testType == TestEnum.TEST_FTPUPFILESIZE || testType == TestEnum.TEST_UDP_FIXEDSENDDATA || testType == TestEnum.TEST_UDP_FIXEDRECEIVEDATA) {
				while(running) {
					radioInfos.add(InsightCore.getRadioController().getRadioInfoForDefaultDataSim());
					wifiInfos.add(InsightCore.getWifiController().getWifiInfo());
					try {
						// An interrupt only cuts the sleep short; the loop continues until running
						// is false.
						sleep(intervalMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}				
			}
			else {
				for (int i = 0; i < sampleCount; ++i) {
					radioInfos.add(InsightCore.getRadioController().getRadioInfoForDefaultDataSim());
					wifiInfos.add(InsightCore.getWifiController().getWifiInfo());
					// The flag is checked after each snapshot, so a stop during the sleep still
					// adds one more pair before the thread ends.
					if (!running) {
						return;
					}
					try {
						sleep(intervalMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
				} 				
			}
		}	
	}
	
}
