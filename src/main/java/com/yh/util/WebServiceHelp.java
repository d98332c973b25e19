/*
 * Calls a SOAP service through ksoap2 on an AsyncTask and delivers the reply to the Context, which
 * must implement WebServiceCallback. The two-argument constructor selects SOAP 1.2 with .NET
 * encoding; the three-argument one selects SOAP 1.1 and appends urlParams to the base URL.
 * RequestWebService checks the network, may show a progress dialog, records the method and map,
 * resets count, and starts Request. CallWebService retries on IOException by starting another
 * Request, and it reports other failures as "" with isSuccess false.
 */
package com.yh.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class WebServiceHelp {
	
	Context context;

	String Namespace = "";
	
	String Method,temp = "";
	
	ProgressDialog progressDialog;
	
	/**
	 * Attempt number, set to 1 per RequestWebService and raised after each IOException retry.
	 */
	int count ;
	
	String UrlParams = "";
	
	boolean isDotNet = true;
	
	boolean isNeedLoadDialog = false;
	
	/**
	 * Kept with Method so a retry can resend the same call; Method also labels every callback.
	 */
	Map<String, String> map;
	
	int soapVesion;

/**
 * WebService回调interface
 * @param method  --调用的服务的方法名
 * @param json  --回调的json数据
 * @param isSuccess --回调是否成功
 */
	public interface WebServiceCallback {
		public void doWebServiceCallback(String method, String json,
				boolean isSuccess);
	}

	//.NET webService (SOAP 1.2)
	public WebServiceHelp(Context context, String Namespace) {
		soapVesion = SoapEnvelope.VER12;
		// A null or empty namespace keeps the default "".
		if (!"".equals(Namespace) && Namespace != null) {
			this.Namespace = Namespace;
		}
		this.context = context;
	}
	
	//Java自制webService
	public WebServiceHelp(Context context,String urlParams, String Namespace) {
		soapVesion = SoapEnvelope.VER11;
		if (!"".equals(urlParams) && urlParams != null) {
			UrlParams = urlParams;
		}
		if (!"".equals(Namespace) && Namespace != null) {
			this.Namespace = Namespace;
		}
		this.context = context;
		isDotNet = false;
	}

	/**
	 * 请求WebService
	 * @param method  --调用服务的方法名
	 * @param map  --调用服务方法对应的参数
	 * @param isNeedLoadDialog -- 是否显示等待框
	 */
	public void RequestWebService(String method, Map<String, String> map,boolean isNeedLoadDialog) {
		if (!checkNetWork(context)) {
			Toast.makeText(context, "无法连接网络!", Toast.LENGTH_SHORT).show();
			Callback((WebServiceCallback) context, "", false);
		} else {
			this.isNeedLoadDialog = isNeedLoadDialog;
			if(isNeedLoadDialog)
				progressDialog = ProgressDialog.show(context, "正在加载", "Please wait...",true,false);	
			Method = method;
			this.map = map;
			count = 1;
			Request(method, map);
		}
	}

	/**
	 * 检测网络状态
	 */
	public static boolean checkNetWork(Context context)
	{
		boolean newWorkOK = false;
		ConnectivityManager connectManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the presence of an active network is checked.
		if (connectManager.getActiveNetworkInfo() != null) {
			newWorkOK = true;
		}
		return newWorkOK;
	}
	
	//异步请求
	public void Request(Object... params) {
		new AsyncTask<Object, Object, String>() {

			@Override
			protected String doInBackground(Object... params) {
				// Two params mean method and map, and one means a call without parameters.
				// Anything else returns null, which onPostExecute ignores.
				if (params != null && params.length == 2) {
					return CallWebService((String) params[0],
							(Map<String, String>) params[1]);
				} else {
					if (params != null && params.length == 1) {
						return CallWebService((String) params[0], null);
					} else {
						return null;
					}
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// null means CallWebService already reported a failure, started a retry, or got no
				// response, so nothing is delivered here.
				if (result != null) {
					Callback((WebServiceCallback) context, result, true);
				}
			}
		}.execute(params);
	}

	//消息通道
	static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		};
	};

	//返回请求返回值
	public void Callback(final WebServiceCallback WSCallback,
			final String json, final boolean isSuccess) {
		// Posting runs the dismiss and the callback on the handler's thread even when called from
		// doInBackground.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(isNeedLoadDialog)
					progressDialog.dismiss();
				WSCallback.doWebServiceCallback(Method, json, isSuccess);
			}
		});
	}

	//调用
	public String CallWebService(String MethodName, Map<String, String> Params) {
		SoapObject request = new SoapObject(Namespace, MethodName);

		if (Params != null) {
			// 值以",int"结尾的参数按整数传递
			Iterator<Map.Entry<String, String>> iter = Params.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				temp = entry.getValue();
				if(temp.contains(",int"))
				{
					// For example, "5,int" is sent as the integer 5.
					temp = temp.split(",")[0];
					request.addProperty(entry.getKey(),	Integer.valueOf(temp));
				}
				else
					request.addProperty(entry.getKey(), entry.getValue());
			}
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				soapVesion);
		envelope.bodyOut = request;
		envelope.dotNet = isDotNet;
		// The three-argument constructor's path suffix is appended here; the .NET constructor
		// leaves it empty.
		HttpTransportSE se = new HttpTransportSE(UrlHelp.WEB_SERVICE_URL
				+ UrlParams);
		SoapPrimitive result;
		try {
			se.call(null, envelope);
		} catch (HttpResponseException e) {
			e.printStackTrace();
			Callback((WebServiceCallback) context, "", false);
			return null;
		} catch (IOException e) {

			// Each IOException below the tenth attempt starts a fresh Request and then increments
			// count. Under AsyncTask's default serial executor, that new task runs after this one
			// returns and sees the new count. The tenth failure shows a toast and reports failure.
			if(count>=10)
			{
				// 此处在后台线程中，Toast需切换到主线程显示
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "网络不给力", Toast.LENGTH_SHORT).show();
					}
				});
				Callback((WebServiceCallback) context, "", false);
			}
			else {
				
				Log.e("ksoap2异常", Method+"第"+count+"次请求失败,尝试请求第"+(count+1)+"次");
				Request(Method, map);
				count ++;
				e.printStackTrace();
			}
			return null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			Callback((WebServiceCallback) context, "", false);
			return null;
		}
		try {
			// The response text is returned to onPostExecute, which delivers it as a success.
			result = (SoapPrimitive) envelope.getResponse();
			if (result != null) {
				Log.d("----收到的回复----", result.toString());
				return result.toString();
			}
		} catch (SoapFault e) {
			Log.e("----发生错误---", e.getMessage());
			e.printStackTrace();
			Callback((WebServiceCallback) context, "", false);
		}
		return null;
	}
}
