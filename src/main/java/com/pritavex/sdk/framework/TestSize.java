/*
 * Lists fixed test sizes, each with a label and separate upload and download byte counts. Each
 * label names the download size, and the upload count is equal or smaller.
 */
package com.pritavex.sdk.framework;

/**
 * Each enum in this defines the size of the download and upload test that must be run 
 */
enum TestSize {
	SUPER_MICRO_TEST("100KB", 102400, 102400),
	MICRO_TEST("250KB", 256000, 256000),
	SMALL_TEST("500KB", 256000, 512000),
	MEDIUM_TEST("1MB", 512000, 1048576),
	MEDIUM_LARGE_TEST("2MB", 1048576, 2097152),
	LARGE_TEST("5MB", 1048576, 5242880),
	HUGE_TEST("10MB", 5242880, 10485760),
	MASSIVE_TEST2010("20MB", 10485760, 20971520),
	MASSIVE_TEST3015("30MB", 15728640, 31457280),
	MASSIVE_TEST5025("50MB", 26214400, 52428800),
	/**
	 * 1073741824 bytes is 2^30, below Integer.MAX_VALUE, so it fits the int field.
	 */
	CONTINUOUS_TEST("1GB", 26214400, 1073741824);
	
	private final String label;
	private final int uploadBytes;
	private final int downloadBytes;
	
	/**
	 * Upload bytes come before download bytes; for example, SMALL_TEST("500KB", 256000, 512000)
	 * uploads 250 KiB and downloads 500 KiB.
	 */
	private TestSize(String label, int uploadBytes, int downloadBytes) {
		this.label = label;
		this.uploadBytes = uploadBytes;
		this.downloadBytes = downloadBytes;
	}
	
	protected final String getLabel() {
		return label;
	}
	
	protected final int getUploadBytes() {
		return uploadBytes;
	}
	
	protected final int getDownloadBytes() {
		return downloadBytes;
	}
}
