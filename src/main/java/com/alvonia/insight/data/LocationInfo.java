package com.alvonia.insight.data;

import com.alvonia.insight.enums.LocationProviders;

import java.io.Serializable;

/**
 * A location fix; an empty one (no fix) has provider Unknown and zero values.
 */
public class LocationInfo implements Serializable, Cloneable {

	public LocationProviders LocationProvider = LocationProviders.Unknown;
	public double Latitude;
	public double Longitude;
	public double Altitude;
	public float Accuracy;
	public long LocationTimestampMillis;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
