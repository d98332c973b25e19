/*
 * Shows the details of one leased parking space without letting the user change them. The space id
 * arrives as the Intent extra parkId, getCarParkingData asks the locked service for that space,
 * and doWebServiceCallback unpacks the reply into the screen's text views. The layout's lease
 * button is hidden, so nothing can be submitted from this screen.
 */
package com.yh.cws;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.yh.util.Utils;
import com.yh.util.WebServiceHelp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @项目名称：cws
 * @类名称：CarParkingLeasedDetailActivity
 * @类描述：我的车位租赁页面
 */
public class CarParkingLeasedDetailActivity extends BaseActivity implements WebServiceHelp.WebServiceCallback {

	Map<String, String> map = new HashMap<String, String>();

	String FindLockMethod = "findLokdedView";

	String tempNamespace = "http://service.hd.org/";
	WebServiceHelp wsh = new WebServiceHelp(this, "locked?wsdl", tempNamespace);

	String parkId = "";
	String tel = "";

	/** --------------- OnCreate -------------------- */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_else_person_lock);
		init();
	}

	private void init() {
		initTitle("编辑车位");
		initHead();
		initControls();
		// parkId must be read before getCarParkingData runs, because that method sends it as arg1.
		getDataFromIntent();
		getCarParkingData();
	}

	private void initTitle(String title) {
		tv = (TextView) findViewById(R.id.head_title);
		tv.setText(title);
	}

	private void initControls() {
		btn = (Button) findViewById(R.id.checkElse_leaseParking);
		btn.setVisibility(View.GONE);
	}

	/** --------------- 获得界面上传入的值 -------------------- */
	private void getDataFromIntent() {
		intent = getIntent();
		parkId = intent.getStringExtra("parkId");
	}

	/** --------------- 获取车位租赁数据 -------------------- */
	private void getCarParkingData() {
		map.put("arg0", "YOUR_ANDROID_KEY");
		map.put("arg1", parkId);
		// The request goes out as soon as the screen is created; the views keep their layout text
		// until the reply is handled.
		wsh.RequestWebService(FindLockMethod, map, true);
	}

	@Override
	public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
		if (!isSuccess)
			Toast.makeText(getApplicationContext(), "您的网络或服务器异常", Toast.LENGTH_SHORT).show();
		else
			try {
				JSONObject jsonObj = new JSONObject(Json);
				// Only replies to the lookup call are handled; a JSON parse failure at any level
				// is only logged, and the views keep whatever they showed before.
				if (FindLockMethod.equals(Method)) {
					String status = Utils.getJsonString(jsonObj, "STATUS");
					// An "ERROR" status shows ERRORCONTENT in a toast and leaves every detail view
					// unfilled.
					if (status.equals("ERROR")) {
						String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
						Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
					} else {
						// CONTENT holds a JSON string rather than an object, so it is parsed a
						// second time into its own object.
						JSONObject subJsonObj = new JSONObject(
								Utils.getJsonString(jsonObj, "CONTENT"));
						String countryName = Utils.getJsonString(subJsonObj, "countryName");
						String tel = Utils.getJsonString(subJsonObj, "tel");
						String remarks = Utils.getJsonString(subJsonObj, "remarks");
						String estate = Utils.getJsonString(subJsonObj, "address");
						String numCode = Utils.getJsonString(subJsonObj, "numCode");
						String lease_price = Utils.getJsonString(subJsonObj, "lease_price");
						Utils.getJsonString(subJsonObj, "creatTimeStr");
						String time_c = Utils.getJsonString(subJsonObj, "time_c");
						// time_c is nested once more: its inner object supplies both the displayed
						// duration and the start time shown below.
						JSONObject jsonObjTime_c = new JSONObject(time_c);
						String time_c2 = Utils.getJsonString(jsonObjTime_c, "time_c");
						String creatTime2 = Utils.getJsonString(jsonObjTime_c, "creatTime");

						tv = (TextView) findViewById(R.id.checkElse_parkingCode);
						tv.setText(numCode);

						tv = (TextView) findViewById(R.id.checkElse_city);
						tv.setText(countryName);

						tv = (TextView) findViewById(R.id.checkElse_estate);
						tv.setText(estate);

						tv = (TextView) findViewById(R.id.checkElse_contact);
						tv.setText(tel);

						tv = (TextView) findViewById(R.id.checkElse_remark);
						tv.setText(remarks);

						tv = (TextView) findViewById(R.id.checkElse_price);
						// The price is shown with a per-hour unit, so a lease_price of "5" is
						// displayed as "5元/小时".
						tv.setText(lease_price + "元/小时");

						tv = (TextView) findViewById(R.id.checkElse_startTime);
						tv.setText(creatTime2);

						tv = (TextView) findViewById(R.id.checkElse_time);
						tv.setText(time_c2);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
}
