/*
 * Changes the phone number on the account: the user requests a verification code for a new number,
 * then submits it together with the login password. The code button reads the phone field and
 * rejects anything not 11 characters long. Otherwise it starts the countdown on that button and
 * sends sendCode for the typed number. The reset button re-reads all three fields through
 * checkIsEmpty and, when they pass, sends telSeting with the stored user name, password, new
 * number and code. doWebServiceCallback routes results by method name, showing the server's error
 * text or, after a successful change, a toast before closing the screen.
 */
package com.yh.cws;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.yh.util.TimeCount;
import com.yh.util.UserInfoHelp;
import com.yh.util.Utils;
import com.yh.util.WebServiceHelp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机设置
 *
 */
public class UserPhoneNumSettingsActivity extends BaseActivity implements WebServiceHelp.WebServiceCallback {

    /**
     * Built in initTimeCount during onCreate, before any click can call start on it.
     */
    TimeCount time;

    Map<String, String> getSecurityCodeMap = new HashMap<String, String>();
    /**
     * Reused for every request; each call puts the same keys again, replacing the earlier values.
     */
    Map<String, String> PhoneSettingMap = new HashMap<String, String>();
    /**
     * Used both as the requested method names and to tell results apart in doWebServiceCallback.
     */
    String GetSecurityCodeMethod = "sendCode";
    String PhoneSetting = "telSeting";
    String tempNamespace = "http://service.hd.org/";
    /**
     * Passes the activity itself, which implements WebServiceCallback; this happens while fields
     * are initialized, before onCreate.
     */
    WebServiceHelp wsh = new WebServiceHelp(UserPhoneNumSettingsActivity.this, "locked?wsdl", tempNamespace);
    /**
     * Written by the code button handler and again by checkIsEmpty, so the value sent with
     * telSeting is re-read at submit time rather than kept from the code request.
     */
    String newUserPhone = "";
    String userPassword = "";
    String securityCode = "";

    /**
     * 在创建是执行
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_phone_num_settings);
        init();
    }

    /**
     * 初始化
     */
    private void init(){
        initHead();
        initTitle("手机号码设置");
        initControls();
        initTimeCount();
    }

    private void initControls() {
        btn = (Button) findViewById(R.id.phoneNumSet_btn_reset);
        btn.setOnClickListener(listener);
        btn = (Button) findViewById(R.id.phoneNumSet_btn_getSecurityCode);
        btn.setOnClickListener(listener);
    }

    /**
     * 初始化时间的计数器
     */
    private void initTimeCount() {
        // The timer is bound to the same code button that startTimeCount disables.
        btn = (Button) findViewById(R.id.phoneNumSet_btn_getSecurityCode);
        time = new TimeCount(60000, 1000, btn);
    }

    /**
     * 设置标题
     * @param title
     */
    private void initTitle(String title){
        tv = (TextView) findViewById(R.id.head_title);
        tv.setText(title);
    }

    /**
     * 设置时间监听
     * @param btn
     */
    private void startTimeCount(Button btn) {
        // Starts the countdown and blocks further clicks; nothing in this class makes the button
        // clickable again.
        time.start();
        btn.setClickable(false);
    }

    /**
     * 获取验证码
     */
    private void getSecurityCode() {
        getSecurityCodeMap.put("arg0", "YOUR_SERVICE_KEY");
        // arg1 is the number most recently read by the click handler, which only reaches this call
        // after the 11-character check.
        getSecurityCodeMap.put("arg1", newUserPhone);
        wsh.RequestWebService(GetSecurityCodeMethod, getSecurityCodeMap, false);
    }

    /**
     * 设置手机号
     */
    private void PhoneNumSetting() {
        PhoneSettingMap.put("arg0", "YOUR_SERVICE_KEY");
        // arg1 is the user name stored for this context, not a typed value; the order key, user
        // name, password, new number, code is positional.
        PhoneSettingMap.put("arg1", UserInfoHelp.getUserNameS(UserPhoneNumSettingsActivity.this));
        PhoneSettingMap.put("arg2", userPassword);
        PhoneSettingMap.put("arg3", newUserPhone);
        PhoneSettingMap.put("arg4", securityCode);
        wsh.RequestWebService(PhoneSetting, PhoneSettingMap, true);
    }

    //按钮触法监听
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.phoneNumSet_btn_reset:
                    // The request is sent only when every check passes.
                    if (checkIsEmpty()) {
                        PhoneNumSetting();
                    }
                    break;
                case R.id.phoneNumSet_btn_getSecurityCode:
                    et = (EditText) findViewById(R.id.phoneNumSet_et_phone);
                    newUserPhone = et.getText().toString().trim();
                    // Only length is tested: "0123456789" has 10 characters and is refused, while
                    // any 11 characters pass.
                    if (newUserPhone.length() != 11) {
                        Toast.makeText(getApplicationContext(), "请输入正确的手机号码!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The timer starts before the request, so the button is locked whether or
                        // not sendCode succeeds.
                        startTimeCount((Button) v);
                        getSecurityCode();
                    }
                    break;
            }
        }
    };

    /**
     * 判断用户 输入的是否有效
     * @return
     */
    private boolean checkIsEmpty() {
        // False unless the password, phone and code checks all pass; only the first failing one is
        // reported.
        boolean flag = false;
        et = (EditText) findViewById(R.id.phoneNumSet_et_loginPassword);
        userPassword = et.getText().toString().trim();
        et = (EditText) findViewById(R.id.phoneNumSet_et_phone);
        newUserPhone = et.getText().toString().trim();
        et = (EditText) findViewById(R.id.phoneNumSet_et_securityCode);
        securityCode = et.getText().toString().trim();
        // The judge icon is made visible in both branches: ico_wrong for an empty password,
        // ico_right otherwise.
        if ("".equals(userPassword)) {
            iv = (ImageView) findViewById(R.id.phoneNumSet_iv_judge);
            iv.setImageResource(R.drawable.ico_wrong);
            iv.setVisibility(View.VISIBLE);
            Toast.makeText(getApplicationContext(), "密码不能为空!", Toast.LENGTH_SHORT).show();
        } else {
            iv = (ImageView) findViewById(R.id.phoneNumSet_iv_judge);
            iv.setImageResource(R.drawable.ico_right);
            iv.setVisibility(View.VISIBLE);
            // The icon above already shows the right mark here even when the phone or code check
            // that follows fails, because it reflects only the password field.
            if (newUserPhone.length() != 11) {
                Toast.makeText(getApplicationContext(), "请输入正确的手机号码!", Toast.LENGTH_SHORT).show();
            } else if ("".equals(securityCode)) {
                Toast.makeText(getApplicationContext(), "请输入验证码!", Toast.LENGTH_SHORT).show();
            } else {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 获取网络连接回调结果
     */
    @Override
    public void doWebServiceCallback(String Method, String Json,
                                     boolean isSuccess) {
        // A network or server failure gets a generic message and no parsing.
        if (!isSuccess) {
            Toast.makeText(getApplicationContext(), "您的网络或服务器异常", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(Json);
            if (GetSecurityCodeMethod.equals(Method)) {
                // A successful sendCode reply gives no feedback; only ERROR shows the server's
                // text.
                if (Utils.getJsonString(jsonObj, "STATUS").equals("ERROR")) {
                    String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
                    Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (PhoneSetting.equals(Method)) {
                if (Utils.getJsonString(jsonObj, "STATUS").equals("ERROR")) {
                    String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
                    Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Shown only after a non-ERROR telSeting reply, just before the screen closes.
                Toast.makeText(getApplicationContext(), "手机修改成功!", Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (JSONException e) {
            // Invalid JSON is logged only; the screen stays open with no message.
            e.printStackTrace();
        }
    }

}
