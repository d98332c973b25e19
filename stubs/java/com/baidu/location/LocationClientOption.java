/*
 * Stand-in for the Baidu location SDK: how a LocationClient asks for fixes. Only the scan span
 * changes what the stand-in does; the others are kept as given.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	LocationMode locationMode = LocationMode.Hight_Accuracy;
	String coorType = "";
	int scanSpan = 0;
	boolean isNeedAddress = false;

	public void setLocationMode(LocationMode mode) {
		locationMode = mode;
	}

	/**
	 * Never read here, so fixes stay in Android's own coordinates, whereas Baidu's SDK converts
	 * them to this type.
	 */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Milliseconds between fixes; under 1000 asks for one fix only. */
	public void setScanSpan(int span) {
		scanSpan = span;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}
}
