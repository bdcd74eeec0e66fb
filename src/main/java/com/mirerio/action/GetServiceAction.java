/*
 * Handles a service-lookup response for the singleton index activity, using a map with an integer
 * responseCode and a Bundle. On 0 it copies eight strings from the bundle and hands them to the
 * activity's sLBAuthen, which chains to the next step. Codes 1, 2 and -14 each show a toast and
 * finish the activity.
 */
package com.mirerio.action;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.mirerio.activity.ActivityIndex;
import com.mirerio.base.BaseUiWork;

import java.util.HashMap;

public class GetServiceAction extends BaseUiWork
{
	private static int count = 0;
	
	public GetServiceAction(Object data)
	{
		super(data);
	}
	
	@Override
	public void update(Context context)
	{
		ActivityIndex activity = ActivityIndex.getInstance();
		HashMap<String, Object> map = (HashMap<String, Object>)this.data;
		int responseCode = (Integer)map.get("responseCode");
		Bundle bundle = (Bundle)map.get("bundle");
		// These empty defaults are replaced only on code 0, the only branch that reads them.
		String serverUrl = "";
		String fileName = "";
		String filePath = "";
		String fileType = "";
		String authId = "";
		String before = "";
		String sign = "";
		String urlSign = "";
		
		// Codes other than 0, 1, 2 and -14 match no case, so nothing is shown and the activity
		// stays open.
		switch (responseCode)
		{
		case 0 :
			count = 0;
			serverUrl = bundle.getString("serverUrl");
			fileName = bundle.getString("fileName");
			filePath = bundle.getString("filePath");
			fileType = bundle.getString("fileType");
			authId = bundle.getString("authId");
			before = bundle.getString("before");
			sign = bundle.getString("sign");
			urlSign = bundle.getString("urlSign");
			// sLBAuthen takes these values by position, so this order must match its parameter
			// list.
			activity.sLBAuthen(serverUrl, fileName, filePath, fileType, authId, before, sign, urlSign);
			break;
			
		case 1 :
			count = 0;
			Log.i("appdebug", "FaceVerifyAction....update.....SERVER_ERROR");
			Toast.makeText(context, "调用接口异常：错误代码（"+bundle.get("error_code")+"），异常信息（"+bundle.get("msg")+"）", Toast.LENGTH_LONG).show();
			activity.finish();
			break;
			
		case 2 :
			count = 0;
			Log.i("appdebug", "FaceVerifyAction....update......NETWORK_ERROR");
			Toast.makeText(context, "网络不给力，请重试！", Toast.LENGTH_LONG).show();
			count = 0;
			activity.finish();
			break;
			
		// Unlike the face-verification handler, -14 here is not retried, and count is left
		// unchanged.
		case -14 :
			Log.i("appdebug", "FaceVerifyAction....update.....SERVER_ERROR");
			Toast.makeText(context, "系统繁忙，请重试！", Toast.LENGTH_LONG).show();
			activity.finish();
			break;
			
		}
	}
}
