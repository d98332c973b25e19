/*
 * Registers a new account in two steps: a verification code is requested for the typed phone
 * number, then the full form is sent. The code button checks that the phone field has 11
 * characters, starts the countdown on that button and sends sendCode. The register button reads
 * all five fields through checkIsEmpty and, if they pass, sends Registered with the user name,
 * phone, password, code and a fixed extra value. Each result comes back through
 * doWebServiceCallback, which matches the method name and shows the server's error text or, on a
 * successful registration, a success toast before closing.
 */
package com.yh.cws;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.yh.util.TimeCount;
import com.yh.util.Utils;
import com.yh.util.WebServiceHelp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 *
 */
public class UserRegisterActivity extends BaseActivity implements WebServiceHelp.WebServiceCallback {

    /**
     * Created in initTimeCount during onCreate, so it exists before either button can be pressed.
     */
    TimeCount time;

    /**
     * Long-lived request maps; each call puts the same keys again, overwriting the previous
     * values.
     */
    Map<String, String> registerMap = new HashMap<String, String>();
    Map<String, String> getSecurityCodeMap = new HashMap<String, String>();
    /**
     * These names are both the requested operations and the keys used to route results in
     * doWebServiceCallback.
     */
    String RegisterMethod = "Registered";
    String GetSecurityCodeMethod = "sendCode";
    String tempNamespace = "http://service.hd.org/";
    /**
     * The activity implements WebServiceCallback and hands itself over while fields are
     * initialized, before onCreate.
     */
    WebServiceHelp wsh = new WebServiceHelp(UserRegisterActivity.this, "locked?wsdl", tempNamespace);
    /**
     * Filled by checkIsEmpty (userPhone also by the code button) and read by register and
     * getSecurityCode, so they hold the last input that was read.
     */
    String userName = "";
    String userPhone = "";
    String userPassword = "";
    String userRePassword = "";
    String securityCode = "";
    /**
     * Sent unchanged as arg5 of the registration request.
     */
    String mobType = "2,int";

    /**
     * 创建时的重载
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);
        init();
    }

    /**
     * 初始化
     */
    private void init(){
        initHead();
        initControls();
        initTimeCount();
    }

    /**
     * 设置控件
     */
    private void initControls() {
        btn = (Button) findViewById(R.id.userRegister_btn_register);
        btn.setOnClickListener(listener);
        btn = (Button) findViewById(R.id.register_btn_getSecurityCode);
        btn.setOnClickListener(listener);
    }

    /**
     * 设置时间的监听
     */
    private void initTimeCount() {
        // Bound to the same code button that startTimeCount disables.
        btn = (Button) findViewById(R.id.register_btn_getSecurityCode);
        time = new TimeCount(60000, 1000, btn);
    }

    /**
     * 按钮点击监听
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.userRegister_btn_register: //注册
                    // register runs only after every field check passes.
                    if (checkIsEmpty()) {
                        register();
                    }
                    break;
                case R.id.register_btn_getSecurityCode: //得到验证码
                    et = (EditText) findViewById(R.id.register_et_phone);
                    userPhone = et.getText().toString().trim();
                    // Only the length is checked; "0123456789" (10 characters) is refused, while
                    // any 11 characters pass.
                    if (userPhone.length() != 11) {
                        Toast.makeText(getApplicationContext(), "请输入正确的手机号码!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The countdown starts before sendCode is sent, so the button is locked
                        // whether or not that request succeeds.
                        startTimeCount((Button) v);
                        getSecurityCode();
                    }
                    break;
            }
        }
    };

    /**
     * 判断用户名和密码输入的正确性
     * @return
     */
    private boolean checkIsEmpty() {
        // Stays false unless all checks pass; they run in field order and only the first failure
        // is shown.
        boolean flag = false;
        et = (EditText) findViewById(R.id.register_et_userName);
        userName = et.getText().toString().trim();
        et = (EditText) findViewById(R.id.register_et_phone);
        userPhone = et.getText().toString().trim();
        et = (EditText) findViewById(R.id.register_et_securityCode);
        securityCode = et.getText().toString().trim();
        et = (EditText) findViewById(R.id.register_et_userPassword);
        userPassword = et.getText().toString().trim();
        et = (EditText) findViewById(R.id.register_et_reUserPassword);
        userRePassword = et.getText().toString().trim();

        // Accepts 6 to 20 characters inclusive, counted after trimming: "abcde" (5) and a
        // 21-character name are refused, while "abcdef" passes.
        if (userName.length() < 6 || userName.length() > 20) {
            Toast.makeText(getApplicationContext(), "输入的用户名格式不正确!", Toast.LENGTH_SHORT).show();
        }else if (userPhone.length() != 11) {
            Toast.makeText(getApplicationContext(), "请输入正确的手机号码!", Toast.LENGTH_SHORT).show();
        } else if ("".equals(securityCode)) {
            Toast.makeText(getApplicationContext(), "请输入验证码!", Toast.LENGTH_SHORT).show();
        } else if (userPassword.length() < 6) {
            Toast.makeText(getApplicationContext(), "输入的密码格式不正确!", Toast.LENGTH_SHORT).show();
        } else if ("".equals(userRePassword)) {
            Toast.makeText(getApplicationContext(), "请再次输入密码!", Toast.LENGTH_SHORT).show();
        } else if (!userPassword.equals(userRePassword)) {
            Toast.makeText(getApplicationContext(), "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * 设置获取验证码时计时器
     * @param btn
     */
    private void startTimeCount(Button btn) {
        // Starts the timer, then blocks clicks; this class never makes the button clickable again.
        time.start();
        btn.setClickable(false);
    }

    /**
     * 获取验证码
     */
    private void getSecurityCode() {
        // arg1 is the phone number just read and length-checked by the click handler.
        getSecurityCodeMap.put("arg0", "YOUR_SERVICE_KEY");
        getSecurityCodeMap.put("arg1", userPhone);
        wsh.RequestWebService(GetSecurityCodeMethod, getSecurityCodeMap, false);
    }

    /**
     * 注册
     */
    private void register() {
        // Arguments are positional: key, user name, phone, password, code, then mobType.
        registerMap.put("arg0", "YOUR_SERVICE_KEY");
        registerMap.put("arg1", userName);
        registerMap.put("arg2", userPhone);
        registerMap.put("arg3", userPassword);
        registerMap.put("arg4", securityCode);
        registerMap.put("arg5", mobType);
        wsh.RequestWebService(RegisterMethod, registerMap, true);
    }

    /**
     * 网络回调请求
     * @param Method
     * @param Json
     * @param isSuccess
     */
    @Override
    public void doWebServiceCallback(String Method, String Json,
                                     boolean isSuccess) {
        // Failed calls get a generic message and no parsing.
        if (!isSuccess) {
            Toast.makeText(getApplicationContext(), "您的网络或服务器异常", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(Json);
            if (GetSecurityCodeMethod.equals(Method)) {
                // A successful sendCode reply shows nothing; only ERROR brings up the server's
                // text.
                if (Utils.getJsonString(jsonObj, "STATUS").equals("ERROR")) {
                    String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
                    Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (RegisterMethod.equals(Method)) {
                if (Utils.getJsonString(jsonObj, "STATUS").equals("ERROR")) {
                    String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
                    Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reached only on a non-ERROR Registered reply; the activity then closes.
                Toast.makeText(getApplicationContext(), "注册成功!", Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (JSONException e) {
            // Unparseable replies are only logged, and the screen stays open without a message.
            e.printStackTrace();
        }
    }
}
