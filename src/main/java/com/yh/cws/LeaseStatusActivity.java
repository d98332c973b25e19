/*
 * Shows the lease history for one parking space. init titles the screen, reads parkId from the
 * intent and sends showHistroy with it as arg1. doWebServiceCallback then fills three text views
 * from the response object.
 */
package com.yh.cws;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.yh.util.Utils;
import com.yh.util.WebServiceHelp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaseStatusActivity extends BaseActivity implements WebServiceHelp.WebServiceCallback {

	/**
	 * arg0 and arg1 are filled once by getWebServiceData, which init calls a single time.
	 */
	Map<String, String> map = new HashMap<String, String>();
	String leaseStatusMethod = "showHistroy";
	String tempNamespace = "http://service.example/";
	WebServiceHelp wsh = new WebServiceHelp(this, "locked?wsdl", tempNamespace);
	String parkId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lease_status);
		init();
	}

	private void init() {
		initTitle("租赁状态");
		initHead();
		getIntentData();
		getWebServiceData();
	}

	private void getIntentData() {
		intent = getIntent();
		parkId = intent.getStringExtra("parkId");
	}

	private void initTitle(String title) {
		tv = (TextView) findViewById(R.id.head_title);
		tv.setText(title);
	}

	private void getWebServiceData() {
		map.put("arg0", "YOUR_INTERFACE_KEY");
		map.put("arg1", parkId);
		wsh.RequestWebService(leaseStatusMethod, map, true);
	}

	@Override
	public void doWebServiceCallback(String Method, String Json,
			boolean isSuccess) {
		// A failed call shows the network toast and leaves the views as laid out.
		if (!isSuccess) {
			Toast.makeText(getApplicationContext(),"您的网络或服务器异常",Toast.LENGTH_SHORT).show();
		} else {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(Json);
				String status = Utils.getJsonString(jsonObj, "STATUS");
				// NOTDATA leaves the views unchanged, while any other status value fills them.
				if(!"NOTDATA".equals(status)){
					String creatTime = Utils.getJsonString(jsonObj, "creatTime");
					String time_c = Utils.getJsonString(jsonObj, "time_c");
					String is_status = Utils.getJsonString(jsonObj, "is_status");
					
					tv = (TextView)findViewById(R.id.leaseStatus_startTime);
					tv.setText(creatTime);
					tv = (TextView)findViewById(R.id.leaseStatus_processTime);
					tv.setText(time_c);
					// The view leaseStatus_endTime is given the is_status field.
					tv = (TextView)findViewById(R.id.leaseStatus_endTime);
					tv.setText(is_status);
				}
			} catch (JSONException e) {
				// A response that does not parse as an object is only logged, with no toast,
				// unlike a failed call.
				e.printStackTrace();
			}
		}
	}

}
