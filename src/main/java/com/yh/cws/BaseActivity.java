/*
 * Package-visible view and intent fields that subclasses assign while building their screens
 * (HelpActivity reuses intent and tv), plus initHead for the back button.
 */
package com.yh.cws;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Base of the app's screens: shared view fields that each screen reuses while it looks up its
 * views, and the header's back button.
 */
public class BaseActivity extends Activity {

	Intent intent;
	ImageView iv;
	Button btn;
	LinearLayout ll;
	TextView tv;
	EditText et;
	ListView listView;

	/**
	 * 头部返回按钮：关闭当前页面
	 */
	protected void initHead() {
		// Needs a layout with head_back already set by setContentView, or the listener call fails
		// on a null view.
		iv = (ImageView) findViewById(R.id.head_back);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
