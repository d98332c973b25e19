/*
 * Reads two extras from its launching intent and fills the header title and a WebView with them.
 */
package com.yh.cws;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows the page at the "url" extra under the header title given in "title".
 */
public class HelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the lookups and initHead, which search this layout for their views.
		setContentView(R.layout.activity_help);
		intent = getIntent();
		tv = (TextView) findViewById(R.id.head_title);
		tv.setText(intent.getStringExtra("title"));
		initHead();
		WebView webView = (WebView) findViewById(R.id.help_webView);
		webView.loadUrl(intent.getStringExtra("url"));
	}
}
