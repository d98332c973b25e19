/*
 * Shows a list of locks passed in as a JSON array string and returns the chosen one to the caller.
 * init reads the estateListJson extra, and parseJsonMulti turns each array object into a map of
 * twelve fields plus a display "name". The list shows only that name. Tapping a row copies the
 * twelve fields into result extras under the same keys, sets result code 1 and finishes.
 */
package com.yh.cws;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.yh.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexEstateListActivity extends BaseActivity {

	/**
	 * Set from the intent before parsing; parseJsonMulti reads only this string.
	 */
	String estateListJson;
	ArrayList<HashMap<String, Object>> arrayList;
	private SimpleAdapter adapter;
	ListView listView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_estate_list);
		init();
	}
	
	private void init(){
		initIntentData();
		parseJsonMulti(estateListJson);
	}
	
	private void initIntentData(){
		intent = getIntent();
		estateListJson = intent.getStringExtra("estateListJson");
	}
	
	private void parseJsonMulti(String jsonStr) {		
		try {
			JSONArray jsonObjArr = new JSONArray(jsonStr);
			arrayList = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < jsonObjArr.length(); i++) {
				JSONObject subJsonObj = jsonObjArr.optJSONObject(i);
				HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
				// Several map keys differ from the JSON keys: address is kept as selectEstate,
				// numCode as lockCode, makepsd as makePwd, adminpsd as adminPwd and num as
				// connectCode.
				String selectEstate = Utils.getJsonString(subJsonObj, "address");
				String lockCode = Utils.getJsonString(subJsonObj, "numCode");
				String makePwd = Utils.getJsonString(subJsonObj, "makepsd");
				String adminPwd = Utils.getJsonString(subJsonObj, "adminpsd");
				String connectCode = Utils.getJsonString(subJsonObj, "num");
				String leaseType = Utils.getJsonString(subJsonObj, "leaseType");
				String lease_username = Utils.getJsonString(subJsonObj, "lease_username");
				String parkId = Utils.getJsonString(subJsonObj, "parkId");
				String username = Utils.getJsonString(subJsonObj, "username");
				String isGG_path = Utils.getJsonString(subJsonObj, "isGG_path");
				String isGG_url = Utils.getJsonString(subJsonObj, "isGG_url");
				String endTime = Utils.getJsonString(subJsonObj, "endTime");
				// The row label joins address and lock code, so address "A" and numCode "12" give
				// "A + 12".
				tempHashMap.put("name", selectEstate+" + "+lockCode);
				tempHashMap.put("lockCode", lockCode);
				tempHashMap.put("selectEstate", selectEstate);
				tempHashMap.put("makePwd", makePwd);
				tempHashMap.put("adminPwd", adminPwd);
				tempHashMap.put("connectCode", connectCode);
				tempHashMap.put("leaseType", leaseType);
				tempHashMap.put("lease_username", lease_username);
				tempHashMap.put("parkId", parkId);
				tempHashMap.put("username", username);
				tempHashMap.put("isGG_path", isGG_path);
				tempHashMap.put("isGG_url", isGG_url);
				tempHashMap.put("endTime", endTime);
				arrayList.add(tempHashMap);				
			}
			listView = (ListView) findViewById(R.id.selectEstate_listView);
			adapter = new SimpleAdapter(this, arrayList, R.layout.item_select_estate, new String[] { "name",}, new int[] { R.id.item_selectEstate_name});
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(ItemClickListener);
		} catch (JSONException e) {
			// On a parse failure only the stack trace is printed; the list gets no adapter and the
			// screen stays empty.
			e.printStackTrace();
		}
	}
	
	private AdapterView.OnItemClickListener ItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(android.widget.AdapterView<?> parent,View view, int position, long id) {
			// position indexes arrayList in the adapter's order, and each key read here must have
			// been put by parseJsonMulti, since a missing key gives null and toString would throw.
			String lockCode = arrayList.get(position).get("lockCode").toString();
			String selectEstate = arrayList.get(position).get("selectEstate").toString();
			String makePwd = arrayList.get(position).get("makePwd").toString();
			String adminPwd = arrayList.get(position).get("adminPwd").toString();
			String connectCode = arrayList.get(position).get("connectCode").toString();
			String leaseType = arrayList.get(position).get("leaseType").toString();
			String lease_username = arrayList.get(position).get("lease_username").toString();
			String parkId = arrayList.get(position).get("parkId").toString();
			String username = arrayList.get(position).get("username").toString();
			String isGG_path = arrayList.get(position).get("isGG_path").toString();
			String isGG_url = arrayList.get(position).get("isGG_url").toString();
			String endTime = arrayList.get(position).get("endTime").toString();

			// The intent only carries the result extras for setResult, and the display name is not
			// forwarded.
			Intent intent = new Intent(IndexEstateListActivity.this,IndexActivity.class);
			intent.putExtra("lockCode", lockCode);
			intent.putExtra("selectEstate", selectEstate);
			intent.putExtra("adminPwd", adminPwd);
			intent.putExtra("makePwd", makePwd);
			intent.putExtra("connectCode", connectCode);
			intent.putExtra("leaseType", leaseType);
			intent.putExtra("lease_username", lease_username);
			intent.putExtra("parkId", parkId);
			intent.putExtra("username", username);
			intent.putExtra("isGG_path", isGG_path);
			intent.putExtra("isGG_url", isGG_url);
			intent.putExtra("endTime", endTime);
			setResult(1, intent);
			finish();
		}
	};
}
