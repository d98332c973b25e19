/*
 * Lets a parking-space owner put one space up for lease. init fills the screen from the string
 * list passed in the Intent. The upload button runs checkEmpty and then a confirmation dialog
 * before setMyCarParkingPrice sends the lease call through wsh. The reply comes back in
 * doWebServiceCallback, which either shows the server's error text or closes the screen. leaseDel
 * is state shared between the checkbox listener, which sets it, and the request builder, which
 * reads it.
 */
package com.yh.cws;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.yh.util.UserInfoHelp;
import com.yh.util.Utils;
import com.yh.util.WebServiceHelp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @项目名称：cws
 * @类名称：CarParkingInfoActivity
 * @类描述：车位主添加车位
 */
public class CarParkingInfoActivity extends BaseActivity implements WebServiceHelp.WebServiceCallback {
	CheckBox cb_isEnd;

	/**
	 * Request arguments kept in a field and reused; each send overwrites the same five keys, so
	 * repeated confirms never leave stale extra entries.
	 */
	Map<String, String> map = new HashMap<String, String>();

	String setMyCarParkingPriceMethod = "leaseSelfLocked";

	String tempNamespace = "http://service.hd.org/";
	/**
	 * Sends requests to the locked service and passes this activity as the receiver of the
	 * replies.
	 */
	WebServiceHelp wsh = new WebServiceHelp(this, "locked?wsdl", tempNamespace);

	ArrayList<String> carParkingInfo = new ArrayList<String>();

	String cityName = "";
	String contact = "";
	String estate = "";
	String remarks = "";
	String carParkingCode = "";
	/**
	 * Lease flag sent as arg3: it stays "0" until the checkbox is ticked, becomes "1" while ticked
	 * and "0" again when unticked.
	 */
	String leaseDel = "0";
	String leasePrice = "";

	/** --------------- OnCreate -------------------- */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_parking_info);
		init();
	}

	private void init() {
		initTitle("车位主添加车位");
		initHead();
		initControls();
		// getIntentData has to run before setData, because setData reads the fields that
		// getIntentData fills.
		getIntentData();
		setData();
	}

	private void initTitle(String title) {
		tv = (TextView) findViewById(R.id.head_title);
		tv.setText(title);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.carParkingInfo_upLoadLeaseInfo:
				/** --------------- 点击上传租赁信息 -------------------- */
				// 检查非空
				if (checkEmpty())
					// 确认提交租赁信息
					new AlertDialog.Builder(CarParkingInfoActivity.this).setTitle("上传租赁").setMessage("确认出租该车位锁吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only reached after checkEmpty returned true, so contact and
									// leasePrice already hold the trimmed input; the cancel button
									// just closes the dialog.
									setMyCarParkingPrice();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				break;

			default:
				break;
			}
		}
	};

	private void initControls() {
		btn = (Button) findViewById(R.id.carParkingInfo_upLoadLeaseInfo);
		btn.setOnClickListener(listener);

		cb_isEnd = (CheckBox) findViewById(R.id.carParkingInfo_isEnd);
		cb_isEnd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					leaseDel = "1";
				else
					leaseDel = "0";
			}
		});
	}

	/** --------------- 获取当前页面上的参数 -------------------- */
	private void getIntentData() {
		intent = getIntent();
		carParkingInfo = intent.getStringArrayListExtra("carParkingInfo");

		contact = UserInfoHelp.mobile;
		// The passed list must have at least five entries; index 1 is not read here.
		carParkingCode = carParkingInfo.get(0);
		cityName = carParkingInfo.get(2);
		estate = carParkingInfo.get(3);
		remarks = carParkingInfo.get(4);
	}

	/** --------------- 填入从上个页面传入的值 -------------------- */
	private void setData() {
		tv = (TextView) findViewById(R.id.carParkingInfo_province);
		// cityName must contain at least three space-separated parts: "P C A" shows P as province,
		// C as city and A as area.
		tv.setText("省份：" + cityName.split(" ")[0]);

		tv = (TextView) findViewById(R.id.carParkingInfo_city);
		tv.setText("城市：" + cityName.split(" ")[1]);

		tv = (TextView) findViewById(R.id.carParkingInfo_area);
		tv.setText("区域：" + cityName.split(" ")[2]);

		tv = (TextView) findViewById(R.id.carParkingInfo_property);
		tv.setText("物业：" + estate);

		et = (EditText) findViewById(R.id.carParkingInfo_contact);
		et.setText(UserInfoHelp.mobile);

		et = (EditText) findViewById(R.id.carParkingInfo_remark);
		et.setText(remarks);
	}

	/** --------------- 点击上传租赁信息检查是否为空 -------------------- */
	private boolean checkEmpty() {
		et = (EditText) findViewById(R.id.carParkingInfo_contact);
		// Both values are trimmed, so input of only spaces counts as empty; contact is checked
		// first and at most one toast is shown per click.
		contact = et.getText().toString().trim();

		et = (EditText) findViewById(R.id.carParkingInfo_price);
		leasePrice = et.getText().toString().trim();

		if ("".equals(contact)) {
			Toast.makeText(getApplicationContext(), "请输入联系方式!", Toast.LENGTH_SHORT).show();
			return false;
		} else if ("".equals(leasePrice)) {
			Toast.makeText(getApplicationContext(), "请输入租赁价格!", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/** --------------- 租赁车位信息 -------------------- */
	private void setMyCarParkingPrice() {
		map.put("arg0", "YOUR_ANDROID_KEY");
		map.put("arg1", UserInfoHelp.getUserNameS(this));
		map.put("arg2", carParkingCode);
		map.put("arg3", leaseDel);
		map.put("arg4", leasePrice);
		// arg4 carries the price text exactly as typed after trimming, with no numeric parsing or
		// range check here.
		wsh.RequestWebService(setMyCarParkingPriceMethod, map, true);
	}

	@Override
	public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
		if (!isSuccess)
			Toast.makeText(getApplicationContext(), "您的网络或服务器异常", Toast.LENGTH_SHORT).show();
		else
			try {
				JSONObject jsonObj = new JSONObject(Json);
				// Replies for any other method name are ignored, and a reply that is not a JSON
				// object is only logged.
				if (setMyCarParkingPriceMethod.equals(Method))
					if (Utils.getJsonString(jsonObj, "STATUS").equals("ERROR")) {
						String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
						Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
					} else
						finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

}
