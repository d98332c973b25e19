/*
 * Settings screen that opens the password and phone-number screens, switches the stored language
 * flag, and closes with result code 3 when the back arrow is tapped. UserInfoHelp.readLanguage
 * sets the label and the title at startup. The toggle stores the opposite flag as the string
 * "true" or "false" and updates the same two views, so both code paths must keep the same text
 * pairs.
 */
package com.yh.cws;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.yh.util.UserInfoHelp;

public class UserSettingsActivity extends BaseActivity{
    /**
     * A single field reused for each of the three rows; only the listener attached to each row
     * outlives initControls.
     */
    RelativeLayout rl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        init();
    }
    private void init() {
        initLanauge();
        initControls();
    }
    
    private void initLanauge() {
        TextView t1 = (TextView)findViewById(R.id.userSettings_languageConfigContent);
        // A true flag shows the Chinese label with the English title "Setting", and false shows
        // the reverse. The toggle branches in the listener mirror this pairing.
        if(UserInfoHelp.readLanguage(this)==true){
            t1.setText("语言设置【中文】");
            initTitle("Setting");
        }else{
            t1.setText("Language【English】");
            initTitle("设置");
        }
    }

    private void initTitle(String title) {
        tv = (TextView) findViewById(R.id.head_title);
        tv.setText(title);
    }

    private void initControls() {
        rl = (RelativeLayout) findViewById(R.id.userSettings_loginPassword);
        rl.setOnClickListener(listener);
        rl = (RelativeLayout) findViewById(R.id.userSettings_phoneNum);
        rl.setOnClickListener(listener);
        rl = (RelativeLayout) findViewById(R.id.userSettings_languageConfigBtn);
        rl.setOnClickListener(listener);
        iv = (ImageView) findViewById(R.id.head_back);
        iv.setOnClickListener(listener);
    }
    
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.userSettings_loginPassword:
                intent = new Intent(getApplicationContext(), UserModifyPasswordActivity.class);
                startActivity(intent); 
                break;
            case R.id.userSettings_phoneNum:
                intent = new Intent(getApplicationContext(), UserPhoneNumSettingsActivity.class);
                startActivity(intent); 
                break;
            case R.id.userSettings_languageConfigBtn:
            	TextView t1 = (TextView)findViewById(R.id.userSettings_languageConfigContent);
            	if(UserInfoHelp.readLanguage(UserSettingsActivity.this)==true){
            		// Stores the new value first and then sets the views to match it, giving the
            		// same result initLanauge would produce on the next start.
            		UserInfoHelp.RefreshLanguage("false",         UserSettingsActivity.this);
            		t1.setText("Language【English】");
            		initTitle("设置");
            	}else{
            		UserInfoHelp.RefreshLanguage("true",         UserSettingsActivity.this);
            		t1.setText("语言设置【中文】");
            		initTitle("Setting");
            	}
                break;
            case R.id.head_back:
            {
                final Intent intent = new Intent(UserSettingsActivity.this, IndexActivity.class);
                // Returns result code 3 with an Intent that has no extras, and the activity then
                // closes.
                setResult(3, intent);
                finish();
                break;
            }
            default:
                break;
            }
        }
    };
}
