/*
 * Holds app-wide user values in static fields and keeps a few settings as text files through
 * FilesHelp. readLocked loads the JSON array in lockedList.txt, drops entries whose lease has
 * ended, and rewrites the file only when something was dropped. readLanguage reads a boolean from
 * LanguageConfig.txt and creates the file as "false" when it is missing or empty. getUserNameS
 * fills the cached user name from userName.txt only when the cache is empty.
 */
package com.yh.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoHelp {
	public static Boolean isLogin = false;

	public static String creatTime = "";
	
	public static String email = "";
	
	public static String name = "";

	public static String password = "";
	
	public static String mobile = "";
	
	public static String userNameS = "";

	public static String userPassword = "";
	
	public static String userstatus = "";
	
	public static String lastLoginTime = "";
	
	public static String InstructionsUrl = "";
	
	public static String LatestActivityUrl = "";
	
	public static String baiduPush_appid = "";
	
	public static String baiduPush_userId = "";
	
	public static String baiduPush_channelId = "";
	
	public static String baiduPush_requestId = "";
	
	public static String readLocked(Context context){	
		String json = "";
		FilesHelp fh = new FilesHelp();
		if(fh.fileIsExists("lockedList.txt", context))
		{
			json = fh.getTxtFileStr( "lockedList.txt", context);
		}
		
		try {
			boolean take = false;
			boolean dropped = false;
			// A missing file leaves json as "", which makes this constructor throw, so the method
			// returns "".
			JSONArray JsonObjs = new JSONArray(json);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for(int i=0;i<JsonObjs.length();i++){	
				take = true;
				JSONObject d2 = JsonObjs.optJSONObject(i);
				
				String endTime = Utils.getJsonString(d2,"endTime");
				// A missing or non-numeric leaseType throws here, and the catch then returns the
				// unfiltered file text.
				int leaseType = Integer.valueOf(Utils.getJsonString(d2,"leaseType"));
				// 非0租用类型的记录过期后被剔除
				if(leaseType!=0)
				{
					// Entries with lease type 0 are always kept; others stay only while
					// compare_date says endTime is still ahead of now or cannot be parsed.
					take = Utils.compare_date(endTime);
				}
				if(take)
				{
					list.add(d2);
				}
				else 
					dropped = true;
			}
			JSONArray jsonArray = new JSONArray(list);
			json = jsonArray.toString();
			// Writing back only when something was removed avoids rewriting the file on every
			// read.
			if(dropped)
				RefreshLocked(json,context);
			return json;
		} catch (Exception e) {
		}
		return json;
	}
	
	/**
	 * 保存锁列表
	 * @param json
	 */
	public static void RefreshLocked(String json,Context context)
	{
		FilesHelp fh = new FilesHelp();
		fh.saveTextStr("lockedList.txt", json,context);

	}
	
	public static boolean readLanguage(Context context){
		
		boolean take = false;

		FilesHelp fh = new FilesHelp();
		if(fh.fileIsExists("LanguageConfig.txt", context))
		{
			String LanguageConfigs = fh.getTxtFileStr( "LanguageConfig.txt", context);
			if(LanguageConfigs==null||"".equals(LanguageConfigs))
				fh.saveTextStr("LanguageConfig.txt", "false",context);
			else {
				try {
					// Boolean.valueOf gives true only for "true" in any letter case; any other
					// text yields false without throwing.
					take = Boolean.valueOf(LanguageConfigs);
				} catch (Exception e) {
					
				}
			}
		}
		else {
			fh.saveTextStr("LanguageConfig.txt", "false",context);
		}
		return take;

	}
	
	public static void RefreshLanguage(String json,Context context){
		FilesHelp fh = new FilesHelp();
		fh.saveTextStr("LanguageConfig.txt", json,context);
	}
	
	public static String getUserNameS(Context context){
		if(userNameS==null||"".equals(userNameS))
		{
			FilesHelp fh = new FilesHelp();
			if(fh.fileIsExists("userName.txt", context))
			{
				// Only the first comma-separated field is used, so file content "alice,x" caches
				// "alice".
				userNameS = fh.getTxtFileStr("userName.txt",context).split(",")[0];
			}
		}
		return userNameS;
	}

	public static void setUserNameS(String userNameS) {
		UserInfoHelp.userNameS = userNameS;
	}
}
