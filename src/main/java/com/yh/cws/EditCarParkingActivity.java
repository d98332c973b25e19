/*
 * Edits one parking lock's record through a web service and offers its lease, authorization,
 * end-lease and delete actions. On start the lock id from the launching intent is sent to the
 * lookup call, and the reply fills both the form and the string fields that mirror it. Every
 * reply, for all six calls, comes back through doWebServiceCallback, which routes on the method
 * name and usually closes the screen on success. Saving is indirect: the settings button only
 * starts a location request, and the first fix reads the form, validates it and sends the edit.
 * The dlg field is shared by the lease-type dialog, the authorization dialog and the reply
 * handler.
 */
package com.yh.cws;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.widget.time.ScreenInfo;
import com.widget.time.WheelMain;
import com.yh.util.Constant;
import com.yh.util.UserInfoHelp;
import com.yh.util.Utils;
import com.yh.util.WebServiceHelp;
import com.zbar.lib.CaptureActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the WebServiceHelp callback target, so replies to every request arrive in
 * doWebServiceCallback.
 */
public class EditCarParkingActivity extends BaseActivity implements WebServiceHelp.WebServiceCallback {
	
	/**
	 * Rebuilt by each showSelectDate call; the confirm handler reads the time from whichever
	 * picker was created last.
	 */
	WheelMain wheelMain;
	AlertDialog.Builder builder;
	/**
	 * Holds the lease-type dialog first and later the authorization dialog; noticeType_cancel and
	 * the addAuthorization reply both act on whatever it currently holds.
	 */
	AlertDialog dlg;
	CheckBox cb;

	/**
	 * These names are sent as the operation to call and are also compared with the reply's method
	 * name for routing, so changing one changes both sides.
	 */
	String getMyCarParkingInfoMethod = "findLokdedView";
	String settingsMethod="editLockedView";
	String finishMethod = "overLockedView";
	String delMethod = "delLockedView";
	String addAuthorizationMethod = "addAuthorization";
	String leaseMessageMethod = "leaseSelfLockedDontDate";
	String tempNamespace = "http://service.example/";
	/**
	 * One parameter map per operation, keyed by position ("arg0", "arg1", ...); each call
	 * overwrites the same keys, so a map never carries stale extra entries.
	 */
	Map<String,String> getMap = new HashMap<String,String>();
	Map<String,String> modifyMap = new HashMap<String,String>();
	Map<String,String> finishMap = new HashMap<String,String>();
	Map<String,String> deleteMap = new HashMap<String,String>();
	Map<String,String> leaseMessageMap = new HashMap<String,String>();
	Map<String,String> addAuthorizationMap = new HashMap<String,String>();
	/**
	 * Built during field initialisation with this activity as the callback, before onCreate runs.
	 */
	WebServiceHelp wsh = new WebServiceHelp(this, "locked?wsdl", tempNamespace);
	
	/**
	 * Form values shared by the load reply, checkIsEmpty and settings: the reply fills them,
	 * checkIsEmpty overwrites them from the form, and settings sends them.
	 */
	String cityName = "";
	String cityId = "";
	String parkId = "";
	String location_x = "";
	String location_y = "";
	String num = "";
	String adminpsd = "";
	String numCode = "";
	String makePsd = "";
	String countryName = "";
	String tel = "";
	String address = "";
	String lease_price = "";
	String remarks = "";
	/**
	 * Kept as "1" or "0" by the checkbox listener and sent as arg10 and arg13 of the edit call.
	 */
	String isLeaseOnline = "0";
	// 是否允许使用者删除出租信息 1为允许
	String leaseDel = "0";
	/**
	 * Passwords as loaded from the server, compared after a save to choose the success message.
	 */
	String oldAdminPsd = "";
	String oldMakePsd = "";

	/**
	 * At most one client is kept here; getLocation and onDestroy stop it before it is replaced or
	 * abandoned.
	 */
	private LocationClient mLocationClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_car_parking);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * getDataFromIntent must run before getCarParkingData, because the lookup request sends parkId
	 * as arg1; listeners are attached first so the form is live before the reply arrives.
	 */
	private void init() {
		initTitle("编辑车位");
		initHead();
		// 初始化控件
		initControls();
		// 获取intent传过来的参数
		getDataFromIntent();
		// 从服务器获取车位信息
		getCarParkingData();
	}
	

	private void initTitle(String title) {
		tv = (TextView) findViewById(R.id.head_title);
		tv.setText(title);
	}

	/**
	 * All buttons, image views and the status link share one click listener that dispatches on
	 * view id; both checkboxes share one change listener the same way.
	 */
	private void initControls() {
		btn = (Button) findViewById(R.id.editCarParking_chooseCity);
		btn.setOnClickListener(listener);

		btn = (Button) findViewById(R.id.editCarParking_settings);
		btn.setOnClickListener(listener);

		btn = (Button) findViewById(R.id.editCarParking_finish);
		btn.setOnClickListener(listener);

		btn = (Button) findViewById(R.id.editCarParking_delete);
		btn.setOnClickListener(listener);

		iv = (ImageView) findViewById(R.id.editCarParking_scan);
		iv.setOnClickListener(listener);

		// The header icon opens the lease-type dialog handled in the head_add case.
		iv = (ImageView) findViewById(R.id.head_add);
		iv.setImageResource(R.drawable.ico_lock_lease);
		iv.setVisibility(View.VISIBLE);
		iv.setOnClickListener(listener);
		
		tv = (TextView) findViewById(R.id.editCarParking_seeLeaseStatus);
		tv.setOnClickListener(listener);
		
		cb = (CheckBox) findViewById(R.id.editCarParking_isLeaseOnline);
		cb.setOnCheckedChangeListener(onCheckChangeListener);

		cb = (CheckBox) findViewById(R.id.editCarParking_leaseDel);
		cb.setOnCheckedChangeListener(onCheckChangeListener);
	}

	/**
	 * If the extra is absent, getStringExtra yields null and that null is what the lookup request
	 * carries.
	 */
	private void getDataFromIntent() {
		intent = getIntent();
		parkId = intent.getStringExtra("parkId");
		System.out.println(parkId);
	}

	/**
	 * 获取车位信息
	 */
	private void getCarParkingData() {
		// Every request in this class sends the same fixed key string as arg0; the reply is
		// handled in the getMyCarParkingInfoMethod branch of doWebServiceCallback.
		getMap.put("arg0", "YOUR_ANDROID_KEY");
		getMap.put("arg1", parkId);
		wsh.RequestWebService(getMyCarParkingInfoMethod, getMap, true); // 开始访问并读取数据
	}

	/**
	 * 显示选择过期日期的dialog
	 */
	private void showSelectDate(final int type) {
		// type is 1 (friends), 2 (tenant) or 3 (authorization), as passed from the listener; it is
		// carried through to showSelectDate2 unchanged.
		View timepickerview = LayoutInflater.from(this).inflate(R.layout.timepicker, null);
		ScreenInfo screenInfo = new ScreenInfo(this);
		wheelMain = new WheelMain(timepickerview, true);
		wheelMain.screenheight = screenInfo.getHeight();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// The picker opens at the current date and time, with the month passed zero-based, as
		// Calendar returns it.
		wheelMain.initDateTimePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
		builder = new AlertDialog.Builder(this);
		builder.setTitle("选择过期时间");
		builder.setView(timepickerview);
		// The long-term button passes a null end time, which leaseParking and addAuthorization
		// turn into an empty arg4.
		builder.setPositiveButton("长期有效", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showSelectDate2(type, null);
				dialog.dismiss();
			}
		});
		// The confirm button passes the picker's chosen time as the end time.
		builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showSelectDate2(type, wheelMain.getTime());
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}

	/**
	 * Types 1 and 2 become lease types "1" and "2" for the lease call; type 3 opens the
	 * authorization dialog; any other value does nothing.
	 */
	private void showSelectDate2(int type, final String endTime) {
		if (type == 1) {
			leaseParking("1", endTime);
		} else if (type == 2) {
			leaseParking("2", endTime);
		} else if (type == 3) {
			View alertView2 = LayoutInflater.from(this).inflate(R.layout.notice_authorization, null);
			// This closes dlg, the lease-type dialog, and replaces it with the authorization dialog.
			// doWebServiceCallback writes the addAuthorization result into whichever dialog dlg
			// holds.
			dlg.dismiss();
			// Lookups go through dlg.findViewById because the views belong to the dialog's
			// inflated layout, not the activity's content view.
			dlg = new AlertDialog.Builder(this).setView(alertView2).show();
			tv = (TextView) dlg.findViewById(R.id.noticeTypeAuto_save);
			tv.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					et = (EditText) dlg.findViewById(R.id.noticeAuth_leasePhone);
					String leasePhone = et.getText().toString().trim();
					tv = (TextView) dlg.findViewById(R.id.noticeAuth_Content);
					
					// With an empty phone number the prompt turns red and no request is sent; the
					// dialog stays open for another try.
					if ("".equals(leasePhone)) {
						tv.setTextColor(Color.RED);
						tv.setText("授权[请输入需要授权租客的手机号码]");
					} else {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); // 隐藏键盘
						tv.setTextColor(Color.BLACK);
						tv.setText("授权");
						// endTime is the value captured from the date dialog and may be null,
						// meaning long-term.
						addAuthorization(leasePhone, endTime);
					}
				}});
			
			tv = (TextView) dlg.findViewById(R.id.noticeTypeAuto_cancel);
			tv.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}});
		}
	}

	/**
	 * 对输入框是否有空判断
	 */
	private boolean checkIsEmpty() {
		et = (EditText) findViewById(R.id.editCarParking_connectCode);
		// Every field is copied into its member before any check runs, so the members change even
		// when validation fails. tel and remarks are never checked and may be empty.
		num = et.getText().toString().trim();
		
		et = (EditText) findViewById(R.id.editCarParking_managementPwd);
		adminpsd = et.getText().toString().trim();
		
		et = (EditText) findViewById(R.id.editCarParking_usingPwd);
		makePsd = et.getText().toString().trim();
		
		et = (EditText) findViewById(R.id.editCarParking_CarParkingCode);
		numCode = et.getText().toString().trim();
		
		et = (EditText) findViewById(R.id.editCarParking_contact);
		tel = et.getText().toString().trim();
		
		et = (EditText) findViewById(R.id.editCarParking_Estate);
		address = et.getText().toString().trim();
		
		et = (EditText) findViewById(R.id.editCarParking_remark);
		remarks = et.getText().toString().trim();
		
		et = (EditText) findViewById(R.id.editCarParking_price);
		lease_price = et.getText().toString().trim();
		
		if ("".equals(num)) {
			Toast.makeText(getApplicationContext(), "车位锁连接码不能为空!", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		// The management password must be exactly six characters long: "12345" fails here,
		// "123456" passes.
		if (adminpsd.length() != 6) {
			Toast.makeText(getApplicationContext(), "管理密码必须为6位数字!", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if ("".equals(makePsd)) {
			Toast.makeText(getApplicationContext(), "使用密码不能为空!", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if ("".equals(numCode)) {
			Toast.makeText(getApplicationContext(), "车位编码不能为空!", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if ("".equals(address)) {
			Toast.makeText(getApplicationContext(), "物业不能为空!", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if ("".equals(lease_price)) {
			Toast.makeText(getApplicationContext(), "价格不能为空!", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
	/**
	 * 设置车信
	 */
	private void settings() {
		modifyMap.put("arg0", "YOUR_ANDROID_KEY");
		modifyMap.put("arg1", parkId);
		modifyMap.put("arg2", num);
		modifyMap.put("arg3", adminpsd);
		modifyMap.put("arg4", makePsd);
		modifyMap.put("arg5", numCode);
		modifyMap.put("arg6", cityId);
		modifyMap.put("arg7", address);
		modifyMap.put("arg8", remarks);
		modifyMap.put("arg9", tel);
		modifyMap.put("arg10", isLeaseOnline);
		modifyMap.put("arg11", location_x);
		modifyMap.put("arg12", location_y);
		modifyMap.put("arg13", leaseDel);
		modifyMap.put("arg14", lease_price);
		wsh.RequestWebService(settingsMethod, modifyMap, true);
	}
	
	/**
	 * 结束出租
	 */
	private void finishLease(){
		finishMap.put("arg0", "YOUR_ANDROID_KEY");
		finishMap.put("arg1", parkId);
		wsh.RequestWebService(finishMethod, finishMap, true);
	}
	
	/**
	 * 删除车位锁
	 */
	private void deleteLease(){
		deleteMap.put("arg0", "YOUR_ANDROID_KEY");
		deleteMap.put("arg1", UserInfoHelp.getUserNameS(this));
		deleteMap.put("arg2", parkId);
		wsh.RequestWebService(delMethod, deleteMap, true);
	}
	
	/**
	 * 功能：车信一键出租
	 */
	private void leaseParking(String leaseType, String endTime) {
		leaseMessageMap.put("arg0", "YOUR_ANDROID_KEY");
		leaseMessageMap.put("arg1", UserInfoHelp.getUserNameS(this));
		leaseMessageMap.put("arg2", parkId);
		leaseMessageMap.put("arg3", leaseType);
		endTime = (endTime == null) ? "" : endTime;
		leaseMessageMap.put("arg4", endTime);
		wsh.RequestWebService(leaseMessageMethod, leaseMessageMap, true);
	}

	/**
	 * 功能：车信授权接口
	 */
	private void addAuthorization(String leaseUsername, String endTime) {
		addAuthorizationMap.put("arg0", "YOUR_ANDROID_KEY");
		addAuthorizationMap.put("arg1", UserInfoHelp.getUserNameS(this));
		addAuthorizationMap.put("arg2", parkId);
		addAuthorizationMap.put("arg3", leaseUsername);
		endTime = (endTime == null) ? "" : endTime;
		addAuthorizationMap.put("arg4", endTime);
		wsh.RequestWebService(addAuthorizationMethod, addAuthorizationMap, true);
	}
	
	/**
	 * 跳转到扫描界面
	 */
	private void goScanActivity() {
		Intent intent = new Intent(this, CaptureActivity.class);
		this.startActivityForResult(intent, 2);
		this.overridePendingTransition(R.drawable.in_from_right, R.drawable.out_to_left);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null)
			switch (requestCode) {
			case 1:
				cityName = data.getStringExtra("cityName");
				cityId = data.getStringExtra("cityId");
				btn = (Button) findViewById(R.id.editCarParking_chooseCity);
				btn.setText(cityName);
				break;
			case 2:
				Bundle bundle = data.getExtras();
				// The scanner returns the decoded text under Constant.UNIQUE_KEY. It fills the lock
				// connection code.
				String keyWord = bundle.getString(Constant.UNIQUE_KEY);
				et = (EditText) findViewById(R.id.editCarParking_connectCode);
				et.setText(keyWord);
				System.out.println(keyWord);
			}
	}

	/**
	 * 功能：获得定位信息
	 */
	private void getLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置精度定位类型
		option.setCoorType("bd09ll");// 设置百度经纬度坐标系格式
		int span = 10000;
		option.setScanSpan(span); // 设置发起定位请求的间隔时间
		option.setIsNeedAddress(true);// 需要地址
		// Stopping the previous client keeps two clients from both delivering a fix and each
		// starting a save.
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		mLocationClient = new LocationClient(getApplicationContext());// 声明LocationClient类
		mLocationClient.setLocOption(option);// 声明LocationClientOption类
		MyLocationListener mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener); // 注册监听函数
		mLocationClient.start();
	}
	
    /**
     * 功能：发送短信
     */
    private void sendSMS(String smsBody)
    {                
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", smsBody);
        startActivity(intent);
    }
       
	// 控件点击监听事件
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.editCarParking_chooseCity:
				Intent intentS = new Intent(getApplicationContext(),SelectCityActivity.class);
				startActivityForResult(intentS, 1);
				break;
			case R.id.editCarParking_settings:
				// Only starts location; validation and the edit request wait for the first fix.
				getLocation();
				break;
			case R.id.editCarParking_finish:
			    // Ending the lease and deleting both require a confirmation dialog; cancelling
			    // sends nothing.
			    new AlertDialog.Builder(EditCarParkingActivity.this)
				    .setTitle("提示")
				    .setMessage("确认要结束租赁该车位锁吗？")
				    .setIcon(android.R.drawable.ic_dialog_info)
				    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
				    	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishLease();
					}
				}).setNegativeButton("取消", null).show();
				break;
			case R.id.editCarParking_delete:
				new AlertDialog.Builder(EditCarParkingActivity.this)
				    .setTitle("提示")
				    .setMessage("确认要删除该车位锁吗？")
				    .setIcon(android.R.drawable.ic_dialog_info)
				    .setPositiveButton("确认", new DialogInterface.OnClickListener(){
				    @Override
				    public void onClick(DialogInterface dialog, int which) {   
				    	deleteLease();
				}}).setNegativeButton("取消", null).show();
				
				break;
			case R.id.editCarParking_scan:
				goScanActivity();
				break;
			case R.id.head_add:
				// Each press builds a new lease-type dialog and stores it in dlg, replacing the
				// reference to any earlier one.
				View alertView = LayoutInflater.from(EditCarParkingActivity.this).inflate(R.layout.notice_type, null);
				dlg = new AlertDialog.Builder(EditCarParkingActivity.this).setView(alertView).show();
				tv = (TextView) dlg.findViewById(R.id.noticeType_friends);
				tv.setOnClickListener(listener);
				tv = (TextView) dlg.findViewById(R.id.noticeType_tenant);
				tv.setOnClickListener(listener);					
				tv = (TextView) dlg.findViewById(R.id.noticeType_cancel);
				tv.setOnClickListener(listener);
				tv = (TextView) dlg.findViewById(R.id.noticeType_Authorization);
				tv.setOnClickListener(listener);
				break;
			// For types 1 and 2 the lease-type dialog stays open beneath the date picker; only
			// type 3 dismisses it, in showSelectDate2.
			case R.id.noticeType_friends:
				showSelectDate(1);
				break;
			case R.id.noticeType_tenant:
				showSelectDate(2);
				break;
			case R.id.noticeType_Authorization:
				showSelectDate(3);
				break;
			case R.id.noticeType_cancel:
				dlg.dismiss();
				break;
			case R.id.editCarParking_seeLeaseStatus:
				// The status screen receives the current parkId, which the load reply may already
				// have replaced with the server's id.
				intent = new Intent(EditCarParkingActivity.this, LeaseStatusActivity.class);
				intent.putExtra("parkId", parkId);
				System.out.println(parkId);
				startActivity(intent);
				break;
			}
		}
	};

	/**
	 * Maps each box's checked state to "1" or "0". It also fires when the load reply calls
	 * setChecked, so the strings stay consistent with the boxes.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			switch (buttonView.getId()) {
			case R.id.editCarParking_isLeaseOnline:
				if (buttonView.isChecked()) {
					isLeaseOnline = "1";
				} else {
					isLeaseOnline = "0";
				}
				break;
			case R.id.editCarParking_leaseDel:
				if (buttonView.isChecked()) {
					leaseDel = "1";
				} else {
					leaseDel = "0";
				}
				break;
			}
		}
	};

	/**
	 * 功能：定位接口，获取当前经纬度
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Latitude goes into location_x and longitude into location_y; they become arg11 and
			// arg12 of the edit call.
			location_x = String.valueOf(location.getLatitude());
			location_y = String.valueOf(location.getLongitude());
			// The client is stopped after the first callback whether or not the save went out, so
			// the 10 s scan interval never produces a second fix. Pressing the button again builds
			// a new client and stops the one before it.
			mLocationClient.stop();
			// Saving happens here, not in the button handler. A valid fix supplies the coordinates,
			// then the form is read and checked, and editLockedView is sent only if every check
			// passes; with type 62 only the warning is shown.
			if (location.getLocType() == BDLocation.TypeCriteriaException) {
				Toast.makeText(getApplicationContext(), "无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机", Toast.LENGTH_SHORT).show();
			} else if (checkIsEmpty()) {
				settings();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

	@Override
	public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
		if (!isSuccess) {
			Toast.makeText(getApplicationContext(), "您的网络或服务器异常", Toast.LENGTH_SHORT).show();
		} else {
			try {
				// A reply that is not valid JSON lands in the catch below, and nothing is shown to
				// the user.
				JSONObject jsonObj = new JSONObject(Json);
				if (getMyCarParkingInfoMethod.equals(Method)) {
					if (Utils.getJsonString(jsonObj, "STATUS").equals("ERROR")) {
						String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
						Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
						return;
					}

					// CONTENT holds a JSON string of its own, so it is parsed a second time.
					JSONObject subJsonObj = new JSONObject(Utils.getJsonString(jsonObj, "CONTENT"));
					// parkId is replaced by the id the server returns, and later requests use that
					// value.
					parkId = Utils.getJsonString(subJsonObj, "id");
					num = Utils.getJsonString(subJsonObj, "num");
					adminpsd = Utils.getJsonString(subJsonObj, "adminpsd");
					numCode = Utils.getJsonString(subJsonObj, "numCode");
					makePsd = Utils.getJsonString(subJsonObj, "makePsd");
					// Snapshot of the loaded passwords, compared in the settings branch to detect
					// a password change.
					oldAdminPsd = adminpsd;
					oldMakePsd = makePsd;
					countryName = Utils.getJsonString(subJsonObj, "countryName");
					tel = Utils.getJsonString(subJsonObj, "tel");
					address = Utils.getJsonString(subJsonObj, "address");
					lease_price = Utils.getJsonString(subJsonObj, "lease_price");
					remarks = Utils.getJsonString(subJsonObj, "remarks");
					// The server's countryId fills cityId, so saving without picking a city
					// resends the loaded one.
					cityId = Utils.getJsonString(subJsonObj, "countryId");
					isLeaseOnline = Utils.getJsonString(subJsonObj, "is_Lease");
					leaseDel = Utils.getJsonString(subJsonObj, "is_Lease_del");

					btn = (Button) findViewById(R.id.editCarParking_chooseCity);
					btn.setText(countryName);
					et = (EditText) findViewById(R.id.editCarParking_connectCode);
					et.setText(num);
					et = (EditText) findViewById(R.id.editCarParking_managementPwd);
					et.setText(adminpsd);
					et = (EditText) findViewById(R.id.editCarParking_usingPwd);
					et.setText(makePsd);
					et = (EditText) findViewById(R.id.editCarParking_CarParkingCode);
					et.setText(numCode);
					et = (EditText) findViewById(R.id.editCarParking_contact);
					et.setText(tel);
					et = (EditText) findViewById(R.id.editCarParking_Estate);
					et.setText(address);
					et = (EditText) findViewById(R.id.editCarParking_remark);
					et.setText(remarks);
					et = (EditText) findViewById(R.id.editCarParking_price);
					et.setText(lease_price);

					// A box is only ever checked here; for any value other than "1" it keeps the
					// state it already had.
					cb = (CheckBox) findViewById(R.id.editCarParking_isLeaseOnline);
					if ("1".equals(isLeaseOnline)) {
						cb.setChecked(true);
					}
					cb = (CheckBox) findViewById(R.id.editCarParking_leaseDel);
					if ("1".equals(leaseDel)) {
						cb.setChecked(true);
					}
				}
				
				if (settingsMethod.equals(Method)) {
					if (Utils.getJsonString(jsonObj, "STATUS").equals("ERROR")) {
						String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
						Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
						return;
					}
					
					// If either password differs from its loaded value, the user is told to apply
					// the new password to the lock. For example, loaded "123456" and saved
					// "654321" selects the second message.
					if(oldAdminPsd.equals(adminpsd) && oldMakePsd.equals(makePsd))
					{
						Toast.makeText(getApplicationContext(), "车位锁信息更新成功！", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(getApplicationContext(), "密码修改成功,请重新控制车位生效密码！", Toast.LENGTH_SHORT).show();
					}
					// Settings, delete, end-lease and authorization all close the screen on
					// success; the lease branch does not, so the activity stays open behind the
					// SMS app.
					finish();
				}

				if (delMethod.equals(Method)){
					if (Utils.getJsonString(jsonObj, "STATUS").equals("ERROR")) {
						String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
						Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
						return;
					}
				    Toast.makeText(getApplicationContext(), "该车位成功删除!", Toast.LENGTH_SHORT).show();
					finish();
				}
				
				if (finishMethod.equals(Method)){
					if (Utils.getJsonString(jsonObj, "STATUS").equals("ERROR")) {
						String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
						Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(getApplicationContext(), "该车位结束租赁成功!", Toast.LENGTH_SHORT).show();
					finish();
				}

				if (leaseMessageMethod.equals(Method)){
					if (Utils.getJsonString(jsonObj, "STATUS").equals("ERROR")) {
						String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
						Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
						return;
					}
					// The server's CONTENT text becomes the message body.
					String content=Utils.getJsonString(jsonObj, "CONTENT");
					sendSMS(content);				
					}
				
				if (addAuthorizationMethod.equals(Method)){
					String status = Utils.getJsonString(jsonObj, "STATUS");
					// dlg holds the authorization dialog here, because addAuthorization is only
					// called from that dialog. On an error the dialog stays open and shows the
					// server's reason in red.
					tv = (TextView) dlg.findViewById(R.id.noticeAuth_Content);
					if (status.equals("ERROR")) {						
						String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
						tv.setTextColor(Color.RED);
						tv.setText("授权[" + errorContent + "]");
						return;						
					}										
				    // On success the green text is set just before the dialog closes and the
				    // activity finishes.
				    tv.setTextColor(Color.GREEN);
				    tv.setText("授权成功");
				    dlg.dismiss();
				    Toast.makeText(getApplicationContext(), "授权成功，稍后将通知授权用户", Toast.LENGTH_SHORT).show();
				    finish();
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

}
