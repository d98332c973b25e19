/*
 * Runs a shake-to-search screen for nearby parking. A detected shake plays an animation and a
 * sound, pauses the shake listener and hides the result bar. Two seconds later a second sound
 * plays, shaking is re-armed and a location fix is requested from the Baidu location client. That
 * fix is sent as latitude and longitude to the yiyLocked web-service method. doWebServiceCallback
 * fills the result bar from the first returned item and keeps its id, so a tap on the bar opens
 * the parking detail screen.
 */
package com.yh.cws;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.yh.util.ShakeListener;
import com.yh.util.UserInfoHelp;
import com.yh.util.Utils;
import com.yh.util.WebServiceHelp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShakeActivity extends BaseActivity implements WebServiceHelp.WebServiceCallback{

	private RelativeLayout mImgUp;
	private RelativeLayout mImgDn;
	private SoundPool sndPool;
	
	/**
	 * Request arguments reused across searches: each search overwrites the same keys arg0 to arg3.
	 */
	Map<String, String> map = new HashMap<String,String>();
	
	String shakeMethod = "yiyLocked";
	String tempNamespace = "http://service.example/";
	/**
	 * Built in a field initializer, so it exists before onCreate runs. Replies come back through
	 * doWebServiceCallback.
	 */
	WebServiceHelp wsh = new WebServiceHelp(this,"locked?wsdl",tempNamespace);
	ShakeListener mShakeListener = null;
	Handler handler = new Handler();
	
	/** 放声音的 pool **/
	private HashMap<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>();  
	
	private LocationClient mLocationClient;
	
	/**
	 * Latitude and longitude of the latest fix as text, sent as arg2 and arg3. Both stay empty
	 * until the first fix arrives.
	 */
	String location_x = "";
	String location_y = "";
	/**
	 * Id of the last parking result, opened by a tap on the result bar. It stays empty until a
	 * search returns an item.
	 */
	String parkId = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shake);
        init();
    }
	
	private void init(){
		initHead();
		initTitle("车位搜索");
		initControls();
		initShake();
	}
	
	private void initTitle(String title){
		tv = (TextView)findViewById(R.id.head_title);
		tv.setText(title);
	}
	
	private void initControls(){
		mImgUp = (RelativeLayout) findViewById(R.id.shakeImgUp);
		mImgDn = (RelativeLayout)findViewById(R.id.shakeImgDown);
		
		ll = (LinearLayout)findViewById(R.id.shake_ll_content);
		ll.setOnClickListener(listener);
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.shake_ll_content:
                    intent = new Intent(ShakeActivity.this, CarParkingDetailActivity.class);
                    intent.putExtra("parkId", parkId);
                    startActivity(intent);
                    break;
            }
        }
    };
	
	private void initShake(){
		loadSound();
		mShakeListener = new ShakeListener(this);
		mShakeListener.start();
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			public void onShake() {
				startAnim();  //开始 摇一摇手掌动画
				// Stopping the listener during the two-second sequence keeps further shakes from
				// stacking animations and searches. The delayed runnable restarts it.
				mShakeListener.stop();
				
				// Plays the clip stored under key 0 at full volume on both channels, with priority
				// 0, no loop and 1.2 times the normal rate.
				sndPool.play(soundPoolMap.get(0), 1, 1, 0, 0, 1.2f);//播放一个声音
				
				ll = (LinearLayout)findViewById(R.id.shake_ll_content);
				// Hides the previous result until the new search answers.
				ll.setVisibility(View.GONE);
				
				// Posted on handler so that onDestroy can remove it if the screen closes within
				// the 2000 ms delay.
				handler.postDelayed(new Runnable(){ 
				    public void run() { 
				    	sndPool.play(soundPoolMap.get(1), 1, 1, 0, 0, 1);//播放一个声音
				    	mShakeListener.start();
				    	getLocation();
				    	
				    } 
				 }, 2000); 
			}
		});
	}
	
	private void getLocation(){
		LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        // The scan span is in milliseconds, so 10000 means 10 s. The listener stops the client on
        // its first callback, so in effect one fix is taken per shake.
        int span=10000;
        option.setScanSpan(span);
        option.setIsNeedAddress(true);
        // A client left from an earlier shake is stopped before a new one replaces it, so at most
        // one client is running at a time.
        if (mLocationClient != null) {
        	mLocationClient.stop();
        }
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.setLocOption(option);
        //注册位置监听函数
        MyLocationListener mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener( mMyLocationListener );
        
        mLocationClient.start();
	}
	public class MyLocationListener implements BDLocationListener {
	    public void onReceiveLocation(BDLocation location) {
	    	location_x = String.valueOf(location.getLatitude());
	    	location_y = String.valueOf(location.getLongitude());
	    	
	    	// The client is stopped before the result is checked, so a failed fix is not retried
	    	// until the next shake.
	    	mLocationClient.stop();
	    	
	    	// Only the TypeCriteriaException location type is treated as a failure here. Every
	    	// other type goes on to the search.
	    	if (location.getLocType() == BDLocation.TypeCriteriaException) {
                Toast.makeText(getApplicationContext(), "无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机", Toast.LENGTH_SHORT).show();
            } else {
                shakeSearch();
            }
	    }
	}
	
	private void shakeSearch(){
		map.put("arg0", "YOUR_SERVICE_KEY");
		map.put("arg1", UserInfoHelp.getUserNameS(this));
		map.put("arg2", location_x);
		map.put("arg3", location_y);
		wsh.RequestWebService(shakeMethod, map,false);
	}
	
	/**
	 * Each panel gets two 500 ms translations measured in its own height, -0.25 then 0.25 for the
	 * upper one. The second starts at the 500 ms offset, so the two run one after the other. The
	 * lower panel uses the opposite signs, so the panels move apart and then back together.
	 */
	public void startAnim() {  //开始摇动
		AnimationSet animup = new AnimationSet(true);
		TranslateAnimation mytranslateanimup0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				-0.25f);
		mytranslateanimup0.setDuration(500);
		TranslateAnimation mytranslateanimup1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0.25f);
		mytranslateanimup1.setDuration(500);
		mytranslateanimup1.setStartOffset(500);
		animup.addAnimation(mytranslateanimup0);
		animup.addAnimation(mytranslateanimup1);
		mImgUp.startAnimation(animup);

		AnimationSet animdn = new AnimationSet(true);
		TranslateAnimation mytranslateanimdn0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0.25f);
		mytranslateanimdn0.setDuration(500);
		TranslateAnimation mytranslateanimdn1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				-0.25f);
		mytranslateanimdn1.setDuration(500);
		mytranslateanimdn1.setStartOffset(500);
		animdn.addAnimation(mytranslateanimdn0);
		animdn.addAnimation(mytranslateanimdn1);
		mImgDn.startAnimation(animdn);
	}  
	
	private void loadSound(){
		// Room for two simultaneous streams, one for each of the two clips.
		sndPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);  
	    // Loading runs on a background thread. The clip ids are stored in soundPoolMap under keys
	    // 0 and 1, which the shake callbacks read.
	    new Thread(){  
            @Override  
            public void run() {
	    	try {
	    			soundPoolMap.put(0, sndPool.load(getAssets().openFd("sound/shake_sound_male.mp3"), 1));  
	    			soundPoolMap.put(1, sndPool.load(getAssets().openFd("sound/shake_match.mp3"), 1)); 
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
            }  
	    }.start(); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mShakeListener!=null) {
			mShakeListener.stop();
		}
		// Passing null removes every pending runnable, so a delayed location request cannot start
		// after the screen is gone.
		handler.removeCallbacksAndMessages(null);
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		sndPool.release();
	}

	
	@Override
	public void doWebServiceCallback(String Method, String Json,
			boolean isSuccess) {
		if (!isSuccess) {
			Toast.makeText(getApplicationContext(), "您的网络或服务器异常", Toast.LENGTH_SHORT).show();
		}else{
			JSONObject jsonObj;
			try {
				// The reply is a JSON array and only its first element is read. An empty array
				// throws JSONException here, before the bar is made visible.
				if (shakeMethod.equals(Method)) {
					JSONArray jsonArr = new JSONArray(Json);
					jsonObj = (JSONObject)jsonArr.get(0);
					// 有结果才显示结果栏，没有车位时保持隐藏
					ll = (LinearLayout)findViewById(R.id.shake_ll_content);
					ll.setVisibility(View.VISIBLE);
					
					String address = Utils.getJsonString(jsonObj, "address");
					String countryName = Utils.getJsonString(jsonObj, "countryName");
					String distanceName = Utils.getJsonString(jsonObj, "distanceName");
					String lease_price = Utils.getJsonString(jsonObj, "lease_price");
					// parkId is updated even when address is empty, so a tap then opens the detail
					// screen for that id.
					parkId = Utils.getJsonString(jsonObj, "id");
					
					// The two text views are refreshed only when the address is not empty.
					if (!"".equals(address)) {
						tv = (TextView)findViewById(R.id.shake_city);
						tv.setText(countryName);
						
						tv = (TextView)findViewById(R.id.shake_content);
						// For example, address X, distanceName 1.2km and lease_price 5 produce the
						// text "X | 距离1.2km 价格5元/小时".
						tv.setText(address+" | 距离"+distanceName+" 价格"+lease_price+"元/小时");
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
