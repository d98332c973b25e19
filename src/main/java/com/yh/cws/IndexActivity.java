/*
 * Runs the main screen of a parking-lock app. It picks one lock record from the stored JSON list,
 * scans over Bluetooth LE for a device whose advertised name matches that record, connects through
 * the bound BluetoothLeService, and writes text commands when the up or down button is pressed.
 * The service reports progress as broadcasts. mGattUpdateReceiver turns these into button states
 * and the indicator light, and turns notifications into a hex string that showResult splits into
 * lock state and battery level. The fields deviceName, mAdmin, mPwd and endTime are set by takeDid
 * or onActivityResult, and they decide which device is scanned for and which command prefix is
 * used. Two handlers run repeating tasks: one blinks the indicator while scanning, and the other
 * shows the time elapsed since the last up command.
 */
package com.yh.cws;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cws.bluetooth.BluetoothLeService;
import com.selnerel.bean.ADInfo;
import com.selnerel.lib.CycleViewPager;
import com.yh.util.Constant;
import com.yh.util.FilesHelp;
import com.yh.util.ImageHelp;
import com.yh.util.UpdateManager;
import com.yh.util.UrlHelp;
import com.yh.util.UserInfoHelp;
import com.yh.util.Utils;
import com.yh.util.WebServiceHelp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebServiceCallback so that requests made through the WebServiceHelp fields, which are
 * built with this activity as their callback, report back to doWebServiceCallback.
 */
public class IndexActivity extends BaseActivity implements WebServiceHelp.WebServiceCallback {

    private Button ggClose;
    private ImageView btnUp;
    private ImageView btnDown;
    private ImageView indicator_light;
    private ImageView ivConnected;
    private ImageView ivDisconnect;
    private String deviceName;
    DrawerLayout drawerLayout;
    Map<String, String> map = new HashMap<String, String>();
    /**
     * Holds the arg0 and arg1 arguments of the version request built in getNewVersion.
     */
    Map<String, String> getNewVersionMap = new HashMap<String, String>();
    String loginMethod = "login";
    String versionMethod = "getVersion";
    String tempNamespace = "http://service.hd.org/";
    /**
     * Both helpers share the same service path and namespace and differ only in which method name
     * is passed when they are called.
     */
    WebServiceHelp wsh = new WebServiceHelp(this, "locked?wsdl", tempNamespace);
    WebServiceHelp versionWsh = new WebServiceHelp(this, "locked?wsdl", tempNamespace);
    private static final String TAG = IndexActivity.class.getSimpleName();// 打印log
    private BluetoothAdapter mBluetoothAdapter;// 蓝牙适配器
    private static BluetoothManager mBluetoothManager;// 蓝牙管理器
    private static final int REQ_ENABLE_BT = 0;// 开启蓝牙的请求码
    private BluetoothDevice mBluetoothDevice = null;// 蓝牙
    /**
     * Set only by the GATT broadcasts in mGattUpdateReceiver. It gates sendToDevice, the
     * disconnect paths and the battery icon in showDianliang.
     */
    private boolean connected = false;// 蓝牙是否已经连接
    /**
     * Taken from the service after services are discovered. If the service returns null, the
     * characteristic from the previous discovery is kept.
     */
    private BluetoothGattCharacteristic mBluetoothCharacteristic;// 蓝牙通信信道
    /**
     * Non-empty only when the selected record's lease_username equals its username. A non-empty
     * value switches both buttons to the admin command path, which skips the expiry check.
     */
    public String mAdmin;
    public String mPwd;
    String userName = "";
    String userPassword = "";
    String estate = "";
    String lockCode = "";
    String parkId = "";
    /**
     * Compared by Utils.compare_date in sendTOSMS before a non-admin command may be sent.
     */
    String endTime = "";
    String endLockTimes = "";
    String LockedJson;
    private SoundPool sndPool;// 音效池
    /**
     * Keys 0 and 1 are filled by loadSound on a background thread and played by showResult for the
     * two lock states.
     */
    private HashMap<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>();
    private BluetoothLeService mBluetoothLeService;
    Handler handler = new Handler();
    Handler handler2 = new Handler();
    FilesHelp fh = new FilesHelp();
    /**
     * True while the blink runnable is not scheduled. startAnimation and stopAnimation flip it so
     * the runnable is never posted twice.
     */
    boolean isHandlerStop = true;
    /**
     * Toggled on every blink tick to alternate the two indicator icons.
     */
    boolean isFlashGreen = false;
    /**
     * Read from the launching intent by loadData. It decides whether logout just finishes or opens
     * the login screen.
     */
    boolean isFromLogin = false;
    boolean isOnBind = false;


    /**
     * Static, so it survives this activity being recreated within the same process. 0 means
     * nothing is chosen yet; otherwise it is the parkId that readDate looks up in the stored list.
     */
    private static int SelectLockedId = 0;
    /**
     * Signature of the selected record in the form num_adminpsd_makepsd. readDate compares it to
     * decide whether the record changed and Bluetooth must be rechecked.
     */
    private static String SelectLockedStr;

    /**
     * 服务连接对象，BluetoothLeService与activity绑定成功后
     * 通过IBinder获得BluetoothLeService的引用
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is the service's LocalBinder. If initialize fails, the screen closes,
            // because every lock action needs the service.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    /**
     * 广播接收器
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles only the four actions registered in makeGattUpdateIntentFilter, while the
            // activity is resumed.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                // 连接成功(用来更新蓝牙状态，观察蓝牙指示灯亮情况)
                connected = true;
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // 连接断开
                connected = false;
                // On disconnect both buttons are disabled and cleared. stopAnimation(false) leaves
                // any blinking as it is. The service is closed, and checkBluetooth starts a new
                // scan, so the lock reconnects without user action.
                btnUp.setEnabled(false);
                btnDown.setEnabled(false);
                btnUp.setSelected(false);
                btnDown.setSelected(false);
                stopAnimation(false);
                mBluetoothLeService.close();
                checkBluetooth();
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // BluetoothLeService 成功搜索到BLE设备的服务
                btnUp.setEnabled(true);
                btnDown.setEnabled(true);
                stopAnimation(true);
                indicator_light.setImageResource(R.drawable.ico_buletooth_connect);
                BluetoothGattCharacteristic tempCharacteristic = mBluetoothLeService.getGattCharacteristic(false);
                if (tempCharacteristic != null) {
                    mBluetoothCharacteristic = tempCharacteristic;
                }
            } else if (BluetoothLeService.ACTION_DATA_NOTIFY.equals(action)) {
                Bundle bundle = intent.getExtras();
                String uuidStr = bundle.getString(BluetoothLeService.EXTRA_UUID);
                // Only notifications from UUID_LOCK_NOTIFY are parsed; other characteristics are
                // ignored.
                if (uuidStr.equals(BluetoothLeService.UUID_LOCK_NOTIFY.toString())) {// 更新notification
                    final byte[] data = bundle.getByteArray(BluetoothLeService.EXTRA_DATA);
                    // 根据协议解析接收的数据
                    if (data != null && data.length > 0) {
                        // Each byte becomes two uppercase hex digits, with negative bytes shown
                        // unsigned. For example, bytes {0x3A} give "3A" and {(byte)0xC5} give
                        // "C5".
                        final StringBuilder stringBuilder = new StringBuilder(data.length);
                        for (byte byteChar : data) {
                            stringBuilder.append(String.format("%02X", byteChar));
                        }
                        final String resultStr = stringBuilder.toString().trim();
                        showResult(resultStr);
                    } else {
                        return;
                    }
                }
            }
        }
    };

    private View.OnClickListener listener = new View.OnClickListener() {
        // Shared by both buttons and reassigned before every send.
        String command = "";

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.index_btn_showlockList:
                    intent = new Intent(IndexActivity.this, IndexEstateListActivity.class);
                    intent.putExtra("estateListJson", UserInfoHelp.readLocked(IndexActivity.this));
                    startActivityForResult(intent, 1);
                    break;
                case R.id.btnUp:
                    // Admin path: two commands are sent back to back, each prefixed with mAdmin,
                    // the second carrying mPwd. Both go through sendTOSMS with isAdmin true, so
                    // they bypass the lease expiry check.
                    if (mAdmin != null && !"".equals(mAdmin)) {
                        // ==========开锁=========
                        command = mAdmin + "MA0200000";
                        sendTOSMS(true, 1, command);
                        command = mAdmin + "MB0" + mPwd;
                        sendTOSMS(true, 1, command);
                    } else {
                        // Non-admin path: a single command prefixed with mPwd. sendTOSMS checks
                        // endTime first and may refuse it.
                        command = mPwd + "UA0200000";
                        sendTOSMS(false, 1, command);
                    }
                    break;
                // Same shape as the up button; upordown 2 means sendTOSMS never records a lock
                // timestamp for it.
                case R.id.btnDown:
                    if (mAdmin != null && !"".equals(mAdmin)) {
                        // ==========关锁=========
                        command = mAdmin + "MA0100000";
                        sendTOSMS(true, 2, command);
                        command = mAdmin + "MB0" + mPwd;
                        sendTOSMS(true, 2, command);
                    } else {
                        // ==========关锁=========
                        command = mPwd + "UA0100000";
                        sendTOSMS(false, 2, command);
                    }
                    break;
                // Marks the user as logged out. It also clears SelectLockedId so that the next
                // readDate starts from the first record again.
                case R.id.head_right_loginOut:
                    fh.saveTextStr("isLogin.txt", "False",IndexActivity.this);
                    SelectLockedId=0;
                    // When launched from the login screen, finishing returns there; otherwise the
                    // login screen is opened explicitly before finishing.
                    if (isFromLogin) {
                        finish();
                    } else {
                        intent = new Intent(getApplicationContext(), UserLoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case R.id.head_left_more:
                    drawerLayout.openDrawer(Gravity.LEFT);
                    break;
                case R.id.leftSideMenu_ll_settings:
                    intent = new Intent(getApplicationContext(), UserSettingsActivity.class);
                    startActivityForResult(intent, 3);
                    break;
                case R.id.leftSideMenu_ll_parkingSpaces:
                    intent = new Intent(getApplicationContext(), CarParkingManagementActivity.class);
                    startActivityForResult(intent, 2);
                    break;
                case R.id.leftSideMenu_ll_help:
                    // An empty URL from UserInfoHelp shows a toast instead of opening
                    // HelpActivity.
                    if (!"".equals(UserInfoHelp.InstructionsUrl)) {
                        intent = new Intent(IndexActivity.this, HelpActivity.class);
                        intent.putExtra("title", "帮助");
                        intent.putExtra("url", UserInfoHelp.InstructionsUrl);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), "暂无相关信息", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.leftSideMenu_ll_newestActivity:
                    if (!"".equals(UserInfoHelp.LatestActivityUrl)) {
                        intent = new Intent(IndexActivity.this, HelpActivity.class);
                        intent.putExtra("title", "最新活动");
                        intent.putExtra("url", UserInfoHelp.LatestActivityUrl);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), "暂无相关信息", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.imageView2:
                    clickGG();
                    break;
                case R.id.index_gg_close:
                    LinearLayout ll = (LinearLayout) findViewById(R.id.index_ggView);
                    ll.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        initLanauge();
        init();
    }

    /**
     * initControls must run first, because readDate, qingchu and takeDid touch btnUp, btnDown and
     * indicator_light. The service binding completes asynchronously after this method returns. The
     * elapsed-time ticker starts one second later.
     */
    private void init() {
        initControls();
        loadData();
        readDate();
        getUserInfo();
        bindServiceConnection();
        loadSound();
        getNewVersion();
        handler2.postDelayed(runnable2, 1000);
    }

    /**
     * UserInfoHelp.readLanguage returning true selects the English labels and the English title
     * image; otherwise Chinese ones are used. The method is rerun when settings return with
     * request code 3.
     */
    private void initLanauge() {
        TextView t1 = (TextView) findViewById(R.id.textView1);
        Button btn1 = (Button) findViewById(R.id.head_right_loginOut);
        ImageView img = (ImageView) findViewById(R.id.head_title);
        if (UserInfoHelp.readLanguage(this)) {
            t1.setText("Select");
            btn1.setText("Exit");
            img.setImageResource(R.drawable.head3_title);
        } else {
            t1.setText("选择车位");
            btn1.setText("退出");
            img.setImageResource(R.drawable.head2_title);
        }
    }

    /**
     * 绑定服务
     **/
    private void bindServiceConnection() {
        // 绑定 BluetoothLeService
        // mBluetoothLeService:BLE服务，mServiceConnection:服务连接对应的处理
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if needed. mBluetoothLeService is set only later, in
        // onServiceConnected.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 注册广播接收器
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * The up and down buttons start disabled and are enabled only by the services-discovered
     * broadcast.
     */
    private void initControls() {
        iv = (ImageView) findViewById(R.id.head_left_more);
        iv.setOnClickListener(listener);
        btn = (Button) findViewById(R.id.head_right_loginOut);
        btn.setOnClickListener(listener);
        btn = (Button) findViewById(R.id.index_btn_showlockList);
        btn.setOnClickListener(listener);
        btnUp = (ImageView) findViewById(R.id.btnUp);
        btnUp.setEnabled(false);
        btnUp.setOnClickListener(listener);
        btnDown = (ImageView) findViewById(R.id.btnDown);
        btnDown.setEnabled(false);
        btnDown.setOnClickListener(listener);
        ll = (LinearLayout) findViewById(R.id.leftSideMenu_ll_settings);
        ll.setOnClickListener(listener);
        ll = (LinearLayout) findViewById(R.id.leftSideMenu_ll_parkingSpaces);
        ll.setOnClickListener(listener);
        ll = (LinearLayout) findViewById(R.id.leftSideMenu_ll_help);
        ll.setOnClickListener(listener);
        ll = (LinearLayout) findViewById(R.id.leftSideMenu_ll_newestActivity);
        ll.setOnClickListener(listener);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        indicator_light = (ImageView) findViewById(R.id.indicator_light);
        ivConnected = (ImageView) findViewById(R.id.connected);
        ivDisconnect = (ImageView) findViewById(R.id.disconnect);
        ggClose = (Button) findViewById(R.id.index_gg_close);
        ggClose.setOnClickListener(listener);
    }

    /**
     * "NODATA" marks an absent image path. With a path, both image views are handed to
     * ImageHelp.getImgFromHttp2. Without one, imageView1 is shown and imageView2 hidden.
     */
    private void showGG() {
        ImageView img = (ImageView) findViewById(R.id.imageView2);
        img.setOnClickListener(listener);
        ImageView img1 = (ImageView) findViewById(R.id.imageView1);
        if (isGG_path != null && !"NODATA".equals(isGG_path)) {
            ImageHelp.getImgFromHttp2(IndexActivity.this, img, img1, isGG_path);
        } else {
            img1.setVisibility(View.VISIBLE);
            img.setVisibility(View.GONE);
        }

    }

    /**
     * Opens isGG_url with ACTION_VIEW. Null or the "NODATA" marker does nothing.
     */
    private void clickGG() {
        if (isGG_url != null && !"NODATA".equals(isGG_url)) {
            Uri uri = Uri.parse(isGG_url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }

    /**
     * The stored text is "name,password". The split limit of 2 keeps commas inside the password,
     * so "bob,a,b" gives "bob" and "a,b". Text without a comma gives an empty password.
     */
    private void getUserInfo() {
        String tempStr = fh.getTxtFileStr("userName.txt",this);
        String[] saved = tempStr.split(",", 2);
        userName = saved[0];
        userPassword = saved.length > 1 ? saved[1] : "";
    }

    /**
     * Clears the selection fields, then reloads the stored lock list. A non-zero SelectLockedId
     * picks the record with that parkId. If none matches, or nothing is selected, the first record
     * is used. An empty list, bad JSON or a non-numeric parkId all end in qingchu.
     */
    private void readDate() {
        deviceName = "";
        mAdmin = "";
        mPwd = "";
        endTime = "";
        try {
            JSONArray JsonObjs = new JSONArray(UserInfoHelp.readLocked(IndexActivity.this));
            int objLength = JsonObjs.length();
            if (JsonObjs.length() > 0) {
                if (SelectLockedId != 0) {
                    boolean found = false;
                    for (int i = 0; i < JsonObjs.length(); i++) {
                        JSONObject d2 = JsonObjs.optJSONObject(i);
                        int ids = Integer.valueOf(Utils.getJsonString(d2, "parkId"));
                        if (ids == SelectLockedId) {
                            String mPwd2 = Utils.getJsonString(d2, "makepsd");
                            String mAdmin2 = Utils.getJsonString(d2, "adminpsd");
                            String deviceName2 = Utils.getJsonString(d2, "num");
                            String str = deviceName2 + "_" + mAdmin2 + "_" + mPwd2;
                            // An unchanged signature goes to takeDid2, which refreshes the fields
                            // without restarting Bluetooth. A changed one goes to takeDid, which
                            // rescans.
                            if (SelectLockedStr.equals(str)) {
                                takeDid2(d2);
                            } else {
                                takeDid(d2);
                            }
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        JSONObject subJsonObj = JsonObjs.optJSONObject(0);
                        takeDid(subJsonObj);
                    }
                } else {
                    JSONObject subJsonObj = JsonObjs.optJSONObject(0);
                    takeDid(subJsonObj);
                }
            } else {
                qingchu();
            }

        } catch (Exception e) {
            qingchu();
        }
    }

    /**
     * Puts the screen into the "no lock added" state: default arrows, hidden battery icon and the
     * disconnected indicator.
     */
    private void qingchu() {
        btn = (Button) findViewById(R.id.index_btn_showlockList);
        btn.setText("尚未添加车位锁");
        btnUp.setImageResource(R.drawable.arrow_up);
        btnDown.setImageResource(R.drawable.arrow_down);
        btnUp.setSelected(false);
        btnDown.setSelected(false);
        iv = (ImageView) findViewById(R.id.index_power);
        iv.setVisibility(View.GONE);
        indicator_light.setImageResource(R.drawable.ico_buletooth_disconnect);
        return;
    }

    /**
     * 读取选中车位锁的信息并检查蓝牙
     *
     * @param subJsonObj
     */
    private void takeDid(JSONObject subJsonObj) {
        btn = (Button) findViewById(R.id.index_btn_showlockList);
        endTime = Utils.getJsonString(subJsonObj, "endTime");
        isGG_path = Utils.getJsonString(subJsonObj, "isGG_path");
        isGG_url = Utils.getJsonString(subJsonObj, "isGG_url");
        setDeviceName(Utils.getJsonString(subJsonObj, "num"));
        deviceName = Utils.getJsonString(subJsonObj, "num");
        parkId = Utils.getJsonString(subJsonObj, "parkId");
        // Integer.valueOf throws on a non-numeric parkId. readDate catches that and falls back to
        // qingchu.
        SelectLockedId = Integer.valueOf(parkId);
        btn.setText(Utils.getJsonString(subJsonObj, "address") + "+" + Utils.getJsonString(subJsonObj, "numCode"));
        // 从网络拉过来的是否是管理员
        String leusername = Utils.getJsonString(subJsonObj, "lease_username");
        String username = Utils.getJsonString(subJsonObj, "username");
        if (leusername.equals(username)) {
            mAdmin = Utils.getJsonString(subJsonObj, "adminpsd");
            mPwd = Utils.getJsonString(subJsonObj, "makepsd");
        } else {
            mPwd = Utils.getJsonString(subJsonObj, "makepsd");
            mAdmin = "";
        }
        System.out.println(deviceName + "   " + mAdmin + " " + mPwd);

        // Uses the raw adminpsd even for non-admins, so the signature matches the one readDate
        // builds for the same record.
        SelectLockedStr=deviceName+"_"+Utils.getJsonString(subJsonObj, "adminpsd")+"_"+Utils.getJsonString(subJsonObj, "makepsd");

        // Resets the buttons and starts a new scan for the device named by the new deviceName.
        checkBluetooth();
    }
    /**
     * Same field updates as takeDid, but SelectLockedStr is left as is and checkBluetooth is not
     * called. Any existing connection to the same lock therefore stays in use.
     */
    private void takeDid2(JSONObject subJsonObj){
        btn = (Button) findViewById(R.id.index_btn_showlockList);

        endTime = Utils.getJsonString(subJsonObj, "endTime");
        isGG_path = Utils.getJsonString(subJsonObj, "isGG_path");
        isGG_url = Utils.getJsonString(subJsonObj, "isGG_url");
        setDeviceName(Utils.getJsonString(subJsonObj, "num"));

        deviceName = Utils.getJsonString(subJsonObj, "num");

        parkId = Utils.getJsonString(subJsonObj, "parkId");
        SelectLockedId = Integer.valueOf(parkId);
        btn.setText(Utils.getJsonString(subJsonObj, "address") + "+" + Utils.getJsonString(subJsonObj, "numCode"));
        // 从网络拉过来的是否是管理员
        String leusername = Utils.getJsonString(subJsonObj, "lease_username");
        String username = Utils.getJsonString(subJsonObj, "username");
        if (leusername.equals(username)) {
            mAdmin = Utils.getJsonString(subJsonObj, "adminpsd");
            mPwd = Utils.getJsonString(subJsonObj, "makepsd");
        } else {
            mPwd = Utils.getJsonString(subJsonObj, "makepsd");
            mAdmin = "";
        }
    }

    /**
     * The request is asynchronous. Its reply arrives in doWebServiceCallback under the method name
     * versionMethod.
     */
    private void getNewVersion() {
        getNewVersionMap.put("arg0", "YOUR_ANDROID_KEY");
        getNewVersionMap.put("arg1", "2");
        versionWsh.RequestWebService(versionMethod, getNewVersionMap, false);
    }

    /**
     * 请求开开关锁接口
     *
     * @param isAdmin   是否是管理员
     * @param upordown  1=开锁，2=关锁
     * @param content   指令
     */
    public void sendTOSMS(final boolean isAdmin, int upordown, final String content) {
        if (isAdmin) {
            sendToDevice(content);
        } else if (Utils.compare_date(endTime)) {
            sendToDevice(content);
        } else {
            new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("租赁车位已经失效")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming the dialog drops a live connection and rereads the list.
                            // Any exception here, for example with no device yet, is swallowed.
                            try {
                                if (connected) {
                                    mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
                                    readDate();
                                }
                            } catch (Exception e) {
                                return;
                            }
                        }
                    })
                    .show();
            return;
        }
        // Only up commands sent while connected record a timestamp. On the admin path two sends
        // occur, so the second write replaces the first.
        if (upordown == 1 && connected) {
            SharedPreferences share = getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = share.edit();

            // The key must match the one runnable2 builds, or the elapsed-time text will not
            // appear.
            String key = "endLockTime_" + deviceName + "_" + SelectLockedId;
            // This pattern must match the one timeCha parses.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = sdf.format(new Date());
            edit.putString(key, time);
            edit.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQ_ENABLE_BT is 0. When the user accepts the Bluetooth prompt, scanning starts here.
        // The switch below runs only when result data came back.
        if (requestCode == REQ_ENABLE_BT && resultCode == RESULT_OK) {
            startScan();
        }
        if (data != null) {
            switch (requestCode) {
                case 1:
                    // Picking the lock that is already selected does nothing; only a different
                    // connectCode switches locks.
                    if (!data.getStringExtra("connectCode").equals(deviceName)) {
                        try {
                            // Drops the old connection and hides the battery icon. Failures, such
                            // as no device yet, are ignored.
                            if (connected) {
                                mBluetoothLeService.disconnect(mBluetoothDevice.getAddress());
                                iv = (ImageView) findViewById(R.id.index_power);
                                iv.setVisibility(View.INVISIBLE);
                            }
                        } catch (Exception e) {
                        }
                        isGG_path = data.getStringExtra("isGG_path");
                        isGG_url = data.getStringExtra("isGG_url");
                        String rels = data.getStringExtra("connectCode");
                        // Set after isGG_path and isGG_url so that showGG inside setDeviceName
                        // uses the new advert values.
                        setDeviceName(rels);
                        String leusername = data.getStringExtra("lease_username");
                        String username = data.getStringExtra("username");
                        if (leusername.equals(username)) {
                            mAdmin = data.getStringExtra("adminPwd");
                            mPwd = data.getStringExtra("makePwd");
                        } else {
                            mPwd = data.getStringExtra("makePwd");
                            mAdmin = "";
                        }

                        // deviceName already holds connectCode here, because setDeviceName ran
                        // above.
                        SelectLockedStr=deviceName+"_"+data.getStringExtra("adminPwd")+"_"+data.getStringExtra("makePwd");
                        SelectLockedId = Integer.valueOf(data.getStringExtra("parkId"));
                        estate = data.getStringExtra("selectEstate");
                        lockCode = data.getStringExtra("lockCode");
                        endTime = data.getStringExtra("endTime");
                        btn = (Button) findViewById(R.id.index_btn_showlockList);
                        btn.setText(estate + "+" + lockCode);
                        mBluetoothAdapter.enable();
                        checkBluetooth();
                    }
                    break;
                // Parking management may have changed the stored list, so the selection is rebuilt
                // from it.
                case 2:
                    readDate();
                    break;
                case 3:
                    initLanauge();
                default:
                    break;
            }
        }
    }

    /**
     * Returns the installed versionName, or "" when the package lookup fails.
     */
    private String getVersionName() {
        PackageManager packageManager = getPackageManager();
        String versionName = "";
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void doWebServiceCallback(String Method, String JsonStr, boolean isSuccess) {
        if (!isSuccess) {
            Toast.makeText(getApplicationContext(), "您的网络或服务器异常", Toast.LENGTH_SHORT).show();
        } else if (versionMethod.equals(Method)) {
            try {
                JSONObject jsonObj = new JSONObject(JsonStr);
                String newVersion = Utils.getJsonString(jsonObj, "VERSION");
                String content = Utils.getJsonString(jsonObj, "CONTENT");
                UrlHelp.UPDATE_URL = Utils.getJsonString(jsonObj, "URL");
                String version = getVersionName();
                if (!newVersion.equals(version) && checkedVersion(version, newVersion)) {
                    UpdateManager um = new UpdateManager(this);
                    um.showNoticeDialog(content);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
        handler2.removeCallbacks(runnable2);
        if (mBluetoothAdapter != null) {
            stopScan();
        }
        sndPool.release();
        unbindService(mServiceConnection);
        mBluetoothLeService = null;
    }

    /**
     * 连接状态改变
     *
     * @param isConnected
     */
    private void stopAnimation(boolean isConnected) {
        if (isConnected && !isHandlerStop) {
            isHandlerStop = true;
            handler.removeCallbacks(runnable);
            indicator_light.setImageResource(R.drawable.ico_buletooth_connect);
        }
    }

    /**
     * 检查蓝牙设备
     */
    private void checkBluetooth() {
        btnUp.setSelected(false);
        btnDown.setSelected(false);
        btnUp.setImageResource(R.drawable.arrow_up);
        btnDown.setImageResource(R.drawable.arrow_down);
        // 确保设备支持使用BLE。否则，退出。
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "该手机不支持蓝牙4.0", Toast.LENGTH_SHORT).show();
            finish();
        }
        // 初始化BluetoothAdapter.，确保设备支持蓝牙使用
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter != null) {
            // Stops any scan still running with the same callback before a new one may start, so
            // only one scan runs.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // 检查设备是否支持蓝牙
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "该手机不支持蓝牙4.0", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 打开蓝牙
        if (!mBluetoothAdapter.isEnabled()) { // 判断本地蓝牙是否打开
            // 如果蓝牙没有开启，请求开启
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQ_ENABLE_BT);// startActivityForResult是跳转到另外一个activity，等得到结果后再把结果返回本activity
        } else {
            startScan();
        }
    }

    /**
     * 显示蓝牙通信过来的命令
     *
     * @param resultstr
     */
    private void showResult(String resultstr) {
        if (!deviceName.equals("")) {
            try {
                int lockState = Integer.parseInt(resultstr, 16) % 16;
                if (!btnUp.isSelected() && lockState == Constant.RISE) {// 开锁状态
                    stopAnimation(true);
                    btnUp.setImageResource(R.drawable.arrow_up_choose);
                    btnDown.setImageResource(R.drawable.arrow_down);
                    btnUp.setSelected(true);
                    btnDown.setSelected(false);
                    sndPool.play(soundPoolMap.get(0), 1, 1, 0, 0, 1.2f);// 播放音效
                    showDianliang(resultstr);
                } else if (!btnDown.isSelected() && lockState == Constant.DOWN) {
                    stopAnimation(true);
                    btnUp.setImageResource(R.drawable.arrow_up);
                    btnDown.setImageResource(R.drawable.arrow_down_choose);
                    btnUp.setSelected(false);
                    btnDown.setSelected(true);
                    sndPool.play(soundPoolMap.get(1), 1, 1, 0, 0, 1.0f);// 播放音效

                    showDianliang(resultstr);
                }
            } catch (Exception e) {
                Toast.makeText(this, "车位锁异常！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The value divided by 16 is the battery level. "3A" gives 58 / 16 = 3, which selects
     * ico_power_2. Levels 1 to 11 map to ico_power_0 to ico_power_10, and any other level hides
     * the icon. When not connected, the icon is shown with its previous image.
     */
    private void showDianliang(String resultstr) {
        iv = (ImageView) findViewById(R.id.index_power);
        iv.setVisibility(View.VISIBLE);// 去掉隐藏
        try {
            int power = Integer.parseInt(resultstr, 16) / 16;
            if (connected) {
                switch (power) {
                    case 1:
                        iv.setImageResource(R.drawable.ico_power_0);
                        break;
                    case 2:
                        iv.setImageResource(R.drawable.ico_power_1);
                        break;
                    case 3:
                        iv.setImageResource(R.drawable.ico_power_2);
                        break;
                    case 4:
                        iv.setImageResource(R.drawable.ico_power_3);
                        break;
                    case 5:
                        iv.setImageResource(R.drawable.ico_power_4);
                        break;
                    case 6:
                        iv.setImageResource(R.drawable.ico_power_5);
                        break;
                    case 7:
                        iv.setImageResource(R.drawable.ico_power_6);
                        break;
                    case 8:
                        iv.setImageResource(R.drawable.ico_power_7);
                        break;
                    case 9:
                        iv.setImageResource(R.drawable.ico_power_8);
                        break;
                    case 10:
                        iv.setImageResource(R.drawable.ico_power_9);
                        break;
                    case 11:
                        iv.setImageResource(R.drawable.ico_power_10);
                        break;
                    default:
                        iv.setVisibility(View.GONE);
                        break;
                }
            }
        } catch (Exception e) {
            iv.setVisibility(View.GONE);
        }
    }

    /**
     * 加载声音库
     */
    private void loadSound() {
        // 音效，提高用户体验
        sndPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
        new Thread() {
            @Override
            public void run() {
                try {
                    soundPoolMap.put(0, sndPool.load(getAssets().openFd("sound/lock.wav"), 1));
                    soundPoolMap.put(1, sndPool.load(getAssets().openFd("sound/unlock.wav"), 1));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * 开始扫描蓝牙设备
     */
    private void startScan() {
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        startAnimation();
    }

    private void stopScan() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * 开始指示灯闪烁
     */
    private void startAnimation() {
        if (isHandlerStop) {
            isHandlerStop = false;
            handler.postDelayed(runnable, 300);
        }
    }

    /**
     * 设备扫描回调
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (device.getName() != null && device.getName().equals(deviceName)) {
                        try {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            mBluetoothDevice = device;
                            onConnect();
                        } catch (Exception e) {
                            try {
                                Thread.sleep(5L);
                                if (!connected) {
                                    startScan();
                                }
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * 连接设备
     */
    private void onConnect() {
        int connState = mBluetoothManager.getConnectionState(mBluetoothDevice, BluetoothProfile.GATT);
        switch (connState) {
            case BluetoothProfile.STATE_DISCONNECTED:
                boolean ok = mBluetoothLeService.connect(mBluetoothDevice.getAddress());
                if (!ok) {
                    Toast.makeText(this, "蓝牙设备连接失败", Toast.LENGTH_SHORT).show();
                }
                break;
            case BluetoothProfile.STATE_CONNECTING:
                break;
            case BluetoothProfile.STATE_CONNECTED:
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                break;
        }
    }

    /**
     * 广播接收器管理器
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_NOTIFY);
        return intentFilter;
    }

    /**
     * 给蓝牙设备发消息
     *
     * @param message
     */
    private void sendToDevice(String message) {
        if (connected) {
            try {
                if (mBluetoothCharacteristic != null) {
                    mBluetoothLeService.writeCharacteristic(mBluetoothCharacteristic, message);
                } else {
                    Toast.makeText(getApplicationContext(), "与蓝牙设备通信送失败", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "与蓝牙设备通信送失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Without extras, getExtras returns null and the resulting exception is caught, leaving
     * isFromLogin false.
     */
    private void loadData() {
        try {
            Bundle b = getIntent().getExtras();
            isFromLogin = b.getBoolean("isFromLogin");
        } catch (Exception e) {
            isFromLogin = false;
        }
    }

    /**
     * 指示灯闪烁Runnable
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            try {
                handler.postDelayed(runnable, 300);
                if (isFlashGreen) {
                    indicator_light.setImageResource(R.drawable.ico_buletooth_disconnect);
                    isFlashGreen = false;
                } else {
                    indicator_light.setImageResource(R.drawable.ico_buletooth_connect);
                    isFlashGreen = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Every second it reads the timestamp saved by sendTOSMS for the current deviceName and
     * SelectLockedId. It shows the time elapsed since then, or hides the text when none is stored.
     */
    Runnable runnable2 = new Runnable() {
        @Override
        public void run() {
            try {
                handler2.postDelayed(this, 1000);

                SharedPreferences share = getSharedPreferences("data", Context.MODE_PRIVATE);
                String key = "endLockTime_" + deviceName + "_" + SelectLockedId;
                String times = share.getString(key, "");

                TextView text = (TextView) findViewById(R.id.showTimeText);
                if (times != null && !"".equals(times)) {
                    text.setVisibility(View.VISIBLE);
                    String str = timeCha(times);
                    str = "距离上锁时间：\n" + str;
                    text.setText(str);
                } else {
                    text.setVisibility(View.GONE);
                    text.setText("");
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("exception...");
            }
        }

        // Splits the elapsed milliseconds into days, hours, minutes and seconds. For example,
        // 90061000 ms gives 1, 1, 1 and 1, shown as "1天1小时1分钟1秒". Leading zero units are dropped,
        // so 125000 ms gives "2分钟5秒".
        private String timeCha(String ctartTimes) throws ParseException {
            Date d1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ctartTimes);
            Date d2 = new Date();
            long l = d2.getTime() - d1.getTime();
            long day = l / (24 * 60 * 60 * 1000);
            long hour = (l / (60 * 60 * 1000) - day * 24);
            long min = ((l / (60 * 1000)) - day * 24 * 60 - hour * 60);
            long s = (l / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
            String rel = "";
            if (day > 0) {
                rel = day + "天" + hour + "小时" + min + "分钟" + s + "秒";
            } else if (hour > 0) {
                rel = hour + "小时" + min + "分钟" + s + "秒";
            } else {
                rel = min + "分钟" + s + "秒";
            }

            return rel;
        }
    };

    /**
     * Parses the string as decimal, not hex, and returns its remainder mod 16. For example, "26"
     * gives 10; any parse failure gives 0.
     */
    private int resultStr16(String resultStr) {
        int power = 0;
        try {
            power = Integer.parseInt(resultStr) % 16;
        } catch (Exception e) {
            power = 0;
        }
        return power;
    }

    /**
     * Compares dot-separated segments as numbers, treating missing segments of the current version
     * as 0. "1.9" against "1.10" compares 9 with 10 and returns true; "1.2" against "1.2.1"
     * returns true. Extra current segments are ignored, and a segment that does not parse leaves
     * the initial true.
     */
    private boolean checkedVersion(String version, String newVersion) {
        boolean vbl = true;
        try {
            // 逐段比较，"1.10" 比 "1.9" 新
            String[] v = version.split("\\.");
            String[] n = newVersion.split("\\.");
            boolean newer = false;
            for (int i = 0; i < n.length; i++) {
                int vi = i < v.length ? Integer.valueOf(v[i]) : 0;
                int ni = Integer.valueOf(n[i]);
                if (vi != ni) {
                    newer = vi < ni;
                    break;
                }
            }
            vbl = newer;
        } catch (Exception e) {
        }

        return vbl;
    }


    /**
     * Advert image path and target URL of the selected lock; "NODATA" or null means there is none.
     */
    private String isGG_path;
    private String isGG_url;



    private CycleViewPager cycleViewPager;
    private List<ImageView> views = new ArrayList<ImageView>();
    private List<ADInfo> infos = new ArrayList<ADInfo>();
    private String[] imageUrls = null;
    private String[] clickUrls = null;
    Map<String, Map> mapGG = new HashMap<String, Map>();
    int ix = 0;

    // 滑动广告

    private AnimationDrawable animationDrawable;


    /**
     * Opens the clicked ad's content as an ACTION_VIEW URI, but only when cycleViewPager reports
     * that it is cycling.
     */
    private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {
        @Override
        public void onImageClick(ADInfo info, int position, View imageView) {
            if (cycleViewPager.isCycle()) {
                position = position - 1;
                Uri uri = Uri.parse(info.getContent());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        }
    };

    /**
     * 获取网络图片
     *
     * @param imageURL 图片网络地址
     * @return Bitmap 图片
     */
    public static Bitmap getHttpBitmap(String imageURL) {
        Bitmap bitmap = null;
        URL myFileUrl = null;
        try {
            myFileUrl = new URL(imageURL);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();
            conn.setConnectTimeout(0);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Also refreshes the advert through showGG, so callers set isGG_path and isGG_url before
     * calling it.
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        showGG();
    }

}
