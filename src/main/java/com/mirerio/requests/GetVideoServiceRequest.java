/*
 * Requests video-service details with call 501939 and reports them in a GetVideoServiceAction,
 * following the same flow as the other HttpRequest-based requests. Success carries uploadToken and
 * gateway from results[0]; the other outcomes are 1 with error_code and msg, 2 for no body or
 * -110/-111, and 5 for any exception.
 */
package com.mirerio.requests;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.mirerio.action.GetVideoServiceAction;
import com.mirerio.activity.MipcaActivityCapture;
import com.mirerio.base.BaseWork;
import com.mirerio.http.HttpRequest;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * @description 501939 获取视频服务信息
 */
public class GetVideoServiceRequest extends BaseWork implements Runnable {
	private String mUrl = null;
	private String mResult;
	private byte[] mBuff = null;
	private int errorCode;
	private String errorMessage;
	HashMap<String, Object> mapResult = new HashMap<String, Object>();

	public GetVideoServiceRequest(Context context, HashMap args) {
		super(context, args);
	}

	public void run() {
		work();
	}

	public void work() {
		// Built outside the try, so args must hold jsessionid or run throws without sending an
		// action.
		mUrl = MipcaActivityCapture.url.replace("?", "") + ";jsessionid="
				+ args.get("jsessionid").toString().trim() + "?";
		args.put("funcNo", "501939");
		try {
			HttpRequest request = new HttpRequest();
			mBuff = request.post(mUrl, args);
			if (null != mBuff) {
				mResult = new String(mBuff, "UTF-8");
				Log.e("526返回结果~", mResult);
				Log.i("dengchen", "GetVideoServiceRequest.java...post()....mResult = " + mResult);
				JSONObject jsonObject = new JSONObject(mResult);
				try {
					// The error_no/error_info keys are tried first; the errorNo/errorInfo fallback
					// covers the error documents HttpRequest creates.
					errorCode = jsonObject.getInt("error_no");
					errorMessage = jsonObject.getString("error_info");
				} catch (Exception e) {
					errorCode = jsonObject.getInt("errorNo");
					errorMessage = jsonObject.getString("errorInfo");
				}

				// Both fields come from results[0]; a missing key throws before the bundle is
				// stored, giving responseCode 5.
				if (0 == errorCode) {
					Bundle bundle = new Bundle();
					bundle.putString("uploadToken", jsonObject.getJSONArray("results").getJSONObject(0).getString("uploadToken"));
					bundle.putString("gateway", jsonObject.getJSONArray("results").getJSONObject(0).getString("gateway"));
					mapResult.put("bundle", bundle);
					mapResult.put("responseCode", 0);
				} else {
					if (-110 == errorCode || -111 == errorCode) {
						mapResult.put("responseCode", 2);
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("error_code", String.valueOf(errorCode));
						bundle.putString("msg", errorMessage);
						mapResult.put("bundle", bundle);
						mapResult.put("responseCode", 1);
					}
				}
			} else {
				mapResult.put("responseCode", 2);
			}
		} catch (Exception exception) {
			mapResult.put("responseCode", 5);
		}
		// Logged after both the normal and the exception paths, just before the action is sent.
		Log.i("dengchen", "GetVideoServiceRequest.java...work()....out");
		sendMessage(new GetVideoServiceAction(mapResult));
	}
}
