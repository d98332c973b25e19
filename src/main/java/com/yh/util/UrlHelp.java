/*
 * Shared constants; WEB_SERVICE_URL is the base that WebServiceHelp appends its path suffix to.
 */
package com.yh.util;

public class UrlHelp {
	public static String WEB_SERVICE_URL =
			"http://203.0.113.10/newHD/services/";
	
	public static final String Namespace = "sz";
	
	public static final String key = "YOUR_ANDROID_KEY";
	
	public static final String listLength = "15";
	
	public static String UPDATE_URL = "";
}
