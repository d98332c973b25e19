/*
 * Drives a password reset in two server round trips: first it asks for a verification code for the
 * entered phone number, then it submits the phone, code and new password. Both buttons share one
 * click listener. The code button starts a 60-second countdown on itself before calling
 * getSecurityCode. The reset button runs checkIsEmpty, which copies all four inputs into the user*
 * fields that resetPassword then sends. Replies arrive through doWebServiceCallback, which tells
 * the two requests apart by comparing the method name with GetSecurityCodeMethod or
 * FindPasswordMethod.
 */
package com.yh.cws;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.yh.util.TimeCount;
import com.yh.util.Utils;
import com.yh.util.WebServiceHelp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserResetPasswordActivity extends BaseActivity implements WebServiceHelp.WebServiceCallback{
    /**
     * Created in initTimeCount during onCreate, so it exists before any click can reach
     * startTimeCount.
     */
    TimeCount time;
    /**
     * Reused for every reset request; put overwrites the same four keys each time, so no value
     * from an earlier attempt survives.
     */
    Map<String, String> ResetPasswordMap = new HashMap<String, String>();
    Map<String, String> getSecurityCodeMap = new HashMap<String, String>();
    /**
     * The same strings name the remote operation and serve as the key doWebServiceCallback matches
     * to route each reply.
     */
    String FindPasswordMethod = "findPsd";
    String GetSecurityCodeMethod = "sendCode";
    String tempNamespace = "http://service.example/";
    /**
     * Built in a field initializer with this activity as the callback receiver, so replies come
     * back to doWebServiceCallback.
     */
    WebServiceHelp wsh = new WebServiceHelp(this, "locked?wsdl", tempNamespace);
    String userPhone = "";
    String securityCode = "";
    String userNewPassword = "";
    String userRePassword = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_reset_password);
        init();
    }

    private void init() {
        initTitle("重置密码");
        initHead();
        initControls();
        // Runs after initControls; both look up the same code button, and the countdown is bound
        // to that view.
        initTimeCount();
    }
    private void initTitle(String title) {
        tv = (TextView) findViewById(R.id.head_title);
        tv.setText(title);
    }
    private void initControls() {
        btn = (Button) findViewById(R.id.resetPassword_btn_getSecurityCode);
        btn.setOnClickListener(listener);
        btn = (Button) findViewById(R.id.resetPassword_btn_reset);
        btn.setOnClickListener(listener);
    }
    private void initTimeCount() {
        btn = (Button) findViewById(R.id.resetPassword_btn_getSecurityCode);
        // 60000 ms in total with a 1000 ms tick, which gives sixty one-second ticks on the code
        // button.
        time = new TimeCount(60000, 1000, btn);
    }
    
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.resetPassword_btn_getSecurityCode:
                et = (EditText) findViewById(R.id.resetPassword_et_phone);
                userPhone = et.getText().toString().trim();
                // Only the length is checked: a 10-digit entry is rejected, while any 11
                // characters pass, letters included.
                if (userPhone.length() != 11) {
                    Toast.makeText(getApplicationContext(), "请输入正确的手机号码!", Toast.LENGTH_SHORT).show();
                }
                else {
                    // The countdown starts before the request is sent, so the button is locked
                    // even when the request then fails.
                    startTimeCount((Button)v);
                    getSecurityCode();
                }
                break;
            case R.id.resetPassword_btn_reset:
                if (checkIsEmpty()) {
                    resetPassword();
                }
                break;
            default :
                break;
            }
        }
    };
    /**
     * Returns true only when every field passes, despite its name. It also fills userPhone,
     * securityCode and the two password fields, so it must run before resetPassword. The checks
     * run in order, and the first failure shows its toast and ends the chain.
     */
    private boolean checkIsEmpty() {
        et = (EditText) findViewById(R.id.resetPassword_et_phone);
        userPhone = et.getText().toString().trim();
        et = (EditText) findViewById(R.id.resetPassword_et_securityCode);
        securityCode = et.getText().toString().trim();
        et = (EditText) findViewById(R.id.resetPassword_et_userPassword);
        userNewPassword = et.getText().toString().trim();
        et = (EditText) findViewById(R.id.resetPassword_et_reUserPassword);
        userRePassword = et.getText().toString().trim();
        boolean valid;
        if (userPhone.length() != 11) {
            Toast.makeText(getApplicationContext(), "请输入正确的手机号码!", Toast.LENGTH_SHORT).show();
            valid = false;
        }
        else if("".equals(securityCode)) {
            Toast.makeText(getApplicationContext(), "请输入验证码!", Toast.LENGTH_SHORT).show();
            valid = false;
        }
        else if(userNewPassword.length() < 6) {
            Toast.makeText(getApplicationContext(), "输入的密码格式不正确!", Toast.LENGTH_SHORT).show();
            valid = false;
        }
        else if(!userNewPassword.equals(userRePassword)) {
            Toast.makeText(getApplicationContext(), "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
            valid = false;
        }
        else {
            valid = true;
        }
        return valid;
    }
    private void startTimeCount(Button btn) {
        time.start();
        // The button is made unclickable here and is not made clickable again anywhere in this
        // class.
        btn.setClickable(false);
    }
    
    private void getSecurityCode() {
        getSecurityCodeMap.put("arg0", "YOUR_ANDROID_KEY");
        getSecurityCodeMap.put("arg1", userPhone);
        wsh.RequestWebService(GetSecurityCodeMethod, getSecurityCodeMap , false);
    }
    private void resetPassword() {
        ResetPasswordMap.put("arg0", "YOUR_ANDROID_KEY");
        ResetPasswordMap.put("arg1", userPhone);
        ResetPasswordMap.put("arg2", securityCode);
        ResetPasswordMap.put("arg3", userNewPassword);
        wsh.RequestWebService(FindPasswordMethod, ResetPasswordMap , true);
    }

    @Override
    public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
        // One generic toast covers a failure of either request.
        if (!isSuccess) {
            Toast.makeText(getApplicationContext(), "您的网络或服务器异常", Toast.LENGTH_SHORT).show();
        }
        else { 
            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(Json);
                if (GetSecurityCodeMethod.equals(Method)) {
                    String para = Utils.getJsonString(jsonObj, "STATUS");
                    // A code request that succeeds shows nothing; only STATUS "ERROR" shows the
                    // server's ERRORCONTENT.
                    if (para.equals("ERROR")) { 
                        String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
                        Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
                    }
                }
                else if (FindPasswordMethod.equals(Method)) {
                    String para = Utils.getJsonString(jsonObj, "STATUS");
                    if (para.equals("ERROR")) { 
                        String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
                        Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "密码修改成功!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
