/*
 * Shows a one-level region picker built from the bundled area resource and hands the tapped entry
 * back to the caller. getLocalData reads the caller's cityId and cityLevel extras and decodes the
 * raw JSON as GBK text. parseJsonMulti then fills arrayList with provinces, a province's cities or
 * a city's areas, depending on those extras, and binds it to the list view. The click listener
 * indexes that same arrayList, so it must be the list the adapter shows.
 */
package com.yh.cws;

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

//选择单个城市
public class SelectSingleCityActivity extends BaseActivity {
	
	ListView listView;
	SimpleAdapter adapter;
	String selectName;
	String selectP;
	String selectC;
	String cityId;
	String cityName;
	String json;
	String cityLevel = "";
	Button btn;
	
	/**
	 * Rows of the list: each map holds "name", which the adapter displays, and "cityId", which is
	 * returned on click. A deeper level replaces this list with a new one while parsing.
	 */
	ArrayList<HashMap<String, Object>> arrayList;   
	
	/**
	 * Returns the tapped row's name and id as extras with result code 1, then closes. setResult
	 * only hands the intent's extras back to the starting activity and does not open the class
	 * named in the intent.
	 */
	private AdapterView.OnItemClickListener ItemClickListener=new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
			selectName =  arrayList.get(position).get("name").toString();
			cityId = arrayList.get(position).get("cityId").toString();
			intent = new Intent(SelectSingleCityActivity.this, AddMyCarParkingActivity.class);
			intent.putExtra("cityName", selectName);
			intent.putExtra("cityId", cityId);
			setResult(1, intent);   
			finish();
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_activity_city);
        init();
    }
	
	private void init(){
		getLocalData();
		parseJsonMulti(json);
	}
	
	private void getLocalData(){
		// cityId is null when the extra is absent. With cityLevel "2" a province whose id matches
		// cityId has its cities listed, and with "3" the city whose id matches has its areas
		// listed.
		intent = getIntent();
		cityId = intent.getStringExtra("cityId");
		cityLevel = intent.getStringExtra("cityLevel");
		
		InputStream inputStream=getResources().openRawResource(R.raw.area);   
		json = readStream(inputStream);
		System.out.println("传入 的cityId：" + cityId); 
	}
	
	/**
	 * Each entry string has the form name|id and is split on a literal bar, escaped because split
	 * takes a regex. For example, a state value of A|12 gives the row name A and the id 12.
	 */
	private void parseJsonMulti(String jsonStr){
		 try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			JSONArray jsonObjArr1 = jsonObj.getJSONArray("list");
			
			arrayList = new ArrayList<HashMap<String, Object>> ();
			String[] from = new String[]{"name"};
			
			for(int i = 0; i < jsonObjArr1.length(); i++){
				JSONObject JsonObj1 = jsonObjArr1.optJSONObject(i);
				HashMap<String,Object> tempHashMap = new HashMap<String,Object>(); 
				
				String tempStr = Utils.getJsonString(JsonObj1, "state");
				String name1 = tempStr.split("\\|")[0];
				String cityId1 = tempStr.split("\\|")[1];
				
				tempHashMap.put("name", name1);
				tempHashMap.put("cityId", cityId1);
				// The province row is added before the level check, so when no deeper level is
				// chosen the full province list is what gets shown.
				arrayList.add(tempHashMap);
				if (!"".equals(cityId)) {
					// && binds tighter than ||, so this reads as (level 2 and this province's id
					// matches) or level 3. At level 3 every province's cities are scanned for the
					// city id.
					if ("2".equals(cityLevel) && cityId1.equals(cityId)||"3".equals(cityLevel)) {
						arrayList = new ArrayList<HashMap<String, Object>>();
						JSONArray jsonObjArr2 = JsonObj1.getJSONArray("cities");
						for(int j = 0; j < jsonObjArr2.length(); j++){
							JSONObject jsonObj2 = jsonObjArr2.optJSONObject(j);
							HashMap<String,Object> tempHashMap2 = new HashMap<String,Object>(); 
							
							String tempCity = Utils.getJsonString(jsonObj2, "city");
							
							String name2 = tempCity.split("\\|")[0];
							String cityId2 = tempCity.split("\\|")[1];
							
							tempHashMap2.put("name", name2);
							tempHashMap2.put("cityId", cityId2);
							
							
							arrayList.add(tempHashMap2);
							// When the matching city is found, its areas replace the list and the
							// method returns, so later provinces are never read.
							if (cityId2.equals(cityId)&&"3".equals(cityLevel)) {
								arrayList = new ArrayList<HashMap<String, Object>>();
								JSONArray jsonObjArr3 = jsonObj2.getJSONArray("areas");
								for(int k = 0; k < jsonObjArr3.length(); k++){
									// Area entries are bare name|id strings rather than objects,
									// which is why opt and toString are used instead of
									// optJSONObject.
									Object jsonObj3 = jsonObjArr3.opt(k);
									HashMap<String,Object> tempHashMap3 = new HashMap<String,Object>(); 
									
									String name3 = jsonObj3.toString().split("\\|")[0];
									String cityId3 = jsonObj3.toString().split("\\|")[1];
									
									tempHashMap3.put("name", name3);
									tempHashMap3.put("cityId", cityId3);
									arrayList.add(tempHashMap3);
								}
								
								listView=(ListView)findViewById(R.id.selectCity_listView1);   
				    	        adapter = new SimpleAdapter(this, arrayList, R.layout.item_selectcity, from, new int[]{R.id.item_selectCity_RegionName});  
				    	        listView.setAdapter(adapter);
				    	        listView.setOnItemClickListener(ItemClickListener);  
								return;
							}
							
						}
						// At level 2 the matched province's cities are shown and the scan stops
						// here.
						if ("2".equals(cityLevel)) {
							listView=(ListView)findViewById(R.id.selectCity_listView1);   
			    	        adapter = new SimpleAdapter(this, arrayList, R.layout.item_selectcity, from, new int[]{R.id.item_selectCity_RegionName});  
			    	        listView.setAdapter(adapter);
			    	        listView.setOnItemClickListener(ItemClickListener);  
							return;
						}
					}
				}
			}

			// Reached when no earlier branch returned, for example when cityId is empty or nothing
			// matched. It shows whatever arrayList holds at that point.
			listView=(ListView)findViewById(R.id.selectCity_listView1);   
	        adapter = new SimpleAdapter(this, arrayList, R.layout.item_selectcity, from, new int[]{R.id.item_selectCity_RegionName});  
	        listView.setAdapter(adapter);
	        listView.setOnItemClickListener(ItemClickListener);  
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sizes the buffer from available() and reads once, decoding as GBK. Any exception yields an
	 * empty string, which makes the JSONObject constructor throw, so the list is never bound.
	 */
	private String readStream(InputStream is) {   
	    String res = "";   
	    try {     
	        byte[] buf = new byte[is.available()];     
	        is.read(buf);     
	        res = new String(buf, "GBK");     
	        is.close();  
	    }   
	    catch(Exception e){   
	        res = "";
	    }   
	    return res;   
	}   
}
