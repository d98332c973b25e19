/*
 * Shows a three-level region picker built from a GBK-encoded raw JSON resource whose "list" holds
 * provinces, each with "cities", each with optional "areas". All entries are "name|id" strings.
 * Picking a province fills the second list. Picking a city either returns at once when it has no
 * areas or fills the third list, and picking an area returns. The result, with code 1, carries
 * cityName as the space-joined names picked and cityId as the id of the last level picked. The
 * province listener stores the province object in JsonObj2, which the city listener reads, so the
 * levels must be picked in order.
 */
package com.yh.cws;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.yh.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCityActivity extends Activity {
	private SimpleAdapter adapter;
	private SimpleAdapter adapter2;
	private SimpleAdapter adapter3;
	ArrayList<HashMap<String, Object>> arrayList1;
	ArrayList<HashMap<String, Object>> arrayList2;
	ArrayList<HashMap<String, Object>> arrayList3;
	/**
	 * Each holds the JSON object picked at its level; JsonObj2 must be set by the province tap
	 * before a city tap reads its "cities".
	 */
	JSONObject JsonObj1;
	JSONObject JsonObj2;
	JSONObject JsonObj3;
	Button btn;
	ListView listView;
	// cityId为最后选择的城市的id
	String cityId;
	// cityName为最后选择的城市的名字
	String cityName;
	// selectP 为第一次选择的省名 selectC为第二次选择的城名
	String selectP, selectC;
	/**
	 * Display name built up level by level, for example "P", then "P C", then "P C A".
	 */
	String selectName;
	/**
	 * The whole resource text, kept because each province tap parses it again.
	 */
	String json;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_activity_city);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		// readStream returns "" on any read error; parsing that throws a JSONException, which
		// parseJsonMulti catches, leaving the province list empty.
		json = readStream(getResources().openRawResource(R.raw.area));
		parseJsonMulti(json);
	}

	/**
	 * 解析省
	 * 
	 * @param json
	 */
	private void parseJsonMulti(String json) {
		try {
			// 建立省的内容
			JSONArray JsonObjArr1 = new JSONObject(json).getJSONArray("list");
			arrayList1 = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < JsonObjArr1.length(); i++) {

				JsonObj1 = JsonObjArr1.optJSONObject(i);
				HashMap<String, Object> tempHashMap = new HashMap<String, Object>();

				// Example: a "state" of "A|10" gives name "A" and id "10"; only JSONException is
				// caught, so an entry without '|' is not handled here.
				String tempStr = Utils.getJsonString(JsonObj1, "state");
				String name1 = tempStr.split("\\|")[0];
				String cityId1 = tempStr.split("\\|")[1];

				tempHashMap.put("name", name1);
				tempHashMap.put("cityId", cityId1);
				arrayList1.add(tempHashMap);
			}
			listView = (ListView) findViewById(R.id.selectCity_listView1);
			adapter = new SimpleAdapter(this, arrayList1,
					R.layout.item_selectcity, new String[] { "name" },
					new int[] { R.id.item_selectCity_RegionName });
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(ItemClickListener);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取原始文件数据（GBK编码）
	 * 
	 * @param is
	 *            数据源
	 * @return String 输出字符串，读取失败时为空串
	 */
	private String readStream(InputStream is) {
		String result = "";
		try {
			// Sizes the buffer from available() and reads it in one call, then decodes the bytes
			// as GBK.
			byte[] buf = new byte[is.available()];
			is.read(buf);
			result = new String(buf, "GBK");
			is.close();
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	private AdapterView.OnItemClickListener ItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Resetting selectName here drops any city or area from an earlier province.
			selectP = arrayList1.get(position).get("name").toString();
			selectName = arrayList1.get(position).get("name").toString();

			// Hides the area list left over from a previous province.
			listView = (ListView) findViewById(R.id.selectCity_listView3);
			listView.setVisibility(View.GONE);
			try {
				listView = (ListView) findViewById(R.id.selectCity_listView2);
				listView.setVisibility(View.VISIBLE);
				arrayList2 = new ArrayList<HashMap<String, Object>>();

				// The JSON is parsed again and indexed by the tapped position; this works because
				// arrayList1 was built in the same order as "list".
				JSONObject JsonObj = new JSONObject(json);
				JSONArray JsonObjArr1 = JsonObj.getJSONArray("list");
				JsonObj2 = JsonObjArr1.optJSONObject(position);
				JSONArray JsonObjArr2 = JsonObj2.getJSONArray("cities");
				for (int j = 0; j < JsonObjArr2.length(); j++) {
					JSONObject temp = JsonObjArr2.optJSONObject(j);
					HashMap<String, Object> tempHashMap = new HashMap<String, Object>();

					String tempCity = Utils.getJsonString(temp, "city");
					String name2 = tempCity.split("\\|")[0];
					String cityId2 = tempCity.split("\\|")[1];

					tempHashMap.put("name", name2);
					tempHashMap.put("cityId", cityId2);
					arrayList2.add(tempHashMap);
				}
				adapter2 = new SimpleAdapter(SelectCityActivity.this,
						arrayList2, R.layout.item_selectcity,
						new String[] { "name" },
						new int[] { R.id.item_selectCity_RegionName });
				listView.setAdapter(adapter2);
				listView.setOnItemClickListener(ItemClickListener2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};
	private AdapterView.OnItemClickListener ItemClickListener2 = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// cityId takes the city's id now, so it is the result if the city has no areas.
			selectC = arrayList2.get(position).get("name").toString();
			cityId = arrayList2.get(position).get("cityId").toString();

			// Rebuilt from selectP, so tapping several cities in turn does not pile up names.
			selectName = selectP + " " + selectC;

			try {
				arrayList3 = new ArrayList<HashMap<String, Object>>();
				JSONArray JsonObjArr2 = JsonObj2.getJSONArray("cities");
				JsonObj3 = JsonObjArr2.optJSONObject(position);

				// 没有区域的城市即为最后一级，与区域为空的城市一样处理
				JSONArray JsonObjArr3 = JsonObj3.has("areas") ? JsonObj3.getJSONArray("areas") : new JSONArray();
				for (int j = 0; j < JsonObjArr3.length(); j++) {
					// Areas are plain "name|id" strings rather than objects, so they are read with
					// opt and toString.
					Object temp = JsonObjArr3.opt(j);
					HashMap<String, Object> tempHashMap = new HashMap<String, Object>();

					String name3 = temp.toString().split("\\|")[0];
					String cityId3 = temp.toString().split("\\|")[1];

					tempHashMap.put("name", name3);
					tempHashMap.put("cityId", cityId3);

					arrayList3.add(tempHashMap);
				}

				// 如果是最后一级了，则不显示最后一级listview
				if (JsonObjArr3.length() == 0) {
					listView = (ListView) findViewById(R.id.selectCity_listView3);
					listView.setVisibility(View.GONE);
					Intent intent = new Intent(SelectCityActivity.this,
							AddMyCarParkingActivity.class);
					intent.putExtra("cityName", selectName);
					intent.putExtra("cityId", cityId);

					// Result code 1 carries the name and id; the target class in the intent only
					// matters as data for the caller.
					setResult(1, intent);
					finish();
				} else {
					listView = (ListView) findViewById(R.id.selectCity_listView3);
					listView.setVisibility(View.VISIBLE);
					adapter3 = new SimpleAdapter(SelectCityActivity.this,
							arrayList3, R.layout.item_selectcity,
							new String[] { "name" },
							new int[] { R.id.item_selectCity_RegionName });
					listView.setAdapter(adapter3);
					listView.setOnItemClickListener(ItemClickListener3);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private AdapterView.OnItemClickListener ItemClickListener3 = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			System.out.println(arrayList3.get(position).get("name"));
			// Appends the area so the name reads "province city area"; cityId becomes the area's
			// id.
			selectName += " "
					+ arrayList3.get(position).get("name").toString();
			cityId = arrayList3.get(position).get("cityId").toString();
			Intent intent = new Intent(SelectCityActivity.this,
					AddMyCarParkingActivity.class);
			intent.putExtra("cityName", selectName);
			intent.putExtra("cityId", cityId);
			setResult(1, intent);
			finish();

		}
	};
}
