/*
 * Sends form-encoded HTTP POST requests and returns the raw response body as bytes, turning
 * transport failures into small JSON error documents. The constructor builds one Apache HttpClient
 * through getHttpClient, using the charset and timeouts read from HttpConfig. Each post call
 * reuses that client. post attaches a JSESSIONID cookie taken from the static
 * MipcaActivityCapture.jsessionid, encodes the map as the body and keeps the body only on status
 * 200. The request classes shown parse the returned bytes as JSON and read errorNo from the error
 * documents built here.
 */
package com.mirerio.http;

import android.util.Log;

import com.mirerio.activity.MipcaActivityCapture;
import com.mirerio.config.HttpConfig;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * HttpRequest类实现http post request
 * 
 */
public class HttpRequest {
	/**
	 * Field initializers run before the constructor body, so this is set by the time getHttpClient
	 * reads it. It sets the client's content charset and encodes the fallback error JSON, but not
	 * the form body, which is always UTF-8.
	 */
	private String charset = HttpConfig.getString("CHARSET");
	private int responseCode = -1;
	private HttpClient httpClient = null;

	public HttpRequest() {
		httpClient = getHttpClient();
	}

	/**
	 * Public and without side effects, so each call returns a new client with its own pool. The
	 * timeouts come from HttpConfig's WAIT_TIMEOUT, CONNECTION_TIMEOUT and REQUEST_TIMEOUT.
	 */
	public HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();

		// 设置基本参数
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, charset);
		HttpProtocolParams.setUseExpectContinue(params, true);
		HttpProtocolParams.setUserAgent(
						params,
						"Mozilla/5.0(Linux;U;Android 2.2.1;en-us;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
		// 从连接池中取连接的超时时间
		ConnManagerParams.setTimeout(params, HttpConfig.getInt("WAIT_TIMEOUT"));
		// 连接超时
		HttpConnectionParams.setConnectionTimeout( params, HttpConfig.getInt("CONNECTION_TIMEOUT"));
		// 请求超时
		HttpConnectionParams.setSoTimeout(params, HttpConfig.getInt("REQUEST_TIMEOUT"));
		// 设置HttpClient支持HTTP和HTTPS两种模式
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schReg.register( new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// 使用线程安全的连接管理来创建HttpClient
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager( params, schReg);
		HttpClient customerHttpClient = new DefaultHttpClient( conMgr, params);
		return customerHttpClient;
	}

	/**
	 * 使用post方法向服务器发送请求
	 * 
	 * @param url
	 *            请求地址
	 * @param params
	 *            请求键值对参数
	 */
	public byte[] post(String url, Map<String ,String> params) {
		
		byte[] result = null;	
		// An invalid URL throws here, before the try, so the exception reaches the caller rather
		// than becoming an error document; the request classes shown map that to responseCode 5.
		HttpPost request = new HttpPost(url);
		StringBuilder sbCookie = new StringBuilder();
		// The cookie uses the static field, not params, so a null field is sent as the text null.
		sbCookie.append("JSESSIONID=").append(MipcaActivityCapture.jsessionid);
		sbCookie.append(";");
		request.addHeader(new BasicHeader("Cookie", sbCookie.toString()));
		try {
			// 设置请求参数
			if (params != null && !params.isEmpty()) {
				// 将参数转换成键值对
				List<BasicNameValuePair> valuePairs = new LinkedList<BasicNameValuePair>();
				Set<Map.Entry<String, String>> set = params.entrySet();
				Entry<String, String> entry = null;
				// A null key or value throws a NullPointerException here, which the generic catch
				// turns into the -119 document.
				for (Iterator<Map.Entry<String, String>> it = set.iterator(); it.hasNext();) {
					entry = it.next();
					String key = entry.getKey().toString();
					String value = entry.getValue().toString();
					valuePairs.add(new BasicNameValuePair(key, value));
				}
				// 为请求对象设置实体
				request.setEntity( new UrlEncodedFormEntity(valuePairs, HTTP.UTF_8));
			}
			// 发送请求得到响应
			HttpResponse response = httpClient.execute(request);

			responseCode = response.getStatusLine().getStatusCode();
			Log.e("responseCode+++++++++", responseCode +"");
			// Any other status, even another 2xx such as 204, leaves result null after abort, and
			// the callers shown report null as responseCode 2.
			if (responseCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toByteArray(entity);
				entity.consumeContent();
			} else {
				request.abort();
			}
		} catch (SocketException se) {
			// SocketTimeoutException does not extend SocketException, so these two catches are
			// independent; both must come before the Exception catch. Callers map -110 and -111 to
			// responseCode 2, while -119 becomes responseCode 1 with its message.
			String sTmp = "{\"errorInfo\":\"连接被重置,数据无法返回\",\"errorNo\":\"-110\"}";
			try {
				// If the charset is unsupported, the exception is swallowed and result stays null,
				// which callers report as a network failure.
				result = sTmp.getBytes(charset);
			} catch (UnsupportedEncodingException exception) {
			}
			request.abort();
		} catch (SocketTimeoutException ste) {
			String sTmp = "{\"errorInfo\":\"请求数据超时,请检查网络或服务是否运行正常.\",\"errorNo\":\"-111\"}";
			try {
				result = sTmp.getBytes(charset);
			} catch (UnsupportedEncodingException exception) {
			}
			request.abort();
		} catch (Exception e) {
			String sTmp = "{\"errorInfo\":\"网络或系统错误!.\",\"errorNo\":\"-119\"}";
			try {
				result = sTmp.getBytes(charset);
			} catch (UnsupportedEncodingException exception) {
			}
			request.abort();
		}
		return result;
	}

}
