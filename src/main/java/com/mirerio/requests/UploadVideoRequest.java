/*
 * Uploads a multipart POST to the capture screen's URL, carrying the session id both in the URL
 * path and in a JSESSIONID cookie, then reports the outcome through sendMessage as an
 * UploadVideoAction. run() calls work(), which builds the URL, adds a fixed funcNo entry to the
 * shared args map and hands both to uploadTo(). uploadTo() turns each map entry into a text or
 * file part and sends it with a fresh client from initHttpClient(). It passes on the response body
 * for a 200 status, or the bytes of "5" for any other status or an exception. The static retry
 * handler is shared by every client this class builds.
 */
package com.mirerio.requests;

import android.content.Context;
import android.util.Log;

import com.mirerio.action.UploadVideoAction;
import com.mirerio.activity.MipcaActivityCapture;
import com.mirerio.base.BaseWork;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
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
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class UploadVideoRequest extends BaseWork implements Runnable{
	private String errorMessage;
	private int errorCode;
	private String mResult;
	
	public UploadVideoRequest(Context context, HashMap args) {
		super(context, args);
	}

	HashMap<String, Object> mapResult = new HashMap<String, Object>();

	/**
	 * Set by work() just before the upload; uploadTo() receives it as a parameter rather than
	 * reading this field.
	 */
	private String mUrl = null;
	private byte[] mBuff = null;
	
	@Override
	public void run() {
		work();
	}
	@Override
	public void work() {
			Log.i("kevinhall", "UploadVideoRequest.java...work()....enter");
			mUrl = MipcaActivityCapture.url.replace("?", "") +";jsessionid="+ this.args.get("jsessionid").toString().trim()+ "?"; // APIUrl
			// Put into args before uploadTo so that it travels as one of the multipart text parts.
			args.put("funcNo", "501933");
			Log.i("kevinhall", "url = " + MipcaActivityCapture.url.replace("?", ""));
			uploadTo(mUrl, args);
	}
	
	private static HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler()
	{
		final int tryCount = 3;

		public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
		{
			// executionCount is the number of attempts made so far, so once it reaches 3 no
			// further retry happens; below that, every branch and the final return answer true for
			// any IOException.
			if (executionCount >= tryCount)
			{
				// Do not retry if over max retry count
				return false;
			} else if (exception instanceof NoHttpResponseException)
			{
				// Retry if the server dropped connection on us
				return true;
			} else if (exception instanceof SocketException)
			{
				// Retry if the server dropped connection on us
				return true;
			} else if (exception instanceof SocketTimeoutException)
			{
				// Retry if the server dropped connection on us
				return true;
			}
			// Any other I/O error is retried as well while under the retry count
			return true;
		}
	};
	
	/**
	 * Returns the preset success JSON unless an exception is thrown, in which case it returns an
	 * error JSON holding the stack trace; the UploadVideoAction sent below carries the actual
	 * response or failure.
	 */
	public String uploadTo(String url, Map args) {
		HttpPost httpPost = new HttpPost(url);
		StringBuilder sbCookie = new StringBuilder();
		// Produces a header value such as "JSESSIONID=ab;" for id "ab", matching the id embedded
		// in the URL.
		sbCookie.append("JSESSIONID=").append(args.get("jsessionid").toString().trim());
		sbCookie.append(";");
		httpPost.addHeader(new BasicHeader("Cookie", sbCookie.toString()));
		String result;
		try {
			result = "{\"errorInfo\":\"文件上传成功!\",\"errorNo\":\"0\"}";
			HttpClient httpclient = initHttpClient("UTF-8");
			MultipartEntity mulentity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			Set keySet = args.keySet();

			Iterator itera = keySet.iterator();
			while (itera.hasNext()) {
				// Keys are cast to String, and values that are not Strings are cast to FileBody; a
				// value of any other type fails the cast, lands in the catch and sends the failure
				// action.
				String key = (String) itera.next();
				Object value = args.get(key);
				if (value instanceof String) {
					mulentity
							.addPart(key, new StringBody(value.toString().trim()));
				} else {
					// Push file into "request"
					FileBody filebody = (FileBody) value;
					mulentity.addPart(key, filebody);
				}
			}
			httpPost.setEntity(mulentity);
			HttpResponse http = httpclient.execute(httpPost);
			int code = http.getStatusLine().getStatusCode();
			// The whole body is read into memory before the status check, so both branches and the
			// log below work from the same bytes.
			byte[] buffer = EntityUtils.toByteArray(http.getEntity()); 
			
			if (code == 200)
			{
				this.sendMessage(new UploadVideoAction(buffer));
			}
			else {
				// Any status other than 200 is reported as the bytes of "5", the same value the
				// catch block sends.
				this.sendMessage(new UploadVideoAction("5".getBytes()));
			}
			String lo = new String(buffer,"utf-8");
			Log.i("kevinhall", "lo = " + lo);
			// Called on both the normal and the exception path once the exchange has finished.
			httpPost.abort();
		} catch (Exception e) {
			Log.i("kevinhall", "e = " + e.toString());
			result = "{\"errorInfo\":\""+Log.getStackTraceString(e)+"\",\"errorNo\":\"-119\"}";
			httpPost.abort();
			this.sendMessage(new UploadVideoAction("5".getBytes()));
		}
		return result;
	}

	/**
	 * Builds a new client on each call with HTTP/1.1, the given content charset, Expect: continue,
	 * a fixed mobile user agent, 30 s connect and read timeouts, a 60 s wait for a pooled
	 * connection, and up to 100 connections in total and per route.
	 */
	private DefaultHttpClient initHttpClient(String charSet) {
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, charSet);
		HttpProtocolParams.setUseExpectContinue(params, true);

		HttpProtocolParams
				.setUserAgent(
						params,
						"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");

		// 设置连接超时时间
		int REQUEST_TIMEOUT = 30 * 1000;
		// 设置socket超时时间
		int SO_TIMEOUT = 30 * 1000;
		HttpConnectionParams.setConnectionTimeout(params, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		long CONN_MANAGER_TIMEOUT = 60 * 1000L;
		ConnManagerParams.setTimeout(params, CONN_MANAGER_TIMEOUT);
		// 设置最大连接数
		final int MAX_TOTAL_CONNECTIONS = 100;
		ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
		// 设置每个路由的最大连接数
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(100);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);

		SchemeRegistry schReg = new SchemeRegistry();
		// 注册http和https请求
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// Registering both http on port 80 and https on port 443 lets the same client serve either
		// scheme of the base URL.
		schReg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		// 使用线程安全的连接管理来创建HttpClient
		ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);
		DefaultHttpClient customerHttpClient = new DefaultHttpClient(conMgr,
				params);
		// Attaches the shared retry handler, so a failed send may be attempted up to 3 times in
		// all.
		customerHttpClient.setHttpRequestRetryHandler(retryHandler);
		return customerHttpClient;
	}
	
	
}
