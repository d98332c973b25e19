/*
 * Lets the user pick a property from a list fetched for a city and hands the choice back to the
 * caller. init reads the cityId extra and sends findWYList with it. doWebServiceCallback turns
 * each element of the returned JSON array into a list row. Tapping a row finishes with result code
 * 1 and the row text under "estateName".
 */
package com.yh.cws;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.yh.util.WebServiceHelp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class EstateListActivity extends BaseActivity implements
		WebServiceHelp.WebServiceCallback {

	Map<String, String> map = new HashMap<String, String>();
	String findEstateMethod = "findWYList";
	String tempNamespace = "http://service.example/";
	WebServiceHelp wsh = new WebServiceHelp(this, "locked?wsdl", tempNamespace);
	private SimpleAdapter adapter;
	List<Map<String, Object>> arrayList;
	
	String cityId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_activity_city);
		init();
	}

	private void init() {
		tv = (TextView) findViewById(R.id.selectCity_title);
		tv.setText("选择物业");
		initIntentData();
		findEstate();
	}

	private void initIntentData() {
		intent = getIntent();
		cityId = intent.getStringExtra("cityId");
	}

	private void findEstate() {
		// A fresh list is made before each request, so the callback appends only this response's
		// rows.
		arrayList = new ArrayList<Map<String,Object>>();
		map.put("arg0", "YOUR_INTERFACE_KEY");
		map.put("arg1", cityId);
		wsh.RequestWebService(findEstateMethod, map, true);
	}

	@Override
	public void doWebServiceCallback(String Method, String Json,
			boolean isSuccess) {
		// isSuccess is not consulted; whatever text arrives is parsed, and text that is not a JSON
		// array ends in the error toast with no list shown.
		JSONArray jsonArr;
		try {
			jsonArr = new JSONArray(Json);
			System.out.println(jsonArr.length());
			for (int i = 0; i < jsonArr.length(); i++) {
				// Each element has its own try, so a failure drops only that row and the rest of
				// the list is kept.
				try {
					Object jsonObj = jsonArr.opt(i);
					HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
					// Each element is shown in its toString form: a string element shows as its
					// text, an object as its JSON.
					String name = jsonObj.toString();
					tempHashMap.put("name", name);
					arrayList.add(tempHashMap);
				} catch (Exception e) {

				}
			}
			listView = (ListView) findViewById(R.id.selectCity_listView1);
			adapter = new SimpleAdapter(this, arrayList,
					R.layout.item_selectcity, new String[] { "name", },
					new int[] { R.id.item_selectCity_RegionName });
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(ItemClickListener);
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "您的网络或服务器异常", Toast.LENGTH_SHORT).show();
		}
	}

	private AdapterView.OnItemClickListener ItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(android.widget.AdapterView<?> parent,
				View view, int position, long id) {
			// position indexes arrayList directly because the adapter shows the rows in the same
			// order.
			String estateName = arrayList.get(position).get("name").toString();
			Intent intent = new Intent(EstateListActivity.this,
					SearchCarParkingActivity.class);
			intent.putExtra("estateName", estateName);
			setResult(1, intent);
			finish();
		}
	};
}
