/*
 * Returns the same DownloaderImpl, built once at class load, from every getDownloader call.
 */
package com.pritavex.sdk.framework;

final class DownloaderProvider {

    private static final Downloader downloader = new DownloaderImpl();

    private DownloaderProvider() {
    }

    protected static Downloader getDownloader() {
        return downloader;
    }

}
