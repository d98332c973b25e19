/*
 * Lets the user narrow a parking-space search by province, city, area, property and keyword, then
 * sends it to a web service and lists the results. Each picker runs in its own activity under
 * request codes 1 to 4, and onActivityResult writes the picks into the shared
 * cityId/cityId1/cityId2/estate fields. A search press reads the keyword and starts a location
 * client. The request itself is sent from the location listener on its first fix, so the keyword
 * must be read before locating. doWebServiceCallback turns the returned JSON array into rows, and
 * a row tap opens the detail screen with that row's parkId.
 */
package com.yh.cws;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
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
 * 车位搜索
 */
public class SearchCarParkingActivity extends BaseActivity implements
		WebServiceHelp.WebServiceCallback {
	/**
	 * Rows of the latest search; searchCarParking replaces it with an empty list before each
	 * request, and doWebServiceCallback fills it and wraps it in a new adapter.
	 */
	List<Map<String, Object>> arrayList;
	CustomBaseAdapter cbAdapter;
	ListView listview;
	/**
	 * 传递到后台的map
	 */
	Map<String, String> map = new HashMap<String, String>();
	/**
	 * 用于搜索车位的方法名
	 */
	String searchCarParkingMethod = "seachLocked";
	/**
	 * Passed with the "locked?wsdl" endpoint to the WebServiceHelp instance below, whose callback
	 * is this activity.
	 */
	String tempNamespace = "http://service.hd.org/";
	/**
	 * 通用webservice类
	 */
	WebServiceHelp wsh = new WebServiceHelp(this, "locked?wsdl",
			tempNamespace);

	/**
	 * 城市id
	 */
	String cityId = "";
	/**
	 * 城市id1
	 */
	String cityId1 = "";
	/**
	 * 城市id2
	 */
	String cityId2 = "";
	/**
	 * 城市名
	 */
	String cityName = "";
	/**
	 * 物业 名称
	 */
	String estate = "";
	/**
	 * 搜索关键字
	 */
	String keyWords = "";
	/**
	 * 纬度
	 */
	String location_x = "";
	/**
	 * 经度
	 */
	String location_y = "";

	/**
	 * 声明百度地图定位
	 */
	private LocationClient mLocationClient;

	/**
	 * The layout must be set before init, because every init step looks views up with
	 * findViewById.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_car_parking);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		// 初始化标题栏
		initTitle("车位搜索");

		initHead();

		initControls();
	}

	private void initTitle(String titleName) {
		tv = (TextView) findViewById(R.id.head_title);
		tv.setText(titleName);
	}

	/**
	 * 初始化控件
	 */
	private void initControls() {
		// One Button field is reused for each lookup; all five buttons share one listener that
		// dispatches on the view id.
		btn = (Button) findViewById(R.id.searchCarParking_search);
		btn.setOnClickListener(listener);

		btn = (Button) findViewById(R.id.searchCarParking_province);
		btn.setOnClickListener(listener);

		btn = (Button) findViewById(R.id.searchCarParking_city);
		btn.setOnClickListener(listener);

		btn = (Button) findViewById(R.id.searchCarParking_area);
		btn.setOnClickListener(listener);

		btn = (Button) findViewById(R.id.searchCarParking_findEstate);
		btn.setOnClickListener(listener);

		listView = (ListView) findViewById(R.id.searchCarParking_listview);
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.searchCarParking_province:
				// 选择省份
				intent = new Intent(getApplicationContext(),
						SelectSingleCityActivity.class);
				// Province picker opens at level "1"; its request code 1 selects the matching
				// branch in onActivityResult.
				intent.putExtra("cityId", cityId);
				intent.putExtra("cityLevel", "1");
				startActivityForResult(intent, 1);
				break;

			case R.id.searchCarParking_city:
				// 选择城市
				intent = new Intent(getApplicationContext(),
						SelectSingleCityActivity.class);
				// City picker opens at level "2", seeded with the province id stored in cityId1.
				intent.putExtra("cityId", cityId1);
				intent.putExtra("cityLevel", "2");
				startActivityForResult(intent, 2);
				break;
			case R.id.searchCarParking_area:
				// 选择区域
				intent = new Intent(getApplicationContext(),
						SelectSingleCityActivity.class);
				// With no city picked yet (cityId2 empty), the area picker falls back to level 2
				// under the province; otherwise it opens at level 3 under the city.
				if ("".equals(cityId2)) {
					intent.putExtra("cityId", cityId1);
					intent.putExtra("cityLevel", "2");
				} else {
					intent.putExtra("cityId", cityId2);
					intent.putExtra("cityLevel", "3");
				}
				startActivityForResult(intent, 3);
				break;
			case R.id.searchCarParking_findEstate:
				// 物业名字
				intent = new Intent(getApplicationContext(),
						EstateListActivity.class);
				// cityId holds the region picked most recently at any level, so the property list
				// follows the narrowest pick.
				intent.putExtra("cityId", cityId);
				startActivityForResult(intent, 4);

				break;

			case R.id.searchCarParking_search:
				// 获取关键字编辑框里的值
				getEditData();
				// No request is sent here; searchCarParking runs only from the location listener
				// once a fix arrives.
				getLocation();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 获取编辑框中填写的值
	 */
	private void getEditData() {
		et = (EditText) findViewById(R.id.searchCarParking_keyWords);
		// Trimmed, and an empty box yields "", which is sent as arg4 unchanged.
		keyWords = et.getText().toString().trim();
	}

	/**
	 * 搜索车位
	 */
	private void searchCarParking() {
		// A fresh list per request, so the callback appends only this search's rows.
		arrayList = new ArrayList<>();
		map.put("arg0", "ANDROIDKEY_PLACEHOLDER");
		map.put("arg1", UserInfoHelp.getUserNameS(this));
		map.put("arg2", cityId);
		map.put("arg3", estate);
		map.put("arg4", keyWords);
		// arg5 is latitude and arg6 longitude, set by the location listener just before this call.
		map.put("arg5", location_x);
		map.put("arg6", location_y);
		wsh.RequestWebService(searchCarParkingMethod, map, true);
	}

	private void getLocation() {
		// 百度
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		int span = 10000;
		// The client would repeat a fix every 10 s, but the listener stops it after the first one,
		// so each press sends one search.
		option.setScanSpan(span);// 设置发起定位请求的间隔时间为10000ms
		option.setIsNeedAddress(true);

		// Every search press builds a new LocationClient and registers a new listener on it; the
		// client of an earlier press is stopped.
		if (mLocationClient != null) {
			// Stopping the earlier client keeps an unfinished locate from firing a second search.
			mLocationClient.stop();
		}
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.setLocOption(option);

		MyLocationListener mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);
		mLocationClient.start();
	}

	/**
	 * 设置监听
	 * 
	 */
	public class MyLocationListener implements BDLocationListener {
		/**
		 * Stores the fix, sends the search, then stops the client; the request is sent before the
		 * location type is checked, so the toast only adds a notice.
		 */
		@Override
		public void onReceiveLocation(final BDLocation location) {
			location_x = String.valueOf(location.getLatitude());
			location_y = String.valueOf(location.getLongitude());

			searchCarParking();
			mLocationClient.stop();
			if (location.getLocType() == BDLocation.TypeCriteriaException) {
				Toast.makeText(getApplicationContext(),
						"无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * resCode is not checked; any result carrying data is applied by request code.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		if (data != null) {
			System.out.println("返回 的cityId：" + cityId);
			switch (reqCode) {
			// Province picked: cityId and cityId1 take the province id and cityId2 is cleared, so
			// the area picker falls back to level 2; lower buttons and the estate are reset.
			case 1:
				// 选择省
				cityName = data.getStringExtra("cityName");
				cityId = data.getStringExtra("cityId");

				cityId1 = data.getStringExtra("cityId");

				cityId2 = "";

				btn = (Button) findViewById(R.id.searchCarParking_province);
				btn.setText(cityName);

				btn = (Button) findViewById(R.id.searchCarParking_city);
				btn.setText("选择城市");

				btn = (Button) findViewById(R.id.searchCarParking_area);
				btn.setText("选择区域");

				btn = (Button) findViewById(R.id.searchCarParking_findEstate);
				btn.setText("选择物业");
				estate = "";

				break;
			// If the province button still shows its prompt, the pick is treated as a province: it
			// is stored in cityId1 and shown on the province button. Otherwise it is a city:
			// stored in cityId2, with area and estate reset.
			case 2:
				cityName = data.getStringExtra("cityName");
				cityId = data.getStringExtra("cityId");

				btn = (Button) findViewById(R.id.searchCarParking_province);
				String provinceName = btn.getText().toString().trim();
				if ("选择省份".equals(provinceName)) {
					// 选择省
					cityId1 = data.getStringExtra("cityId");
					btn.setText(cityName);
				} else {
					// 选择城市
					cityId2 = data.getStringExtra("cityId");

					btn = (Button) findViewById(R.id.searchCarParking_city);
					btn.setText(cityName);

					btn = (Button) findViewById(R.id.searchCarParking_area);
					btn.setText("选择区域");

					btn = (Button) findViewById(R.id.searchCarParking_findEstate);
					btn.setText("选择物业");
					estate = "";
				}

				break;
			// Fills the first empty level. Example: with a province set and no city, the area
			// picker opened at level 2 returns a city, which goes to cityId2 and the city button.
			// Only with both set is the pick shown as an area, with the estate cleared.
			case 3:
				cityName = data.getStringExtra("cityName");
				cityId = data.getStringExtra("cityId");

				btn = (Button) findViewById(R.id.searchCarParking_province);
				String provinceName1 = btn.getText().toString().trim();
				if ("选择省份".equals(provinceName1)) {
					// 选择省
					cityId1 = data.getStringExtra("cityId");
					btn.setText(cityName);
				} else {
					btn = (Button) findViewById(R.id.searchCarParking_city);
					String cityName1 = btn.getText().toString().trim();
					if ("选择城市".equals(cityName1)) {
						// 选择城市
						cityId2 = data.getStringExtra("cityId");
						btn.setText(cityName);
					} else {
						// 选择区域
						btn = (Button) findViewById(R.id.searchCarParking_area);
						btn.setText(cityName);

						btn = (Button) findViewById(R.id.searchCarParking_findEstate);
						btn.setText("选择物业");
						estate = "";
					}
				}
				break;
			case 4:
				// 获取物业名字
				estate = data.getStringExtra("estateName");
				btn = (Button) findViewById(R.id.searchCarParking_findEstate);
				btn.setText(estate);
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops any client still locating so no search is sent after the screen is gone.
		super.onDestroy();
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

	/**
	 * 回调
	 */
	@Override
	public void doWebServiceCallback(String Method, String Json,
			boolean isSuccess) {

		// On failure the list on screen is left unchanged.
		if (!isSuccess) {
			Toast.makeText(getApplicationContext(), "您的网络或服务器异常",
					Toast.LENGTH_SHORT).show();
		} else {
			// 搜索车位
			try {
				if (searchCarParkingMethod.equals(Method)) {
					ll = (LinearLayout) findViewById(R.id.searchCarParking_listviewTitle);
					// The header row is shown even when the array is empty.
					ll.setVisibility(View.VISIBLE);
					JSONArray JsonArr = new JSONArray(Json);

					for (int i = 0; i < JsonArr.length(); i++) {
						JSONObject JsonObj = (JSONObject) JsonArr.get(i);
						HashMap<String, Object> tempHashMap = new HashMap<>();
						String countryName = Utils.getJsonString(JsonObj,
								"countryName");
						String address = Utils.getJsonString(JsonObj, "address");
						String distanceName = Utils.getJsonString(JsonObj,
								"distanceName");
						String lease_price = Utils.getJsonString(JsonObj,
								"lease_price");
						String parkId = Utils.getJsonString(JsonObj, "id");

						// Keys come from mapTitle, whose order matches viewId. A lease_price of
						// "5" is shown as "5元/小时"; parkId stays in the row for taps but has no
						// view.
						tempHashMap.put(mapTitle[0], countryName);
						tempHashMap.put(mapTitle[1], address);
						tempHashMap.put(mapTitle[2], distanceName);
						tempHashMap.put(mapTitle[3], lease_price + "元/小时");
						tempHashMap.put("parkId", parkId);

						arrayList.add(tempHashMap);
					}
					// A new adapter is built for each response.
					cbAdapter = new CustomBaseAdapter(R.layout.item_search_parking,viewId, mapTitle, arrayList, this);
					listView.setAdapter(cbAdapter);
					listView.setOnItemClickListener(onItemClickListener);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON parse error shows the same toast as a network failure.
				Toast.makeText(getApplicationContext(), "您的网络或服务器异常",
						Toast.LENGTH_SHORT).show();
			}
		}
	
	}
	
	

	/**
	 * Row keys in the adapter: the value under mapTitle[i] goes into the view viewId[i], so both
	 * arrays must stay in the same order.
	 */
	String[] mapTitle = new String[]{"area","estate","distance","price"};
	/**
	 * View 的id
	 */
	int[] viewId = new int[]{R.id.item_searchParking_area,
			R.id.item_searchParking_estate,R.id.item_searchParking_distance,
			R.id.item_searchParking_price};
	/**
	 * listview 监听（点击一条列表项触发该方法）
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The row is read from the adapter that shows it; arrayList is already replaced by the
			// next search while its request is under way or after it failed.
			String parkId = ((Map<String, Object>) parent.getItemAtPosition(position)).get("parkId").toString();
			// The detail screen is given only the parkId.
			intent = new Intent();
			intent.setClass(SearchCarParkingActivity.this,
					CarParkingDetailActivity.class);
			intent.putExtra("parkId", parkId);
			startActivity(intent);
		}
	};
}
