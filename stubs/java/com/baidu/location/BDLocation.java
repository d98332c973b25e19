/*
 * Stand-in for the Baidu location SDK (a location service that cannot be had here): one fix,
 * with its type. 62 (TypeCriteriaException) means no fix could be had.
 */
package com.baidu.location;

public class BDLocation {
	public static final int TypeCriteriaException = 62;
	/** A fix from the device's own providers. */
	static final int TYPE_FIX = 61;

	private final double latitude;
	private final double longitude;
	private final int locType;

	BDLocation(double latitude, double longitude, int locType) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLocType() {
		return locType;
	}
}
