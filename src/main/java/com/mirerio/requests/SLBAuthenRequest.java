/*
 * Uploads files as a multipart POST and reports the servlet's JSON reply through an
 * SLBAuthenAction. work builds an UploadServlet URL from serverUrl, authId, before and an encoded
 * urlSign in args, then calls uploadTo. uploadTo sets a JSESSIONID cookie from args and sends
 * every args entry as a form part over a client from initHttpClient. It fills mapResult with
 * responseCode 0, 1, 2 or 5 and sends it, shutting that client down in the finally.
 */
package com.mirerio.requests;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.mirerio.action.SLBAuthenAction;
import com.mirerio.base.BaseWork;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SLBAuthenRequest extends BaseWork implements Runnable {
	HashMap<String, Object> mapResult = new HashMap<String, Object>();
	private byte[] mBuff = null;
	private int errorCode;
	private String errorMessage;
	private String mResult;
	private String mUrl = null;

	public SLBAuthenRequest(Context context, HashMap args) {
		super(context, args);
	}

	public void run() {
		work();
	}

	public void work() {
		Log.i("dengchen", "UploadVideoRequest.java...work()....enter");
		String urlSign = "";
		try {
			// Only urlSign is URL-encoded as UTF-8; authId and before are appended as they are.
			urlSign = URLEncoder.encode(args.get("urlSign").toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// serverUrl is joined to the servlet path as is, so it must already end where that path
		// should begin.
		mUrl = args.get("serverUrl").toString() + "servlet/UploadServlet?authId="
				+ args.get("authId").toString() + "&before=" + args.get("before").toString() + "&urlSign="
				+ urlSign;
		Log.i("dengchen", "url = " + mUrl);
		uploadTo(mUrl, args);
	}

	/**
	 * 文件上传
	 * 
	 * @param url
	 *            上传地址
	 * @param args
	 *            表单参数
	 */
	@SuppressWarnings("deprecation")
	public String uploadTo(String url, Map args) {
		HttpPost httpPost = new HttpPost(url);
		StringBuilder sbCookie = new StringBuilder();
		// This runs before the try, so a missing jsessionid throws out of uploadTo and no action
		// is sent.
		sbCookie.append("JSESSIONID=").append(args.get("jsessionid").toString().trim());
		sbCookie.append(";");
		httpPost.addHeader(new BasicHeader("Cookie", sbCookie.toString()));
		
		String result = "{\"errorInfo\":\"文件上传成功!\",\"errorNo\":\"0\"}";
		HttpClient httpclient = null;
		try {
			httpclient = initHttpClient("UTF-8");
			MultipartEntity mulentity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			Iterator itera = args.keySet().iterator();
			while (itera.hasNext()) {
				// Every key must be a String. String values become text parts, and anything else
				// must be a FileBody or the cast throws and 5 is sent. All args, including
				// serverUrl and jsessionid, are posted as parts.
				String key = (String) itera.next();
				Object value = args.get(key);
				if (value instanceof String) {
					mulentity.addPart(key, new StringBody(value
							.toString().trim()));
				} else {
					FileBody filebody = (FileBody) value;
					mulentity.addPart(key, filebody);
				}
			}
			httpPost.setEntity(mulentity);
			HttpResponse response = httpclient.execute(httpPost);
			int code = response.getStatusLine().getStatusCode();
			// The body is read for every status; a response without an entity throws here and ends
			// as responseCode 5.
			byte[] buffer=EntityUtils.toByteArray(response.getEntity());
			// On 200 the servlet's reply is read into responseCode 0 with the file fields, or 1 with
			// errMsg as msg. Any other status gives 2 and an exception 5, as the other requests do.
			if (code == 200) {
				JSONObject json = new JSONObject(new String(buffer, "UTF-8"));
				Bundle bundle = new Bundle();
				// A reply without a boolean success key throws a JSONException, so it is reported
				// as 5 rather than 1.
				if (json.getBoolean("success")) {
					bundle.putString("fileName", json.getString("fileName"));
					bundle.putString("filePath", json.getString("filePath"));
					bundle.putString("endTime", json.getString("endTime"));
					bundle.putString("afterSign", json.getString("afterSign"));
					mapResult.put("responseCode", 0);
				} else {
					bundle.putString("msg", json.getString("errMsg"));
					mapResult.put("responseCode", 1);
				}
				mapResult.put("bundle", bundle);
			} else {
				mapResult.put("responseCode", 2);
			}
			// The action is sent before the body is logged and the request aborted.
			sendMessage(new SLBAuthenAction(mapResult));
			String lo = new String(buffer, "utf-8");
			Log.i("dengchen", "lo = " + lo);
			// The body has already been read in full, so abort only closes this connection before
			// the finally shuts the manager down.
			httpPost.abort();
		} catch (Exception e) {
			Log.i("dengchen", "e = " + e.toString());
			result = "{\"errorInfo\":\""
					+ Log.getStackTraceString(e) + "\",\"errorNo\":\"-119\"}";
			httpPost.abort();
			mapResult.put("responseCode", 5);
			sendMessage(new SLBAuthenAction(mapResult));
		} finally {
			// each upload makes its own client, so its connections are closed with it
			if (httpclient != null) httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	private DefaultHttpClient initHttpClient(String charSet) {
		HttpParams params = new BasicHttpParams();
		// 设置基本参数
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, charSet);
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpProtocolParams.setUserAgent(params,
				"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
		// 连接超时
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		// 请求超时
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);
		// 从连接池中取连接的超时时间
		ConnManagerParams.setTimeout(params, 60 * 1000);

		// 设置最大连接数
		ConnManagerParams.setMaxTotalConnections(params, 100);

		// 设置每个路由最大连接数
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(100);
		// With 100 connections both in total and per route, the pool never limits a single upload,
		// which uses one connection.
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		// 设置HttpClient支持HTTP和HTTPS两种模式
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// 使用线程安全的连接管理来创建HttpClient
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
		DefaultHttpClient customerHttpClient = new DefaultHttpClient(conMgr, params);
		
		customerHttpClient.setHttpRequestRetryHandler(retryHandler);
		return customerHttpClient;
	}

	/**
	 * Stateless, so one static instance serves every client. executionCount counts attempts made
	 * so far: a failure on attempt 1 or 2 is retried and a failure on attempt 3 stops, so there
	 * are at most three attempts.
	 */
	private static HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
		final int tryCount = 3;

		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			// 达到重试次数后不再尝试重连
			if (executionCount >= tryCount) {
				return false;
			}

			// Every branch, and the fall-through after them, returns true, so below the limit any
			// IOException is retried, not just these three.
			if (exception instanceof NoHttpResponseException) {
				// 如果服务器连接不上
				return true;
			} else if (exception instanceof SocketException) {
				// 连接被重置 要重连
				return true;
			} else if (exception instanceof SocketTimeoutException) {
				// 超时重试
				return true;
			}
			return true;
		}
	};
}
