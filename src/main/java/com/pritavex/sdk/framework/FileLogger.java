/*
 * Buffers formatted log lines in memory, appends them to a log file on a background executor, and
 * packs that file with device info into a zip archive that is uploaded over Wi-Fi. write hands
 * drained batches to WriteTask. Errors or a large log make WriteTask call flush, which queues
 * ExportRunnable; its purge runs uploadLogs, buildZipArchive and uploadFile. A successful upload
 * wipes the log directory through configure, and setupLogFiles then recreates it. Failed uploads
 * are counted and pause exports once maxFailures is reached, and the pending-export and has-error
 * flags persist in SdkPreferences.
 */
package com.pritavex.sdk.framework;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

final class FileLogger extends AbstractLogger {

	static final boolean DEBUG = false;

	/**
	 * Each entry point synchronizes on its own lock, so close, purge, queueExport, configure and
	 * write do not exclude one another; logLock also guards the size counters.
	 */
	private static final Object initLock = new Object();
	private static final Object flushLock = new Object();
	private static final Object exportLock = new Object();
	private static final Object uploadLock = new Object();
	private static final Object queueLock = new Object();
	private static final Object logLock = new Object();

	/**
	 * Held for all of uploadLogs and static, so only one archive build and upload runs at a time
	 * across all instances.
	 */
	private static final Object uploadFileLock = new Object();

	/**
	 * Static so that ExportRunnable, which holds no logger, can reach one; queueExport sets it, so
	 * the last instance to queue an export is the one purged.
	 */
	private static AbstractLogger activeLogger = null;
	private StringRingBuffer logBuffer = null;
	/**
	 * Volatile because it is set on the caller's thread and on the network queue; it stops
	 * queueExport and exportLogs from queuing a second job.
	 */
	private volatile boolean exportInProgress = false;
	/**
	 * write drops messages while false; only setupLogFiles sets it true, once the directory and
	 * info file exist, and configure clears it before deleting files.
	 */
	private volatile boolean initialized = false;

	private Timer resetTimer;
	private long resetDelayMs = 3600000L;
	private int maxFailures = 3;

	private boolean uploadsEnabled = true;
	private boolean hasErrorInLogs = false;
	private int uploadFailures = 0;

	/**
	 * Starts as the byte size of the whole log directory, zips included, then grows with each line
	 * that WriteTask appends.
	 */
	private long logFileSize;
	/**
	 * When true, WriteTask discards drained lines instead of writing them.
	 */
	private boolean sizeLimitReached;

	private static final String LOG_TAG = "TULoggerImpl";

	private static final long MAX_LOG_SIZE_BYTES = 1024 * 1024;
	/**
	 * 524,288 bytes; at or past this size every write drains the buffer and asks for an export.
	 */
	private static final long FLUSH_THRESHOLD_BYTES = 512 * 1024;

	private final LogSessionInfo config;

	/**
	 * The has-error flag must load before configure, because configure(true, true) reads it to
	 * decide whether to archive the old log after a device id change.
	 */
	FileLogger(LogSessionInfo cb) {
		this.config = cb;
		logBuffer = new StringRingBuffer();
		loadHasErrorFlag();
		setupLogFiles();
		configure(true, true);
	}

	/**
	 * A missing or unreadable info file gives false, and a missing deviceId key makes getString
	 * throw, which is caught and also gives false.
	 */
	private boolean isDeviceIdChanged() {
		boolean isDeviceIdChanged = false;
		try {
			JSONObject jdevice = readDeviceInfo();
			if (jdevice != null) {
				String deviceId = jdevice.getString("deviceId");
				if (deviceId != null
						&& !deviceId
								.equals(DeviceIds.getDeviceId(config.getContext()))) {
					isDeviceIdChanged = true;
				}
			}
		} catch (Exception e) {
			LogLevel ll = LogLevel.WARNING;
			dispatch(ll.minCode, LOG_TAG,
					"There was an issue initializing logger#1.");
		}
		return isDeviceIdChanged;
	}

	private static long directorySize(File directory) {
		long result = 0;
		if (directory.exists()) {
			File[] fl = directory.listFiles();
			if (null != fl) {
				for (File file : fl) {
					if (file.isDirectory()) {
						result += directorySize(file);
					} else {
						result += file.length();
					}
				}
			}
		}
		return result;
	}

	/**
	 * True only when messages exists and is a non-empty array; a value of another type fails the
	 * cast and counts as no messages.
	 */
	static boolean hasMessages(JSONObject logData) {
		boolean hasMessage = false;

		if (logData != null && logData.has("messages")) {

			try {
				JSONArray messages = (JSONArray) logData.get("messages");
				if (messages.length() > 0) {
					hasMessage = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hasMessage;
	}

	/**
	 * The info file is written only if absent, and initialized becomes true only when both the
	 * directory and that file are in place; re-measuring makes the limit flag match what is
	 * already on disk.
	 */
	private void setupLogFiles() {
		synchronized (initLock) {
			if (isConfigValid()) {
				if (config.getLogDir().exists() || config.getLogDir().mkdirs()) {
					// recreate the device info file if needed
					if (config.getInfoFile().exists() || writeDeviceInfo()) {
						synchronized (logLock) {
							measureLogSize();
							updateSizeLimitFlag();
						}
						initialized = true;
					}
				}
			} else {
				LogLevel ll = LogLevel.WARNING;
				dispatch(ll.minCode, LOG_TAG,
						"TULogger configuration invalid.  Logger not initialized.");
			}
		}
	}

	/**
	 * Strictly greater, so at exactly 1,048,576 bytes this leaves the flag false, while write sets
	 * it at that size.
	 */
	private void updateSizeLimitFlag() {
		sizeLimitReached = logFileSize > MAX_LOG_SIZE_BYTES;
	}

	private void measureLogSize() {
		logFileSize = directorySize(config.getLogDir());
	}

	private boolean isConfigValid() {
		return config != null && config.getContext() != null
				&& config.getDbVersion() != null
				&& config.getDeploymentKey() != null
				&& config.getInfoFile() != null && config.getLogDir() != null
				&& config.getLogFile() != null
				&& config.getSdkReportingName() != null
				&& config.getSdkVersion() != null;
	}

	private boolean writeDeviceInfo() {
		Writer outputDeviceInfo = null;
		boolean success = false;
		try {
			outputDeviceInfo = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(config.getInfoFile(), false), "UTF-8"));
			outputDeviceInfo.write(new DeviceInfoBuilder(config).build());
			outputDeviceInfo.flush();
			outputDeviceInfo.close();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			if (outputDeviceInfo != null) {
				try {
					outputDeviceInfo.flush();
					outputDeviceInfo.close();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		}
		return success;
	}

	/**
	 * With restoreFirst true, files are wiped only when the stored device id differs from the
	 * current one; with false they are always wiped. A non-empty log holding errors is archived
	 * before a device-change wipe. preserveZipped keeps names containing .zip, and subdirectories
	 * are never touched. The first failed delete returns at once, skipping setupLogFiles and the
	 * flag resets. For example, the constructor's configure(true, true) does nothing when the
	 * device id matches.
	 */
	@Override
	protected final void configure(boolean restoreFirst, boolean preserveZipped) {
		synchronized (flushLock) {
			if (!restoreFirst || isDeviceIdChanged()) {

				if (restoreFirst && config.getLogFile().length() > 0
						&& getHasErrorInLogs()) {
					buildZipArchive();
				}

				initialized = false;

				final File[] ff = config.getLogDir().listFiles();

				if (ff != null) {
					for (final File f : ff) {
						if (!preserveZipped || !f.getName().contains(".zip")) {
							// Ignore any sub-dirs
							if (f.isFile()) {
								if (!f.delete()) {
									return;
								}
							}
						}
					}

					setupLogFiles();

					setPendingExport(false);
					setHasErrorInLogs(false);
				}
			}
		}
	}

	/**
	 * Needs a name containing both tlog_ and .zip; a null listing counts as no zip.
	 */
	protected final boolean hasPendingZip() {

		boolean pendingZip = false;

		final File[] ff = config.getLogDir().listFiles();
		if (ff != null) {
			for (final File f : ff) {

				if (f.getName().contains("tlog_")
						&& f.getName().contains(".zip")) {
					pendingZip = true;
					break;
				}
			}
		}
		return pendingZip;
	}

	/**
	 * With nothing to report, the directory is wiped but zips are kept. Otherwise exportLogs gets
	 * true only when the log is empty and a zip waits, so the existing archive is uploaded rather
	 * than a new one built.
	 */
	@Override
	protected final void close() {
		synchronized (exportLock) {
			final boolean isEmpty = config.getLogFile().length() == 0;

			final boolean hasPendingExport = hasPendingZip();

			if (isEmpty && !hasPendingExport) {
				configure(false, true);
			} else {
				exportLogs(isEmpty && hasPendingExport);
			}
		}
	}

	/**
	 * Uploads synchronously on the calling thread, normally the network queue via ExportRunnable,
	 * and then clears exportInProgress so queueExport can queue again.
	 */
	@Override
	protected final void purge() {
		synchronized (uploadLock) {

			final boolean isEmpty = config.getLogFile().length() == 0;

			final boolean hasPendingExport = hasPendingZip();

			if (isEmpty && !hasPendingExport) {
				exportInProgress = false;
			} else {
				final boolean okToExport = canExport();

				if (ConnectionInformation.isOnWifi(config.getContext())
						&& okToExport) {
					exportInProgress = true;
					handleUploadResult(isEmpty && hasPendingExport);
					exportInProgress = false;
				} else {
					exportInProgress = false;
					final String msg = "Connect to Wifi To Upload Error Logs";
					setPendingExport(true);
					LogLevel ll = LogLevel.WARNING;
					dispatch(ll.minCode, "TULog", msg);
				}
			}
		}
	}

	/**
	 * Takes no lock; WriteTask calls it after writing an error batch or a large log, which is how
	 * uploads start without an outside request.
	 */
	@Override
	protected final void flush() {

		if (config.getLogFile().length() <= 0 && !hasPendingZip()) { // no logs or exports to report
			configure(false, true);
		} else { // have either logs or exports to report
			queueExport();
		}
	}

	/**
	 * exportInProgress is checked again after canExport, which may pause uploads; purge clears the
	 * flag set here when the job runs. The job name is EXPORT_LOGS_APP only for the reporting name
	 * TNATAppLogs.
	 */
	private void queueExport() {
		synchronized (queueLock) {
			if (!exportInProgress) {
				final boolean okToExport = canExport();
				final boolean onWifi = ConnectionInformation
						.isOnWifi(config.getContext());
				if (onWifi && okToExport) {
					if (!exportInProgress) {
						exportInProgress = true;
						activeLogger = this;
						LogLevel ll = LogLevel.INFO;
						dispatch(ll.minCode, LOG_TAG,
								"Adding to Queue: Export Logs at time: "
										+ System.currentTimeMillis());

						final String jobName;
						if (config.getSdkReportingName().equals("TNATAppLogs")) {
							jobName = "EXPORT_LOGS_APP";
						} else {
							jobName = "EXPORT_LOGS_SDK";
						}

						NetworkQueueController.tryAddToQueue(
								new ExportRunnable(), jobName);
					}
				} else {
					String msg = null;

					if(!onWifi){
						msg = "Connect to Wifi To Upload Error Logs";
					}
					else{
						msg = "Unable to export at this time";
					}

					setPendingExport(true);
					LogLevel ll = LogLevel.WARNING;
					dispatch(ll.minCode, "TULog", msg);
				}
			}
		}
	}

	/**
	 * Writes each message as eight pipe-separated fields:
	 * timestamp|level|message|trace|tag|latitude|longitude|altitude. readLogMessages splits on the
	 * pipe, so pipes and line breaks are first replaced with spaces. For example, a non-error at
	 * time 1234, level 2, message disk full, tag Cache and no trace becomes 1234|2|disk
	 * full||Cache|0.0|0.0|0.0.
	 */
	@Override
	protected final void write(int level, String tag, String message,
			String trace) {

		synchronized (logLock) {
			if (initialized) {
				final boolean isError = LogLevel.isError(level);
				final boolean isWarning = LogLevel.isWarning(level);
				final long timestamp = System.currentTimeMillis();

				if (trace == null) {
					trace = "";
				}

				try {
					if (System.getProperty("line.separator") != null) {

						if (trace.contains(System
								.getProperty("line.separator"))) {
							trace = trace.replace(
									System.getProperty("line.separator"), " ");
						}
					} else {
						if (trace.contains("\n")) {
							trace = trace.replace("\n", " ");
						}
					}
				} catch (Exception e) {
					message += " + (Error getting sys property-NEW_LINE: " + System
							.getProperty("line.separator") + ")";
				}

				if (message != null) {
					message = message.replace("|", " ").replace("\r", " ").replace("\n", " ");
				}
				trace = trace.replace("|", " ");

				final String buffer;

				// Only errors carry a location, and only when none of the three coordinates equals
				// TUException's default error code; otherwise all three are written as 0.0.
				if (isError) {
					final double latitude = GoogleLocationService.getLatitude();
					final double longitude = GoogleLocationService
							.getLongitude();
					final double altitude = GoogleLocationService.getAltitude();
					if (latitude != TUException.getDefaultErrorCode()
							&& longitude != TUException.getDefaultErrorCode()
							&& altitude != TUException.getDefaultErrorCode()) {
						buffer = String.valueOf(timestamp) + "|"
								+ String.valueOf(level) + "|" + message + "|"
								+ trace + "|" + tag + "|"
								+ String.valueOf(latitude) + "|"
								+ String.valueOf(longitude) + "|"
								+ String.valueOf(altitude);
					} else {
						buffer = String.valueOf(timestamp) + "|"
								+ String.valueOf(level) + "|" + message + "|"
								+ trace + "|" + tag + "|" + 0.0 + "|" + 0.0
								+ "|" + 0.0;
					}
				} else {
					buffer = String.valueOf(timestamp) + "|"
							+ String.valueOf(level) + "|" + message + "|"
							+ trace + "|" + tag + "|" + 0.0 + "|" + 0.0 + "|"
							+ 0.0;
				}

				// Once set, later WriteTasks stop writing; the flag clears only when setupLogFiles
				// re-measures a directory of at most 1,048,576 bytes.
				if (logFileSize >= MAX_LOG_SIZE_BYTES) {
					sizeLimitReached = true;
				}

				if (logBuffer == null) {
					logBuffer = new StringRingBuffer();
				}
				logBuffer.push(buffer);
				// Warnings drain the buffer without asking for an export; errors and a log at or
				// past 524,288 bytes also ask, and only errors mark the log as holding errors.
				// Other levels stay buffered.
				if (logFileSize >= FLUSH_THRESHOLD_BYTES || isError || isWarning) {
					
					try {
						FrameworkState.getGenExecutor().execute(new WriteTask(logBuffer.drain(),
								logFileSize >= FLUSH_THRESHOLD_BYTES || isError,
								isError));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				dispatch(level, tag, message);

			} else {
				LogLevel ll = LogLevel.INFO;
				dispatch(
						ll.minCode,
						LOG_TAG,
						"TULogger not initialized correctly.  Logging disabled.");
			}
		}
	}

	private void dispatch(int level, String tag, String message) {
		// intentionally does nothing
	}

	/**
	 * After the upload, setupLogFiles recreates whatever the wipe removed and re-measures the
	 * size. Success zeroes the failure count and clears the pending flag; failure adds one to the
	 * count that canExport compares with maxFailures.
	 */
	private void handleUploadResult(boolean isExport) {
		final boolean success = uploadLogs(isExport);
		setupLogFiles();
		if (success) {
			LogLevel ll = LogLevel.INFO;
			dispatch(ll.minCode, "TULog",
					"Logs Uploaded Successfully");
			uploadFailures = 0;
			setPendingExport(false);
		} else {
			LogLevel ll = LogLevel.WARNING;
			dispatch(ll.minCode, "TULog", "Logs Upload Failed");
			++uploadFailures;
			setPendingExport(true);
		}
	}

	/**
	 * Queues an ExportTask bound to this instance, so activeLogger is not changed; isExport true
	 * means only an existing zip is uploaded.
	 */
	final void exportLogs(boolean isExport) {
		final boolean okToExport = canExport();
		final boolean onWifi = ConnectionInformation.isOnWifi(config
				.getContext());

		if (onWifi && okToExport) {
			// only one export can happen at a time per instance
			if (!exportInProgress) {
				exportInProgress = true;
				try {
					NetworkQueueController.tryAddToQueue(new ExportTask(
							isExport), "EXPORT_LOGS_SDK");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			String msg = null;

			if(!onWifi){
				msg = "Connect to Wifi To Upload Error Logs";
			}
			else{
				msg = "Unable to export at this time";
			}

			LogLevel ll = LogLevel.WARNING;
			dispatch(ll.minCode, "TULog", msg);
		}
	}

	class ExportTask implements Runnable {

		private boolean isExport;

		protected ExportTask(boolean isExport) {
			this.isExport = isExport;
		}

		@Override
		public void run() {
			try {
				exportInProgress = true;
				final boolean success = uploadLogs(isExport);

				setupLogFiles();
				exportInProgress = false;
				if (success) {
					LogLevel ll = LogLevel.INFO;
					dispatch(ll.minCode, "TULog",
							"Logs Uploaded Successfully");
					uploadFailures = 0;
				} else {
					LogLevel ll = LogLevel.ERROR;
					dispatch(ll.minCode, "TULog",
							"Logs Failed to Upload Successfully");
					++uploadFailures;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends one drained batch on the general executor; only if writing did not throw does it set
	 * the error flag and, when asked, call flush.
	 */
	class WriteTask implements Runnable {

		private List<String> pendingLines;
		private boolean checkExport;
		private boolean markHasError;

		protected WriteTask(List<String> pendingLines, boolean checkExport,
				boolean markHasError) {
			this.checkExport = checkExport;
			this.markHasError = markHasError;
			this.pendingLines = pendingLines;
		}

		@Override
		public void run() {
			try {
				final Writer wr = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(config.getLogFile(), true), "UTF-8"));

				boolean success = true;
				try {
					if (!sizeLimitReached) {
						for (int i = 0; i < pendingLines.size(); i++) {
							wr.write(pendingLines.get(i) + '\n');
							synchronized (logLock) {
								// Shared with write, so it is updated under logLock; each line
								// adds its string length plus one for the newline.
								logFileSize += pendingLines.get(i).length() + 1;
							}
						}
					}
					wr.flush();
					wr.close();
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
					try {
						wr.flush();
						wr.close();
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
				if (success) {
					if (markHasError) {
						setHasErrorInLogs(true);
					}

					if (checkExport) {
						flush();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the JSON payload to a temporary file named after the log file plus _ and the current
	 * millis, then deletes the log and info files. An existing zip gets the temp file added and is
	 * renamed to that name plus .zip; otherwise the log directory is zipped. Returns null if the
	 * log has no messages, in which case nothing is deleted, or if no zip was created.
	 */
	protected final File buildZipArchive() {

		File zipFile = null;

		String logFilePathMinSuffix = null;
		String logFilePathSuffix = null;
		String oldZipOutFile = null;

		try {
			logFilePathMinSuffix = config.getLogFile().getAbsolutePath() + "_"
					+ System.currentTimeMillis();

			logFilePathSuffix = logFilePathMinSuffix + ".zip";

			File exportTempFile = null;
			JSONObject logData = buildPayload();

			if (logData != null) {

				boolean sizeConstraint = sizeLimitReached;

				// don't suppress empty messages unless the size limit has been reached
				if (!sizeConstraint || hasMessages(logData))
				{
					Writer out = null;
					try {
						exportTempFile = new File(logFilePathMinSuffix);

						out = new BufferedWriter(new OutputStreamWriter(
								new FileOutputStream(exportTempFile), "UTF-8"));
						out.write(logData.toString());
						out.close();
					} catch (Exception e) {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						if (exportTempFile != null
								&& exportTempFile.isFile()
								&& !exportTempFile.delete()) {
							Log.w(LOG_TAG, "Could not delete file");
						}
						e.printStackTrace();
					}
				}

				final boolean deletedConfigOk = config.getLogFile().delete();
				if (!deletedConfigOk) {
					Log.w(LOG_TAG, "Could not delete main config file");
					// don't stop processing - logs must still be exported
				}

				final boolean deletedInfoOk = config.getInfoFile().delete();
				if (!deletedInfoOk) {
					Log.w(LOG_TAG, "Could not delete main info file");
					// don't stop processing - logs must still be exported
				}

				File oldZipFile = null;

				oldZipFile = findExistingZip();

				oldZipOutFile = logFilePathSuffix;

				zipFile = new File(oldZipOutFile);

				if (oldZipFile != null) {

					UtilityFunctions.addFileToZip(oldZipFile, exportTempFile);

					boolean renameSuccess = oldZipFile.renameTo(zipFile);

					if (!renameSuccess) {
						Log.w(LOG_TAG, "Could not rename oldZipFile");
					}

				} else {

					UtilityFunctions.zipFolder(config.getLogDir(), zipFile);
				}

				if (exportTempFile != null && exportTempFile.exists()) {
					if (!exportTempFile.delete()) {
						Log.w(LOG_TAG, "Could not delete jsonFile");
					}
				}

				if (!zipFile.exists()) // only return the archive if it was created
				{
					zipFile = null;
				}
			}
		} catch (IOException e1) {
			Log.e(LOG_TAG, new StringBuilder()
					.append("IOException in smartZipDirectory(): ")
					.append(e1.getMessage()).toString());
			e1.printStackTrace();
		} catch (Exception e) {
			Log.e(LOG_TAG, new StringBuilder()
					.append("Exception in smartZipDirectory(): ")
					.append(e.getMessage()).toString());
			e.printStackTrace();
		}

		return zipFile;
	}

	/**
	 * With two or more zips, the first in listFilesWithExtension's order is used.
	 */
	private File findExistingZip() {
		File oldZipFile = null;
		final ArrayList<File> oldZipFiles = UtilityFunctions
				.listFilesWithExtension(config.getLogDir(), "zip");

		if (oldZipFiles.size() >= 2) {
			LogLevel ll = LogLevel.ERROR;
			dispatch(ll.minCode, "TULog",
					"Multiple zip files found when only 1 is expected");
			oldZipFile = oldZipFiles.get(0);
		} else {
			if (oldZipFiles.size() == 1) {
				oldZipFile = oldZipFiles.get(0);
			}
		}

		return oldZipFile;
	}

	private boolean uploadFile(File zipFile) {
		boolean success = false;
		try {
			success = FileUploader.upload(config.getContext(),
					config.getDeploymentKey(), config.getSdkReportingName(),
					zipFile, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * isExport uploads only an already built zip, with no zip giving false. Otherwise a new
	 * archive is built. A successful upload wipes the directory, zips included, and an empty or
	 * missing new archive also wipes it. A failed upload leaves the zip on disk, and exceptions
	 * give false.
	 */
	private boolean uploadLogs(boolean isExport) {
		boolean success = false;

		synchronized (uploadFileLock) {
			try {
				if (isExport) {
					File zipFile = findExistingZip();
					if (zipFile != null) {
						success = uploadFile(zipFile);

						if (success) {
							configure(false, false);
						}
					}

				} else {
					File zipFile = buildZipArchive();
					if (zipFile != null && zipFile.length() != 0) {
						success = uploadFile(zipFile);

						if (success) {
							configure(false, false);
						}
					} else {
						configure(false, false);
					}
				}
			} catch (Exception e) {
				LogLevel ll = LogLevel.WARNING;
				dispatch(ll.maxCode, LOG_TAG, e.getMessage());
			}
		}
		return success;
	}

	/**
	 * Null when the log holds no messages, which tells buildZipArchive there is nothing to
	 * archive. An unreadable info file gives a null device, and org.json's put removes a key given
	 * a null value, so the payload then has no device entry.
	 */
	private JSONObject buildPayload() {
		final JSONObject jdevice = readDeviceInfo();
		final JSONArray jmessages = readLogMessages();

		JSONObject payload = null;

		if (jmessages.length() != 0) {
			try {
				payload = new JSONObject();
				payload.put("device", jdevice);
				payload.put("messages", jmessages);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return payload;
	}

	final JSONObject readDeviceInfo() {
		JSONObject jobj = null;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(
					config.getInfoFile()), "UTF-8"));
			String line = "";
			StringBuilder sb = new StringBuilder();
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			jobj = new JSONObject(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return jobj;
	}

	/**
	 * Each non-empty line becomes an object with timestamp, code, message, stackTrace, className
	 * and a nested location. A line with fewer than eight fields or a non-numeric field throws,
	 * and the result becomes an empty array, so one bad line drops every message.
	 */
	final JSONArray readLogMessages() {
		String line = String.valueOf(TUException.getAltErrorCode());
		BufferedReader in = null;
		JSONArray jmessages = new JSONArray();

		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(
					config.getLogFile()), "UTF-8"));
			while ((line = in.readLine()) != null) {
				if (!line.isEmpty()) {

					final String[] lines = line.split("\\|");

					final Map<String, Object> map = new HashMap<String, Object>();

					map.put("timestamp", Long.parseLong(lines[0]));
					map.put("code", Integer.parseInt(lines[1]));
					map.put("message", lines[2]);
					map.put("stackTrace", lines[3]);
					map.put("className", lines[4]);

					// location
					final Map<String, Object> map_locationString = new HashMap<String, Object>();

					map_locationString.put("latitude",
							Double.parseDouble(lines[5]));
					map_locationString.put("longitude",
							Double.parseDouble(lines[6]));
					map_locationString.put("altitude",
							Double.parseDouble(lines[7]));

					final JSONObject jLocation = new JSONObject(
							map_locationString);

					map.put("location", jLocation);

					final JSONObject jLine = new JSONObject(map);
					jmessages.put(jLine);
				}
			}
			in.close();
		} catch (Exception e) {
			LogLevel ll = LogLevel.ERROR;
			dispatch(ll.minCode, LOG_TAG,
					"Problem reading json line: " + e.getMessage() + " ["
							+ line + "]");
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			jmessages = new JSONArray();
		}
		return jmessages;
	}

	/**
	 * Below maxFailures with uploads enabled, returns true. At the limit, the first call pauses
	 * uploads and schedules the reset; that call and later ones return false. For example, with
	 * maxFailures 3, after three failed uploads the next attempt is refused until ResetTask zeroes
	 * the count an hour later.
	 */
	final boolean canExport() {
		boolean isEnabled = false;
		if (uploadFailures < getMaxFailures() && uploadsEnabled) {
			isEnabled = resumeUploads();
		} else {
			// The reset timer is started once, when uploads are first paused.
			isEnabled = uploadsEnabled && pauseUploads();
		}
		return isEnabled;
	}

	protected final void setPendingExport(final boolean hasPendingLogs) {

		Context c = config.getContext();
		if (c != null) {
			try {
				SdkPreferences.putPref(c, "sharedPreferencePendingExportLogs",
						String.valueOf(hasPendingLogs));
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		}
	}

	/**
	 * A missing or unreadable preference leaves false, since Boolean.valueOf gives false for null
	 * or any text other than true.
	 */
	private void loadHasErrorFlag() {

		Context c = config.getContext();
		if (c != null) {
			try {
				String stringFlag = SdkPreferences.getPref(c,
						"GetHasErrorInLogs");
				hasErrorInLogs = Boolean.valueOf(stringFlag);
			} catch (Exception e) {
				hasErrorInLogs = false;
			}
		}
	}

	protected final boolean getHasErrorInLogs() {
		return hasErrorInLogs;
	}

	protected final void setHasErrorInLogs(final boolean hasError) {
		hasErrorInLogs = hasError;

		Context c = config.getContext();
		if (c != null) {
			try {
				SdkPreferences.putPref(c, "GetHasErrorInLogs",
						String.valueOf(hasError));
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		}

	}

	private int getMaxFailures() {
		return maxFailures;
	}

	final void setMaxFailures(int maxFailures) {
		this.maxFailures = maxFailures;
	}

	final int getUploadFailures() {
		return uploadFailures;
	}

	private boolean pauseUploads() {
		uploadsEnabled = false;
		scheduleReset();
		return uploadsEnabled;
	}

	private boolean resumeUploads() {
		uploadsEnabled = true;
		return uploadsEnabled;
	}

	final void resetUploadState() {
		resumeUploads();
		uploadFailures = 0;
	}

	/**
	 * Cancels any earlier timer so only one reset is pending, then makes a new Timer, because a
	 * cancelled Timer cannot schedule again.
	 */
	private void scheduleReset() {
		if (resetTimer != null) {
			resetTimer.cancel();
			resetTimer.purge();
		}
		resetTimer = new Timer();
		resetTimer.schedule(new ResetTask(), resetDelayMs);
	}

	private class ResetTask extends TimerTask {
		@Override
		public void run() {
			resetTimer.cancel();
			resetUploadState();
			cancel();
		}
	}

	/**
	 * Reads activeLogger only when it runs, and does nothing if no logger has queued an export
	 * yet.
	 */
	static class ExportRunnable implements Runnable {
		@Override
		public void run() {
			if (activeLogger != null) {
				activeLogger.purge();
			}
		}
	}
}
