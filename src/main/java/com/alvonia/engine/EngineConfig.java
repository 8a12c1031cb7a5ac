package com.alvonia.engine;

/**
 * Where the engine asks for its tests: the control server's host and TCP port, and the socket
 * timeout in ms.
 */
public class EngineConfig {

	public final String controlServer;
	public final int controlPort;
	public final int timeoutMs;

	public EngineConfig(String controlServer, int controlPort, int timeoutMs) {
		this.controlServer = controlServer;
		this.controlPort = controlPort;
		this.timeoutMs = timeoutMs;
	}
}
