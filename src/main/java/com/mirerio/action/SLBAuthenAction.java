/*
 * Handles the sLBAuthen response for the singleton index activity, using a map with an integer
 * responseCode and a Bundle. On 0 it reads the file name, path, end time and signature and starts
 * the video upload. Codes 1, 2 and -14 show a toast and finish the activity.
 */
package com.mirerio.action;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.mirerio.activity.ActivityIndex;
import com.mirerio.base.BaseUiWork;

import java.util.HashMap;

public class SLBAuthenAction extends BaseUiWork
{
	/**
	 * Static and shared by all instances; codes 0, 1 and 2 reset it, and -14 ends the flow without
	 * retrying.
	 */
	private static int count = 0;
	
	public SLBAuthenAction(Object data)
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
		String fileName = "";
		String filePath = "";
		String endTime = "";
		String afterSign = "";
		switch (responseCode)
		{
		case 0 :
			count = 0;
			fileName = bundle.getString("fileName");
			filePath = bundle.getString("filePath");
			endTime = bundle.getString("endTime");
			afterSign = bundle.getString("afterSign");
			// The arguments are not passed in the order they were read: filePath comes first, then
			// afterSign, fileName and endTime.
			activity.UploadVideo(filePath, afterSign, fileName, endTime);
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
			
		case -14 :
			Log.i("appdebug", "FaceVerifyAction....update.....SERVER_ERROR");
			Toast.makeText(context, "系统繁忙，请重试！", Toast.LENGTH_LONG).show();
			activity.finish();
			break;
			
		}
	}
}
