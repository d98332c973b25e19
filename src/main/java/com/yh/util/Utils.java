/*
 * Static helpers used elsewhere in the app. initBaiduPush starts the push service with the api_key
 * from the manifest meta-data. The other helpers read the version name, read JSON strings with
 * null handling, add thousands separators to numeric strings, and test whether a timestamp is
 * still in the future. UserInfoHelp uses getJsonString and compare_date to filter its lock list.
 */
package com.yh.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	
	public static void initBaiduPush(Context context,Context appcontext){
		String key = getMetaValue(context, "api_key");
		PushManager.startWork(appcontext, 0, key);
	}

	public static String getVersionName(Context context)
	{
		// 获取packagemanager的实例
		PackageManager packageManager = context.getPackageManager();
		// getPackageName()是你当前类的包名
		PackageInfo packInfo;
		String version = "";
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(),
			0);
			// If the package lookup fails, the method returns "".
			version = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * get App meta
	 * 
	 * @param context
	 * @param metaKey
	 * @return
	 */
	public static String getMetaValue(Context context, String metaKey) {
		Bundle metaData = null;
		String apiKey = null;
		// null is returned for a null argument, an unknown package, absent meta-data, or a missing
		// key.
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData;
			}
			if (null != metaData) {
				apiKey = metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {

		}
		return apiKey;
	}
	
	/**
	 * 处理json解析出的"null"问题
	 * @param str
	 * @return
	 */
	public static String getJsonString(String str)
	{
		str = "null".equals(str)||str==null?"":str;
		return str;
	}
	
	public static String getJsonString(JSONObject jsonObj,String parm)
	{
		String str = "";
		try {
			if (jsonObj != null) {
				if(jsonObj.has(parm))
				{
					// A missing key, a null object, a "null" value or a JSONException all produce
					// "", and each case logs the reason.
					str = "null".equals(jsonObj.getString(parm))||jsonObj.getString(parm)==null?"":jsonObj.getString(parm);
				}
				else {
					Log.e("json解析","jsonObj中不存在"+parm+"值,返回空值");
				}
			}
			else {
				Log.e("json解析","不存在该jsonObj,返回空值");
			}
		} catch (JSONException e) {
			Log.e("json解析",parm+"解析出错");
		}
		return str;
	}
	
	public static String addComma(String str){
		String  tempStr = str;
        //取小数点前面的字段串 
        if(str.contains("."))
        	str=str.split("\\.")[0];
        if(tempStr.contains("-"))
        	str=str.split("-")[1];
        String  reversStr = new StringBuilder(str).reverse().toString();  
        String  strTemp = "";  
        for (int i = 0; i < reversStr.length(); i++) {  
            // The loop takes reversed digits in groups of three and ends when fewer than three
            // remain. When the length is an exact multiple of three, it appends an empty tail
            // after a trailing comma.
            if (i * 3 + 3 > reversStr.length()) {  
                strTemp += reversStr.substring(i * 3, reversStr.length());  
                break;  
            }  
            strTemp += reversStr.substring(i * 3, i * 3 + 3) + ",";  
        }  
        //将 [789,456,] 中最后一个[,]去除  
        if (strTemp.endsWith(",")) {  
            strTemp = strTemp.substring(0, strTemp.length() - 1);  
        }  
        // Trace for "-1234567.89": the digits become "1234567", reversed "7654321", grouped as
        // "765,432,1", reversed again to "1,234,567", and then ".89" and "-" are restored.
        String  resultStr = new StringBuilder(strTemp).reverse().toString();
        if(tempStr.contains("."))
        	resultStr += "."+tempStr.split("\\.")[1];
        if(tempStr.contains("-"))
        	resultStr = "-" + resultStr;
        return  resultStr;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static boolean compare_date(String DATE2) {
		
		boolean take = false;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date dt1 = new Date();
            Date dt2 = df.parse(DATE2);
            if (dt1.getTime() > dt2.getTime()) {
                System.out.println("dt1 在dt2前");
            } else if (dt1.getTime() < dt2.getTime()) {
                System.out.println("dt1在dt2后");
                take = true;
            } 
        } catch (Exception exception) {
        	// An unparseable or null date counts as still valid, so readLocked keeps such entries.
        	take = true;
        }
        return take;
	}
}
