package com.yh.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class GetHttpJson {
	Context context;
	String name="";
	String jsonResult="";
	
	
	Handler mHandler=new Handler()
	{
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Callback((HttpCallback) context, jsonResult, true);
				break;
			case 2:
				Toast.makeText(context, "服务器出现异\ufffd?", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	
	public interface HttpCallback {
		public void doHttpCallback(String name, String json,boolean isSuccess);
	}
	
	public void httpPostJson(final Context context, String name, final String url, final String Parameters) {
		if (!WebServiceHelp.checkNetWork(context)) {
			Toast.makeText(context, "无法连接网络!", Toast.LENGTH_LONG).show();
		} else {
			this.name=name;
			this.context=context;
			new Thread()
			{
				public void run() {
					BasicHttpClient baseHttpClient=new BasicHttpClient();
					jsonResult=baseHttpClient.httpPost(url, Parameters);
					if("".equals(jsonResult)||jsonResult==null)
					{
						mHandler.sendEmptyMessage(2);
					}
					else {
						mHandler.sendEmptyMessage(1);
						Thread.currentThread().interrupt();	
					}
			
				};
			}.start();
		}
	}
	
	public void httpJson(final Context context, String name, final String url) {
		if (!WebServiceHelp.checkNetWork(context)) {
			Toast.makeText(context, "无法连接网络!", Toast.LENGTH_LONG).show();
		} else {
			this.name=name;
			this.context=context;
			new Thread()
			{
				public void run() {
					BasicHttpClient baseHttpClient=new BasicHttpClient();
					jsonResult=baseHttpClient.httpGet(url);
					if("".equals(jsonResult)||jsonResult==null)
					{
						mHandler.sendEmptyMessage(2);
					}
					else {
						mHandler.sendEmptyMessage(1);
					}
			
				};
			}.start();
			Thread.currentThread().interrupt();
		}
	}
	

	
	public void Callback(HttpCallback WSCallback, String json,boolean isSuccess) {

		WSCallback.doHttpCallback(name,json, isSuccess);
	}
	
}
