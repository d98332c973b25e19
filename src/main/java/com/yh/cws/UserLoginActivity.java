/*
 * Logs a user in through the loginNew web-service method and keeps the session on the device.
 * initUserInfo prefills the fields from the saved userName.txt, and the login button checks the
 * trimmed fields before sending the request. doWebServiceCallback either shows the server's error
 * text, or copies the returned profile into UserInfoHelp, writes three local files and opens
 * IndexActivity with the LOCKEDLIST array. userName and userPassword are shared by checkIsEmpty,
 * login and the save step, so the values saved are exactly the ones sent.
 */
package com.yh.cws;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.yh.util.FilesHelp;
import com.yh.util.UserInfoHelp;
import com.yh.util.Utils;
import com.yh.util.WebServiceHelp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends BaseActivity implements WebServiceHelp.WebServiceCallback{

	/**
	 * Request arguments, overwritten key by key on every login.
	 */
	Map<String, String> map = new HashMap<String,String>();
	
	String loginMethod = "loginNew";
	String tempNamespace = "http://service.example/";
	/**
	 * Created in a field initializer with this activity as the callback target, so replies arrive
	 * in doWebServiceCallback.
	 */
	WebServiceHelp wsh = new WebServiceHelp(this,"locked?wsdl",tempNamespace);
	String userName = "";
	String userPassword = "";
	
	FilesHelp fh = new FilesHelp();
	
	int akBtnId = 0;
	int initBtnId = 0;
	int richBtnId = 0;
	int setTagBtnId = 0;
	int delTagBtnId = 0;
	int clearLogBtnId = 0;
	int showTagBtnId = 0;
	int unbindBtnId = 0;
	int setunDisturbBtnId = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        init();
    }

    private void init(){
    	initControls();
    	initUserInfo();
    }
    
    private void initControls(){
    	btn = (Button)findViewById(R.id.userLogin_btn_login);
		btn.setOnClickListener(listener);
		
		btn = (Button)findViewById(R.id.userLogin_btn_registener);
		btn.setOnClickListener(listener);
		
		btn = (Button)findViewById(R.id.userLogin_btn_resetPassword);
		btn.setOnClickListener(listener);
    }
    
    private void initUserInfo(){
    	// With no saved file, both fields stay empty and the user has to type them.
    	if (fh.fileIsExists("userName.txt", this)) {
    		String userInfo = fh.getTxtFileStr("userName.txt", this);
    		
    		// 只按第一个逗号分开，密码里的逗号照样保留
    		String[] saved = userInfo.split(",", 2);
    		userName = saved[0];
    		userPassword = saved.length > 1 ? saved[1] : "";
    		
    		et = (EditText)findViewById(R.id.userLogin_et_userName);
    		et.setText(userName);
    		et = (EditText)findViewById(R.id.userLogin_et_userPwd);
    		et.setText(userPassword);
		}
    }
    
    private View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.userLogin_btn_login:
                	// Nothing is sent unless both trimmed fields are non-empty.
                	if (checkIsEmpty()) {
                		login();
					}
                    break;
                case R.id.userLogin_btn_registener:
                	intent = new Intent(getApplicationContext(),UserRegisterActivity.class);
                	startActivity(intent);
                	break;
                case R.id.userLogin_btn_resetPassword:
                	intent = new Intent(getApplicationContext(),UserResetPasswordActivity.class);
                	startActivity(intent);
                	break;
            }
        }
    };
    
    /**
     * Also copies the trimmed field values into userName and userPassword, which login reads, so
     * it must run before login. The name is checked first, so at most one toast appears.
     */
    private boolean checkIsEmpty(){
    	boolean isOK = true;
    	et = (EditText)findViewById(R.id.userLogin_et_userName);
    	userName = et.getText().toString().trim();
    	
    	et = (EditText)findViewById(R.id.userLogin_et_userPwd);
    	userPassword = et.getText().toString().trim();
    	
    	if ("".equals(userName)) {
    		Toast.makeText(getApplicationContext(), "请输入用户名", Toast.LENGTH_SHORT).show();
    		isOK = false;
		}else if ("".equals(userPassword)) {
			Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT).show();
			isOK = false;
		}
    	return isOK;
    }
    
    @Override  
   public boolean onKeyDown(int keyCode, KeyEvent event) {  
       // Consuming the back key keeps the user on the login screen. Every other key gets the
       // default handling.
       if (keyCode == KeyEvent.KEYCODE_BACK) {  
               return true;
       }  
       return super.onKeyDown(keyCode, event);  
   }
    
    
    private void login(){
    	// Empty push identifiers are replaced with "0" before sending. The replacement is written
    	// back into UserInfoHelp, so later reads see "0" as well.
    	if ("".equals(UserInfoHelp.baiduPush_appid)){UserInfoHelp.baiduPush_appid = "0";}
    	if ("".equals(UserInfoHelp.baiduPush_channelId)){UserInfoHelp.baiduPush_channelId = "0";}
    	if ("".equals(UserInfoHelp.baiduPush_requestId)){UserInfoHelp.baiduPush_requestId = "0";}
    	if ("".equals(UserInfoHelp.baiduPush_userId)){UserInfoHelp.baiduPush_userId = "0";}
    	
    	map.put("arg0", "YOUR_SERVICE_KEY");
    	map.put("arg1", userName);
    	map.put("arg2", userPassword);
    	map.put("arg3", "2");
    	map.put("arg4", UserInfoHelp.baiduPush_appid);
    	map.put("arg5", UserInfoHelp.baiduPush_channelId);
    	map.put("arg6", UserInfoHelp.baiduPush_requestId);
    	map.put("arg7", UserInfoHelp.baiduPush_userId);
    	
    	wsh.RequestWebService(loginMethod, map,true);
    }
    
    /**
     * Parses the whole reply again and reads USERINFO as a string that holds a nested JSON object.
     * InstructionsUrl and LatestActivityUrl come from the outer object. A JSONException stops the
     * copying part way, and fields copied before it keep their new values.
     */
    private void setUserLoginStatus(String Json){
    	JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(Json);
			JSONObject userInfoJsonObj = new JSONObject(Utils.getJsonString(jsonObj, "USERINFO"));
			UserInfoHelp.userPassword = userPassword;
			UserInfoHelp.mobile = Utils.getJsonString(userInfoJsonObj, "mobPhone");
			UserInfoHelp.creatTime = Utils.getJsonString(userInfoJsonObj, "creatTimeStr");
			UserInfoHelp.lastLoginTime = Utils.getJsonString(userInfoJsonObj, "lastLoginTimeStr");
			UserInfoHelp.email = Utils.getJsonString(userInfoJsonObj, "email");
			UserInfoHelp.name = Utils.getJsonString(userInfoJsonObj, "cnname");
			UserInfoHelp.userNameS = Utils.getJsonString(userInfoJsonObj, "userName");
			
			UserInfoHelp.InstructionsUrl = Utils.getJsonString(jsonObj, "InstructionsUrl");
			UserInfoHelp.LatestActivityUrl = Utils.getJsonString(jsonObj, "LatestActivityUrl");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
	@Override
	public void doWebServiceCallback(String Method, String Json,
			boolean isSuccess) {
		if (!isSuccess) {
			Toast.makeText(getApplicationContext(), "您的网络或服务器异常", Toast.LENGTH_SHORT).show();
		}else{
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(Json);
				if (loginMethod.equals(Method)) {
					// A reply that arrives successfully can still report a rejected login through
					// STATUS, so isSuccess alone does not mean the login was accepted.
					if (Utils.getJsonString(jsonObj, "STATUS").equals("ERROR")) {
						String errorContent = Utils.getJsonString(jsonObj, "ERRORCONTENT");
						Toast.makeText(getApplicationContext(), errorContent, Toast.LENGTH_SHORT).show();
					}else{
						String strUserInfo = Utils.getJsonString(jsonObj, "USERINFO");
						
						String GGSTATUS = Utils.getJsonString(jsonObj, "GGSTATUS");
						if ("SUCCESS".equals(GGSTATUS)) {
							Utils.getJsonString(jsonObj, "GGCONTENT");
						}
						
						// USERINFO arrives as a string, so it is parsed into its own object to
						// read userName and isLanguage.
						JSONObject jsonUserName = new JSONObject(strUserInfo);
						String strUserName = Utils.getJsonString(jsonUserName, "userName");
						
						// isLanguage is parsed as an integer, and only the value 1 triggers the
						// language refresh.
						if (Integer.valueOf(Utils.getJsonString(jsonUserName, "isLanguage"))==1) {
							UserInfoHelp.RefreshLanguage("true", this);
						}
						
						setUserLoginStatus(Json);
						fh.saveTextStr("isLogin.txt", "True", this);
						fh.saveTextStr("userInfo.txt", Json, this);
						// Saved as name,password. initUserInfo splits on the first comma only, so
						// bob,a,b is read back as the name bob and the password a,b.
						fh.saveTextStr("userName.txt", userName+","+userPassword, this);
						
						UserInfoHelp.userNameS = strUserName;
						
						intent = new Intent(getApplicationContext(),IndexActivity.class);
						//Json:LOCKEDLIST信息
						
						JSONArray list = jsonObj.getJSONArray("LOCKEDLIST");
						String rel = list.toString();
						// The same array text goes to UserInfoHelp and into the json extra,
						// together with isFromLogin set to true.
						UserInfoHelp.RefreshLocked(rel, this);
						intent.putExtra("json", rel);
						intent.putExtra("isFromLogin", true);
						startActivity(intent);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
