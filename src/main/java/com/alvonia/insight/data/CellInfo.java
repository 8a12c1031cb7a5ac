package com.alvonia.insight.data;

/**
 * One cell the radio sees.
 */
public class CellInfo {

	public String CellType = "";
	public boolean IsRegistered;
	public int SignalLevel;
	public int Dbm;
}
