/*
 * Shows the details of one parking space, identified by the parkId extra, and lets the user call
 * its owner. init reads the extra and immediately sends findLocked. The CONTENT of the reply is
 * parsed as a nested JSON object whose fields fill the text views and set tel. The call dialog
 * dials whatever tel holds when it is confirmed.
 */
package com.yh.cws;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

public class CarParkingDetailActivity extends BaseActivity implements WebServiceHelp.WebServiceCallback{
	Map<String, String> map = new HashMap<String, String>();
	String FindLockMethod = "findLocked";
	String tempNamespace = "http://service.example/";
	WebServiceHelp wsh = new WebServiceHelp(this, "locked?wsdl",
			tempNamespace);
	/**
	 * tel starts empty and is replaced only by a successful findLocked reply, so a call confirmed
	 * before that reply uses "tel:" with no number.
	 */
	String parkId = "",tel = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_parking_detail);
        init();
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.carParkingDetail_call:
				new AlertDialog.Builder(CarParkingDetailActivity.this)
						.setTitle("提示")
						.setMessage("是否拨打该车位主电话\n【" + tel + "】")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("拨打",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// The CALL action dials directly rather than opening the
										// dialer, and it needs the CALL_PHONE permission.
										Intent phoneIntent = new Intent("android.intent.action.CALL",Uri.parse("tel:" + tel));
                                        startActivity(phoneIntent);
									}
								}).setNegativeButton("取消", null).show();
				break;
			}
		}
	};
	
	private void init(){
		initTitle("车位详情");
		initHead();
		initControls();
		// getDataFromIntent must run before getCarParkingData, which sends parkId as arg1. A
		// missing extra leaves parkId null.
		getDataFromIntent();
		getCarParkingData();
	}
	
	private void initTitle(String title) {
		tv = (TextView) findViewById(R.id.head_title);
		tv.setText(title);
	}

	private void initControls() {
		btn = (Button) findViewById(R.id.carParkingDetail_call);
		btn.setOnClickListener(listener);
	}
	
	private void getDataFromIntent() {
		intent = getIntent();
		parkId = intent.getStringExtra("parkId");
	}
	
	private void getCarParkingData (){
		 map.put("arg0", "ANDROID_KEY_PLACEHOLDER");
		 map.put("arg1", parkId);
		 wsh.RequestWebService(FindLockMethod, map, true);
	}

	@Override
	public void doWebServiceCallback(String Method, String Json,
			boolean isSuccess) {
		if (!isSuccess) {
			Toast.makeText(getApplicationContext(), "您的网络或服务器异常",
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				JSONObject jsonObj = new JSONObject(Json);
				if (FindLockMethod.equals(Method)) {
					// A STATUS of ERROR shows ERRORCONTENT and leaves the views as they were, and
					// any other STATUS is treated as success.
					if (Utils.getJsonString(jsonObj, "STATUS").equals("ERROR")) {
						String errorContent = Utils.getJsonString(jsonObj,
								"ERRORCONTENT");
						Toast.makeText(getApplicationContext(), errorContent,
								Toast.LENGTH_SHORT).show();
					} else {
						// CONTENT is itself a JSON string and is parsed a second time. If it is
						// not valid JSON, the JSONException skips every view update, and tel stays
						// as it was.
						JSONObject subJsonObj = new JSONObject(Utils.getJsonString (jsonObj, "CONTENT"));
						String countryName = Utils.getJsonString (subJsonObj, "countryName");
						tel = Utils.getJsonString (subJsonObj, "tel");
						String address = Utils.getJsonString (subJsonObj, "address");
						String lease_price = Utils.getJsonString (subJsonObj, "lease_price");
						String remarks = Utils.getJsonString (subJsonObj, "remarks");
						
						// countryName is split on single spaces into province, city and area. For
						// example, "P C A" fills all three views, "P C" leaves the area view
						// unchanged, and an empty value leaves all three unchanged.
						if (!"".equals(countryName)) {
							tv = (TextView) findViewById(R.id.carParkingDetail_province);
							tv.setText("省份：" + countryName.split(" ")[0]);
							if (countryName.split(" ").length > 1) {
								tv = (TextView) findViewById(R.id.carParkingDetail_city);
								tv.setText("城市："  + countryName.split(" ")[1]);
							}
							if (countryName.split(" ").length > 2) {
								tv = (TextView) findViewById(R.id.carParkingDetail_area);
								tv.setText("区域："  + countryName.split(" ")[2]);
							}
						}
						// These four views are set whether or not their values are empty, so an
						// empty field shows its label alone.
						tv = (TextView) findViewById(R.id.carParkingDetail_property);
						tv.setText("物业：" + address);
						tv = (TextView) findViewById(R.id.carParkingDetail_phoneNum);
						tv.setText(tel);
						tv = (TextView) findViewById(R.id.carParkingDetail_price);
						tv.setText("租赁价格：" + lease_price + "元/小时");
						tv = (TextView) findViewById(R.id.carParkingDetail_content);
						tv.setText("备注：" + remarks);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
}
