package com.alvonia.insight;

/**
 * The SDK's configuration, handed to InsightCore.init. The host app overrides the values it sets;
 * the speed-test control server has no default.
 */
public class InsightConfig {

	public String PROJECT_ID() {
		return "";
	}

	public boolean BANDWDITH_TEST_MANAGER_GET_IMEI_IMSI() {
		return false;
	}

	/**
	 * Host of the speed-test control server.
	 */
	public String P3ST_CONTROL_SERVER() {
		return "";
	}

	/**
	 * TCP port of the speed-test control server.
	 */
	public int P3ST_CONTROL_PORT() {
		return 0;
	}

	public boolean CLEAR_LTR_LOCATION_INFO() {
		return false;
	}

	/**
	 * How long (ms) one OutOfService record a second is kept up after the service is lost; 0
	 * records none.
	 */
	public long COVERAGE_MAPPER_SERVICE_OUT_OF_SERVICE_MEASUREMENT_DUARTION() {
		return 30000;
	}

	public boolean NIR_COLLECT_CELLINFO() {
		return true;
	}

	public boolean STATSMANAGER_LEGACY_ENABLED() {
		return true;
	}

	public boolean NTP_SYNC_ENABLED() {
		return true;
	}
}
