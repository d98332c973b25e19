/*
 * Shows one parking lock found from a link and lets the user lease it. init titles the screen,
 * takes a code from the intent's data link and sends the iphoneFindLocked lookup with it. The
 * callback then fills the views and stores parkId, leaseType and endTime. The lease button sends
 * addLeaseLocked built from those stored fields plus the current user name, so a click before the
 * lookup answers sends them as "". Both requests report to doWebServiceCallback, which tells them
 * apart by method name.
 */
package com.yh.cws;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.yh.util.FilesHelp;
import com.yh.util.UserInfoHelp;
import com.yh.util.Utils;
import com.yh.util.WebServiceHelp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckElsePersonLockActivity extends BaseActivity implements
		WebServiceHelp.WebServiceCallback {
	
	/**
	 * Each method name is used both to make its request and to pick the branch in
	 * doWebServiceCallback, so changing only one side stops its responses from being handled.
	 */
	String addLeaseLockedMethod = "addLeaseLocked";
	String checkLockedMethod = "iphoneFindLocked";
	String tempNamespace = "http://service.example/";
	/**
	 * Parameter maps with positional keys arg0, arg1 and so on; they are reused, so each request
	 * overwrites the same keys with current values.
	 */
	Map<String, String> map = new HashMap<String,String>();
	Map<String,String> getLeaseLockedMap = new HashMap<String,String>();
	/**
	 * Two helpers on the same endpoint, each reporting back to this activity through
	 * doWebServiceCallback.
	 */
	WebServiceHelp wsh = new WebServiceHelp(this,"locked?wsdl",tempNamespace);
	WebServiceHelp getLeaseLockedWsh = new WebServiceHelp(this,"locked?wsdl",tempNamespace);
	
	/**
	 * Stays empty until a successful lookup response sets parkId, leaseType and endTime;
	 * addLeaseLock reads them at click time.
	 */
	String parkId = "";
	String leaseType = "";
	FilesHelp fh = new FilesHelp();
	String data = "";
	String endTime = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_else_person_lock);
		init();
	}

	private void init() {
		initHead();
		initTitle("编辑车位");
		getIntentData();
		getLockInfo();
		initControls();
		// The user name is loaded from storage only when none is cached; the lookup has already
		// been sent by then, and only addLeaseLock uses the name.
		if("".equals(UserInfoHelp.getUserNameS(this))){
			getUserInfo();
		}
	}

	private void initControls() {
		btn = (Button)findViewById(R.id.checkElse_leaseParking);
		btn.setOnClickListener(listener);
	}

	private void initTitle(String title) {
		tv = (TextView)findViewById(R.id.head_title);
		tv.setText(title);
	}

	private void getIntentData() {
		// Keeps the text between the first and second "cn/" in the link; "x/cn/abc" gives "abc". With
		// no link, or one without "cn/", data stays "" and the lookup reports the link as invalid.
		String link = getIntent().getDataString();
		String[] parts = link == null ? new String[0] : link.split("cn/", -1);
		data = parts.length > 1 ? parts[1] : "";
	}
	
	private void getUserInfo() {
		
		if(fh.fileIsExists("userName.txt", this)){
			// The file holds comma-separated values and the name is the text before the first
			// comma, so "bob,x" gives "bob".
			UserInfoHelp.userNameS = fh.getTxtFileStr("userName.txt", this).split(",")[0];
		}else{
			Toast.makeText(getApplicationContext(), "请先登录！", Toast.LENGTH_SHORT).show();
			intent = new Intent(this,UserLoginActivity.class);
			startActivity(intent);
		}
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.checkElse_leaseParking:
				addLeaseLock();
				break;
			default:
				break;
			}
		}
		
	};
	
	private void addLeaseLock(){
		map.put("arg0", "YOUR_INTERFACE_KEY");
		map.put("arg1", parkId);
		map.put("arg2", UserInfoHelp.getUserNameS(this));
		map.put("arg3", leaseType);
		map.put("arg4", endTime);
		// Every value is read at click time, so repeated clicks send the latest lookup results.
		wsh.RequestWebService(addLeaseLockedMethod, map, true);
	}
	
	private void getLockInfo(){
		getLeaseLockedMap.put("arg0", "YOUR_INTERFACE_KEY");
		getLeaseLockedMap.put("arg1", data);
		getLeaseLockedWsh.RequestWebService(checkLockedMethod, getLeaseLockedMap, true);
	}

	@Override
	public void doWebServiceCallback(String Method, String Json,	boolean isSuccess) {
		if(!isSuccess){
			Toast.makeText(getApplicationContext(), "您的网络或服务器异常", Toast.LENGTH_SHORT).show();
		}else{
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(Json);
				if(addLeaseLockedMethod.equals(Method)){
					String status = Utils.getJsonString(jsonObj, "STATUS");
					if(status.equals("ERROR")){
						String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
						Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
						// Returning here keeps the success toast from showing after an error.
						return;
					}
					Toast.makeText(getApplicationContext(), "租赁成功!", Toast.LENGTH_SHORT).show();
				}
				if(checkLockedMethod.equals(Method)){
					String status = Utils.getJsonString(jsonObj, "STATUS");
					if(status.equals("ERROR")){
						String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
						Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
					}else{
						String content = Utils.getJsonString(jsonObj, "CONTENT");
						// CONTENT is itself a JSON string and is parsed a second time. If it does
						// not parse, the JSONException below skips setting any field or view.
						JSONObject jsonObj2 = new JSONObject(content);
						// LEASETYPES and ENDTIME come from the outer response, while the fields
						// below come from the parsed CONTENT object.
						leaseType = Utils.getJsonString(jsonObj, "LEASETYPES");
						endTime = Utils.getJsonString(jsonObj, "ENDTIME");
						String countryName = Utils.getJsonString(jsonObj2, "countryName");
						String tel = Utils.getJsonString(jsonObj2, "tel");
						String remarks = Utils.getJsonString(jsonObj2, "remarks");
						String estate = Utils.getJsonString(jsonObj2, "address");
						String id = Utils.getJsonString(jsonObj2, "id");
						String numCode = Utils.getJsonString(jsonObj2, "numCode");
						// The lock id from CONTENT becomes arg1 of the next lease request.
						parkId = id;
						String lease_price = Utils.getJsonString(jsonObj2, "lease_price");
						String creatTime = Utils.getJsonString(jsonObj2, "creatTimeStr");
						String time_c = Utils.getJsonString(jsonObj2, "time_c");
						
						tv = (TextView)findViewById(R.id.checkElse_parkingCode);
						tv.setText(numCode);
						
						tv = (TextView)findViewById(R.id.checkElse_city);
						tv.setText(countryName);
						
						tv = (TextView)findViewById(R.id.checkElse_estate);
						tv.setText(estate);
						
						tv = (TextView)findViewById(R.id.checkElse_contact);
						tv.setText(tel);
						
						tv = (TextView)findViewById(R.id.checkElse_remark);
						tv.setText(remarks);
						
						tv = (TextView)findViewById(R.id.checkElse_price);
						tv.setText(lease_price+"元/小时");
						
						tv = (TextView)findViewById(R.id.checkElse_startTime);
						tv.setText(creatTime);
						
						tv = (TextView)findViewById(R.id.checkElse_time);
						tv.setText(time_c);
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "您的网络或服务器异常", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
