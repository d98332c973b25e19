/*
 * Runs one HTTP GET or POST per call on a new thread and hands the response back through mHandler
 * to the given Context, which must implement HttpCallback. Both request methods show a toast and
 * skip the request when no network is active. Otherwise they store name and context in fields and
 * start the worker. The worker posts message 1 with the name and body, or message 2 when the body
 * is null or empty, and the handler then calls Callback.
 */
package com.yh.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class GetHttpJson {
	Context context;
	String name="";
	
	
	/**
	 * Created along with the instance, so messages run on the looper of the thread that
	 * constructed this object.
	 */
	Handler mHandler=new Handler()
	{
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 请求名和结果随消息带回，同一实例上先后发出的请求不会互相覆盖
				String[] reply = (String[]) msg.obj;
				name = reply[0];
				Callback((HttpCallback) context, reply[1], true);
				break;
			case 2:
				// A failed request only shows a toast, and doHttpCallback is never called for it.
				Toast.makeText(context, "服务器出现异\ufffd?", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
	
	public interface HttpCallback {
		public void doHttpCallback(String name, String json,boolean isSuccess);
	}
	
	public void httpPostJson(final Context context, final String name, final String url, final String Parameters) {
		if (!WebServiceHelp.checkNetWork(context)) {
			Toast.makeText(context, "无法连接网络!", Toast.LENGTH_LONG).show();
		} else {
			this.name=name;
			this.context=context;
			new Thread()
			{
				public void run() {
					BasicHttpClient baseHttpClient=new BasicHttpClient();
					String jsonResult=baseHttpClient.httpPost(url, Parameters);
					if("".equals(jsonResult)||jsonResult==null)
					{
						mHandler.sendEmptyMessage(2);
					}
					else {
						mHandler.obtainMessage(1, new String[] { name, jsonResult }).sendToTarget();
						Thread.currentThread().interrupt();	
					}
			
				};
			}.start();
		}
	}
	
	public void httpJson(final Context context, final String name, final String url) {
		if (!WebServiceHelp.checkNetWork(context)) {
			Toast.makeText(context, "无法连接网络!", Toast.LENGTH_LONG).show();
		} else {
			this.name=name;
			this.context=context;
			new Thread()
			{
				public void run() {
					BasicHttpClient baseHttpClient=new BasicHttpClient();
					String jsonResult=baseHttpClient.httpGet(url);
					if("".equals(jsonResult)||jsonResult==null)
					{
						mHandler.sendEmptyMessage(2);
					}
					else {
						mHandler.obtainMessage(1, new String[] { name, jsonResult }).sendToTarget();
						Thread.currentThread().interrupt();
					}
			
				};
			}.start();
		}
	}
	

	
	public void Callback(HttpCallback WSCallback, String json,boolean isSuccess) {

		// Reads the name field, so it relies on handleMessage having set it from the reply just
		// before.
		WSCallback.doHttpCallback(name,json, isSuccess);
	}
	
}
