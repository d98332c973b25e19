/*
 * Lists the signed-in user's parking spaces and sends each one to either an edit screen or a
 * lease-detail screen. Every onResume sends lockedList through wsh. doWebServiceCallback then
 * turns the JSON array reply into row maps, builds a fresh CustomBaseAdapter and attaches the item
 * click handler. Each row map also keeps parkId and leaseType, so the click handler can pick the
 * next screen. The add icon opens AddCarParkingsActivity, and the back arrow returns result code
 * 2.
 */
package com.yh.cws;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.yh.util.CustomBaseAdapter;
import com.yh.util.UserInfoHelp;
import com.yh.util.Utils;
import com.yh.util.WebServiceHelp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @项目名称：cws
 * @类名称：CarParkingManagementActivity
 * @类描述：车位管理
 */
public class CarParkingManagementActivity extends BaseActivity implements WebServiceHelp.WebServiceCallback {

	ListView listView;

	Map<String, String> map = new HashMap<String, String>();

	String getLockListMethod = "lockedList";

	String tempNamespace = "http://service.hd.org/";
	WebServiceHelp wsh = new WebServiceHelp(this, "locked?wsdl", tempNamespace);

	CustomBaseAdapter cbAdapter;
	/**
	 * Keys bound in order to the views in viewId: title goes to the name text, and llbackgroung to
	 * the row background resource.
	 */
	String[] mapTitle = { "title", "llbackgroung" };
	int[] viewId = {
			R.id.itemCarParkingManagement_name, R.id.itemCarParkingManagement_ll_bg, };
	/**
	 * Replaced with a new empty list at the start of each load and filled row by row when the
	 * reply arrives.
	 */
	List<Map<String, Object>> arrayList;

	/** --------------- OnCreate -------------------- */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_parking_management);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		/** --------------- 在onResume方法中获取服务器上的数据 -------------------- */
		getWebServiceData();
	}

	private void init() {
		initTitle("车位管理");
		initHead();
		initControls();
	}

	private View.OnClickListener listener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.head_back:
				Intent intent = new Intent(CarParkingManagementActivity.this, IndexActivity.class);
				// Result code 2 goes to whichever activity started this one; the intent only
				// travels back as result data and does not open IndexActivity.
				setResult(2, intent);
				finish();

				break;
			default:
				break;
			}
		}
	};

	private void initTitle(String title) {
		tv = (TextView) findViewById(R.id.head_title);
		tv.setText(title);
		listView = (ListView) findViewById(R.id.carParkingManagement_listview);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.head_add:
				intent = new Intent(getApplicationContext(), AddCarParkingsActivity.class);
				startActivity(intent);
				break;

			default:
				break;
			}
		}
	};

	private void initControls() {
		iv = (ImageView) findViewById(R.id.head_add);
		iv.setVisibility(View.VISIBLE);
		iv.setOnClickListener(listener);

		btn = (Button) findViewById(R.id.userLogin_btn_login);

		ImageView iv = (ImageView) findViewById(R.id.head_back);
		iv.setOnClickListener(listener2);
	}

	/** --------------- 获取网络上的车位数据 -------------------- */
	private void getWebServiceData() {
		// A new list is created rather than clearing the old one, so the adapter still on screen
		// keeps its rows until the reply arrives.
		arrayList = new ArrayList<Map<String, Object>>();
		map.put("arg0", "YOUR_ANDROID_KEY");
		map.put("arg1", UserInfoHelp.getUserNameS(this));
		wsh.RequestWebService(getLockListMethod, map, true);
	}

	@Override
	public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
		if (!isSuccess)
			Toast.makeText(getApplicationContext(), "您的网络或服务器异常", Toast.LENGTH_SHORT).show();
		else
			try {
				// The raw reply is handed to UserInfoHelp before it is parsed here.
				UserInfoHelp.RefreshLocked(Json, this);
				// This reply is a top-level JSON array, not the STATUS object the other lock calls
				// return; a parse failure is only logged and leaves the previous adapter in place.
				JSONArray jsonArr = new JSONArray(Json);
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = (JSONObject) jsonArr.get(i);
					/** --------------- 此处赋上需要存储在列表中的键值对 -------------------- */
					HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
					String address = Utils.getJsonString(jsonObj, "address");
					String numCode = Utils.getJsonString(jsonObj, "numCode");
					String parkId = Utils.getJsonString(jsonObj, "parkId");
					String creatTime = Utils.getJsonString(jsonObj, "creatTime");
					String lease_username = Utils.getJsonString(jsonObj, "lease_username");
					String leaseType = Utils.getJsonString(jsonObj, "leaseType");
					String username = Utils.getJsonString(jsonObj, "username");
					String num = Utils.getJsonString(jsonObj, "num");
					String adminpsd = Utils.getJsonString(jsonObj, "adminpsd");
					String endTime = Utils.getJsonString(jsonObj, "endTime");

					// Row text joins the two fields with a plus sign, so address "A" and numCode
					// "7" display as "A+7".
					tempHashMap.put(mapTitle[0], address + "+" + numCode);
					tempHashMap.put("parkId", parkId);
					tempHashMap.put("leaseType", leaseType);
					tempHashMap.put("creatTime", creatTime);
					tempHashMap.put("lease_username", lease_username);
					tempHashMap.put("username", username);
					tempHashMap.put("num", num);
					tempHashMap.put("adminpsd", adminpsd);
					tempHashMap.put("endTime", endTime);
					// leaseType "0" gets the blue background and any other value gets the green
					// one; the click handler splits rows on the same test.
					if (leaseType.equals("0"))
						tempHashMap.put(mapTitle[1], R.drawable.bg_btn_blue);
					else
						tempHashMap.put(mapTitle[1], R.drawable.bg_btn_green);

					arrayList.add(tempHashMap);
				}

				// A new adapter is built for each reply, so rows never pile up across reloads, and
				// an empty array gives an empty list.
				cbAdapter = new CustomBaseAdapter(R.layout.item_car_parking_management,
						viewId, mapTitle, arrayList, this);
				listView.setAdapter(cbAdapter);
				listView.setOnItemClickListener(onItemClickListener);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id) {

			// The row is read from the adapter that shows it; arrayList is already replaced while a
			// reload is under way or after it failed.
			Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
			String parkId = map.get("parkId").toString();
			String leaseType = map.get("leaseType").toString();
			intent = new Intent();
			// Both branches pass the same parkId extra; only the target screen differs, edit for
			// "0" and lease detail for anything else.
			if (leaseType.equals("0")) {
				intent.setClass(CarParkingManagementActivity.this, EditCarParkingActivity.class);
				intent.putExtra("parkId", parkId);
				startActivity(intent);
			} else {
				intent.setClass(CarParkingManagementActivity.this,
						CarParkingLeasedDetailActivity.class);
				intent.putExtra("parkId", parkId);
				startActivity(intent);
			}
		}
	};
}
