/*
 * Holds per-application settings: the Application reference, the verbose and secure flags and the
 * referrer are fixed when the object is built. The server IP, the client IP and a finished flag
 * can be changed later through setters.
 */
package com.pritavex.sdk.framework;

import android.app.Application;

import java.io.Serializable;

class AppInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private Application app = null;
	private boolean verbose = false;
	private boolean finished = false;
	private boolean secure = false;
	private String serverIpAddress = null;
	private String clientIpAddress = null;
	private String referrer = null;
	
	protected AppInfo(Application appRef, String serverIP, String clientIP,
			boolean verbose, boolean secure, String referrer) {
		app = appRef;
		serverIpAddress = serverIP;
		clientIpAddress = clientIP;
		this.verbose = verbose;
		this.secure = secure;
		this.referrer = referrer;
	}
	
	protected Application getApp() {
		return app;
	}
	
	protected String getServerIpAddress() {
		return serverIpAddress;
	}
	
	void setServerIpAddress(String ip) {
		serverIpAddress = ip;
	}
	
	protected String getClientIpAddress() {
		return clientIpAddress;
	}
	
	protected void setClientIpAddress(String ip) {
		clientIpAddress = ip;
	}
	
	protected Boolean getFinished() {
		return finished;
	}
	
	/**
	 * The Boolean argument is unboxed into a primitive field, so passing null throws a
	 * NullPointerException.
	 */
	void setFinished(Boolean fin) {
		finished = fin;
	}

	protected boolean isVerbose() {
		return verbose;
	}

	protected boolean isSecure() {
		return secure;
	}
	
	protected String getReferrer() {
		return referrer;
	}

}
