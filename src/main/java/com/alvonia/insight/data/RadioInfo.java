package com.alvonia.insight.data;

import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.enums.NetworkGenerations;

import java.io.Serializable;

/**
 * State of the data connection and the mobile radio of the default data SIM.
 */
public class RadioInfo implements Serializable, Cloneable {

	public ConnectionTypes ConnectionType = ConnectionTypes.Unknown;
	public String NetworkType = "";
	public NetworkGenerations NetworkGeneration = NetworkGenerations.Unknown;
	public int RXLevel;
	public String OperatorName = "";
	public String OperatorCountryCode = "";

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
