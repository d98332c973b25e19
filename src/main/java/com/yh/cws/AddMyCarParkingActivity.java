/*
 * A form through which a space owner registers a parking lock with the server. The user picks a
 * city through request code 1 and can fill the connect code by scanning through request code 2.
 * Tapping settings validates the fields, starts a location fix and snapshots the summary list. The
 * addSelfLocked request is sent only from the location callback, after latitude and longitude have
 * been stored, so it carries that fix's coordinates. On a reply that is not an error, the form
 * opens CarParkingInfoActivity with the summary list and closes itself.
 */
package com.yh.cws;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.yh.util.Constant;
import com.yh.util.UserInfoHelp;
import com.yh.util.Utils;
import com.yh.util.WebServiceHelp;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMyCarParkingActivity extends BaseActivity implements
		WebServiceHelp.WebServiceCallback {
	private LocationClient mLocationClient;
	/**
	 * One map is reused for every submission, and each put of arg0 to arg10 replaces the value
	 * from the previous tap.
	 */
	Map<String, String> map = new HashMap<String, String>();
	String addMyCarParkingMethod = "addSelfLocked";
	String tempNamespace = "http://service.example/";
	/**
	 * This activity is passed as the callback target, and doWebServiceCallback checks the method
	 * name before acting on a reply.
	 */
	WebServiceHelp wsh = new WebServiceHelp(this, "locked?wsdl",
			tempNamespace);
	ArrayList<String> carParkingInfo = new ArrayList<String>();
	/**
	 * Only the settings tap fills the form values, through checkEmpty. cityId and cityName come
	 * only from the city picker result, while location_x holds the latitude and location_y the
	 * longitude set by the location listener.
	 */
	String location_x = "",location_y = "", cityId = "", connectCode = "", managementPwd = "", usingPwd = "",
			carParkingCode = "", estate = "", remarks = "", cityName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_my_car_parking);
		init();
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.addMyCarParking_chooseCity:
				Intent intentS = new Intent(getApplicationContext(),
						SelectCityActivity.class);
				startActivityForResult(intentS, 1);
				break;
			case R.id.addMyCarParking_scan:
				goScanActivity();
				break;
			case R.id.addMyCarParking_settings:
				// Nothing proceeds until validation passes. setNextData runs at once, but the send
				// waits for the location callback, so the summary list reflects the fields as they
				// were at this tap.
				if (checkEmpty()) {
					getLocation();
					setNextData();
				}
				break;
			}
		}
	};

	private void init() {
		initTitle("车位主添加车位");
		initHead();
		initControls();
	}

	private void initTitle(String title) {
		tv = (TextView) findViewById(R.id.head_title);
		tv.setText(title);
	}

	private void initControls() {
		btn = (Button) findViewById(R.id.addMyCarParking_settings);
		btn.setOnClickListener(listener);
		btn = (Button) findViewById(R.id.addMyCarParking_chooseCity);
		btn.setOnClickListener(listener);
		iv = (ImageView) findViewById(R.id.addMyCarParking_scan);
		iv.setOnClickListener(listener);
	}

	/**
	 * All six text fields are read into the fields first, and then the checks run in a fixed order
	 * that reports only the first failure. The management password is checked only for length, so
	 * "12345" fails while any six characters pass. Remarks may be empty. cityId is checked from
	 * the picker result rather than from a text field, so a form with every field typed but no
	 * city chosen still fails.
	 */
	private boolean checkEmpty() {
		et = (EditText) findViewById(R.id.addMyCarParking_connectCode);
		connectCode = et.getText().toString().trim();
		et = (EditText) findViewById(R.id.addMyCarParking_managementPwd);
		managementPwd = et.getText().toString().trim();
		et = (EditText) findViewById(R.id.addMyCarParking_usingPwd);
		usingPwd = et.getText().toString().trim();
		et = (EditText) findViewById(R.id.addMyCarParking_CarParkingCode);
		carParkingCode = et.getText().toString().trim();
		et = (EditText) findViewById(R.id.addMyCarParking_Estate);
		estate = et.getText().toString().trim();
		et = (EditText) findViewById(R.id.addMyCarParking_content);
		remarks = et.getText().toString().trim();
		if ("".equals(connectCode)) {
			Toast.makeText(getApplicationContext(), "请输入车位锁连接码",
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (managementPwd.length() != 6) {
			Toast.makeText(getApplicationContext(), "管理密码必须为6位数字",
					Toast.LENGTH_SHORT).show();
			return false;
		} else if ("".equals(usingPwd)) {
			Toast.makeText(getApplicationContext(), "请输入使用密码 ", Toast.LENGTH_SHORT)
					.show();
			return false;
		} else if ("".equals(carParkingCode)) {
			Toast.makeText(getApplicationContext(), "请输入车位编码",
					Toast.LENGTH_SHORT).show();
			return false;
		} else if ("".equals(cityId)) {
			Toast.makeText(getApplicationContext(), "请选择城市", Toast.LENGTH_SHORT)
					.show();
			return false;
		} else if ("".equals(estate)) {
			Toast.makeText(getApplicationContext(), "请输入物业", Toast.LENGTH_SHORT)
					.show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The service reads arguments by position: arg1 is the logged-in user name, arg2 to arg8 are
	 * the form values in validation order, arg9 is the latitude and arg10 is the longitude.
	 */
	private void addMyCarParking() {
		map.put("arg0", "ANDROID_KEY_PLACEHOLDER");
		map.put("arg1", UserInfoHelp.getUserNameS(this));
		map.put("arg2", connectCode);
		map.put("arg3", managementPwd);
		map.put("arg4", usingPwd);
		map.put("arg5", carParkingCode);
		map.put("arg6", cityId);
		map.put("arg7", estate);
		map.put("arg8", remarks);
		map.put("arg9", location_x);
		map.put("arg10", location_y);
		wsh.RequestWebService(addMyCarParkingMethod, map, true);
	}

	/**
	 * Appends in the order code, connect code, city name, estate, remarks. This list is what
	 * CarParkingInfoActivity receives. Every valid tap on settings replaces the five entries.
	 */
	private void setNextData() {
		carParkingInfo.clear();
		carParkingInfo.add(carParkingCode);
		carParkingInfo.add(connectCode);
		carParkingInfo.add(cityName);
		carParkingInfo.add(estate);
		carParkingInfo.add(remarks);

	}

	/**
	 * Request code 2 routes the scan result in onActivityResult to the connect code field.
	 */
	private void goScanActivity() {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, 2);
		overridePendingTransition(R.drawable.in_from_right,
				R.drawable.out_to_left);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A return with no result intent leaves all state unchanged. resultCode is never checked,
		// so any returned intent is applied.
		if (data != null) {
			switch (requestCode) {
			case 1:
				// The picker supplies both cityName, which is shown on the button and put into the
				// summary list, and cityId, which is sent as arg6 and required by checkEmpty.
				cityName = data.getStringExtra("cityName");
				cityId = data.getStringExtra("cityId");
				btn = (Button) findViewById(R.id.addMyCarParking_chooseCity);
				btn.setText(cityName);
				break;
			case 2:
				// The scanned value only overwrites the text field, and it becomes connectCode at
				// the next settings tap.
				String keyWord = data.getExtras().getString(Constant.UNIQUE_KEY);
				et = (EditText) findViewById(R.id.addMyCarParking_connectCode);
				et.setText(keyWord);
				break;
			}
		}
	}

	private void getLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		// 设置定位模式
		option.setCoorType("bd09ll");
		// 返回的定位结果是百度经纬度
		int span = 10000;
		// A 10000 ms span asks for repeated fixes, but the listener stops the client after the
		// first one. Each settings tap creates a new client and stops the one before it.
		option.setScanSpan(span);
		// 设置发起定位请求的间隔时间为10000ms
		option.setIsNeedAddress(true);
		// 返回的定位结果包含地址信息
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.setLocOption(option);
		MyLocationListener mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
		// The fix arrives later in MyLocationListener.onReceiveLocation, which is where the
		// request is actually sent.
		mLocationClient.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping here keeps a client that is still waiting for a fix from locating after the
		// screen is gone.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

	/**
	 * A failed call only shows a network toast. For addSelfLocked, a STATUS of ERROR shows
	 * ERRORCONTENT, and any other STATUS counts as success. A JSON parse error is only printed, so
	 * the user sees nothing.
	 */
	@Override
	public void doWebServiceCallback(String Method, String Json,
			boolean isSuccess) {
		if (!isSuccess) {
			Toast.makeText(getApplicationContext(), "您的网络或服务器异常",
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				JSONObject jsonObj = new JSONObject(Json);
				if (addMyCarParkingMethod.equals(Method)) {
					if (Utils.getJsonString(jsonObj, "STATUS").equals("ERROR")) {
						String errorContent = Utils.getJsonString(jsonObj,
								"ERRORCONTENT");
						Toast.makeText(getApplicationContext(), errorContent,
								Toast.LENGTH_SHORT).show();
					} else {
						String content = Utils.getJsonString(jsonObj, "CONTENT");
						Toast.makeText(getApplicationContext(), content,
								Toast.LENGTH_SHORT).show();
						intent = new Intent(getApplicationContext(),
								CarParkingInfoActivity.class);
						// carParkingInfo was filled at the settings tap that led to this send, so
						// it matches the values that were submitted.
						intent.putStringArrayListExtra("carParkingInfo",
								carParkingInfo);
						startActivity(intent);
						// Finishing removes the form from the back stack, so pressing back on the
						// info screen does not return here.
						finish();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 实现定位回调监听
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Receive Location

			location_x = String.valueOf(location.getLatitude());
			location_y = String.valueOf(location.getLongitude());

			// Sends only when the fix is valid; with type 62 the warning is shown and nothing is sent.
			mLocationClient.stop();

			// 62: 无法获取有效定位依据
			if (location.getLocType() == BDLocation.TypeCriteriaException) {
				Toast.makeText(getApplicationContext(),
						"无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机",
						Toast.LENGTH_SHORT).show();
			} else {
				// Every location type other than TypeCriteriaException reaches this send.
				addMyCarParking();
			}
		}

	}
}
