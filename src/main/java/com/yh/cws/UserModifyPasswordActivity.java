/*
 * Lets a signed-in user set a new login password by first requesting a verification code and then
 * submitting that code with the new password. Both buttons share one click listener. The code
 * button starts the countdown bound to it, disables it and sends sendCode for UserInfoHelp.mobile.
 * The reset button validates the three inputs and, if all pass, sends psdSeting with that mobile
 * number, the code and the new password. Results come back through doWebServiceCallback, keyed by
 * method name, which shows the server's error text or, after a successful change, a success toast
 * and closes the screen.
 */
package com.yh.cws;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class UserModifyPasswordActivity extends BaseActivity implements WebServiceHelp.WebServiceCallback {

    /**
     * Created in initTimeCount during onCreate; startTimeCount calls start on it, so it must exist
     * before any click can arrive.
     */
    TimeCount time;

    /**
     * Both request maps live as long as the activity; every call puts the same keys again, so each
     * request overwrites the earlier values rather than adding entries.
     */
    Map<String, String> getSecurityCodeMap = new HashMap<String, String>();
    Map<String, String> PasswordSettingMap = new HashMap<String, String>();
    /**
     * These method names are sent with the requests and also compared with the Method argument in
     * doWebServiceCallback to route each result, so changing one changes both uses.
     */
    String GetSecurityCodeMethod = "sendCode";
    String PasswordSetting = "psdSeting";
    String tempNamespace = "http://service.hd.org/";
    /**
     * The activity implements WebServiceCallback and passes itself as the first argument; this
     * runs during field initialization, before onCreate.
     */
    WebServiceHelp wsh = new WebServiceHelp(UserModifyPasswordActivity.this, "locked?wsdl", tempNamespace);
    /**
     * Filled by checkIsEmpty from the trimmed field text and read by modifyPassword, so validation
     * has to run before each submission.
     */
    String newUserPassword = "";
    String reNewUserPassword = "";
    String securityCode = "";

    /**
     * 在创建时执行
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //使用布局
        setContentView(R.layout.activity_user_modify_password);
        //初始化
        init();
    }

    /**
     * 初始化
     */
    private void init(){
        //设置标题
        initTitle("登录密码设置");
        //初始化头部
        initHead();
        //初始化控件
        initControls();
        //初始化CountTime
        initTimeCount();
    }

    /**
     * 根据输入专门修改标题
     * @param title
     */
    private void initTitle(String title){
        tv = (TextView) findViewById(R.id.head_title);
        tv.setText(title);
    }

    /**
     * 初始化所使用的控件
     */
    private void initControls(){
        btn = (Button) findViewById(R.id.modifyPassword_btn_getSecurityCode);
        btn.setOnClickListener(listener);
        btn = (Button) findViewById(R.id.modifyPassword_btn_reset);
        btn.setOnClickListener(listener);
    }

    /**
     * 初始化时间的CountTime
     */
    private void initTimeCount(){
        // Looks up the same code button again so the timer is tied to the view that startTimeCount
        // later disables.
        btn = (Button) findViewById(R.id.modifyPassword_btn_getSecurityCode);
        time = new TimeCount(60000, 1000, btn);
    }

    /**
     * 获取验证码
     */
    private void getSecurityCode() {
        // arg0 is the fixed key string; arg1 is the stored mobile number rather than typed input,
        // so no length check happens here as it does on the other screens.
        getSecurityCodeMap.put("arg0", "YOUR_SERVICE_KEY");
        getSecurityCodeMap.put("arg1", UserInfoHelp.mobile);
        wsh.RequestWebService(GetSecurityCodeMethod, getSecurityCodeMap, false);
    }

    /**
     * 设置获取验证码按钮,点击后即进入时间等待状态
     * @param btn
     */
    private void startTimeCount(Button btn) {
        // Starts the timer, then blocks further clicks on the button; this class itself never
        // makes the button clickable again.
        time.start();
        btn.setClickable(false);
    }

    /**
     * 重新设置密码
     */
    private void modifyPassword() {
        // Arguments are positional: key, stored mobile number, code, then new password, all as
        // read by the last checkIsEmpty call.
        PasswordSettingMap.put("arg0", "YOUR_SERVICE_KEY");
        PasswordSettingMap.put("arg1", UserInfoHelp.mobile);
        PasswordSettingMap.put("arg2", securityCode);
        PasswordSettingMap.put("arg3", newUserPassword);
        wsh.RequestWebService(PasswordSetting, PasswordSettingMap, true);
    }

    //按钮监听
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Only a submission that passes every check reaches the network.
                case R.id.modifyPassword_btn_reset:  //点击提交按钮后
                    if (checkIsEmpty()) {
                        modifyPassword();
                    }
                    break;
                case R.id.modifyPassword_btn_getSecurityCode:
                    // The countdown starts before the request is sent, so the button is locked
                    // whether or not sendCode later succeeds.
                    startTimeCount((Button) v);
                    getSecurityCode();
                    break;
            }
        }
    };

    /**
     * 检查设置的内容是否合适
     * @return
     */
    private boolean checkIsEmpty() {
        // Stays false unless every check passes; the checks run in order and only the first
        // failure is shown. Example: code "1234" with password "abc12" gives the format message,
        // since length 5 is under 6; "abc123" with a repeat of "abc124" passes those checks and
        // hits the mismatch message.
        boolean flag = false;
        et = (EditText) findViewById(R.id.modifyPassword_et_securityCode);
        // Values are trimmed, so surrounding spaces neither count toward the six-character minimum
        // nor reach the server.
        securityCode = et.getText().toString().trim();
        et = (EditText) findViewById(R.id.modifyPassword_et_newPassword);
        newUserPassword = et.getText().toString().trim();
        et = (EditText) findViewById(R.id.modifyPassword_et_newRePassword);
        reNewUserPassword = et.getText().toString().trim();
        if ("".equals(securityCode)) {
            Toast.makeText(getApplicationContext(), "请输入验证码!", Toast.LENGTH_SHORT).show();
        } else if (newUserPassword.length() < 6 ) {
            Toast.makeText(getApplicationContext(), "输入的密码格式不正确!", Toast.LENGTH_SHORT).show();
        } else if ("".equals(reNewUserPassword)) {
            Toast.makeText(getApplicationContext(), "请再次输入密码!", Toast.LENGTH_SHORT).show();
        } else if (!newUserPassword.equals(reNewUserPassword)) {
            Toast.makeText(getApplicationContext(), "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * 网络请求回调方法
     * @param Method
     * @param Json
     * @param isSuccess
     */
    @Override
    public void doWebServiceCallback(String Method, String Json,
                                     boolean isSuccess) {
        // A failed call shows a generic message and skips parsing.
        if (!isSuccess) {
            Toast.makeText(getApplicationContext(), "您的网络或服务器异常", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(Json);
            if (GetSecurityCodeMethod.equals(Method)) {
                // For sendCode only an ERROR status produces feedback; any other status leaves the
                // screen unchanged.
                if (Utils.getJsonString(jsonObj, "STATUS").equals("ERROR")) {
                    String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
                    Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (PasswordSetting.equals(Method)) {
                if (Utils.getJsonString(jsonObj, "STATUS").equals("ERROR")) {
                    String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
                    Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reached only when the psdSeting status is not ERROR; the activity then closes.
                Toast.makeText(getApplicationContext(), "密码修改成功!", Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON is only logged, leaving the screen open with no
            // message.
            e.printStackTrace();
        }
    }
}
