package com.pritavex.sdk.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Handles file uploads and downloads while gathering measurement information.
 *
 */
@SuppressLint("NewApi")
class NetworkSpeedTester
{
	
	/**
	 * Counters, running averages and stability counts are static and shared by every call. They
	 * are not reset between tests, so a new test starts from the last test's running average and
	 * count. Overlapping tests of one direction read and overwrite the same values.
	 */
	private static long		lastRxBytes			= 0;
	private static long		lastTxBytes			= 0;
	private static long		currentRxBytes		= 0;
	private static long		currentTxBytes		= 0;
	private static double	downloadRunningAvg	= 0.0;
	private static double	uploadRunningAvg	= 0.0;
	
	private static int		uploadAccurateCount		= 0;
	private static int		downloadAccurateCount	= 0;
	private static final String	LOG_TAG			= "TTQoSFileIO";
	
	private static Random	random	= new Random();
	
	/**
	 * Attempts to upload a file.
	 *
	 * @param uploadSize
	 *            the size of the file to upload
	 * @param uploadUrl
	 *            the location to upload the file to
	 * @param context
	 *            the context in which to run the test
	 * @param timeoutInMilli
	 *            the upper-bound on allowed execution time
	 * @param checkStability
	 *            whether to finish early once consecutive samples are stable
	 * @return a {@code Bundle} containing the measurement data, or {@code null} if the test was stopped
	 */
	@SuppressWarnings("unused")
	static Bundle uploadTest(int uploadSize, String uploadUrl, Context context, int timeoutInMilli, boolean checkStability)
	{
		long start_curr;
		long start_nanos;
		long current_time_millies_upload;
		long start_prev;
		int trafficType;
		int uid;
		
		Bundle data = new Bundle();
		data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
		data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
		data.putString(QosKeys.getUploadHostKey(), "");
		data.putString(QosKeys.getUploadAddressKey(), "");
		
		// Cleared in the finally block, so every return after this point, including null, resets
		// it.
		TestConfiguration.setTestRunning(true);
		DataOutputStream printout = null;
		try
		{
			uid = UtilityFunctions.getAppUid(context);
			trafficType = getTrafficType(uid);
			
			// With uid 0, the app's counters are not used, even when supported.
			if (uid == 0)
			{
				// fall back to the device-wide counters
				trafficType = 2;
			}
			// Neither counter is available, so the default bundle goes back without any network
			// traffic.
			if (trafficType == 3)
			{
				return data;
			}
			
			currentTxBytes = 0;
			URL url = new URL(uploadUrl);
			data.putString(QosKeys.getUploadHostKey(), url.getHost());
			
			try
			{
				InetAddress address = InetAddress.getByName(url.getHost());
				data.putString(QosKeys.getUploadAddressKey(), address.getHostAddress());
			}
			catch (Exception e)
			{
				LoggerRegistry.logToSink(LogLevel.INFO.maxCode, LOG_TAG,
						"Network resolution failed:1", e);
			}
			
			URLConnection urlConnection = url.openConnection();
			HttpURLConnection httpURLConnection;
			HttpsURLConnection httpsURLConnection;
			
			if (urlConnection instanceof HttpsURLConnection)
			{
				// A fresh TLS context per test gets its own session cache. Null managers select
				// the platform defaults.
				final SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, new SecureRandom());
				((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
				httpsURLConnection = (HttpsURLConnection) urlConnection;
				httpURLConnection = null;
			}
			else
			{
				httpURLConnection = (HttpURLConnection) urlConnection;
				httpsURLConnection = null;
			}
			// Both branches leave the same object in urlConnection. The casts to HttpURLConnection
			// below take only http or https URLs; any other scheme ends in the generic catch with
			// default values.
			if (httpURLConnection != null)
			{
				urlConnection = httpURLConnection;
			}
			else
			{
				urlConnection = httpsURLConnection;
			}
			
			urlConnection.setDoOutput(true);
			((HttpURLConnection) urlConnection).setRequestMethod("PUT");
			urlConnection.setRequestProperty("Content-Type", "text/plain");
			urlConnection.setRequestProperty("Content-Length", String.valueOf(uploadSize));
			
			((HttpURLConnection) urlConnection).setFixedLengthStreamingMode(uploadSize);
			urlConnection.setConnectTimeout(TestConfiguration.getUploadTimeout());
			urlConnection.setReadTimeout(TestConfiguration.getDownloadTimeout());
			
			// Example: uploadSize 1,048,576 gives 1,024 chunks of 1,024 bytes.
			int count = (uploadSize + 1023) / 1024;
			
			// Filled before timing starts, so random generation stays out of the measured
			// interval.
			final byte data1[][] = new byte[count][1024];
			for (int i = 0; i < count; i++)
			{
				random.nextBytes(data1[i]);
			}
			
			int data_counter = 0;
			
			long iptxbytes = getTxBytes(trafficType, uid);
			if (iptxbytes == TUException.getDefaultErrorCode())
			{
				return data;
			}
			start_curr = System.currentTimeMillis();
			lastTxBytes = iptxbytes;
			// The deadline is set before getOutputStream, so connection setup counts against the
			// upload time.
			final long limit_time = (timeoutInMilli + start_curr);
			// Mobile connections get extra time. Example: a 15,000 ms timeout with a 5,000 ms
			// offset allows 20,000 ms.
			long upload_time_limit = ConnectionInformation.isOnMobile(QosKeys.getContext())
					? limit_time + QosKeys.getMobileTimeOffset()
					: limit_time;
			printout = new DataOutputStream(urlConnection.getOutputStream());
			start_nanos = System.nanoTime();
			int remainingBytes = uploadSize;
			start_prev = start_curr;
			
			long sample_nanos = start_nanos;
			int status;
			while (remainingBytes > 0)
			{
				current_time_millies_upload = System.currentTimeMillis();
				printout.write((byte[])Array.get(data1, data_counter), 0, Math.min(1024, remainingBytes));
				data_counter++;
				remainingBytes = remainingBytes - 1024;
				
				// Checked after each chunk, so a single slow write can overrun the deadline.
				if (System.currentTimeMillis() >= upload_time_limit
						|| TestConfiguration.isCollectionPaused())
				{
					if (TestConfiguration.isCollectionPaused())
					{
						printout.flush();
						printout.close();
						// Null means the test was stopped, not that it failed.
						return null;
					}
					else
					{
						// A timed-out upload reports default values, never a partial speed.
						data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
						data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
						printout.flush();
						printout.close();
						LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG,
								"UL TP was canceled due to TIMEOUT", null);
						return data;
					}
				}
				
				// getSampleIntervalMs() is the gap in milliseconds between samples.
				if (checkStability
						&& (current_time_millies_upload - start_prev) >= TestConfiguration.getSampleIntervalMs())
				{
					long sample_end = System.nanoTime();
					Bundle sample = getUploadSample(sample_nanos, sample_end, trafficType, uid, data,
							uploadSize);
					// Moves the base forward so the next sample measures only new bytes.
					lastTxBytes = currentTxBytes;
					sample_nanos = sample_end;
					// An early result is accepted only after getMinEarlyResultMs() milliseconds since
					// the start of the loop.
					if ((current_time_millies_upload - start_curr) >= TestConfiguration.getMinEarlyResultMs()
							&& sample != null)
					{
						return sample;
					}
					start_prev = System.currentTimeMillis();
				}
			}
			
			// Update the data with accurate value, which is from to request to response
			long end_curr = System.nanoTime();
			
			printout.flush();
			printout.close();
			
			// Read after close, so the counters include the bytes that flushing pushed out.
			currentTxBytes = getTxBytes(trafficType, uid);
			if (currentTxBytes == TUException.getDefaultErrorCode())
			{
				return data;
			}
			
			// Reading the response code waits for the server to reply. Only 200 counts as a
			// success.
			status = ((HttpURLConnection) urlConnection).getResponseCode();
			if (status == HttpURLConnection.HTTP_OK)
			{
				// Bytes counted by the traffic counters, not bytes written. The result is in
				// kilobits per second. Example: 5,000,000 bytes in 4 s gives 5,000,000 / 1000 / 4
				// * 8 = 10,000.
				final double speed = (currentTxBytes - iptxbytes) / 1000.0
						/ ((end_curr - start_nanos) / 1000000000.0) * 8.0;
				// A counter that did not move, or went backwards, gives zero or a negative result.
				// Both are reported as default values.
				if (speed <= 0.0)
				{
					data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
					data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
				}
				else
				{
					data.putDouble(QosKeys.getUploadSpeedKey(), speed);
					data.putDouble(QosKeys.getUploadBytesKey(), uploadSize);
				}
				InputStream is = urlConnection.getInputStream();
				is.close();
			}
			else
			{
				data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
				data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
				InputStream is = ((HttpURLConnection) urlConnection).getErrorStream();
				is.close();
			}
		}
		catch (UnknownHostException e)
		{
			data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
			data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
			LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG, "UL TP Error#3", e);
		}
		catch (MalformedURLException e)
		{
			data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
			data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
			LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG, "UL TP Error#2", e);
		}
		catch (SocketTimeoutException socketTimeoutException)
		{
			data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
			data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
			LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG, "UL TP Error#1",
					socketTimeoutException);
		}
		catch (Exception e)
		{
			data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
			data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
			LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG, "UL TP Error#4", e);
		}
		finally
		{
			TestConfiguration.setTestRunning(false);
			if (printout != null)
			{
				try
				{
					printout.flush();
					printout.close();
				}
				catch (IOException e)
				{
					LoggerRegistry.logToSink(LogLevel.INFO.maxCode, LOG_TAG, "UL TP Error#7", e);
				}
			}
		}
		return data;
	}
	
	/**
	 * Attempts to upload a file.
	 *
	 * @param uploadSize the size of the file to upload
	 * @param uploadUrl the location to upload the file to
	 * @param context the context in which to run the test
	 * @param timeoutInMilli the upper-bound on allowed execution time
	 * @param checkStability whether to finish early once consecutive samples are stable
	 * @param bufferSize the size of each chunk written to the connection
	 * @return a {@code Bundle} containing the measurement data, or {@code null} if the test was stopped
	 */
	@SuppressWarnings("unused")
	static Bundle uploadTestWithBufferSize(int uploadSize, String uploadUrl, Context context, int timeoutInMilli,
										   boolean checkStability, int bufferSize)
	{
		long start_curr;
		long start_nanos;
		long current_time_millies_upload;
		long start_prev;
		int trafficType;
		int uid;

		Bundle data = new Bundle();
		data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
		data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
		data.putString(QosKeys.getUploadHostKey(), "");
		data.putString(QosKeys.getUploadAddressKey(), "");

		TestConfiguration.setTestRunning(true);
		DataOutputStream printout = null;
		try
		{
			uid = UtilityFunctions.getAppUid(context);
			trafficType = getTrafficType(uid);

			if (uid == 0)
			{
				// fall back to the device-wide counters
				trafficType = 2;
			}
			if (trafficType == 3)
			{
				return data;
			}

			currentTxBytes = 0;
			URL url = new URL(uploadUrl);
			data.putString(QosKeys.getUploadHostKey(), url.getHost());

			try
			{
				InetAddress address = InetAddress.getByName(url.getHost());
				data.putString(QosKeys.getUploadAddressKey(), address.getHostAddress());
			}
			catch (Exception e)
			{
				LoggerRegistry.logToSink(LogLevel.INFO.maxCode, LOG_TAG,
						"Network resolution failed:1", e);
			}

			URLConnection urlConnection = url.openConnection();
			HttpURLConnection httpURLConnection;
			HttpsURLConnection httpsURLConnection;

			if (urlConnection instanceof HttpsURLConnection)
			{
				final SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, new SecureRandom());
				((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
				httpsURLConnection = (HttpsURLConnection) urlConnection;
				httpURLConnection = null;
			}
			else
			{
				httpURLConnection = (HttpURLConnection) urlConnection;
				httpsURLConnection = null;
			}
			if (httpURLConnection != null)
			{
				urlConnection = httpURLConnection;
			}
			else
			{
				urlConnection = httpsURLConnection;
			}

			urlConnection.setDoOutput(true);
			((HttpURLConnection) urlConnection).setRequestMethod("PUT");
			urlConnection.setRequestProperty("Content-Type", "text/plain");
			urlConnection.setRequestProperty("Content-Length", String.valueOf(uploadSize));

			((HttpURLConnection) urlConnection).setFixedLengthStreamingMode(uploadSize);
			urlConnection.setConnectTimeout(TestConfiguration.getUploadTimeout());
			urlConnection.setReadTimeout(TestConfiguration.getDownloadTimeout());

			// A bufferSize of 0 throws here and ends in the generic catch with default values.
			// Example: 1,048,576 bytes with 4,096-byte chunks gives 256 chunks.
			int count = (uploadSize + bufferSize - 1) / bufferSize;

			final byte data1[][] = new byte[count][bufferSize];
			for (int i = 0; i < count; i++)
			{
				random.nextBytes(data1[i]);
			}

			int data_counter = 0;

			long iptxbytes = getTxBytes(trafficType, uid);
			if (iptxbytes == TUException.getDefaultErrorCode())
			{
				return data;
			}
			start_curr = System.currentTimeMillis();
			lastTxBytes = iptxbytes;
			final long limit_time = (timeoutInMilli + start_curr);
			long upload_time_limit = ConnectionInformation.isOnMobile(QosKeys.getContext())
					? limit_time + QosKeys.getMobileTimeOffset()
					: limit_time;
			printout = new DataOutputStream(urlConnection.getOutputStream());
			start_nanos = System.nanoTime();
			int remainingBytes = uploadSize;
			start_prev = start_curr;

			long sample_nanos = start_nanos;
			int status;
			while (remainingBytes > 0)
			{
				current_time_millies_upload = System.currentTimeMillis();
				printout.write((byte[])Array.get(data1, data_counter), 0, Math.min(bufferSize, remainingBytes));
				data_counter++;
				remainingBytes = remainingBytes - bufferSize;

				if (System.currentTimeMillis() >= upload_time_limit
						|| TestConfiguration.isCollectionPaused())
				{
					if (TestConfiguration.isCollectionPaused())
					{
						printout.flush();
						printout.close();
						return null;
					}
					else
					{
						data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
						data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
						printout.flush();
						printout.close();
						LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG,
								"UL TP was canceled due to TIMEOUT", null);
						return data;
					}
				}

				if (checkStability
						&& (current_time_millies_upload - start_prev) >= TestConfiguration.getSampleIntervalMs())
				{
					long sample_end = System.nanoTime();
					Bundle sample = getUploadSample(sample_nanos, sample_end, trafficType, uid, data,
							uploadSize);
					lastTxBytes = currentTxBytes;
					sample_nanos = sample_end;
					if ((current_time_millies_upload - start_curr) >= TestConfiguration.getMinEarlyResultMs()
							&& sample != null)
					{
						return sample;
					}
					start_prev = System.currentTimeMillis();
				}
			}

			// Update the data with accurate value, which is from to request to response
			long end_curr = System.nanoTime();

			printout.flush();
			printout.close();

			currentTxBytes = getTxBytes(trafficType, uid);
			if (currentTxBytes == TUException.getDefaultErrorCode())
			{
				return data;
			}

			status = ((HttpURLConnection) urlConnection).getResponseCode();
			if (status == HttpURLConnection.HTTP_OK)
			{
				final double speed = (currentTxBytes - iptxbytes) / 1000.0
						/ ((end_curr - start_nanos) / 1000000000.0) * 8.0;
				if (speed <= 0.0)
				{
					data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
					data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
				}
				else
				{
					data.putDouble(QosKeys.getUploadSpeedKey(), speed);
					data.putDouble(QosKeys.getUploadBytesKey(), uploadSize);
				}
				InputStream is = urlConnection.getInputStream();
				is.close();
			}
			else
			{
				data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
				data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
				InputStream is = ((HttpURLConnection) urlConnection).getErrorStream();
				is.close();
			}
		}
		catch (UnknownHostException e)
		{
			data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
			data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
			LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG, "UL TP Error#3", e);
		}
		catch (MalformedURLException e)
		{
			data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
			data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
			LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG, "UL TP Error#2", e);
		}
		catch (SocketTimeoutException socketTimeoutException)
		{
			data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
			data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
			LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG, "UL TP Error#1",
					socketTimeoutException);
		}
		catch (Exception e)
		{
			data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
			data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
			LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG, "UL TP Error#4", e);
		}
		finally
		{
			TestConfiguration.setTestRunning(false);
			if (printout != null)
			{
				try
				{
					printout.close();
				}
				catch (IOException e)
				{
					LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG, "UL TP Error#7", e);
				}
			}
		}
		return data;
	}
	
	/**
	 * Takes an intermediate upload sample and stores it in the given bundle.
	 *
	 * @return the bundle once enough consecutive samples were stable, otherwise {@code null}
	 */
	private static Bundle getUploadSample(long startNanos, long endNanos, int trafficType, int uid, Bundle data,
										  int uploadSize)
	{
		// If the counter read fails, the bundle is returned unchanged and not null. The caller may
		// then end the test early with the default values still in it.
		if ((currentTxBytes = getTxBytes(trafficType, uid)) != TUException.getDefaultErrorCode())
		{
			final double sentBytes = currentTxBytes - lastTxBytes;
			// Bytes and time both run from the previous sample, or from the start of the write
			// loop for the first one. Example: 250,000 bytes over 0.5 s gives 250,000 / 1000 / 0.5 * 8 =
			// 4,000 kbit/s.
			final double throughput = sentBytes / 1000.0 / ((endNanos - startNanos) / 1000000000.0) * 8.0;
			if (throughput <= 0.0)
			{
				data.putDouble(QosKeys.getUploadSpeedKey(), QosKeys.getDefaultValue());
				data.putDouble(QosKeys.getUploadBytesKey(), QosKeys.getDefaultValue());
				uploadAccurateCount = 0;
				LoggerRegistry.logToSink(LogLevel.WARNING.minCode, LOG_TAG, "UL TP Error#8", null);
			}
			else
			{
				data.putDouble(QosKeys.getUploadSpeedKey(), throughput);
				data.putDouble(QosKeys.getUploadBytesKey(), uploadSize);
				// Percent change against the previous sample's byte count. Example: 200,000 bytes
				// after 190,000 gives 5. On the first sample, when uploadRunningAvg is still 0, it
				// is 100.
				double avg = Math.abs(100.0 * (sentBytes - uploadRunningAvg) / sentBytes);
				uploadRunningAvg = sentBytes;
				// A change within getStableChangePercent() counts as stable. Any larger change resets the
				// run, so only consecutive stable samples add up.
				if (avg <= TestConfiguration.getStableChangePercent())
				{
					// The bundle is handed back only once getRequiredStableSamples() stable samples in a row
					// have been seen; until then null means keep going.
					if (++uploadAccurateCount < TestConfiguration.getRequiredStableSamples())
					{
						data = null;
					}
				}
				else
				{
					uploadAccurateCount = 0;
					data = null;
				}
			}
		}
		return data;
	}
	
	/**
	 * Attempts to download a file.
	 *
	 * @param context the context in which to run the test
	 * @param url the URL representing the location of the file to download
	 * @param timeoutMillis the upper-bound on allowed execution time
	 * @param checkThresh flag that indicates if stability checks should be done
	 * @return a {@code Bundle} containing the measurement data, or {@code null} if the test was stopped
	 */
	public static Bundle downloadTest(Context context, String url, long timeoutMillis, boolean checkThresh)
	{
		long start;
		int convert;
		long current_time_millies;
		long start_download_limit;
		long start_prev;
		int trafficType;
		int uid;
		int downloadRxBytes;
		
		Bundle data = new Bundle();
		data.putDouble(QosKeys.getDownloadSpeedKey(), QosKeys.getDefaultValue());
		data.putDouble(QosKeys.getDownloadBytesKey(), QosKeys.getDefaultValue());
		data.putString(QosKeys.getDownloadHostKey(), "");
		data.putString(QosKeys.getDownloadAddressKey(), "");
		
		uid = UtilityFunctions.getAppUid(context);
		trafficType = getTrafficType(uid);
		if (uid == 0)
		{
			// fall back to the device-wide counters
			trafficType = 2;
		}
		if (trafficType == 3)
		{
			return data;
		}
		
		currentRxBytes = 0;
		InputStream in = null;
		try
		{
			URL download_url = new URL(url);
			data.putString(QosKeys.getDownloadHostKey(), download_url.getHost());
			try
			{
				final InetAddress address = InetAddress.getByName(download_url.getHost());
				data.putString(QosKeys.getDownloadAddressKey(), address.getHostAddress());
			}
			catch (Exception e)
			{
				LoggerRegistry.logToSink(LogLevel.INFO.maxCode, LOG_TAG,
						"Network resolution failed:2", e);
			}
			final URLConnection urlConnection = download_url.openConnection();
			
			// For a new SSL context to set
			if (urlConnection instanceof HttpsURLConnection)
			{
				final SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, new SecureRandom());
				((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
			}
			
			urlConnection.setConnectTimeout(TestConfiguration.getConnectTimeout());
			urlConnection.setReadTimeout(TestConfiguration.getReadTimeout());
			
			final byte[] readBuf = new byte[1024];
			// Baseline taken before the request, so headers and the first data received also
			// count.
			final long init_download_bytes = getRxBytes(trafficType, uid);
			
			if (init_download_bytes == TUException.getDefaultErrorCode())
			{
				return data;
			}

			if (ConnectionInformation.isOnMobile(QosKeys.getContext()))
			{
				timeoutMillis += QosKeys.getMobileTimeOffset();
			}

			InputStream inputStream = urlConnection.getInputStream();
			in = new BufferedInputStream(inputStream, 8192);
			downloadRxBytes = 0;
			start = System.currentTimeMillis();
			// Unlike the upload, the deadline starts after getInputStream, so connection setup is
			// not counted.
			start_download_limit = timeoutMillis + System.currentTimeMillis();

			lastRxBytes = init_download_bytes;
			long start_curr = System.nanoTime();
			start_prev = start;
			// The read timeout limits each read. The overall deadline is only checked between
			// reads.
			while ((convert = in.read(readBuf)) != -1)
			{
				downloadRxBytes += convert;
				current_time_millies = System.currentTimeMillis();
				
				if (current_time_millies >= start_download_limit || TestConfiguration.isCollectionPaused())
				{
					if(TestConfiguration.isCollectionPaused()){
						// Null means the test was stopped.
						return null;
					}
					else {
						data.putDouble(QosKeys.getDownloadSpeedKey(), QosKeys.getDefaultValue());
						data.putDouble(QosKeys.getDownloadBytesKey(), QosKeys.getDefaultValue());
						return data;
					}
				}
				// Intermediate samples are passed true, so the stability rule always applies to
				// them.
				if (checkThresh && current_time_millies - start_prev >= TestConfiguration
						.getSampleIntervalMs())
				{
					Bundle sample = getDownloadSample(start_curr, System.nanoTime(), trafficType, uid,
							downloadRxBytes, data, true);
					// Later counter deltas start from this sample. readBytes keeps growing from
					// the start.
					lastRxBytes = currentRxBytes;
					// An early result needs both getMinEarlyResultMs() milliseconds of downloading and a
					// stable run.
					if (current_time_millies - start >= TestConfiguration.getMinEarlyResultMs() && sample != null)
					{
						return sample;
					}
					start_prev = System.currentTimeMillis();
				}
			}
			
			long readEndTime = System.nanoTime();
			
			inputStream.close();
			
			// The end time was taken before the counters are read, so closing the stream is not
			// timed.
			return getDownloadSample(start_curr, readEndTime, trafficType, uid, downloadRxBytes, data,
					false);
		}
		catch (IOException e)
		{
			LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG,
					"DL TP IOException: " + e.getMessage(), e);
			data.putDouble(QosKeys.getDownloadSpeedKey(), QosKeys.getDefaultValue());
			data.putDouble(QosKeys.getDownloadBytesKey(), QosKeys.getDefaultValue());
		}
		catch (Exception e)
		{
			LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG,
					"DL TP Exception: " + e.getMessage(), e);
			data.putDouble(QosKeys.getDownloadSpeedKey(), QosKeys.getDefaultValue());
			data.putDouble(QosKeys.getDownloadBytesKey(), QosKeys.getDefaultValue());
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	/**
	 * Attempts to download a file.
	 *
	 * @param context the context in which to run the test
	 * @param url the URL representing the location of the file to download
	 * @param timeoutMillis the upper-bound on allowed execution time
	 * @param checkThresh flag that indicates if stability checks should be done
	 * @param bufferSize the size of the buffer to use for reading incoming data
	 * @param socketBuffer the size of socket buffer to use
	 * @return a {@code Bundle} containing the measurement data, or {@code null} if the test was stopped
	 */
	public static Bundle downloadTestWithBufferSize(Context context, String url, long timeoutMillis,
													boolean checkThresh, int bufferSize, int socketBuffer)
	{
		long start;
		int convert;
		long current_time_millies;
		long start_download_limit;
		long start_prev;
		int trafficType;
		int uid;
		int downloadRxBytes;

		Bundle data = new Bundle();
		data.putDouble(QosKeys.getDownloadSpeedKey(), QosKeys.getDefaultValue());
		data.putDouble(QosKeys.getDownloadBytesKey(), QosKeys.getDefaultValue());
		data.putString(QosKeys.getDownloadHostKey(), "");
		data.putString(QosKeys.getDownloadAddressKey(), "");

		uid = UtilityFunctions.getAppUid(context);
		trafficType = getTrafficType(uid);
		if (uid == 0)
		{
			// fall back to the device-wide counters
			trafficType = 2;
		}
		if (trafficType == 3)
		{
			return data;
		}

		currentRxBytes = 0;
		InputStream in = null;
		try
		{
			URL download_url = new URL(url);
			data.putString(QosKeys.getDownloadHostKey(), download_url.getHost());
			try
			{
				final InetAddress address = InetAddress.getByName(download_url.getHost());
				data.putString(QosKeys.getDownloadAddressKey(), address.getHostAddress());
			}
			catch (Exception e)
			{
				LoggerRegistry.logToSink(LogLevel.INFO.maxCode, LOG_TAG,
						"Network resolution failed:2", e);
			}
			final URLConnection urlConnection = download_url.openConnection();

			// For a new SSL context to set
			if (urlConnection instanceof HttpsURLConnection)
			{
				final SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, new SecureRandom());
				((HttpsURLConnection) urlConnection).setSSLSocketFactory(sc.getSocketFactory());
			}

			urlConnection.setConnectTimeout(TestConfiguration.getConnectTimeout());
			urlConnection.setReadTimeout(TestConfiguration.getReadTimeout());

			final byte[] readBuf = new byte[bufferSize];
			final long init_download_bytes = getRxBytes(trafficType, uid);

			if (init_download_bytes == TUException.getDefaultErrorCode())
			{
				return data;
			}

			if (ConnectionInformation.isOnMobile(QosKeys.getContext()))
			{
				timeoutMillis += QosKeys.getMobileTimeOffset();
			}

			InputStream inputStream = urlConnection.getInputStream();
			in = new BufferedInputStream(inputStream, socketBuffer);
			downloadRxBytes = 0;
			start = System.currentTimeMillis();
			start_download_limit = timeoutMillis + System.currentTimeMillis();

			lastRxBytes = init_download_bytes;
			long start_curr = System.nanoTime();
			start_prev = start;
			while ((convert = in.read(readBuf)) != -1)
			{
				downloadRxBytes += convert;
				current_time_millies = System.currentTimeMillis();

				if (current_time_millies >= start_download_limit || TestConfiguration.isCollectionPaused())
				{
					if(TestConfiguration.isCollectionPaused()){
						return null;
					}
					else {
						data.putDouble(QosKeys.getDownloadSpeedKey(), QosKeys.getDefaultValue());
						data.putDouble(QosKeys.getDownloadBytesKey(), QosKeys.getDefaultValue());
						return data;
					}
				}
				if (checkThresh && current_time_millies - start_prev >= TestConfiguration
						.getSampleIntervalMs())
				{
					Bundle sample = getDownloadSample(start_curr, System.nanoTime(), trafficType, uid,
							downloadRxBytes, data, true);
					lastRxBytes = currentRxBytes;
					if (current_time_millies - start >= TestConfiguration.getMinEarlyResultMs() && sample != null)
					{
						return sample;
					}
					start_prev = System.currentTimeMillis();
				}
			}

			long readEndTime = System.nanoTime();

			inputStream.close();

			return getDownloadSample(start_curr, readEndTime, trafficType, uid, downloadRxBytes, data,
					false);
		}
		catch (IOException e)
		{
			LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG,
					"DL TP IOException: " + e.getMessage(), e);
			data.putDouble(QosKeys.getDownloadSpeedKey(), QosKeys.getDefaultValue());
			data.putDouble(QosKeys.getDownloadBytesKey(), QosKeys.getDefaultValue());
		}
		catch (Exception e)
		{
			LoggerRegistry.logToSink(LogLevel.INFO.minCode, LOG_TAG,
					"DL TP Exception: " + e.getMessage(), e);
			data.putDouble(QosKeys.getDownloadSpeedKey(), QosKeys.getDefaultValue());
			data.putDouble(QosKeys.getDownloadBytesKey(), QosKeys.getDefaultValue());
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return data;
	}
	
	/**
	 * Takes a download sample and stores it in the given bundle.
	 *
	 * @return the bundle, or {@code null} while stability checking is on and the samples are not yet stable
	 */
	private static Bundle getDownloadSample(long startNanos, long endNanos, int trafficType, int uid,
											int readBytes, Bundle data, boolean checkThresh)
	{
		double elapsedMillis = (endNanos - startNanos) / 1000000.0;
		if ((currentRxBytes = getRxBytes(trafficType, uid)) != TUException.getDefaultErrorCode())
		{
			// Counter delta since lastRxBytes, which the caller moves forward after each
			// intermediate sample.
			double receivedBytes = currentRxBytes - lastRxBytes;
			// never report less than what was actually read from the stream
			if (receivedBytes < readBytes)
			{
				receivedBytes = readBytes;
			}
			if (receivedBytes > 0.0)
			{
				double seconds = elapsedMillis / 1000.0;
				// Zero elapsed time would divide by zero, so the default values are kept.
				if (seconds == 0.0)
				{
					data.putDouble(QosKeys.getDownloadSpeedKey(), QosKeys.getDefaultValue());
					data.putDouble(QosKeys.getDownloadBytesKey(), QosKeys.getDefaultValue());
				}
				else
				{
					data.putDouble(QosKeys.getDownloadSpeedKey(), receivedBytes / 1000.0 / seconds * 8.0);
					data.putDouble(QosKeys.getDownloadBytesKey(), receivedBytes);
					if (checkThresh)
					{
						// Same stability rule as uploads: percent change against the last sample,
						// reset on a big change, result only after getRequiredStableSamples() stable samples
						// in a row.
						double avg = Math.abs(100.0 * (receivedBytes - downloadRunningAvg) / receivedBytes);
						downloadRunningAvg = receivedBytes;
						if (avg <= TestConfiguration.getStableChangePercent())
						{
							if (++downloadAccurateCount < TestConfiguration.getRequiredStableSamples())
							{
								data = null;
							}
						}
						else
						{
							downloadAccurateCount = 0;
							data = null;
						}
					}
				}
			}
			else
			{
				data.putDouble(QosKeys.getDownloadSpeedKey(), QosKeys.getDefaultValue());
				data.putDouble(QosKeys.getDownloadBytesKey(), QosKeys.getDefaultValue());
				downloadAccurateCount = 0;
			}
		}
		return data;
	}
	
	/**
	 * Picks the traffic counters to use: 1 for the app's own counters, 2 for the device-wide counters,
	 * 3 if neither is supported.
	 */
	private static int getTrafficType(int uid)
	{
		// TrafficStats reports -1 when a counter is unsupported. The app's own counters are
		// preferred, then the device-wide ones.
		return TrafficStats.getUidRxBytes(uid) == -1L ? TrafficStats.getTotalRxBytes() == -1L ? 3 : 2 : 1;
	}
	
	/**
	 * Returns the error code for any traffic type other than 1 or 2.
	 */
	private static long getRxBytes(int trafficType, int uid)
	{
		long downloadRxBytes = TUException.getDefaultErrorCode();
		switch (trafficType)
		{
		case 1:
			downloadRxBytes = TrafficStats.getUidRxBytes(uid);
			break;
		case 2:
			downloadRxBytes = TrafficStats.getTotalRxBytes();
			break;
		default:
			break;
		}
		return downloadRxBytes;
	}
	
	private static long getTxBytes(int trafficType, int uid)
	{
		long downloadRxBytes = TUException.getDefaultErrorCode();
		switch (trafficType)
		{
		case 1:
			downloadRxBytes = TrafficStats.getUidTxBytes(uid);
			break;
		case 2:
			downloadRxBytes = TrafficStats.getTotalTxBytes();
			break;
		default:
			break;
		}
		return downloadRxBytes;
	}
	
	/**
	 * Broadcasts the outcome of a measurement test to the system bus and the data store.
	 *
	 * @param data a {@code Bundle} containing the test outcome data
	 */
	static void sendResultBroadcast(Bundle data)
	{

		final long timeInMilliSeconds = System.currentTimeMillis();
		// Stored in whole seconds as text. Example: 12,345,678 ms gives "12345".
		final long timeInSeconds = timeInMilliSeconds / 1000;
		final String timeB = Long.toString(timeInSeconds);

		if (data != null)
		{
			// A missing flag reads as false, so the time is recorded as a server response test.
			if (data.getBoolean(QosKeys.getThroughputFlagKey()))
			{
				SdkPreferences.putPref(QosKeys.getContext(),
						"TTQoS: LAST_THROUGHPUT_TEST_TIME",
						timeB);
			}
			else
			{
				SdkPreferences.putPref(QosKeys.getContext(),
						"TTQoS: LAST_SERVER_RESPONSE_TEST_TIME",
						timeB);
			}

			// Nothing is broadcast when the error flag is set. A null bundle does nothing at all,
			// not even the time stamp.
			if (!data.getBoolean(QosKeys.getErrorInLogsKey(), /* Default */ false))
			{
				
				Intent intent = new Intent();
				String ttTrafficResultsAction = QosKeys.getResultActionKey();
				
				// Device-wide totals at broadcast time, not the deltas measured by the test.
				final long trTotalTxBytes = TrafficStats.getTotalTxBytes();
				final long trTotalRxBytes = TrafficStats.getTotalRxBytes();
				final long trTotalTxPackets = TrafficStats.getTotalTxPackets();
				final long trTotalRxPackets = TrafficStats.getTotalRxPackets();
				
				String txBytesKey = QosKeys.getTxBytesKey();
				String rxBytesKey = QosKeys.getRxBytesKey();
				String txPacketsKey = QosKeys.getTxPacketsKey();
				String rxPacketsKey = QosKeys.getRxPacketsKey();
				String errorCodeKey = QosKeys.getErrorCodeKey();
				
				intent.setAction(ttTrafficResultsAction);
				intent.putExtras(data);
				intent.putExtra(txBytesKey, trTotalTxBytes);
				intent.putExtra(rxBytesKey, trTotalRxBytes);
				intent.putExtra(txPacketsKey, trTotalTxPackets);
				intent.putExtra(rxPacketsKey, trTotalRxPackets);
				// Reads 0 when the key is absent.
				intent.putExtra(errorCodeKey, data.getInt(errorCodeKey));
				LocalBroadcaster.getInstance(QosKeys.getContext()).sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * Broadcasts the start of a measurement test to the system bus.
	 *
	 * @param isThroughputTest whether the test that is about to start is a throughput test
	 */
	static void broadcastTestStart(Boolean isThroughputTest)
	{
		// Sets the same flag that the upload tests clear when they finish.
		TestConfiguration.setTestRunning(true);
		final Intent intent = new Intent();
		intent.setAction(QosKeys.getStartActionKey());
		intent.putExtra(QosKeys.getStartFlagKey(), isThroughputTest);
		intent.putExtra(QosKeys.getStartTimeKey(), System.currentTimeMillis());
		LocalBroadcaster.getInstance(QosKeys.getContext()).sendBroadcast(intent);
	}
}
